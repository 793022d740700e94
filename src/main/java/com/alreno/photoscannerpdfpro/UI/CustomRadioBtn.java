/*
 * Image-based radio button that cross-fades a checked image in and out beneath its unchecked
 * image. Releasing a touch performs a click and flips is_checked through setIs_checked. That
 * method notifies a listener shared by all instances and animates the alpha that onDraw applies to
 * the checked drawable. The initial state and the fade duration come from styled attributes.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class CustomRadioBtn extends ImageView implements View.OnTouchListener{

    public interface onStateChangeListener {
        void onStateChange(View caller, boolean new_state);
    }
    public interface onTouchUpListener {
        void onTouchUp();
    }

    /**
     * Static, so one listener receives changes from every instance, and the last call to
     * setOnStateChangeListener wins.
     */
    private static onStateChangeListener stateChangeListener;
    private onTouchUpListener touchUpListener;

    private int animation_duration;
    /**
     * Current opacity of the checked image, from 0 to 255; the animation drives it and onDraw
     * applies it.
     */
    private int alpha;
    private  Drawable checked_drawable;
    private boolean is_checked;


    public CustomRadioBtn(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomRadioBtn);
        try {
            // Styled index 1 is the initial checked state (default false), and index 0 is the fade
            // duration in ms (default 100).
            is_checked = a.getBoolean(1, false);
            animation_duration = a.getInteger(0, 100);
        } finally {
            a.recycle();
        }
        alpha = is_checked ? 255 : 0;
        checked_drawable = getResources().getDrawable(R.drawable.radio_46_on);
        checked_drawable.setAlpha(alpha);
        // The unchecked image is the view's own drawable, so super.onDraw paints it on top of the
        // checked one.
        setImageResource(R.drawable.radio_46_off);
        // Touch handling is attached only when the layout makes the view clickable; otherwise the
        // state changes only through setIs_checked.
        if (isClickable()) {
            setOnTouchListener(this);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    public static void setOnStateChangeListener(onStateChangeListener stateChangeListener){
        CustomRadioBtn.stateChangeListener = stateChangeListener;
    }

    private void start_animation(boolean new_state){
        // Runs from 0 to 255 when checking and from 255 to 0 when unchecking, always starting from
        // the end value regardless of the current alpha.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new_state ? 0 : 255, new_state ? 255 : 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(animation_duration);
        valueAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The checked image goes under the unchecked one, so it shows only where the unchecked
        // image leaves pixels transparent.
        checked_drawable.setBounds(0,0, getWidth(), getHeight());
        checked_drawable.setAlpha(alpha);
        checked_drawable.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Down is not consumed here, but the clickable view's own onTouchEvent takes it,
                // so the following up still reaches this listener.
                return false;
            case MotionEvent.ACTION_MOVE:
                return false;
            case MotionEvent.ACTION_UP:
                try {
                    // Click listeners run before the state flips, so they see the old is_checked.
                    performClick();
                    setIs_checked(!is_checked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (touchUpListener!=null) touchUpListener.onTouchUp();
                return true;
            default:
                return false;
        }
    }

    public void setIs_checked(boolean new_state) {
        // Setting the same state does nothing; otherwise the listener is told before is_checked
        // changes, as the fade only begins.
        if (is_checked != new_state){
            if (stateChangeListener!=null) stateChangeListener.onStateChange(this, new_state);
            start_animation(new_state);
            is_checked = new_state;
        }
    }
}
