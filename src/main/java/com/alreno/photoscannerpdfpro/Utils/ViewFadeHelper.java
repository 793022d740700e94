package com.alreno.photoscannerpdfpro.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishListener;

public class ViewFadeHelper {

    /**
     * Toggles view visibility with fade animation, without a completion callback.
     * If view is invisible (INVISIBLE), makes it visible and fades it in.
     * Otherwise smoothly fades it out (fade-out) and sets to INVISIBLE.
     *
     * @param view          target view
     * @param durationMs    animation duration in milliseconds
     * @param startOffsetMs optional start delay
     */
    public static void toggleFadeVisibility(final View view, int durationMs, int startOffsetMs) {
        showOrHideWithFade(view, durationMs, startOffsetMs, null);
    }

    /**
     * Universal function for toggling fade visibility:
     *  - if view was invisible (INVISIBLE), sets VISIBLE instantly and starts fade-in animation.
     *  - otherwise starts fade-out animation and sets INVISIBLE after end.
     *
     * @param view          target view
     * @param durationMs    animation duration
     * @param startOffsetMs delay before start (ms)
     * @param listener      callback after animation finishes
     */
    public static void showOrHideWithFade(final View view, int durationMs, int startOffsetMs, final OnFinishListener listener) {
        // A fade already in progress (started, not yet ended) makes this call a no-op, so rapid
        // repeated taps cannot stack a second fade on the view or flip its visibility
        // mid-animation; an animation that is set but still waiting out its start offset does not
        // block.
        Animation anim = view.getAnimation();
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) return;

