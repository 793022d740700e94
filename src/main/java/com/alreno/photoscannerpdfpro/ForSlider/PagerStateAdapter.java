/*
 * Base adapter that keeps two static maps, keyed by the position written as a decimal string,
 * holding the PagerView and the Fragment of each page currently instantiated. instantiateItem adds
 * fragments, PagerFragment adds views, and destroyItem removes both.
 */
package com.alreno.photoscannerpdfpro.ForSlider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class PagerStateAdapter extends FragmentStatePagerAdapter {
    public static HashMap<String, PagerView> registeredFragments = new HashMap<String, PagerView>();
    public static HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

    public PagerStateAdapter(FragmentManager fm){
        super(fm);

        // The maps are static and shared by all instances, so creating an adapter wipes whatever
        // an earlier one registered.
        registeredFragments.clear();
        fragments.clear();
    }

    public static PagerView get(int position) {
        // Returns null when no view is registered for that position.
        return registeredFragments.get(String.valueOf(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // These remove the String-keyed entries for the destroyed position.
        registeredFragments.remove(String.valueOf(position));
        fragments.remove(String.valueOf(position));
        super.destroyItem(container, position, object);
    }

    public PagerView getRegisteredFragment(int position) {
        // This looks up the String-keyed entry for the position.
        return registeredFragments.get(String.valueOf(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(String.valueOf(position), fragment);
        return fragment;
    }
}
