package com.alreno.photoscannerpdfpro.CustomActivities;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

/**
 * Base of the screens with a toolbar: when the content view has a view with id toolbar it becomes
 * the action bar, and its toolbar_title text view shows the activity title.
 */
public class ToolbarActivity extends ActivityForPurchases {
    public Toolbar toolbar;
    public TextView toolbar_tv;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
        toolbar_tv = toolbar.findViewById(R.id.toolbar_title);
        if (toolbar_tv != null) toolbar_tv.setText(getTitle());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar_tv != null) toolbar_tv.setText(title);
    }
}
