/*
 * Wraps one MediaPlayer that loads a URL synchronously. From the first load onward, a tick runs
 * every 100 ms on the main thread and sends the position and duration to an optional updater.
 * Unless noViews is set, the tick also updates a seek bar and an mm:ss label, and leaves the bar
 * alone while it is pressed. After release, loads do nothing and the tick stops.
 */
package com.fenvenex.xxyysngt;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

public class Player {
    public MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean noViews;
    private SeekBar skbProgress;
    private TextView timeView;
    private OnMediaPlayTimeUpdater onMediaPlayTimeUpdater;
    /**
     * Set by the first load so that only one tick chain is ever posted.
     */
    private boolean ticking;
    /**
     * Once true, load returns false without touching the released player.
     */
    private boolean released;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnMediaPlayTimeUpdater {
        void timeUpdater(int currentPosition, int duration);
    }

    public Player() {
        this(false);
    }

    /** noViews: no seek bar or time view is set; only the updater hears the progress. */
    public Player(boolean noViews) {
        this.noViews = noViews;
    }

    public void setSkbProgress(SeekBar skbProgress) {
        this.skbProgress = skbProgress;
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    public void setOnMediaPlayTimeUpdater(OnMediaPlayTimeUpdater onMediaPlayTimeUpdater) {
        this.onMediaPlayTimeUpdater = onMediaPlayTimeUpdater;
    }

    public void playUrl(String url) {
        if (load(url)) mediaPlayer.start();
    }

    /** Loads without starting; the caller starts it. */
    public void playUrl2(String url) {
        load(url);
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void release() {
        // The tick is removed first so it never queries a released player.
        handler.removeCallbacks(tick);
        released = true;
        mediaPlayer.release();
    }

    private boolean load(String url) {
        if (released) return false;
        if (!ticking) {
            ticking = true;
            handler.post(tick);
        }
        try {
            // reset is needed because setDataSource only works on a player in the idle state.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // Blocks the calling thread until the source is ready; a failure here makes playUrl
            // skip start.
            mediaPlayer.prepare();
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Unless noViews is set, setSkbProgress and setTimeView must be called before anything
            // plays, since both views are read here.
            if (mediaPlayer.isPlaying() && (noViews || !skbProgress.isPressed())) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (onMediaPlayTimeUpdater != null) onMediaPlayTimeUpdater.timeUpdater(position, duration);
                if (!noViews && duration > 0) {
                    timeView.setText(time(position) + "/" + time(duration));
                    // Casting to long before multiplying keeps max × position from overflowing;
                    // max 100, position 30000 and duration 120000 give 25.
                    skbProgress.setProgress((int) ((long) skbProgress.getMax() * position / duration));
                }
            }
            // Reposts itself whether or not anything is playing, so the tick keeps running until
            // release.
            handler.postDelayed(this, 100);
        }
    };

    private static String time(int ms) {
        // Example: 125000 ms gives s = 125, printed as 02:05.
        int s = ms / 1000;
        return unitFormat(s / 60) + ":" + unitFormat(s % 60);
    }

    public static String unitFormat(int i) {
        // Pads 0 to 9 to two digits; for example 5 becomes "05", while 12 and negative values
        // print as they are.
        return i >= 0 && i < 10 ? "0" + i : "" + i;
    }
}
