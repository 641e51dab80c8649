/*
 * Supplies the three pages of the home pager: the openings list at 0, training at 1 and the knight
 * search at every other position. Only the first two pages have titles, which come from string
 * resources.
 */
package com.galdazo.openingmanager.AllOpenings;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galdazo.openingmanager.AllOpenings.knight.KnightFragment;
import com.galdazo.openingmanager.AllOpenings.listing.OpeningsFragment;
import com.galdazo.openingmanager.AllOpenings.training.TrainingFragment;
import com.galdazo.openingmanager.R;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private static final int[] tabTitles = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    private final Context context;

    public TabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // tabTitles holds only two ids while getCount returns 3, so position 2 must return null
        // before the array is indexed; without this check, indexing would throw
        // ArrayIndexOutOfBoundsException.
        if (position == 2) {
            return null;
        }
        return this.context.getResources().getString(tabTitles[position]);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // pick which fragment will be used
        if (position == 0) {
            return OpeningsFragment.newInstance();
        }
        else if (position == 1) {
            return TrainingFragment.newInstance();
        }
        else
            return KnightFragment.newInstance();
    }
}
