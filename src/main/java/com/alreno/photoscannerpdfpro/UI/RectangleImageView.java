/*
 * ImageView that squares itself after the normal measure pass, using the measured width by default
 * or the measured height when the styled flag is false.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class RectangleImageView extends ImageView{

    private boolean is_h_eq_w;

    public RectangleImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableAttrs.RectangleImageView);
        try {
            // An absent attribute gives true, so the width decides.
            is_h_eq_w = a.getBoolean(0, true);
            requestLayout();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int resulting_h, resulting_w;
        // A measured size of 200 by 150 gives 200 by 200 when the flag is true and 150 by 150 when
        // it is false.
        if(is_h_eq_w){
            resulting_w = getMeasuredWidth();
            resulting_h = getMeasuredWidth();
        } else {
            resulting_w = getMeasuredHeight();
            resulting_h = getMeasuredHeight();
        }
        setMeasuredDimension(resulting_w, resulting_h);
    }
}
