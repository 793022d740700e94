/*
 * Image button that flashes an overlay bitmap while pressed and reports the press only after that
 * flash fades. The view listens to its own touches: a press makes the overlay paint opaque, and a
 * release animates its alpha back to zero. When that animation ends or is cancelled, the stored
 * touch-up listener is called; setOnClickListener also fills that listener. set_state switches
 * between an active look and a dimmed one that ignores touches, and onMeasure squares the box or
 * keeps it according to a styled scale type.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class BcgButtonView extends android.support.v7.widget.AppCompatImageView implements View.OnClickListener, View.OnTouchListener {

    public enum STATE {ACTIVE, UNACTIVE}

    private int scale_type; //0 - match to height ; 1 - match to width; 2 - to fill
    /**
     * Overlay drawn over the normal image while pressed; when null, nothing is drawn on top.
     */
    private Bitmap active_bmp;
	/**
	 * Its alpha is the overlay's visibility: 0 at rest, 255 while held, and animated back to 0 on
	 * release.
	 */
	private Paint alpha_paint = new Paint();
    /**
     * Single callback slot; setOnClickListener and both setOnTouchUpListener overloads overwrite
     * it.
     */
    private onTouchUpListener touchUpListener;

    private String thisname = "";
    /**
     * Lock object for set_state; the state field itself is read without it in onDraw and onClick.
     */
    private Object sync_state = new Object();

    STATE state = STATE.ACTIVE;


    public interface onTouchUpListener {
        void onTouchUp(View v);
    }

    public BcgButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.BcgButtonView);

        // Starts invisible so the overlay shows only during a press.
        alpha_paint.setAlpha(0);

        try {
            Resources res = getResources();
            // Styled index 0 is the overlay resource, and index 1 is the scale type, defaulting to
            // 0 (square from height).
            active_bmp = BitmapFactory.decodeResource(res, a.getResourceId(0, -1));
            scale_type = a.getInt(1, 0);
            requestLayout();
        } finally {
            a.recycle();
        }

        // The view handles its own touches; set_state removes and restores this listener.
        setOnTouchListener(this);
    }

    @Override
    public void onClick(View view) {
        if (state==STATE.UNACTIVE)
            ToastHelper.showTextToast(getContext(),"Unactive element");
    }

    /**
     * Reused destination rectangle so onDraw does not allocate on each frame.
     */
    Rect rect = new Rect();
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the inactive state only the dimmed base image is drawn, never the overlay.
        if (state == STATE.UNACTIVE) return;
        try {
            if (active_bmp!=null) {
                int alpha = alpha_paint.getAlpha();
                rect.set(0, 0, getWidth(), getHeight());
                // A null source rectangle stretches the whole bitmap over the view's full bounds.
                canvas.drawBitmap(active_bmp, null, rect, alpha_paint);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Example: a measured 300 by 120 becomes 120 by 120 for type 0 and 300 by 300 for type 1,
        // and stays 300 by 120 for any other value.
        if (scale_type==0) setMeasuredDimension(h, h);
        else if (scale_type==1) setMeasuredDimension(w, w);
        else setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        switch (ev.getAction()){
            // Returning true for the down event keeps the rest of the gesture coming to this
            // listener.
            case MotionEvent.ACTION_DOWN:
                alpha_paint.setAlpha(255);
                break;
            case MotionEvent.ACTION_UP:
                try {
                    // Fades the overlay from opaque to clear over 100 ms with acceleration, so the
                    // callback fires about that long after release.
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(255, 0);
                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Sets the alpha back to the rest value before notifying, whatever the
                            // last animated frame left.
                            alpha_paint.setAlpha(0);
                            invalidate();
                            if (touchUpListener != null) touchUpListener.onTouchUp(BcgButtonView.this);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // A cancelled fade still reports the release, but leaves the alpha
                            // where the animation stopped.
                            if (touchUpListener != null)
                                touchUpListener.onTouchUp(BcgButtonView.this);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    valueAnimator.addUpdateListener(animation -> {
                        int alpha = (int) animation.getAnimatedValue();
                        alpha_paint.setAlpha(alpha);
                        invalidate();
                    });
                    valueAnimator.setInterpolator(new AccelerateInterpolator());
                    valueAnimator.setDuration(100);
                    valueAnimator.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns before the shared invalidate below; the update listener does the redraws
                // for this branch.
                return true;
            // A cancelled gesture hides the overlay without calling the listener.
            case MotionEvent.ACTION_CANCEL:
                alpha_paint.setAlpha(0);
                break;
            // Moves and all other actions are not consumed and cause no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void setActive_drawable (int drawable_id){
        try {
            active_bmp = BitmapFactory.decodeResource(getResources(), drawable_id);
        }catch (Throwable e){e.printStackTrace();}
        invalidate();
    }

    /**
     * The overlay is decoded before the base image is set, so the following redraw shows both.
     */
    public void setImageResource(int drawable_id, int active_drawable_id){
        active_bmp = BitmapFactory.decodeResource(getResources(), active_drawable_id);
        setImageResource(drawable_id);
        invalidate();
    }

    @Override
    public void setOnClickListener(final OnClickListener onClickListener) {
        setOnTouchUpListener(new onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                onClickListener.onClick(v);
            }
        });
    }
    public void setOnTouchUpListener(onTouchUpListener touchUpListener) {
        this.touchUpListener = touchUpListener;
    }

    /**
     * Same as the one-argument form, but also keeps the given name.
     */
    public void setOnTouchUpListener(String name, onTouchUpListener touchUpListener) {
        thisname = name;
        this.touchUpListener = touchUpListener;
    }

    /**
     * Does not redraw; use the two-argument form with true when an immediate repaint is needed.
     */
    public void set_state (STATE new_state) {
        set_state(new_state, false);
    }

    public void set_state (STATE new_state, boolean invalidate) {
        synchronized (sync_state) {
            state = new_state;
            Drawable d = getDrawable();
            // Inactive: touches are no longer handled, so neither the overlay nor the touch-up
            // callback can fire, and the base drawable is dimmed to alpha 120 of 255.
            if (new_state == STATE.UNACTIVE){
                setOnTouchListener(null);
                if (d != null)
                    d.setAlpha(120);
            } else {
                setOnTouchListener(this);
                if (d != null) d.setAlpha(255);
            }
        }
        // Invalidation happens outside the lock.
        if (invalidate) invalidate();
    }

}
