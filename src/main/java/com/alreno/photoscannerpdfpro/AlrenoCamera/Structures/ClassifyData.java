/*
 * Holds two lists of integer IDs, one for perpendicular items and one for parallel items.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.Structures;

import java.util.ArrayList;
import java.util.List;

public class ClassifyData {
    public List<Integer> perpendicularIDs, parallelIDs;

    public ClassifyData() {
        perpendicularIDs = new ArrayList<>();
        parallelIDs = new ArrayList<>();
    }
}
