/*
 * Checks what the application does at start: one Account row of offline type is stored and chosen
 * as current, and unique work named WeeklyReport and TrainingReminder is enqueued with
 * WorkManager.
 */
package com.galdazo.openingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.AccountType;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * While the list is empty, polls the unique work by name up to 100 more times, 100 ms apart,
     * since enqueueing may finish after the test starts. Each query waits at most 10 seconds.
     */
    private static List<WorkInfo> awaitWork(String name) throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && infos.isEmpty(); i++) {
            Thread.sleep(100);
            infos = workManager.getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS);
        }
        return infos;
    }

    @Test
    public void onCreateStoresAndSelectsTheOfflineAccountAndSchedulesTheNotifications() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        try (Cursor cursor = App.database.rawQuery("SELECT Type FROM Account", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The Type column holds the enum's ordinal.
            assertEquals(AccountType.OFFLINE.ordinal(), cursor.getInt(0));
        }
        Account current = AccountManager.getInstance().getCurrentAccount();
        assertEquals(AccountType.OFFLINE, current.type);

        assertFalse(awaitWork("WeeklyReport").isEmpty());
        List<WorkInfo> reminder = awaitWork("TrainingReminder");
        // Exactly one reminder work item exists, waiting to run.
        assertEquals(1, reminder.size());
        assertEquals(WorkInfo.State.ENQUEUED, reminder.get(0).getState());
    }
}
