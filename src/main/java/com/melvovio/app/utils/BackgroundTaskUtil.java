/*
 * Runs tasks on a shared cached thread pool and reports back through the task's own callbacks,
 * keeping each job's Future under its tag so it can be queried or cancelled. run calls onTaskStart
 * at once on the calling thread, submits executeTask to the pool, and posts the result or a
 * RuntimeException to the main looper.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs executeTask off the main thread; the other callbacks run on the main thread.
 */
public class BackgroundTaskUtil {

    public interface IBackgroundTask {
        void onTaskStart(String tag);

        Object executeTask(String tag, Object params);

        void onTaskComplete(String tag, Object result);

        void onTaskError(String tag, Object error);

        Context getContext();
    }

    /**
     * A cached pool creates threads as needed and reuses idle ones, so submitted tasks do not
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Shared by every caller; entries leave only through cancelTask. A second task with the same
     * tag replaces the first's entry, and the first keeps running but can no longer be checked or
     * cancelled by tag.
     */
    private static final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();

    public static void execute(IBackgroundTask task, String tag, Object params) {
        run(null, task, tag, params);
    }

    /**
     * As execute, but the results are dropped once the fragment has left its activity.
     */
    public static void runTask(Fragment fragment, IBackgroundTask task, String tag, Object params) {
        run(fragment, task, tag, params);
    }

    private static void run(final Fragment owner, final IBackgroundTask task, final String tag, final Object params) {
        // A handler on the main looper, so results reach the UI thread whatever thread called run.
        final Handler main = new Handler(Looper.getMainLooper());
        task.onTaskStart(tag);
        tasks.put(tag, executor.submit(() -> {
            try {
                final Object result = task.executeTask(tag, params);
                main.post(() -> {
                    // isAdded is read on the main thread when the post runs, not when the work
                    // finished.
                    if (owner == null || owner.isAdded()) task.onTaskComplete(tag, result);
                });
            } catch (final RuntimeException e) {
                main.post(() -> {
                    if (owner == null || owner.isAdded()) task.onTaskError(tag, e);
                });
            }
        }));
    }

    public static boolean isTaskRunning(String tag) {
        Future<?> task = tasks.get(tag);
        // Finished, failed and cancelled tasks all count as done, and an unknown tag gives false.
        return task != null && !task.isDone();
    }

    public static void cancelTask(String tag) {
        Future<?> task = tasks.remove(tag);
        if (task != null) {
            // Interrupting stops executeTask only if it responds to interrupts; a callback already
            // posted is still delivered.
            task.cancel(true);
        }
    }
}
