package com.torbedor.iReader.ui.fragment.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows pages over an activity's content, each in the container it is given.
 */
public class CoverFragmentManager {
    public final FragmentActivity activity;

    public CoverFragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public void startFragment(Fragment fragment, ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNowAllowingStateLoss();
    }

    /** Shows the page over the whole content; the back key closes it. */
    public void startFragment(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Closes a page that startFragment showed. */
    public void finishFragmentWithAnimation(Fragment fragment) {
        if (fragment.isAdded()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            // The newest page over the content goes with its back-stack entry; any other page is
            // removed alone.
            if (manager.getBackStackEntryCount() > 0 && manager.findFragmentById(android.R.id.content) == fragment) {
                manager.popBackStackImmediate();
            } else {
                manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
        }
    }
}
