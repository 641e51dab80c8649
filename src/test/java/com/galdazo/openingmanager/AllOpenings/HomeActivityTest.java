/*
 * Robolectric tests drive HomeActivity as the launcher starts it and check what it shows and
 * starts: the tabs, the drawer with its account list, the toolbar and floating-button actions, one
 * opening list per side, switching accounts and deleting openings in selection mode. Each test
 * stores its data through OpeningDao in App.database, using the current account where no other is
 * given, either before or after launch() builds the activity. Row views exist only after layout,
 * so list() measures and lays out a RecyclerView by hand before any row is read. TestHost.await
 * waits for conditions that change once pending work has run.
 */
package com.galdazo.openingmanager.AllOpenings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.Info.InfoActivity;
import com.galdazo.openingmanager.NewOpening.NewOpeningActivity;
import com.galdazo.openingmanager.OpeningDetail.OpeningDetailActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.AccountType;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Takes the intent the package manager reports as the launcher entry, so the test also checks
     * that the manifest points it at HomeActivity, then runs the activity through setup() into the
     * resumed state.
     */
    private static HomeActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        TestHost.await(() -> true);
        return activity;
    }

    /**
     * Returns the list with its rows laid out at a width of 1080 px. The height is left
     * unspecified, so the list measures to the height its rows need, and the children read by
     * rowName exist afterwards. Tests call it again after a change, because clicks on rows laid
     * out before the change are ignored.
     */
    private static RecyclerView list(HomeActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        TestHost.await(() -> true);
        // lays the rows out as a frame would
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /**
     * Row is a child index among the laid-out views, not an adapter position.
     */
    private static String rowName(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.opening_name)).getText().toString();
    }

    /**
     * Stores an opening for whichever account is current at the call, with white choosing the
     * side, and returns the new row id.
     */
    private static long insert(String name, boolean white) {
        return OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, name, white);
    }

    @Test
    public void homeStartsFromTheLauncherWithTabsAndTheOfflineAccount() {
        HomeActivity activity = launch();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // There are three tabs: the first two are titled from string resources, and the third is
        // checked only for an icon.
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_text_1), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tab_text_2), tabs.getTabAt(1).getText().toString());
        assertTrue(tabs.getTabAt(2).getIcon() != null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // With only the offline account stored, the subtitle reads Offline Repertoire.
        assertEquals("Offline Repertoire", toolbar.getSubtitle().toString());
        // No opening is stored in this test, so the empty-list view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptView).getVisibility());

        // The home button opens the navigation drawer. The opening is animated, so the loop below
        // steps up to 20 frames of 50 ms, one second at most, until the drawer reports open.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 20 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll(); // the frame's draw, which legacy graphics skip
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Offline Repertoire", ((TextView) activity.findViewById(R.id.navHeaderText)).getText().toString());
        // The account list holds one entry, the offline account.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.accountList)).getAdapter().getItemCount());

        // The share action enters selection mode with nothing chosen yet. The mode is finished
        // before the next action so that it does not carry over.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        TestHost.await(() -> activity.actionMode != null);
        assertEquals("0 selected", activity.actionMode.getTitle().toString());
        activity.actionMode.finish();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.info, 0));
        // getNextStartedActivity returns started intents in order, so each click is checked right
        // after it.
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.toTrainingFab).performClick();
        assertEquals(TrainingConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fab2).performClick();
        assertEquals(NewOpeningActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // After the pager moves to the third page, both the floating menu and the training button
        // are hidden.
        TestHost.await(() -> true);
        assertTrue(((FloatingActionMenu) activity.findViewById(R.id.fab_menu)).isMenuHidden());
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.toTrainingFab)).isHidden());
    }

    @Test
    public void anOpeningOfTheCurrentAccountShowsInTheListOfItsSide() {
        // Opening ids come back from insert, and only the Sicilian gets a training time and a last
        // performance of 0.75.
        long white = insert("Italian", true);
        long black = insert("Sicilian", false);
        App.database.execSQL("UPDATE Opening SET LastTrained = ?, LastPerformance = 0.75 WHERE _id = ?", new Object[]{System.currentTimeMillis(), black});
        HomeActivity activity = launch();

        RecyclerView whiteList = list(activity, R.id.white_openings_recyclerview);
        RecyclerView blackList = list(activity, R.id.black_openings_recyclerview);
        assertEquals(1, whiteList.getChildCount());
        assertEquals("Italian", rowName(whiteList, 0));
        assertEquals(1, blackList.getChildCount());
        assertEquals("Sicilian", rowName(blackList, 0));
        // The stored fraction 0.75 is shown as 75%. The no-training marker is hidden for the
        // trained opening and visible for the untrained one.
        assertEquals("75%", ((TextView) blackList.getChildAt(0).findViewById(R.id.score)).getText().toString());
        assertEquals(View.GONE, blackList.getChildAt(0).findViewById(R.id.noTrainingDataView).getVisibility());
        assertEquals(View.VISIBLE, whiteList.getChildAt(0).findViewById(R.id.noTrainingDataView).getVisibility());

        // A row click opens the detail screen with the opening's id in the openingId extra; -1 is
        // only the default the check reads with.
        whiteList.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpeningDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(white, detail.getLongExtra("openingId", -1));

        // An opening stored after launch reaches the white list without a relaunch, so the list
        // follows the database.
        insert("Ruy Lopez", true);
        TestHost.await(() -> whiteList.getAdapter().getItemCount() == 2);
    }

    @Test
    public void pickingAnotherAccountShowsItsOpeningsAndEmail() {
        ApiClient.baseUrl = "http://127.0.0.1:1"; // no backend: the silent sync finds no connection
        // A second account, of Google type, is stored before launch, so the account list must show
        // two entries.
        Account other = new Account();
        other.email = "other@example.com";
        other.type = AccountType.GOOGLE;
        OpeningDao.insertAccount(other);
        insert("Italian", true);
        HomeActivity activity = launch();
        RecyclerView accounts = activity.findViewById(R.id.accountList);
        TestHost.await(() -> accounts.getAdapter().getItemCount() == 2);
        // The account at index 1 of AccountManager's list, as read back from storage, owns the
        // French opening added after launch. The later checks on its email show that it is the
        // Google account.
        Account stored = AccountManager.getInstance().getAccounts().getValue().get(1);
        OpeningDao.insertOpening(stored, App.database, "French", false);

        // Tapping the second row switches the current account; the list is laid out first so the
        // tapped view is current.
        list(activity, R.id.accountList).getChildAt(1).performClick();
        accounts.getChildAt(1).findViewById(R.id.contextMenu).performClick(); // before the list is laid out again: ignored
        // Only the French opening belongs to the picked account, so the black list has one row.
        // The white list is empty because Italian belongs to the offline account.
        TestHost.await(() -> list(activity, R.id.black_openings_recyclerview).getChildCount() == 1);
        assertEquals("French", rowName(list(activity, R.id.black_openings_recyclerview), 0));
        assertEquals(0, list(activity, R.id.white_openings_recyclerview).getChildCount());
        // Both the toolbar subtitle and the drawer header switch to the account's email.
        assertEquals("other@example.com", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("other@example.com", ((TextView) activity.findViewById(R.id.navHeaderText)).getText().toString());
    }

    @Test
    public void selectionModeDeletesTheChosenOpenings() {
        // Two White openings and one Black are stored. The first white row and the black row get
        // chosen, and Ruy Lopez is what remains afterwards.
        insert("Italian", true);
        insert("Ruy Lopez", true);
        insert("Sicilian", false);
        HomeActivity activity = launch();
        RecyclerView whiteList = list(activity, R.id.white_openings_recyclerview);
        RecyclerView blackList = list(activity, R.id.black_openings_recyclerview);

        // A long click starts selection mode with the first white row chosen.
        whiteList.getChildAt(0).performLongClick();
        blackList.getChildAt(0).performClick(); // before the lists are laid out again: ignored
        TestHost.await(() -> activity.actionMode != null);
        assertEquals("1 selected", activity.actionMode.getTitle().toString());
        // Each click on a laid-out row toggles it. The black row raises the count to 2, and
        // clicking the second white row twice leaves the count at 2.
        blackList.getChildAt(0).performClick();
        assertEquals("2 selected", activity.actionMode.getTitle().toString());
        list(activity, R.id.white_openings_recyclerview).getChildAt(1).performClick();
        list(activity, R.id.white_openings_recyclerview).getChildAt(1).performClick();
        assertEquals("2 selected", activity.actionMode.getTitle().toString());

        // Sharing the selection shows a dialog, which is left open.
        assertTrue(activity.actionMode.getMenu().performIdentifierAction(R.id.share, 0));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Delete asks for confirmation. In this dialog the negative button is the one that goes on
        // to delete, as the counts below show.
        assertTrue(activity.actionMode.getMenu().performIdentifierAction(R.id.delete, 0));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Both adapters drop the deleted openings.
        TestHost.await(() -> whiteList.getAdapter().getItemCount() == 1 && blackList.getAdapter().getItemCount() == 0);
        assertEquals("Ruy Lopez", rowName(list(activity, R.id.white_openings_recyclerview), 0));
        // The two deleted openings still exist as Opening rows, now with SyncState 3, and
        // selection mode has ended.
        assertEquals(2, DatabaseUtils.queryNumEntries(App.database, "Opening", "SyncState = 3"));
        assertNull(activity.actionMode);
    }
}
