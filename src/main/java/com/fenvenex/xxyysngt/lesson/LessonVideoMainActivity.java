package com.fenvenex.xxyysngt.lesson;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.DisplayUtil;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog2;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.MyGridView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

@ContentView(value = R.layout.activity_lesson_video_main)
public class LessonVideoMainActivity extends BaseActivity {

    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.title_tv2)
    TextView title_tv2;

    @ViewInject(R.id.left_iv)
    private ImageView left_iv;
    @ViewInject(R.id.right_iv)
    private ImageView right_iv;
    @ViewInject(R.id.video_view)
    MyVideoPlayer video_view;
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.play_ll)
    private LinearLayout play_ll;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.play_time)
    private TextView play_time;

    /**
     * Tabs 1 to 3 switch the lower area between the lesson list, info_tv and teacher_tv. Tab 4
     * opens the payment screen and is hidden when the book status is "1" or the user has
     * m_checkstatus.
     */
    @ViewInject(R.id.tab_tv1)
    private TextView tab_tv1;
    @ViewInject(R.id.tab_tv2)
    private TextView tab_tv2;
    @ViewInject(R.id.tab_tv3)
    private TextView tab_tv3;
    @ViewInject(R.id.tab_tv4)
    private TextView tab_tv4;
    @ViewInject(R.id.info_tv)
    private TextView info_tv;
    @ViewInject(R.id.teacher_tv)
    private TextView teacher_tv;
    @ViewInject(R.id.listview)
    ListView listview;
    /**
     * Tapping qp_tv opens LessonVideoMainHPActivity with the lesson and the last reported
     * position.
     */
    @ViewInject(R.id.qp_tv)
    private TextView qp_tv;

    /**
     * Type 1 panel: the question line, a second line shown only after answering, an optional pair
     * of image views swapped by tapping, the option list, and the prompt and note rows.
     */
    @ViewInject(R.id.ll_e1)
    private LinearLayout ll_e1;
    @ViewInject(R.id.tv1_e1)
    private TextView tv1_e1;
    @ViewInject(R.id.tv2_e1)
    private TextView tv2_e1;
    @ViewInject(R.id.iv_ll_e1)
    private LinearLayout iv_ll_e1;
    @ViewInject(R.id.iv_e1)
    private ImageView iv_e1;
    @ViewInject(R.id.iv2_e1)
    private ImageView iv2_e1;
    @ViewInject(R.id.listview_e1)
    private ListViewForScrollView listview_e1;
    @ViewInject(R.id.prompt_ll1)
    private LinearLayout prompt_ll1;
    @ViewInject(R.id.prompt_tv1)
    private TextView prompt_tv1;
    @ViewInject(R.id.note_ll1)
    private LinearLayout note_ll1;
    @ViewInject(R.id.note_tv1)
    private TextView note_tv1;

    /**
     * Type 2 panel: the sentence with its "_?_" blank, a second line hidden until a pick, an audio
     * button for the exercise media, and the image grid the answer is picked from.
     */
    @ViewInject(R.id.ll_e2)
    private LinearLayout ll_e2;
    @ViewInject(R.id.tv2_e2)
    private TextView tv2_e2;
    @ViewInject(R.id.tv3_e2)
    private TextView tv3_e2;
    @ViewInject(R.id.iv_ll_e2)
    private LinearLayout iv_ll_e2;
    @ViewInject(R.id.play_iv_e2)
    private ImageView play_iv_e2;
    @ViewInject(R.id.gridView_e2)
    private GridView gridView2;
    @ViewInject(R.id.prompt_ll2)
    private LinearLayout prompt_ll2;
    @ViewInject(R.id.prompt_tv2)
    private TextView prompt_tv2;
    @ViewInject(R.id.note_ll2)
    private LinearLayout note_ll2;
    @ViewInject(R.id.note_tv2)
    private TextView note_tv2;

    /**
     * Type 3 panel: iflowlayout_e3 holds one blank per expected word and flowlayout_e3 holds one
     * button per distinct word. The clear and hint buttons act on these.
     */
    @ViewInject(R.id.ll_e3)
    private LinearLayout ll_e3;
    @ViewInject(R.id.iflowlayout_e3)
    private FlowLayout iflowlayout_e3;
    @ViewInject(R.id.flowlayout_e3)
    private FlowLayout flowlayout_e3;
    @ViewInject(R.id.zh_tv_e3)
    private TextView zh_tv_e3;
    @ViewInject(R.id.clear_bt_e3)
    private Button clear_bt_e3;
    @ViewInject(R.id.word_ts_bt_e3)
    private Button word_ts_bt_e3;
    @ViewInject(R.id.tish_tv_e3)
    private TextView tish_tv_e3;
    @ViewInject(R.id.prompt_ll3)
    private LinearLayout prompt_ll3;
    @ViewInject(R.id.prompt_tv3)
    private TextView prompt_tv3;
    @ViewInject(R.id.note_ll3)
    private LinearLayout note_ll3;
    @ViewInject(R.id.note_tv3)
    private TextView note_tv3;

    /**
     * Type 4 panel. It is built like type 1, but the question line is HTML and an audio button
     * takes the place of the images.
     */
    @ViewInject(R.id.ll_e4)
    private LinearLayout ll_e4;
    @ViewInject(R.id.tv1_e4)
    private TextView tv1_e4;
    @ViewInject(R.id.tv2_e4)
    private TextView tv2_e4;
    @ViewInject(R.id.iv_ll_e4)
    private LinearLayout iv_ll_e4;
    @ViewInject(R.id.play_iv_e4)
    private ImageView play_iv_e4;
    @ViewInject(R.id.listview_e4)
    private ListViewForScrollView listview_e4;
    @ViewInject(R.id.prompt_ll4)
    private LinearLayout prompt_ll4;
    @ViewInject(R.id.prompt_tv4)
    private TextView prompt_tv4;
    @ViewInject(R.id.note_ll4)
    private LinearLayout note_ll4;
    @ViewInject(R.id.note_tv4)
    private TextView note_tv4;

    /**
     * Type 5 panel: a word bank in flowlayout_e5 whose words are dragged onto the sentence rows of
     * listview_e5, with reset and submit buttons.
     */
    @ViewInject(R.id.scrollView_e5)
    private ScrollView scrollView_e5;
    @ViewInject(R.id.flowlayout_e5)
    private FlowLayout flowlayout_e5;
    @ViewInject(R.id.listview_e5)
    private ListViewForScrollView listview_e5;
    @ViewInject(R.id.rt_bt_e5)
    private Button rt_bt_e5;
    @ViewInject(R.id.sb_bt_e5)
    private Button sb_bt_e5;
    @ViewInject(R.id.prompt_ll5)
    private LinearLayout prompt_ll5;
    @ViewInject(R.id.prompt_tv5)
    private TextView prompt_tv5;
    @ViewInject(R.id.note_ll5)
    private LinearLayout note_ll5;
    @ViewInject(R.id.note_tv5)
    private TextView note_tv5;

    /**
     * Type 6 panel: the same kind of word bank, whose words are dropped onto image cells in
     * gridView_e6.
     */
    @ViewInject(R.id.scrollView_e6)
    private ScrollView scrollView_e6;
    @ViewInject(R.id.flowlayout_e6)
    private FlowLayout flowlayout_e6;
    @ViewInject(R.id.gridView_e6)
    private MyGridView gridView_e6;
    @ViewInject(R.id.rt_bt_e6)
    private Button rt_bt_e6;
    @ViewInject(R.id.sb_bt_e6)
    private Button sb_bt_e6;
    @ViewInject(R.id.prompt_ll6)
    private LinearLayout prompt_ll6;
    @ViewInject(R.id.prompt_tv6)
    private TextView prompt_tv6;
    @ViewInject(R.id.note_ll6)
    private LinearLayout note_ll6;
    @ViewInject(R.id.note_tv6)
    private TextView note_tv6;

    /**
     * continue_rl is shown together with every exercise panel. For the 1.5 s before a panel
     * appears, lxll_iv is the only one shown of img_play_ll, lxll_iv and the video.
     */
    @ViewInject(R.id.continue_rl)
    private RelativeLayout continue_rl;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.img_play_ll)
    private LinearLayout img_play_ll;
    @ViewInject(R.id.lxll_iv)
    private ImageView lxll_iv;

    /**
     * A fixed 120 dp square, stretched to fit, with the launcher icon on failure. Every exercise
     * image and grid cell uses it.
     */
    ImageOptions imageOptions;
    /**
     * Passed on unchanged to the next lesson screen when a list row is opened.
     */
    private String p_index;
    /**
     * The lesson on screen, parsed from the "lesson" extra. The list adapter colors the row whose
     * id matches it.
     */
    private Lesson lesson;
    /**
     * Sibling lessons from the "lessons" extra. The list adapter is set only when this holds at
     * least one lesson.
     */
    private ArrayList<Lesson> lessonArrayList;
    /**
     * Built by exersHandler in the order of the reply. The trigger scan in init checks each row
     * only against the next one, so it treats this list as sorted by ascending time_start.
     */
    List<LessonExercise> lessonExerciseList;
    /**
     * Index of the last exercise that was triggered, or -1 before any. The time callback scans
     * only the rows after it, and every seek resets it so the scan starts over.
     */
    private int current_index;
    /**
     * Position in milliseconds where the video stopped for the current exercise. continue_bt seeks
     * back to it before resuming.
     */
    private int pause_position;

    /**
     * Type 1 answered flag. The first option tap sets it, which locks further taps and switches
     * the adapter to showing right and wrong marks.
     */
    private Boolean if_submitted1 = false;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    /**
     * Option rows for the type 1 or type 4 list, whichever was built last. Each row knows whether
     * it is the answer.
     */
    private ArrayList<DataObj> dataObjs;
    /**
     * The exercise on screen. Click handlers read its media, note and answer, so every
     * initExerciseN sets it first.
     */
    private LessonExercise nowexercise;
    /**
     * Held in a field so that the row click handlers can redraw the whole list after a pick.
     */
    private ListViewAdapter1 listViewAdpater1;
    /**
     * The type 6 bank button being dragged. The drop handler hides it once its word lands in a
     * cell.
     */
    private TextView nowDragTextView_e6;
    private ListViewAdapter4 listViewAdpater4;

    /**
     * Expected words of the type 3 exercise in order, one per blank.
     */
    private String[] options_e3;
    /**
     * One flag per type 3 blank, true while the blank holds a word. The word buttons fill the
     * first blank whose flag is false.
     */
    private List<Boolean> ifWriteList_e3;
    /**
     * The type 3 answer with its "^" separators turned into spaces. The hint button shows it for
     * three seconds.
     */
    private String tishi_e3;

    /**
     * The type 5 bank button being dragged. The drop handler hides it once its word is placed in a
     * sentence.
     */
    private TextView nowDragTextView_e5;
    /**
     * One Dragobj per type 5 sentence. There are as many bank words as sentences, so rt_bt_e5 can
     * walk both lists with one index.
     */
    private ArrayList<Dragobj> dragobjs_e5;
    private ListViewAdapter5 listViewAdapter5;
    /**
     * Set by a complete submit and cleared by reset or by a new exercise. While it is true, the
     * adapter shows graded rows and further submits are ignored.
     */
    private boolean if_submitted_e5 = false;
    private ArrayList<Dragobj> dragobjs_e6;
    private boolean if_submitted_e6 = false;
    private GridImgAdapter6 gridImgAdapter6;
    /**
     * Zero-based grid index of the correct image, taken from the part of the answer before "^". It
     * stays -1 when the answer is empty.
     */
    private int answer_index_e2;
    /**
     * The word from the answer after "^". It replaces the "_?_" blank once an image is picked.
     */
    private String answer_word_e2;
    /**
     * Grid index the user picked, -1 until the first pick. Only the first pick counts.
     */
    private int user_answer_e2;

    /**
     * Type 4 answered flag. initExercise4 sets it to false before it creates the adapter that
     * reads it.
     */
    private Boolean if_submitted_e4;
    /**
     * Static, so one player serves every exercise clip. playAudio resets it before each new
     * source, and onDestroy releases it.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Whether the video was playing at the last onPause, or the screen left for full screen; null
     * until this screen first pauses, as lesson_position then holds another screen's position.
     */
    private Boolean playing_at_pause;
    /**
     * Set by qp_tv, so playback goes on when the user comes back from full screen.
     */
    private boolean to_full_screen;
    /**
     * Type of the panel on screen, a string from "1" to "6". The starting value "0" matches no
     * panel in hideExercisePanel.
     */
    private String now_ex_type = "0";
    /**
     * Last position in milliseconds reported by the player, -1 until the first report. It is sent
     * to the full-screen screen.
     */
    private int nowstime = -1;
    /**
     * Set once playback passes three minutes, whether or not the dialog was shown. This limits the
     * purchase dialog to one showing per screen instance.
     */
    private boolean if_show_zf = false;
    /**
     * Read once when the activity is built. Its m_CurBookid is part of the cache file name, and
     * m_checkstatus lifts the free-time limit and the row locks.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("重点提炼");
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        // Reads three string extras: "lesson" (one Lesson as JSON), "lessons" (the sibling list as
        // a JSON array) and "p_index".
        Bundle bundle = getIntent().getExtras();
        String lessonStr = bundle.getString("lesson");
        String s_lessonArrayList = bundle.getString("lessons");
        p_index = bundle.getString("p_index");
        // Without a lesson, the screen keeps its default title and never asks for exercises, so no
        // media is loaded and nothing plays.
        if (lessonStr == null || lessonStr.equals("")) {
            ToastMaker.showLongToast("数据错误！");
            return;
        }
        lesson = JSON.parseObject(lessonStr, Lesson.class);
        lessonArrayList = (ArrayList<Lesson>) JSON.parseArray(s_lessonArrayList, Lesson.class);
        if (lesson == null) {
            ToastMaker.showLongToast("数据错误！");
            return;
        }
        // The title and subtitle keep their default text when the lesson's are empty.
        if (!TextUtils.isEmpty(lesson.getTitle())) {
            title_tv.setText(lesson.getTitle());
        }
        if (!TextUtils.isEmpty(lesson.getSubtitle())) {
            title_tv2.setText(lesson.getSubtitle());
        }

        // The reply arrives on exersHandler. Everything after this, including the media download
        // and playback, starts from there.
        AsyncHttpPost.getInstance(exersHandler).gh_slideexer(lesson.getId());

        // tab_tv4 leads only to payment, so it is hidden when the book status is "1" or the user
        // has m_checkstatus.
        if (SharedUtils.getBookStatus(this).equals("1") || myuser.m_checkstatus) {
            tab_tv4.setVisibility(View.GONE);
        }
    }

    /**
     * Tied to the main looper so that it can touch views when the exercise reply is posted.
     */
    Handler exersHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Only message code 158 carries the exercise rows. Any other code ends in an error
                // toast, and then the media is never loaded.
                if (msg.what == 158) {
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    if (jsonArray != null) {
                        // Each row is a JSON array read by position: 0 id, 1 start time in
                        // seconds, 2 type, 3 question, 4 items, 5 item URLs, 6 answer, 7 media
                        // file name, 8 media URL, 10 note, 11 prompt. Missing entries fall back to
                        // 0 or an empty string.
                        lessonExerciseList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            LessonExercise lessonExercise = new LessonExercise();
                            JSONArray jsonArray1 = jsonArray.optJSONArray(i);
                            int id = jsonArray1.optInt(0, 0);
                            String timeStart = jsonArray1.optString(1, "");
                            int type = jsonArray1.optInt(2, 0);
                            String question = jsonArray1.optString(3, "");
                            String items = jsonArray1.optString(4, "");
                            String itemurls = jsonArray1.optString(5, "");
                            String answer = jsonArray1.optString(6, "");
                            String media = jsonArray1.optString(7, "");
                            String mediaurl = jsonArray1.optString(8, "");
                            jsonArray1.optString(9, "");
                            String note = jsonArray1.optString(10, "");
                            String prompt = jsonArray1.optString(11, "");
                            // Type 4 turns red font tags into "@" and "$" markers in items and
                            // note, and "&nbsp;" in the note into "#". The transformed note is
                            // appended after "^", so initExercise4 finds it as the second part of
                            // the question.
                            if (type == 4) {
                                items = items.replace("<font color=\"red\">", "@").replace("</font>", "$");
                                question += ("^" + note.replace("<font color=\"red\">", "@").replace("</font>", "$").replace("&nbsp;", "#"));
                            } else if (type == 5) {
                                // Type 5 items are separated by "##". They become "\r\n" here, so
                                // initExercise5 can split them the same way the other types are
                                // split.
                                items = items.replace("##", "\r\n");
                            }
                            // The id and type are stored as strings, so now_ex_type and
                            // hideExercisePanel compare against "1" to "6".
                            lessonExercise.setId(String.valueOf(id));
                            lessonExercise.setLesson_id(lesson.getId());
                            lessonExercise.setTime_start(timeStart);
                            // time_end is fixed to "0". Only time_start decides when the exercise
                            // appears.
                            lessonExercise.setTime_end("0");
                            lessonExercise.setType(String.valueOf(type));
                            lessonExercise.setQuestion(question);
                            lessonExercise.setItems(items);
                            lessonExercise.setAnswer(answer);
                            lessonExercise.setMedia(media);
                            lessonExercise.setPrompt(prompt);
                            lessonExercise.setNote(note);
                            lessonExercise.mediaurl = mediaurl;
                            lessonExercise.itemurls = itemurls;
                            lessonExerciseList.add(lessonExercise);
                        }
                    }
                    // This runs even when the array is null, so the video still loads without
                    // exercises from this reply.
                    initDownLoadData();
                } else {
                    ToastMaker.showShortToast("获取习题信息出错！");
                }
            }
        }
    };

    /**
     * Runs once the media file is in the cache, or its download failed (then it is streamed). It
     * closes the wait dialog from initDownLoadData, wires the player callbacks and starts playback.
     */
    private void init() {
        // dialog is the wait dialog opened by initDownLoadData. init is reached only from that
        // method and from the download callbacks it starts.
        dialog.dismiss();
        // No exercise has been passed yet, so the scan begins at row 0.
        current_index = -1;
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        video_view.setSkbProgress(seekBar);
        video_view.setTimeView(play_time);
        // When the video ends, only the play icon changes. current_index is left as it is.
        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                play_iv.setImageResource(R.mipmap.role_play0);
            }
        });
        video_view.setOnMediaPlayTimeUpdater(new MyVideoPlayer.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int current, int total) {
                // current is treated as milliseconds: it is compared with 3 * 60 * 1000 and with
                // start times multiplied by 1000.
                nowstime = current;
                // The free-time gate. Past three minutes, for a book whose status isn't "1" and a
                // user without m_checkstatus, playback pauses and the purchase dialog shows;
                // if_show_zf keeps it from showing again.
                if (current > 3 * 60 * 1000) {
                    if (!SharedUtils.getBookStatus(LessonVideoMainActivity.this).equals("1") && !myuser.m_checkstatus) {
                        if (!if_show_zf) {
                            if (video_view.isPlaying()) {
                                video_view.pause();
                                play_iv.setImageResource(R.mipmap.role_play0);
                            }
                            // The default book is read back from SharedUtils as JSON each time the
                            // dialog is built, and its sale_price sets the amount shown.
                            Book defaultbook = JSON.parseObject(SharedUtils.getBook(LessonVideoMainActivity.this), Book.class);
                            // The price is sale_price read as a whole number of hundredths. 1999
                            // gives "19" + "." + "" + "99" = "19.99", and 1905 gives "19.05"
                            // because a remainder under 10 gets a leading "0". A sale_price that
                            // isn't a number makes parseInt throw.
                            BaseDialog2.getDialog(LessonVideoMainActivity.this, "",
                                    "您可以继续体验本免费单元",
                                    "或 使用本册书所有课程内容，只需支付",
                                    Integer.parseInt(defaultbook.getSale_price()) / 100 + "." + (Integer.parseInt(defaultbook.getSale_price()) % 100 < 10 ? "0" : "") + (Integer.parseInt(defaultbook.getSale_price()) % 100),
                                    null,
                                    "前往支付",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                                            startActivity(intent);
                                        }
                                    },
                                    "继续体验",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                        }
                    }
                    if_show_zf = true;
                }
                // Finds the exercise whose time window holds the current position. Row i matches
                // when current is past its start and, unless i is the last row, before the next
                // row's start. With starts at 10, 25 and 40 s, current_index -1 and current 26000
                // ms, row 0 fails because 26000 is not below 25000, row 1 matches, and row 0 is
                // never shown in this pass.
                for (int i = current_index + 1; i < lessonExerciseList.size(); i++) {
                    Boolean if_sx = current > (Double.parseDouble(lessonExerciseList.get(i).getTime_start()) * 1000);
                    if (if_sx && (i == lessonExerciseList.size() - 1 || current < (Double.parseDouble(lessonExerciseList.get(i + 1).getTime_start()) * 1000))) {
                        current_index = i;
                        // Recorded so that continue_bt can return here. The video pauses at once,
                        // but the panel waits.
                        pause_position = current;
                        video_view.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                        // For 1.5 s, lxll_iv alone stands in for the video and its play bar.
                        img_play_ll.setVisibility(View.GONE);
                        lxll_iv.setVisibility(View.VISIBLE);
                        video_view.setVisibility(View.GONE);
                        int finalI = i;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lxll_iv.setVisibility(View.GONE);
                                img_play_ll.setVisibility(View.VISIBLE);
                                video_view.setVisibility(View.VISIBLE);
                                // The views hidden above come back in every case. If the user has
                                // resumed playback, or a seek has changed current_index since the
                                // pause, the panel is dropped.
                                if (video_view.isPlaying() || current_index != finalI) {
                                    return;
                                }
                                // The play bar gives way to the panel; hideExercisePanel brings it
                                // back.
                                play_ll.setVisibility(View.GONE);
                                LessonExercise exercise = lessonExerciseList.get(finalI);
                                now_ex_type = exercise.getType();
                                // Each type fills its own panel before making it visible. Any
                                // other type shows only the continue bar.
                                if (now_ex_type.equals("1")) {
                                    initExercise1(exercise);
                                    ll_e1.setVisibility(View.VISIBLE);
                                } else if (now_ex_type.equals("2")) {
                                    initExercise2(exercise);
                                    ll_e2.setVisibility(View.VISIBLE);
                                } else if (now_ex_type.equals("3")) {
                                    initExercise3(exercise);
                                    ll_e3.setVisibility(View.VISIBLE);
                                } else if (now_ex_type.equals("4")) {
                                    initExercise4(exercise);
                                    ll_e4.setVisibility(View.VISIBLE);
                                } else if (now_ex_type.equals("5")) {
                                    initExercise5(exercise);
                                    scrollView_e5.setVisibility(View.VISIBLE);
                                } else if (now_ex_type.equals("6")) {
                                    initExercise6(exercise);
                                    scrollView_e6.setVisibility(View.VISIBLE);
                                }
                                continue_rl.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                        // Only one exercise is triggered per time update.
                        break;
                    }
                }
            }
        });


        // The lesson list tab is selected by default only when there are sibling lessons to show.
        if (lessonArrayList != null && lessonArrayList.size() > 0) {
            ListViewAdapter listViewAdapter = new ListViewAdapter(getBaseContext(), lessonArrayList);
            listview.setAdapter(listViewAdapter);
            tab_tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        if (lesson.getSummary() != null && !lesson.getSummary().equals("")) {
            info_tv.setText(lesson.getSummary());
        }
        if (lesson.getTeacher() != null && !lesson.getTeacher().equals("")) {
            teacher_tv.setText(lesson.getTeacher());
        }
        // This is the same path that initDownLoadData checked, so a finished download plays from
        // disk. Otherwise the lesson URL, with the file name appended, goes through
        // MyApplication's proxy.
        File file = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
        if (file.exists()) {
            video_view.playUrl(file.getPath());
        } else {
            String proxyUrl = MyApplication.getProxy().getProxyUrl(lesson.audiourl + "&filename=" + lesson.getAudio());
            video_view.playUrl(proxyUrl);
        }
        // icon_play marks the playing state; role_play0 is set wherever playback stops.
        play_iv.setImageResource(R.mipmap.icon_play);
    }

    /**
     * Shows the wait dialog that init dismisses. init runs at once when the file is already
     * cached, otherwise after the download ends (on an error init streams the file).
     */
    private void initDownLoadData() {
        // The reply can arrive after the user has left. In that case no dialog is opened and
        // nothing loads.
        if (isDestroyed()) {
            return;
        }
        dialog = showWaitDialog("数据加载中...", false, null);
        // The cache name joins the current book id and the lesson's audio file name with "_", so
        // the same file name under two books gives two files.
        String cacheVideoPath = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio();
        File file = new File(cacheVideoPath);
        if (file.exists()) {
            init();
        } else {
            downloadFile2(lesson.audiourl, cacheVideoPath);
        }
    }

    /**
     * Static, so downloads from every instance of this screen share one executor.
     */
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);

    /**
     * Saves downloadUrl to setSaveFilePath, then calls init on success and on error alike. The
     * cancel, wait, start and progress callbacks do nothing.
     */
    private void downloadFile2(String downloadUrl, String setSaveFilePath) {
        RequestParams entity = new RequestParams(downloadUrl);
        entity.setSaveFilePath(setSaveFilePath);
        Log.e("setSaveFilePath", "onSuccess==" + setSaveFilePath);
        entity.setCancelFast(true);
        // With auto rename off, the file lands exactly at the path init checks. Auto resume lets a
        // partial file continue from where it stopped.
        entity.setAutoRename(false);
        entity.setAutoResume(true);
        entity.setExecutor(DOWNLOAD_EXECUTOR);
        x.http().get(entity, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File file) {
                // init also runs on an error, and then streams the file from its URL.
                init();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                init();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The back area closes the screen. onPause and onDestroy then save the position and
        // release the audio player.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the first image hides it and shows iv2_e1 with the exercise media. Tapping
        // iv2_e1 swaps back.
        iv_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                iv2_e1.setVisibility(View.VISIBLE);
                String proxyUrl = MyApplication.getProxy()
                        .getProxyUrl(nowexercise.mediaurl + "&filename=" + nowexercise.getMedia());
                x.image().bind(iv2_e1, proxyUrl, imageOptions, null);
            }
        });
        iv2_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                iv_e1.setVisibility(View.VISIBLE);
            }
        });

        // Resuming needs a position past 1 ms, so the button does nothing before playback has
        // begun. Resuming here also closes any open panel, without seeking back to pause_position.
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (video_view.isPlaying()) {
                    video_view.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                } else {
                    if (video_view.getCurrentPosition() > 1) {
                        video_view.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                        hideExercisePanel();
                    }
                }
            }
        });

        // Unlike play_iv, this seeks to pause_position before starting. current_index stays, so
        // the same exercise does not trigger again. A tap while the video plays does nothing.
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!video_view.isPlaying()) {
                    video_view.seekTo(pause_position);
                    video_view.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                    hideExercisePanel();
                }
            }
        });

        // Jumps back a tenth of the duration: at 300000 ms of a 600000 ms video it seeks to
        // 240000. Resetting current_index lets the scan find the exercise whose window holds the
        // new position, so that exercise can open again on the next time update.
        left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_index = -1;
                video_view.seekTo(video_view.getCurrentPosition() - video_view.getDuration() / 10);
                hideExercisePanel();
                if (!video_view.isPlaying()) {
                    video_view.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }
        });
        // Works like left_iv but jumps a tenth of the duration forward.
        right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_index = -1;
                video_view.seekTo(video_view.getCurrentPosition() + video_view.getDuration() / 10);
                hideExercisePanel();
                if (!video_view.isPlaying()) {
                    video_view.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }
        });

        // Plays the exercise audio on the shared mediaPlayer. play_iv_e2 shows the playing icon
        // until the clip ends.
        iv_ll_e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String proxyUrl = MyApplication.getProxy()
                        .getProxyUrl(nowexercise.mediaurl + "&filename=" + nowexercise.getMedia());
                playAudio(proxyUrl, play_iv_e2);
            }
        });

        // Empties every type 3 blank and clears its flag, so words can be placed again. It relies
        // on initExercise3 having built the blanks.
        clear_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < options_e3.length; i++) {
                    ifWriteList_e3.set(i, false);
                    TextView textView = (TextView) iflowlayout_e3.getChildAt(i);
                    textView.setText("  ");
                    textView.setTextColor(Color.parseColor("#4c8e2b"));
                }

            }
        });
        // Shows the answer words under the blanks and hides them again three seconds later.
        word_ts_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tish_tv_e3.setVisibility(View.VISIBLE);
                tish_tv_e3.setText(tishi_e3);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tish_tv_e3.setVisibility(View.GONE);
                    }
                }, 3000);

            }
        });

        iv_ll_e4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String proxyUrl = MyApplication.getProxy()
                        .getProxyUrl(nowexercise.mediaurl + "&filename=" + nowexercise.getMedia());
                playAudio(proxyUrl, play_iv_e4);
            }
        });

        // Puts every bank word back and clears every placed word. The loop indexes dragobjs_e5 by
        // bank position, which works because initExercise5 makes one bank word per sentence.
        rt_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if_submitted_e5 = false;
                for (int j = 0; j < flowlayout_e5.getChildCount(); j++) {
                    flowlayout_e5.getChildAt(j).setVisibility(View.VISIBLE);
                    dragobjs_e5.get(j).setS2("");
                    listViewAdapter5.notifyDataSetChanged();
                }
            }
        });
        // Grades only when every sentence holds a word. A row is right when its placed word equals
        // its trimmed expected answer, and all rows must be right for the success sound. The
        // result shows once; later taps return until rt_bt_e5 clears the flag.
        sb_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (if_submitted_e5) {
                    return;
                }
                boolean is_writen = true;
                for (int k = 0; k < dragobjs_e5.size(); k++) {
                    if (dragobjs_e5.get(k).getS2().equals("")) {
                        is_writen = false;
                    }
                }
                if (is_writen) {
                    if_submitted_e5 = true;
                    boolean is_correct = true;
                    for (int i = 0; i < dragobjs_e5.size(); i++) {
                        if (!dragobjs_e5.get(i).getS2().equals(dragobjs_e5.get(i).getS3())) {
                            is_correct = false;
                            break;
                        }
                    }
                    if (is_correct) {
                        playRightAudio();
                    } else {
                        playErrorAudio();
                    }
                    // The redraw makes ListViewAdapter5 show the graded text, colors and answer
                    // lines.
                    listViewAdapter5.notifyDataSetChanged();
                } else {
                    ToastMaker.showShortToast("未作答完毕！");
                }

            }
        });

        // Reset for type 6, matching rt_bt_e5: bank words come back and every cell's placed word
        // is cleared.
        rt_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if_submitted_e6 = false;
                for (int j = 0; j < flowlayout_e6.getChildCount(); j++) {
                    flowlayout_e6.getChildAt(j).setVisibility(View.VISIBLE);
                    dragobjs_e6.get(j).setS2("");
                    gridImgAdapter6.notifyDataSetChanged();
                }
            }
        });
        // Grades type 6 the same way as type 5, but against the untrimmed expected words.
        sb_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (if_submitted_e6) {
                    return;
                }
                boolean is_writen = true;
                for (int k = 0; k < dragobjs_e6.size(); k++) {
                    if (dragobjs_e6.get(k).getS2().equals("")) {
                        is_writen = false;
                    }
                }
                if (is_writen) {
                    if_submitted_e6 = true;
                    boolean is_correct = true;
                    for (int i = 0; i < dragobjs_e6.size(); i++) {
                        if (!dragobjs_e6.get(i).getS2().equals(dragobjs_e6.get(i).getS3())) {
                            is_correct = false;
                            break;
                        }
                    }
                    if (is_correct) {
                        playRightAudio();
                    } else {
                        playErrorAudio();
                    }
                    gridImgAdapter6.notifyDataSetChanged();
                } else {
                    ToastMaker.showShortToast("未作答完毕！");
                }

            }
        });

        // Tabs 1 to 3 act as one group: the tapped tab takes the primary color and shows its view,
        // and the other two revert and hide theirs.
        tab_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab_tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
                listview.setVisibility(View.VISIBLE);
                tab_tv2.setTextColor(getResources().getColor(R.color.github_color));
                info_tv.setVisibility(View.GONE);
                tab_tv3.setTextColor(getResources().getColor(R.color.github_color));
                teacher_tv.setVisibility(View.GONE);
            }
        });
        tab_tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab_tv2.setTextColor(getResources().getColor(R.color.colorPrimary));
                info_tv.setVisibility(View.VISIBLE);
                tab_tv1.setTextColor(getResources().getColor(R.color.github_color));
                listview.setVisibility(View.GONE);
                tab_tv3.setTextColor(getResources().getColor(R.color.github_color));
                teacher_tv.setVisibility(View.GONE);
            }
        });
        tab_tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab_tv3.setTextColor(getResources().getColor(R.color.colorPrimary));
                teacher_tv.setVisibility(View.VISIBLE);
                tab_tv1.setTextColor(getResources().getColor(R.color.github_color));
                listview.setVisibility(View.GONE);
                tab_tv2.setTextColor(getResources().getColor(R.color.github_color));
                info_tv.setVisibility(View.GONE);
            }
        });

        // Opens the payment screen without pausing the video.
        tab_tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                startActivity(intent);
            }
        });

        // Pauses before leaving and sets to_full_screen, so that onPause records that playback
        // should go on after the return. nowstime is sent so the other screen can start at the
        // same point.
        qp_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (video_view.isPlaying()) {
                    video_view.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
                to_full_screen = true;
                Intent intent = new Intent(LessonVideoMainActivity.this, LessonVideoMainHPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("lesson", JSON.toJSONString(lesson));
                bundle.putInt("nowstime", nowstime);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    /**
     * Fills the type 1 panel: the question, optional images, one option row per item line, the
     * prompt and the note. The second question line and the note row stay hidden until an option
     * is tapped.
     */
    public void initExercise1(LessonExercise exercise) {
        nowexercise = exercise;
        note_ll1.setVisibility(View.GONE);
        tv2_e1.setVisibility(View.GONE);
        iv_ll_e1.setVisibility(View.GONE);
        iv_e1.setVisibility(View.VISIBLE);
        iv2_e1.setVisibility(View.GONE);
        // Clearing the flag here unlocks the option taps for the new exercise.
        if_submitted1 = false;
        if (exercise.getQuestion() != null) {
            // The question is split at "^": "A^B" fills both lines. "A^" splits to just ["A"]
            // because split drops trailing empty parts, and "A^B^C" gives three parts; in both of
            // these cases only the first part is kept and the second line is empty.
            if (exercise.getQuestion().contains("^")) {
                String[] in = exercise.getQuestion().split("\\^");
                if (in.length == 2) {
                    exercise.setQuestion_en(in[0]);
                    exercise.setQuestion_zh(in[1]);
                    tv1_e1.setText(exercise.getQuestion_en());
                    tv2_e1.setText(exercise.getQuestion_zh());
                } else if (in.length > 0) {
                    exercise.setQuestion_en(in[0]);
                    exercise.setQuestion_zh("");
                    tv1_e1.setText(exercise.getQuestion_en());
                    tv2_e1.setText(exercise.getQuestion_zh());
                }
            } else {
                tv1_e1.setText(exercise.getQuestion());
                tv2_e1.setText("");
            }
        }
        // Both image views are bound up front, so toggling between them needs no extra load.
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll_e1.setVisibility(View.VISIBLE);
            iv_e1.setVisibility(View.VISIBLE);
            String proxyUrl = MyApplication.getProxy()
                    .getProxyUrl(exercise.mediaurl + "&filename=" + exercise.getMedia());
            x.image().bind(iv_e1, proxyUrl, imageOptions, null);
            x.image().bind(iv2_e1, proxyUrl, imageOptions, null);
        }

        // Items are separated by "\r\n", and the answer is a zero-based index into them. With
        // items "cat\r\ndog\r\nfox" and answer "1", "dog" is marked correct. parseInt throws on an
        // answer that isn't a number.
        String[] items = exercise.getItems().split("\r\n");
        int answer = Integer.parseInt(exercise.getAnswer());
        if (items.length > 0) {
            dataObjs = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(items[i]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(i == answer);
                dataObjs.add(dataObj);
            }
            listViewAdpater1 = new ListViewAdapter1(this, dataObjs);
            listview_e1.setAdapter(listViewAdpater1);
        }

        // The prompt row shows only when there is a prompt. The note text is set now, but its row
        // waits for an answer.
        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv1.setText(exercise.getPrompt());
            prompt_ll1.setVisibility(View.VISIBLE);
        } else {
            prompt_ll1.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv1.setText(exercise.getNote());
        }


    }

    /**
     * One option row: its text, whether the user picked it, and whether it is the answer.
     */
    private static class DataObj {
        private String item_;
        private Boolean if_select;
        private Boolean if_answer;

        public String getItem_() {
            return item_;
        }

        public void setItem_(String item_) {
            this.item_ = item_;
        }

        public Boolean getIf_select() {
            return if_select;
        }

        public void setIf_select(Boolean if_select) {
            this.if_select = if_select;
        }

        public Boolean getIf_answer() {
            return if_answer;
        }

        public void setIf_answer(Boolean if_answer) {
            this.if_answer = if_answer;
        }
    }

    /**
     * Option list for type 1. It uses the word_option_item row with a holder that caches the text
     * and mark views.
     */
    private class ListViewAdapter1 extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter1(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TextViewTag1 textViewTag1;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_option_item, viewGroup, false);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                textViewTag1 = new TextViewTag1(textView, imageView);
                view.setTag(textViewTag1);
            } else {
                textViewTag1 = (TextViewTag1) view.getTag();
            }

            DataObj dataObj = datas.get(i);
            textViewTag1.textView.setText(dataObj.getItem_());
            // After an answer, a picked row shows right or wrong, an unpicked correct row shows
            // right, and every other row hides its mark. A wrong pick therefore shows two marks,
            // the error and the right answer.
            if (if_submitted1) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        textViewTag1.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        textViewTag1.imageView.setImageResource(R.mipmap.error);
                    }
                    textViewTag1.imageView.setVisibility(View.VISIBLE);
                } else if (dataObj.getIf_answer()) {
                    textViewTag1.imageView.setImageResource(R.mipmap.correct);
                    textViewTag1.imageView.setVisibility(View.VISIBLE);
                } else {
                    textViewTag1.imageView.setVisibility(View.INVISIBLE);
                }
            }
            // The listener is bound again on each getView, so it captures this row's DataObj.
            textViewTag1.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first tap counts. It records the pick, redraws the list with marks,
                    // reveals the second question line, plays the matching sound and opens the
                    // note if there is one.
                    if (!if_submitted1) {
                        dataObj.setIf_select(true);
                        if_submitted1 = true;
                        listViewAdpater1.notifyDataSetChanged();
                        tv2_e1.setVisibility(View.VISIBLE);
                        if (dataObj.getIf_answer()) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                            note_ll1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Row holder for the type 1 list, caching the option text and mark views.
     */
    private static class TextViewTag1 {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag1(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }

    }

    /**
     * Fills the type 2 panel: a sentence with a blank, an optional audio button, and a grid of
     * images from which one is picked. The marks, the filled-in word and the second line appear
     * only after the pick.
     */
    public void initExercise2(LessonExercise exercise) {
        nowexercise = exercise;
        note_ll2.setVisibility(View.GONE);
        tv3_e2.setVisibility(View.GONE);
        iv_ll_e2.setVisibility(View.GONE);
        // The resets run before the adapter is built, so its first draw shows no marks.
        answer_index_e2 = -1;
        answer_word_e2 = "";
        user_answer_e2 = -1;
        String[] in = exercise.getQuestion().split("\\^");
        exercise.setQuestion_en(in[0]);
        if (exercise.getQuestion_en().contains("___")) {
            exercise.setQuestion_en(exercise.getQuestion_en().replace("___", "_?_"));
        }
        // The second line is replaced only when the question has a part after "^".
        if (in.length >= 2) {
            exercise.setQuestion_zh(in[1]);
        }
        // The answer is read as "index^word": "2^apple" makes cell 2 correct and fills the blank
        // with "apple".
        if (exercise.getAnswer() != null && !exercise.getAnswer().equals("")) {
            answer_index_e2 = Integer.parseInt(exercise.getAnswer().split("\\^")[0]);
            answer_word_e2 = exercise.getAnswer().split("\\^")[1];
        }
        tv2_e2.setText(exercise.getQuestion_en());
        if (exercise.getQuestion_zh() != null) {
            tv3_e2.setText(exercise.getQuestion_zh());
        } else {
            tv3_e2.setText("");
        }
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll_e2.setVisibility(View.VISIBLE);
        }
        // Item lines are image file names and itemurls lines are their URLs, matched by position.
        // The grid has one cell per item line.
        ArrayList<String> sls = new ArrayList<>();
        ArrayList<String> sdataurls = new ArrayList<>();
        if (!TextUtils.isEmpty(exercise.itemurls)) {
            Collections.addAll(sdataurls, exercise.itemurls.split("\r\n"));
        }

        if (!TextUtils.isEmpty(exercise.getItems())) {
            Collections.addAll(sls, exercise.getItems().split("\r\n"));
        }
        GridImgAdapter gridImgAdapter = new GridImgAdapter(this, sls, sdataurls);
        gridView2.setAdapter(gridImgAdapter);

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv2.setText(exercise.getPrompt());
            prompt_ll2.setVisibility(View.VISIBLE);
        } else {
            prompt_ll2.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv2.setText(exercise.getNote());
        }

    }

    /**
     * Image grid for type 2. dataurls needs an entry for each item index, since getView reads both
     * lists at the same position.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<String> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter(Context context, ArrayList<String> datas, ArrayList<String> dataurls) {
            super(context, datas);
            this.dataurls = dataurls;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ImgViewTag imgViewTag;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_ex2_grid_item, viewGroup, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                imgViewTag = new ImgViewTag(imageView);
                view.setTag(imgViewTag);
            } else {
                imgViewTag = (ImgViewTag) view.getTag();
            }
            String proxyUrl = MyApplication.getProxy()
                    .getProxyUrl(dataurls.get(i) + "&filename=" + datas.get(i));
            x.image().bind(imgViewTag.imageView, proxyUrl, imageOptions, null);
            // Coloring after a pick: the picked cell takes the correct color if it is right and
            // the wrong color otherwise, and the correct cell takes the correct color in both
            // cases. With answer 2 and pick 0, cell 0 takes the wrong color and cell 2 the correct
            // one.
            if (user_answer_e2 != -1 && i == user_answer_e2 && i == answer_index_e2) {
                view.setBackgroundColor(Color.parseColor("#008000"));
            }
            if (user_answer_e2 != -1 && i == user_answer_e2 && user_answer_e2 != answer_index_e2) {
                view.setBackgroundColor(Color.parseColor("#d83b36"));
            }
            if (user_answer_e2 != -1 && i == answer_index_e2) {
                view.setBackgroundColor(Color.parseColor("#008000"));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first pick is taken, and it is also stored on the exercise as text.
                    if (user_answer_e2 == -1) {
                        user_answer_e2 = i;
                        nowexercise.setUser_answer(user_answer_e2 + "");
                        notifyDataSetChanged();
                        tv3_e2.setVisibility(View.VISIBLE);
                        // Fills the blank in the shown sentence with the answer word, whether the
                        // pick was right or not.
                        tv2_e2.setText(tv2_e2.getText().toString().replace("_?_", answer_word_e2));
                        if (user_answer_e2 == answer_index_e2) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                            note_ll2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private static class ImgViewTag {
        protected ImageView imageView;

        public ImgViewTag(ImageView imageView) {
            this.imageView = imageView;
        }
    }

    /**
     * Plays proxyUrl on the static mediaPlayer and switches imageView to the playing icon once it
     * is prepared and to the idle icon when it completes. A new player is made only when none
     * exists, at first use or after onDestroy; otherwise reset returns the existing one to idle so
     * a new source can be set even during playback.
     */
    private void playAudio(String proxyUrl, ImageView imageView) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(proxyUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });
                // Returning false means the error isn't handled, so MediaPlayer then calls the
                // completion listener and the icon returns to idle.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // reset also stops a clip that is still playing, so a second tap restarts the
                // audio from the beginning.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(proxyUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        imageView.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imageView.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds a word-order exercise: one blank per expected word and one button per distinct word,
     * in sorted order. Each button tap fills the leftmost empty blank; once no blank is empty,
     * every blank is compared with its expected word.
     */
    public void initExercise3(final LessonExercise exercise) {
        nowexercise = exercise;
        note_ll3.setVisibility(View.GONE);
        // Views from the previous type 3 exercise are removed, so child indexes match the new
        // options_e3.
        iflowlayout_e3.removeAllViews();
        flowlayout_e3.removeAllViews();

        zh_tv_e3.setText(exercise.getQuestion());
        tishi_e3 = exercise.getAnswer().replace("^", " ");
        options_e3 = exercise.getAnswer().split("\\^");
        ifWriteList_e3 = new ArrayList<>();
        List<String> options_nosame = new ArrayList<>();
        for (int i = 0; i < options_e3.length; i++) {
            ifWriteList_e3.add(i, false);
            final TextView xxText = new TextView(LessonVideoMainActivity.this);
            xxText.setTextColor(Color.parseColor("#4c8e2b"));
            xxText.setHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
            xxText.setTextSize(DisplayUtil.dip2px(LessonVideoMainActivity.this, 10));
            xxText.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            xxText.setLayoutParams(layoutParams);
            xxText.setBackgroundResource(R.mipmap.word_line_bg_03);
            xxText.setPadding(0, 0, 0, 5);
            xxText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
            // The tag is the blank's index, used to clear its flag.
            xxText.setTag(i);
            xxText.setText("  ");
            xxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A blank's text is never shorter than the two spaces it starts with, so any
                    // tap on a blank clears it and its flag.
                    if (xxText.getText().length() > 0) {
                        xxText.setText("  ");
                        xxText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList_e3.set((int) xxText.getTag(), false);
                    }
                }
            });
            iflowlayout_e3.addView(xxText);
            // A repeated word gets one button, which can fill several blanks: "go^to^go" makes
            // three blanks but only the buttons "go" and "to".
            if (!options_nosame.contains(options_e3[i])) {
                options_nosame.add(options_e3[i]);
            }
        }
        String[] options_noS = options_nosame.toArray(new String[0]);
        // Arrays.sort uses String order, in which capitals come before lower case, so "you" and
        // "Are" show as "Are", "you".
        Arrays.sort(options_noS);
        for (int j = 0; j < options_noS.length; j++) {
            final TextView btText = new TextView(LessonVideoMainActivity.this);
            btText.setTag(j);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
            btText.setTextSize(DisplayUtil.dip2px(LessonVideoMainActivity.this, 7));
            btText.setText(options_noS[j]);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                    DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                    DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                    DisplayUtil.dip2px(LessonVideoMainActivity.this, 5));
            btText.setLayoutParams(layoutParams);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER);
            btText.setMinWidth(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
            btText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
            btText.setPadding(DisplayUtil.dip2px(LessonVideoMainActivity.this, 5), 0, DisplayUtil.dip2px(LessonVideoMainActivity.this, 5), 0);
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fills only the first empty blank, then returns, so each tap places one word.
                    for (int q = 0; q < ifWriteList_e3.size(); q++) {
                        if (!ifWriteList_e3.get(q)) {
                            ((TextView) iflowlayout_e3.getChildAt(q)).setText(btText.getText());
                            ifWriteList_e3.set(q, true);
                            Boolean if_all_write = true;
                            for (int t = 0; t < ifWriteList_e3.size(); t++) {
                                if (!ifWriteList_e3.get(t)) {
                                    if_all_write = false;
                                    break;
                                }
                            }
                            // once every blank is filled, grade the whole answer
                            if (if_all_write) {
                                Boolean is_correct = true;
                                for (int n = 0; n < options_e3.length; n++) {
                                    TextView textViewi = (TextView) iflowlayout_e3.getChildAt(n);
                                    // Each blank is compared with the word at its own position, so
                                    // a word placed out of order turns red even if it belongs in
                                    // another blank.
                                    if (!textViewi.getText().equals(options_e3[n])) {
                                        textViewi.setTextColor(Color.RED);
                                        is_correct = false;
                                    } else {
                                        textViewi.setTextColor(Color.parseColor("#4c8e2b"));
                                    }
                                }
                                if (is_correct) {
                                    playRightAudio();
                                } else {
                                    playErrorAudio();

                                }
                                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                                    note_ll3.setVisibility(View.VISIBLE);
                                }
                            }
                            // Returns after filling a blank. When no blank is empty, the tap does
                            // nothing.
                            return;
                        }
                    }
                }
            });
            flowlayout_e3.addView(btText);
        }

        // The prompt row shows only with a prompt. The note row opens after grading, and only when
        // there is a note.
        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv3.setText(exercise.getPrompt());
            prompt_ll3.setVisibility(View.VISIBLE);
        } else {
            prompt_ll3.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv3.setText(exercise.getNote());
        }
    }

    /**
     * Fills the type 4 panel like type 1, but the question line is parsed as HTML and an audio
     * button replaces the images.
     */
    public void initExercise4(LessonExercise exercise) {
        nowexercise = exercise;
        note_ll4.setVisibility(View.GONE);
        tv2_e4.setVisibility(View.GONE);
        iv_ll_e4.setVisibility(View.GONE);
        if_submitted_e4 = false;
        // exersHandler appends "^" and the note to every type 4 question. Question "Q" with note
        // "N" becomes "Q^N", and N shows under the question after answering. With an empty note,
        // "Q^" splits to ["Q"] and the second line stays empty. A "^" inside the note or the
        // question gives more parts, and then only the first is used.
        String[] in = exercise.getQuestion().split("\\^");
        if (in.length == 2) {
            exercise.setQuestion_en(in[0]);
            exercise.setQuestion_zh(in[1]);
            tv1_e4.setText(Html.fromHtml(exercise.getQuestion_en()));
            tv2_e4.setText(exercise.getQuestion_zh());
        } else if (in.length > 0) {
            exercise.setQuestion_en(in[0]);
            exercise.setQuestion_zh("");
            tv1_e4.setText(Html.fromHtml(exercise.getQuestion_en()));
            tv2_e4.setText(exercise.getQuestion_zh());
            tv2_e4.setVisibility(View.GONE);
        }
        // Uses the same item and zero-based answer rules as type 1.
        String[] items = exercise.getItems().split("\r\n");
        int answer = Integer.parseInt(exercise.getAnswer());
        if (items.length > 0) {
            dataObjs = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(items[i]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(i == answer);
                dataObjs.add(dataObj);
            }
            listViewAdpater4 = new ListViewAdapter4(this, dataObjs);
            listview_e4.setAdapter(listViewAdpater4);
        }
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll_e4.setVisibility(View.VISIBLE);
        }

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv4.setText(exercise.getPrompt());
            prompt_ll4.setVisibility(View.VISIBLE);
        } else {
            prompt_ll4.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv4.setText(exercise.getNote());
        }

    }

    /**
     * Option list for type 4, following the same rules as ListViewAdapter1 but reading
     * if_submitted_e4 and revealing tv2_e4 and note_ll4.
     */
    private class ListViewAdapter4 extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter4(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TextViewTag textViewTag;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_option_item, viewGroup, false);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                textViewTag = new TextViewTag(textView, imageView);
                view.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) view.getTag();
            }

            DataObj dataObj = datas.get(i);
            textViewTag.textView.setText(dataObj.getItem_());
            // After an answer, the marks follow the same three cases as type 1.
            if (if_submitted_e4) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        textViewTag.imageView.setImageResource(R.mipmap.error);
                    }
                    textViewTag.imageView.setVisibility(View.VISIBLE);
                } else if (dataObj.getIf_answer()) {
                    textViewTag.imageView.setImageResource(R.mipmap.correct);
                    textViewTag.imageView.setVisibility(View.VISIBLE);
                } else {
                    textViewTag.imageView.setVisibility(View.INVISIBLE);
                }

            }
            textViewTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!if_submitted_e4) {
                        dataObj.setIf_select(true);
                        if_submitted_e4 = true;
                        listViewAdpater4.notifyDataSetChanged();
                        tv2_e4.setVisibility(View.VISIBLE);
                        if (dataObj.getIf_answer()) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                            note_ll4.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private static class TextViewTag {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }

    }

    /**
     * Builds a drag-and-drop fill-in: each item line becomes a sentence with a "___" blank, and
     * each answer word becomes a bank button, in sorted order. Dragging a word onto a sentence
     * fills its blank. The number of item lines must equal the number of "^"-separated answers;
     * otherwise only a toast appears.
     */
    public void initExercise5(LessonExercise exercise) {
        nowexercise = exercise;
        note_ll5.setVisibility(View.GONE);
        flowlayout_e5.removeAllViews();
        if_submitted_e5 = false;
        // The answer is split twice: answers is sorted for the bank, and answer_in_q keeps its
        // order so that answer j belongs to sentence j.
        String[] answers = exercise.getAnswer().split("\\^");
        String[] answer_in_q = exercise.getAnswer().split("\\^");
        Arrays.sort(answers);
        List<String> drag_list = Arrays.asList(answers);
        String[] strings = exercise.getItems().split("\r\n");
        if (answer_in_q.length == strings.length) {
            dragobjs_e5 = new ArrayList<>();
            for (int j = 0; j < answer_in_q.length; j++) {
                Dragobj dragobj = new Dragobj();
                // A line with no "^" is used whole. With "^", the part before it is the sentence
                // and the part after it goes to s4. In both cases, a sentence lacking "___" gets "
                // ___" appended, so "She is a teacher" becomes "She is a teacher ___".
                if (!strings[j].contains("^")) {
                    dragobj.setS1(strings[j]);
                    if (!strings[j].contains("___")) {
                        dragobj.setS1(strings[j].split("\\^")[0] + " ___");
                    }
                    dragobj.setS4("");
                } else {
                    dragobj.setS1(strings[j].split("\\^")[0]);
                    if (!strings[j].split("\\^")[0].contains("___")) {
                        dragobj.setS1(strings[j].split("\\^")[0] + " ___");
                    }
                    if (strings[j].split("\\^", -1)[1] != null) {
                        dragobj.setS4(strings[j].split("\\^", -1)[1]);
                    }
                }
                dragobj.setS2("");
                // The expected answer is trimmed to match the trimmed bank words the user drops.
                dragobj.setS3(answer_in_q[j].trim());
                dragobjs_e5.add(dragobj);
            }
            for (int i = 0; i < drag_list.size(); i++) {
                // Trimming happens after sorting, so the bank order follows the untrimmed words: "
                // b" sorts ahead of "a".
                drag_list.set(i, drag_list.get(i).trim());
                final TextView btText = new TextView(LessonVideoMainActivity.this);
                // The tag holds the word. Drops and returns find bank buttons by it.
                btText.setTag(drag_list.get(i));
                btText.setTextColor(Color.parseColor("#ffffff"));
                btText.setHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
                btText.setTextSize(DisplayUtil.dip2px(LessonVideoMainActivity.this, 7));
                btText.setText(drag_list.get(i));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                        DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                        DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                        DisplayUtil.dip2px(LessonVideoMainActivity.this, 5));
                btText.setLayoutParams(layoutParams);
                btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                btText.setGravity(Gravity.CENTER);
                btText.setMinWidth(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
                btText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
                btText.setPadding(DisplayUtil.dip2px(LessonVideoMainActivity.this, 5), 0, DisplayUtil.dip2px(LessonVideoMainActivity.this, 5), 0);
                // A long press starts a drag whose clip carries the word as plain text, and it
                // remembers the button so the drop handler can hide it.
                btText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        nowDragTextView_e5 = (TextView) view;
                        ClipData.Item item = new ClipData.Item((String) view.getTag());
                        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                        ClipData dragData = new ClipData("", mimeTypes, item);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                        view.startDrag(dragData,
                                myShadow,
                                null,
                                0
                        );
                        return true;
                    }
                });
                flowlayout_e5.addView(btText);

            }

            // A new adapter is set for each exercise, so the rows start with no placed words.
            listViewAdapter5 = new ListViewAdapter5(this, dragobjs_e5);
            listview_e5.setAdapter(listViewAdapter5);

            if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
                prompt_tv5.setText(exercise.getPrompt());
                prompt_ll5.setVisibility(View.VISIBLE);
            } else {
                prompt_ll5.setVisibility(View.GONE);
            }
            if (exercise.getNote() != null && !exercise.getNote().equals("")) {
                note_tv5.setText(exercise.getNote());
            }
        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }

    }

    /**
     * Sentence rows for type 5. Each row is a drop target, and tapping a filled row returns its
     * word to the bank.
     */
    private class ListViewAdapter5 extends SimpleBaseAdapter<Dragobj> {
        public ListViewAdapter5(Context context, List<Dragobj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TextViewTag5 textViewTag5;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_ex5_list_item, viewGroup, false);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                TextView textView3 = (TextView) view.findViewById(R.id.tv3);
                textViewTag5 = new TextViewTag5(textView, textView3);
                view.setTag(textViewTag5);
            } else {
                textViewTag5 = (TextViewTag5) view.getTag();
            }

            final Dragobj dragobj = datas.get(i);
            // Before grading, the row shows s1 with its blank. After grading, the blank is
            // replaced by the placed word.
            if (!if_submitted_e5) {
                textViewTag5.textView.setText(dragobj.getS1());
            } else {
                textViewTag5.textView.setText(dragobj.getS1().replaceAll("___", dragobj.getS2()));
            }
            textViewTag5.textView3.setText("答案：" + dragobj.getS3().trim());
            // After grading, the placed word is underlined. It is green when it matches s3 or
            // nothing was placed, and red, with the answer line revealed, when it does not. The
            // span starts at the first occurrence of s2 in the text.
            if (if_submitted_e5) {
                SpannableString spannableString = new SpannableString(textViewTag5.textView.getText().toString());
                int start_selectindex = textViewTag5.textView.getText().toString().indexOf(dragobj.getS2());
                int end_selectedindex = start_selectindex + dragobj.getS2().length();
                if (dragobj.getS2().equals("") || dragobj.getS2().equals(dragobj.getS3())) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.GREEN), start_selectindex, end_selectedindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), start_selectindex, end_selectedindex, 0);
                    textViewTag5.textView3.setVisibility(View.GONE);
                } else {
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), start_selectindex, end_selectedindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), start_selectindex, end_selectedindex, 0);
                    textViewTag5.textView3.setVisibility(View.VISIBLE);
                }
                textViewTag5.textView.setText(spannableString);
                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll5.setVisibility(View.VISIBLE);
                }
            } else {
                textViewTag5.textView3.setVisibility(View.GONE);
            }
            textViewTag5.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns the word to the bank: the first hidden button with the same tag is
                    // shown and the row is cleared. Once s2 is empty no other tag matches, so a
                    // repeated word brings back only one button.
                    if (!dragobj.getS2().equals("")) {
                        for (int k = 0; k < flowlayout_e5.getChildCount(); k++) {
                            if (flowlayout_e5.getChildAt(k).getVisibility() != View.VISIBLE
                                    && flowlayout_e5.getChildAt(k).getTag().equals(dragobj.getS2())) {
                                flowlayout_e5.getChildAt(k).setVisibility(View.VISIBLE);
                                dragobj.setS2("");
                                textViewTag5.textView.setText(dragobj.getS1());
                            }
                        }
                    }
                }
            });

            view.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    // Returning the check from ACTION_DRAG_STARTED makes the row take part only in
                    // plain-text drags. The row turns light gray while a drag is over it.
                    switch (dragEvent.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            return dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            view.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            view.setBackgroundColor(Color.WHITE);
                            return true;
                        case DragEvent.ACTION_DROP:
                            String draged = dragEvent.getClipData().getItemAt(0).getText().toString();
                            // A row that already holds a word gives it back first: every bank
                            // button with that tag is shown again. The new word is then placed in
                            // blue, and its source button is hidden.
                            if (!dragobj.getS2().equals("")) {
                                for (int k = 0; k < flowlayout_e5.getChildCount(); k++) {
                                    if (flowlayout_e5.getChildAt(k).getTag().equals(dragobj.getS2())) {
                                        flowlayout_e5.getChildAt(k).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            dragobj.setS2(draged);
                            textViewTag5.textView.setText(dragobj.getS1().replaceAll("___", draged));
                            view.setBackgroundColor(Color.WHITE);
                            SpannableString spannableString = new SpannableString(textViewTag5.textView.getText().toString());
                            int start_selectindex = textViewTag5.textView.getText().toString().indexOf(dragobj.getS2());
                            int end_selectedindex = start_selectindex + dragobj.getS2().length();
                            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), start_selectindex, end_selectedindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new UnderlineSpan(), start_selectindex, end_selectedindex, 0);
                            textViewTag5.textView.setText(spannableString);
                            nowDragTextView_e5.setVisibility(View.GONE);
                        // The drop falls through to here and returns true.
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                    }
                    return false;
                }
            });

            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Row holder for the type 5 list, caching the sentence view and the answer line.
     */
    private static class TextViewTag5 {
        public TextView textView;
        public TextView textView3;

        public TextViewTag5(TextView textView, TextView textView3) {
            this.textView = textView;
            this.textView3 = textView3;
        }

    }

    /**
     * One drop target. s1 is the sentence (type 5) or the image file name (type 6), s2 the word
     * placed (empty if none), s3 the expected word, and s4 the text after "^" in a type 5 item.
     */
    private static class Dragobj {
        private String s1;
        private String s2;
        private String s3;
        private String s4;


        public String getS1() {
            return s1;
        }

        public void setS1(String s1) {
            this.s1 = s1;
        }

        public String getS2() {
            return s2;
        }

        public void setS2(String s2) {
            this.s2 = s2;
        }

        public String getS3() {
            return s3;
        }

        public void setS3(String s3) {
            this.s3 = s3;
        }

        public void setS4(String s4) {
            this.s4 = s4;
        }
    }

    /**
     * Uses the same drag-and-drop scheme as type 5, but the targets are image cells: item lines
     * are image file names and itemurls lines are their URLs. Answers are not trimmed here, so
     * bank words and expected words compare as written.
     */
    public void initExercise6(LessonExercise exercise) {
        nowexercise = exercise;
        note_ll6.setVisibility(View.GONE);
        flowlayout_e6.removeAllViews();
        if_submitted_e6 = false;
        String[] answers = exercise.getAnswer().split("\\^");
        String[] answer_in_q = exercise.getAnswer().split("\\^");
        Arrays.sort(answers);
        List<String> drag_list = Arrays.asList(answers);
        String[] strings = exercise.getItems().split("\r\n");
        // The counts must match, as in type 5, or only a toast appears.
        if (answer_in_q.length == strings.length) {
            dragobjs_e6 = new ArrayList<>();
            for (int j = 0; j < answer_in_q.length; j++) {
                Dragobj dragobj = new Dragobj();
                // s1 holds the image file name; the adapter uses it to build the image URL.
                dragobj.setS1(strings[j]);
                dragobj.setS2("");
                dragobj.setS3(answer_in_q[j]);
                dragobjs_e6.add(dragobj);
            }
            for (int i = 0; i < drag_list.size(); i++) {
                final TextView btText = new TextView(LessonVideoMainActivity.this);
                btText.setTag(drag_list.get(i));
                btText.setTextColor(Color.parseColor("#ffffff"));
                btText.setHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
                btText.setTextSize(DisplayUtil.dip2px(LessonVideoMainActivity.this, 7));
                btText.setText(drag_list.get(i));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                        DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                        DisplayUtil.dip2px(LessonVideoMainActivity.this, 5),
                        DisplayUtil.dip2px(LessonVideoMainActivity.this, 5));
                btText.setLayoutParams(layoutParams);
                btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                btText.setGravity(Gravity.CENTER);
                btText.setMinWidth(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
                btText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainActivity.this, 40));
                btText.setPadding(DisplayUtil.dip2px(LessonVideoMainActivity.this, 5), 0, DisplayUtil.dip2px(LessonVideoMainActivity.this, 5), 0);
                btText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        nowDragTextView_e6 = (TextView) view;
                        ClipData.Item item = new ClipData.Item((String) view.getTag());
                        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                        ClipData dragData = new ClipData("", mimeTypes, item);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                        view.startDrag(dragData,  //data to be dragged
                                myShadow,  //drag shadow
                                null,  //local data about the drag and drop operation
                                0   //no flags
                        );
                        return true;
                    }
                });
                flowlayout_e6.addView(btText);

            }

            ArrayList<String> sdataurls = new ArrayList<>();
            if (!TextUtils.isEmpty(exercise.itemurls)) {
                Collections.addAll(sdataurls, exercise.itemurls.split("\r\n"));
            }
            // The adapter reads dragobjs_e6 directly, so drops and resets show up after
            // notifyDataSetChanged.
            gridImgAdapter6 = new GridImgAdapter6(this, dragobjs_e6, sdataurls);
            gridView_e6.setAdapter(gridImgAdapter6);

            if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
                prompt_tv6.setText(exercise.getPrompt());
                prompt_ll6.setVisibility(View.VISIBLE);
            } else {
                prompt_ll6.setVisibility(View.GONE);
            }
            if (exercise.getNote() != null && !exercise.getNote().equals("")) {
                note_tv6.setText(exercise.getNote());
            }

        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * Image cells for type 6. Each cell shows its image, the word placed on it and, after grading,
     * the expected word.
     */
    private class GridImgAdapter6 extends SimpleBaseAdapter<Dragobj> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter6(Context context, ArrayList<Dragobj> datas, ArrayList<String> sdataurls) {
            super(context, datas);
            dataurls = sdataurls;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TextViewTag6 textViewTag6;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_ex6_grid_item, viewGroup, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                TextView textView2 = (TextView) view.findViewById(R.id.tv2);
                textViewTag6 = new TextViewTag6(textView, textView2, imageView);
                view.setTag(textViewTag6);
            } else {
                textViewTag6 = (TextViewTag6) view.getTag();
            }

            final Dragobj dragobj = datas.get(i);
            textViewTag6.textView.setText(dragobj.getS2());
            textViewTag6.textView2.setText(dragobj.getS3());
            // dataurls needs an entry for each cell index.
            String proxyUrl = MyApplication.getProxy()
                    .getProxyUrl(dataurls.get(i) + "&filename=" + dragobj.getS1());
            x.image().bind(textViewTag6.imageView, proxyUrl, imageOptions, null);
            // After grading, a placed word that differs from s3 turns red, and the expected word
            // shows under every cell.
            if (if_submitted_e6) {
                if (!dragobj.getS2().equals("") && !dragobj.getS2().equals(dragobj.getS3())) {
                    textViewTag6.textView.setTextColor(Color.RED);
                }
                textViewTag6.textView2.setVisibility(View.VISIBLE);
                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll6.setVisibility(View.VISIBLE);
                }
            } else {
                textViewTag6.textView.setTextColor(Color.BLACK);
                textViewTag6.textView2.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            view.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    switch (dragEvent.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            return dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            view.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            view.setBackgroundColor(Color.WHITE);
                            return true;
                        case DragEvent.ACTION_DROP:
                            String draged = dragEvent.getClipData().getItemAt(0).getText().toString();
                            // The cell's current word, if any, goes back to the bank before the
                            // new one is placed. Bank buttons are matched by their tag.
                            if (!textViewTag6.textView.getText().toString().equals("")) {
                                for (int k = 0; k < flowlayout_e6.getChildCount(); k++) {
                                    if (flowlayout_e6.getChildAt(k).getTag().equals(textViewTag6.textView.getText().toString())) {
                                        flowlayout_e6.getChildAt(k).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            // Both the view and s2 are updated, so the cell shows the word without
                            // a redraw.
                            textViewTag6.textView.setText(draged);
                            dragobj.setS2(draged);
                            view.setBackgroundColor(Color.WHITE);
                            nowDragTextView_e6.setVisibility(View.GONE);
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                    }
                    return false;
                }
            });


            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Cell holder for the type 6 grid: the placed word, the expected word and the image.
     */
    public static class TextViewTag6 {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;

        public TextViewTag6(TextView textView, TextView textView2, ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
        }

    }

    /**
     * Lesson list under the video. It highlights the open lesson and locks rows from the third on
     * for a book whose status isn't "1" and a user without m_checkstatus.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Lesson> {
        public ListViewAdapter(Context context, ArrayList<Lesson> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            TextViewTag2 textViewTag2;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.lesson_list_item, viewGroup, false);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                TextView textView2 = (TextView) view.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) view.findViewById(R.id.lock_ll);
                textViewTag2 = new TextViewTag2(textView, textView2, lock_ll);
                view.setTag(textViewTag2);
            } else {
                textViewTag2 = (TextViewTag2) view.getTag();
            }
            // The lock shows at positions 2 and up. The click handler repeats the same test, so a
            // locked row leads to payment instead of the lesson.
            if (!SharedUtils.getBookStatus(LessonVideoMainActivity.this).equals("1") && i > 1 && !myuser.m_checkstatus) {
                textViewTag2.lock_ll.setVisibility(View.VISIBLE);
            } else {
                textViewTag2.lock_ll.setVisibility(View.INVISIBLE);
            }
            final Lesson lesson_ = datas.get(i);
            textViewTag2.textView.setText(lesson_.getTitle());
            textViewTag2.textView2.setText(lesson_.getSubtitle());
            // Rows are matched to the open lesson by id.
            if (lesson_.getId().equals(lesson.getId())) {
                textViewTag2.textView.setTextColor(getResources().getColor(R.color.green));
                textViewTag2.textView2.setTextColor(getResources().getColor(R.color.green));
            } else {
                textViewTag2.textView.setTextColor(getResources().getColor(R.color.black));
                textViewTag2.textView2.setTextColor(getResources().getColor(R.color.common_tv_color));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!SharedUtils.getBookStatus(LessonVideoMainActivity.this).equals("1") && i > 1 && !myuser.m_checkstatus) {
                        if (video_view.isPlaying()) {
                            video_view.pause();
                            play_iv.setImageResource(R.mipmap.role_play0);
                        }
                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(intent);
                    } else {
                        // Opens the chosen lesson (an audio lesson in LessonMainActivity), with the
                        // same list and p_index, and closes this one.
                        lesson = lesson_;
                        Intent intent = new Intent(LessonVideoMainActivity.this, lesson_.lessontype == 0 ? LessonMainActivity.class : LessonVideoMainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("lesson", JSON.toJSONString(lesson_));
                        bundle.putString("lessons", JSON.toJSONString(lessonArrayList));
                        bundle.putString("p_index", p_index);
                        // s_index is the row's position, passed as text.
                        bundle.putString("s_index", i + "");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // This screen finishes, so only the newly opened lesson screen stays.
                        finish();
                    }

                }
            });
            return view;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Row holder for the lesson list: title, subtitle and the lock overlay.
     */
    public static class TextViewTag2 {
        public TextView textView;
        public TextView textView2;
        public LinearLayout lock_ll;

        public TextViewTag2(TextView textView, TextView textView2, LinearLayout lock_ll) {
            this.textView = textView;
            this.textView2 = textView2;
            this.lock_ll = lock_ll;
        }

    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar)//解决状态栏和布局重叠问题
                .keyboardEnable(true)//解决软键盘与底部输入框冲突问题
                .init();
    }

    @Override
    public void onPause() {
        super.onPause();
        playing_at_pause = video_view.isPlaying() || to_full_screen;
        // to_full_screen is used up by this pause, so only the pause right after qp_tv counts it.
        to_full_screen = false;
        // The position is saved even when the video is not playing, so onResume can seek back to
        // it.
        SharedUtils.putLessonPosition(this, String.valueOf(video_view.getCurrentPosition()));

    }

    /**
     * After this screen has paused once, seeks to the saved position and restarts playback only
     * if it was playing at the pause or went to full screen. A value of 0 or less leaves playback
     * alone. parseInt throws on non-numeric text.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String position = SharedUtils.getLessonPosition(this);
        if (playing_at_pause != null && !TextUtils.isEmpty(position)) {
            int p = Integer.parseInt(position);
            if (p > 0) {
                video_view.seekTo(p);
                if (playing_at_pause && !video_view.isPlaying()) {
                    video_view.start();
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // The player is static, so it is nulled after release, and playAudio builds a new one
        // instead of resetting a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Hides only the panel named by now_ex_type and brings back the play bar. With "0", only the
     * play bar and the continue bar change.
     */
    private void hideExercisePanel() {
        play_ll.setVisibility(View.VISIBLE);
        if (now_ex_type.equals("1")) {
            ll_e1.setVisibility(View.GONE);
        } else if (now_ex_type.equals("2")) {
            ll_e2.setVisibility(View.GONE);
        } else if (now_ex_type.equals("3")) {
            ll_e3.setVisibility(View.GONE);
        } else if (now_ex_type.equals("4")) {
            ll_e4.setVisibility(View.GONE);
        } else if (now_ex_type.equals("5")) {
            scrollView_e5.setVisibility(View.GONE);
        } else if (now_ex_type.equals("6")) {
            scrollView_e6.setVisibility(View.GONE);
        }
        continue_rl.setVisibility(View.GONE);
    }

    /**
     * Turns the bar's value into a position and seeks only when the finger lifts.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Scales the bar value to milliseconds: with max 100 and a 600000 ms video, value 25
            // gives 150000. fromUser isn't checked, so any change to the bar updates the target.
            this.progress = progress * video_view.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Like the skip buttons, the seek resets current_index, closes any panel and resumes
            // playback, so the exercise whose window holds the new position can open on the next
            // time update.
            video_view.seekTo(progress);
            play_iv.setImageResource(R.mipmap.icon_play);
            hideExercisePanel();
            current_index = -1;
            if (!video_view.isPlaying()) {
                video_view.start();
            }
        }
    }

}
