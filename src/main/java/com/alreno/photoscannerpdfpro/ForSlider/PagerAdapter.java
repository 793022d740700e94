/*
 * Supplies one PagerFragment per entry in DocumentSession.pages and makes every fragment be
 * rebuilt on each data change.
 */
package com.alreno.photoscannerpdfpro.ForSlider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;

public class PagerAdapter extends PagerStateAdapter {
    public static final float item_width = 0.92f;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return PagerFragment.newInstance(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager recreate every page on notifyDataSetChanged, so page
        // numbers stay aligned after a deletion.
        return POSITION_NONE;
    }

    private static String makeFragmentName(int viewId, int position)
    {
        return "android:switcher:" + viewId + ":" + position;
    }

    public void deletePage(int position)
    {
        // Drops the cached view and fragment for that position before the refresh rebuilds the
        // pages.
        registeredFragments.remove(String.valueOf(position));
        fragments.remove(String.valueOf(position));
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + (position + 1);
    }

    @Override
    public int getCount() {
        return DocumentSession.pages.size();
    }
}
