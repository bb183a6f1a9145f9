/*
 * Shows one unit's text as an expandable list of sections and their sentences, reads it aloud
 * sentence by sentence, and lets the user record a chosen sentence and get a score for it.
 * onCreate asks AsyncHttpPost for the sentence rows. KewenTextHandler groups the rows into
 * sections, each sentence holding up to three words, and installs ExPandableListViewAdapter.
 * playSentenceAduio drives mediaPlayer by seeking to each sentence's trackstart. HeartTimer moves
 * the highlight as playback passes the next sentence's start, and the completion listener advances
 * after a pause. The selection pair now_playing_p_index and now_playing_index, kept with
 * current_datalist, is shared by the list, the player, the timer and the recorder, whose AMR file
 * is replayed through mPlayer and sent to stt for scoring.
 */
package com.fenvenex.xxyysngt.kewen;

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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.word.EasyTimer;
import com.fenvenex.xxyysngt.word.Stt;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_kewen_list4)
public class KewenList4Activity extends BaseActivity {


    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt2)
    private Button bt2;
    @ViewInject(R.id.bt3)
    private Button bt3;
    @ViewInject(R.id.bt4)
    private Button bt4;
    @ViewInject(R.id.bt_rl)
    RelativeLayout bt_rl;
    @ViewInject(R.id.rd_ll)
    LinearLayout rd_ll;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.expandablelist)
    ExpandableListView myExpandableListView;
    @ViewInject(R.id.title_tv)
    TextView title_tv;

    //    录音
    @ViewInject(R.id.texttv)
    private TextView texttv;

    /**
     * Non-null only while a recording session exists. resetRecording stops it and sets it back to
     * null, and the record button relies on that null to tell a start click from a stop click.
     */
    private AMRAudioRecorder mRecorder;

    /**
     * Countdown for the current recording, created when recording starts. Both the automatic stop
     * and the manual stop end it, and resetRecording clears it.
     */
    private EasyTimer mAudioTimeLabelUpdater;
    /**
     * Countdown value shown as mm:ss, decremented once per timer callback. It starts from the
     * selected sentence's length, so longer sentences get more recording time.
     */
    private int mRecordTimeInterval;

    @ViewInject(R.id.record_ib)
    private ImageView record_ib;

    @ViewInject(R.id.play_ib)
    private ImageView play_ib;

    @ViewInject(R.id.recordingTime)
    private TextView mRecordingTime;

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

    @ViewInject(R.id.bt5)
    private Button bt5;

    @ViewInject(R.id.textView)
    private TextView textView;
    /**
     * Full path of the last finished recording. It survives resetRecording, so play_ib can replay
     * that file after the recorder object is gone.
     */
    private String audio_path;
    /**
     * File name only: the current time in milliseconds plus ".amr". It is joined with the
     * kewen_stt directory when the AMRAudioRecorder is built.
     */
    private String record_path;

    /**
     * Plays back the user's recording. play() releases it and replaces it on every call, and
     * onDestroy releases it.
     */
    private MediaPlayer mPlayer;
    /**
     * Plays the text audio. It is created once in onCreate, reused through reset() for each new
     * file, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private ExPandableListViewAdapter adapter;
    //    播放序号
    private int now_playing_index = -1;
    /**
     * Index of the selected group; -1 means none. Whenever it changes, current_datalist has to be
     * reloaded from kewensections at the new index, and every writer in this class does that
     * straight after the assignment.
     */
    private int now_playing_p_index = -1;


    /**
     * Sections in the order their rows arrive, each holding its sentence list. It is built in
     * KewenTextHandler and passed to the adapter when the adapter is first created.
     */
    private ArrayList<KewenText4.SectionsBean> kewensections;
    /**
     * Sentence list of the selected group. now_playing_index indexes into it, and the player,
     * HeartTimer and recorder all read sentences from it.
     */
    private List<KewenText4.SectionsBean.DatalistBean> current_datalist;

    private String book_id;
    private String unit_id;
    private String unit_name;
    /**
     * Audio file name currently loaded into mediaPlayer. The empty string means nothing usable is
     * loaded, so the next playSentenceAduio call loads the file again.
     */
    private String now_playing_filename = "";
    /**
     * Whether mediaPlayer has finished preparing its current file.
     */
    private boolean if_prepared = false;
    /**
     * Controls whether each row's textView3, filled from getZh, is shown. bt2 flips it, and
     * getChildView reads it on every bind.
     */
    private boolean if_show_trans = true;
    /**
     * Study mode: shows sentence notes and word lists. While it is on, HeartTimer only idles. bt1
     * turns it off, bt5 flips it, and loading a list turns it on.
     */
    private boolean if_show_jiexi = false;
    /**
     * Counts how many times the current sentence has already been repeated. The completion
     * callbacks reset it to 0 whenever they move to the next sentence.
     */
    private int now_read_times = 0;
    /**
     * Gap in milliseconds between the end of one sentence's audio and the start of the next, used
     * as the postDelayed delay in the completion listener.
     */
    private final long time_jg = 1000;
    /**
     * Number of readings per sentence. With 1, the check now_read_times < read_times - 1 is 0 < 0,
     * which is false, so every completion advances at once.
     */
    private final int read_times = 1;
    /**
     * True while continuous reading is on. It differs from mediaPlayer.isPlaying() because it
     * stays true during the time_jg gap, when the player has stopped but the next sentence is
     * still due.
     */
    private boolean if_playing = false;
    /**
     * Captured when the activity is constructed. Its m_CurBookid is the prefix of local cached
     * audio file names in playSentenceAduio.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    /**
     * Reads book_id, unit_id and unit_name from the intent and sends the sentence-list request.
     * KewenTextHandler builds the list when the reply arrives. m_videoHandler is created here
     * because playSentenceAduio posts HeartTimer on it and assumes it is non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("课文朗读");
        Intent intent = getIntent();
        book_id = intent.getStringExtra("book_id");//系列id
        unit_id = intent.getStringExtra("unit_id");//单元id
        unit_name = intent.getStringExtra("unit_name");//单元name
        // The fixed title set above stays unless the intent carries a non-empty unit name.
        if (unit_name != null && !unit_name.equals("")) title_tv.setText(unit_name);
        // The reply comes back on KewenTextHandler on the main looper, so all list building runs
        // on the UI thread.
        AsyncHttpPost.getInstance(KewenTextHandler).sentancelist(unit_id);
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        // Both HeartTimer and the delayed auto-advance runnables are posted on this handler, so
        // onDestroy can clear them all in one call.
        m_videoHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Play/pause toggle for continuous reading. Starting also switches to reading mode,
        // because HeartTimer does not track sentences while study mode is on.
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Decides by the player's real state, not by if_playing, so a click during the gap
                // between sentences counts as a start rather than a pause.
                if (!mediaPlayer.isPlaying()) {

                    if (kewensections.size() <= 0) {
                        ToastMaker.showShortToast("请等待读入课文列表！");
                        return;
                    } else {
//                        切换成阅读模式
                        if_show_jiexi = false;
                        bt5.setText("学习模式");
                        // Rebinding hides the notes and word lists now that study mode is off.
                        adapter.flashData();
                        if (now_playing_p_index >= 0) {
                            if (!myExpandableListView.isGroupExpanded(now_playing_p_index))
                                myExpandableListView.expandGroup(now_playing_p_index);
                            // A position above 0 means the file was paused part way. Sentence 0
                            // goes through playSentenceAduio, which restarts it from its
                            // trackstart. Any other sentence seeks to its own start here, e.g. a
                            // trackstart of 12.34 s gives seekTo(12340).
                            if (mediaPlayer.getCurrentPosition() > 0) {
                                if (now_playing_index == 0) playSentenceAduio(mediaPlayer);
                                else {
                                    int curret_postion = (int) (current_datalist.get(now_playing_index).trackstart * 1000);
                                    // Starts of 100 ms or less are not sought, so such a sentence
                                    // resumes from the current position.
                                    if (curret_postion > 100)
                                        mediaPlayer.seekTo(curret_postion);
                                    mediaPlayer.start();
                                    bt1.setText("暂停播放");
                                    if_playing = true;
                                }

                            } else playSentenceAduio(mediaPlayer);
                        } else {
                            // No group selected yet: the first group is opened, and
                            // playSentenceAduio falls back to group 0, sentence 0 when either
                            // index is -1.
                            myExpandableListView.expandGroup(0);
                            playSentenceAduio(mediaPlayer);
                        }
                    }
                } else {
                    // Clearing if_playing also stops any auto-advance runnable already posted,
                    // because those runnables check it before acting.
                    mediaPlayer.pause();
                    if_playing = false;
                    bt1.setText("朗读模式");
                }
            }
        });
        // Toggles the translation line under every sentence. Only the flag and the label change
        // here; the next bind applies the new visibility.
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (kewensections.size() <= 0) ToastMaker.showShortToast("请等待读入课文列表！");
                else {
                    if (if_show_trans) {
                        if_show_trans = false;
                        bt2.setText("显示翻译");
                    } else {
                        if_show_trans = true;
                        bt2.setText("关闭翻译");
                    }
                    adapter.flashData();
                }
            }
        });
        // Toggles study mode. Entering it reopens the selected group so that group's notes and
        // word lists can be seen.
        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (kewensections.size() <= 0) ToastMaker.showShortToast("请等待读入课文列表！");
                else {
                    if (if_show_jiexi) {
                        if_show_jiexi = false;
                        bt5.setText("学习模式");
                    } else {
                        if_show_jiexi = true;
                        bt5.setText("阅读模式");
                        if (now_playing_p_index >= 0) {
                            if (!myExpandableListView.isGroupExpanded(now_playing_p_index))
                                myExpandableListView.expandGroup(now_playing_p_index);
                        }
                    }
                    adapter.flashData();
                }

            }
        });

        // Opens the recording panel. Old scores and the replay button are hidden, and reading is
        // paused. While rd_ll is visible, sentence clicks only select, auto-advance stops and
        // HeartTimer idles.
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt_rl.setVisibility(View.GONE);
                rd_ll.setVisibility(View.VISIBLE);
                score_ll.setVisibility(View.GONE);
                iv_s1.setVisibility(View.GONE);
                iv_s2.setVisibility(View.GONE);
                iv_s3.setVisibility(View.GONE);
                iv_s4.setVisibility(View.GONE);
                iv_s5.setVisibility(View.GONE);
                iv_s6.setVisibility(View.GONE);
                play_ib.setVisibility(View.GONE);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    if_playing = false;
                    bt1.setText("朗读模式");
                }
            }
        });


        // Closes the recording panel. resetRecording stops any recording still running, without
        // playing it back or scoring it.
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt_rl.setVisibility(View.VISIBLE);
                rd_ll.setVisibility(View.GONE);
                resetRecording();
            }
        });


        // One button both starts and stops a recording. Each click first asks for the RECORD_AUDIO
        // permission with request code 1, and the callback acts only for that same code.
        record_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(1, new AndroidBasePermissionListener() {
                    @Override
                    public void permissionResult(int requestCode, int[] grantResults) {
                        if (requestCode == 1) {
                            if (grantResults.length > 0
                                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // Recording needs a selected sentence, because the countdown
                                // length and the text sent for scoring both come from
                                // current_datalist at now_playing_index.
                                if (now_playing_p_index > -1 && now_playing_index > -1) {
                                    {
                                        // Both players are paused before the recorder starts or
                                        // stops. If_playing is cleared so no pending auto-advance
                                        // resumes reading afterwards.
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.pause();
                                            bt1.setText("朗读模式");
                                            if_playing = false;
                                        }
                                        if (mPlayer != null && mPlayer.isPlaying()) {
                                            mPlayer.pause();
                                            play_ib.setImageResource(R.mipmap.role_hf0);
                                        }
                                        // A null mRecorder means no session exists, so this click
                                        // starts one. The else-if branch below stops an active
                                        // session.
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
                                            Date date = new Date();
                                            long time = date.getTime();
                                            record_path = time + ".amr";
                                            // Runs before the recorder is created, so mRecorder is
                                            // still null here. It clears any leftover timer and
                                            // resets the label to 00:00. It also sets the idle
                                            // icon, which is why the recording icon is set only
                                            // after it.
                                            resetRecording();

                                            //设置录音时长
                                            mRecordTimeInterval = current_datalist.get(now_playing_index).getEn().length() / 5 + 1;
                                            // Recordings go to the kewen_stt folder under the
                                            // app's private files directory. mkdirs creates it on
                                            // first use.
                                            String baseDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/kewen_stt/";
                                            File file = new File(baseDir);
                                            if (!file.exists()) file.mkdirs();
                                            mRecorder = new AMRAudioRecorder(
                                                    baseDir, record_path);
                                            mRecorder.start();
                                            record_ib.setImageResource(R.mipmap.icon_play);

                                            // Countdown example: a 23-character sentence gives 23
                                            // / 5 + 1 = 5. The callbacks show 00:05, 00:04 and so
                                            // on down to 00:00, and the recording stops on the
                                            // next callback, when the copy taken before the
                                            // decrement is -1.
                                            mAudioTimeLabelUpdater = new EasyTimer(1000, new EasyTimer.CallBack() {
                                                @Override
                                                public void execute() {
                                                    int recordTimeIntervalCopy = mRecordTimeInterval;
                                                    int minute = recordTimeIntervalCopy / 60;
                                                    int second = recordTimeIntervalCopy % 60;
                                                    String s_minute = minute < 10 ? "0" + minute : minute + "";
                                                    String s_second = second < 10 ? "0" + second : second + "";
                                                    mRecordingTime.setText(s_minute + ":" + s_second);
                                                    mRecordTimeInterval--;
                                                    // The isRecording check keeps the stop sequence from
                                                    // running again if a callback arrives after the
                                                    // recorder has stopped.
                                                    if (recordTimeIntervalCopy == -1 && mRecorder.isRecording()) {
                                                        textView.setText("Stop");
                                                        textView.setVisibility(View.GONE);
                                                        mRecordingTime.setVisibility(View.GONE);
                                                        record_ib.setImageResource(R.mipmap.role_record0);
                                                        mAudioTimeLabelUpdater.stop();
                                                        mRecorder.stop();
                                                        // The path is read before resetRecording, because
                                                        // resetRecording sets mRecorder to null. The file is
                                                        // then replayed and sent with the sentence text for
                                                        // scoring.
                                                        audio_path = mRecorder.getAudioFilePath();
                                                        play(audio_path);
                                                        File audiofile = new File(audio_path);
                                                        String sentence = current_datalist.get(now_playing_index).getEn();
                                                        stt(audiofile, sentence);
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
                                            audio_path = mRecorder.getAudioFilePath();
                                            play(audio_path);
                                            File audiofile = new File(audio_path);
                                            String sentence = current_datalist.get(now_playing_index).getEn();
                                            stt(audiofile, sentence);
                                            resetRecording();
                                        }
                                    }
                                } else ToastMaker.showShortToast("请选择要发音评测的句子！");
                            } else Toast.makeText(KewenList4Activity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();

                        }
                    }
                }, Manifest.permission.RECORD_AUDIO);
            }
        });
        // Replay toggle for the last recording. It uses mPlayer's own state, and a position of 0
        // rebuilds the player through play(audio_path).
        play_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    play_ib.setImageResource(R.mipmap.role_hf0);
                } else {
                    // A position above 0 means playback was paused part way, so start() resumes
                    // from there instead of reopening the file.
                    if (mPlayer.getCurrentPosition() > 0) {
                        mPlayer.start();
                        play_ib.setImageResource(R.mipmap.icon_play);
                    } else play(audio_path);
                }
            }
        });
        // Back arrow: finish() leads to onDestroy, which releases both players and stops the
        // recorder.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Can be called at any time: each part is null-checked before it is stopped, then set to null.
     * The label returns to 00:00 and the record icon to idle.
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
        mRecordingTime.setText("00:00");
        record_ib.setImageResource(R.mipmap.role_record0);
    }


    /**
     * Replaces mPlayer with a new player on the given file. prepare() is synchronous on the
     * calling thread before start(). Any exception is printed and ignored, leaving play_ib
     * unchanged.
     */
    private void play(String path) {
        if (mPlayer != null) mPlayer.release();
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
            // When the recording finishes playing, play_ib stays visible and switches to its
            // paused icon, so the next click replays through the listener above.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_ib.setVisibility(View.VISIBLE);
                    play_ib.setImageResource(R.mipmap.role_hf0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * View holder for one word row in ListImgAdapter. The constructor takes tyinc_tv before dp_tv,
     * which is a different order from the field list, so callers must follow the parameter order.
     */
    public static class TextViewTag {
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public TextView textView4;
        public LinearLayout lj_ll;
        public LinearLayout fyc_ll;
        public LinearLayout tyc_ll;
        public LinearLayout tyinc_ll;
        public LinearLayout dp_ll;
        public LinearLayout bx_ll;
        public LinearLayout tz_ll;
        public LinearLayout forms_ll;
        public TextView fyc_tv;
        public TextView tyc_tv;

        public TextView dp_tv;

        public TextView tyinc_tv;
        public TextView bx_tv;
        public TextView tz_tv;
        public TextView forms_tv;

        public TextView zddc_tv;
        public TextView xkbdc_tv;

        public TextViewTag(TextView textView1, TextView textView2, TextView textView3, TextView textView4,
                           LinearLayout lj_ll, LinearLayout fyc_ll, LinearLayout tyc_ll, LinearLayout tyinc_ll,
                           LinearLayout dp_ll, LinearLayout bx_ll, LinearLayout tz_ll, LinearLayout forms_ll, TextView fyc_tv,
                           TextView tyc_tv, TextView tyinc_tv, TextView dp_tv, TextView bx_tv, TextView tz_tv, TextView forms_tv, TextView zddc_tv, TextView xkbdc_tv) {
            this.textView1 = textView1;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.textView4 = textView4;

            this.lj_ll = lj_ll;
            this.fyc_ll = fyc_ll;
            this.tyc_ll = tyc_ll;
            this.tyinc_ll = tyinc_ll;
            this.dp_ll = dp_ll;
            this.bx_ll = bx_ll;
            this.tz_ll = tz_ll;
            this.forms_ll = forms_ll;

            this.fyc_tv = fyc_tv;
            this.tyc_tv = tyc_tv;
            this.dp_tv = dp_tv;
            this.tyinc_tv = tyinc_tv;
            this.bx_tv = bx_tv;
            this.tz_tv = tz_tv;
            this.forms_tv = forms_tv;
            this.zddc_tv = zddc_tv;
            this.xkbdc_tv = xkbdc_tv;

        }
    }


    /**
     * Groups are sections and children are their sentences. Rows read the activity's selection and
     * display flags each time they are bound, so flashData is how a flag or selection change
     * reaches the screen.
     */
    public class ExPandableListViewAdapter extends BaseExpandableListAdapter {

        private Context context;
        private final LayoutInflater mInflater;
        private final ArrayList<KewenText4.SectionsBean> data_list;

        public ExPandableListViewAdapter(Context context, ArrayList<KewenText4.SectionsBean> data_list) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.data_list = data_list;
        }

        /**
         * Rebinds all visible rows, which redraws the highlight and note visibility from the
         * activity's current fields.
         */
        public void flashData() {
            notifyDataSetChanged();
        }

//        子栏目

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return data_list.get(groupPosition).getDatalist().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are their positions within the group. hasStableIds reports true on that
            // basis.
            return childPosition;
        }

        //      第二层列表视图，每次滚动显示即执行此方法
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the view's tag, so findViewById runs only when a row is
            // first inflated.
            HolderView holderView;
            if (convertView == null) {
                holderView = new HolderView();
                convertView = mInflater.inflate(R.layout.word_list_item4, parent, false);
                holderView.sentence_ll = convertView.findViewById(R.id.lltvsentence);
//                原句
                holderView.textView = convertView.findViewById(R.id.tv);
                holderView.textView2 = convertView.findViewById(R.id.tv2);
//                翻译
                holderView.textView3 = convertView.findViewById(R.id.tv3);
//                句子注释
                holderView.textView4 = convertView.findViewById(R.id.tv4);
                holderView.sentence_note_ll = convertView.findViewById(R.id.sentence_note_ll);
                holderView.listViewForScrollView = convertView.findViewById(R.id.listview);
                convertView.setTag(holderView);
            } else {
                holderView = (HolderView) convertView.getTag();
            }
            holderView.textView.setText(data_list.get(groupPosition).getDatalist().get(childPosition).getEn());
            holderView.textView3.setText(data_list.get(groupPosition).getDatalist().get(childPosition).getZh());
            // A new listener is attached on every bind. It captures this row's group and child
            // positions, so a recycled view always acts for the row it currently shows.
            holderView.sentence_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // current_datalist is reloaded only when the group changes, which keeps it
                    // paired with now_playing_p_index.
                    if (now_playing_p_index != groupPosition) {
                        now_playing_p_index = groupPosition;
                        current_datalist = kewensections.get(now_playing_p_index).getDatalist();
                    }
                    now_playing_index = childPosition;
                    // The refresh moves the red highlight to the row just clicked.
                    adapter.flashData();
                    KewenText4.SectionsBean.DatalistBean thisbean = current_datalist.get(now_playing_index);
                    if (null != thisbean.getEn()) {
                        texttv.setText(thisbean.getEn());
                    }
                    // With the recording panel open, a click only selects the sentence for
                    // recording. Otherwise the current audio is paused and the chosen sentence
                    // plays from its trackstart.
                    if (rd_ll.getVisibility() != View.VISIBLE) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            if_playing = false;
                        }
                        playSentenceAduio(mediaPlayer);
                    }
                }
            });
            if (if_show_trans)
                holderView.textView3.setVisibility(View.VISIBLE);
            else holderView.textView3.setVisibility(View.GONE);
            // Only the row matching both selected indices is red. Every other row is reset to
            // black, because recycled views keep their old colour.
            if (now_playing_index != -1 && now_playing_index == childPosition && now_playing_p_index == groupPosition) {
                holderView.textView.setTextColor(Color.RED);
            } else holderView.textView.setTextColor(Color.BLACK);

            String sentence_note = data_list.get(groupPosition).getDatalist().get(childPosition).getSentence_note();
            // Notes show only in study mode and only when non-empty. A note containing "<" is
            // rendered as HTML, and any other note as plain text.
            if (if_show_jiexi && sentence_note != null && sentence_note.length() > 0) {
                if (sentence_note.contains("<"))
                    holderView.textView4.setText(Html.fromHtml(sentence_note));
                else holderView.textView4.setText(sentence_note);
                holderView.sentence_note_ll.setVisibility(View.VISIBLE);
            } else {
                holderView.sentence_note_ll.setVisibility(View.GONE);
            }

            // In study mode a new ListImgAdapter is built for this sentence's words on every bind.
            // A null word list hides the nested list.
            if (if_show_jiexi && data_list.get(groupPosition).getDatalist().get(childPosition).getWords() != null) {
                ArrayList<KewenText4.SectionsBean.DatalistBean.WordsBean> words = data_list.get(groupPosition).getDatalist().get(childPosition).getWords();
                holderView.listViewForScrollView.setAdapter(new ListImgAdapter(KewenList4Activity.this, words));
                holderView.listViewForScrollView.setVisibility(View.VISIBLE);
            } else {
                holderView.listViewForScrollView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count is the selected section's sentence count.
            return data_list.get(groupPosition).getDatalist().size();
        }
