/*
 * During a drag, maps length-bar progress to lengthCoeff from 2 to 15 and recomputes the shared
 * squared edge threshold under the detector's lock.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.widget.SeekBar;

class LengthSeekListener extends GeneralContourDetector.TrackingSeekListener {
    final GeneralContourDetector detector;
    LengthSeekListener(GeneralContourDetector detector) {
        detector.super();
        this.detector = detector;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        super.onProgressChanged(seekBar, i, b);
        if(touching) {
            float val = (i) / 100f * 13f + 2f;
            synchronized (detector.lock) {
                detector.lengthCoeff = val;
                // Float division here, e.g. progress 50 gives 8.5 and for 640x480 (480/8.5)^2 ≈
                // 3189; a larger coefficient lowers the threshold and keeps shorter edges.
                GeneralContourDetector.minEdgeLengthSq = (float) Math.pow(Math.min(detector.width, detector.height) / detector.lengthCoeff, 2);
                detector.updateLabels();
            }
        }
    }
}
