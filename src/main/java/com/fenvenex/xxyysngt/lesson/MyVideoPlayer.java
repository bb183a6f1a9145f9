/*
 * Extends VideoView so that, while a video plays, a Timer thread asks every 100 ms for the
 * position to be shown. A main-looper handler then reads the position and duration, calls the
 * optional listener, and updates the time label and seek bar. The seek bar and time label must be
 * set through their setters before playUrl, because the timer task and handler use them without
 * checks. The timer starts on the first playUrl, is cancelled when the view leaves the window, and
 * is rebuilt with a new task on the next playUrl.
 */
package com.fenvenex.xxyysngt.lesson;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class MyVideoPlayer extends VideoView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener {
    private Timer mTimer;
    private Context m_context;
    private TextView time_view;
    /**
     * True while mTimerTask is scheduled. It stops repeated playUrl calls from scheduling the same
     * task twice, which a Timer refuses with an IllegalStateException.
     */
    private boolean  is_timer= false;
    /**
     * Receives the position and duration in milliseconds, as VideoView reports them.
     */
    public interface OnMediaPlayTimeUpdater{
         void timeUpdater(int time,int totaltime);
    }
    private OnMediaPlayTimeUpdater onMediaPlayTimeUpdater;
    private SeekBar seekbar;
    public MyVideoPlayer(Context context) {
        super(context);
        m_context=context;
        InitialVideoView();
    }

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context=context;
        InitialVideoView();
    }

    public MyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context=context;
        InitialVideoView();
    }

    public MyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        m_context=context;
        InitialVideoView();
    }
    public void setSkbProgress(SeekBar seekbar) {
        this.seekbar=seekbar;
    }
    public void setTimeView(TextView time) {
        this.time_view=time;
    }
    public void setOnMediaPlayTimeUpdater(OnMediaPlayTimeUpdater onMediaPlayTimeUpdater) {
        this.onMediaPlayTimeUpdater=onMediaPlayTimeUpdater;
    }



    private void InitialVideoView() {
        try{
             mTimer =new Timer();


        }catch(Exception e){
            Log.e("mediaPlayer", "error", e);
        }
    }

    public void playUrl(String videoUrl) {
        if(!is_timer)
        {
            if (mTimer == null) {
                // The earlier timer and task were cancelled on detach and cannot be scheduled again.
                mTimer = new Timer();
                mTimerTask = newTimerTask();
            }
            // First run is immediate, then one run every 100 ms.
            mTimer.schedule(mTimerTask, 0, 100);
            is_timer=true;
        }
        try {
            setVideoPath(videoUrl);
            start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initialisers run before the constructor bodies, so the first task exists before
     * InitialVideoView creates the timer.
     */
    TimerTask mTimerTask = newTimerTask();

    private TimerTask newTimerTask() {
        return new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer thread and only posts a message. Skipping it while the seek bar is
            // pressed keeps a drag in progress from being overwritten.
            if(isPlaying()&&!seekbar.isPressed()) {
                handleProgress.sendEmptyMessage(0);           // 发送消息
            }
        }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        is_timer = false;
        // Drops queued updates so the handler does not touch views after detach.
        handleProgress.removeMessages(0);
    }
    Handler handleProgress= new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int position= getCurrentPosition();
            int duration = getDuration();
            if(onMediaPlayTimeUpdater!=null)
            {
                onMediaPlayTimeUpdater.timeUpdater(position,duration);
            }
            if (duration > 0) {
                // For 75400 ms of 3725000 ms, the label reads "01:15/01:02:05", and with a seek
                // bar max of 100 the progress is 100*75400/3725000 = 2 after integer division.
                long pos =  position/1000;
                long d =  duration/1000 ;
                time_view.setText(MyVideoPlayer.secToTime((int) pos)+"/"+MyVideoPlayer.secToTime((int) d));
                pos =  (seekbar.getMax() * position) / duration;
                seekbar.setProgress((int) pos);
            }
        };
    };
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        // i is the buffered percentage and goes straight into secondary progress, so it lines up
        // with the main progress only when the seek bar max is 100.
        seekbar.setSecondaryProgress(i);
        int currentProgress = seekbar.getMax() * getCurrentPosition() / getDuration();
        Log.e(currentProgress + "% play", i + "% buffer");
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Any completed seek resumes playback, even if the video was paused before.
        start();
    }

    /**
     * Formats whole seconds: 0 or less gives "00:00", under an hour gives mm:ss (59 gives
     * "00:59"), otherwise hh:mm:ss (3725 gives "01:02:05"), capped at "99:59:59" once hours pass
     * 99.
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads only 0 to 9 with a leading zero; 10 and above, and negatives, are returned as plain
     * numbers.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a minimum of 0, getDefaultSize takes the size of an EXACTLY or AT_MOST spec and
        // gives 0 for UNSPECIFIED, so the view fills the space offered rather than keeping the
        // video's aspect ratio.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
