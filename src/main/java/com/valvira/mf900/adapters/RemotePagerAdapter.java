package com.valvira.mf900.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valvira.mf900.utility.FragmentListener;
import com.valvira.mf900.views.fragments.LiftFragment;
import com.valvira.mf900.views.fragments.MassageFragment;

/**
 * The remote's two pages: lift first, then massage. Each page is handed the listener, also when
 * the FragmentManager hands back a page it kept from an earlier instance of the activity.
 */
public class RemotePagerAdapter extends FragmentPagerAdapter {

    private final FragmentListener listener;

    public RemotePagerAdapter(FragmentManager fm, FragmentListener listener) {
        super(fm);
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Only called when the FragmentManager has no page for this position; a restored page
        // skips it, so the listener is set in instantiateItem.
        return position == 0 ? new LiftFragment() : new MassageFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        // Any page that is not a LiftFragment is taken to be a MassageFragment.
        if (page instanceof LiftFragment) {
            ((LiftFragment) page).setListener(listener);
        } else {
            ((MassageFragment) page).setListener(listener);
        }
        return page;
    }

    @Override
    public int getCount() {
        // Must match the two cases of getItem.
        return 2;
    }
}
