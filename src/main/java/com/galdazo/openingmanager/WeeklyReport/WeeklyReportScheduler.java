/*
 * Creates the two notification channels and enqueues the two reminder jobs; the workers' channel
 * ids must match the ones created here. scheduleAll keeps an already enqueued weekly report on its
 * schedule but pushes the training reminder back thirty days on every call.
 */
package com.galdazo.openingmanager.WeeklyReport;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.galdazo.openingmanager.App;

import java.util.concurrent.TimeUnit;

public class WeeklyReportScheduler {
    public static void createNotificationChannels() {
        createChannel("WeeklyReport", "Your Weekly Report");
        createChannel("TrainingReminder", "Training Reminders");
    }

    private static void createChannel(String id, String name) {
        // Channels exist only from Android O; on older versions nothing is created and
        // NotificationCompat ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = App.appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void scheduleAll() {
        scheduleWeeklyReport();
        scheduleTrainingReminder();
    }

    private static void scheduleTrainingReminder() {
        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(TrainingReminderWorker.class)
                .setInitialDelay(30, TimeUnit.DAYS)
                .build();

        WorkManager workManager = WorkManager.getInstance(App.appContext);

        // REPLACE cancels a pending reminder and restarts the delay: calling scheduleAll on day 10
        // and again on day 25 moves the reminder from day 40 to day 55.
        workManager.enqueueUniqueWork("TrainingReminder", ExistingWorkPolicy.REPLACE, notificationWork);
    }

    private static void scheduleWeeklyReport() {
        PeriodicWorkRequest notificationWork = new PeriodicWorkRequest.Builder(NotificationWorker.class, 7, TimeUnit.DAYS)
                .setInitialDelay(7,TimeUnit.DAYS)
                .build();

        WorkManager workManager = WorkManager.getInstance(App.appContext);

        // KEEP leaves an existing weekly job as it is, so repeated calls neither reset nor
        // duplicate it.
        workManager.enqueueUniquePeriodicWork("WeeklyReport", ExistingPeriodicWorkPolicy.KEEP, notificationWork);
    }
}
