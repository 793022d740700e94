/*
 * View whose height is capped at a pixel limit read from a styled attribute.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class MaxHeightView extends View {

    private int maxHeight = 0;

    public MaxHeightView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableAttrs.MaxHeightView);
        try {
            // Index 0 of the styled attributes is read as whole pixels.
            maxHeight = a.getDimensionPixelOffset(0, -1);
            requestLayout();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A missing attribute gives -1, which leaves the incoming spec unchanged.
        heightMeasureSpec = maxHeight>0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        // The AT_MOST spec replaces the parent's spec, so with maxHeight 300 the view may measure
        // up to 300 px whatever the parent offered.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
