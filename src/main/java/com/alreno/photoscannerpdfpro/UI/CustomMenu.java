/*
 * Linear layout that toggles its children between shown and hidden with a staggered animation from
 * ViewFadeHelper. toggle_visibility picks show or hide from is_showed. Each path sets
 * is_in_process until the helper's finish callback updates is_showed and clears that flag, so
 * toggles made during an animation are dropped.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Utils.ViewFadeHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishListener;

public class CustomMenu extends LinearLayout{
    private volatile boolean is_showed = false; // false -> menu is not shown
    private volatile boolean is_in_process = false; // to avoid clicking during animating.

    public CustomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void hide(){
        AppData.logError(AppData.logTag, "hide "+ CustomMenu.class.getSimpleName());
        is_in_process = true; // in process of hiding the menu
        ViewFadeHelper.animateChildrenStaggered(this, 10, 50, new OnFinishListener() {
            @Override public void onFinish() {
                AppData.logError(AppData.logTag, "onFinish animation");
                is_showed = false;
                is_in_process = false; // finished hiding the menu
            }
        }, is_showed);
    }

    private void show(){
        AppData.logError(AppData.logTag, "show "+CustomMenu.class.getSimpleName());
        is_in_process = true; // in process of showing the menu
        ViewFadeHelper.animateChildrenStaggered(this, 10, 50, new OnFinishListener() {
            @Override
            public void onFinish() {
                AppData.logError(AppData.logTag, "onFinish animation");
                is_showed = true;
                is_in_process = false; // finished showing the menu
            }
        }, is_showed);
    }

    public boolean is_showed(){return is_showed;}

    public void toggle_visibility(){
        // If the helper never calls onFinish, every later toggle is ignored.
        if (is_in_process) return;
        if (is_showed)
            hide();
        else show();
    }
}
