/*
 * ImageView that draws a black 4-pixel border over its content and forces its height to about √2
 * times its width (a 500-pixel width gives 707).
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OCRGridImageView extends ImageView {

    private Paint borderPaint = new Paint();

    public OCRGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(4.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so the border sits on top. The stroke is centred on the view
        // edges, so about half its width falls outside the canvas.
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int od = getMeasuredWidth();
        // A-format page proportions (height = width * sqrt(2))
        setMeasuredDimension(od, (int)(1.4142f*od));
    }
}
