/*
 * Links the account picker dialog to the import. A row tap closes the dialog if one was assigned,
 * then hands the chosen account and the stored URI to the owner. The owner is held through a
 * WeakReference, so once it has been collected a tap does nothing.
 */
package com.galdazo.openingmanager.AllOpenings;

import android.app.AlertDialog;
import android.net.Uri;

import com.galdazo.openingmanager.account.Account;

import java.lang.ref.WeakReference;

public class ImportDialogPresenter implements AccountListAdapter.AccountSelectionListener {
    private Uri uri;
    private WeakReference<ImportTarget> ownerRef;
    /**
     * Package-private and null until the activity assigns it after creating the dialog.
     */
    AlertDialog dialog;

    public interface ImportTarget {
        public void onAccountPicked(Account account, Uri uri);
    }

    public ImportDialogPresenter(Uri uri, ImportTarget owner) {
        dialog = null;
        this.uri = uri;
        this.ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void onAccountSelected(Account account) {
        if (dialog != null) {
            dialog.cancel();
        }
        if (ownerRef.get() != null) {
            ownerRef.get().onAccountPicked(account, this.uri);
        }
    }
}
