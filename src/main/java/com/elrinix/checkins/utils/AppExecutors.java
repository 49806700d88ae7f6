/*
 * Keeps the app's shared executors: a single-thread executor for disk work, a fixed pool of four
 * threads for network work, and an executor that runs tasks on the main thread. It also keeps
 * named processing-group pools of four threads, made the first time a name is asked for. The
 * public constructor builds these executors and passes them to the private one, which only stores
 * them.
 */
package com.elrinix.checkins.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    private static final boolean DEBUG_LOGGING = false;
    private static final String TAG = "AppExecutors";
    private static final int NETWORK_IO_DEFAULT_THREAD_COUNT = 4;
    private static final int PROCESSING_GROUP_EXECUTOR_THREAD_COUNT = 4;

    private final Executor mDiskIO;

    private final Executor mNetworkIO;

    private final Executor mMainThread;

    private final HashMap<String, Executor> processingGroupExecutorMap;

    private AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread, HashMap<String, Executor> processingGroupExecutorMap) {
        mDiskIO = diskIO;
        mNetworkIO = networkIO;
        mMainThread = mainThread;
        this.processingGroupExecutorMap = processingGroupExecutorMap;
    }

    public AppExecutors() {
        this(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(NETWORK_IO_DEFAULT_THREAD_COUNT), new MainThreadExecutor(), new HashMap<String, Executor>());
    }

    public Executor diskIO() {
        return mDiskIO;
    }

    public Executor networkIO() {
        return mNetworkIO;
    }

    public Executor mainThread() {
        return mMainThread;
    }

    /**
     * Each call makes a new single-thread executor that is neither cached nor tracked here.
     */
    public Executor newSingleThread() {
        return Executors.newSingleThreadExecutor();
    }

    public Executor processingGroupExecutor(String processingGroupName) {
        // Only the first request for a name creates a pool. Later calls with the same name get
        // that same pool back.
        if(!processingGroupExecutorMap.containsKey(processingGroupName)) {
            ExecutorService processingGroupExecutor = Executors.newFixedThreadPool(PROCESSING_GROUP_EXECUTOR_THREAD_COUNT);
            processingGroupExecutorMap.put(processingGroupName, processingGroupExecutor);
        }
        return processingGroupExecutorMap.get(processingGroupName);
    }

    private static class MainThreadExecutor implements Executor {
        /**
         * The Handler is bound to the main looper, so execute() queues the command to run later on
         * the main thread, even when the caller is already on it.
         */
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }
    }
}
