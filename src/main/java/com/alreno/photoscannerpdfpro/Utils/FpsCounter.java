/*
 * Counts calls to tick. In measuring mode, every interval calls it logs the average rate since the
 * last report and, if a text view is set, shows it through the camera activity's UI thread. When
 * measuring is false, it instead sums elapsed time into totalTime and tells the caller when the
 * interval is used up.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.widget.TextView;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;

public class FpsCounter {
    String label;
    int remaining, interval;
    long startTime;
    public double totalTime=0.0;
    /**
     * An interval of 0 is never reached by the countdown, which goes straight to -1, so no rate is
     * ever reported.
     */
    public FpsCounter(String label, int interval) {
        this.label = label;
        measuring = true;
        remaining = interval;
        this.interval = remaining;
        startTime = System.currentTimeMillis();
    }
    boolean measuring;
    public boolean tick() {

        if (measuring) {
            remaining--;
            if (remaining == 0) {
                // Despite its name, this is milliseconds per tick, and 1000 divided by it is ticks
                // per second. Example: interval 30 over 1500 ms gives 50 ms, so 20.0 is shown, cut
                // to at most four characters.
                float fps = ((float) (System.currentTimeMillis() - startTime)) / ((float) interval);
                if (textView != null) {
                    text = String.valueOf(1000 / fps);
                    if (text.length() > 4) text = text.substring(0, 4);
                    text=label + text;
                    // tick may run off the UI thread, so the text view update is posted to
                    // CameraAlrenoActivity.instance.
                    CameraAlrenoActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(text);
                        }
                    });
                }
                AppData.logError(AppData.logTag, label + String.valueOf(1000 / fps));
                startTime = System.currentTimeMillis();
                remaining = interval;
            }
        } else {
            // Each call adds the whole time since startTime, which this branch never resets. The
            // return turns true once remaining has counted down to 0.
            if(remaining>0) {
                totalTime+=System.currentTimeMillis() - startTime;
                remaining--;
            }
            return remaining==0;
        }
        return true;
    }

    TextView textView;
    String text;
}
