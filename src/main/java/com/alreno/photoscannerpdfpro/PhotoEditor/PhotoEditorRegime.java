/*
 * Wraps an editing mode under a name and forwards every drawing, touch, key, size, UI and apply
 * call to the implementation held in currentListeners. startThisRegime activates a mode: it
 * installs the wrapper into the view, which from then on routes its onDraw, onTouch and
 * onSizeChanged through it.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

public class PhotoEditorRegime {

    public static Context ctx;
    public String name;
    /**
     * Read at each call, so replacing it redirects all later forwarded calls to the new
     * implementation.
     */
    public PhotoEditorDrawAndTouchInterface
        currentListeners;

    public PhotoEditorRegime(String name,
                      PhotoEditorDrawAndTouchInterface listeners){
        this.name = name;
        currentListeners = listeners;
    }

    public void apply(){ currentListeners.apply();
    }

    public void draw(Canvas canvas){ currentListeners.draw(canvas); }

    public void hideOwnUI() { currentListeners.hideOwnUI(); }

    public boolean onKeyDown(int keyCode, KeyEvent event) { return currentListeners.onKeyDown(keyCode, event); }

    public void onSizeChanged(int w, int h, int oldW, int oldH) { currentListeners.onSizeChanged(w,h,oldW,oldH); }

    public void setOnFinishListener(PhotoEditorDrawAndTouchInterface.OnFinish onFinish_listener) { currentListeners.setOnFinishListener(onFinish_listener); }

    public void showOwnUI() { currentListeners.showOwnUI(); }

    public void startThisRegime(PhotoEditorView view){                                                             AppData.logError(AppData.logTag, "startThisRegime : "+name);
        view.setDrawableAndTouchRegime(this);
        view.invalidate();
    }

    public boolean touchListener(MotionEvent event) { return currentListeners.touchListener(event); }
}
