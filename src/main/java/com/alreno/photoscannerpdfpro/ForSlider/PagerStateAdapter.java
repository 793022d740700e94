package com.alreno.photoscannerpdfpro.ForSlider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Keeps static, String-keyed maps of the live page views and fragments. The constructor clears
 * them, so only the newest adapter's entries remain.
 */
public abstract class PagerStateAdapter extends FragmentStatePagerAdapter {
    public static HashMap<String, PagerView> registeredFragments = new HashMap<String, PagerView>();
    public static HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

    public PagerStateAdapter(FragmentManager fm){
        super(fm);

        registeredFragments.clear();
        fragments.clear();
    }

    public static PagerView get(int position) {
        return registeredFragments.get(String.valueOf(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // These remove by Integer key while the maps use String keys, so no entry is removed here;
        // the entries are overwritten only when a position is registered again.
        registeredFragments.remove(position);
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public PagerView getRegisteredFragment(int position) {
        // This looks up by Integer key, so it always returns null against the String-keyed map.
        return registeredFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(String.valueOf(position), fragment);
        return fragment;
    }
}
