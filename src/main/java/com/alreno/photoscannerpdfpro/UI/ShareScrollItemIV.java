/*
 * Image view built on ContentRatioIV that draws a black border over its content and keeps an
 * active flag that callers can set and read.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ShareScrollItemIV extends ContentRatioIV {

    private Paint borderPaint = new Paint(), unactiveFill;
    private boolean is_active;

    public ShareScrollItemIV(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
        // The 4 px stroke is centered on the view's edge, so only about half of it falls inside
        // the bounds.
        borderPaint.setStrokeWidth(4);

        unactiveFill = new Paint();
        unactiveFill.setStyle(Paint.Style.FILL_AND_STROKE);
        unactiveFill.setColor(Color.WHITE);
        unactiveFill.setAlpha(155);
        unactiveFill.setStrokeWidth(4);
    }

    public boolean getActiveState(){
        return is_active;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0,0,getWidth(),getHeight(), borderPaint);
    }

    public void setActiveState(boolean new_state){
        is_active = new_state;
        // invalidate triggers a redraw after the flag changes.
        invalidate();
    }
}
