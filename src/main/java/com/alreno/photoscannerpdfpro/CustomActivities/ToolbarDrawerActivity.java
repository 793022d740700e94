/*
 * Wires a navigation drawer to the toolbar. setContentView finds the DrawerLayout, and
 * onPostCreate builds the toggle, so setContentView must run in onCreate.
 */
package com.alreno.photoscannerpdfpro.CustomActivities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.ViewGroup;

import com.alreno.photoscannerpdfpro.R;

/**
 * Toolbar screen whose content root is a DrawerLayout; the toolbar's navigation button opens and
 * closes the drawer.
 */
public class ToolbarDrawerActivity extends ToolbarActivity {
    public DrawerLayout drawerLayout;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The cast requires the layout's root view to be a DrawerLayout; any other root fails
        // here.
        drawerLayout = (DrawerLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState sets the toggle icon to match whether the drawer is open, for example after
        // the activity is recreated.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }
}
