/*
 * Callback receiving a clicked item's position and its view.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.view.View;

public interface OnItemClickListenerRecyclerView {
    void onItemClick(int position, View v);
}
