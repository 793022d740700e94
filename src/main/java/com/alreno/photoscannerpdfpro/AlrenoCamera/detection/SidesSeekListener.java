/*
 * During a drag, maps sides-bar progress to sidesFraction from 0.0025 to 0.05 under the detector's
 * lock.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.widget.SeekBar;

class SidesSeekListener extends GeneralContourDetector.TrackingSeekListener {
    final GeneralContourDetector detector;
    SidesSeekListener(GeneralContourDetector detector) {
        detector.super();
        this.detector = detector;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        super.onProgressChanged(seekBar, i, b);
        if(touching) {
            // Progress 50 gives 0.5 × 0.0475 + 0.0025 = 0.02625.
            float val = (i) / 100f * 0.0475f + 0.0025f;
            synchronized (detector.lock) {
                detector.sidesFraction = val;
                detector.updateLabels();
            }
        }
    }
}
