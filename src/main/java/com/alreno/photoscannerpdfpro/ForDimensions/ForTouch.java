/*
 * Mutable record of one touch: its last position, movement deltas, the indices of the nearest
 * corner and centre, timing, and mode flags. clearValues restores defaults so the same object can
 * be reused for the next gesture.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

public class ForTouch {
    public int index;
    public Vector2d oldTouchPos = new Vector2d();
    public Vector2d deltaTranslation = new Vector2d();
    public Vector2d dr = new Vector2d();
    public Vector2d forScale = new Vector2d();
    public int ID_nearAngle, ID_nearCenter;
    public boolean canTouchMove = true, isFindLine, isActive, isAngleNearlyCenter, canChangeID=true, canSetZoomRegime_X=false, canSetZoomRegime_Y=false, isScaleTextArea=false, isMoveTextArea =false, isMoveMarker=false;
    public long timeTouch =0, startTimeTouch =0;

    /**
     * Leaves index, forScale and isAngleNearlyCenter unchanged; only the fields listed here are
     * reset.
     */
    public void clearValues() {
        this.oldTouchPos.setV(0, 0);
        this.deltaTranslation.setV(0, 0);
        this.dr.setV(0, 0);
        this.ID_nearAngle = 0;
        this.ID_nearCenter = 0;
        this.timeTouch = 0;
        this.startTimeTouch = 0;
        this.isActive = false;
        this.isFindLine = false;
        this.canTouchMove = true;
        this.canChangeID = true;
        this.canSetZoomRegime_X=false;
        this.canSetZoomRegime_Y=false;
        this.isScaleTextArea=false;
        this.isMoveTextArea =false;
        this.isMoveMarker=false;
    }
}
