/*
 * Schedules a timeout task on an executor after a fixed delay and lets callers restart or cancel
 * it. Only the most recently started task is kept pending.
 */
package com.wellara.luban.comm.conn.core.time;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 超时检测统一定义
 */
public class Timeout {
    private final ScheduledExecutorService executorService;
    private final int time;
    private final TimeUnit unit;
    private ScheduledFuture timeoutFuture;

    public Timeout(ScheduledExecutorService executorService, int time, TimeUnit timeUnit) {
        this.executorService = executorService;
        this.time = time;
        this.unit = timeUnit;
    }

    public synchronized void startCheck(Runnable task) {
        // A restart first cancels the earlier pending task. Calling startCheck again therefore
        // pushes the deadline out by the full time instead of adding a second task.
        if (timeoutFuture != null && !timeoutFuture.isDone()) {
            ConnUtils.cancelFuture(timeoutFuture);
        }

        timeoutFuture = executorService.schedule(task, time, unit);
    }

    public synchronized void cancel() {
        ConnUtils.cancelFuture(timeoutFuture);
    }

    /**
     * Converts the configured time to milliseconds, so 30 seconds becomes 30000.
     */
    public long getTimeoutInMills() {
        return unit.toMillis(time);
    }
}
