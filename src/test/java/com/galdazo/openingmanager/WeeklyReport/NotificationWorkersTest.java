/*
 * Runs the weekly report and training reminder workers directly, not through WorkManager's
 * scheduling, and inspects what Robolectric's shadow notification manager recorded. Each test
 * first inserts openings for the current account. run then builds WorkerParameters by hand,
 * creates the worker reflectively, requires success and returns every posted notification. The
 * tests check the channel id, the reminder's text and that tapping opens HomeActivity.
 */
package com.galdazo.openingmanager.WeeklyReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.database.OpeningDao;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkersTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Account account() {
        // The current account can still be null when a test starts, so this waits before anything
        // is inserted under it.
        TestHost.await(() -> AccountManager.getInstance().getCurrentAccount() != null);
        return AccountManager.getInstance().getCurrentAccount();
    }

    /** Runs the worker as WorkManager would, and returns what it posted (after the start made the channels). */
    private static List<Notification> run(Class<? extends Worker> workerClass) throws Exception {
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        TestHost.await(() -> manager.getNotificationChannel("TrainingReminder") != null);
        // Data.EMPTY gives the worker no input, the run attempt count is 0, and Runnable::run
        // makes the task executor run work on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // Each worker class must offer a public (Context, WorkerParameters) constructor, the one
        // WorkManager's default factory uses.
        Worker worker = workerClass.getConstructor(Context.class, WorkerParameters.class).newInstance(context(), params);
        // doWork runs synchronously on the test thread, so the notifications are already posted
        // when it returns; any result other than success fails the test.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        return shadowOf(manager).getAllNotifications();
    }

    private static void assertOpensHome(Notification notification) {
        // The content PendingIntent's saved intent must target HomeActivity, so tapping the
        // notification opens the home screen.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void weeklyReportIsPostedOnItsChannelAndOpensHome() throws Exception {
        OpeningDao.insertOpening(account(), App.database, "Sicilian", true);
        List<Notification> posted = run(NotificationWorker.class);
        assertEquals(1, posted.size());
        assertEquals("WeeklyReport", posted.get(0).getChannelId());
        assertOpensHome(posted.get(0));
    }

    @Test
    public void reminderNamesTheOpeningUntrainedTheLongest() throws Exception {
        long trained = OpeningDao.insertOpening(account(), App.database, "Sicilian", true);
        ContentValues values = new ContentValues();
        // Only Sicilian gets a LastTrained value, 1000. Italian is inserted without one, and the
        // assertion below expects the reminder to name Italian.
        values.put("LastTrained", 1000L);
        App.database.update("Opening", values, "_id = " + trained, null);
        OpeningDao.insertOpening(account(), App.database, "Italian", false);

        List<Notification> posted = run(TrainingReminderWorker.class);
        assertEquals(1, posted.size());
        assertEquals("TrainingReminder", posted.get(0).getChannelId());
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().contains("Italian"));
        assertOpensHome(posted.get(0));
    }

    @Test
    public void reminderPostsNothingWhenTheOnlyOpeningWasDeleted() throws Exception {
        // The user's delete (detail screen, list) keeps the row, marked DELETED, until a sync.
        OpeningDao.deleteOpening(OpeningDao.insertOpening(account(), App.database, "Italian", false), true, true);
        // The worker must still report success, yet post nothing when the account's only opening
        // is marked deleted.
        assertTrue(run(TrainingReminderWorker.class).isEmpty());
    }
}
