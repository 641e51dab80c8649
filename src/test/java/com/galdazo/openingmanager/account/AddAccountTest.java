/*
 * Drives HomeActivity's add-account dialog against the test backend. A sign-in without consent
 * starts nothing and shows a warning, and a cancelled sign-in shows an error and stores nothing. A
 * sign-in that returns an email stores a GOOGLE account with a server id and lists it in the
 * drawer, and the same email a second time is refused. pressSignIn and signInAs are
 * package-visible so DeleteAccountTest can reuse them; signInAs needs the request that pressSignIn
 * returned.
 */
package com.galdazo.openingmanager.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.database.OpeningDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    /** Opens the add-account dialog, ticks the consent box as asked and presses the sign-in button (its inner button). */
    static ShadowActivity.IntentForResult pressSignIn(HomeActivity home, boolean consent) {
        home.findViewById(R.id.addAccountButton).performClick();
        // getLatestDialog returns the dialog the click just opened, so the checkbox and button
        // found below belong to it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.termsAndConditionsCheckbox)).setChecked(consent);
        ((ViewGroup) dialog.findViewById(R.id.signInButton)).getChildAt(0).performClick();
        // Without consent the warning must be visible, and no sign-in activity is started, so the
        // call below returns null.
        if (!consent) assertEquals(View.VISIBLE, dialog.findViewById(R.id.consentWarning).getVisibility());
        // Returns the next activity started for a result, which is the sign-in request when
        // consent was given.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    static void signInAs(HomeActivity home, ShadowActivity.IntentForResult started, String email) {
        // Answers the sign-in request as an account chooser would, with the email in the
        // "authAccount" extra.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", email));
    }

    @Test
    public void anAccountAddedThroughTheDialogIsStoredFromTheServersAnswer() {
        // The backend must run before the activity starts, because storing an account waits on the
        // server's answer.
        TestHost.startBackend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertNull(pressSignIn(home, false));
        shadowOf(home).receiveResult(pressSignIn(home, true).intent, Activity.RESULT_CANCELED, null);
        TestHost.await(() -> TestHost.shows(home.getWindow().getDecorView(), "Something went wrong."));
        // The one account present before the test is still the only one after the cancelled
        // sign-in.
        assertEquals(1, OpeningDao.loadAccounts().size());
        signInAs(home, pressSignIn(home, true), "ann@example.com");

        TestHost.await(() -> OpeningDao.loadAccounts().size() == 2);
        // The new account comes second in the loaded list, after the one that already existed.
        Account stored = OpeningDao.loadAccounts().get(1);
        assertEquals("ann@example.com", stored.email);
        assertEquals(AccountType.GOOGLE, stored.type);
        assertTrue(stored.serverId != null && !stored.serverId.isEmpty());
        TestHost.await(() -> "Account successfully added!".contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        RecyclerView drawer = home.findViewById(R.id.accountList);
        TestHost.await(() -> drawer.getAdapter().getItemCount() == 2);
        // Without a measure and layout pass the RecyclerView creates no row views, and
        // TestHost.shows would find no text.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 1200);
        assertTrue(TestHost.shows(drawer, "ann@example.com"));

        // Signing in again with the same email must leave the count at 2 and show the duplicate
        // message instead.
        signInAs(home, pressSignIn(home, true), "ann@example.com");
        TestHost.await(() -> TestHost.shows(home.getWindow().getDecorView(), "The account already exists!"));
        assertEquals(2, OpeningDao.loadAccounts().size());
    }
}
