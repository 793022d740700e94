/*
 * Vibrates for the given milliseconds. Any exception, such as a missing service or permission, is
 * only printed.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrationUtils {
    public static void vibrate2(Context context, int time_in_miliseconds){
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(time_in_miliseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
