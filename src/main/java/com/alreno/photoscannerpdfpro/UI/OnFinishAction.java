/*
 * Callback that receives a boolean outcome when an action finishes.
 */
package com.alreno.photoscannerpdfpro.UI;

public interface OnFinishAction {
    void onFinish(boolean result);
}
