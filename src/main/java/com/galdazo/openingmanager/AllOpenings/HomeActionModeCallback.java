package com.galdazo.openingmanager.AllOpenings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;

import java.util.Set;

/**
 * Drives the contextual menu shown while openings are selected in HomeActivity, and keeps
 * activity.actionMode pointing at the live mode.
 */
class HomeActionModeCallback implements ActionMode.Callback {

    final HomeActivity activity;

    HomeActionModeCallback(HomeActivity activity) {
        this.activity = activity;
    }

    // Sets up the contextual menu when the action mode starts
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Stored first because updateSelectionTitle is handed activity.actionMode, which must
        // already be this mode.
        activity.actionMode = mode;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_home_action_mode, menu);

        activity.updateSelectionTitle(activity.actionMode);

        return true;
    }

    // Nothing to update before the menu is shown
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    // Handles the chosen menu action for the selected openings
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // An empty selection turns delete and share into no-ops, but the click still counts as
        // handled.
        Set<OpeningRecord> selectedOpenings = activity.viewModel.getSelectedOpenings().getValue();
        switch (item.getItemId()) {
            case R.id.delete:
                if (!selectedOpenings.isEmpty()) {
                    activity.confirmDeleteOpenings(selectedOpenings);
                }
                return true;
            case R.id.share:
                if (!selectedOpenings.isEmpty()) {
                    activity.showExportDialog(selectedOpenings);
                }
                return true;
            default:
                return false;
        }
    }

    // Clears the action mode and the selection when it ends
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resetting the selection mode to null ends selection once the menu closes.
        activity.actionMode = null;
        activity.viewModel.setSelectionMode(null);
    }
}