        // Only INVISIBLE counts as hidden here; a GONE view takes the fade-out branch and is then
        // set to INVISIBLE, so it starts taking layout space.
        if (view.getVisibility() == View.INVISIBLE) {
            // Visibility and enabled state change before the fade begins, so the view is
            // interactive for the whole fade-in, including any start offset.
            view.setVisibility(View.VISIBLE);
            setEnabledRecursive(view, true);

            Animation fadeIn = createFadeInAnimation(startOffsetMs, durationMs, new AccelerateInterpolator(), false);
            view.startAnimation(fadeIn);

            // The listener is attached after startAnimation; the end callback still fires, since
            // it runs on a later frame, not synchronously inside startAnimation.
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation a) {}
                @Override
                public void onAnimationEnd(Animation a) {
                    // The view is already set to VISIBLE above, so no additional change is needed.
                    setEnabledRecursive(view, true); //it is already enabled

                    if (listener != null) listener.onFinish();
                }
                @Override public void onAnimationRepeat(Animation a) {}
            });
        } else {
            // Visible -> Fade Out, then INVISIBLE
            Animation fadeOut = createFadeOutAnimation(startOffsetMs, durationMs, new DecelerateInterpolator(), false);
            // Visibility and the enabled state change only when the fade-out ends, so the view
            // stays visible and clickable during the fade and its start offset.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation a) {}
                @Override
                public void onAnimationEnd(Animation a) {
                    view.setVisibility(View.INVISIBLE);
                    setEnabledRecursive(view, false);

                    if (listener != null) listener.onFinish();
                }
                @Override public void onAnimationRepeat(Animation a) {}
            });
            view.startAnimation(fadeOut);
        }
    }

    /**
     * Fade out a view, then set it to INVISIBLE or GONE.
     *
     * @param view           Target view
     * @param durationMs     Animation duration
     * @param startOffsetMs  Delay before animation starts (ms)
     * @param setVisibility  Value for setVisibility() after fade out (INVISIBLE or GONE)
     * @param listener       Callback after animation finishes (optional)
     */
    public static void fadeOutThenSetVisibility(final View view, int durationMs, int startOffsetMs, final int setVisibility, final OnFinishListener listener) {
        // A view that is already INVISIBLE or GONE is left as it is, and the listener is never
        // called in that case.
        if (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE) return;

        Animation anim = view.getAnimation();
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) return;

        Animation fadeOut = createFadeOutAnimation(startOffsetMs, durationMs, new DecelerateInterpolator(), false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override
            public void onAnimationEnd(Animation a) {
                // Any visibility value is applied as given, VISIBLE included; in that case the
                // view stays shown but disabled.
                view.setVisibility(setVisibility);
                setEnabledRecursive(view, false); // disables recursively
                if (listener != null) listener.onFinish();
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        view.startAnimation(fadeOut);
    }

    public static void fadeInViewAlt(final View view, int durationMs, int startOffsetMs, final OnFinishListener listener) {
        // An already VISIBLE view returns without calling the listener, so callers must not rely
        // on onFinish always firing.
        if (view.getVisibility() == View.VISIBLE) return;

        Animation anim = view.getAnimation();
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) return;

        view.setVisibility(View.VISIBLE);
        setEnabledRecursive(view, true);

        Animation fadeIn = createFadeInAnimation(startOffsetMs, durationMs, new AccelerateInterpolator(), false);
        view.startAnimation(fadeIn);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override
            public void onAnimationEnd(Animation a) {
                if (listener != null)
                    listener.onFinish();
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
    }

    public static void fadeOutThenSetVisibilityAlt(final View view, int durationMs, int startOffsetMs, final int setVisibility, final OnFinishListener listener) {
        if (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE) return;

        Animation anim = view.getAnimation();
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) return;

        Animation fadeOut = createFadeOutAnimation(startOffsetMs, durationMs, new DecelerateInterpolator(), false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(setVisibility);
                setEnabledRecursive(view, false); // disables recursively
                if (listener != null) listener.onFinish();
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        view.startAnimation(fadeOut);
    }


    /**
     * Makes a view smoothly fade in and become interactive.
     * The view becomes VISIBLE and enabled (including all children recursively),
     * with a fade-in animation starting after an optional delay.
     *
     * Does nothing if the view is already VISIBLE or an animation is running on it.
     *
     * @param view          Target view
     * @param durationMs    Duration of fade-in animation (ms)
     * @param startOffsetMs Optional delay before animation begins (ms)
     * @param listener      Callback invoked after the animation completes
     */

    public static void fadeInView(final View view, int durationMs, int startOffsetMs, final OnFinishListener listener) {
        // Returning early also skips the listener, like the in-progress check below.
        if (view.getVisibility() == View.VISIBLE) return;

        Animation anim = view.getAnimation();
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) return; // Ignore if animation is already playing.

        view.setVisibility(View.VISIBLE);
        setEnabledRecursive(view, true);

        Animation fadeIn = createFadeInAnimation(startOffsetMs, durationMs, new AccelerateInterpolator(), false);
        view.startAnimation(fadeIn);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationEnd(Animation a) {
                if (listener != null)
                    listener.onFinish();
            }

            @Override public void onAnimationRepeat(Animation a) {}
        });
    }

    /**
     * Enabled state is pushed down the whole subtree, overwriting any per-child enabled state;
     * hiding then showing again re-enables children that were disabled on purpose.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Creates fade-out animation (opacity 1 → 0).
     */
    public static Animation createFadeOutAnimation(int startOffsetMs, int durationMs, Interpolator interpolator, boolean fillAfter) {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        // A null interpolator falls back to acceleration, unlike the fade-out helpers above, which
        // pass deceleration.
        fadeOut.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
        fadeOut.setStartOffset(startOffsetMs);
        fadeOut.setDuration(durationMs);
        // Every caller in this class passes false, so the alpha returns to normal after the
        // animation and the final state comes from setVisibility instead.
        fadeOut.setFillAfter(fillAfter);
        return fadeOut;
    }

    /**
     * Creates fade-in animation (opacity 0 → 1).
     */
    public static Animation createFadeInAnimation(int startOffsetMs, int durationMs, Interpolator interpolator, boolean fillAfter) {
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
        fadeIn.setStartOffset(startOffsetMs);
        fadeIn.setDuration(durationMs);
        fadeIn.setFillAfter(fillAfter);
        return fadeIn;
    }

    /**
     * Toggles the visibility of all child views with a cascaded (staggered) fade effect.
     * Each child's animation starts with a slight delay after the previous one.
     *
     * @param parent          The ViewGroup containing child views to animate.
     * @param delayPerChildMs Delay between consecutive children's animations (ms).
     * @param durationMs      Duration of each child's fade animation (ms).
     * @param listener        Callback invoked after the last started child's animation completes.
     * @param fromFirstToLast If true, children are animated in order starting with the first one; otherwise starting with the last one.
     */
    public static void animateChildrenStaggered(final ViewGroup parent, int delayPerChildMs, final int durationMs, final OnFinishListener listener, final boolean fromFirstToLast){
        for(int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            // Order index 0 starts first; in reverse mode the last child gets index 0, e.g. with 3
            // children and 100 ms per step the offsets are 200, 100 and 0 for children 0, 1 and 2.
            final int orderIndex = fromFirstToLast ? i : (parent.getChildCount() - 1 - i);
            // Offsets grow linearly, so the last child starts after (count - 1) * delayPerChildMs.
            final int offset = orderIndex * delayPerChildMs;
            // Only the child with the largest offset gets the listener, so it fires once, after
            // the last fade to start. If that child is skipped, for example because it is already
            // animating, the listener is never called.
            final OnFinishListener l = (fromFirstToLast ? (i == parent.getChildCount() - 1) : (i == 0)) ? listener : null;
            // Each child toggles on its own state, so children that differ in visibility end up
            // swapped rather than all shown or all hidden.
            showOrHideWithFade(child, durationMs, offset, l);
        }
    }

}
