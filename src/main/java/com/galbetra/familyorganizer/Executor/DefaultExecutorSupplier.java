package com.galbetra.familyorganizer.Executor;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's shared thread pools. Work handed to them runs off the main thread, so results that
 * touch views must be posted back to it.
 */
public class DefaultExecutorSupplier {

    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private static DefaultExecutorSupplier instance;

    private final ExecutorService backgroundTasks;
    private final ExecutorService lightWeightBackgroundTasks;

    private DefaultExecutorSupplier() {
        ThreadFactory backgroundPriorityThreadFactory = runnable -> new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        });
        backgroundTasks = Executors.newFixedThreadPool(NUMBER_OF_CORES * 2, backgroundPriorityThreadFactory);
        lightWeightBackgroundTasks = Executors.newFixedThreadPool(NUMBER_OF_CORES, backgroundPriorityThreadFactory);
    }

    public static synchronized DefaultExecutorSupplier getInstance() {
        if (instance == null) {
            instance = new DefaultExecutorSupplier();
        }
        return instance;
    }

    /**
     * For database, network and image work.
     */
    public Executor forBackgroundTasks() {
        return backgroundTasks;
    }

    /**
     * For short jobs such as building the lists a screen shows.
     */
    public Executor forLightWeightBackgroundTasks() {
        return lightWeightBackgroundTasks;
    }
}
