/*
 * A Handler that posts one fixed Runnable after a delay and keeps a pending flag. Only removeTimer
 * or setTimerpend clear the flag, so a task that runs must clear it itself, as the ABC engine's
 * task does.
 */
package com.zenlalio.android.coolpadime.common;

import android.os.Handler;

public class CoolpadIMETimer extends Handler {
    private boolean mTimerPending = false;
    private Runnable mtask = null;

    public CoolpadIMETimer(Runnable task) {
        mtask = task;
    }

    /**
     * Calling this twice without removeTimer queues the task twice, so callers remove a pending
     * timer first.
     */
    public void startTimer(long time) {
        postDelayed(mtask, time);
        mTimerPending = true;
    }

    public boolean isPending() {
        return mTimerPending;
    }

    public boolean removeTimer() {
        if (mTimerPending == true) {
            mTimerPending = false;
            removeCallbacks(mtask);
            return true;
        } else
            return false;
    }

    public void setTimerpend(boolean timerpend) {
        mTimerPending = timerpend;
    }
}
