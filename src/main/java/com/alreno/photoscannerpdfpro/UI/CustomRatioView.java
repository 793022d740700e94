/*
 * Plain view with the same sizing rule as CustomRatioImageView: the styled ratio is height over
 * width, and one measured side is kept while the other is derived from it.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class CustomRatioView extends View {
    private boolean is_height_moved;
    private float ratio = -1;

    public CustomRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomRatioView);

        try {
            // Index 1 chooses height from width (default true), and index 0 is the ratio (default
            // 1.0).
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

        // Example: width 400 with ratio 0.5, deriving height, gives 400 by 200; deriving width
        // from a height of 200 gives 400 by 200. A zero or negative ratio keeps super's
        // measurement.
        if(ratio > 0.0f) {
            // The width slot passes the measured width w, as in the image-view variant.
            setMeasuredDimension(is_height_moved ? w : (int) (h / ratio), is_height_moved ? (int) (w * ratio) : h);
        }
    }

    /**
     * Takes effect on the next layout pass, which requestLayout schedules.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }
}
