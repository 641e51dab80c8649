package com.galdazo.openingmanager.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the main thread. The pool grows as needed, so a task that sleeps (ExplorerClient
 * spaces its requests that way) does not hold up the others. Idle threads end after a minute.
 */
public class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "BackgroundExecutor");
        // Daemon threads never keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
