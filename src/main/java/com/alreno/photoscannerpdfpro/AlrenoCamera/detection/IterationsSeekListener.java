/*
 * Maps iteration-bar progress to the general detector's iteration count during a drag, writing
 * under the detector's lock.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.widget.SeekBar;

class IterationsSeekListener extends GeneralContourDetector.TrackingSeekListener {
    final GeneralContourDetector detector;
    IterationsSeekListener(GeneralContourDetector detector) {
        // Qualified super call supplies the enclosing detector that the inner base class needs.
        detector.super();
        this.detector = detector;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        super.onProgressChanged(seekBar, i, b);
        if(touching) {
            // Progress 0 gives 1 and 100 gives 30; 50 gives 15.5, cut to 15 by the cast.
            float val = (i) / 100f * 29f + 1f;
            synchronized (detector.lock) {
                detector.iterations = (int) val;
                detector.updateLabels();
            }
        }
    }
}
