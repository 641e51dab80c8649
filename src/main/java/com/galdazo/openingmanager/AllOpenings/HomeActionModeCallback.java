package com.galdazo.openingmanager.AllOpenings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import b.a.n.b_2;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;

import java.util.Set;

/**
 * Drives the contextual menu shown while openings are selected in HomeActivity, and keeps
 * activity.actionMode pointing at the live mode.
 */
class HomeActionModeCallback implements b_2.a_2 {

    final HomeActivity activity;

    HomeActionModeCallback(HomeActivity activity) {
        this.activity = activity;
    }

    // Sets up the contextual menu when the action mode starts
    @Override
    public boolean b(b_2 mode, Menu menu) {
        // Stored first because configureActionMode is handed activity.actionMode, which must
        // already be this mode.
        activity.actionMode = mode;

        MenuInflater inflater = mode.d();
        inflater.inflate(R.menu.menu_home_action_mode, menu);

        HomeActivity.configureActionMode(activity, activity.actionMode);

        return true;
    }

    // Nothing to update before the menu is shown
    @Override
    public boolean a(b_2 mode, Menu menu) {
        return false;
    }

    // Handles the chosen menu action for the selected openings
    @Override
    public boolean a(b_2 mode, MenuItem item) {
        // An empty selection turns delete and share into no-ops, but the click still counts as
        // handled.
        Set<OpeningRecord> selectedOpenings = activity.viewModel.getSelectedOpenings().getValue();
        switch (item.getItemId()) {
            case R.id.delete:
                if (!selectedOpenings.isEmpty()) {
                    HomeActivity.deleteOpenings(activity, selectedOpenings);
                }
                return true;
            case R.id.share:
                if (!selectedOpenings.isEmpty()) {
                    HomeActivity.shareOpenings(activity, selectedOpenings);
                }
                return true;
            default:
                return false;
        }
    }

    // Clears the action mode and the selection when it ends
    @Override
    public void a(b_2 mode) {
        // Resetting the selection mode to null ends selection once the menu closes.
        activity.actionMode = null;
        activity.viewModel.setSelectedGap(null);
    }
}
