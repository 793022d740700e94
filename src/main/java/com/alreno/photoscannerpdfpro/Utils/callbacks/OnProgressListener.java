package com.alreno.photoscannerpdfpro.Utils.callbacks;

/** Receives the progress of a long task in percent. */
public interface OnProgressListener {
    void onProgress(int percent);
}
