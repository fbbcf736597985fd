/*
 * Delivers a single outcome for an asynchronous job. Whichever of run or abort first takes the
 * lock sets done and calls its hook, then doFinally. Any later call to either does nothing.
 */
package de.velbetia.wiso.utils;

public abstract class AsyncHandler {
    private boolean done = false;

    public final void run(Object result) {
        synchronized (this) {
            if (!done) {
                done = true;
                doRun(result);
                doFinally(result, null);
            }
        }
    }

    public final void abort(Object reason) {
        synchronized (this) {
            if (!done) {
                done = true;
                doAbort(reason);
                doFinally(null, reason);
            }
        }
    }

    /**
     * Calls doProgress even after completion. The false result tells the caller that the job is
     * finished and updates can stop.
     */
    public final boolean progress(Object progress) {
        doProgress(progress);
        return !done;
    }

    protected void doRun(Object result) {

    }

    protected void doFinally(Object result, Object reason) {

    }

    protected void doAbort(Object reason) {

    }

    protected void doProgress(Object progress) {

    }
}
