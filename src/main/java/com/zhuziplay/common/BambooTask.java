/*
 * Feeds runnables to one shared background thread, so they run one at a time, in the order added,
 * and never on the caller's thread.
 */
package com.zhuziplay.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's tasks in order on one background thread.
 */
public class BambooTask {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BambooTask");
        thread.setDaemon(true);
        return thread;
    });

    public static void addATask(Runnable task) {
        executor.execute(task);
    }
}
