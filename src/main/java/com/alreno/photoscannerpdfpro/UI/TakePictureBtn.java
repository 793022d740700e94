/*
 * Capture button drawn as a ring in a configurable color around a white filled disc, and kept
 * square by onMeasure. touchListener gives press feedback: it dims the disc on touch down,
 * restores it on release, and then calls the finish listener. That listener is installed only by
 * setFinishTouchListener, which also registers touchListener on the view.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class TakePictureBtn extends AppCompatImageView {

    /**
     * Because it is static, all instances share one value; each onDraw recomputes it from that
     * view's height before using it.
     */
    private static int stroke_width;
    private Paint circle_border_paint = new Paint(), circle_border_inside_paint = new Paint();
    private volatile Paint circle_inside_paint = new Paint();
    private RectF circle_rect = new RectF();
    private int prime_color = Color.parseColor("#2196F3");

    public interface onFinishTouchListener{
        void onFinish();
    }

    private onFinishTouchListener finishTouchListener = null;

    public View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
                    // listener, which it needs in order to see ACTION_UP.
                    circle_inside_paint.setAlpha(125);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    circle_inside_paint.setAlpha(255);
                    if(finishTouchListener != null) {
                        finishTouchListener.onFinish();
                    }
                    invalidate();
                    break;
                default:
                    return true;
            }
            // Only ACTION_UP gets here; every other action returns true above.
            return false;
        }
    };

    public TakePictureBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.TakePictureBtn);
        try {
            // Color index 0 of the styled attributes, falling back to the same default as the
            // field.
            prime_color = a.getColor(0, Color.parseColor("#2196F3"));
        } finally {
            a.recycle();
        }

        circle_border_paint.setStyle(Paint.Style.STROKE);
        circle_border_paint.setAntiAlias(true);
        circle_border_paint.setColor(prime_color);

        circle_border_inside_paint.setStyle(Paint.Style.STROKE);
        circle_border_inside_paint.setAntiAlias(true);
        circle_border_inside_paint.setColor(prime_color);

        circle_inside_paint.setAntiAlias(true);
        circle_inside_paint.setStyle(Paint.Style.FILL);
        circle_inside_paint.setColor(Color.WHITE);
    }

    public void setFinishTouchListener(onFinishTouchListener listener) {
        finishTouchListener = listener;
        setOnTouchListener(touchListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke scales with height but never drops below 3 px: 200 px high gives 4, and 100
        // px high gives max(2, 3) = 3.
        stroke_width = Math.max(getHeight() / 50, 3);

        circle_border_paint.setStrokeWidth(stroke_width);
        circle_border_inside_paint.setStrokeWidth(Math.max(stroke_width / 4, 3));

        // For a 200 px wide button with stroke 4, the ring radius is 100 - 2.2 = 97.8 and the disc
        // radius is 100 - 14 = 86, which leaves a gap between them.
        canvas.drawCircle(0.5f * getWidth(), 0.5f * getHeight(), 0.5f * getWidth() - 0.55f * stroke_width, circle_border_paint);
        canvas.drawCircle(0.5f * getWidth(), 0.5f * getHeight(), 0.5f * getWidth() - 3.5f * stroke_width, circle_inside_paint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w  = getMeasuredWidth(), h = getMeasuredHeight();
        // The measured height is ignored, and the height is set to the measured width.
        setMeasuredDimension(w, w);
    }
}
