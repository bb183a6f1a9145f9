/*
 * Shows one key sentence from a Word passed as JSON in the "word" extra: its English and Chinese
 * text, optional notes, a picture, and either a long video or a long audio passage split into line
 * pairs for a list. The user can hear sample audio, record their own reading as AMR under a
 * countdown, play it back and have it scored through AsyncHttpPost, whose reply reaches sttHandler
 * on the main thread. The line pairs can also be handed on to SentenceRoleActivity. initData must
 * succeed first, because the listeners read nowword, and the m_olduser flag chooses between fixed
 * media paths and the word's own urls throughout. onDestroy stops any recording, releases the
 * sample and passage players, and stops the video.
 */
package com.fenvenex.xxyysngt.sentence;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.word.EasyTimer;
import com.fenvenex.xxyysngt.word.Stt;
import com.fenvenex.xxyysngt.word.Word;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_sentence_detail)
public class SentenceDetailActivity extends BaseActivity{

    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;
    @ViewInject(R.id.qwlx_ll)
    private LinearLayout qwlx_ll;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.record_ib)
    private ImageView record_ib;
    @ViewInject(R.id.recordingTime)
    private TextView mRecordingTime;

    @ViewInject(R.id.textView)
    private TextView textView;
    @ViewInject(R.id.tvnotes)
    TextView tvnotes;
    @ViewInject(R.id.llnotes)
    LinearLayout llnotes;

    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;

    @ViewInject(R.id.play_iv_ll)
    private LinearLayout play_iv_ll;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.play_time)
    private TextView play_time;

    @ViewInject(R.id.bt1)
    private Button bt1;

    @ViewInject(R.id.plays_iv)
    private ImageView plays_iv;

    @ViewInject(R.id.play_ib)
    private ImageView play_ib;
    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tv3)
    TextView tv3;

    @ViewInject(R.id.audio_lang_ll)
    private LinearLayout audio_lang_ll;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.iv)
    ImageView iv;
    @ViewInject(R.id.iv_ll)
    LinearLayout iv_ll;

    @ViewInject(R.id.video_ll)
    LinearLayout video_ll;

    @ViewInject(R.id.video_view)
    VideoView videoView;

    /**
     * Created only in the long-video branch of initData; it is anchored to videoView and shown
     * again when the video is prepared or finishes.
     */
    MediaController controller;

    /**
     * Non-null only while a recording session is open: the first record tap creates it and
     * resetRecording clears it, so null versus non-null decides whether a tap starts or stops
     * recording.
     */
    private AMRAudioRecorder mRecorder;
    /**
     * Seconds left in the recording countdown, starting at the English text length divided by 5
     * and counted down once per timer tick.
     */
    private int mRecordTimeInterval;
    private EasyTimer mAudioTimeLabelUpdater;
    /**
     * Full path of the last finished recording, read from the recorder before resetRecording drops
     * it; play_ib replays this file.
     */
    private String audio_path;
    /**
     * File name only, made from the current time in milliseconds plus ".amr"; the directory is
     * passed to the recorder separately.
     */
    private String record_path;


    /**
     * Player for the long audio passage; it is created only when there is no long video but long
     * audio exists, and it drives the seek bar and the time label.
     */
    private Player player1;

    /**
     * Static, so one player for sample audio is shared by every instance of this screen; play0
     * reuses it and onDestroy releases it.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Sentence parsed from the "word" extra; every later listener and URL builder reads it.
     */
    private Word nowword;

    /**
     * One entry per line of the long video or audio text; it stays null when the word has neither.
     */
    private List<SentenceRole> sentenceRoles;

    ImageOptions imageOptions;

    /**
     * Read once when the activity is constructed; its m_olduser flag selects fixed media paths
     * instead of the word's own URLs.
     */
    private final NewUserInfo myuser = MyApplication.m_User;


    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void initData() {
        imageOptions = new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                // 加载中或错误时显示的图片
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        // The word arrives as a JSON string; when it is missing or empty, a toast is shown and all
        // of the setup below is skipped.
        Bundle extras = getIntent().getExtras();
        String word = extras.getString("word");
        if(word == null || word.equals("")){
            ToastMaker.showLongToast("数据错误！");
            return;
        }
        nowword = JSON.parseObject(word, Word.class);
        tv1.setText(nowword.getEn());
        tv2.setText(nowword.getZh());

        // Notes are shown as HTML, so tags in the notes text are rendered rather than shown
        // literally.
        if(TextUtils.isEmpty(nowword.notes)){
            llnotes.setVisibility(View.GONE);
        }else {
            llnotes.setVisibility(View.VISIBLE);
            tvnotes.setText(Html.fromHtml(nowword.notes));
        }

        if(nowword.getPhoto() != null && !nowword.getPhoto().equals("")){
            iv_ll.setVisibility(View.VISIBLE);
            String url;
            // Old users load the picture from a fixed path plus the photo name; other users go
            // through the application proxy with the photo url and the file name appended as a
            // query parameter.
            if(myuser.m_olduser){
                url = "http://media.example/upload/word/img/" + nowword.getPhoto();
            }else {
                url = MyApplication.getProxy().getProxyUrl(nowword.photourl + "&filename=" + nowword.getPhoto());
            }
            x.image().bind(iv, url, imageOptions, new org.xutils.common.Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                // onFinished runs after success and after failure alike, so the grow-then-shrink
                // animation plays even when only the fallback image is shown.
                @Override
                public void onFinished() {
                    // The height is captured before being forced to 600 so that onAnimationEnd can
                    // restore it; without the restore the picture would stay 600 pixels tall.
                    int height = iv.getLayoutParams().height;

                    // 动画前先把图片高度设为600
                    iv.getLayoutParams().height = 600;
                    // 加载动画anim_small
                    Animation animation = AnimationUtils.loadAnimation(SentenceDetailActivity.this, R.anim.anim_small);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // 结束时恢复图片原来的高度
                            iv.getLayoutParams().height = height;
                            iv.requestLayout();
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    iv.startAnimation(animation);
                }
            });
        }

        // Video takes precedence: the long audio branch below runs only when there is no long
        // video, so at most one of the two panels is set up.
        if(nowword.getVideo_long() != null && !nowword.getVideo_long().equals("")){
            qwlx_ll.setVisibility(View.VISIBLE);
            video_ll.setVisibility(View.VISIBLE);
            controller = new MediaController(this);
            //设置VideoView与MediaController建立关联
            controller.setAnchorView(videoView);
            //设置MediaController与VideoView建立关联
            videoView.setMediaController(controller);
            videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
            if(myuser.m_olduser){
                videoView.setVideoPath("http://media.example/upload/word/mp4/" + nowword.getVideo_long());
            }else {
                videoView.setVideoPath(nowword.mediaurl);
            }
            // Once prepared, the video is started and paused at once, which leaves it ready at the
            // start with the controller visible. The page is scrolled back to the top because the
            // layout may have moved it.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    videoView.start();
                    videoView.requestFocus();
                    videoView.pause();
                    controller.show();
                    scrollView.scrollTo(0, 0);
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    controller.show();
                }
            });

            String en = nowword.getVideo_long_en();
            String zh = nowword.getVideo_long_zh();
            // Lines are split on CRLF. In this branch every English line yields a row, and a
            // missing Chinese line becomes "", so English "A\r\nB\r\nC" with Chinese "a\r\nb"
            // gives three rows, the last with an empty Chinese text.
            String[] en_array = en.split("\r\n");
            String[] zh_array = zh.split("\r\n");
            sentenceRoles = new ArrayList<>();
            for (int i = 0; i < en_array.length; i++) {
                SentenceRole sentenceRole = new SentenceRole();
                if (en_array[i] != null) {
                    sentenceRole.setEn(en_array[i]);
                } else {
                    sentenceRole.setEn("");
                }
                if (i < zh_array.length) {
                    if (zh_array[i] != null) {
                        sentenceRole.setZh(zh_array[i]);
                    } else {
                        sentenceRole.setZh("");
                    }
                } else {
                    sentenceRole.setZh("");
                }

                sentenceRole.setRate(0);
                // Time is a rough reading length of one second per five characters, using integer
                // division, so a 23-character line gives 4 and a 4-character line gives 0.
                sentenceRole.setTime(sentenceRole.getEn().length()/5);
                sentenceRoles.add(sentenceRole);
            }
            listview.setAdapter(new ListViewAdapter(this, sentenceRoles));
        }else if(nowword.getAudio_long() != null && !nowword.getAudio_long().equals("")){
            qwlx_ll.setVisibility(View.VISIBLE);
            audio_lang_ll.setVisibility(View.VISIBLE);
            player1 = new Player();
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
            player1.setSkbProgress(seekBar);
            player1.setTimeView(play_time);

            player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
            });

            String en = nowword.getAudio_long_en();
            String zh = nowword.getAudio_long_zh();
            // Unlike the video branch, a row is added only when a Chinese line exists at the same
            // index, so English "A\r\nB\r\nC" with Chinese "a\r\nb" gives just two rows.
            String[] en_array = en.split("\r\n");
            String[] zh_array = zh.split("\r\n");
            sentenceRoles = new ArrayList<SentenceRole>();
            for(int i=0;i<en_array.length;i++){
                if(en_array[i] != null && i < zh_array.length && zh_array[i] != null){
                    SentenceRole sentenceRole = new SentenceRole();
                    sentenceRole.setEn(en_array[i]);
                    sentenceRole.setZh(zh_array[i]);
                    sentenceRole.setRate(0);
                    sentenceRole.setTime(sentenceRole.getEn().length()/5);
                    sentenceRoles.add(sentenceRole);

                }

            }
            listview.setAdapter(new ListViewAdapter(this, sentenceRoles));
        }

        // The sample audio plays automatically on open, preferring audio_0 and falling back to
        // audio_1; plays_iv replays it with the same choice.
        if(nowword.getAudio_0() != null && !nowword.getAudio_0().equals("")){
            play0(nowword.getAudio_0());
        }else if(nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")){
            play0(nowword.getAudio_1());
        }

        // Scrolls back to the top after the sections above have changed visibility and content.
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void initView() {
        title_tv.setText("重点句型训练");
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
                // A position above 1 ms means the passage was paused part way, so it resumes;
                // otherwise it starts loading from the URL. The icon shows the playing state in
                // both cases.
                if(!player1.mediaPlayer.isPlaying()){
                    if(player1.mediaPlayer.getCurrentPosition() > 1){
                        player1.mediaPlayer.start();
                    }else {
                        if(myuser.m_olduser){
                            player1.playUrl("http://media.example/upload/word/mp3/" + nowword.getAudio_long());
                        }else {
                            player1.playUrl(nowword.mediaurl);
                        }
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                }else {
                    player1.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });

        record_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is checked in the callback so that only this RECORD_AUDIO result
                // starts or stops recording; a refusal only shows a toast.
                requestPermission(1, new AndroidBasePermissionListener() {
                    @Override
                    public void permissionResult(int requestCode, int[] grantResults) {
                        if (requestCode == 1) {
                            if (grantResults.length > 0
                                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // A tap with no recorder starts a session and a tap while
                                // recording stops it early. Both stop paths run the same steps:
                                // stop the timer and the recorder, read the file path, play it
                                // back, send it for scoring, then reset.
                                if(mRecorder == null){
                                    plays_iv.setVisibility(View.GONE);
                                    play_ib.setVisibility(View.GONE);
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("Recording");
                                    mRecordingTime.setVisibility(View.VISIBLE);
                                    // resetRecording runs before the new recorder is created, so
                                    // the label reads 00:00 and any leftover timer is cleared
                                    // first.
                                    record_path = new Date().getTime()+".amr";
                                    resetRecording();
                                    // The countdown uses the same one-second-per-five-characters
                                    // rule as the list rows, applied to the sentence's English
                                    // text.
                                    mRecordTimeInterval = nowword.getEn().length()/5;
                                    // Recordings are kept in app-private storage under
                                    // fdx_sentence; the directory is created on first use.
                                    String fdxDir = getApplicationContext().getFilesDir().getAbsolutePath()+"/fdx_sentence/";
                                    File fielDir = new File(fdxDir);
                                    if (!fielDir.exists())
                                    {
                                        fielDir.mkdirs();
                                    }
                                    mRecorder = new AMRAudioRecorder(fdxDir,record_path);
                                    mRecorder.start();
                                    record_ib.setImageResource(R.mipmap.icon_play);
                                    // 每秒倒计时一次，倒计时结束后自动停止录音并评分
                                    mAudioTimeLabelUpdater = new EasyTimer(1000, new EasyTimer.CallBack(){
                                        @Override
                                        public void execute() {
                                            // rt is read before the decrement, so a count of 4
                                            // shows 00:04, 00:03, 00:02, 00:01 and 00:00 on
                                            // successive ticks, and recording stops on the next
                                            // tick, when rt is -1.
                                            int rt = mRecordTimeInterval;
                                            int min = rt / 60;
                                            int sec = rt % 60;
                                            String strMin = (min < 10) ? "0" + min : "" + min;
                                            String strSec = (sec < 10) ? "0" + sec : "" + sec;
                                            mRecordingTime.setText(strMin + ":" + strSec);
                                            --mRecordTimeInterval;
                                            if (rt == -1) {
                                                if (mRecorder.isRecording()) {
                                                    textView.setText("Stop");
                                                    textView.setVisibility(View.GONE);
                                                    mRecordingTime.setVisibility(View.GONE);
                                                    plays_iv.setVisibility(View.VISIBLE);
                                                    record_ib.setImageResource(R.mipmap.role_record0);
                                                    mAudioTimeLabelUpdater.stop();
                                                    mRecorder.stop();
                                                    // The path must be read here, before resetRecording
                                                    // nulls mRecorder.
                                                    audio_path = mRecorder.getAudioFilePath();
                                                    play(audio_path);
                                                    File f = new File(audio_path);
                                                    // The recording is scored against the sentence's
                                                    // English text; the score arrives later in
                                                    // sttHandler.
                                                    stt(f, nowword.getEn());
                                                    resetRecording();
                                                }

                                            }
                                        }
                                    });
                                }else {
                                    if(mRecorder.isRecording()) {
                                        textView.setText("Stop");
                                        textView.setVisibility(View.GONE);
                                        mRecordingTime.setVisibility(View.GONE);
                                        record_ib.setImageResource(R.mipmap.role_record0);
                                        mAudioTimeLabelUpdater.stop();
                                        mRecorder.stop();
                                        audio_path = mRecorder.getAudioFilePath();
                                        play(audio_path);
                                        File f = new File(audio_path);
                                        stt(f, nowword.getEn());
                                        resetRecording();
                                    }
                                }
                            }else{
                                Toast.makeText(SentenceDetailActivity.this,"没有录音权限，无法录音。",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, Manifest.permission.RECORD_AUDIO );
            }
        });

        play_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(audio_path);
            }
        });

        // Sends the parsed line pairs as JSON so SentenceRoleActivity can rebuild the same list.
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(SentenceDetailActivity.this, SentenceRoleActivity.class);
                Bundle bundle = new Bundle();
                // sentenceRoles is only built when a long video or long audio was present;
                // otherwise "" is sent, which SentenceRoleActivity reports as a data error.
                bundle.putString("sentences", sentenceRoles == null ? "" : JSON.toJSONString(sentenceRoles));
                it.putExtras(bundle);
                startActivity(it);
            }
        });

        plays_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nowword.getAudio_0() != null && !nowword.getAudio_0().equals("")){
                    play0(nowword.getAudio_0());
                }else if(nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")){
                    play0(nowword.getAudio_1());
                }
            }
        });
        // Same grow-then-restore animation as after the image loads, replayed on tap.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int height = iv.getLayoutParams().height;

                // 动画前先把图片高度设为600
                iv.getLayoutParams().height = 600;
                // 加载动画anim_small
                Animation animation = AnimationUtils.loadAnimation(SentenceDetailActivity.this, R.anim.anim_small);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 结束时恢复图片原来的高度
                        iv.getLayoutParams().height = height;
                        iv.requestLayout();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                iv.startAnimation(animation);
            }
        });
    }

    /**
     * Plays a sample through the static player. The first call creates and configures it; later
     * calls reset it and set a new source. Old users get the fixed path plus name, while other
     * users always get the word's audio0url, whatever name is passed.
     */
    public void play0(String name) {
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                if(myuser.m_olduser){
                    mediaPlayer.setDataSource("http://media.example/upload/word/mp3/" + name);
                }else {
                    mediaPlayer.setDataSource(nowword.audio0url);
                }
                // prepareAsync returns at once, and playback starts in onPrepared, which also
                // switches plays_iv to the playing icon until completion switches it back.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        plays_iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        plays_iv.setImageResource(R.mipmap.role_play0);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // reset returns the shared player to its idle state so a new data source can be set
            // even if it was playing.
            mediaPlayer.reset();
            try {
                if(myuser.m_olduser){
                    mediaPlayer.setDataSource("http://media.example/upload/word/mp3/" + name);
                }else {
                    mediaPlayer.setDataSource(nowword.audio0url);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    plays_iv.setImageResource(R.mipmap.icon_play);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    plays_iv.setImageResource(R.mipmap.role_play0);
                }
            });
        }

    }

    /**
     * Stops and clears the timer and the recorder when either exists, then resets the controls. It
     * is safe to call when nothing is recording, which is why onDestroy and the start of a new
     * session both call it.
     */
    private void resetRecording() {
        if (mAudioTimeLabelUpdater != null) {
            mAudioTimeLabelUpdater.stop();
            mAudioTimeLabelUpdater = null;
        }
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }

        plays_iv.setVisibility(View.VISIBLE);
        mRecordingTime.setText("00:00");
        record_ib.setImageResource(R.mipmap.role_record0);
    }

    /**
     * Each call creates its own player for a local file. prepare is synchronous, so start can
     * follow directly. The player is released when playback completes or when any step throws.
     */
    private void play(String path) {
        MediaPlayer mediaPlayer=new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    play_ib.setImageResource(R.mipmap.icon_play);
                }
            });
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_ib.setImageResource(R.mipmap.role_hf0);
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Shows a wait dialog and sends the recording with its reference text for scoring. Old users
     * post a multipart form with the audio, the text and the format "amr"; other users go through
     * audioscore. Both report to sttHandler.
     */
    public void stt(File file,String text){
        dialog = showWaitDialog("评分中...", true, null);
        if(myuser.m_olduser){
            final RequestParams params = new RequestParams();
            params.setUri("http://media.example/index.php/api/stt");
            params.setMultipart(true);
            params.addBodyParameter("audio",file);
            params.addBodyParameter("text",text);
            params.addBodyParameter("format","amr");
            AsyncHttpPost.getInstance(sttHandler).stt(SentenceDetailActivity.this,  params);
        }else {
            AsyncHttpPost.getInstance(sttHandler).audioscore(file, text);
        }
        // The replay button appears once a recording exists, whatever the scoring result.
        play_ib.setVisibility(View.VISIBLE);
    }

    // 显示评分结果，低于20分时按21分显示
    Handler sttHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            dialog.dismiss();
            if (msg.what == 4){
                Stt st = (Stt)msg.obj;
                // Scores are floored, then coloured: 80 and above green, 60 to 79 magenta, below
                // 60 red. For example 79.6 becomes 79 and shows in magenta.
                int sf = (int) Math.floor(st.getRate());
                if(sf < 20){
                    sf = 21;
                }
                if(sf >= 80){
                    tv3.setTextColor(getResources().getColor(R.color.green));
                }else if(sf >= 60){
                    tv3.setTextColor(Color.MAGENTA);
                }else {
                    tv3.setTextColor(Color.RED);
                }
                tv3.setText("得分" + sf);
            }else if(msg.what == 500){
                JSONArray js = (JSONArray) msg.obj;
                // A missing first element defaults to "-1", which floors to -1 and is then raised
                // to 21.
                String rate = js.optString(0,"-1");
                int sf = (int) Math.floor(Float.parseFloat(rate));
                if(sf < 20){
                    sf = 21;
                }
                if(sf >= 80){
                    tv3.setTextColor(getResources().getColor(R.color.green));
                }else if(sf >= 60){
                    tv3.setTextColor(Color.MAGENTA);
                }else {
                    tv3.setTextColor(Color.RED);
                }
                tv3.setText("得分" + sf);
            } else {
                tv3.setTextColor(Color.RED);
                tv3.setText("得分" + 21);
            }
        }
    };

    /**
     * Links the seek bar to the passage player. progress holds the target in milliseconds, worked
     * out on every change and applied only when the drag ends.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //当拖动条的滑块位置发生改变时触发该方法,在这里直接使用参数progress，即当前滑块代表的进度值
            if(fromUser && !player1.mediaPlayer.isPlaying() && player1.mediaPlayer.getCurrentPosition() > 1){
                player1.mediaPlayer.start();
            }
            // Converts bar units to milliseconds: progress 50 on a bar of max 100 with a 120000 ms
            // passage gives 50 * 120000 / 100 = 60000.
            this.progress = progress * player1.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //当拖动条开始拖动的时候调用
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //当拖动条停止拖动的时候调用
            player1.mediaPlayer.seekTo(progress);
            if(player1.mediaPlayer.isPlaying()){
                play_iv.setImageResource(R.mipmap.icon_play);
            }
        }
    }

    static class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer player) {

        }

    }

    /**
     * Fills each row with the English text in the first view and the Chinese text in the third;
     * the second view is left as inflated.
     */
    private static class ListViewAdapter extends SimpleBaseAdapter<SentenceRole> {
        public ListViewAdapter(Context context,
                               List<SentenceRole> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            TextViewTag sentence = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_list_item, parent, false);
                TextView tv = (TextView)view.findViewById(R.id.tv);
                TextView tv2 = (TextView)view.findViewById(R.id.tv2);
                TextView tv3 = (TextView)view.findViewById(R.id.tv3);
                sentence = new TextViewTag(tv, tv2, tv3);
                view.setTag(sentence);
            } else {
                sentence = (TextViewTag)view.getTag();
            }

            SentenceRole sentenceRole = datas.get(position);
            sentence.textView.setText(sentenceRole.getEn());
            sentence.textView3.setText(sentenceRole.getZh());

            return view;
        }
    }

    /**
     * Row holder for word_list_item with its three text views; wordId is not set by the adapter
     * here.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public String wordId;

        public TextViewTag( TextView textView, TextView textView2,
                            TextView textView3) {
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 = textView3;

        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any recording and timer before the views go away.
        resetRecording();
        if(mediaPlayer != null){
            // The shared sample player is released and set to null so that the next instance of
            // this screen creates a fresh one in play0.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // player1 exists only when the long audio branch ran.
        if(player1 != null){
            player1.release();
        }
        videoView.stopPlayback();
        super.onDestroy();
    }
}
