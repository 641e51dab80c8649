/*
 * Adds two accounts with AddAccountTest's helpers, then uses each drawer row's context menu to
 * remove one account with the negative button and delete the other with the positive button. After
 * each step it checks that the stored list and the drawer shrink. Signing both in again then shows
 * through server ids that the removed account maps back to the same server user, while the deleted
 * one gets a new one.
 */
package com.galdazo.openingmanager.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.database.OpeningDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    /** Picks the drawer row's menu, its Delete item and then the given button of the confirmation. */
    private static void deleteFromDrawer(HomeActivity home, int row, int button) {
        RecyclerView drawer = home.findViewById(R.id.accountList);
        // The layout pass creates the row view holders; without it
        // findViewHolderForAdapterPosition returns null.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 1200);
        drawer.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.contextMenu).performClick();
        // The popup menu opens in its own window, and the last view added to the window manager is
        // taken as that popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView popup = listIn(windows.get(windows.size() - 1));
        // Clicks position 0 of the popup's list, the Delete item, which opens the confirmation
        // dialog.
        popup.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /**
     * Searches the view tree depth first and returns the first ListView found, or null if the tree
     * holds none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void removingKeepsTheServersAccountAndDeletingDropsIt() {
        TestHost.startBackend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AddAccountTest.signInAs(home, AddAccountTest.pressSignIn(home, true), "ann@example.com");
        TestHost.await(() -> OpeningDao.loadAccounts().size() == 2);
        AddAccountTest.signInAs(home, AddAccountTest.pressSignIn(home, true), "bob@example.com");
        TestHost.await(() -> OpeningDao.loadAccounts().size() == 3);
        List<Account> added = OpeningDao.loadAccounts();
        RecyclerView drawer = home.findViewById(R.id.accountList);
        TestHost.await(() -> drawer.getAdapter().getItemCount() == 3);

        // Row 1 is ann; the negative button removes her account from the device only.
        deleteFromDrawer(home, 1, DialogInterface.BUTTON_NEGATIVE);
        TestHost.await(() -> OpeningDao.loadAccounts().size() == 2 && drawer.getAdapter().getItemCount() == 2);
        // With ann gone, bob has moved up to index 1.
        assertEquals("bob@example.com", OpeningDao.loadAccounts().get(1).email);
        // The positive button deletes bob, which, as the sign-ins below show, also drops his
        // server account.
        deleteFromDrawer(home, 1, DialogInterface.BUTTON_POSITIVE);
        TestHost.await(() -> OpeningDao.loadAccounts().size() == 1);
        TestHost.await(() -> TestHost.shows(home.getWindow().getDecorView(), "Account was successfully removed."));

        // Signed in again, the removed account is the server's same user, the deleted one a new user
        AddAccountTest.signInAs(home, AddAccountTest.pressSignIn(home, true), "ann@example.com");
        TestHost.await(() -> OpeningDao.loadAccounts().size() == 2);
        AddAccountTest.signInAs(home, AddAccountTest.pressSignIn(home, true), "bob@example.com");
        TestHost.await(() -> OpeningDao.loadAccounts().size() == 3);
        List<Account> again = OpeningDao.loadAccounts();
        assertEquals("ann@example.com", again.get(1).email);
        // ann was only removed, so signing in again returns her old server id.
        assertEquals(added.get(1).serverId, again.get(1).serverId);
        // bob was deleted, so the server hands out a new id for him.
        assertNotEquals(added.get(2).serverId, again.get(2).serverId);
    }
}
