package com.alreno.photoscannerpdfpro.Utils.callbacks;

/** Called when a task has finished, with its result. */
public interface OnFinishBoolListener {
    void onFinish(boolean result);
}