//父栏目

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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group header: the section title, page label and expand-state icon, with its holder
            // kept in the view's tag.
            HodlerViewFather holderViewfather;
            if (convertView == null) {
                holderViewfather = new HodlerViewFather();
                convertView = mInflater.inflate(R.layout.activity_main_father, parent, false);
//                父栏目标题
                holderViewfather.titlev = (TextView) convertView.findViewById(R.id.alarm_clock_father_tv);
//                父栏目页码
                holderViewfather.pagev = (TextView) convertView.findViewById(R.id.page_tv);
                holderViewfather.group_state = (ImageView) convertView.findViewById(R.id.group_state);
                convertView.setTag(holderViewfather);
            } else {
                holderViewfather = (HodlerViewFather) convertView.getTag();
            }
            // The icon follows the isExpanded state passed in by the list, not any field of this
            // activity.
            if (isExpanded) {//ture is Expanded or false is not isExpanded
                holderViewfather.group_state.setImageResource(R.drawable.group_down);
            } else {
                holderViewfather.group_state.setImageResource(R.drawable.group_up);
            }
            holderViewfather.pagev.setVisibility(View.VISIBLE);
            // The handler sets a page only when the row's page is 0 or more. Otherwise the page
            // stays null and the label is cleared.
            if (data_list.get(groupPosition).getPage() != null) {
                holderViewfather.pagev.setText("page " + data_list.get(groupPosition).getPage());
            } else {
                holderViewfather.pagev.setText("");
            }
            holderViewfather.titlev.setText(data_list.get(groupPosition).getEn());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

