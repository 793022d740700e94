/*
 * Averages wall-clock time over a fixed number of runs and logs the average under the label, then
 * starts a new sample.
 */
package com.alreno.photoscannerpdfpro.Utils;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

public class Stopwatch {
    public Stopwatch(String label, int runsPerSample) {
        this.label = label;
        this.remainingRuns = runsPerSample;
        this.runsPerSample = remainingRuns;
        finished = false;
    }

    public double totalTime = 0;
    String label;
    int remainingRuns;
    int runsPerSample;
    long startTime;
    private boolean finished;
    public double lastAverage;

    public void start(){
        startTime = System.currentTimeMillis();
    }
    /**
     * The call after the last counted run only closes the sample and adds no time. With 3 runs of
     * 10, 12 and 8 ms, the fourth call logs 10.0 and resets, and finished stays true afterwards.
     */
    public void finishRun(){
        if(remainingRuns > 0){
            totalTime += System.currentTimeMillis()-startTime;
            --remainingRuns;
        }
        else{
            totalTime /= runsPerSample;
            lastAverage = totalTime;
            AppData.logError(AppData.logTag, label+ " " + String.valueOf(totalTime));
            totalTime = 0;
            remainingRuns = runsPerSample;
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
