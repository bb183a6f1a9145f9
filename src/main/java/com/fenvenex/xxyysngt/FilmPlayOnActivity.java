/*
 * Reads the extras in initData, which the base class runs after view injection, and waits to seek
 * and start until the VideoView reports that the stream is prepared.
 */
package com.fenvenex.xxyysngt;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Full-screen video: plays extra "url" from extra "time" (ms), with extra "title" over it.
 */
@ContentView(R.layout.activity_film_play_on)
public class FilmPlayOnActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.video_view)
    VideoView videoView;

    @Override
    protected void initImmersionBar() {
        // Hides the status and navigation bars instead of using the base keyboard-aware setup.
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        // getInt gives 0 when "time" is missing, so playback then starts at the beginning.
        final int time = bundle.getInt("time");
        title_tv.setText(bundle.getString("title"));
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seek happens here because it is applied only once the stream is prepared.
                videoView.seekTo(time);
                videoView.start();
            }
        });
        // The path is set last; this starts the preparation that fires the listener above.
        videoView.setVideoPath(bundle.getString("url"));
    }
}
