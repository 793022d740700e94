package com.alreno.photoscannerpdfpro.Archive.interfaces;

/**
 * Marks the screen that owns the archive's document list; the list adapter keeps it as its source.
 */
public interface ArchiveSource {
}
