/*
 * ImageView whose measured size is multiplied by a factor read from a styled attribute.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class ScaledImageView extends ImageView {

    private float scale_factor = -1;

    public ScaledImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableAttrs.ScaledImageView);
        try {
            // Defaults to 1, which leaves the measured size unchanged.
            scale_factor = a.getFloat(0, 1);
            requestLayout();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Both sides are scaled and then truncated: factor 0.5 on 201 by 100 gives 100 by 50.
        setMeasuredDimension((int)(w*scale_factor), (int)(h*scale_factor));
    }
}
