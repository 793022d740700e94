/*
 * Image view that keeps one measured side and derives the other from a styled ratio of height to
 * width.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class CustomRatioImageView extends ImageView {
    private boolean is_height_moved;
    private float ratio = -1;

    public CustomRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomRatioView);
        try {
            // Index 1 picks which side is derived (default true: height from width), and index 0
            // gives the ratio (default 1.0).
            is_height_moved = a.getBoolean(1, true);
            ratio = a.getFloat(0, 1.0f);
            requestLayout();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w=getMeasuredWidth(), h=getMeasuredHeight();

        if(ratio > 0.0f) {
            // Example: width 200 with ratio 1.5, deriving height, gives 200 by 300; deriving width
            // from a height of 300 also gives 200 by 300. A ratio of zero or less keeps the size
            // from super.
            setMeasuredDimension(is_height_moved ? w : (int) (h / ratio), is_height_moved ? (int) (w * ratio) : h);
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }
}
