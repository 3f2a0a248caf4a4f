/*
 * Hands out one static single-thread executor, so tasks submitted from anywhere run one at a time,
 * in the order they were submitted.
 */
package com.dalbenia.smsprivatebox.sticker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared executor that runs background work one task at a time. */
public class BackgroundTasks {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
