/*
 * Finds the largest or smallest value of a float array in one pass. An empty array throws on the
 * first element access, and a NaN element makes the result NaN.
 */
package com.alreno.photoscannerpdfpro.Utils;

public class ArrayStats {
    public static float max(float[] array){
        float max=array[0];
        for (int i=1; i<array.length; i++){
            max=Math.max(max, array[i]);
        }
        return max;
    }
    public static float min(float[] array){
        float min=array[0];
        for (int i=1; i<array.length; i++){
            min=Math.min(min, array[i]);
        }
        return min;
    }
}