//        底层
        private class HolderView {
            public TextView textView;
            public TextView textView2;
            public TextView textView3;
            public TextView textView4;
            public LinearLayout sentence_note_ll;
            public LinearLayout sentence_ll;
            public ListViewForScrollView listViewForScrollView;


        }

        //        栏目
        private class HodlerViewFather {
            public TextView titlev;
            public TextView pagev;
            public ImageView group_state;
        }
    }


    /**
     * Builds the whole list from the reply's rows, each row being a JSON array read by column
     * position. Missing columns fall back to the given defaults. It then selects the first
     * sentence, turns study mode on, installs the adapter and listeners, and opens the first
     * group.
     */
    Handler KewenTextHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // Code 134 is the only success code handled. Any other code shows an error toast and
            // hides the button bar.
            if (msg.what == 134) {
                JSONArray content = (JSONArray) (msg.obj);
                if (content != null) {
                    KewenText4 nKewenText = new KewenText4();
                    // book_id and unit_id are the intent strings, parsed as integers here.
                    nKewenText.setBook_id(Integer.parseInt(book_id));
                    nKewenText.setUnit_id(Integer.parseInt(unit_id));
                    nKewenText.setName(unit_name);
                    kewensections = new ArrayList<>();
                    nKewenText.setSections(kewensections);
                    // -1 is the sentinel value, so the first row normally opens a new section.
                    int old_section_id = -1;
                    KewenText4.SectionsBean now_sectionsbean = null;
                    ArrayList<KewenText4.SectionsBean.DatalistBean> datalist;
                    // Each content entry is one sentence row. nF holds that row, and the columns
                    // read below fill the section, the sentence and up to three words.
                    for (int i = 0; i < content.length(); i++) {
                        JSONArray nF = content.optJSONArray(i);
                        int script_id = nF.optInt(0, 0);
                        int section_id = nF.optInt(1, 0);
                        String section_name = nF.optString(2, "");
                        String en_audio = nF.optString(3, "");
                        String en_audiourl = nF.optString(4, "");
                        String en = nF.optString(5, "");
                        String zh = nF.optString(6, "");
                        double trackstart = nF.optDouble(7, 0);
                        double trackend = nF.optDouble(8, 0);
                        nF.optString(9, "");
                        nF.optString(10, "");
                        String sentence_note = nF.optString(11, "");
                        nF.optInt(12, 0);

                        String one_original = nF.optString(13, "");
                        String two_original = nF.optString(14, "");
                        String three_original = nF.optString(15, "");
                        String one_en = nF.optString(16, "");
                        String one_zh = nF.optString(17, "");
                        nF.optString(18, "");
                        String one_audio = nF.optString(19, "");
                        String one_audiourl = nF.optString(20, "");
                        String one_example = nF.optString(21, "");
                        String one_antonym = nF.optString(22, "");
                        String one_synonym = nF.optString(23, "");
                        String one_collocation = nF.optString(24, "");
                        nF.optString(25, "");
                        String two_en = nF.optString(26, "");
                        String two_zh = nF.optString(27, "");
                        nF.optString(28, "");
                        String two_audio = nF.optString(29, "");
                        String two_audiourl = nF.optString(30, "");
                        String two_example = nF.optString(31, "");
                        String two_antonym = nF.optString(32, "");
                        String two_synonym = nF.optString(33, "");
                        String two_collocation = nF.optString(34, "");
                        nF.optString(35, "");
                        String three_en = nF.optString(36, "");
                        String three_zh = nF.optString(37, "");
                        nF.optString(38, "");
                        String three_audio = nF.optString(39, "");
                        String three_audiourl = nF.optString(40, "");
                        String three_example = nF.optString(41, "");
                        String three_antonym = nF.optString(42, "");
                        String three_synonym = nF.optString(43, "");
                        String three_collocation = nF.optString(44, "");
                        nF.optString(45, "");
                        nF.optString(46, "");

                        int one_id = nF.optInt(47, 0);
                        String one_homonym = nF.optString(48, "");
                        String one_derived = nF.optString(49, "");
                        String one_difference = nF.optString(50, "");
                        nF.optString(51, "");
                        int one_xkb = nF.optInt(52, 0);
                        int two_id = nF.optInt(53, 0);
                        String two_homonym = nF.optString(54, "");
                        String two_derived = nF.optString(55, "");
                        String two_difference = nF.optString(56, "");
                        nF.optString(57, "");
                        int two_xkb = nF.optInt(58, 0);
                        int three_id = nF.optInt(59, 0);
                        String three_homonym = nF.optString(60, "");
                        String three_derived = nF.optString(61, "");
                        String three_difference = nF.optString(62, "");
                        nF.optString(63, "");
                        int three_xkb = nF.optInt(64, 0);
                        // A missing page column gives -1, and the later page >= 0 checks then
                        // leave the page unset.
                        int page = nF.optInt(65, -1);
                        String one_forms = nF.optString(66, "");
                        String two_forms = nF.optString(67, "");
                        String three_forms = nF.optString(68, "");

                        // Sections are split by changes in section_id between consecutive rows,
                        // not by distinct ids. Ids 1, 1, 2, 1 give three groups: [1, 1], [2] and
                        // [1].
                        if (old_section_id != section_id) {
                            now_sectionsbean = new KewenText4.SectionsBean();
                            now_sectionsbean.setId(String.valueOf(section_id));
                            if (page >= 0) now_sectionsbean.setPage(String.valueOf(page));
                            {
                                // A blank section name gets a label built from section_id, with id
                                // 0 labelled the same as id 1.
                                if ("".equals(section_name.trim())) {
                                    if (section_id == 0) now_sectionsbean.setEn("第1节");
                                    else now_sectionsbean.setEn("第" + section_id + "节");
                                } else now_sectionsbean.setEn(section_name);
                            }

                            datalist = new ArrayList<>();
                            now_sectionsbean.setDatalist(datalist);
                            kewensections.add(now_sectionsbean);
                            old_section_id = section_id;
                        }

                        // This is null only while no section has been opened, which happens when
                        // the leading rows carry section id -1. Those rows are skipped.
                        if (now_sectionsbean != null) {
                            KewenText4.SectionsBean.DatalistBean datalistBean = new KewenText4.SectionsBean.DatalistBean();
                            datalistBean.setId(String.valueOf(script_id));
                            datalistBean.setAudio(en_audio);
                            datalistBean.audiourl = en_audiourl;
                            datalistBean.trackstart = trackstart;
                            datalistBean.trackend = trackend;
                            datalistBean.setEn(en);
                            datalistBean.setZh(zh);
                            if (page >= 0) datalistBean.setPage(String.valueOf(page));
                            datalistBean.setSentence_note(sentence_note);

                            // The word slots are added in slot order with sort orders "1", "2" and
                            // "3". A slot is included only when its id is greater than 0, so a
                            // sentence can have zero to three words.
                            ArrayList<KewenText4.SectionsBean.DatalistBean.WordsBean> words = new ArrayList<>();
                            {
                                if (one_id > 0) {
                                    KewenText4.SectionsBean.DatalistBean.WordsBean one_wordsBean = new KewenText4.SectionsBean.DatalistBean.WordsBean();
                                    one_wordsBean.setId(String.valueOf(one_id));
                                    {
                                        one_wordsBean.setBook_id(book_id);
                                        one_wordsBean.setUnit_id(unit_id);
                                        one_wordsBean.setSection_id(String.valueOf(section_id));
                                        one_wordsBean.setScript_id(String.valueOf(script_id));
                                        one_wordsBean.setSort_order("1");

                                        one_wordsBean.setOriginal(one_original);
                                        one_wordsBean.setEn(one_en);
                                        one_wordsBean.setZh(one_zh);
                                        one_wordsBean.setAudio(one_audio);
                                        one_wordsBean.audiourl1 = one_audiourl;
                                        one_wordsBean.setAntonym(one_antonym);
                                        one_wordsBean.setSynonym(one_synonym);
                                        one_wordsBean.setHomonym(one_homonym);
                                        one_wordsBean.setDerived(one_derived);
                                        one_wordsBean.setCollocation(one_collocation);
                                        one_wordsBean.setDifference(one_difference);
                                        // The order of replacements matters. "|" becomes a line
                                        // break first, so runs of "|" collapse with real breaks.
                                        // Triple breaks are collapsed before double ones, so a run
                                        // of two to four breaks ends as one; five end as two. Only
                                        // then do breaks become "<br>". Example: "a||b##<u>go</u>"
                                        // becomes "a<br>b&nbsp;<u><font
                                        // color=\"#F96037\">go</font></u>".
                                        one_wordsBean.setExample(one_example.replace("|", "\r\n").replace("\\", "").replace("\r\n\r\n\r\n", "\r\n").replace("\r\n\r\n", "\r\n").replace("\r\n", "<br>").replace("##", "&nbsp;").replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>"));
                                        // The number is stored as a string. ListImgAdapter shows
                                        // xkbdc_tv only when this is exactly "1".
                                        one_wordsBean.setXkb(String.valueOf(one_xkb));
                                        one_wordsBean.forms = one_forms;
                                    }
                                    words.add(one_wordsBean);
                                }

                                if (two_id > 0) {
                                    KewenText4.SectionsBean.DatalistBean.WordsBean two__wordsBean = new KewenText4.SectionsBean.DatalistBean.WordsBean();
                                    two__wordsBean.setId(String.valueOf(two_id));
                                    {
                                        two__wordsBean.setBook_id(book_id);
                                        two__wordsBean.setUnit_id(unit_id);
                                        two__wordsBean.setSection_id(String.valueOf(section_id));
                                        two__wordsBean.setScript_id(String.valueOf(script_id));
                                        two__wordsBean.setSort_order("2");

                                        two__wordsBean.setOriginal(two_original);
                                        two__wordsBean.setEn(two_en);
                                        two__wordsBean.setZh(two_zh);
                                        two__wordsBean.setAudio(two_audio);
                                        two__wordsBean.audiourl1 = two_audiourl;
                                        two__wordsBean.setAntonym(two_antonym);
                                        two__wordsBean.setSynonym(two_synonym);
                                        two__wordsBean.setHomonym(two_homonym);
                                        two__wordsBean.setDerived(two_derived);
                                        two__wordsBean.setCollocation(two_collocation);
                                        two__wordsBean.setDifference(two_difference);
                                        two__wordsBean.setExample(two_example.replace("|", "\r\n").replace("\\", "").replace("\r\n\r\n\r\n", "\r\n").replace("\r\n\r\n", "\r\n").replace("\r\n", "<br>").replace("##", "&nbsp;").replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>"));
                                        two__wordsBean.setXkb(String.valueOf(two_xkb));
                                        two__wordsBean.forms = two_forms;
                                    }
                                    words.add(two__wordsBean);
                                }

                                if (three_id > 0) {
                                    KewenText4.SectionsBean.DatalistBean.WordsBean three__wordsBean = new KewenText4.SectionsBean.DatalistBean.WordsBean();
                                    three__wordsBean.setId(String.valueOf(three_id));
                                    {
                                        three__wordsBean.setBook_id(book_id);
                                        three__wordsBean.setUnit_id(unit_id);
                                        three__wordsBean.setSection_id(String.valueOf(section_id));
                                        three__wordsBean.setScript_id(String.valueOf(script_id));
                                        three__wordsBean.setSort_order("3");

                                        three__wordsBean.setOriginal(three_original);
                                        three__wordsBean.setEn(three_en);
                                        three__wordsBean.setZh(three_zh);
                                        three__wordsBean.setAudio(three_audio);
                                        three__wordsBean.audiourl1 = three_audiourl;
                                        three__wordsBean.setAntonym(three_antonym);
                                        three__wordsBean.setSynonym(three_synonym);
                                        three__wordsBean.setHomonym(three_homonym);
                                        three__wordsBean.setDerived(three_derived);
                                        three__wordsBean.setCollocation(three_collocation);
                                        three__wordsBean.setDifference(three_difference);
                                        three__wordsBean.setExample(three_example.replace("|", "\r\n").replace("\\", "").replace("\r\n\r\n\r\n", "\r\n").replace("\r\n\r\n", "\r\n").replace("\r\n", "<br>").replace("##", "&nbsp;").replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>"));
                                        three__wordsBean.setXkb(String.valueOf(three_xkb));
                                        three__wordsBean.forms = three_forms;
                                    }
                                    words.add(three__wordsBean);
                                }
                            }

                            // The sentence joins the section opened most recently, so the order of
                            // sentences within a group follows the row order.
                            datalistBean.setWords(words);
                            now_sectionsbean.getDatalist().add(datalistBean);
                        }

                    }

                    // An empty reply leaves the list unset and the button bar unchanged.
                    if (kewensections.size() > 0) {
                        {

                            // After loading, study mode is on, so notes and words are shown at
                            // once and reading starts only from bt1 or from a click.
                            if_show_jiexi = true;
                            bt5.setText("阅读模式");

                            // The first sentence of the first group is preselected, so recording
                            // and bt1 can work before any row is clicked.
                            now_playing_p_index = 0;
                            current_datalist = kewensections.get(now_playing_p_index).getDatalist();
                            now_playing_index = 0;
                            // The adapter is created once and wraps the kewensections list built
                            // on that first pass. Later replies only call flashData.
                            if (adapter == null) {
                                adapter = new ExPandableListViewAdapter(KewenList4Activity.this, kewensections);
                                myExpandableListView.setAdapter(adapter);
                            } else {
                                adapter.flashData();
                            }

                            //监听group点击事件
                            myExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                // Header click. When the recording panel is hidden, opening a
                                // closed group starts reading that group from its first sentence.
                                // Closing an open group pauses reading if that group is the one
                                // playing.
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int pGroupPosition, long id) {

                                    // isShown is true only when rd_ll and its ancestors are
                                    // visible. That is the recording-panel test used here.
                                    if (!rd_ll.isShown()) {
                                        if (parent.isGroupExpanded(pGroupPosition)) {
                                            if (mediaPlayer.isPlaying() && pGroupPosition == now_playing_p_index) {
                                                mediaPlayer.pause();
                                                if_playing = false;
                                                bt1.setText("朗读模式");
                                            }
                                        } else {
                                            // Switching group resets the sentence to 0 and reloads
                                            // current_datalist before playing, keeping all three
                                            // selection fields consistent.
                                            now_playing_p_index = pGroupPosition;
                                            current_datalist = kewensections.get(now_playing_p_index).getDatalist();
                                            now_playing_index = 0;
                                            if (mediaPlayer.isPlaying() && pGroupPosition == now_playing_p_index) {
                                                mediaPlayer.pause();
                                                if_playing = false;
                                                bt1.setText("朗读模式");
                                            }
                                            playSentenceAduio(mediaPlayer);
                                            adapter.flashData();
                                        }
                                    } else {
                                        // With the recording panel open, a header click never
                                        // starts playback. It can only pause the group being read.
                                        if (mediaPlayer.isPlaying() && pGroupPosition == now_playing_p_index) {
                                            mediaPlayer.pause();
                                            if_playing = false;
                                            bt1.setText("朗读模式");
                                        }
                                    }
                                    // Returning false lets ExpandableListView carry out its own
                                    // expand or collapse after this handler runs.
                                    return false;
                                }
                            });

                            //监听展开事件
                            myExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                // Collapses every other group, so at most one section is open. The
                                // local adapter here is the list's adapter, not the field.
                                @Override
                                public void onGroupExpand(int groupPosition) {
//                          收起其他分组
                                    ExpandableListAdapter adapter = myExpandableListView.getExpandableListAdapter();
                                    int groupCount = adapter.getGroupCount();
                                    for (int i = 0; i < groupCount; i++) {
                                        if (i != groupPosition) {
                                            myExpandableListView.collapseGroup(i);
                                        }
                                    }

                                }
                            });

                            //隐藏group indicator
                            myExpandableListView.setGroupIndicator(null);
                            // The button bar appears only once a non-empty list has loaded.
                            bt_rl.setVisibility(View.VISIBLE);

                            if (!myExpandableListView.isGroupExpanded(0))
                                myExpandableListView.expandGroup(0);
                        }
                    }
                } else ToastMaker.showShortToast("数据整理中....");
            } else {
                // Reached when the message code is not 134. The button bar is hidden so no reading
                // controls act on an empty list.
                ToastMaker.showShortToast("读取课文数据出错");
                bt_rl.setVisibility(View.GONE);
            }
        }
    };


    /**
     * 提交录音评分
     */
    public void stt(File audiofile, String sentence) {
        // Shows a wait dialog and posts the recording file and the sentence text. The result
        // arrives on sttHandler2, which dismisses the dialog.
        dialog = showWaitDialog("评分中...", true, null);
        AsyncHttpPost.getInstance(sttHandler2).audioscore(audiofile, sentence);
    }

    /**
     * Shows a score tier by making three of the six iv_s images visible. All six were hidden when
     * the panel opened and when recording began.
     */
    Handler sttHandler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed first, so it closes whatever the result code.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (msg.what == 0x30) {
                Stt stt = (Stt) msg.obj;
                double grade = stt.getRate();
                // The score is floored before the tier check. For example, 79.9 becomes 79 and
                // falls into the 60 tier, while 80.0 reaches the top tier.
                int rate = (int) Math.floor(grade);
                if (rate >= 80) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s5.setVisibility(View.VISIBLE);
                    iv_s6.setVisibility(View.VISIBLE);
                } else if (rate >= 60) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s5.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                } else {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                    iv_s2.setVisibility(View.VISIBLE);
                }

                score_ll.setVisibility(View.VISIBLE);
            } else if (msg.what == 0x1f4) {
                JSONArray jsonArray = (JSONArray) msg.obj;
                // The first array element is read as a string. A missing element gives "-1", which
                // parses to -1 and lands in the lowest tier.
                String rate0 = jsonArray.optString(0, "-1");
                float grade = Float.parseFloat(rate0);
                int rate = (int) Math.floor(grade);
                if (rate >= 80) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s5.setVisibility(View.VISIBLE);
                    iv_s6.setVisibility(View.VISIBLE);
                } else if (rate >= 60) {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s5.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                } else {
                    iv_s4.setVisibility(View.VISIBLE);
                    iv_s1.setVisibility(View.VISIBLE);
                    iv_s2.setVisibility(View.VISIBLE);
                }
                score_ll.setVisibility(View.VISIBLE);
            } else {
                // Any other result code shows the lowest tier, the same as a score below 60.
                iv_s4.setVisibility(View.VISIBLE);
                iv_s1.setVisibility(View.VISIBLE);
                iv_s2.setVisibility(View.VISIBLE);
                score_ll.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Lists a sentence's words inside its child row. Each optional part is shown only when
     * non-empty, so a recycled view hides parts left from a previous word.
     */
    private class ListImgAdapter extends SimpleBaseAdapter<KewenText4.SectionsBean.DatalistBean.WordsBean> {

        public ListImgAdapter(Context context, ArrayList<KewenText4.SectionsBean.DatalistBean.WordsBean> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.langdu_word_item, parent, false);

                TextView textView1 = (TextView) convertView.findViewById(R.id.tv1);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                TextView textView4 = (TextView) convertView.findViewById(R.id.tv4);

                LinearLayout lj_ll = (LinearLayout) convertView.findViewById(R.id.lj_ll);
                LinearLayout fyc_ll = (LinearLayout) convertView.findViewById(R.id.fyc_ll);
                LinearLayout tyc_ll = (LinearLayout) convertView.findViewById(R.id.tyc_ll);
                LinearLayout tyinc_ll = (LinearLayout) convertView.findViewById(R.id.tyinc_ll);
                LinearLayout dp_ll = (LinearLayout) convertView.findViewById(R.id.dp_ll);
                LinearLayout bx_ll = (LinearLayout) convertView.findViewById(R.id.bx_ll);
                LinearLayout tz_ll = (LinearLayout) convertView.findViewById(R.id.tz_ll);
                LinearLayout forms_ll = (LinearLayout) convertView.findViewById(R.id.forms_ll);


                TextView fyc_tv = (TextView) convertView.findViewById(R.id.fyc_tv);
                TextView tyc_tv = (TextView) convertView.findViewById(R.id.tyc_tv);

                TextView tyinc_tv = (TextView) convertView.findViewById(R.id.tyinc_tv);
                TextView dp_tv = (TextView) convertView.findViewById(R.id.dp_tv);
                TextView bx_tv = (TextView) convertView.findViewById(R.id.bx_tv);
                TextView tz_tv = (TextView) convertView.findViewById(R.id.tz_tv);
                TextView forms_tv = (TextView) convertView.findViewById(R.id.forms_tv);


                TextView zddc_tv = (TextView) convertView.findViewById(R.id.zddc_tv);
                TextView xkbdc_tv = (TextView) convertView.findViewById(R.id.xkbdc_tv);

                // Arguments follow the constructor's parameter order, in which tyinc_tv comes
                // before dp_tv.
                textViewTag = new TextViewTag(textView1, textView2, textView3, textView4,
                        lj_ll, fyc_ll, tyc_ll, tyinc_ll, dp_ll, bx_ll, tz_ll, forms_ll,
                        fyc_tv, tyc_tv, tyinc_tv, dp_tv, bx_tv, tz_tv, forms_tv, zddc_tv, xkbdc_tv);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

//            单词
            KewenText4.SectionsBean.DatalistBean.WordsBean item = datas.get(position);

            if (item.getEn() != null && item.getEn().length() > 0) {
                // The word is rendered as HTML. The example, antonym and synonym below are too,
                // while homonym, collocation, difference, note and forms are set as plain text.
                textViewTag.textView1.setText(Html.fromHtml(item.getEn()));
                textViewTag.textView1.setVisibility(View.VISIBLE);
            } else textViewTag.textView1.setVisibility(View.GONE);


            if (item.getZh() != null && item.getZh().length() > 0) {
                textViewTag.textView2.setText(item.getZh());
                textViewTag.textView2.setVisibility(View.VISIBLE);
            } else textViewTag.textView2.setVisibility(View.GONE);

//            例句
            if (item.getExample() != null && item.getExample().length() > 0) {
                // The example string already holds <br>, &nbsp; and coloured underline tags from
                // the handler's replacements, so Html.fromHtml is what makes them display.
                textViewTag.textView3.setText(Html.fromHtml(item.getExample()));
                textViewTag.lj_ll.setVisibility(View.VISIBLE);
            } else textViewTag.lj_ll.setVisibility(View.GONE);

//            反义词
            if (item.getAntonym() != null && item.getAntonym().length() > 0) {
                textViewTag.fyc_tv.setText(Html.fromHtml(item.getAntonym()));
                textViewTag.fyc_ll.setVisibility(View.VISIBLE);
            } else textViewTag.fyc_ll.setVisibility(View.GONE);

//            同义词
            if (item.getSynonym() != null && item.getSynonym().length() > 0) {
                textViewTag.tyc_tv.setText(Html.fromHtml(item.getSynonym()));
                textViewTag.tyc_ll.setVisibility(View.VISIBLE);
            } else textViewTag.tyc_ll.setVisibility(View.GONE);
            //            同音词
            if (item.getHomonym() != null && item.getHomonym().length() > 0) {
                textViewTag.tyinc_tv.setText(item.getHomonym());
                textViewTag.tyinc_ll.setVisibility(View.VISIBLE);
            } else textViewTag.tyinc_ll.setVisibility(View.GONE);
//            搭配
            if (item.getCollocation() != null && item.getCollocation().length() > 0) {
                textViewTag.dp_tv.setText(item.getCollocation());
                textViewTag.dp_ll.setVisibility(View.VISIBLE);
            } else textViewTag.dp_ll.setVisibility(View.GONE);

//            比较
            if (item.getDifference() != null && item.getDifference().length() > 0) {
                textViewTag.bx_tv.setText(item.getDifference());
                textViewTag.bx_ll.setVisibility(View.VISIBLE);
            } else textViewTag.bx_ll.setVisibility(View.GONE);

//            提醒
            if (item.getNote() != null && item.getNote().length() > 0) {
                textViewTag.tz_tv.setText(item.getNote());
                textViewTag.tz_ll.setVisibility(View.VISIBLE);
            } else textViewTag.tz_ll.setVisibility(View.GONE);

//            词形变化
            if (item.forms != null && item.forms.length() > 0) {
                textViewTag.forms_tv.setText(item.forms);
                textViewTag.forms_ll.setVisibility(View.VISIBLE);
            } else textViewTag.forms_ll.setVisibility(View.GONE);


            // The extra label shows only for the exact string "1". Null or any other value hides
            // it.
            if (item.getXkb() != null&& item.getXkb().equals("1"))
                textViewTag.xkbdc_tv.setVisibility(View.VISIBLE);
            else  textViewTag.xkbdc_tv.setVisibility(View.GONE);

            // Four label variants: the star count depends on getZhongdian being "1", and the
            // longer text appears only while the selected group is group 0.
            if (item.getZhongdian() != null&& item.getZhongdian().equals("1")) {
                if(now_playing_p_index==0) textViewTag.textView4.setText(" ★★★(重点单词)");
                else textViewTag.textView4.setText(" ★★★");
            }
            else {
                if(now_playing_p_index==0) textViewTag.textView4.setText(" ★★(推荐学习单词)");
                else textViewTag.textView4.setText("★★");
            }


            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions.
            return position;
        }
    }

    @Override
    protected void initImmersionBar() {
        // Places the toolbar below the status bar. keyboardEnable lets the layout adjust when the
        // keyboard opens.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    /**
     * Plays the selected sentence. If its file is already loaded and prepared, it seeks to the
     * sentence's trackstart and starts. Otherwise it loads the file, from the local cache when it
     * exists or else from the proxied URL, prepares it asynchronously and starts in onPrepared.
     * Sentences sharing one file therefore reuse the loaded source.
     */
    private void playSentenceAduio(MediaPlayer mediaPlayer) {
        try {

            // No selection yet: it falls back to the first sentence of the first group and reloads
            // current_datalist to match.
            if (now_playing_p_index <= -1 || now_playing_index <= -1) {
                now_playing_p_index = 0;
                current_datalist = kewensections.get(0).getDatalist();
                now_playing_index = 0;
            }

            // HeartTimer starts on the first playback and then reschedules itself. The null check
            // keeps a second copy from being posted.
            if (m_videoTimer == null) {
                m_videoTimer = new HeartTimer();//播放进度跟踪任务
                m_videoHandler.postDelayed(m_videoTimer, 0);
            }

            final KewenText4.SectionsBean.DatalistBean thisbean = current_datalist.get(now_playing_index);
            String audio_filename = thisbean.getAudio();
            if (now_playing_filename.equals(audio_filename)) {
                // The file is still preparing. Nothing is done here, because onPrepared will seek
                // to whichever sentence is selected once preparation finishes.
                if (!if_prepared) return;
                int curret_postion = (int) (thisbean.trackstart * 1000);
                if (curret_postion > 100)
                    mediaPlayer.seekTo(curret_postion);
                mediaPlayer.start();
                if_playing = true;
                bt1.setText("暂停播放");
            } else {
                // The name is recorded before the load. reset() also ends any earlier preparation,
                // so if_prepared goes false until the new onPrepared runs.
                now_playing_filename = audio_filename;

                mediaPlayer.reset();
                if_prepared = false;

//            优先从本地取

                String main_path = MyApplication.m_cachepath;
                // Cache name example: with m_CurBookid 7 and file "a.mp3", the path is the cache
                // directory followed by "7_a.mp3".
                String local_path = main_path + myuser.m_CurBookid + "_" + audio_filename;
                File file_tmp = new File(local_path);
                if (file_tmp.exists()) mediaPlayer.setDataSource(file_tmp.getPath());
                else {
                    String remote_path = thisbean.audiourl;
                    // Without a file name or a URL there is nothing to play. Clearing
                    // now_playing_filename makes the next call try this sentence again instead of
                    // waiting for a preparation that never comes.
                    if (!TextUtils.isEmpty(audio_filename) && !TextUtils.isEmpty(remote_path)) {
                        String voice_url = MyApplication.getProxy().getProxyUrl(remote_path + "&filename=" + audio_filename);
                        mediaPlayer.setDataSource(voice_url);
                    } else {
                        now_playing_filename = "";
                        return;
                    }
                }

                if (null != thisbean.getEn()) texttv.setText(thisbean.getEn());

                // onPrepared reads now_playing_index when preparation finishes, not the bean
                // captured here. If the selection changes while the file loads, playback starts at
                // the newly selected sentence.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if_prepared = true;
                        int curret_postion = (int) (current_datalist.get(now_playing_index).trackstart * 1000);
                        if (curret_postion > 100)
                            mp.seekTo(curret_postion);
                        mp.start();//开始播放
                        if_playing = true;
                        bt1.setText("暂停播放");
                    }
                });
                // Runs when the whole data source ends. The index is captured so the delayed
                // runnable can tell whether the selection changed during the time_jg gap.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        final int index = now_playing_index;
                        if (rd_ll.getVisibility() != View.VISIBLE) {
                            // Auto-advance happens only while the recording panel is hidden and
                            // playing was not paused during the pause between sentences.
                            // if_playing is checked both before and after the pause; after it,
                            // nothing advances if the user has meanwhile started a sentence.
                            if (now_playing_index < current_datalist.size() - 1) {
                                if (if_playing) {
                                    m_videoHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (if_playing && now_playing_index == index && !mp.isPlaying()) {
                                                // Repeats the same sentence until now_read_times
                                                // reaches read_times - 1, then moves to the next
                                                // one. With read_times 1 it always moves on at once.
                                                if (now_read_times < read_times - 1) {
                                                    now_read_times = now_read_times + 1;
                                                } else {
                                                    now_playing_index = now_playing_index + 1;
                                                    now_read_times = 0;
                                                }
                                                adapter.flashData();
                                                playSentenceAduio(mp);
                                            }
                                        }
                                    }, time_jg);
                                }
                            } else if (now_playing_index == current_datalist.size() - 1) {
                                // Last sentence: after the gap it either repeats the sentence or
                                // ends reading, returning the selection to sentence 0 so the next
                                // bt1 click restarts the section.
                                if (if_playing) {
                                    m_videoHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (if_playing && now_playing_index == index && !mp.isPlaying()) {
                                                if (now_read_times < read_times - 1) {
                                                    now_read_times = now_read_times + 1;
                                                    playSentenceAduio(mp);
                                                } else {
                                                    if_playing = false;
                                                    bt1.setText("朗读模式");
                                                    now_playing_index = 0;
                                                    adapter.flashData();
                                                }
                                            }
                                        }
                                    }, time_jg);
                                }


                            } else {
                                // Reached when the index lies beyond the list, so reading simply
                                // stops.
                                if_playing = false;
                                bt1.setText("朗读模式");
                            }
                        }
                    }
                });

            }
        } catch (IOException e) {
            // A failed setDataSource clears the loaded name, so the next call reloads the file
            // rather than taking the same-file path.
            e.printStackTrace();
            now_playing_filename = "";
        }
    }

    //      下面是跟踪播放进度、高亮当前句子的定时任务
    Handler m_videoHandler;
    /**
     * Null until the first playback and set back to null in onDestroy. playSentenceAduio uses this
     * null to decide whether to start the task.
     */
    HeartTimer m_videoTimer;

    /**
     * Polls mediaPlayer to keep the red highlight on the sentence being heard. In study mode or
     * with the recording panel open, it only reschedules itself every 200 ms.
     */
    private class HeartTimer implements Runnable {
        @Override
        public void run() {
            if (if_show_jiexi || rd_ll.getVisibility() == View.VISIBLE)
                m_videoHandler.postDelayed(this, 200);
            else {
                if (mediaPlayer.isPlaying()) {
                    // Moves the highlight when playback passes the next sentence's start within
                    // the same file. For example, a next trackstart of 8.2 s is 8200 ms, so a
                    // position of 8300 advances the index.
                    if (now_playing_index + 1 < current_datalist.size()) {
                        KewenText4.SectionsBean.DatalistBean thisbean = current_datalist.get(now_playing_index + 1);
                        int trackstart = (int) (thisbean.trackstart * 1000);
                        int current_postion = mediaPlayer.getCurrentPosition();
                        if (current_postion > trackstart && now_playing_filename.equals(thisbean.getAudio())) {
                            now_playing_index++;
                            adapter.flashData();
                        }
                    } else if (now_playing_index == current_datalist.size() - 1) {
                        // The last sentence has no following start, so its trackend is used
                        // instead. An end of 100 ms or less is ignored, and playback continues
                        // until the file completes.
                        KewenText4.SectionsBean.DatalistBean thisbean = current_datalist.get(now_playing_index);
                        int trackend = (int) (thisbean.trackend * 1000);
                        int current_postion = mediaPlayer.getCurrentPosition();
                        if (trackend > 100 && current_postion > trackend) {
                            mediaPlayer.pause();
                            if_playing = false;
                            bt1.setText("朗读模式");
                        }
                    }
                }

                // While reading is tracked, the progress check repeats every 100 ms.
                m_videoHandler.postDelayed(this, 100);//每0.1s检查一次播放进度
            }

        }
    }

    /**
     * Removing the callback stops the progress task's rescheduling. Reading is paused, both
     * players are released and any recording is stopped so nothing keeps running after the
     * screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (m_videoHandler != null && m_videoTimer != null) {
            m_videoHandler.removeCallbacks(m_videoTimer);//停止播放进度跟踪
            // Clearing all callbacks also drops any auto-advance runnable posted by the completion
            // listener, so none runs after the players are released.
            m_videoHandler.removeCallbacksAndMessages(null);
            m_videoTimer = null;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if_playing = false;
        }
        mediaPlayer.release();
        if (mPlayer != null) mPlayer.release();
        // resetRecording stops the timer and any active recorder and resets the record views.
        resetRecording();
    }
}
