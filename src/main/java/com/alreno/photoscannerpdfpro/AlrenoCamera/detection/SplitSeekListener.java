/*
 * During a drag, maps split-bar progress to splitFraction from 0.005 to 0.1 under the detector's
 * lock.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.widget.SeekBar;

class SplitSeekListener extends GeneralContourDetector.TrackingSeekListener {
    final GeneralContourDetector detector;
    SplitSeekListener(GeneralContourDetector detector) {
        detector.super();
        this.detector = detector;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        super.onProgressChanged(seekBar, i, b);
        if(touching) {
            // Progress 50 gives 0.5 × 0.095 + 0.005 = 0.0525.
            float val = (i) / 100f * 0.095f + 0.005f;
            synchronized (detector.lock) {
                detector.splitFraction = val;
                detector.updateLabels();
            }
        }
    }
}
