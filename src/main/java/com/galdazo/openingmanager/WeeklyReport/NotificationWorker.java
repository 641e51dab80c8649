/*
 * Runs under WorkManager to post a fixed weekly notification on the WeeklyReport channel that,
 * when tapped, opens HomeActivity as a fresh task; WeeklyReportScheduler enqueues it to repeat
 * every seven days.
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

public class NotificationWorker extends Worker {

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        Intent intentDetail = new Intent(getApplicationContext(), HomeActivity.class);
        // Together these flags clear whatever task the app already has, so the tap lands on
        // HomeActivity with an empty back stack.
        intentDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK  );

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intentDetail, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "WeeklyReport")
                .setSmallIcon(R.drawable.king_white_with_bicep)
                .setContentText("Is your opening knowledge still fresh?")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // TrainingReminderWorker posts with the same id 1, so whichever of the two notifications
        // comes later replaces the other while it is still shown.
        notificationManager.notify(1, builder.build());

        return Result.success();
    }
}
