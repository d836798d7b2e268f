/*
 * Hands ViewPager2 a fixed list of fragments built by the caller. Each page position maps to the
 * fragment at the same list index.
 */
package com.velrimex.barrage.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class ImageTabsAdapter extends FragmentStateAdapter {

    private List<Fragment> fragments;

    public ImageTabsAdapter(@NonNull FragmentActivity fragmentActivity, List<Fragment> fragments) {
        super(fragmentActivity);
        // Only the caller's list reference is kept, so later changes to that list show up in
        // getItemCount and createFragment.
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the existing instance rather than building a new one, so positions must stay
        // within 0 to size minus 1.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
