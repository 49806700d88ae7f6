/*
 * Gives the whole process one AppExecutors instance. Every getter here hands back that instance's
 * executors, so all callers share the same disk, network, main-thread and group pools.
 */
package com.elrinix.checkins.utils;

import java.util.concurrent.Executor;

public class ExecutorProvider {

    private final AppExecutors appExecutors = new AppExecutors();

    private static class ExecutorProviderHolder {
        /**
         * The holder class is first initialised when getInstance reads this field, so the instance
         * is created lazily and only once.
         */
        private static ExecutorProvider uniqueInstance = new ExecutorProvider();
    }

    private ExecutorProvider() {
    }

    /**
     * @return the singleton
     */
    public static final ExecutorProvider getInstance() {
        return ExecutorProviderHolder.uniqueInstance;
    }

    public Executor getDiskIOExecutor() {
        return appExecutors.diskIO();
    }

    public Executor getNetworkIOExecutor(){
        return appExecutors.networkIO();
    }

    public Executor getProcessingGroupExecutor(String processingGroupName){
        return appExecutors.processingGroupExecutor(processingGroupName);
    }

    public Executor getMainThreadExecutor() {
        return appExecutors.mainThread();
    }

    /**
     * Unlike the other getters, this returns a new executor on every call.
     */
    public Executor getNewSingleThreadExecutor(){
        return appExecutors.newSingleThread();
    }
}
