package com.alreno.photoscannerpdfpro.AlrenoCamera.contours;

public class BoolArrayUtils {

    /**
     * Number of true entries; a null array counts as empty.
     */
    public static int countTrue(boolean[] flags) {
        if (flags == null) return 0;
        int count = 0;
        for (boolean flag : flags)
            if (flag) count++;
        return count;
    }
}
