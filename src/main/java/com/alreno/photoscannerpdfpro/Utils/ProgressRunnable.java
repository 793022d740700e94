/*
 * Carries a volatile stop flag that another thread can set, and forwards progress values to an
 * optional listener. run itself does nothing.
 */
package com.alreno.photoscannerpdfpro.Utils;

import com.alreno.photoscannerpdfpro.Utils.callbacks.OnProgressListener;

public class ProgressRunnable implements Runnable {
    public volatile boolean stopped;

    public void setProgress(int progress){
        dispatchProgress(progress);
    }

    private OnProgressListener listener = null;

    public void setProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    public void dispatchProgress(int progress) {
        // With no listener set, progress is silently dropped.
        if(listener!=null)
            listener.onProgress(progress);
    }

    @Override
    public void run() {
    }
}
