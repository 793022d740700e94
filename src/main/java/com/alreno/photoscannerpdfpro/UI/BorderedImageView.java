/*
 * Image view that can outline its bounds with a thick accent-colored rectangle. setFlag turns the
 * outline on or off and forces a redraw, and onDraw paints the outline over the image after the
 * normal drawing.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;

public class BorderedImageView extends ImageView {
    public Bitmap bitmapForDrawing;

    boolean is_show_border = false;
    Paint border_paint = new Paint();
    Path border_path;

    /**
     * Used only in the log messages.
     */
    public int test_id;

    public BorderedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border_paint.setColor(getResources().getColor(R.color.new_accent));
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setAntiAlias(true);
        // The stroke is centered on a path that runs along the view's edges, so half of its 20 px
        // falls outside the view and only about 10 px shows.
        border_paint.setStrokeWidth(20);
        border_path = new Path();
    }

    public void setFlag(boolean flag){
        is_show_border = flag;
        AppData.logError(AppData.logTag, "set flag for id = "+test_id+", is_show_border = "+is_show_border);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AppData.logError(AppData.logTag, "onDraw "+test_id+" ( "+ BorderedImageView.class.getSimpleName() + " )");
        AppData.logError(AppData.logTag, "is_show_border = "+is_show_border);
        if(is_show_border) {
            // The path is rebuilt on each draw so it follows the current size.
            border_path.reset();

            border_path.moveTo(0.0f, 0.0f);
            border_path.lineTo(getWidth(), 0.0f);
            border_path.lineTo(getWidth(), getHeight());
            border_path.lineTo(0.0f, getHeight());
            border_path.close();

            canvas.drawPath(border_path, border_paint);
        }
    }

    public Bitmap getBitmapForDrawing() {
        return bitmapForDrawing;
    }

    public void setBitmapForDrawing(Bitmap bitmapForDrawing) {
        this.bitmapForDrawing = bitmapForDrawing;
    }
}
