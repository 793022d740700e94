/*
 * CardView that forces a square measured size, taking the side from either its measured width or
 * its measured height.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class RectangleCardView extends CardView {

    private boolean is_h_eq_w;

    public RectangleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.RectangleImageView);
        try {
            // Index 0 of the RectangleImageView attributes; the flag is true when the attribute is
            // absent.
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
        // In this branch the height is set equal to the measured width, so the card is square.
        if(is_h_eq_w){
            resulting_w = getMeasuredWidth();
            resulting_h = getMeasuredWidth();
        } else {
            // Here the side is the measured height: a card 120 px high becomes 120 by 120.
            resulting_w = getMeasuredHeight();
            resulting_h = getMeasuredHeight();
        }
        setMeasuredDimension(resulting_w, resulting_h);

        // Children were measured against the size before squaring, so each is asked to lay out
        // again.
        for(int i = 0; i<getChildCount(); i++)
            getChildAt(i).requestLayout();
    }

}
