package com.alreno.photoscannerpdfpro.Utils.callbacks;

/** Called when an animation or a task has finished. */
public interface OnFinishListener {
    void onFinish();
}
