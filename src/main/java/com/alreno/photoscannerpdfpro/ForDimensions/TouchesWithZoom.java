/*
 * Touch state from ForTouch with an added LoupeDrawer instance.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

import com.alreno.photoscannerpdfpro.ForCheckContour.LoupeDrawer;

public class TouchesWithZoom extends ForTouch {

    public LoupeDrawer touch_zoom_area = new LoupeDrawer();

}
