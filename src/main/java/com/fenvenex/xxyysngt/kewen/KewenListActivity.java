/*
 * Shows a lesson as expandable sections of timed sentences, plays the lesson audio in step with
 * them, and lets the user record one sentence and get it scored. onCreate requests the sections
 * through AsyncHttpPost with KewenTextHandler as the receiver. That handler chooses the audio
 * source (local copy, download via downloadFile, or remote stream), fills
 * ExPandableListViewAdapter and wires group and child taps to seek the shared player.
 * now_playing_p_index and now_playing_index form one cursor, with -1 meaning nothing chosen, which
 * the time updater, the buttons, the recorder and the adapter's highlight all read and write. A
 * recording runs through AMRAudioRecorder and an EasyTimer countdown; stt then uploads it,
 * sttHandler shows the result images, and a Timer may raise a payment dialog after three minutes.
 */
package com.fenvenex.xxyysngt.kewen;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog2;
import com.fenvenex.xxyysngt.view.CustomExpandableListView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.word.EasyTimer;
import com.fenvenex.xxyysngt.word.Stt;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_kewen_list)
public class KewenListActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.play_ib)
    private ImageView play_ib;
    /**
     * Non-null only while a recording is under way; resetRecording sets it back to null, and
     * record_ib uses that null to decide whether a tap starts or stops recording.
     */
    private AMRAudioRecorder mRecorder;
    /**
     * Path of the last finished recording, reused by play_ib to load the replay again.
     */
    private String audio_path;
    /**
     * Replays the user's recording and is kept apart from player, which carries the lesson audio;
     * play replaces it on each call.
     */
    private MediaPlayer mPlayer;

    @ViewInject(R.id.textView)
    private TextView textView;
    @ViewInject(R.id.texttv)
    private TextView texttv;

    private String unit_name;
    private String book_id;
    private String unit_id;
    @ViewInject(R.id.score_ll)
    private LinearLayout score_ll;
    @ViewInject(R.id.iv_s1)
    private ImageView iv_s1;
    @ViewInject(R.id.iv_s2)
    private ImageView iv_s2;
    @ViewInject(R.id.iv_s3)
    private ImageView iv_s3;
    @ViewInject(R.id.iv_s4)
    private ImageView iv_s4;
    @ViewInject(R.id.iv_s5)
    private ImageView iv_s5;
    @ViewInject(R.id.iv_s6)
    private ImageView iv_s6;
    /**
     * Reply of the sections request; only the first entry is used, kept in kewenText, and its
     * sections become sectionsBeens, the list that every index below points into.
     */
    ArrayList<KewenText> kewenTexts;
    KewenText kewenText;
    ArrayList<KewenText.SectionsBean> sectionsBeens;

    @ViewInject(R.id.expandablelist)
    CustomExpandableListView myExpandableListView;
    @ViewInject(R.id.bt_rl)
    RelativeLayout bt_rl;
    @ViewInject(R.id.rd_ll)
    LinearLayout rd_ll;
    private int play_index = 0;
    /**
     * Sentence index within the current section; stays -1 until the user picks a sentence or
     * presses bt1, and the recorder refuses to start while it is -1.
     */
    private int now_playing_index = -1;
    /**
     * Section index into sectionsBeens for the sentence being played; together with
     * now_playing_index it decides which row the adapter paints red.
     */
    private int now_playing_p_index = -1;
    private Player player;
    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt2)
    private Button bt2;
    @ViewInject(R.id.bt3)
    private Button bt3;
    @ViewInject(R.id.bt4)
    private Button bt4;


    /**
     * Read by getChildView to show or hide each sentence's subtitlecn line; bt2 flips it and
     * redraws.
     */
    private boolean if_show_trans = true;
    private KewenText.SectionsBean nowsectionBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("课文朗读");

        Intent intent = getIntent();
        book_id = intent.getStringExtra("book_id");
        unit_id = intent.getStringExtra("unit_id");
        unit_name = intent.getStringExtra("unit_name");
        // unit_name replaces the default title only when it is present and non-empty.
        if (unit_name != null && !unit_name.equals("")) {
            title_tv.setText(unit_name);
        }

        // The reply arrives in KewenTextHandler; until then sectionsBeens and adapter are null,
        // and bt_rl is only made visible from that handler.
        AsyncHttpPost.getInstance(KewenTextHandler).getKewenSections(book_id,unit_id);

        // player carries the lesson audio; its mediaPlayer is used directly for seek, start and
        // pause everywhere in this class.
        player = new Player(true);
        // Both prepare and completion reset bt1's label, so after a new source loads or the track
        // ends the button offers to play again.
        player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                bt1.setText("开始播放");
            }
        });
        player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                bt1.setText("开始播放");
            }
        });
        // Called as the lesson plays; i is compared with time_start * 1000, so it is read in
        // milliseconds, and j is not used. It looks only inside the current section for the
        // sentence whose window holds i, makes it current, shows its subtitle and hides the score
        // views left from an earlier attempt.
        player.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int i, int j) {
                if (now_playing_p_index > -1 && now_playing_index > -1) {
                    // For each sentence but the last, the window runs from its own start to the
                    // next one's, both ends excluded. Example: starts 3.5 and 7.2 give 3500 < i <
                    // 7200, so i = 5000 selects that sentence and the method returns at once.
                    for (int k = 0; k < sectionsBeens.get(now_playing_p_index).getDatalist().size(); k++) {
                        if (k < sectionsBeens.get(now_playing_p_index).getDatalist().size() - 1) {
                            if (i > sectionsBeens.get(now_playing_p_index).getDatalist().get(k).getTime_start() * 1000 && i < sectionsBeens.get(now_playing_p_index).getDatalist().get(k + 1).getTime_start() * 1000) {
                                now_playing_index = k;
                                texttv.setText(sectionsBeens.get(now_playing_p_index).getDatalist().get(k).getSubtitle());
                                score_ll.setVisibility(View.GONE);
                                iv_s4.setVisibility(View.GONE);
                                iv_s5.setVisibility(View.GONE);
                                iv_s6.setVisibility(View.GONE);
                                iv_s1.setVisibility(View.GONE);
                                iv_s2.setVisibility(View.GONE);
                                play_ib.setVisibility(View.GONE);

                                adapter.flashData(sectionsBeens);
                                return;
                            }
                        } else {
                            {
                                // The last sentence's window ends at the next section's first
                                // start, or is open when this is the final section. Example: last
                                // start 40 and next section's first start 52 give 40000 < i <
                                // 52000.
                                if (i > sectionsBeens.get(now_playing_p_index).getDatalist().get(k).getTime_start() * 1000 && (now_playing_p_index == sectionsBeens.size() - 1 || i < sectionsBeens.get(now_playing_p_index + 1).getDatalist().get(0).getTime_start() * 1000)) {
                                    now_playing_index = k;
                                    texttv.setText(sectionsBeens.get(now_playing_p_index).getDatalist().get(k).getSubtitle());
                                    score_ll.setVisibility(View.GONE);
                                    iv_s4.setVisibility(View.GONE);
                                    iv_s5.setVisibility(View.GONE);
                                    iv_s6.setVisibility(View.GONE);
                                    iv_s1.setVisibility(View.GONE);
                                    iv_s2.setVisibility(View.GONE);
                                    play_ib.setVisibility(View.GONE);

                                    adapter.flashData(sectionsBeens);
                                } else
                                if (now_playing_p_index < sectionsBeens.size() - 1 && player.mediaPlayer.isPlaying()){
                                    now_playing_index = 0;

                                    player.mediaPlayer.pause();
                                    bt1.setText("开始播放");

                                }
                            }
                        }
                    }
                }

            }
        });


        // Start of the trial clock that timerTask measures against.
        firstTime=System.currentTimeMillis();
        // classBook supplies the sale price for the payment dialog; the timer runs only when the
        // saved book status is not "1" and the user's check status is false, first after one
        // second and then every five.
        classBook = JSON.parseObject(SharedUtils.getBook(this),Book.class);
        if (!SharedUtils.getBookStatus(this).equals("1")&&!MyApplication.m_User.m_checkstatus)
            timer.schedule(timerTask, 1000, 5000);



    }

    /**
     * what 25 carries a list of KewenText and builds the list; what -25 shows a toast and hides
     * bt_rl; other codes are ignored.
     */
    Handler KewenTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 25) {
                kewenTexts = (ArrayList<KewenText>) msg.obj;
                if (kewenTexts != null && kewenTexts.size() > 0) {
                    kewenText = kewenTexts.get(0);
                    if (kewenText != null && kewenText.getSections() != null) {
                        // The mp3 name is joined to the app's files dir; if the resolved path
                        // leaves that dir, for example through ../ segments in the name, the name
                        // is passed to playUrl2 as a remote URL and nothing is read or written
                        // locally. Otherwise an existing local copy is played, or the file is
                        // downloaded to that same path first.
                        String fj = getApplicationContext().getFilesDir() + "/" + kewenText.getMp3();
                        File file = new File(fj);
                        if (!isInsideDir(getApplicationContext().getFilesDir(), file))
                            player.playUrl2("http://app.example/" + kewenText.getMp3());
                        else if (file.exists())
                            player.playUrl2(file.getPath());
                        else
                            downloadFile("http://app.example/" + kewenText.getMp3(), getApplicationContext().getFilesDir() + "/" + kewenText.getMp3());
                        sectionsBeens = kewenText.getSections();
                        // The adapter is built once and later replies only swap its data; the
                        // click listeners below are set again on each reply, replacing the earlier
                        // ones.
                        if (adapter == null) {
                            adapter = new ExPandableListViewAdapter(KewenListActivity.this, sectionsBeens);
                            myExpandableListView.setAdapter(adapter);
                        } else {
                            adapter.flashData(sectionsBeens);
                        }
                        myExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                                // While the recording panel rd_ll is shown, returning false leaves
                                // only the normal expand and collapse, so playback position is not
                                // moved.
                                if (rd_ll.isShown()) {
                                    return false;
                                }
                                // The check runs before the list applies the tap, so a collapsed
                                // group is about to open: jump to its first sentence and play.
                                // Example: time_start 12.25 seeks to 12250 ms.
                                if (!expandableListView.isGroupExpanded(i)) {
                                    now_playing_p_index = i;
                                    now_playing_index = 0;
                                    player.mediaPlayer.seekTo(new Double(sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getTime_start() * 1000).intValue());
                                    if (!player.mediaPlayer.isPlaying()) {
                                        player.mediaPlayer.start();
                                        bt1.setText("暂停播放");

                                    }
                                    adapter.flashData(sectionsBeens);
                                } else {
                                    // Tapping the open group that is playing pauses it as it
                                    // collapses; returning false still lets the list toggle the
                                    // group.
                                    if (player.mediaPlayer.isPlaying() && i == now_playing_p_index) {
                                        player.mediaPlayer.pause();
                                        bt1.setText("开始播放");
                                    }
                                }

                                return false;
                            }
                        });
                        myExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                                if (rd_ll.isShown()) {
                                    return false;
                                }
                                // A sentence tap jumps the audio to that sentence's start, starts
                                // playback if it was stopped and redraws so the tapped row turns
                                // red.
                                now_playing_p_index = i;
                                now_playing_index = i1;
                                player.mediaPlayer.seekTo(new Double(sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getTime_start() * 1000).intValue());
                                if (!player.mediaPlayer.isPlaying()) {
                                    player.mediaPlayer.start();
                                    bt1.setText("暂停播放");

                                }
                                adapter.flashData(sectionsBeens);


                                return false;
                            }
                        });
                        // The group_state image in each group row shows open or closed instead of
                        // the default indicator.
                        myExpandableListView.setGroupIndicator(null);
                        bt_rl.setVisibility(View.VISIBLE);
                    }
                }
            } else if (msg.what == -25) {
                ToastMaker.showShortToast("内容整理中");
                bt_rl.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Result of the scoring request sent by stt; it first closes the wait dialog stt opened. The
     * rate is floored and sorted into bands, each making three score images visible, and a failure
     * (-27) shows the same set as the lowest band. Example: rate 79.6 floors to 79, the 60 to 79
     * band, showing iv_s4, iv_s5 and iv_s1.
     */
    Handler sttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dialog.dismiss();
            if (msg.what == 27) {
                int a = (int) Math.floor(((Stt) msg.obj).getRate());
                if (a >= 80) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s5.setVisibility(View.VISIBLE);
                    iv_s6.setVisibility(View.VISIBLE);
                } else if (a >= 60 && a < 80) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s5.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                } else if (a < 60) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                    iv_s2.setVisibility(View.VISIBLE);
                } else {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                    iv_s2.setVisibility(View.VISIBLE);
                }

            } else if (msg.what == -27) {
                iv_s4.setVisibility(View.VISIBLE);
                iv_s1.setVisibility(View.VISIBLE);
                iv_s2.setVisibility(View.VISIBLE);
            }
            // score_ll is shown after either outcome, so the images chosen above appear together.
            score_ll.setVisibility(View.VISIBLE);
        }
    };
    //录音相关
    private int mRecordTimeInterval;
    @ViewInject(R.id.record_ib)
    private ImageView record_ib;
    // 录音文件保存的文件路径
    private String record_path;
    @ViewInject(R.id.recordingTime)
    private TextView mRecordingTime;
    /**
     * Drives the countdown label and the automatic stop; kept so a manual stop or resetRecording
     * can halt it.
     */
    private EasyTimer mAudioTimeLabelUpdater;
    private int duation = 0;
    /**
     * Created on the first sections reply; the buttons call flashData on it, so they depend on
     * that reply having arrived.
     */
    private ExPandableListViewAdapter adapter;

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void initView() {
        super.initView();

    }

    @Override
    protected void setListener() {
        super.setListener();

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Toggles lesson playback. With nothing selected it picks section 0, sentence 0, opens
        // that group and starts there; otherwise it resumes from the start of the current
        // sentence, not from the paused position.
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!player.mediaPlayer.isPlaying()) {
                    if (now_playing_p_index > -1 && now_playing_index > -1) {
                        player.mediaPlayer.seekTo(new Double(sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getTime_start() * 1000).intValue());
                    } else {
                        now_playing_p_index = 0;
                        now_playing_index = 0;
                        myExpandableListView.expandGroup(now_playing_p_index);
                        player.mediaPlayer.seekTo(new Double(sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getTime_start() * 1000).intValue());
                    }
                    player.mediaPlayer.start();
                    bt1.setText("暂停播放");

                    adapter.flashData(sectionsBeens);
                } else {
                    player.mediaPlayer.pause();
                    bt1.setText("开始播放");

                }
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the flag alone does not change visible rows; flashData makes
                // getChildView run again with the new value.
                if (if_show_trans) {
                    if_show_trans = false;
                    adapter.flashData(sectionsBeens);
                    bt2.setText("显示翻译");
                } else {
                    if_show_trans = true;
                    adapter.flashData(sectionsBeens);
                    bt2.setText("关闭翻译");
                }
            }
        });
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to the recording panel and pauses the lesson; while rd_ll is shown the
                // list tap listeners leave playback alone.
                bt_rl.setVisibility(View.GONE);
                rd_ll.setVisibility(View.VISIBLE);
                if (player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.pause();
                    bt1.setText("开始播放");
                }
            }
        });
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back to the playback buttons; resetRecording drops any recording in progress
                // without scoring it.
                bt_rl.setVisibility(View.VISIBLE);
                rd_ll.setVisibility(View.GONE);
                resetRecording();
            }
        });

        record_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for RECORD_AUDIO through the base activity; request code 1 is checked in
                // the callback, and only a granted first result goes on to record.
                requestPermission(1, new AndroidBasePermissionListener() {
                    @Override
                    public void permissionResult(int requestCode, int[] grantResults) {
                        if (requestCode == 1) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // 开始录音

                                if (now_playing_p_index > -1 && now_playing_index > -1) {
                                    if (player.mediaPlayer.isPlaying()) {
                                        player.mediaPlayer.pause();
                                        bt1.setText("开始播放");
                                    }
                                    if (mPlayer != null && mPlayer.isPlaying()) {
                                        mPlayer.pause();
                                        play_ib.setImageResource(R.mipmap.role_hf0);
                                    }
                                } else
                                {
                                    ToastMaker.showShortToast("请选择要发音评测的句子！");
                                    return;
                                }
                                // mRecorder null means idle, so this tap starts a recording; a tap
                                // while it is recording takes the branch below and stops early.
                                if (mRecorder == null) {
                                    play_ib.setVisibility(View.GONE);
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("Recording");
                                    mRecordingTime.setVisibility(View.VISIBLE);
                                    score_ll.setVisibility(View.GONE);
                                    iv_s1.setVisibility(View.GONE);
                                    iv_s2.setVisibility(View.GONE);
                                    iv_s3.setVisibility(View.GONE);
                                    iv_s4.setVisibility(View.GONE);
                                    iv_s5.setVisibility(View.GONE);
                                    iv_s6.setVisibility(View.GONE);
                                    // The file name is the current epoch time in milliseconds plus
                                    // .amr, so each attempt gets its own file under kewen_stt.
                                    record_path = new Date().getTime() + ".amr";
                                    resetRecording();
                                    mRecordTimeInterval = duation / 1000;
                                    // Recording length in seconds is the sentence's length plus 2.
                                    // Example: starts 3.5 and 7.2 give 3700 ms, 3 after integer
                                    // division, so 5 seconds. The last sentence of a section runs
                                    // to the end of the whole track: duration 60000 and start 55.5
                                    // give 4 + 2 = 6.
                                    if (now_playing_index < sectionsBeens.get(now_playing_p_index).getDatalist().size() - 1) {
                                        mRecordTimeInterval = new Double((sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index + 1).getTime_start() * 1000 - sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getTime_start() * 1000)).intValue() / 1000 + 2;
                                    } else {
                                        mRecordTimeInterval = new Double(player.mediaPlayer.getDuration() - sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getTime_start() * 1000).intValue() / 1000 + 2;
                                    }
                                    // The kewen_stt folder is created on first use, before the
                                    // recorder writes into it.
                                    String record_dirPath = getApplicationContext().getFilesDir().getAbsolutePath() + "/kewen_stt/";
                                    File file1 = new File(record_dirPath);
                                    if (!file1.exists()) {
                                        file1.mkdirs();
                                    }
                                    mRecorder = new AMRAudioRecorder(record_dirPath, record_path);
                                    mRecorder.start();
                                    record_ib.setImageResource(R.mipmap.icon_play);
                                    // Each call shows the value, then counts down. The local copy
                                    // is tested, so with 5 the calls show 5 down to 0 and the
                                    // seventh call, holding -1, stops the recorder, replays the
                                    // file, sends it to stt with the sentence text and resets for
                                    // the next attempt.
                                    mAudioTimeLabelUpdater = new EasyTimer(1000, new EasyTimer.CallBack() {
                                        @Override
                                        public void execute() {
                                            int recordTimeInterval = mRecordTimeInterval;
                                            // mm:ss with zero padding: 65 seconds shows 01:05.
                                            int minute = recordTimeInterval / 60;
                                            int second = recordTimeInterval % 60;
                                            String minuteString = (minute < 10 ? "0" : "") + minute;
                                            String secondString = (second < 10 ? "0" : "") + second;
                                            mRecordingTime.setText(minuteString + ":" + secondString);
                                            mRecordTimeInterval--;
                                            if (recordTimeInterval == -1 && mRecorder.isRecording()) {
                                                textView.setText("Stop");
                                                textView.setVisibility(View.GONE);
                                                mRecordingTime.setVisibility(View.GONE);
                                                record_ib.setImageResource(R.mipmap.role_record0);
                                                mAudioTimeLabelUpdater.stop();
                                                mRecorder.stop();
                                                audio_path = mRecorder.getAudioFilePath();
                                                play(audio_path);
                                                File file = new File(audio_path);

                                                stt(file, sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getSubtitle());
                                                resetRecording();
                                            }
                                        }
                                    });
                                } else if (mRecorder.isRecording()) {
                                    // A manual stop does the same as the countdown's end: replay,
                                    // score, reset.
                                    textView.setText("Stop");
                                    textView.setVisibility(View.GONE);
                                    mRecordingTime.setVisibility(View.GONE);
                                    record_ib.setImageResource(R.mipmap.role_record0);
                                    mAudioTimeLabelUpdater.stop();
                                    mRecorder.stop();
                                    audio_path = mRecorder.getAudioFilePath();
                                    play(audio_path);
                                    File file = new File(audio_path);
                                    stt(file, sectionsBeens.get(now_playing_p_index).getDatalist().get(now_playing_index).getSubtitle());
                                    resetRecording();

                                }
                            } else {
                                Toast.makeText(KewenListActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, Manifest.permission.RECORD_AUDIO);

            }
        });
        // Pauses or resumes the replay of the recording; when the position is 0 it calls play on
        // audio_path to load the file again.
        play_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    play_ib.setImageResource(R.mipmap.role_hf0);
                } else
                if (mPlayer.getCurrentPosition()>0){
                    mPlayer.start();
                    play_ib.setImageResource(R.mipmap.icon_play);
                }
                else
                    play(audio_path);
            }
        });
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // 重置录音时间标签、录音按钮状态、录音工具。
    private void resetRecording() {
        // 停止labelUpdater
        if (mAudioTimeLabelUpdater != null) {
            mAudioTimeLabelUpdater.stop();
            mAudioTimeLabelUpdater = null;
        }
        // Clearing mRecorder returns record_ib to starting a new recording on its next tap.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        // 恢复原来状态显示
        mRecordingTime.setText("00:00");
        record_ib.setImageResource(R.mipmap.role_record0);
    }

    /**
     * Replays a recording: any previous MediaPlayer is released first so only one replay exists,
     * and prepare runs on the calling thread before start. Any failure, such as a missing file, is
     * only printed and play_ib is left as it was.
     */
    private void play(String path) {
        if (mPlayer != null)
            mPlayer.release();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    play_ib.setVisibility(View.VISIBLE);
                    play_ib.setImageResource(R.mipmap.icon_play);
                }
            });

            mPlayer.start();
            // When the replay ends play_ib switches to the role_hf0 image.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_ib.setVisibility(View.VISIBLE);
                    play_ib.setImageResource(R.mipmap.role_hf0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve .. segments and links, and the trailing separator keeps a sibling
     * such as files2 from passing as inside files. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Static, so one executor is shared by every instance of this activity instead of each visit
     * creating its own.
     */
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(2, true);

    /**
     * Downloads the lesson mp3 into fj while a non-cancelable wait dialog shows.
     * setAutoRename(false) keeps the exact path, so the file.exists() check in KewenTextHandler
     * finds the file next time; auto resume lets a partial file be continued.
     */
    private void downloadFile(String url, String fj) {
        dialog = showWaitDialog("数据加载中...", false, null);

        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(fj);
        Log.e("setSaveFilePath", "onSuccess==" + fj);
        params.setCancelFast(true);
        params.setAutoRename(false);
        params.setAutoResume(true);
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

            // Each outcome closes the dialog; success plays the saved file, while error or cancel
            // falls back to playUrl2 with the remote URL so the lesson still plays.
            @Override
            public void onSuccess(File result) {
                dialog.dismiss();
                Log.e("TAG", "onSuccess==" + result.toString());
                player.playUrl2(result.getPath());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dialog.dismiss();
                Log.e("TAG", "onError==" + ex.getMessage());
                player.playUrl2("http://app.example/" + kewenText.getMp3());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dialog.dismiss();
                player.playUrl2("http://app.example/" + kewenText.getMp3());
            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Sends the recording as a multipart post with the sentence text and format amr; the reply
     * goes to sttHandler, which closes this wait dialog. play_ib is shown right away so the
     * recording can be replayed while scoring runs.
     */
    public void stt(File audioFile, String title) {
        dialog = showWaitDialog("评分中...", true, null);
        RequestParams params = new RequestParams();
        params.setUri("http://app.example/index.php/api/stt");
        params.setMultipart(true);
        params.addBodyParameter("audio", audioFile);
        params.addBodyParameter("text", title);
        params.addBodyParameter("format", "amr");
        AsyncHttpPost.getInstance(sttHandler).stt4(KewenListActivity.this, params);
        play_ib.setVisibility(View.VISIBLE);
    }

    /**
     * Groups are sections and children are their sentences, both read straight from data_list;
     * rows also read the activity's selection indices and if_show_trans, so flashData must be
     * called after any of them change.
     */
    public class ExPandableListViewAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LayoutInflater mInflater;
        // 父类文字
        private ArrayList<KewenText.SectionsBean> data_list = new ArrayList<KewenText.SectionsBean>();

        public ExPandableListViewAdapter(Context context, ArrayList<KewenText.SectionsBean> data_list) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
            this.data_list = data_list;
        }

        /**
         * Keeps the caller's list reference itself, then asks the list view to redraw.
         */
        public void flashData(ArrayList<KewenText.SectionsBean> data_list) {
            this.data_list = data_list;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int arg0, int arg1) {
            return data_list.get(arg0).getDatalist().get(arg1);
        }

        @Override
        public long getChildId(int arg0, int arg1) {
            return arg1;
        }

        @Override
        public View getChildView(final int arg0, final int arg1, boolean arg2, View arg3, ViewGroup arg4) {

            HolderView holderView;

            // Rows are recycled: a view is inflated only when none is passed in, and its TextViews
            // are cached in a HolderView tag.
            if (arg3 == null) {
                holderView = new HolderView();
                arg3 = mInflater.inflate(R.layout.word_list_item, arg4, false);// 解析word_list_item布局文件
                holderView.textView = (TextView) arg3.findViewById(R.id.tv);
                holderView.textView2 = (TextView) arg3.findViewById(R.id.tv2);
                holderView.textView3 = (TextView) arg3.findViewById(R.id.tv3);
                arg3.setTag(holderView);
            } else {
                holderView = (HolderView) arg3.getTag();
            }
            holderView.textView.setText(data_list.get(arg0).getDatalist().get(arg1).getSubtitle());
            holderView.textView3.setText(data_list.get(arg0).getDatalist().get(arg1).getSubtitlecn());
            if (if_show_trans)
                holderView.textView3.setVisibility(View.VISIBLE);
            else
                holderView.textView3.setVisibility(View.GONE);
            // Color is set on every bind, both ways, because a recycled row may still be red from
            // another sentence.
            if (now_playing_index != -1 && now_playing_index == arg1 && now_playing_p_index == arg0) {
                holderView.textView.setTextColor(Color.RED);
            } else {
                holderView.textView.setTextColor(Color.BLACK);
            }
            return arg3;
        }


        @Override
        public int getChildrenCount(int arg0) {
            return data_list.get(arg0).getDatalist().size();
        }


        @Override
        public Object getGroup(int groupPosition) {
            return data_list.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return data_list.size();
        }


        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean arg1, View arg2, ViewGroup arg3) {
            HodlerViewFather father = null;
            if (arg2 == null) {
                father = new HodlerViewFather();
                arg2 = mInflater.inflate(R.layout.activity_main_father, arg3, false);
                father.titlev = (TextView) arg2.findViewById(R.id.alarm_clock_father_tv);
                father.group_state = (ImageView) arg2.findViewById(R.id.group_state);
                father.page_tv = (TextView) arg2.findViewById(R.id.page_tv);
                arg2.setTag(father);
            } else {
                father = (HodlerViewFather) arg2.getTag();
            }
            // arg1 is the expanded flag, choosing group_down or group_up.
            if (arg1) {
                father.group_state.setImageResource(R.drawable.group_down);
            } else {
                father.group_state.setImageResource(R.drawable.group_up);
            }
            // A section whose name contains "Main text" gets a suffix; the page label shows only
            // when page is non-empty, so "12" shows "page 12".
            if (data_list.get(groupPosition).getName().indexOf("Main text") >= 0) {
                father.titlev.setText(data_list.get(groupPosition).getName() +" (主课文)");
            } else
            father.titlev.setText(data_list.get(groupPosition).getName());
            if (data_list.get(groupPosition).getPage() != null && data_list.get(groupPosition).getPage().length() > 0) {
                father.page_tv.setText("page " + data_list.get(groupPosition).getPage());
                father.page_tv.setVisibility(View.VISIBLE);
            } else
                father.page_tv.setVisibility(View.GONE);
            return arg2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        private class HolderView {
            public TextView textView;
            public String wordId;
            public TextView textView2;
            public TextView textView3;
        }

        private class HodlerViewFather {
            TextView titlev;
            ImageView group_state;
            TextView page_tv;
        }
    }

    private long firstTime;
    /**
     * Runs on the main thread for messages posted from the timer thread; what 1 shows the purchase
     * dialog and cancels the timer so it stops posting. The price is in hundredths: sale_price
     * "1990" shows 19.90 and "905" shows 9.05.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                BaseDialog2.getDialog(KewenListActivity.this, "", "您可以继续体验本免费单元", "或 使用本册书所有课程内容，只需支付", Integer.parseInt(classBook.getSale_price()) / 100 + "." + String.format("%02d", Integer.parseInt(classBook.getSale_price()) % 100), null, "前往支付", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The confirm button opens PayDemoActivity; the other button only
                        // dismisses the dialog.
                        Intent aintent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(aintent);
                    }
                }, "继续体验", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
                timer.cancel();
            }

            super.handleMessage(msg);
        }
    };

    Timer timer = new Timer();
    /**
     * Runs on the timer's own thread, so it only posts to handler; once more than 180000 ms, three
     * minutes, have passed since onCreate, each run posts what 1 until the handler cancels the
     * timer.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - firstTime > 180000) {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    };
    private Book classBook;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases lesson audio, stops any recording and cancels the trial timer, so no dialog is
        // posted after the activity is gone.
        player.release();
        resetRecording();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (timer!=null)
        timer.cancel();
    }
}
