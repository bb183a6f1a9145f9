/*
 * Shows one dialog lesson, passed as a JSON string in the "dialog" extra, as a list of lines
 * together with either a video or an audio track. Each track is played from a local file, or
 * downloaded first and streamed if the download fails. While media plays, the repeating runnable
 * (video) or the Player time callback (audio) marks the line whose start–end window holds the
 * current position, and tapping a row seeks to that line. The record button records the user
 * reading the selected line to an AMR file, plays it back and sends it for scoring. sttHandler
 * writes the score onto the line saved in stt_index, and the adapter then draws stars and a replay
 * button for that row. now_playing_index is shared by the highlighters, row taps, recording and
 * the completion listeners, and -1 means no line is selected.
 */
package com.fenvenex.xxyysngt.dialog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.word.Stt;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_dialog_detail)
public class DialogDetailActivity extends BaseActivity {

    /**
     * Holds the video area; the audio branch of initData hides it.
     */
    @ViewInject(R.id.video_ll)
    LinearLayout video_ll;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.record_ib)
    private ImageView record_ib;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.plays_all_iv)
    private ImageView plays_all_iv;
    /**
     * Driven by Player for audio lessons; user drags are turned into seeks by SeekBarChangeEvent.
     */
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;
    /**
     * Audio panel, made visible only when the lesson has an mp3 and no mp4.
     */
    @ViewInject(R.id.mp3_ll)
    LinearLayout mp3_ll;
    @ViewInject(R.id.btn_qp)
    private Button btn_qp;
    /**
     * Its click handler uses player1, so it needs the audio branch of initData to have created the
     * player.
     */
    @ViewInject(R.id.play_iv_ll)
    private LinearLayout play_iv_ll;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    /**
     * Handed to Player in initData to show playback time.
     */
    @ViewInject(R.id.play_time)
    private TextView play_time;

    /**
     * Plays mp4 lessons; its position, in milliseconds, feeds the highlighter runnable and the
     * "time" extra of full-screen playback.
     */
    @ViewInject(R.id.video_view)
    VideoView videoView;

    /**
     * Created only when the lesson names an mp4; shown again on prepare and on completion.
     */
    MediaController controller;
    /**
     * Index into dialogbean.getDatalist() of the highlighted or tapped line, or -1 for none. It is
     * set by the highlighters and row taps, reset to -1 when playback completes, and read by the
     * record button and stt.
     */
    private int now_playing_index = -1;
    /** The line whose recording was sent for scoring; the reply's score goes to it. */
    private int stt_index;
    ImageOptions imageOptions;

    /**
     * File name for the next recording: the current time in milliseconds plus ".amr", so
     * consecutive recordings get distinct names.
     */
    private String record_path;
    /**
     * Non-null while a recording session is open, so the record button knows whether a tap starts
     * or stops. resetRecording stops the recorder and nulls it.
     */
    private AMRAudioRecorder mRecorder;
    /**
     * One MediaPlayer reused by play and play2 for the user's own recordings; it is separate from
     * the lesson player and is released in onDestroy.
     */
    private MediaPlayer mPlayer;
    /**
     * Full path of the last finished recording, as reported by the recorder. stt stores this field
     * on the scored line.
     */
    private String audio_path;
    /**
     * Wraps the lesson's audio track. It is created only when the lesson has no mp4 but names an
     * mp3, and stays null otherwise.
     */
    private Player player1;
    /**
     * m_olduser picks the media source everywhere below. When true it uses files named after the
     * media in the app's files directory and the fixed upload server. When false it uses cache
     * paths keyed by the current book id, with dialogbean.mediaurl or the application proxy.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Parsed lesson: its line list, media file names, mediaurl and the scores written back by
     * sttHandler.
     */
    Dialogs.DatalistBeanX dialogbean;

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, the main
     * thread; the run runnable re-posts itself here.
     */
    private final Handler handler=new Handler();
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(2, true);
    // 每秒根据视频进度高亮当前句子
    private final Runnable run = new Runnable() {
        // Kept between ticks. Positions are in milliseconds, while the line times are strings in
        // seconds, hence the multiplication by 1000 below.
        int currentPosition;
        int duration;
        @Override
        public void run() {
            currentPosition = videoView.getCurrentPosition();
            duration= videoView.getDuration();
            // A position of 0 means playback has not moved yet, so nothing is highlighted; a
            // lesson without a line list skips the scan too.
            if (dialogbean.getDatalist() != null && currentPosition != 0) {
                // Linear scan where the first line whose half-open window [start, end) holds the
                // position wins. Example: at 3500 ms, a line with time_start "3.2" and time_end
                // "5.0" matches because 3200 <= 3500 < 5000. A time string that does not parse as
                // a number throws NumberFormatException.
                for (int i=0;i<dialogbean.getDatalist().size();i++){
                    Dialogs.DatalistBeanX.DatalistBean datalistBean = dialogbean.getDatalist().get(i);
                    if(currentPosition >= Double.parseDouble(datalistBean.getTime_start())*1000
                            && currentPosition < Double.parseDouble(datalistBean.getTime_end())*1000){
                        now_playing_index=i;
                        datalistBean.setClicks(true);
                        // Clears every other line's flag so that only the matched line stays
                        // highlighted.
                        for (int j=0;j<dialogbean.getDatalist().size();j++){
                            if(j!=now_playing_index){
                                dialogbean.getDatalist().get(j).setClicks(false);
                            }
                        }
                        // Redraws the list on every match, so at most once per tick; between
                        // lines, when nothing matches, the last highlight stays.
                        listViewAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            // Re-posts itself every second whether or not a line matched, until onDestroy removes
            // it; the first post comes from onPrepared.
            handler.postDelayed(run, 1000);
        }
    };

    @Override
    protected void initData() {

        imageOptions = new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(5)) // 图片圆角角度
                .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();

        // If the string is missing or empty, a toast is shown and the method returns before any
        // media or adapter setup, so dialogbean and listViewAdapter stay null.
        Bundle msgData = getIntent().getExtras();
        String datajsonstring = msgData.getString("dialog");
        if (datajsonstring == null || datajsonstring.equals("")) {
            ToastMaker.showLongToast("数据错误！");
            return;
        }
        // fastjson maps the JSON onto the lesson bean, including its line list with
        // time_start/time_end strings and subtitles.
        dialogbean = JSON.parseObject(datajsonstring, Dialogs.DatalistBeanX.class);
        title_tv.setText(dialogbean.getName());
        // An mp4 takes precedence over an mp3; if the lesson names neither, only the list of lines
        // is set up.
        if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
            controller = new MediaController(DialogDetailActivity.this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
            // Old users read from the files directory under the bare mp4 name. Others read from
            // m_cachepath + book id + "_" + name; for example, book id 12 and "a.mp4" give
            // m_cachepath + "12_a.mp4".
            if (myuser.m_olduser) {
                File mp4file = new File(getApplicationContext().getFilesDir()+"/"+dialogbean.getMp4());
                if (mp4file.exists()) {
                    videoView.setVideoPath(mp4file.getPath());
                } else {
                    // Downloads to exactly the path that was just checked, so the next visit finds
                    // the file; downloadFile's onSuccess then sets the video path.
                    downloadFile("http://app.example/upload/" + dialogbean.getMp4(),getApplicationContext().getFilesDir()+"/"+dialogbean.getMp4());
                }
            } else {
                String cache_path = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + dialogbean.getMp4();
                File mp4file = new File(cache_path);
                if (mp4file.exists()) {
                    videoView.setVideoPath(mp4file.getPath());
                } else {
                    downloadFile(dialogbean.mediaurl, cache_path);
                }
            }
            // Runs for each prepared path: it starts and then immediately pauses, so the video
            // sits prepared at its start until the user presses a play control, taps a row or uses
            // the controller.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();   // 开始播放视频
                    videoView.requestFocus();
                    videoView.pause();
                    controller.show();
                    scrollView.scrollTo(0,0);

                    // The highlighter only starts once the video is prepared, so before that run
                    // never reads videoView.
                    handler.post(run);
                }

            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The controller is shown again at the end so the user can replay without
                    // tapping the view.
                    controller.show();
                    // Clears the highlight of the selected line, if any, drops the selection and
                    // resets the play icon.
                    if (now_playing_index != -1)
                        dialogbean.getDatalist().get(now_playing_index).setClicks(false);
                    now_playing_index=-1;
                    listViewAdapter.notifyDataSetChanged();
                    plays_all_iv.setImageResource(R.mipmap.role_play0);
                }
            });


        } else if (dialogbean.getMp3() != null && !dialogbean.getMp3().equals("")) {
            // Audio lessons swap the video area for the audio panel with its seek bar and time
            // text.
            mp3_ll.setVisibility(View.VISIBLE);
            video_ll.setVisibility(View.GONE);
            player1 = new Player();
            SeekBarChangeEvent sb_e = new SeekBarChangeEvent();
            seekBar.setOnSeekBarChangeListener(sb_e);
            player1.setSkbProgress(seekBar); // 设置进度条
            player1.setTimeView(play_time);
            // Mirrors the video completion listener: it drops the selection and resets the play
            // icon.
            player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (now_playing_index != -1)
                        dialogbean.getDatalist().get(now_playing_index).setClicks(false);
                    now_playing_index=-1;
                    listViewAdapter.notifyDataSetChanged();
                    plays_all_iv.setImageResource(R.mipmap.role_play0);
                }
            });
            // Same windowed search as the run runnable, but driven by Player's time callbacks
            // instead of its own one-second reposting; positions are in milliseconds.
            player1.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
                @Override public void timeUpdater(int currentPosition, int duration) {
                    Log.e("+++currentPosition",currentPosition+"");
                    if (dialogbean.getDatalist()==null) return;
                    if(currentPosition==0) return;
                    for (int i=0;i<dialogbean.getDatalist().size();i++){
                        Dialogs.DatalistBeanX.DatalistBean datalistBean = dialogbean.getDatalist().get(i);
                        if(currentPosition >= Double.parseDouble(datalistBean.getTime_start())*1000
                                && currentPosition < Double.parseDouble(datalistBean.getTime_end())*1000){
                            now_playing_index=i;
                            datalistBean.setClicks(true);
                            for (int j=0;j<dialogbean.getDatalist().size();j++){
                                if(j!=now_playing_index){
                                    dialogbean.getDatalist().get(j).setClicks(false);
                                }
                            }
                            listViewAdapter.notifyDataSetChanged();
                            break;
                    }
                }
                }
            });
            // Same source choice as for video. When the file already exists, playUrl is called
            // straight away and both play icons switch to the playing state; otherwise
            // downloadFile does this on success.
            if (myuser.m_olduser) {
                File mp3file = new File(getApplicationContext().getFilesDir()+"/"+dialogbean.getMp3());
                if (mp3file.exists()) {
                    player1.playUrl(mp3file.getPath());
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                } else {
                    downloadFile("http://app.example/upload/" + dialogbean.getMp3(),getApplicationContext().getFilesDir()+"/"+dialogbean.getMp3());
                }
            } else {
                String cache_path = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + dialogbean.getMp3();
                File mp3file = new File(cache_path);
                if (mp3file.exists()) {
                    player1.playUrl(mp3file.getPath());
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                } else {
                    downloadFile(dialogbean.mediaurl, cache_path);
                }
            }
        }
        // Built for both branches over the same list that the highlighters, row taps and
        // sttHandler change, so notifyDataSetChanged shows their flags and scores.
        listViewAdapter = new ListViewAdapter(DialogDetailActivity.this, dialogbean.getDatalist());
        listview.setAdapter(listViewAdapter);
    }

    @Override
    protected void setListener() {
        // The back area finishes the activity; onDestroy then stops the highlighter, recorder and
        // players.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Toggles audio playback. When paused past 1 ms it resumes in place. At position 0 or 1 it
        // reloads the track through playUrl, preferring the local file and otherwise streaming
        // from the upload server or through the proxy.
        play_iv_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!player1.mediaPlayer.isPlaying()) {
                    if (player1.mediaPlayer.getCurrentPosition() > 1) {
                        player1.mediaPlayer.start();
                    } else {
                        if (myuser.m_olduser) {
                            File mp3file = new File(getApplicationContext().getFilesDir()+"/"+dialogbean.getMp3());
                            if (mp3file.exists()) {
                                player1.playUrl(mp3file.getPath());
                            } else {
                                player1.playUrl("http://app.example/upload/" + dialogbean.getMp3());
                            }
                        } else {
                            String cache_path = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + dialogbean.getMp3();
                            File mp3file = new File(cache_path);
                            if (mp3file.exists()) {
                                player1.playUrl(mp3file.getPath());
                            } else {
                                // Streams through the application proxy, which is given mediaurl
                                // with "&filename=" and the mp3 name appended; for example,
                                // mediaurl M and "a.mp3" give M + "&filename=a.mp3".
                                String proxyUrl = MyApplication.getProxy().getProxyUrl(dialogbean.mediaurl + "&filename=" + dialogbean.getMp3());
                                player1.playUrl(proxyUrl);
                            }
                        }
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                } else {
                    player1.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                    plays_all_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });
        // Main play/pause control. For video lessons it toggles videoView. For audio lessons it
        // behaves like play_iv_ll. It does nothing when the lesson has neither track.
        plays_all_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        plays_all_iv.setImageResource(R.mipmap.role_play0);
                    } else {
                        videoView.start();
                        plays_all_iv.setImageResource(R.mipmap.icon_play);
                    }
                } else if (player1 == null) {
                    return;
                } else if (!player1.mediaPlayer.isPlaying()) {
                    if (player1.mediaPlayer.getCurrentPosition() > 1) {
                        player1.mediaPlayer.start();
                    } else {
                        if (myuser.m_olduser) {
                            File mp3file = new File(getApplicationContext().getFilesDir()+"/"+dialogbean.getMp3());
                            if (mp3file.exists()) {
                                player1.playUrl(mp3file.getPath());
                            } else {
                                player1.playUrl("http://app.example/upload/" + dialogbean.getMp3());
                            }
                        } else {
                            String cache_path = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + dialogbean.getMp3();
                            File mp3file = new File(cache_path);
                            if (mp3file.exists()) {
                                player1.playUrl(mp3file.getPath());
                            } else {
                                String proxyUrl = MyApplication.getProxy().getProxyUrl(dialogbean.mediaurl + "&filename=" + dialogbean.getMp3());
                                player1.playUrl(proxyUrl);
                            }
                        }
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                } else {
                    player1.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                    plays_all_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });
        // Requests RECORD_AUDIO under request code 1. After permission is granted, the first tap
        // starts a recording for the selected line and the next tap stops it and submits it.
        record_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(1, new AndroidBasePermissionListener() {
                    @Override
                    public void permissionResult(int requestCode, int[] grantResults) {
                        if (requestCode == 1) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // A line must be selected first; the index is -1 before any line
                                // is highlighted or tapped and after playback completes.
                                if (now_playing_index == -1 || dialogbean.getDatalist().get(now_playing_index) == null) {
                                    ToastMaker.showShortToast("请选择要复读的句子！");
                                    return;
                                }
                                // Lesson playback and any replay of an earlier recording are
                                // paused before recording starts or stops, and the icons are set
                                // to the paused state.
                                if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("") && videoView.isPlaying()) {
                                    videoView.pause();
                                    plays_all_iv.setImageResource(R.mipmap.role_play0);
                                }
                                if (dialogbean.getMp3() != null && !dialogbean.getMp3().equals("") && player1.mediaPlayer.isPlaying()) {
                                    player1.mediaPlayer.pause();
                                    play_iv.setImageResource(R.mipmap.role_play0);
                                    plays_all_iv.setImageResource(R.mipmap.role_play0);
                                }
                                if (mPlayer != null && mPlayer.isPlaying()) {
                                    mPlayer.pause();
                                }

                                if (mRecorder == null) {
                                    // resetRecording here also puts the idle icon back before the
                                    // icon is switched to the recording state below.
                                    record_path = new Date().getTime() + ".amr";
                                    resetRecording();

                                    // Recordings go to a "fdx_dialog" folder under the app's files
                                    // directory, created on first use.
                                    String audioDirPath = getApplicationContext().getFilesDir().getAbsolutePath()+"/fdx_dialog/";
                                    File audioDir = new File(audioDirPath);
                                    if (!audioDir.exists()) audioDir.mkdirs();
                                    mRecorder = new AMRAudioRecorder(audioDirPath, record_path);
                                    mRecorder.start();

                                    record_ib.setImageResource(R.mipmap.icon_play);
                                } else {
                                    // Stopping resets the icon, takes the finished file path,
                                    // plays it back at once, and sends it with the selected line's
                                    // subtitle as the reference text for scoring.
                                    if (mRecorder.isRecording()) {
                                        record_ib.setImageResource(R.mipmap.role_record0);
                                        mRecorder.stop();
                                        audio_path = mRecorder.getAudioFilePath();
                                        play(audio_path);
                                        if(now_playing_index !=-1 ){
                                            File audiofile = new File(audio_path);
                                            stt(audiofile,dialogbean.getDatalist().get(now_playing_index).getSubtitle());
                                        }

                                        // Drops the recorder so that the next tap opens a new
                                        // recording with a fresh file name.
                                        resetRecording();
                                    }
                                }
                            } else {
                                Toast.makeText(DialogDetailActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, Manifest.permission.RECORD_AUDIO);
            }
        });

        /**
         * 全屏播放
         */
        btn_qp.setOnClickListener(new View.OnClickListener() {
            // Video lessons only. It pauses any recording replay, closes an open recording, and
            // opens FilmPlayOnActivity with "url", "title" and "time" (the current video position
            // in milliseconds). The url is the local file if it exists, or else the upload server
            // URL for old users or the proxy URL for others.
            @Override
            public void onClick(View v) {
                if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                    resetRecording();
                    if (myuser.m_olduser) {
                        File mp4file = new File(getApplicationContext().getFilesDir()+"/"+dialogbean.getMp4());
                        if (mp4file.exists()) {
                            Intent intent = new Intent(DialogDetailActivity.this, FilmPlayOnActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("url", mp4file.getPath());
                            bundle.putString("title", dialogbean.getName());
                            bundle.putInt("time", videoView.getCurrentPosition());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(DialogDetailActivity.this, FilmPlayOnActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("url", "http://app.example/upload/" + dialogbean.getMp4());
                            bundle.putString("title", dialogbean.getName());
                            bundle.putInt("time", videoView.getCurrentPosition());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        String cache_path = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + dialogbean.getMp4();
                        File mp4file = new File(cache_path);
                        if (mp4file.exists()) {
                            Intent intent = new Intent(DialogDetailActivity.this, FilmPlayOnActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("url", mp4file.getPath());
                            bundle.putString("title", dialogbean.getName());
                            bundle.putInt("time", videoView.getCurrentPosition());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            String proxyUrl = MyApplication.getProxy().getProxyUrl(dialogbean.mediaurl + "&filename=" + dialogbean.getMp4());
                            Intent intent = new Intent(DialogDetailActivity.this, FilmPlayOnActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("url", proxyUrl);
                            bundle.putString("title", dialogbean.getName());
                            bundle.putInt("time", videoView.getCurrentPosition());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

    }

    /**
     * Turns the bar's progress into a track position in milliseconds. Example: progress 50 on a
     * bar with max 100 and a 200000 ms track gives 50 * 200000 / 100 = 100000 ms. The seek happens
     * only when the drag ends.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        /**
         * Target position in milliseconds, written by onProgressChanged and used by
         * onStopTrackingTouch.
         */
        int progress;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!player1.mediaPlayer.isPlaying()) {
                player1.mediaPlayer.start();
            }
            // Integer arithmetic: the product is taken before dividing by max, so the result is
            // already in milliseconds.
            this.progress = progress * player1.mediaPlayer.getDuration() / bar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // seekTo()的参数是相对与影片时间的数字，而不是与seekBar.getMax()相对的数字
            player1.mediaPlayer.seekTo(progress);
            // Seeking starts playback, so the panel icon is set to playing.
            play_iv.setImageResource(R.mipmap.icon_play);
        }
    }

    /**
     * Safe to call with no open recording; either way the record icon goes back to idle.
     */
    private void resetRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        record_ib.setImageResource(R.mipmap.role_record0);
    }

    /**
     * Plays the user's recording through the shared mPlayer. The first call creates the player and
     * prepares it synchronously. Later calls reset it and prepare asynchronously, and start from
     * onPrepared. Failures are only printed.
     */
    private void play(String path) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mPlayer.start();
                    }
                });
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // reset() returns a used MediaPlayer to its idle state, which setDataSource requires.
            mPlayer.reset();
            try {
                mPlayer.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        }
    }

    /**
     * Replays a line's saved recording and marks that row as replaying. Every row's flag is
     * cleared first, so a replay cut off by a new one does not leave its icon stuck. The flag is
     * set on prepare and cleared on completion, and the list is redrawn each time.
     */
    private void play2(String path, final Dialogs.DatalistBeanX.DatalistBean datalistBean) {
        for (int j = 0; j < dialogbean.getDatalist().size(); j++) {
            dialogbean.getDatalist().get(j).setIf_playing_record(false);
        }
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mPlayer.start();
                        datalistBean.setIf_playing_record(true);
                        listViewAdapter.notifyDataSetChanged();
                    }
                });
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        datalistBean.setIf_playing_record(false);
                        listViewAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mPlayer.reset();
            try {
                mPlayer.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    datalistBean.setIf_playing_record(true);
                    listViewAdapter.notifyDataSetChanged();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    datalistBean.setIf_playing_record(false);
                    listViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Set at the end of initData and used by the highlighters, the completion listeners, play2 and
     * sttHandler to redraw rows.
     */
    private ListViewAdapter listViewAdapter;

    /**
     * Binds each line to a row with English and Chinese text, a highlight, score stars and a
     * replay button; datas and layoutInflater come from SimpleBaseAdapter.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Dialogs.DatalistBeanX.DatalistBean> {

        public ListViewAdapter(Context context, List<Dialogs.DatalistBeanX.DatalistBean> list) {
            super(context, list);

        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids since rows are not reordered here.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            TextViewTag holder = null;
            final Dialogs.DatalistBeanX.DatalistBean datalistBean = datas.get(position);
            // Inflates a row only when there is nothing to recycle, and caches its views in a
            // TextViewTag stored as the view's tag. Recycled rows reuse that holder, so every
            // state below is set in both branches.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.dialog_item, parent, false);

                TextView tv1 = (TextView) view.findViewById(R.id.tv1);
                TextView tv2 = (TextView) view.findViewById(R.id.tv2);
                ImageView iv_s1 = (ImageView) view.findViewById(R.id.iv_s1);
                ImageView iv_s2 = (ImageView) view.findViewById(R.id.iv_s2);
                ImageView iv_s4 = (ImageView) view.findViewById(R.id.iv_s4);
                ImageView iv_s5 = (ImageView) view.findViewById(R.id.iv_s5);
                ImageView iv_s6 = (ImageView) view.findViewById(R.id.iv_s6);
                ImageView hf_iv = (ImageView) view.findViewById(R.id.hf_iv);
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll1);
                LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.ll2);
                LinearLayout score_ll = (LinearLayout) view.findViewById(R.id.score_ll);
                ImageView plays_iv = (ImageView) view.findViewById(R.id.plays_iv);
                holder = new TextViewTag(tv1, tv2, iv_s1,iv_s2, iv_s4, iv_s5, iv_s6,hf_iv,  ll,ll2,score_ll,plays_iv);
                view.setTag(holder);
            } else {
                holder = (TextViewTag) view.getTag();
            }

            holder.tv1.setText(datalistBean.getSubtitle());
            holder.tv2.setText(datalistBean.getSubtitlecn());
            // The clicks flag is set by the highlighters and row taps and drives the play icon and
            // the orange text.
            if (datalistBean.isClicks()) {//如果当前项被点击过
                holder.plays_iv.setImageResource(R.mipmap.icon_play);
                holder.tv1.setTextColor(Color.parseColor("#FE825A"));
            } else {
                holder.plays_iv.setImageResource(R.mipmap.role_play0);
                holder.tv1.setTextColor(Color.BLACK);// 设置字体颜色为黑色
            }
            // Stars and replay appear only when the line has both a recording path (set in stt)
            // and a score (set by sttHandler), so a row waiting for its score shows nothing yet.
            if(datalistBean.getAudiopath() != null && datalistBean.getScore() != null){
                holder.iv_s1.setVisibility(View.GONE);
                holder.iv_s2.setVisibility(View.GONE);
                holder.iv_s4.setVisibility(View.GONE);
                holder.iv_s5.setVisibility(View.GONE);
                holder.iv_s6.setVisibility(View.GONE);
                // Score bands: 80 and up shows iv_s4, iv_s5 and iv_s6; 60 to 79 shows iv_s4, iv_s5
                // and iv_s1; below 60 shows iv_s4, iv_s1 and iv_s2. For example, the failure score
                // 19 and the floor value 21 both land in the lowest band.
                if(datalistBean.getScore() >= 80){//三颗星
                    holder.iv_s4.setVisibility(View.VISIBLE);
                    holder.iv_s5.setVisibility(View.VISIBLE);
                    holder.iv_s6.setVisibility(View.VISIBLE);
                }else if(datalistBean.getScore() >=60  && datalistBean.getScore() < 80){//两颗星
                    holder.iv_s4.setVisibility(View.VISIBLE);
                    holder.iv_s5.setVisibility(View.VISIBLE);
                    holder.iv_s1.setVisibility(View.VISIBLE);
                }else if(datalistBean.getScore() < 60){//一颗星
                    holder.iv_s4.setVisibility(View.VISIBLE);
                    holder.iv_s1.setVisibility(View.VISIBLE);
                    holder.iv_s2.setVisibility(View.VISIBLE);
                }else {//一颗星
                    holder.iv_s4.setVisibility(View.VISIBLE);
                    holder.iv_s1.setVisibility(View.VISIBLE);
                    holder.iv_s2.setVisibility(View.VISIBLE);
                }
                holder.score_ll.setVisibility(View.VISIBLE);

                // The replay icon shows the playing state while play2 has flagged this line.
                holder.hf_iv.setVisibility(View.VISIBLE);
                if(datalistBean.isIf_playing_record()){
                    holder.hf_iv.setImageResource(R.mipmap.icon_play);
                }else {
                    holder.hf_iv.setImageResource(R.mipmap.role_hf0);
                }
                // Set again on every bind so that the listener captures this row's current bean
                // and not the one from the row's previous use.
                holder.ll2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//复读播放
                        play2(datalistBean.getAudiopath(),datalistBean);
                    }
                });
            }else {
                // INVISIBLE keeps the stars' space in the row, while GONE removes the score and
                // replay views entirely.
                holder.iv_s1.setVisibility(View.INVISIBLE);
                holder.iv_s2.setVisibility(View.INVISIBLE);
                holder.iv_s4.setVisibility(View.INVISIBLE);
                holder.iv_s5.setVisibility(View.INVISIBLE);
                holder.iv_s6.setVisibility(View.INVISIBLE);

                holder.score_ll.setVisibility(View.GONE);
                holder.hf_iv.setVisibility(View.GONE);
            }
            // Tapping a row selects the line and seeks the active track to its start, in
            // milliseconds (time_start "12.5" gives 12500), then plays. Other rows are not cleared
            // here; the next highlighter match clears them.
            holder.ll1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    now_playing_index=position;
                    if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
                        videoView.seekTo(Double.valueOf(Double.parseDouble(datalistBean.getTime_start())*1000).intValue());
                        videoView.start();
                    } else if (dialogbean.getMp3() != null && !dialogbean.getMp3().equals("")) {
                        player1.mediaPlayer.seekTo(Double.valueOf(Double.parseDouble(datalistBean.getTime_start())*1000).intValue());
                        player1.mediaPlayer.start();
                    }

                    datalistBean.setClicks(true);
                    listViewAdapter.notifyDataSetChanged();
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                }
            });
            return view;
        }
    }

    /**
     * MediaPlayer.OnCompletionListener监听器
     */
    static class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    }

    /**
     * Opens a wait dialog and submits the recording and reference text. Old users send a multipart
     * form with "audio", "text" and "format" = "amr" through stt3. Others go through audioscore.
     * Replies arrive at sttHandler.
     */
    public void stt(File audio_path, String subtitle) {
        dialog = showWaitDialog("评分中...", true, null);
        if (myuser.m_olduser) {
            RequestParams mp = new RequestParams();
            mp.setUri("http://app.example/index.php/api/stt");
            // 设置为multipart/form-data提交
            mp.setMultipart(true);

            mp.addBodyParameter("audio", audio_path);
            mp.addBodyParameter("text", subtitle);

            mp.addBodyParameter("format", "amr");
            AsyncHttpPost.getInstance(sttHandler).stt3(this, mp);
        } else {
            AsyncHttpPost.getInstance(sttHandler).audioscore(audio_path, subtitle);
        }
        // Stores the audio_path field, not the parameter, on the line. stt_index freezes the
        // target line so the reply is scored onto it even if the selection changes while waiting.
        dialogbean.getDatalist().get(now_playing_index).setAudiopath(this.audio_path);
        stt_index = now_playing_index;
    }

    @Override
    protected void initImmersionBar() {
        // Uses the toolbar as the status-bar title bar and lets the layout adjust for the soft
        // keyboard.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    // 接收评分结果，分数低于20时记为21，失败时记为19
    Handler sttHandler = new Handler(Looper.getMainLooper()) {
        // Codes 26 and 500 carry a rate that is floored and raised to at least 21. For example, a
        // rate of 73.9 gives 73 and a rate of 12.4 gives 21. Under 500, an empty array falls back
        // to "-1", which also becomes 21. Any other code records 19.
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog from stt is dismissed first, whatever the outcome.
            dialog.dismiss();
            int score;
            if (msg.what == 26) {
                Stt ap = (Stt) msg.obj;
                score = (int) Math.floor(ap.getRate());
                if (score < 20) {
                    score = 21;
                }
                dialogbean.getDatalist().get(stt_index).setScore(score);
            } else if (msg.what == 500) {
                JSONArray array = (JSONArray) msg.obj;
                String rate_str = array.optString(0, "-1");
                float scoref = Float.parseFloat(rate_str);
                score = (int) Math.floor(scoref);
                if (score < 20) {
                    score = 21;
                }
                dialogbean.getDatalist().get(stt_index).setScore(score);
            } else {
                dialogbean.getDatalist().get(stt_index).setScore(19);
            }

            // Redrawing shows the new stars and replay button on the row at stt_index.
            listViewAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Downloads the lesson's media to the given path behind a non-cancellable wait dialog, then
     * hands the file to the active player. On error or cancellation it streams from the server URL
     * instead.
     */
    private void downloadFile(String fileurl, String cachefile) {
        dialog = showWaitDialog("数据加载中...", false, null);
        String targetFile = cachefile;
        RequestParams params = new RequestParams(fileurl);
        params.setSaveFilePath(targetFile);
        Log.e("setSaveFilePath", "onSuccess==" + targetFile);
        params.setCancelFast(true);
        // No auto-rename keeps the saved file at exactly the path that initData checks on the next
        // visit; auto-resume continues a partial file.
        params.setAutoRename(false);
        params.setAutoResume(true);
        // Runs the download on a shared executor of two threads.
        params.setExecutor(DOWNLOAD_EXECUTOR);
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

            @Override
            public void onSuccess(File result) {
                dialog.dismiss();
                if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
                    videoView.setVideoPath(result.getPath());
                } else if (dialogbean.getMp3() != null && !dialogbean.getMp3().equals("")) {
                    player1.playUrl(result.getPath());
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                }
            }

            // 下载失败后改为在线播放
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                // Old users fall back to the upload server URL built from the media name, and
                // others to mediaurl.
                dialog.dismiss();
                if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
                    if (myuser.m_olduser) {
                        videoView.setVideoPath("http://app.example/upload/" + dialogbean.getMp4());
                    } else {
                        videoView.setVideoPath(dialogbean.mediaurl);
                    }
                } else if (dialogbean.getMp3() != null && !dialogbean.getMp3().equals("")) {
                    if (myuser.m_olduser) {
                        player1.playUrl("http://app.example/upload/" + dialogbean.getMp3());
                    } else {
                        player1.playUrl(dialogbean.mediaurl);
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Cancellation takes the same streaming fallback as an error.
                dialog.dismiss();
                if (dialogbean.getMp4() != null && !dialogbean.getMp4().equals("")) {
                    if (myuser.m_olduser) {
                        videoView.setVideoPath("http://app.example/upload/" + dialogbean.getMp4());
                    } else {
                        videoView.setVideoPath(dialogbean.mediaurl);
                    }
                } else if (dialogbean.getMp3() != null && !dialogbean.getMp3().equals("")) {
                    if (myuser.m_olduser) {
                        player1.playUrl("http://app.example/upload/" + dialogbean.getMp3());
                    } else {
                        player1.playUrl(dialogbean.mediaurl);
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                    plays_all_iv.setImageResource(R.mipmap.icon_play);
                }
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Removing run stops the one-second reposting. The recorder and both players are also
     * released, so no callback touches this activity's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(run);
        resetRecording();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (player1 != null) {
            player1.release();
        }
        super.onDestroy();
    }

    /**
     * Row view holder that getView creates once per inflated row and keeps as the view's tag.
     */
    public static class TextViewTag {
        private final TextView tv1;
        private final TextView tv2;
        private final ImageView iv_s1;
        private final ImageView iv_s2;
        private final ImageView iv_s4;
        private final ImageView iv_s5;
        private final ImageView iv_s6;
        private final ImageView hf_iv;
        private final LinearLayout score_ll;
        private final LinearLayout ll1;
        private final LinearLayout ll2;
        public String wordId;
        private final ImageView plays_iv;

        public TextViewTag(TextView tv1, TextView tv2, ImageView iv_s1, ImageView iv_s2, ImageView iv_s4, ImageView iv_s5, ImageView iv_s6, ImageView hf_iv, LinearLayout ll1, LinearLayout ll2, LinearLayout score_ll, ImageView plays_iv) {
            super();
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.iv_s1 = iv_s1;
            this.iv_s2 = iv_s2;
            this.iv_s4 = iv_s4;
            this.iv_s5 = iv_s5;
            this.iv_s6 = iv_s6;
            this.hf_iv = hf_iv;
            this.score_ll = score_ll;
            this.ll1 = ll1;
            this.ll2 = ll2;
            this.plays_iv = plays_iv;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }
}
