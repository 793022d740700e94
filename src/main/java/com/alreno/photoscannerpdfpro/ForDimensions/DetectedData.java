package com.alreno.photoscannerpdfpro.ForDimensions;

import android.view.View;

import georegression.struct.line.LineParametric2D_F32;

import java.util.List;

/**
 * Holds one detection result: a four-point contour, optional lines, and the image sizes each was
 * measured in, plus which contour point lies nearest each image corner.
 */
public class DetectedData {
    List<LineParametric2D_F32> _lines;
    Vector2d[] _contour;
    int _widthContourImage, _widthLinesImage, _heightContourtImage, _heightLinesImage;

    int idNearToLeftUp, idNearToLeftDown, idNearToRightUp, idNearToRightDown;

    /** set private lines and compute each angle position
     *
     * @param lines -- lines, which will be setted in private variables
     * @param contour -- points contour, which will be setted in private variables
     * @param contourWidth -- contour width of image
     * @param contourHeight -- contour height of image
     */
    public DetectedData(List<LineParametric2D_F32> lines, Vector2d[] contour, int contourWidth, int contourHeight) {
        setData(lines, contour, contourWidth, contourHeight);
    }

    /** set private lines and compute each angle position by contour
     *
     * @param lines -- lines, which will be setted in private variables
     * @param contour -- points contour, which will be setted in private variables
     * @param contourWidth -- width of image
     * @param contourHeight -- height of image
     */
    public void setData(List<LineParametric2D_F32> lines, Vector2d[] contour, int contourWidth, int contourHeight) {
        // A null contour leaves every field untouched, so an earlier contour, its sizes and corner
        // IDs stay in place.
        if (contour == null)                            return;
        this._widthContourImage = contourWidth;
        this._heightContourtImage = contourHeight;
        // Lines are taken to share the contour's image size; with null lines the previous line
        // image size is kept.
        if (lines != null) {
            this._widthLinesImage = this._widthContourImage;
            this._heightLinesImage = this._heightContourtImage;
        }
        this._lines = lines;
        this._contour = contour;
        // Corner IDs are found in image coordinates with y down, so (0,0) is top-left and
        // (width,height) is bottom-right.
        this.idNearToLeftUp = IDofNearestTo(new Vector2d(0, 0));
        this.idNearToRightUp = IDofNearestTo(new Vector2d(this._widthContourImage, 0));
        this.idNearToRightDown = IDofNearestTo(new Vector2d(this._widthContourImage, this._heightContourtImage));
        this.idNearToLeftDown = IDofNearestTo(new Vector2d(0, this._heightContourtImage));
    }

    /** return private lines
     *
     * @return -- private lines
     */
    public List<LineParametric2D_F32> getLines() {
        return this._lines;
    }

    /** set private lines and the size of the image they belong to
     *
     * @param lines -- lines, which will be setted to private lines
     * @param lineWidthImage -- width of image, where lines are placed
     * @param lineHeightImage -- height of image, where lines are placed
     */
    public void setLines(List<LineParametric2D_F32> lines, int lineWidthImage, int lineHeightImage) {
        this._lines = lines;
        this._widthLinesImage = lineWidthImage;
        this._heightLinesImage = lineHeightImage;
    }

    /** contour is null
     *
     * @return true if contour is null or false otherwise
     */
    public boolean contourIsNull() {
        return this._contour == null;
    }

    /** return ID of closest point to P point in local _contour array
     *
     * @param P -- point to which the distance is calculated
     * @return -- ID of closest point to P point in local _contour array
     */
    private int IDofNearestTo(Vector2d P) {
        // Reads exactly indices 0..3, so the contour must hold at least four points; extra points
        // are ignored.
        final float d0 = this._contour[0].sqrDistance(P), d1 = this._contour[1].sqrDistance(P), d2 = this._contour[2].sqrDistance(P), d3 = this._contour[3].sqrDistance(P);
        if        ((d0 <= d1) && (d0 <= d2) && (d0 <= d3)) {
            return 0;
        } else if ((d1 <= d0) && (d1 <= d2) && (d1 <= d3)) {
            return 1;
        } else if ((d2 <= d0) && (d2 <= d1) && (d2 <= d3)) {
            return 2;
        } else {
            return 3;
        }
    }

    /** Attach contour to corners depending on IDs
     *
     * @param corners -- corners to which the contour will be attached
     */
    public void attachDimensionsAnglesToContour(Vector2d[] corners) {
        // Corners must hold four non-null vectors; they are overwritten in order top-left,
        // top-right, bottom-right, bottom-left.
        if (this._contour == null)                                      return;
        corners[0].setV(this._contour[this.idNearToLeftUp]);
        corners[1].setV(this._contour[this.idNearToRightUp]);
        corners[2].setV(this._contour[this.idNearToRightDown]);
        corners[3].setV(this._contour[this.idNearToLeftDown]);
    }

    /** contour will be scaled to new view width. This is condition to return:
     *  this._contour is null
     *
     * @param newContourWidth -- new view width
     * @param newContourHeight -- new view height
     * @param cornerTranslate -- contour will be translated on this param
     */
    public void scaleContourToNewView(int newContourWidth, int newContourHeight, Vector2d cornerTranslate) {
        if (this._contour == null)                          return;
        // Scales by the ratio of the new size to the stored contour image size, e.g. 1000 to 500
        // wide gives 0.5; a zero stored width gives Infinity or NaN.
        final float scaleX = (float)newContourWidth / _widthContourImage, scaleY = (float)newContourHeight / _heightContourtImage;
        // Points are changed in place, so calling this twice scales twice; the stored contour size
        // is not updated.
        for (int i = 0; i < this._contour.length; i++) {
            this._contour[i].multiplyScalar(scaleX, scaleY);
            this._contour[i].add(cornerTranslate);
        }
    }

    /** lines scaled to new view width
     *
     * @param newView -- new view with resized width and height
     */
    public void scaleLinesToNewView(View newView) {
        final float scaleX = (float) newView.getWidth() / _widthLinesImage, scaleY = (float) newView.getHeight() / _heightLinesImage;
        // Throws if lines were never set; the stored line image size is not updated, so a repeat
        // call rescales again.
        for (LineParametric2D_F32 line : this._lines) {
            line.p.x *= scaleX;
            line.p.y *= scaleY;
            // The direction is scaled too so that a non-uniform scale keeps each line on the same
            // stretched points.
            line.slope.x *= scaleX;
            line.slope.y *= scaleY;
        }
    }
}
