/*
 * A cancellation flag that is volatile, so a cancel on one thread is seen by others; of() also
 * runs a callback on cancel.
 */
package com.wellara.luban.comm.conn.extend.send;

/**
 * A handle to stop something started; cancel marks it cancelled.
 */
public class Cancellable {
    public static final Cancellable empty = new Cancellable();

    private volatile boolean canceled;

    public static Cancellable of(Runnable onCancel) {
        return new Cancellable() {
            @Override
            public void cancel() {
                // Sets the flag before running onCancel, so the callback already sees isCanceled()
                // as true.
                super.cancel();
                onCancel.run();
            }
        };
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
