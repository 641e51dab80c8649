/*
 * Runs once under WorkManager, thirty days after WeeklyReportScheduler last enqueued it. It looks
 * up the name of the least recently trained opening of the current account and posts a reminder
 * naming it on the TrainingReminder channel; tapping the reminder opens HomeActivity in a cleared
 * task.
 */
package com.galdazo.openingmanager.WeeklyReport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.database.OpeningDao;

public class TrainingReminderWorker extends Worker {


    public TrainingReminderWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // doWork runs on a WorkManager background thread, so this database lookup stays off the
        // main thread.
        String longestUntrainedOpening = OpeningDao.findLeastRecentlyTrainedName(AccountManager.getInstance().getCurrentAccount());
        // With no name to show, the job still ends as a success, so WorkManager neither retries it
        // nor posts an empty reminder.
        if(longestUntrainedOpening == null) {
            return Result.success();
        }

        Intent intentDetail = new Intent(getApplicationContext(), HomeActivity.class);
        intentDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK  );

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intentDetail, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "TrainingReminder")
                .setSmallIcon(R.drawable.king_white_with_bicep)
                .setContentText("You haven't trained " + longestUntrainedOpening + " for a while. Tap for a quick training session!")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Uses the same notification id as NotificationWorker, so one replaces the other while it
        // is shown.
        notificationManager.notify(1, builder.build());

        return Result.success();
    }
}
