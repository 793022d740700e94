package com.alreno.photoscannerpdfpro.ForStartScreen;

/**
 * Set by the start screen once the resources it loads in the background (the archive's category
 * folders) are ready; the OCR screens wait for it before recognizing.
 */
public class ResourceFlag {
    public static volatile boolean isOthersLoaded = false;
}
