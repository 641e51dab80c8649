/*
 * Runs once at process start. It opens the writable database and sets the static context first,
 * then reloads accounts and sets up purchases on the main thread. Token refresh, ads setup and
 * weekly-report scheduling then run in order on a background executor. Other classes reach the
 * database and context through the two static fields.
 */
package com.galdazo.openingmanager;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Configuration;

import com.galdazo.openingmanager.WeeklyReport.WeeklyReportScheduler;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.adspayment.AdsInitializer;
import com.galdazo.openingmanager.adspayment.PurchaseManager;
import com.galdazo.openingmanager.database.RepertoireDatabase;
import com.galdazo.openingmanager.util.BackgroundExecutor;

public class App extends Application implements Configuration.Provider {
    public static SQLiteDatabase database;
    /**
     * Adapters such as AccountListAdapter use this for resources such as colors.
     */
    public static Context appContext;

    private void runStartupTasks() {
        // All four calls run one after another inside a single background task, off the main
        // thread.
        BackgroundExecutor.execute(() -> {
                AccountManager.getInstance().refreshGoogleToken();
                AdsInitializer.initialize();
                WeeklyReportScheduler.createNotificationChannels();
                WeeklyReportScheduler.scheduleAll();
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened before the account reload on the following lines runs.
        database = (new RepertoireDatabase(this)).getWritableDatabase();
        appContext = getApplicationContext();
        AccountManager.getInstance().reloadAccounts();
        PurchaseManager.init(this);
        runStartupTasks();
    }

    /**
     * WorkManager initialises itself on first use from this configuration.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
