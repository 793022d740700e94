/*
 * ImageView that is always as tall as it is wide.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShareGridItemIV extends ImageView {

    public ShareGridItemIV(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w  = getMeasuredWidth();
        // Height follows the measured width, so 180 px wide gives 180 by 180.
        setMeasuredDimension(w, w);
    }
}
