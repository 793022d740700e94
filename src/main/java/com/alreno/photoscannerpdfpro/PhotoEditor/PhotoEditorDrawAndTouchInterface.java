/*
 * Contract for an editing mode hosted by the photo editor view: drawing, touch and key handling,
 * showing or hiding its controls, applying its result, and reporting completion through OnFinish.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface PhotoEditorDrawAndTouchInterface {
    void apply();
    void draw(Canvas canvas);
    void hideOwnUI();
    boolean onKeyDown(int keyCode, KeyEvent event);
    void onSizeChanged(int w, int h, int oldW, int oldH);
    void setOnFinishListener(OnFinish onFinish_listener);
    void showOwnUI();
    boolean touchListener(MotionEvent event);


    interface OnFinish {
        void onFinish(int id);
    }

}
