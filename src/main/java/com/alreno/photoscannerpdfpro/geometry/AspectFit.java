package com.alreno.photoscannerpdfpro.geometry;

import android.graphics.Rect;

/**
 * Fits a content size into an area while keeping the content's aspect ratio.
 */
public class AspectFit {

    /**
     * Sets out to the content scaled to fit inside areaWidth x areaHeight (fill false), or to
     * cover the whole area (fill true), centred in the area. For a 480x640 area and 1000x500
     * content, the fitted rectangle is 480x240.
     */
    public static void fitRect(int areaWidth, int areaHeight, int contentWidth, int contentHeight, boolean fill, Rect out) {
        float scaleX = (float) areaWidth / contentWidth;
        float scaleY = (float) areaHeight / contentHeight;
        float scale = fill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);

        int width = Math.round(contentWidth * scale);
        int height = Math.round(contentHeight * scale);
        int left = (areaWidth - width) / 2;
        int top = (areaHeight - height) / 2;
        out.set(left, top, left + width, top + height);
    }
}
