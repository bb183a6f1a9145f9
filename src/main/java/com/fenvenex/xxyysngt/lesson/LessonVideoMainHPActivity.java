/*
 * Plays a lesson's audio and pauses it at each exercise's start time to show one of six answer
 * panels: list choice with a picture, picture-grid choice, spelling from word chips, list choice
 * with a sound clip, and two drag-and-drop panels, one with sentence rows and one with pictures.
 * onCreate requests the exercise rows. exersHandler turns them into LessonExercise objects,
 * initDownLoadData caches the audio file, and init starts playback. The player's time callback
 * finds the exercise whose window holds the position, pauses, and 1.5 s later fills that panel
 * through initExerciseN. Every resume control calls hideExercisePanel, which relies on
 * now_ex_type, and each initExerciseN resets its own panel's answer fields.
 */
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
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Locale;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_lesson_video_main_hp)
public class LessonVideoMainHPActivity extends BaseActivity {

    @ViewInject(R.id.fh_tv)
    private TextView fh_tv;
    /**
     * Custom player that drives the seek bar and time label given to it in init. It also reports
     * position updates that trigger the exercises.
     */
    @ViewInject(R.id.video_view)
    MyVideoPlayer video_view;
    @ViewInject(R.id.play_ll)
    private RelativeLayout play_ll;
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.left_iv)
    private ImageView left_iv;
    @ViewInject(R.id.right_iv)
    private ImageView right_iv;
    @ViewInject(R.id.play_time)
    private TextView play_time;

    /**
     * Bar shown under whichever exercise panel is open. Its button resumes playback from
     * pause_position.
     */
    @ViewInject(R.id.continue_rl)
    private RelativeLayout continue_rl;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;

    /**
     * Hidden for the 1.5 s between the automatic pause and the exercise panel appearing, while
     * lxll_iv is shown in its place.
     */
    @ViewInject(R.id.img_play_rl)
    private RelativeLayout img_play_rl;
    @ViewInject(R.id.img_play_ll)
    private LinearLayout img_play_ll;

    /**
     * Shown only during the 1.5 s gap before an exercise panel opens. The delayed runnable in init
     * hides it again.
     */
    @ViewInject(R.id.lxll_iv)
    private ImageView lxll_iv;

    /**
     * Exactly one of these four containers, or one of the two scroll views for types 5 and 6, is
     * visible while an exercise is open.
     */
    @ViewInject(R.id.ll_e1)
    private LinearLayout ll_e1;
    @ViewInject(R.id.ll_e2)
    private LinearLayout ll_e2;
    @ViewInject(R.id.ll_e3)
    private LinearLayout ll_e3;
    @ViewInject(R.id.ll_e4)
    private LinearLayout ll_e4;

    //单选
    @ViewInject(R.id.tv1_e1)
    private TextView tv1_e1;
    /**
     * Second-language line of the type 1 question. It stays hidden until the learner taps an
     * option.
     */
    @ViewInject(R.id.tv2_e1)
    private TextView tv2_e1;
    @ViewInject(R.id.iv_e1)
    private ImageView iv_e1;
    /**
     * Second image view for the type 1 picture. The two click listeners in setListener toggle
     * which of iv_e1 and iv2_e1 is visible.
     */
    @ViewInject(R.id.iv2_e1)
    private ImageView iv2_e1;
    @ViewInject(R.id.iv_ll_e1)
    private LinearLayout iv_ll_e1;
    @ViewInject(R.id.listview_e1)
    private ListViewForScrollView listview_e1;
    /**
     * Both initExercise1 and initExercise4 rebuild dataObjs, so it always holds the rows of
     * whichever of those two was opened last.
     */
    private ListViewAdapter1 listViewAdpater1;
    private ArrayList<DataObj> dataObjs;
    /**
     * The exercise currently on screen. The media buttons and every adapter read its mediaurl,
     * media and note, so it must be set before a panel's adapter is built.
     */
    private LessonExercise nowexercise;
    /**
     * Locks the type 1 panel after the first tap. Until initExercise1 resets it, further taps are
     * ignored and the adapter shows the marks.
     */
    private Boolean if_submitted1 = false;

    //看图选择
    @ViewInject(R.id.tv2_e2)
    private TextView tv2_e2;
    @ViewInject(R.id.tv3_e2)
    private TextView tv3_e2;
    @ViewInject(R.id.gridView_e2)
    private GridView gridView2;
    /**
     * Index of the correct grid cell, parsed from the answer. It stays -1 when the answer is
     * empty.
     */
    private int answer_index_e2;
    /**
     * Word that replaces the "_?_" blank in the type 2 question once the learner picks a cell.
     */
    private String answer_word_e2;
    /**
     * Grid cell the learner picked, or -1 before any pick. GridImgAdapter colours cells only after
     * this leaves -1 and accepts only the first pick.
     */
    private int user_answer_e2;
    /**
     * Built once in onCreate and used by every image bind on this screen.
     */
    ImageOptions imageOptions;
    @ViewInject(R.id.iv_ll_e2)
    private LinearLayout iv_ll_e2;
    @ViewInject(R.id.play_iv_e2)
    private ImageView play_iv_e2;
    /**
     * Static, so one player is shared by the type 2 and type 4 sound buttons. playAudio creates it
     * lazily and onDestroy releases it and sets it to null.
     */
    private static MediaPlayer mediaPlayer;

    //拼写
    private String[] options_e3;
    @ViewInject(R.id.clear_bt_e3)
    private Button clear_bt_e3;
    @ViewInject(R.id.word_ts_bt_e3)
    private Button word_ts_bt_e3;
    @ViewInject(R.id.zh_tv_e3)
    private TextView zh_tv_e3;
    @ViewInject(R.id.tish_tv_e3)
    private TextView tish_tv_e3;
    /**
     * Hint text: the full answer with each "^" turned into a space.
     */
    private String tishi_e3;
    @ViewInject(R.id.flowlayout_e3)
    private FlowLayout flowlayout_e3;
    /**
     * Holds the blank slots, one TextView per options_e3 entry and in the same order. The slot
     * index doubles as the index into ifWriteList_e3.
     */
    @ViewInject(R.id.iflowlayout_e3)
    private FlowLayout iflowlayout_e3;
    /**
     * One flag per slot, true while the slot holds a chosen chip. It always has the same size as
     * options_e3.
     */
    private List<Boolean> ifWriteList_e3;

    //听和选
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
    private ListViewAdapter4 listViewAdpater4;
    /**
     * Boxed and null until initExercise4 sets it to false, which happens before ListViewAdapter4
     * is created and unboxes it.
     */
    private Boolean if_submitted_e4;

    //单词搭配
    @ViewInject(R.id.flowlayout_e5)
    private FlowLayout flowlayout_e5;
    @ViewInject(R.id.scrollView_e5)
    private ScrollView scrollView_e5;
    @ViewInject(R.id.listview_e5)
    private ListViewForScrollView listview_e5;
    /**
     * One row per sentence, in answer order: s1 is the sentence with "___", s2 the dropped word,
     * s3 the correct word.
     */
    private ArrayList<Dragobj> dragobjs_e5;
    /**
     * The answer words sorted alphabetically, one per draggable chip. Its size equals
     * dragobjs_e5's size because both come from splitting the same answer.
     */
    private List<String> quesions_e5;
    private ListViewAdapter5 listViewAdapter5;
    /**
     * The chip being dragged, set on long press. The row's drop handler hides it once the word
     * lands.
     */
    private TextView nowDragTextView_e5;
    private boolean if_submitted_e5 = false;
    @ViewInject(R.id.rt_bt_e5)
    private Button rt_bt_e5;
    @ViewInject(R.id.sb_bt_e5)
    private Button sb_bt_e5;

    //单词搭配图片版
    @ViewInject(R.id.flowlayout_e6)
    private FlowLayout flowlayout_e6;
    @ViewInject(R.id.scrollView_e6)
    private ScrollView scrollView_e6;
    @ViewInject(R.id.gridView_e6)
    private MyGridView gridView_e6;
    /**
     * Same row layout as dragobjs_e5, except that s1 is an image filename rather than a sentence.
     */
    private ArrayList<Dragobj> dragobjs_e6;
    private List<String> quesions_e6;
    private GridImgAdapter6 gridImgAdapter6;
    /**
     * The chip being dragged in the picture version. It is hidden on drop in GridImgAdapter6.
     */
    private TextView nowDragTextView_e6;
    private boolean if_submitted_e6 = false;
    @ViewInject(R.id.rt_bt_e6)
    private Button rt_bt_e6;
    @ViewInject(R.id.sb_bt_e6)
    private Button sb_bt_e6;

    //提示信息
    @ViewInject(R.id.prompt_tv1)
    private TextView prompt_tv1;
    @ViewInject(R.id.prompt_ll1)
    private LinearLayout prompt_ll1;
    @ViewInject(R.id.note_tv1)
    private TextView note_tv1;
    @ViewInject(R.id.note_ll1)
    private LinearLayout note_ll1;

    @ViewInject(R.id.prompt_tv2)
    private TextView prompt_tv2;
    @ViewInject(R.id.prompt_ll2)
    private LinearLayout prompt_ll2;
    @ViewInject(R.id.note_tv2)
    private TextView note_tv2;
    @ViewInject(R.id.note_ll2)
    private LinearLayout note_ll2;

    @ViewInject(R.id.prompt_tv3)
    private TextView prompt_tv3;
    @ViewInject(R.id.prompt_ll3)
    private LinearLayout prompt_ll3;
    @ViewInject(R.id.note_tv3)
    private TextView note_tv3;
    @ViewInject(R.id.note_ll3)
    private LinearLayout note_ll3;

    @ViewInject(R.id.prompt_tv4)
    private TextView prompt_tv4;
    @ViewInject(R.id.prompt_ll4)
    private LinearLayout prompt_ll4;
    @ViewInject(R.id.note_tv4)
    private TextView note_tv4;
    @ViewInject(R.id.note_ll4)
    private LinearLayout note_ll4;

    @ViewInject(R.id.prompt_tv5)
    private TextView prompt_tv5;
    @ViewInject(R.id.prompt_ll5)
    private LinearLayout prompt_ll5;
    @ViewInject(R.id.note_tv5)
    private TextView note_tv5;
    @ViewInject(R.id.note_ll5)
    private LinearLayout note_ll5;

    @ViewInject(R.id.prompt_tv6)
    private TextView prompt_tv6;
    @ViewInject(R.id.prompt_ll6)
    private LinearLayout prompt_ll6;
    @ViewInject(R.id.note_tv6)
    private TextView note_tv6;
    @ViewInject(R.id.note_ll6)
    private LinearLayout note_ll6;

    /**
     * Parsed from the "lesson" extra. It supplies the audio file name, the audio URL and the id
     * used in the exercise request.
     */
    private Lesson lesson;
    /**
     * Exercises in the order the server sent them. The time callback scans them by index and
     * compares each start time with the next one's.
     */
    List<LessonExercise> lessonExerciseList;
    /**
     * Index of the last exercise that paused playback, or -1. The time scan starts one past it, so
     * setting it to -1 lets every exercise fire again.
     */
    private int current_index;
    /**
     * Playback position in ms at the automatic pause. continue_bt seeks back here.
     */
    private int pause_position;
    /**
     * "0" matches no panel, so hideExercisePanel hides none before the first exercise.
     */
    private String now_ex_type = "0";

    /**
     * Start position in ms passed in the intent, -1 when absent. Only a positive value makes init
     * seek and start.
     */
    private int nowstime = -1;
    /**
     * Set at the first time update past three minutes, so the purchase check runs at most once per
     * screen.
     */
    private boolean if_show_zf = false;

    /**
     * Read once when the activity is constructed.
     */
    private final NewUserInfo myuser= MyApplication.m_User;

    /**
     * The lesson arrives as a JSON string in the "lesson" extra. Nothing else happens until
     * exersHandler receives the exercise list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 120 dp square images stretched with FIT_XY, falling back to the launcher icon when
        // loading fails.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();

        Bundle bundle = getIntent().getExtras();
        String lesson_json = bundle.getString("lesson");
        // Resume position in ms. It defaults to -1 when the caller sends none.
        nowstime = bundle.getInt("nowstime",-1);
        // With a null or empty extra, or JSON that parses to null, only a toast is shown: no
        // request is sent and playback never starts.
        if (lesson_json != null  && !lesson_json.equals("")){
            lesson = JSON.parseObject(lesson_json, Lesson.class);
            if (lesson != null){
                // The reply is delivered to exersHandler.
                AsyncHttpPost.getInstance(exersHandler).gh_slideexer(lesson.getId());
            }else {
                ToastMaker.showLongToast("数据错误！");
            }
        }else {
            ToastMaker.showLongToast("数据错误！");
        }
    }

    /**
     * Bound to the main looper, so the list building and the call to initDownLoadData run on the
     * UI thread.
     */
    Handler exersHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null){
                switch (msg.what){
                    // Only the message code 158 carries the exercise array. Any other code shows
                    // an error toast and nothing loads.
                    case 158:
                        JSONArray datearray = (JSONArray)msg.obj;
                        if (datearray != null){
                            // Each row is a JSONArray of columns by position: 0 id, 1 start time
                            // in seconds, 2 type, 3 question, 4 items, 5 item image URLs, 6
                            // answer, 7 media file name, 8 media URL, 10 note and 11 prompt.
                            lessonExerciseList = new ArrayList<>();
                            for (int i = 0; i < datearray.length(); i++){
                                LessonExercise lessonExercise = new LessonExercise();
                                JSONArray obj = datearray.optJSONArray(i);
                                // A missing id becomes "0". A missing type becomes 0, which
                                // matches no panel.
                                String id = String.valueOf(obj.optInt(0,0));
                                String time_start = obj.optString(1,"");
                                int type = obj.optInt(2,0);
                                String question = obj.optString(3,"");
                                String items = obj.optString(4,"");
                                String itemurls = obj.optString(5,"");
                                String answer = obj.optString(6,"");
                                String media = obj.optString(7,"");
                                String mediaurl = obj.optString(8,"");
                                String note = obj.optString(10,"");
                                String prompt = obj.optString(11,"");

                                // For type 4 the red font tags in items become "@" and "$"
                                // markers, and the note is appended to the question after "^" with
                                // the same markers and "#" for "&nbsp;". initExercise4 splits on
                                // "^", so for a question without its own "^" the rewritten note
                                // becomes the second part shown in tv2_e4.
                                if (type == 4){
                                    items = items.replace("<font color=\"red\">","@");
                                    items = items.replace("</font>","$");
                                    question += "^" + note.replace("<font color=\"red\">","@").replace("</font>","$").replace("&nbsp;","#");
                                }else if (type == 5){
                                    // initExercise5 splits rows on "\r\n", so "##" separators
                                    // become row breaks. For example "a ___##b ___" turns into two
                                    // rows.
                                    items = items.replace("##","\r\n");
                                }

                                lessonExercise.setId(id);
                                lessonExercise.setLesson_id(lesson.getId());
                                lessonExercise.setTime_start(time_start);
                                // The end time is always "0". The time scan uses the next
                                // exercise's start time as the end of each window instead.
                                lessonExercise.setTime_end("0");
                                lessonExercise.setType(String.valueOf(type));
                                lessonExercise.setQuestion(question);
                                lessonExercise.setItems(items);
                                lessonExercise.setAnswer(answer);
                                lessonExercise.setMedia(media);
                                lessonExercise.setPrompt(prompt);
                                lessonExercise.setNote(note);
                                // The URL fields are set directly. The proxy URLs used later join
                                // them with "&filename=" and the matching file name.
                                lessonExercise.mediaurl = mediaurl;
                                lessonExercise.itemurls = itemurls;
                                lessonExerciseList.add(lessonExercise);
                            }
                        }

                        // Runs even when the array is null. It shows the wait dialog and leads to
                        // init.
                        initDownLoadData();

                    break;
                    default:
                        ToastMaker.showShortToast("获取习题信息出错！");
                        break;
                }
            }
        }
    };

    /**
     * Sets up playback once the lesson audio is available or its download failed (then it is
     * streamed). Called after the wait dialog exists, which is dismissed here first.
     */
    private void init() {
        // Closes the wait dialog opened by initDownLoadData. That dialog is created before this
        // method is reached.
        dialog.dismiss();
        // Starts the exercise scan at index 0.
        current_index = -1;
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        video_view.setSkbProgress(seekBar);
        video_view.setTimeView(play_time);
        // At the end of the track only the button icon changes back to the paused image.
        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                play_iv.setImageResource(R.mipmap.role_play0);
            }
        });
        // Runs on every position update from the player with the position and duration in ms. It
        // handles the one-time purchase prompt and the exercise pauses.
        video_view.setOnMediaPlayTimeUpdater(new MyVideoPlayer.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int position, int duration) {

                // 60 * 3 * 1000 = 180000 ms, so the check fires on the first update after three
                // minutes of audio.
                if (position > 60 * 3 * 1000 && !if_show_zf){
                    // The prompt appears only when the stored book status is not "1" and the
                    // user's check status is false. In that case playback is paused first.
                    if (!SharedUtils.getBookStatus(LessonVideoMainHPActivity.this).equals("1") && !myuser.m_checkstatus) {
                        if (video_view.isPlaying()) {
                            video_view.pause();
                            play_iv.setImageResource(R.mipmap.role_play0);
                        }

                        // The sale price is a whole number of hundredths. For example "1990" gives
                        // 1990 / 100 = 19 and 1990 % 100 = 90, so "19.90"; "5" gives "0.05".
                        Book book = JSON.parseObject(SharedUtils.getBook(LessonVideoMainHPActivity.this), Book.class);
                        // The first button opens the payment screen. The second only dismisses,
                        // and playback stays paused until the learner taps play.
                        BaseDialog2.getDialog(LessonVideoMainHPActivity.this, "",
                                "您可以继续体验本免费单元",
                                "或 使用本册书所有课程内容，只需支付",
                                String.format(Locale.US, "%d.%02d", Integer.parseInt(book.getSale_price()) / 100, Integer.parseInt(book.getSale_price()) % 100),
                                null, "前往支付", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                                        startActivity(intent);
                                    }
                                }, "继续体验", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }

                    // Set whether or not the dialog appeared, so a paid book is also checked only
                    // once.
                    if_show_zf = true;
                }

                // Searches the exercises after current_index for the one whose window holds the
                // position. With starts "12.5" and "40", position 13000 matches i = 0 (12500 <
                // 13000 < 40000). The next scan starts at 1, and 13000 > 40000 fails, so exercise
                // 0 fires once.
                for (int i = current_index+1; i < lessonExerciseList.size();i++){
                    if (position > Double.parseDouble(lessonExerciseList.get(i).getTime_start()) * 1000){
                        // The last exercise has no upper bound: any position past its start
                        // matches it.
                        if (i == lessonExerciseList.size() - 1 || position < Double.parseDouble(lessonExerciseList.get(i+1).getTime_start()) * 1000){
                            current_index = i;
                            // Saved so that continue_bt resumes exactly where the exercise
                            // interrupted.
                            pause_position = position;
                            // Playback pauses at once, but the panel opens only after the 1500 ms
                            // delay below.
                            video_view.pause();
                            play_iv.setImageResource(R.mipmap.role_play0);
                            img_play_rl.setVisibility(View.GONE);
                            img_play_ll.setVisibility(View.GONE);
                            lxll_iv.setVisibility(View.VISIBLE);

                            // Copied into a final local so the delayed runnable can check it
                            // against current_index.
                            int finalI = i;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    img_play_rl.setVisibility(View.VISIBLE);
                                    img_play_ll.setVisibility(View.VISIBLE);
                                    lxll_iv.setVisibility(View.GONE);
                                    // Aborts when, during the 1.5 s, playback resumed or a seek
                                    // reset current_index. This keeps a stale exercise from
                                    // opening over running audio.
                                    if (video_view.isPlaying() || current_index != finalI) {
                                        return;
                                    }
                                    // play_ll is hidden while a panel is open. hideExercisePanel
                                    // shows it again.
                                    play_ll.setVisibility(View.GONE);

                                    LessonExercise lessonExercise = lessonExerciseList.get(finalI);
                                    now_ex_type = lessonExercise.getType();
                                    // Exactly one panel is shown at a time, chosen by the type
                                    // string "1" to "6". hideExercisePanel branches on the same
                                    // values and must be kept in step with this list.
                                    if (now_ex_type.equals("1")){
                                        initExercise1(lessonExercise);
                                        ll_e1.setVisibility(View.VISIBLE);
                                    }else if (now_ex_type.equals("2")){
                                        initExercise2(lessonExercise);
                                        ll_e2.setVisibility(View.VISIBLE);
                                    }else if (now_ex_type.equals("3")){
                                        initExercise3(lessonExercise);
                                        ll_e3.setVisibility(View.VISIBLE);
                                    }else if (now_ex_type.equals("4")){
                                        initExercise4(lessonExercise);
                                        ll_e4.setVisibility(View.VISIBLE);
                                    }else if (now_ex_type.equals("5")){
                                        initExercise5(lessonExercise);
                                        scrollView_e5.setVisibility(View.VISIBLE);
                                    }else if (now_ex_type.equals("6")){
                                        initExercise6(lessonExercise);
                                        scrollView_e6.setVisibility(View.VISIBLE);
                                    }
                                    // The continue bar is shown even when the type matches none of
                                    // the six panels.
                                    continue_rl.setVisibility(View.VISIBLE);
                                }
                            },1500);
                        }
                    }
                }
            }
        });
        // Same path that initDownLoadData checks and downloadFile2 saves to: cache path + current
        // book id + "_" + audio file name.
        File cache_file = new File(MyApplication.m_cachepath + myuser.m_CurBookid +  "_" + lesson.getAudio());
        if (cache_file.exists()) {
            video_view.playUrl(cache_file.getPath());
        }else {
            // When the download failed, the audio is streamed from its URL through the
            // application's proxy instead.
            String proxyUrl = MyApplication.getProxy().getProxyUrl(lesson.audiourl+"&filename="+lesson.getAudio());
            video_view.playUrl(proxyUrl);
        }

        play_iv.setImageResource(R.mipmap.icon_play);
        // Used when the caller passed a resume position. For example nowstime 95000 seeks to 1 min
        // 35 s and starts.
        if (nowstime > 0){
            video_view.seekTo(nowstime);
            play_iv.setImageResource(R.mipmap.icon_play);
            if (!video_view.isPlaying()){
                video_view.start();
            }
        }
    }

    /**
     * Entry point after the exercise list arrives. It either plays straight from the cache file or
     * downloads it first.
     */
    private void initDownLoadData() {
        // The reply can arrive after the screen has closed. Showing a dialog on a destroyed
        // activity is then avoided.
        if (isDestroyed()) {
            return;
        }
        dialog = showWaitDialog("数据加载中...",false, null);
        String filepath = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio();
        File file = new File(filepath);
        // A cached file skips the download. Both paths end in init, which dismisses this dialog.
        if (file.exists()){
            init();
        }else {
            downloadFile2(lesson.audiourl,filepath);
        }
    }

    /**
     * Static, so one executor is shared by every download this class starts.
     */
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);

    /**
     * Downloads url to path and calls init on success or on error. The cancel and progress
     * callbacks do nothing.
     */
    private void downloadFile2(String url, String path) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(path);
        // The file is saved under exactly the given path, with no renaming. init looks for that
        // exact path.
        params.setCancelFast(true);
        params.setAutoRename(false);
        params.setAutoResume(true);

        // All downloads share one three-thread executor, so its threads are reused.
        params.setExecutor(DOWNLOAD_EXECUTOR);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File file) {
                // Both success and error lead to init. init chooses the cache file or the streamed
                // URL by checking whether the file exists.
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

    /**
     * Wires every button and tap target. The exercise listeners read nowexercise and the per-panel
     * fields that the initExerciseN methods fill.
     */
    @Override
    protected void setListener() {
        super.setListener();
        fh_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only schedules the close, so the position saved on the next line still
                // comes from the live player.
                finish();
                SharedUtils.putLessonPosition(LessonVideoMainHPActivity.this,String.valueOf(video_view.getCurrentPosition()));
            }
        });

        // Hides the small picture and shows iv2_e1 bound to the same proxy URL. Tapping iv2_e1
        // swaps back.
        iv_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                iv2_e1.setVisibility(View.VISIBLE);

                String proxyUrl = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                x.image().bind(iv2_e1,proxyUrl,imageOptions,null);
            }
        });

        iv2_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                iv_e1.setVisibility(View.VISIBLE);
            }
        });

        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!video_view.isPlaying()) {
                    // Starts only when the position is past 1 ms. At 0 or 1 a tap does nothing,
                    // and a tap while playing pauses.
                    if (video_view.getCurrentPosition() > 1) {
                        video_view.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                        // Starting from the play button closes any open panel without seeking.
                        // current_index is unchanged, so the same exercise will not fire again.
                        hideExercisePanel();
                    }
                } else {
                    video_view.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });

        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!video_view.isPlaying()) {
                    // Seeks back to the pause point before starting. current_index still points at
                    // this exercise, so the scan resumes with the next one.
                    video_view.seekTo(pause_position);
                    video_view.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                    hideExercisePanel();
                }
            }
        });

        // Jumps back a tenth of the track. For example, with a duration of 300000 ms each tap
        // moves 30000 ms.
        left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset so that an exercise whose window holds the new position fires again on the
                // next update.
                current_index = -1;
                video_view.seekTo(video_view.getCurrentPosition() - video_view.getDuration() / 10);
                hideExercisePanel();
                if (!video_view.isPlaying()){
                    video_view.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                }

            }
        });

        // Jumps forward a tenth of the track and restarts the exercise scan from the first
        // exercise.
        right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_index = -1;
                video_view.seekTo(video_view.getCurrentPosition() + video_view.getDuration() / 10);
                hideExercisePanel();
                if (!video_view.isPlaying()){
                    video_view.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            }
        });

        // Plays the type 2 clip from nowexercise's media URL and file name. playAudio swaps the
        // icon while playing.
        iv_ll_e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String proxyUrl = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                playAudio(proxyUrl,play_iv_e2);
            }
        });

        // Blanks every slot to two spaces, restores the default green text and marks each slot
        // unwritten. It relies on iflowlayout_e3 having one child per options_e3 entry.
        clear_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < options_e3.length; i++){
                    ifWriteList_e3.set(i,false);
                    TextView textView = (TextView)iflowlayout_e3.getChildAt(i);
                    textView.setText("  ");
                    textView.setTextColor(Color.parseColor("#4c8e2b"));
                }
            }
        });

        // Shows the hint for 3000 ms. For example the answer "ap^ple" shows "ap ple".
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
                },3000);
            }
        });

        // Same clip button as type 2, but for the type 4 panel and its own icon.
        iv_ll_e4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String proxyUrl = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                playAudio(proxyUrl,play_iv_e4);
            }
        });

        // Unhides every chip and clears every row's word. Indexing dragobjs_e5 by chip index works
        // because both lists have one entry per answer word.
        rt_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if_submitted_e5 = false;
                for (int i = 0;i < flowlayout_e5.getChildCount(); i++){
                    flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                    dragobjs_e5.get(i).setS2("");
                    listViewAdapter5.notifyDataSetChanged();
                }
            }
        });

        // Grades once: every row must hold a word, otherwise a toast is shown and nothing is
        // locked. After a submit only the reset button clears the lock.
        sb_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!if_submitted_e5){
                    boolean if_full = true;
                    for (int i = 0;i < dragobjs_e5.size();i++){
                        if (dragobjs_e5.get(i).getS2().equals("")){
                            if_full = false;
                        }
                    }
                    if (if_full){
                        if_submitted_e5 = true;
                        boolean if_all_correct = true;
                        // Exact string match between the dropped word and the trimmed correct
                        // word. A single mismatch plays the error sound.
                        for (int i = 0;i < dragobjs_e5.size();i++){
                            if (!dragobjs_e5.get(i).getS2().equals(dragobjs_e5.get(i).getS3())){
                                if_all_correct = false;
                                break;
                            }
                        }

                        if (if_all_correct){
                            playRightAudio();
                        }else { playErrorAudio();}

                        // Redraws the rows so the adapter shows the coloured words and the correct
                        // answers.
                        listViewAdapter5.notifyDataSetChanged();
                    }else {
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });

        // Same reset as type 5, for the picture grid.
        rt_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if_submitted_e6 = false;
                for (int i = 0;i < flowlayout_e6.getChildCount(); i++){
                    flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                    dragobjs_e6.get(i).setS2("");
                    gridImgAdapter6.notifyDataSetChanged();
                }
            }
        });

        // Same grading as type 5, over the picture cells. Here the words are compared untrimmed.
        sb_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!if_submitted_e6){
                    boolean if_full = true;
                    for (int i = 0;i < dragobjs_e6.size();i++){
                        if (dragobjs_e6.get(i).getS2().equals("")){
                            if_full = false;
                        }
                    }
                    if (if_full){
                        if_submitted_e6 = true;
                        boolean if_all_correct = true;
                        for (int i = 0;i < dragobjs_e6.size();i++){
                            if (!dragobjs_e6.get(i).getS2().equals(dragobjs_e6.get(i).getS3())){
                                if_all_correct = false;
                                break;
                            }
                        }

                        if (if_all_correct){
                            playRightAudio();
                        }else { playErrorAudio();}

                        gridImgAdapter6.notifyDataSetChanged();
                    }else {
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });

    }

    /**
     * Fills the type 1 panel: question text, an optional picture, the options list and the prompt.
     * The note is hidden until the learner answers.
     */
    public void initExercise1(LessonExercise lessonExercise){

        nowexercise = lessonExercise;
        note_ll1.setVisibility(View.GONE);
        tv2_e1.setVisibility(View.GONE);
        iv_e1.setVisibility(View.VISIBLE);
        iv2_e1.setVisibility(View.GONE);

        if_submitted1 = false;

        // "en^zh" fills both lines. With three or more parts only the first is shown; without "^"
        // the whole question goes to the first line.
        if (lessonExercise.getQuestion() != null){
            if (lessonExercise.getQuestion().contains("^")){
                String[] strings = lessonExercise.getQuestion().split("\\^");
                if (strings.length == 2){
                    lessonExercise.setQuestion_en(strings[0]);
                    lessonExercise.setQuestion_zh(strings[1]);
                    tv1_e1.setText(lessonExercise.getQuestion_en());
                    tv2_e1.setText(lessonExercise.getQuestion_zh());
                }else if (strings.length > 0){
                    lessonExercise.setQuestion_en(strings[0]);
                    lessonExercise.setQuestion_zh("");
                    tv1_e1.setText(lessonExercise.getQuestion_en());
                    tv2_e1.setText(lessonExercise.getQuestion_zh());
                }
            }else {
                tv1_e1.setText(lessonExercise.getQuestion());
                tv2_e1.setText("");
            }
        }
        // Both image views are bound up front, so the swap in setListener shows a loaded picture.
        if (lessonExercise.getMedia() != null && !lessonExercise.getMedia().equals("")) {
            iv_ll_e1.setVisibility(View.VISIBLE);
            iv_e1.setVisibility(View.VISIBLE);
            String proxyUrl = MyApplication.getProxy().getProxyUrl(lessonExercise.mediaurl+"&filename="+lessonExercise.getMedia());
            x.image().bind(iv_e1, proxyUrl, imageOptions, null);
            x.image().bind(iv2_e1, proxyUrl, imageOptions, null);
        }else {
            iv_ll_e1.setVisibility(View.GONE);
        }

        // Options are separated by "\r\n". The answer must be a plain integer index into them, for
        // example "1" marks the second option.
        String[] items = lessonExercise.getItems().split("\r\n");
        int index = Integer.parseInt(lessonExercise.getAnswer());

        if (items.length > 0) {
            dataObjs = new ArrayList<>();
            for (int j = 0;j < items.length;j++){
                DataObj obj = new DataObj();
                obj.setItem_(items[j]);
                obj.setIf_select(false);
                obj.setIf_answer(j == index);
                dataObjs.add(obj);
            }
            listViewAdpater1 = new ListViewAdapter1(LessonVideoMainHPActivity.this,dataObjs);
            listview_e1.setAdapter(listViewAdpater1);
        }

        if (lessonExercise.getPrompt() != null && !lessonExercise.getPrompt().equals("")){
            prompt_tv1.setText(lessonExercise.getPrompt());
            prompt_ll1.setVisibility(View.VISIBLE);
        }else {
            prompt_ll1.setVisibility(View.GONE);
        }

        // The note text is set here, but note_ll1 appears only after the learner taps an option.
        if (lessonExercise.getNote() != null && !lessonExercise.getNote().equals("")){
            note_tv1.setText(lessonExercise.getNote());
        }

    }

    /**
     * Fills the picture-grid panel. The learner picks one image, the blank is filled with the
     * answer word and the cells are coloured.
     */
    public void initExercise2(LessonExercise lessonExercise) {
        nowexercise = lessonExercise;
        note_ll2.setVisibility(View.GONE);
        tv3_e2.setVisibility(View.GONE);
        iv_ll_e2.setVisibility(View.GONE);

        // Reset before parsing, so an empty answer leaves index -1 and an empty word.
        answer_index_e2 = -1;
        answer_word_e2 = "";
        user_answer_e2 = -1;

        String[] s = lessonExercise.getQuestion().split("\\^");
        lessonExercise.setQuestion_en(s[0]);
        // Every "___" becomes "_?_". The pick handler replaces that marker with the answer word.
        if (lessonExercise.getQuestion_en().contains("___")){
            lessonExercise.setQuestion_en(lessonExercise.getQuestion_en().replace("___","_?_"));
        }
        if (s.length >= 2) {
            lessonExercise.setQuestion_zh(s[1]);
        }

        // A non-empty answer must hold "index^word". For example "2^cat" gives index 2 and word
        // "cat"; without a "^" the [1] access throws.
        if (lessonExercise.getAnswer() != null && !lessonExercise.getAnswer().equals("")){
            answer_index_e2 = Integer.parseInt(lessonExercise.getAnswer().split("\\^")[0]);
            answer_word_e2 = lessonExercise.getAnswer().split("\\^")[1];
        }

        tv2_e2.setText(lessonExercise.getQuestion_en());
        if (lessonExercise.getQuestion_zh() != null) {
            tv3_e2.setText(lessonExercise.getQuestion_zh());
        }else {
            tv3_e2.setText("");
        }

        if (lessonExercise.getMedia() != null && !lessonExercise.getMedia().equals("")){
            iv_ll_e2.setVisibility(View.VISIBLE);
        }

        ArrayList<String> datas = new ArrayList<>();
        ArrayList<String> dataurls = new ArrayList<>();

        String[] itemurls = null;
        String[] items = null;
        // Image URLs and file names come as parallel "\r\n"-separated lists. The adapter joins
        // entry i of each, so they must have the same length.
        if (!TextUtils.isEmpty(lessonExercise.itemurls)){
            itemurls = lessonExercise.itemurls.split("\r\n");
            Collections.addAll(dataurls, itemurls);
        }
        if (!TextUtils.isEmpty(lessonExercise.getItems())){
            items = lessonExercise.getItems().split("\r\n");
            Collections.addAll(datas, items);
        }

        GridImgAdapter adapter=new GridImgAdapter(LessonVideoMainHPActivity.this,datas,dataurls);
        gridView2.setAdapter(adapter);

        if (lessonExercise.getPrompt() != null && !lessonExercise.getPrompt().equals("")){
            prompt_tv2.setText(lessonExercise.getPrompt());
            prompt_ll2.setVisibility(View.VISIBLE);
        }else {
            prompt_ll2.setVisibility(View.GONE);
        }
        if (lessonExercise.getNote() != null && !lessonExercise.getNote().equals("")){
            note_tv2.setText(lessonExercise.getNote());
        }
    }

    /**
     * Plays a short clip into the shared static player and shows the playing icon once it is
     * prepared. On completion the icon returns to the idle image.
     */
    private void playAudio(String filepath, final ImageView imageView) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(filepath);
                // Preparation is asynchronous, so playback starts in onPrepared. The listeners are
                // attached before that callback can run on this thread.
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

                        // Returning false makes MediaPlayer call the completion listener after an
                        // error, so the icon still resets.
                        return false;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            //如果音频正在播放，就停止，重新播放
            try {
                // Reusing the player needs reset first. setDataSource is only allowed from the
                // idle state, so a second tap would fail without it.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filepath);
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
     * Builds the spelling panel: one blank slot per answer part and one chip per distinct part,
     * sorted. Tapping a chip fills the first blank slot, and filling the last slot grades every
     * slot.
     */
    public void initExercise3(LessonExercise lessonExercise) {
        nowexercise = lessonExercise;
        note_ll3.setVisibility(View.GONE);

        // Both rows are rebuilt from scratch, so no slots or chips from an earlier type 3 exercise
        // remain.
        iflowlayout_e3.removeAllViews();
        flowlayout_e3.removeAllViews();

        zh_tv_e3.setText(lessonExercise.getQuestion());
        tishi_e3 = lessonExercise.getAnswer().replace("^"," ");
        options_e3 = lessonExercise.getAnswer().split("\\^");
        ifWriteList_e3 = new ArrayList<>();
        List<String> stringList = new ArrayList<>();

        for (int j = 0; j < options_e3.length; j++) {
            ifWriteList_e3.add(j,false);

            final TextView xxText = new TextView(LessonVideoMainHPActivity.this);
            xxText.setTextColor(Color.parseColor("#4c8e2b"));
            xxText.setHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
            xxText.setTextSize(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,10));
            xxText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            xxText.setLayoutParams(params);
            xxText.setBackgroundResource(R.mipmap.word_line_bg_03);
            xxText.setPadding(0,0,0,5);
            xxText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
            // The slot index is stored as the tag so the click listener can clear the matching
            // flag.
            xxText.setTag(j);
            xxText.setText("  ");
            xxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A blank slot holds two spaces and also passes this test. Either way the slot
                    // becomes blank again and is marked unwritten.
                    if (xxText.getText().length() > 0){
                        xxText.setText("  ");
                        xxText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList_e3.set((int)xxText.getTag(),false);
                    }
                }
            });
            iflowlayout_e3.addView(xxText);

            // Repeated parts give one chip. For example "b^a^n^a^n^a" makes six slots but chips
            // for "b", "a" and "n".
            if (!stringList.contains(options_e3[j])){
                stringList.add(options_e3[j]);
            }
        }

        String[] strings = stringList.toArray(new String[0]);
        // Chips are shown in sorted order, so the example above displays "a", "b", "n".
        Arrays.sort(strings);
        for (int i = 0; i < strings.length; i++) {
            final TextView btText = new TextView(LessonVideoMainHPActivity.this);
            btText.setTag(i);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
            btText.setTextSize(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,7));
            btText.setText(strings[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                    DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                    DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                    DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5));
            btText.setLayoutParams(params);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER);
            btText.setMinWidth(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
            btText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
            btText.setPadding(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),0,
                    DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),0);
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills only the first unwritten slot. With flags [true, false, true] a tap
                    // fills slot 1.
                    for (int i = 0; i < ifWriteList_e3.size(); i++){
                        if (!ifWriteList_e3.get(i)){
                            TextView textView = (TextView) iflowlayout_e3.getChildAt(i);
                            textView.setText(btText.getText());
                            ifWriteList_e3.set(i,true);

                            boolean if_have_no_write = false;
                            for (int j = 0; j < ifWriteList_e3.size(); j++){
                                if (!ifWriteList_e3.get(j)){
                                    if_have_no_write = true;
                                    break;
                                }
                            }

                            // Grading happens only when no slot is empty. Each slot is compared
                            // with the part at its index, and mismatches turn red.
                            if (!if_have_no_write) {
                                boolean if_correct = true;
                                for (int j = 0; j < options_e3.length; j++) {
                                    TextView textView2 = (TextView) iflowlayout_e3.getChildAt(j);
                                    if (!textView2.getText().equals(options_e3[j])){
                                        if_correct = false;
                                        textView2.setTextColor(Color.RED);
                                    }else {
                                        textView2.setTextColor(Color.parseColor("#4c8e2b"));
                                    }
                                }

                                if (if_correct){
                                    playRightAudio();
                                }else {playErrorAudio();}

                                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                                    note_ll3.setVisibility(View.VISIBLE);
                                }
                            }

                            // Returns after filling one slot. When every slot is already filled,
                            // the loop finds none, so the tap changes nothing until a slot is
                            // cleared.
                            return;
                        }
                    }
                }
            });
            flowlayout_e3.addView(btText);
        }

        if (lessonExercise.getPrompt() != null && !lessonExercise.getPrompt().equals("")){
            prompt_tv3.setText(lessonExercise.getPrompt());
            prompt_ll3.setVisibility(View.VISIBLE);
        }else {
            prompt_ll3.setVisibility(View.GONE);
        }
        if (lessonExercise.getNote() != null && !lessonExercise.getNote().equals("")){
            note_tv3.setText(lessonExercise.getNote());
        }
    }

    /**
     * Fills the listen-and-choose panel: an HTML question line, an optional second line, the
     * option list and the clip button.
     */
    public void initExercise4(LessonExercise lessonExercise) {
        nowexercise = lessonExercise;
        note_ll4.setVisibility(View.GONE);
        tv2_e4.setVisibility(View.GONE);
        iv_ll_e4.setVisibility(View.GONE);
        if_submitted_e4 = false;

        // The handler always appends "^" + note, so an empty note leaves "q^". split drops the
        // trailing empty part, giving one element and the else branch.
        String[] strings = lessonExercise.getQuestion().split("\\^");
        if (strings.length == 2){
            lessonExercise.setQuestion_en(strings[0]);
            lessonExercise.setQuestion_zh(strings[1]);
            // fromHtml renders any font tags left in the question's first part.
            tv1_e4.setText(Html.fromHtml(lessonExercise.getQuestion_en()));
            tv2_e4.setText(lessonExercise.getQuestion_zh());
        }else if (strings.length > 0){
            lessonExercise.setQuestion_en(strings[0]);
            lessonExercise.setQuestion_zh("");
            tv1_e4.setText(Html.fromHtml(lessonExercise.getQuestion_en()));
            tv2_e4.setText(lessonExercise.getQuestion_zh());
            tv2_e4.setVisibility(View.GONE);
        }

        String[] items = lessonExercise.getItems().split("\r\n");

        // As in type 1, the answer is the integer index of the correct option line.
        int index = Integer.parseInt(lessonExercise.getAnswer());
        if (items.length > 0) {
            dataObjs = new ArrayList<>();
            for (int j = 0;j < items.length;j++){
                DataObj obj = new DataObj();
                obj.setItem_(items[j]);
                obj.setIf_select(false);
                obj.setIf_answer(j == index);
                dataObjs.add(obj);
            }
            listViewAdpater4 = new ListViewAdapter4(LessonVideoMainHPActivity.this,dataObjs);
            listview_e4.setAdapter(listViewAdpater4);
        }

        if (lessonExercise.getMedia() != null && !lessonExercise.getMedia().equals("")){
            iv_ll_e4.setVisibility(View.VISIBLE);
        }

        if (lessonExercise.getPrompt() != null && !lessonExercise.getPrompt().equals("")){
            prompt_tv4.setText(lessonExercise.getPrompt());
            prompt_ll4.setVisibility(View.VISIBLE);
        }else {
            prompt_ll4.setVisibility(View.GONE);

        }
        if (lessonExercise.getNote() != null && !lessonExercise.getNote().equals("")){
            note_tv4.setText(lessonExercise.getNote());
        }
    }

    /**
     * Fills the sentence drag panel: rows with a "___" blank and a sorted chip per answer word.
     * Long-pressing a chip starts a drag that a row accepts.
     */
    public void initExercise5(LessonExercise lessonExercise) {
        nowexercise = lessonExercise;
        note_ll5.setVisibility(View.GONE);

        flowlayout_e5.removeAllViews();
        if_submitted_e5 = false;

        String[] strings1 = lessonExercise.getAnswer().split("\\^");
        // Two splits of the same answer. strings keeps row order for grading, and strings1 is
        // sorted for the chips. For example "run^eat" expects "run" then "eat", while the chips
        // read "eat", "run".
        String[] strings = lessonExercise.getAnswer().split("\\^");
        Arrays.sort(strings1);
        // Arrays.asList gives a fixed-size list backed by the array. The set calls below work, but
        // adding would throw.
        quesions_e5 = Arrays.asList(strings1);
        String[] items = lessonExercise.getItems().split("\r\n");
        // Rows and answer words must pair one to one. Otherwise a toast is shown and the list
        // keeps its previous adapter.
        if (strings.length == items.length){
            dragobjs_e5 = new ArrayList<>();
            for (int j = 0; j < strings.length; j++) {
                Dragobj dragobj = new Dragobj();

                // A row "I ___ fast.^hint" gives s1 "I ___ fast." and s4 "hint". A row without a
                // blank gets " ___" appended, so "They eat" becomes "They eat ___".
                if (items[j].contains("^")){
                    dragobj.setS1(items[j].split("\\^")[0]);
                    if (!items[j].split("\\^")[0].contains("___")){
                        dragobj.setS1(items[j].split("\\^")[0] + " ___");
                    }
                    // The -1 limit keeps a trailing empty part, so "They eat^" still has an
                    // element [1], equal to "".
                    if (items[j].split("\\^", -1)[1] != null){
                        dragobj.setS4(items[j].split("\\^", -1)[1]);
                    }
                }else {
                    dragobj.setS1(items[j]);
                    if (!items[j].contains("___")){
                        dragobj.setS1(items[j].split("\\^")[0] + " ___");
                    }
                    dragobj.setS4("");
                }
                dragobj.setS2("");
                // Both the row answers and the chip words are trimmed, so spaces around "^" don't
                // spoil the exact comparison at submit.
                dragobj.setS3(strings[j].trim());

                dragobjs_e5.add(dragobj);
            }

            for (int i = 0; i < quesions_e5.size(); i++) {
                quesions_e5.set(i,quesions_e5.get(i).trim());
                final TextView btText = new TextView(LessonVideoMainHPActivity.this);
                // The tag is the trimmed word. The drag payload and the chip lookups when a word
                // is returned both read it.
                btText.setTag(quesions_e5.get(i));
                btText.setTextColor(Color.parseColor("#ffffff"));
                btText.setHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
                btText.setTextSize(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,7));
                btText.setText(quesions_e5.get(i));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5));
                btText.setLayoutParams(params);
                btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                btText.setGravity(Gravity.CENTER);
                btText.setMinWidth(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
                btText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
                btText.setPadding(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),0,
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),0);
                btText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        nowDragTextView_e5 = (TextView) view;
                        ClipData.Item item = new ClipData.Item((String) view.getTag());
                        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                        ClipData data = new ClipData("", mimeTypes, item);
                        View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
                        // No local state is passed. The dragged chip is remembered in
                        // nowDragTextView_e5 instead.
                        view.startDrag(data,shadow,null,0);
                        return true;
                    }
                });
                flowlayout_e5.addView(btText);
            }

            listViewAdapter5 = new ListViewAdapter5(LessonVideoMainHPActivity.this,dragobjs_e5);
            listview_e5.setAdapter(listViewAdapter5);

            if (lessonExercise.getPrompt() != null && !lessonExercise.getPrompt().equals("")){
                prompt_tv5.setText(lessonExercise.getPrompt());
                prompt_ll5.setVisibility(View.VISIBLE);
            }else {
                prompt_ll5.setVisibility(View.GONE);
            }
            if (lessonExercise.getNote() != null && !lessonExercise.getNote().equals("")){
                note_tv5.setText(lessonExercise.getNote());
            }
        }else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * Picture version of the drag panel. Each grid cell shows an image named by its item, and
     * chips are dropped onto the cells.
     */
    public void initExercise6(LessonExercise lessonExercise) {
        nowexercise = lessonExercise;
        note_ll6.setVisibility(View.GONE);
        flowlayout_e6.removeAllViews();
        if_submitted_e6 = false;
        // Unlike type 5 nothing is trimmed here. Chips and answers still match exactly because
        // both come from this same split.
        String[] strings1 = lessonExercise.getAnswer().split("\\^");
        String[] strings = lessonExercise.getAnswer().split("\\^");
        Arrays.sort(strings1);
        quesions_e6 = Arrays.asList(strings1);
        String[] items = lessonExercise.getItems().split("\r\n");
        if (strings.length == items.length){
            dragobjs_e6 = new ArrayList<>();
            for (int j = 0; j < strings.length; j++) {
                Dragobj dragobj = new Dragobj();
                // The item line is the image file name. GridImgAdapter6 appends it to that cell's
                // URL.
                dragobj.setS1(items[j]);
                dragobj.setS2("");
                dragobj.setS3(strings[j]);
                dragobjs_e6.add(dragobj);
            }

            for (int i = 0; i < quesions_e6.size(); i++) {
                final TextView btText = new TextView(LessonVideoMainHPActivity.this);
                btText.setTag(quesions_e6.get(i));
                btText.setTextColor(Color.parseColor("#ffffff"));
                btText.setHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
                btText.setTextSize(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,7));
                btText.setText(quesions_e6.get(i));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5));
                btText.setLayoutParams(params);
                btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                btText.setGravity(Gravity.CENTER);
                btText.setMinWidth(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
                btText.setMinHeight(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,40));
                btText.setPadding(DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),0,
                        DisplayUtil.dip2px(LessonVideoMainHPActivity.this,5),0);
                btText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        nowDragTextView_e6 = (TextView) view;
                        ClipData.Item item = new ClipData.Item((String) view.getTag());
                        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                        ClipData data = new ClipData("", mimeTypes, item);
                        View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
                        view.startDrag(data,shadow,null,0);
                        return true;
                    }
                });
                flowlayout_e6.addView(btText);
            }

            // The URL list is read by cell index, so it needs at least as many lines as there are
            // items.
            ArrayList<String> dataurls = new ArrayList<>();
            String[] itemurls = null;
            if (!TextUtils.isEmpty(lessonExercise.itemurls)){
                itemurls = lessonExercise.itemurls.split("\r\n");
                Collections.addAll(dataurls, itemurls);
            }

            gridImgAdapter6 = new GridImgAdapter6(LessonVideoMainHPActivity.this,dragobjs_e6,dataurls);
            gridView_e6.setAdapter(gridImgAdapter6);

            if (lessonExercise.getPrompt() != null && !lessonExercise.getPrompt().equals("")){
                prompt_tv6.setText(lessonExercise.getPrompt());
                prompt_ll6.setVisibility(View.VISIBLE);
            }else {
                prompt_ll6.setVisibility(View.GONE);
            }
            if (lessonExercise.getNote() != null && !lessonExercise.getNote().equals("")){
                note_tv6.setText(lessonExercise.getNote());
            }
        }else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * Seeks when the learner releases the seek bar, then restarts the exercise scan and resumes
     * playback.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        /**
         * Target position in ms from the latest progress change. fromUser is not checked, so every
         * change overwrites it.
         */
        int progress;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

            // Maps bar progress to ms. For example progress 50 of max 100 on a 240000 ms track
            // gives 120000.
            this.progress = progress * video_view.getDuration()/bar.getMax();

        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {

            // The seek closes any open panel. current_index is then set to -1, so exercises around
            // the new position can fire again.
            video_view.seekTo(progress);
            play_iv.setImageResource(R.mipmap.icon_play);
            hideExercisePanel();

            current_index = -1;
            if (!video_view.isPlaying()){
                video_view.start();
            }
        }

    }

    /**
     * Grid adapter for type 2. Each cell shows an image and, after the single pick, green for the
     * correct cell and red for a wrong pick.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<String> {

        private final ArrayList<String> dataurls;

        public GridImgAdapter(Context context, ArrayList<String> datas, ArrayList<String> imgurls) {
            super(context, datas);

            this.dataurls =imgurls;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ImgViewTag holder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_ex2_grid_item, viewGroup, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                holder = new ImgViewTag(imageView);
                view.setTag(holder);
            } else {
                holder = (ImgViewTag) view.getTag();
            }

            // URL list and file-name list are read at the same index.
            String proxyUrl = MyApplication.getProxy().getProxyUrl(this.dataurls.get(i)+"&filename="+this.datas.get(i));
            x.image().bind(holder.imageView,proxyUrl,imageOptions,null);

            // After a pick, a correct pick is green. A wrong pick is red, and the correct cell is
            // painted green by the third check.
            if (user_answer_e2 != -1 && i == user_answer_e2 && i == answer_index_e2){
                view.setBackgroundColor(Color.parseColor("#008000"));
            }
            if (user_answer_e2 != -1 && i == user_answer_e2 && user_answer_e2 != answer_index_e2){
                view.setBackgroundColor(Color.parseColor("#d83b36"));
            }
            if (user_answer_e2 != -1 && i == answer_index_e2) {
                view.setBackgroundColor(Color.parseColor("#008000"));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts only the first pick. It records the pick, redraws the colours, fills
                    // the blank with the answer word and plays the right or wrong sound.
                    if (user_answer_e2 == -1){
                        user_answer_e2 = i;
                        nowexercise.setUser_answer(""+user_answer_e2);
                        notifyDataSetChanged();

                        tv3_e2.setVisibility(View.VISIBLE);
                        tv2_e2.setText(tv2_e2.getText().toString().replace("_?_",answer_word_e2));

                        if (user_answer_e2 == answer_index_e2){
                            playRightAudio();
                        }else {playErrorAudio();}

                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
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

    /**
     * View holder that keeps a grid cell's ImageView between recycles.
     */
    private static class ImgViewTag {
        protected ImageView imageView;

        public ImgViewTag(ImageView imageView) {
            this.imageView = imageView;
        }
    }

    /**
     * One option row for types 1 and 4. if_select marks the tapped row, and if_answer marks the
     * row whose index equals the answer.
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
     * Option list for type 1. The first tap locks the panel, then the marks show the tapped row as
     * right or wrong and always reveal the correct row.
     */
    private class ListViewAdapter1 extends SimpleBaseAdapter<DataObj>{
        public ListViewAdapter1(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag1 holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                holder = new TextViewTag1(textView, imageView);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTag1) convertView.getTag();
            }

            final DataObj dataObj = this.datas.get(position);

            holder.textView.setText(dataObj.getItem_());

            // Before submission the mark images are left as they are. After it, rows that are
            // neither tapped nor correct become INVISIBLE, so they keep their space.
            if (if_submitted1) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()){
                        holder.imageView.setImageResource(R.mipmap.correct);
                    }else {
                        holder.imageView.setImageResource(R.mipmap.error);
                    }

                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (dataObj.getIf_answer()){
                        holder.imageView.setImageResource(R.mipmap.correct);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }else {
                        holder.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first tap counts. It marks the row, locks the panel and reveals the
                    // second question line and, when present, the note.
                    if (!if_submitted1) {
                        dataObj.setIf_select(true);
                        if_submitted1 = true;
                        listViewAdpater1.notifyDataSetChanged();

                        tv2_e1.setVisibility(View.VISIBLE);

                        if (dataObj.getIf_answer()){
                            playRightAudio();
                        }else {playErrorAudio();}
                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                            note_ll1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * View holder for one type 1 option: its text and its mark image.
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
     * Same behaviour as ListViewAdapter1, but locked by if_submitted_e4 and revealing tv2_e4 and
     * note_ll4.
     */
    private class ListViewAdapter4 extends SimpleBaseAdapter<DataObj>{
        public ListViewAdapter4(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                holder = new TextViewTag(textView, imageView);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTag) convertView.getTag();
            }

            final DataObj dataObj = this.datas.get(position);

            holder.textView.setText(dataObj.getItem_());

            if (if_submitted_e4) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()){
                        holder.imageView.setImageResource(R.mipmap.correct);
                    }else {
                        holder.imageView.setImageResource(R.mipmap.error);
                    }

                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (dataObj.getIf_answer()){
                        holder.imageView.setImageResource(R.mipmap.correct);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }else {
                        holder.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!if_submitted_e4) {
                        dataObj.setIf_select(true);
                        if_submitted_e4 = true;
                        listViewAdpater4.notifyDataSetChanged();

                        tv2_e4.setVisibility(View.VISIBLE);

                        if (dataObj.getIf_answer()){
                            playRightAudio();
                        }else {playErrorAudio();}
                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                            note_ll4.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            return convertView;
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
     * Row adapter for type 5. A row shows its sentence, accepts dropped chips and, after
     * submission, colours the filled word and shows the correct answer under wrong rows.
     */
    private class ListViewAdapter5 extends SimpleBaseAdapter<Dragobj>{
        public ListViewAdapter5(Context context, List<Dragobj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            TextViewTag5 holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex5_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                holder = new TextViewTag5(textView,textView3);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTag5) convertView.getTag();
            }

            final Dragobj dragobj = this.datas.get(i);

            // Before submission the rebuilt row shows the bare sentence. A dropped word then shows
            // only until the row is redrawn.
            if (!if_submitted_e5) {
                holder.textView.setText(dragobj.getS1());
            }else {
                holder.textView.setText(dragobj.getS1().replaceAll("___",dragobj.getS2()));
            }

            // The correct word for the row. It becomes visible only for wrong rows after
            // submission.
            holder.textView3.setText("答案：" + dragobj.getS3().trim());

            if (if_submitted_e5){

                SpannableString spannableString = new SpannableString(holder.textView.getText().toString());
                // The colour span covers the first place the chosen word occurs in the filled
                // sentence. With an empty word the span is 0 to 0.
                int index_s = holder.textView.getText().toString().indexOf(dragobj.getS2());
                int index_e = index_s + dragobj.getS2().length();

                // Red with the answer shown for a wrong word. Green and no answer line for a
                // correct word; an empty word also takes this branch.
                if (!dragobj.getS2().equals("") && !dragobj.getS2().equals(dragobj.getS3())){
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), index_s,index_e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), index_s,index_e, 0);
                    holder.textView3.setVisibility(View.VISIBLE);
                }else {
                    spannableString.setSpan(new ForegroundColorSpan(Color.GREEN), index_s,index_e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), index_s,index_e, 0);
                    holder.textView3.setVisibility(View.GONE);
                }

                holder.textView.setText(spannableString);

                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                    note_ll5.setVisibility(View.VISIBLE);
                }
            }else {
                holder.textView3.setVisibility(View.GONE);
            }

            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a filled row puts its word back. The first hidden chip whose tag
                    // equals the word reappears.
                    if (!dragobj.getS2().equals("")){
                        for (int i = 0; i < flowlayout_e5.getChildCount(); i++){
                            if (flowlayout_e5.getChildAt(i).getVisibility() != View.VISIBLE
                                    && flowlayout_e5.getChildAt(i).getTag().equals(dragobj.getS2())){
                                flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                                dragobj.setS2("");
                                holder.textView.setText(dragobj.getS1());
                            }
                        }
                    }
                }
            });

            // Drop target for chips. A drop replaces any earlier word in the row, returns that
            // word's chip and hides the dragged chip.
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    switch (dragEvent.getAction()){
                        // Returning true on start asks to receive the rest of this drag. Only
                        // plain-text clips are accepted.
                        case DragEvent.ACTION_DRAG_STARTED:
                            return dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        case DragEvent.ACTION_DRAG_ENTERED:
                            view.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;
                        case  DragEvent.ACTION_DRAG_EXITED:
                            view.setBackgroundColor(Color.WHITE);
                            return true;
                        case DragEvent.ACTION_DROP:
                            String dragtext = dragEvent.getClipData().getItemAt(0).getText().toString();

                            // Before the new word goes in, every chip tagged with the row's old
                            // word is made visible again.
                            if (!dragobj.getS2().equals("")){
                                for (int i = 0; i < flowlayout_e5.getChildCount(); i++){
                                    if (flowlayout_e5.getChildAt(i).getTag().equals(dragobj.getS2())){
                                        flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            dragobj.setS2(dragtext);
                            holder.textView.setText(dragobj.getS1().replaceAll("___",dragtext));
                            view.setBackgroundColor(Color.WHITE);
                            SpannableString spannableString = new SpannableString(holder.textView.getText().toString());
                            // The new word is highlighted in blue, underlined, at its first
                            // occurrence in the sentence.
                            int index_s = holder.textView.getText().toString().indexOf(dragobj.getS2());
                            int index_e = index_s + dragobj.getS2().length();
                            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), index_s,index_e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new UnderlineSpan(), index_s,index_e, 0);
                            holder.textView.setText(spannableString);

                            // Hides the chip that was dragged, so each word can sit in only one
                            // row until it is returned.
                            nowDragTextView_e5.setVisibility(View.GONE);
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * View holder for a type 5 row: the sentence and the correct-answer line.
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
     * Shared row model for both drag panels. Graders compare s2 with s3.
     */
    private static class Dragobj{
        /**
         * Sentence with a blank for type 5, or image file name for type 6.
         */
        private String s1;
        /**
         * Word the learner dropped, "" while empty.
         */
        private String s2;
        /**
         * Correct word for the row.
         */
        private String s3;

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

        /**
         * Write-only here: set in initExercise5 but never read in this class.
         */
        public void setS4(String s4) {
            this.s4 = s4;
        }

        private String s4;
    }

    /**
     * Cell adapter for type 6: an image, the dropped word and the correct word, which is shown
     * after submission.
     */
    private class GridImgAdapter6 extends SimpleBaseAdapter<Dragobj> {

        private final ArrayList<String> dataurls;

        public GridImgAdapter6(Context context, ArrayList<Dragobj> allnames, ArrayList<String> dataurl) {
            super(context, allnames);

            this.dataurls = dataurl;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextViewTag6 holder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.word_ex6_grid_item, viewGroup, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                TextView textView2 = (TextView) view.findViewById(R.id.tv2);
                holder = new TextViewTag6(textView,textView2,imageView);
                view.setTag(holder);
            } else {
                holder = (TextViewTag6) view.getTag();
            }

            final Dragobj dragobj = this.datas.get(i);

            // The dropped word comes from the row model, so a redraw keeps what the learner
            // placed.
            holder.textView.setText(dragobj.getS2());
            holder.textView2.setText(dragobj.getS3());


            // The image URL for the cell joins its URL line with the row's item file name.
            String proxyUrl = MyApplication.getProxy().getProxyUrl(this.dataurls.get(i)+"&filename="+dragobj.getS1());
            x.image().bind(holder.imageView,proxyUrl,imageOptions,null);

            // After submission a wrong word turns red and the correct word appears. An empty cell
            // keeps its colour, and the sound at submit marks it wrong.
            if (if_submitted_e6){

                if (!dragobj.getS2().equals("") && !dragobj.getS2().equals(dragobj.getS3())){
                    holder.textView.setTextColor(Color.RED);
                }
                holder.textView2.setVisibility(View.VISIBLE);

                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                    note_ll6.setVisibility(View.VISIBLE);
                }
            }else {
                holder.textView.setTextColor(Color.BLACK);
                holder.textView2.setVisibility(View.GONE);
            }

            // An empty click listener is installed on each cell.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Final copy so the drag listener updates this cell's own views.
            final TextViewTag6 finalHolder = holder;
            view.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()){
                        case DragEvent.ACTION_DRAG_STARTED:
                            return event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;
                        case  DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundColor(Color.WHITE);
                            return true;
                        case DragEvent.ACTION_DROP:
                            String dragtext = event.getClipData().getItemAt(0).getText().toString();

                            // The cell's text equals s2, so this returns every chip tagged with
                            // the word being replaced.
                            if (!finalHolder.textView.getText().toString().equals("")){
                                for (int i = 0; i < flowlayout_e6.getChildCount(); i++){
                                    if (flowlayout_e6.getChildAt(i).getTag().equals(finalHolder.textView.getText().toString())){
                                        flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            finalHolder.textView.setText(dragtext);
                            // The model is updated along with the text, so the submit check and
                            // later redraws see the new word.
                            dragobj.setS2(dragtext);

                            v.setBackgroundColor(Color.WHITE);

                            nowDragTextView_e6.setVisibility(View.GONE);
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                        default:
                            break;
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
     * View holder for a type 6 cell: the dropped word, the correct word and the image.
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
     * Releases the shared clip player and sets it to null, so a later screen's playAudio builds a
     * new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows the playback controls and hides the panel chosen by now_ex_type plus the continue bar.
     * It is called by every resume path.
     */
    private void hideExercisePanel() {
        play_ll.setVisibility(View.VISIBLE);
        if (now_ex_type.equals("1")){
            ll_e1.setVisibility(View.GONE);
        }else if (now_ex_type.equals("2")){
            ll_e2.setVisibility(View.GONE);
        }else if (now_ex_type.equals("3")){
            ll_e3.setVisibility(View.GONE);
        }else if (now_ex_type.equals("4")){
            ll_e4.setVisibility(View.GONE);
        }else if (now_ex_type.equals("5")){
            scrollView_e5.setVisibility(View.GONE);
        }else if (now_ex_type.equals("6")){
            scrollView_e6.setVisibility(View.GONE);
        }
        continue_rl.setVisibility(View.GONE);
    }

    /**
     * Sets up the system bars with the toolbar as the title bar and keyboard handling enabled.
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
