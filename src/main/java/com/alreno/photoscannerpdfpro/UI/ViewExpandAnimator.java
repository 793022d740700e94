package com.alreno.photoscannerpdfpro.UI;

/**
 * Expand animator of the share screen; the screen only creates it.
 */
public class ViewExpandAnimator {
}
