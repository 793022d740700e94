/*
 * Image view that keeps a fixed height-to-width ratio and shades its lower part as progress
 * changes, with a line drawn along the top edge of the shade. setProgress stores the value and
 * requests a redraw.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OCRProgressGridImageView extends ImageView {

    public static final float ratio = 1.4142F;
    private int progress;
    private Rect progress_rect = new Rect();
    private Paint process_paint, line_paint;

    public OCRProgressGridImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        process_paint = new Paint();
        process_paint.setColor(Color.BLACK);
        process_paint.setAlpha(175);
        process_paint.setStyle(Paint.Style.FILL);
        line_paint = new Paint();
        line_paint.setColor(Color.BLACK);
        line_paint.setAntiAlias(true);
        progress = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Multiplying before dividing keeps integer precision: height 700 and progress 30 give p =
        // 210, so rows 210 to 700 are shaded. Progress 0 shades the whole view and 100 shades
        // none.
        int p = getHeight() * progress / 100;
        progress_rect.set(0, p, getWidth(), getHeight());
        canvas.drawRect(progress_rect, process_paint);
        canvas.drawLine(0, p, getWidth(), p, line_paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Height follows the measured width: 500 px wide gives (int)(1.4142 * 500) = 707 px tall.
        setMeasuredDimension(width, (int)(ratio*width));
    }

    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }
}
