/*
 * Image view whose width follows its measured height and the height-to-width ratio of the last
 * bitmap set; the ratio is 1.4142 before any bitmap.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ContentRatioIV extends ImageView {
    private float ratio = 1.4142f;

    public ContentRatioIV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getMeasuredHeight();
        // Example: a height of 1000 with the default ratio gives width 707; a 600 by 900 bitmap
        // sets the ratio to 1.5, which gives 666.
        int w = (int) (h/ratio);
        setMeasuredDimension(w, h);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap keeps the previous ratio.
        if (bm != null) {
            ratio = (float)bm.getHeight() / bm.getWidth();
        }
        requestLayout();
    }
}
