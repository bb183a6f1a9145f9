/*
 * Runs a callback on the main thread, first one interval after construction and then one interval
 * after each run finishes, until stop is called. Creating the timer starts it.
 */
package com.fenvenex.xxyysngt.word;

import android.os.Handler;
import android.os.Looper;

public class EasyTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int interval;
    private final CallBack callBack;
    private boolean stopped;

    public interface CallBack {
        void execute();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked both before and after the callback, so a stop called from inside execute
            // also prevents the next post.
            if (stopped) return;
            callBack.execute();
            if (!stopped) handler.postDelayed(this, interval);
        }
    };

    public EasyTimer(int interval, CallBack callBack) {
        this.interval = interval;
        this.callBack = callBack;
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(tick);
    }
}
