/*
 * Shows one song passed in as JSON, either as a video with a media controller or as audio with a
 * seek bar and script text, and lets the user record their own voice along with it and play that
 * back. initData parses the bean, picks the video or the audio branch and looks for a stored copy
 * of the media first. When none exists, downloadFile fetches it behind a wait dialog and hands the
 * saved file to the same player, or a remote address on error or cancel. setListener wires the
 * controls. The record button asks for microphone permission, then records an AMR file with a
 * countdown taken from the media duration that the prepare listeners store in duation.
 * resetRecording, play and onDestroy share the recorder, timer and playback fields.
 */
package com.fenvenex.xxyysngt.song;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.FilmPlayOnActivity;
import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.word.EasyTimer;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_song_detail)
public class SongsDetailActivity extends BaseActivity {

    @ViewInject(R.id.textView)
    private TextView textView;
    @ViewInject(R.id.recordingTime)
    private TextView mRecordingTime;
    @ViewInject(R.id.record_ib)
    private ImageView record_ib;
    @ViewInject(R.id.play_ib)
    private ImageView play_ib;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.mp3_ll)
    private LinearLayout mp3_ll;
    @ViewInject(R.id.bt_ll)
    private LinearLayout bt_ll;
    @ViewInject(R.id.video_ll)
    private LinearLayout video_ll;
    @ViewInject(R.id.play_iv_ll)
    private LinearLayout play_iv_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.mp3_script)
    TextView mp3_script;
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.plays_iv)
    private ImageView plays_iv;
    @ViewInject(R.id.video_view)
    VideoView videoView;
    @ViewInject(R.id.btn_voice)
    private Button btn_voice;
    @ViewInject(R.id.btn_qp)
    private Button btn_qp;

    @ViewInject(R.id.play_time)
    private TextView play_time;
    /**
     * Parsed from the "song" extra in initData. It stays null when that extra is missing or empty,
     * and in that case only a toast is shown.
     */
    Songs.SongsBean songsBean;

    /**
     * Plays back the user's own recording. It is replaced on each call to play, and the previous
     * instance is released first.
     */
    private MediaPlayer mPlayer; // 播放录音
    /**
     * Non-null only between the start of a recording and resetRecording. The record button uses
     * null to mean a new recording should start.
     */
    private AMRAudioRecorder mRecorder; // 录制的音频
    private String audio_path; // 录制音频文件路径
    /**
     * Seconds left in the recording countdown. It starts at duation / 1000 and drops by one on
     * each timer tick, so 125000 ms of media gives a 125-second countdown.
     */
    private int mRecordTimeInterval;
    /**
     * File name of the current recording, built from the current time in milliseconds plus ".amr",
     * so each recording gets its own file in the tbkt_song folder.
     */
    private String record_path;
    private EasyTimer mAudioTimeLabelUpdater;
    /**
     * The video's MediaPlayer, captured in the VideoView's prepare callback. It is separate from
     * mPlayer, which plays the recording.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Length of the song media in milliseconds, set by whichever prepare listener runs. It stays 0
     * if nothing has been prepared when recording starts, and the countdown is derived from it.
     */
    private int duation = 0;
    /**
     * True while the video is muted. The mute button flips it after changing the volume.
     */
    private boolean slience = false;
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Static, so every instance of this screen queues its downloads on the same pool.
     */
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(2, true);

    ImageOptions imageOptions;
    MediaController controller;

    @Override
    protected void initData() {

        // 图片加载配置
        imageOptions = new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(5)).setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                .setLoadingDrawableId(R.mipmap.ic_launcher).setFailureDrawableId(R.mipmap.ic_launcher).build();

        // The extra is expected to be a JSON form of Songs.SongsBean. A missing or empty string
        // skips all setup and only shows the error toast.
        String tt = getIntent().getExtras().getString("song");
        if(tt != null && !tt.equals("")){
            songsBean = JSON.parseObject(tt,Songs.SongsBean.class);
            title_tv.setText(songsBean.getName());

            // Video takes priority. The audio branch runs only when the mp4 name is null or empty
            // and an mp3 name is present. If neither is present, the layout is left as it is.
            if(songsBean.getMp4() != null && !songsBean.getMp4().equals("")){
                // setMediaController()为VideoView指定控制器
                controller = new MediaController(this);
                controller.setAnchorView(videoView);
                videoView.setMediaController(controller);
                videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
                // Old users keep media in the app's files directory under the bare file name.
                // Other users use the shared cache path with the current book id and an underscore
                // prefixed. For example, book id 7 and "a.mp4" give m_cachepath + "7_a.mp4".
                if(myuser.m_olduser){//老用户，优先本地文件
                    File file = new File(getApplicationContext().getFilesDir()+"/"+songsBean.getMp4());
                    if (file.exists()) {
                        videoView.setVideoPath(file.getPath());
                    }else{
                        // On success the download callback sets the video path itself, so no path
                        // is set here until the file arrives.
                        downloadFile("http://media.example/upload/"+songsBean.getMp4(),getApplicationContext().getFilesDir()+"/"+songsBean.getMp4());
                    }
                }else{
                    String path = MyApplication.m_cachepath + myuser.m_CurBookid + "_"+ songsBean.getMp4();
                    File file = new File(path);
                    if (file.exists()) {
                        videoView.setVideoPath(file.getPath());
                    }else{
                        downloadFile(songsBean.mediaurl,path);
                    }
                }
                // 为VideoView注册事件
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        // Kept in a field so the mute button can reach the video's
                        // MediaPlayer. It stays null until the first video is prepared, and before
                        // that the mute button does nothing.
                        mediaPlayer = mp;
                        // Starting and then pausing at once leaves the video prepared and paused
                        // at the start with the controller on screen, and the duration is read
                        // while playing.
                        videoView.start();
                        videoView.requestFocus();
                        duation = videoView.getDuration();

                        // 视频开始的时候默认暂停
                        videoView.pause();

                        controller.show();
                        // Returns the page to the top so the video area is in view once it is
                        // ready.
                        scrollView.scrollTo(0, 0);
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        plays_iv.setImageResource(R.mipmap.role_play0);
                        controller.show();
                    }
                });
            }
            else if(songsBean.getMp3() != null && !songsBean.getMp3().equals("")){
                // Audio mode swaps the layout: the audio bar and script become visible, and the
                // video area, its button row and the video play button are hidden.
                mp3_ll.setVisibility(View.VISIBLE);
                mp3_script.setVisibility(View.VISIBLE);
                // Drawable alpha runs from 0 to 255, so 100 makes the script background roughly 40
                // percent opaque.
                mp3_script.getBackground().setAlpha(100);
                video_ll.setVisibility(View.GONE);
                bt_ll.setVisibility(View.GONE);
                plays_iv.setVisibility(View.GONE);

                // player1 is created only in this branch, so the audio controls and the seek bar
                // listener that use it work only for mp3 songs.
                player1 = new Player();
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
                //设置播放的进度条控件
                player1.setSkbProgress(seekBar);
                //设置显示播放时间的控件
                player1.setTimeView(play_time);

                player1.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Stored so that a recording made against the audio track counts down for
                        // the track's length.
                        duation = player1.mediaPlayer.getDuration();
                    }
                });

                player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        play_iv.setImageResource(R.mipmap.role_play0);
                    }
                });

                player1.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
                    @Override
                    public void timeUpdater(int progress, int duration) {
                    }
                });

                if(myuser.m_olduser){//老用户，优先本地文件
                    File file = new File(getApplicationContext().getFilesDir()+"/"+songsBean.getMp3());
                    if (file.exists()) {
                        // A stored file is handed to player1 straight away, and the icon is
                        // switched to its playing state.
                        player1.playUrl(file.getPath());
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }else{
                        downloadFile("http://media.example/"+songsBean.getMp3(),getApplicationContext().getFilesDir()+"/"+songsBean.getMp3());
                    }
                }else{
                    String path = MyApplication.m_cachepath + myuser.m_CurBookid +"_"+ songsBean.getMp3();
                    File file = new File(path);
                    if (file.exists()) {
                        player1.playUrl(file.getPath());
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }else{
                        downloadFile(songsBean.mediaurl,path);
                    }
                }
                // The script is shown only when the bean has one. Otherwise mp3_script keeps the
                // text the layout gives it.
                if(songsBean.getScript() != null && !songsBean.getScript().equals("")){
                    mp3_script.setText(songsBean.getScript());
                }
            }
        }else{
            ToastMaker.showLongToast("数据错误！");
        }
    }

    @Override
    protected void setListener() {

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        play_iv_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: pause if playing, resume if there is already a position past the
                // start, or else start fresh from the best source.
                if (player1.mediaPlayer.isPlaying()){
                    player1.mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }else{
                    // A position above 1 ms is taken to mean the track was started before, so
                    // playback resumes instead of reloading.
                    if(player1.mediaPlayer.getCurrentPosition()>1){
                        player1.mediaPlayer.start();
                    }else{
                        if(myuser.m_olduser){//老用户，优先本地文件
                            File file = new File(getApplicationContext().getFilesDir()+"/"+songsBean.getMp3());
                            if (file.exists()) {
                                player1.playUrl(file.getPath());
                            }else{
                                player1.playUrl("http://media.example/"+songsBean.getMp3());
                            }
                        }else{
                            String path = MyApplication.m_cachepath + myuser.m_CurBookid +"_"+ songsBean.getMp3();
                            File file = new File(path);
                            if (file.exists()) {
                                player1.playUrl(file.getPath());
                            }else{
                                //通过本地代理播放
                                String localpath = MyApplication.getProxy().getProxyUrl(songsBean.mediaurl+"&filename="+songsBean.getMp3());
                                player1.playUrl(localpath);
                            }
                        }
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }
        });

        plays_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()){
                    videoView.pause();
                    plays_iv.setImageResource(R.mipmap.role_play0);
                }else{
                    videoView.start();
                    plays_iv.setImageResource(R.mipmap.icon_play);
                }
            }
        });

        record_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 ties this permission request to the check just below. Any other
                // code in the result is ignored.
                requestPermission(1, new AndroidBasePermissionListener(){
                    @Override
                    public void permissionResult(int requestCode, int[] grantResults) {
                        if (requestCode == 1) {
                            // If request is cancelled, the result arrays are empty.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            {
                                // Playback of an earlier recording is paused before a new
                                // recording starts, and its button is reset to its idle icon.
                                if (mPlayer != null && mPlayer.isPlaying()) {
                                    mPlayer.pause();
                                    play_ib.setImageResource(R.mipmap.role_hf0);
                                }
                                // A null recorder means idle, so this click starts recording. A
                                // recorder that exists and is recording means this click stops it.
                                // A recorder that exists but is not recording makes the click do
                                // nothing.
                                if (mRecorder == null) {
                                    play_ib.setVisibility(View.GONE);
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("Recording");
                                    mRecordingTime.setVisibility(View.VISIBLE);
                                    record_path = new Date().getTime() + ".amr";
                                    // Clears any leftover timer or recorder and resets the label
                                    // to 00:00 before the new ones are made.
                                    resetRecording();
                                    // The countdown matches the length of the song media. For
                                    // example, 125000 ms becomes 125 s, shown first as 02:05.
                                    mRecordTimeInterval = duation/1000;
                                    // 录制音频路径 data/data/包名/files
                                    String dir = getApplicationContext().getFilesDir().getAbsolutePath()+"/tbkt_song/";
                                    File fileDir = new File(dir);
                                    // mkdirs creates the tbkt_song folder inside the app's files
                                    // directory on first use.
                                    if (!fileDir.exists())
                                        fileDir.mkdirs();

                                    mRecorder = new AMRAudioRecorder(dir,record_path);
                                    mRecorder.start();
                                    record_ib.setImageResource(R.mipmap.icon_play);

                                    // 倒计时显示剩余录音时间，到时自动停止并播放录音
                                    mAudioTimeLabelUpdater = new EasyTimer(1000, new EasyTimer.CallBack(){
                                        @Override
                                        public void execute() {
                                            // The value shown is read before the decrement. With 2
                                            // seconds left, ticks show 00:02, 00:01 and 00:00, and
                                            // the next tick, whose value is -1, stops the
                                            // recording.
                                            int now = (mRecordTimeInterval);
                                            int minutes = now / 60;
                                            int seconds = (now % 60);
                                            String m,s;
                                            if(minutes < 10)
                                                m = "0"+minutes;
                                            else
                                                m = ""+minutes;
                                            if(seconds < 10)
                                                s = "0"+seconds;
                                            else
                                                s = ""+seconds;

                                            mRecordingTime.setText(m+":"+s);
                                            mRecordTimeInterval--;
                                            // The automatic stop runs the same steps as a manual
                                            // stop: hide the labels, stop the timer and recorder,
                                            // play the file, then clear the state.
                                            if(now == -1 && mRecorder.isRecording()){
                                                textView.setText("Stop");
                                                textView.setVisibility(View.GONE);
                                                mRecordingTime.setVisibility(View.GONE);
                                                record_ib.setImageResource(R.mipmap.role_record0);
                                                mAudioTimeLabelUpdater.stop();
                                                mRecorder.stop();
                                                // The path has to be read before resetRecording sets
                                                // mRecorder to null.
                                                audio_path=mRecorder.getAudioFilePath();
                                                play(audio_path);
                                                resetRecording();
                                            }
                                        }
                                    });

                                } else if (mRecorder.isRecording()) {
                                    textView.setText("Stop");
                                    textView.setVisibility(View.GONE);
                                    mRecordingTime.setVisibility(View.GONE);
                                    record_ib.setImageResource(R.mipmap.role_record0);
                                    mAudioTimeLabelUpdater.stop();
                                    mRecorder.stop();
                                    audio_path=mRecorder.getAudioFilePath();
                                    play(audio_path);
                                    resetRecording();
                                }
                            } else {
                                Toast.makeText(SongsDetailActivity.this,"没有录音权限，无法录音。",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },Manifest.permission.RECORD_AUDIO);
            }
        });
        play_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses if playing, resumes if paused partway through, and otherwise, at position
                // 0 after completion or a fresh load, reloads the last recording through play.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    play_ib.setImageResource(R.mipmap.role_hf0);
                } else if (mPlayer.getCurrentPosition() > 0){
                    mPlayer.start();
                    play_ib.setImageResource(R.mipmap.icon_play);
                }else {
                    play(audio_path);
                }
            }
        });

        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the video has been prepared, because mediaPlayer is set
                // only in the VideoView's prepare callback.
                if (mediaPlayer != null){
                    if(!slience){
                        mediaPlayer.setVolume(0f, 0f);
                    }else{
                        mediaPlayer.setVolume(1f, 1f);
                    }
                    slience = !slience;
                    // The label is chosen from the new value of the flag, so it always matches the
                    // current mute state.
                    btn_voice.setText(slience?"视频有声":"视频静音");
                }
            }
        });

        btn_qp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-screen is offered only for video. Playback of the recording is paused and
                // any recorder is stopped and dropped, with its countdown, before leaving.
                if(songsBean != null && songsBean.getMp4() != null && !songsBean.getMp4().equals("")){
                    if(mPlayer != null && mPlayer.isPlaying()){
                        mPlayer.pause();
                    }
                    textView.setVisibility(View.GONE);
                    mRecordingTime.setVisibility(View.GONE);
                    resetRecording();
                    // The full-screen player gets the same source that initData would choose (the
                    // stored file, the remote address, or the proxy URL), along with the title and
                    // the current position in milliseconds under "time".
                    Intent intent = new Intent(SongsDetailActivity.this, FilmPlayOnActivity.class);
                    Bundle bundle = new Bundle();
                    if(myuser.m_olduser){//老用户，优先本地文件
                        File file = new File(getApplicationContext().getFilesDir()+"/"+songsBean.getMp4());
                        if (file.exists()) {
                            bundle.putString("url", file.getPath());
                        }else{
                            bundle.putString("url", "http://media.example/upload/"+songsBean.getMp4());
                        }
                    }else{
                        String path = MyApplication.m_cachepath + myuser.m_CurBookid +"_"+ songsBean.getMp4();
                        File file = new File(path);
                        if (file.exists()) {
                            bundle.putString("url", file.getPath());
                        }else{
                            bundle.putString("url", MyApplication.getProxy().getProxyUrl(songsBean.mediaurl+"&filename="+songsBean.getMp4()));
                        }
                    }
                    bundle.putString("title",songsBean.getName());
                    bundle.putInt("time",videoView.getCurrentPosition());//重新回到当前播放状态
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    // 重置录音
    private void resetRecording() {

        // Both the timer and the recorder are set to null, so the record button's null check
        // treats the next click as a new recording.
        if (mAudioTimeLabelUpdater != null) {
            mAudioTimeLabelUpdater.stop();
            mAudioTimeLabelUpdater = null;
        }
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        // The countdown label and the record icon return to their idle state, whether or not
        // anything was recording.
        mRecordingTime.setText("00:00");
        record_ib.setImageResource(R.mipmap.role_record0);
    }

    // 播放录音
    private void play(String path) {
        // Releasing the previous player frees its native resources before a new one is assigned to
        // the same field.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            // prepare() is synchronous, so the player is ready when start() runs a few lines
            // below.
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    play_ib.setVisibility(View.VISIBLE);
                    play_ib.setImageResource(R.mipmap.icon_play);
                }
            });

            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback finishes, the play button is shown with its idle icon, so the
                    // next tap goes to the reload path in its click handler.
                    play_ib.setVisibility(View.VISIBLE);
                    play_ib.setImageResource(R.mipmap.role_hf0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
    // 视频播放完毕的监听
    static class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

    }
    /**
     * Null unless the song is audio. onDestroy checks for null before releasing it.
     */
    private Player player1;

    /**
     * Translates the bar's progress into a time in milliseconds and seeks there only when the user
     * lets go of the bar.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Moving the bar also resumes paused audio.
            if(!player1.mediaPlayer.isPlaying())
                player1.mediaPlayer.start();

            // Multiplying before dividing keeps the precision of integer math. For example,
            // progress 50 on a bar with max 100 and a 200000 ms track gives 100000 ms.
            this.progress = progress * player1.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
            player1.mediaPlayer.seekTo(progress);
            // The icon is set to playing because onProgressChanged has already started the player.
            play_iv.setImageResource(R.mipmap.icon_play);
        }

    }
    /**
     * @param params1    文件的链接
     * @param savePath  文件的储存路径
     *
     */
    private void downloadFile(String params1, final String savePath) {

        // The wait dialog stays up until one of onSuccess, onError or onCancelled dismisses it.
        dialog = showWaitDialog("数据加载中...", false, null);
        //创建RequestParams
        RequestParams params = new RequestParams(params1);
        //设置下载的路径
            params.setSaveFilePath(savePath);
            Log.e("setSaveFilePath", "onSuccess==" + savePath);


        // Cancel-fast lets the request stop at once when cancelled. Auto-resume continues a partly
        // downloaded file at savePath. With auto-rename off, the file keeps exactly the path the
        // callers later check with exists().
        params.setCancelFast(true);//是否可以被立即停止

        // 下载完成后不自动重命名
        params.setAutoRename(false);

        // 断点续传
        params.setAutoResume(true);

        // 线程池
        params.setExecutor(DOWNLOAD_EXECUTOR);

        //通过params发起请求
        x.http().get(params, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }

            //当下载成功后走的回调
            @Override
            public void onSuccess(File result) {

                // The saved file goes to whichever player matches the song type, using the same
                // mp4-before-mp3 order as initData.
                dialog.dismiss();

                if(songsBean.getMp4() != null && !songsBean.getMp4().equals("")){
                    videoView.setVideoPath(result.getPath());
                }
                else if(songsBean.getMp3() != null && !songsBean.getMp3().equals("")){
                    player1.playUrl(result.getPath());
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }

            //下载异常的时候走的回调，改为在线播放
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dialog.dismiss();

                // On failure, playback streams from the network instead: the remote upload address
                // for old users, or the bean's mediaurl for the rest.
                if(songsBean.getMp4() != null && !songsBean.getMp4().equals("")){
                    if(myuser.m_olduser){
                        videoView.setVideoPath("http://media.example/upload/"+songsBean.getMp4());
                    }else{
                        videoView.setVideoPath(songsBean.mediaurl);
                    }
                }
                else if(songsBean.getMp3() != null && !songsBean.getMp3().equals("")){
                    if(myuser.m_olduser){
                        player1.playUrl("http://media.example/upload/"+songsBean.getMp3());
                    }else{
                        player1.playUrl(songsBean.mediaurl);
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }

            //取消下载时走的回调，改为在线播放
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // A cancelled download falls back to streaming in the same way as an error.
                dialog.dismiss();
                if(songsBean.getMp4() != null && !songsBean.getMp4().equals("")){
                    if(myuser.m_olduser){
                        videoView.setVideoPath("http://media.example/upload/"+songsBean.getMp4());
                    }else{
                        videoView.setVideoPath(songsBean.mediaurl);
                    }
                }
                else if(songsBean.getMp3() != null && !songsBean.getMp3().equals("")){
                    if(myuser.m_olduser){
                        player1.playUrl("http://media.example/upload/"+songsBean.getMp3());
                    }else{
                        player1.playUrl(songsBean.mediaurl);
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }

            //下载完成后走的回调
            @Override
            public void onFinished() {
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Cleanup runs after super.onDestroy(): it stops any recording and its timer, releases
        // both audio players, and stops the video.
        super.onDestroy();
        // 释放录音状态，
        resetRecording();
        if(player1 != null){
            player1.release();
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        if(videoView != null && videoView.isPlaying()){
            videoView.pause();
        }
        if(videoView != null){
            videoView.stopPlayback();
        }
    }
}
