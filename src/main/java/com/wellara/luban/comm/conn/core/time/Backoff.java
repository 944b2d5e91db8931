/*
 * Paces repeated attempts. computeNext grows the delay from a start value by a multiplier, up to a
 * cap. retry runs the task at once if the current delay has passed since the last run, and
 * otherwise schedules a single later call for the remaining time. reset returns to the start delay
 * and cancels any scheduled retry but keeps lastDoActionTime.
 */
package com.wellara.luban.comm.conn.core.time;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Backoff {
    //初次延时时间，单位是毫秒
    private final int startDelayInMills;
    //退避因子
    private final float multiplier;
    //最大退避值时间，单位是毫秒
    private final int maxDelayInMills;
    //当前退避时间
    private int curDelayInMills = -1;
    private volatile long lastDoActionTime;

    private ScheduledFuture retryFuture;

    public Backoff(int startDelayInMills, float multiplier, int maxDelayInMills) {
        this.startDelayInMills = startDelayInMills;
        this.multiplier = multiplier;
        this.maxDelayInMills = maxDelayInMills;
    }

    public synchronized void computeNext() {
        if (curDelayInMills <= 0) {
            curDelayInMills = startDelayInMills;
        } else {
            // Example with start 1000, multiplier 2 and max 5000: successive delays are 1000, 2000
            // and 4000, then 5000 from then on.
            curDelayInMills = Math.min((int) (curDelayInMills * multiplier), maxDelayInMills);
        }
    }

    public synchronized int getCurDelay() {
        if (curDelayInMills <= 0) {
            curDelayInMills = startDelayInMills;
        }
        return curDelayInMills;
    }

    /**
     * 重置退避
     */
    public synchronized void reset() {
        this.curDelayInMills = -1;
        cancelRetry();
    }

    public void retry(ScheduledExecutorService executorService, Runnable task) {
        // lastDoActionTime starts at 0 and is not cleared by reset.
        long diff = ConnUtils.nowInMills() - lastDoActionTime;
        if (diff >= getCurDelay()) {
            lastDoActionTime = ConnUtils.nowInMills();
            task.run();
            // The delay grows only after the task actually runs, so an attempt that is rescheduled
            // waits on the delay that was current when it was queued.
            computeNext();
        } else {
            // Example: with a delay of 2000 and the last run 500 ms ago, a retry is scheduled in
            // 1500 ms. That retry calls retry again and then finds the delay has passed.
            long delay = getCurDelay() - diff;
            synchronized (this) {
                // Only one pending retry is kept. Extra calls inside the wait window are dropped.
                // The running retry itself (its delay has passed) must not block its own rescheduling.
                if (retryFuture != null && !retryFuture.isDone() && retryFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
                    return;
                }

                retryFuture = executorService.schedule(() -> retry(executorService, task), delay,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    public synchronized void cancelRetry() {
        ConnUtils.cancelFuture(retryFuture);
    }
}
