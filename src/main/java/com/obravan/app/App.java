package com.obravan.app;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * App-wide state: the debug flag, the session id and the one background worker.
 */
public class App {

    public static boolean IS_DEBUG_MODE = false;

    private static final ScheduledExecutorService sWorker = Executors.newSingleThreadScheduledExecutor();
    private static String sSessionId = null;

    /**
     * Runs the task on the background worker, after the tasks queued before it.
     */
    public static void executeInQueue(Runnable runnable) {
        sWorker.execute(runnable);
    }

    public static void schedule(Runnable runnable, long delay, long period) {
        sWorker.scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    public static synchronized String getSessionId() {
        if (sSessionId == null) {
            sSessionId = UUID.randomUUID().toString();
        }
        return sSessionId;
    }
}
