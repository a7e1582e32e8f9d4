/*
 * Runs a task on a new single-thread executor and waits a bounded time for it; a timeout cancels
 * the task with an interrupt and is rethrown, while other failures are only logged.
 */
package com.fendeto.transjakarta.gate;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class class_thread_timeout {

    //runs the task, throws TimeoutException when it has not finished in time
    public static void runWithTimeout(Runnable task, long timeout, TimeUnit unit) throws TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(task);
        // Shutting down right after submit still lets the queued task run, then releases the
        // thread once it ends.
        executor.shutdown();
        try {
            future.get(timeout, unit);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        } catch (InterruptedException | ExecutionException e) {
            class_access_file.Log_card_access("[TIMEOUT][EX] " + e.toString());
        }
    }
}
