package com.alreno.photoscannerpdfpro.Utils.callbacks;

import android.view.View;

/** Called when the item view at a position of a list is selected. */
public interface OnViewSelectedListener {
    void onViewSelected(int position, View view);
}
