/*
 * Holds one shared cached thread pool, which starts threads as tasks arrive and reuses idle ones.
 */
package com.ttlock.bl.sdk.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static ExecutorService getThreadPool() { return threadPool; }
}
