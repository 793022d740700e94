package com.alreno.photoscannerpdfpro.DocumentWindow.dragging;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a grid item should start being dragged.
 */
public interface OnStartDragListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
