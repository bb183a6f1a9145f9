/*
 * Plays one audio lesson as a timed slide show and pauses it for interactive exercises placed on
 * the same timeline. onCreate reads the lesson from the intent and requests its slides. The slide
 * handler builds lessonCommonList and requests the exercises, and the exercise handler merges them
 * into that list by start time. initDownLoadData then fetches any missing slide images and the
 * audio, and init starts playback when they are done. During playback the player's time callback
 * picks the current entry, swaps the slide image and, just before an exercise entry, pauses and
 * shows one of six panels built by initExercise1 to initExercise6. Two data paths, chosen by
 * myuser.m_olduser, run side by side: app files with fixed server paths, or a per-book cache with
 * proxy URLs.
 */
package com.fenvenex.xxyysngt.lesson;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.fenvenex.xxyysngt.Player;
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
import com.fenvenex.xxyysngt.view.IVideoView;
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
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Views are bound by xUtils annotations, and onCreate reads title_tv right after super.onCreate,
 * so injection must be complete by then. Both Handlers are tied to the main looper. The inner
 * adapter classes read and write this activity's grading fields directly, so one set of fields
 * serves whichever exercise is on screen, and building a new exercise overwrites the state of the
 * previous one.
 */
@ContentView(R.layout.activity_lesson_main)
public class LessonMainActivity extends BaseActivity {
    @ViewInject(R.id.left_iv)
    private ImageView left_iv;
    @ViewInject(R.id.right_iv)
    private ImageView right_iv;
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.title_tv2)
    TextView title_tv2;
    @ViewInject(R.id.iv)
    ImageView iv;
    /**
     * Playback position bar, handed to player1 in init; SeekBarChangeEvent turns the position
     * where the user lets go into a seek.
     */
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.play_time)
    private TextView play_time;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.play_iv_e2)
    private ImageView play_iv_e2;
    @ViewInject(R.id.play_iv_e4)
    private ImageView play_iv_e4;
    /**
     * iv_e1 and iv2_e1 show the same type 1 exercise image; a tap on either hides it and shows the
     * other, so only one of the two is visible at a time.
     */
    @ViewInject(R.id.iv_e1)
    private ImageView iv_e1;
    @ViewInject(R.id.iv2_e1)
    private ImageView iv2_e1;
    @ViewInject(R.id.tv1_e1)
    private TextView tv1_e1;
    @ViewInject(R.id.tv2_e1)
    private TextView tv2_e1;
    /**
     * ListViewForScrollView lists hold the option rows of types 1 and 4 and the sentence rows of
     * type 5, inside their scrolling panels.
     */
    @ViewInject(R.id.listview_e1)
    private ListViewForScrollView listview_e1;
    @ViewInject(R.id.listview_e4)
    private ListViewForScrollView listview_e4;
    @ViewInject(R.id.listview_e5)
    private ListViewForScrollView listview_e5;
    @ViewInject(R.id.scrollView_e5)
    private ScrollView scrollView_e5;
    @ViewInject(R.id.scrollView_e6)
    private ScrollView scrollView_e6;
    @ViewInject(R.id.tv1_e4)
    private TextView tv1_e4;
    @ViewInject(R.id.tv2_e4)
    private TextView tv2_e4;
    @ViewInject(R.id.tv2_e2)
    private TextView tv2_e2;
    @ViewInject(R.id.tv3_e2)
    private TextView tv3_e2;
    /**
     * Grid of picture options for the type 2 exercise; GridImgAdapter colours the picked cell and
     * the correct cell after the first pick.
     */
    @ViewInject(R.id.gridView_e2)
    private GridView gridView2;
    @ViewInject(R.id.gridView_e6)
    private MyGridView gridView_e6;
    @ViewInject(R.id.ll_e1)
    private LinearLayout ll_e1;
    @ViewInject(R.id.ll_e2)
    private LinearLayout ll_e2;
    @ViewInject(R.id.ll_e3)
    private LinearLayout ll_e3;
    @ViewInject(R.id.ll_e4)
    private LinearLayout ll_e4;
    @ViewInject(R.id.iv_ll_e1)
    private LinearLayout iv_ll_e1;
    @ViewInject(R.id.iv_ll_e2)
    private LinearLayout iv_ll_e2;
    @ViewInject(R.id.iv_ll_e4)
    private LinearLayout iv_ll_e4;
    /**
     * prompt_ll1 to prompt_ll6 pair with prompt_tv1 to prompt_tv6, one pair per exercise type;
     * each initExerciseN shows its pair only when the exercise has a non-empty prompt and hides it
     * otherwise.
     */
    @ViewInject(R.id.prompt_ll1)
    private LinearLayout prompt_ll1;
    @ViewInject(R.id.prompt_ll2)
    private LinearLayout prompt_ll2;
    @ViewInject(R.id.prompt_ll3)
    private LinearLayout prompt_ll3;
    @ViewInject(R.id.prompt_ll4)
    private LinearLayout prompt_ll4;
    @ViewInject(R.id.prompt_ll5)
    private LinearLayout prompt_ll5;
    @ViewInject(R.id.prompt_ll6)
    private LinearLayout prompt_ll6;
    @ViewInject(R.id.prompt_tv1)
    private TextView prompt_tv1;
    @ViewInject(R.id.prompt_tv2)
    private TextView prompt_tv2;
    @ViewInject(R.id.prompt_tv3)
    private TextView prompt_tv3;
    @ViewInject(R.id.prompt_tv4)
    private TextView prompt_tv4;
    @ViewInject(R.id.prompt_tv5)
    private TextView prompt_tv5;
    @ViewInject(R.id.prompt_tv6)
    private TextView prompt_tv6;
    /**
     * iflowlayout_e3 holds one blank per answer word and flowlayout_e3 one chip per distinct word.
     * clear_bt_e3 and the chip listeners find blanks by child index, which matches the index into
     * options_e3 and ifWriteList_e3.
     */
    @ViewInject(R.id.iflowlayout_e3)
    private FlowLayout iflowlayout_e3;
    @ViewInject(R.id.flowlayout_e3)
    private FlowLayout flowlayout_e3;
    /**
     * Word chips for the two drag exercises: each chip's tag is its word, and the drop, tap and
     * reset code find chips again by that tag or by child index.
     */
    @ViewInject(R.id.flowlayout_e5)
    private FlowLayout flowlayout_e5;
    @ViewInject(R.id.flowlayout_e6)
    private FlowLayout flowlayout_e6;
    @ViewInject(R.id.zh_tv_e3)
    private TextView zh_tv_e3;
    @ViewInject(R.id.clear_bt_e3)
    private Button clear_bt_e3;
    @ViewInject(R.id.word_ts_bt_e3)
    private Button word_ts_bt_e3;
    @ViewInject(R.id.tish_tv_e3)
    private TextView tish_tv_e3;
    /**
     * Reset and submit buttons of the type 5 exercise; the _e6 pair does the same for type 6.
     */
    @ViewInject(R.id.rt_bt_e5)
    private Button rt_bt_e5;
    @ViewInject(R.id.sb_bt_e5)
    private Button sb_bt_e5;
    @ViewInject(R.id.rt_bt_e6)
    private Button rt_bt_e6;
    @ViewInject(R.id.sb_bt_e6)
    private Button sb_bt_e6;
    /**
     * lxll_iv is the interstitial shown for 1500 ms, while the playback area is hidden, between
     * pausing for an exercise and showing its panel.
     */
    @ViewInject(R.id.lxll_iv)
    private ImageView lxll_iv;
    @ViewInject(R.id.img_play_rl)
    private RelativeLayout img_play_rl;
    @ViewInject(R.id.img_play_ll)
    private LinearLayout img_play_ll;
    @ViewInject(R.id.info_tv)
    private TextView info_tv;
    @ViewInject(R.id.teacher_tv)
    private TextView teacher_tv;
    /**
     * Plays the bundled guide video in place of the slide area when p_index is "0" and s_index is
     * "0" or "1"; the lesson audio starts only when the video completes.
     */
    @ViewInject(R.id.video_view)
    IVideoView videoView;

    /**
     * note_tv1 to note_tv6 are filled when an exercise is built, but their note_ll containers stay
     * hidden until the learner answers or submits and the exercise's note is non-empty.
     */
    @ViewInject(R.id.note_tv1)
    private TextView note_tv1;
    @ViewInject(R.id.note_tv2)
    private TextView note_tv2;
    @ViewInject(R.id.note_tv3)
    private TextView note_tv3;
    @ViewInject(R.id.note_tv4)
    private TextView note_tv4;
    @ViewInject(R.id.note_tv5)
    private TextView note_tv5;
    @ViewInject(R.id.note_tv6)
    private TextView note_tv6;
    @ViewInject(R.id.note_ll1)
    private LinearLayout note_ll1;
    @ViewInject(R.id.note_ll2)
    private LinearLayout note_ll2;
    @ViewInject(R.id.note_ll3)
    private LinearLayout note_ll3;
    @ViewInject(R.id.note_ll4)
    private LinearLayout note_ll4;
    @ViewInject(R.id.note_ll5)
    private LinearLayout note_ll5;
    @ViewInject(R.id.note_ll6)
    private LinearLayout note_ll6;
    /**
     * tab_tv1 to tab_tv3 switch the lower area among the lesson list, the summary and the teacher
     * text; tab_tv4 opens the payment screen and is hidden for unlocked books.
     */
    @ViewInject(R.id.tab_tv1)
    private TextView tab_tv1;
    @ViewInject(R.id.tab_tv2)
    private TextView tab_tv2;
    @ViewInject(R.id.tab_tv3)
    private TextView tab_tv3;
    @ViewInject(R.id.tab_tv4)
    private TextView tab_tv4;
    /**
     * Pauses playback and opens LessonMainHPActivity with the lesson and the last known playback
     * position.
     */
    @ViewInject(R.id.qp_tv)
    private TextView qp_tv;

    /**
     * Parsed from the book stored through SharedUtils; only its sale price is read here, as an
     * integer in hundredths for the paywall dialog.
     */
    private  Book classBook;
    /**
     * Sibling lessons from the intent's "lessons" extra; they fill listview and are passed on
     * unchanged when another lesson is opened from that list.
     */
    private ArrayList<Lesson> lessonArrayList;
    private Lesson lesson;
    /**
     * Shared by every image bind in this activity: images are stretched to fill their view, and a
     * failed load shows the launcher icon.
     */
    ImageOptions imageOptions;
    /**
     * imgfiles and imgpaths are parallel, index for index, with the slides: imgpaths is where each
     * image is downloaded from, and imgfiles is the name used to build its local path.
     */
    private List<String> imgfiles;
    private List<LessonImage> lessonImageList;
    private List<String> imgpaths;
    List<LessonExercise> lessonExerciseList;
    /**
     * The merged timeline: one "image" entry per slide plus one "ex" entry per placed exercise,
     * ordered by start time in seconds. Index 0 is always a slide, because exercises are only
     * inserted at index 1 or later or appended at the end. now_playing_index points into this
     * list.
     */
    private List<LessonCommon> lessonCommonList;
    /**
     * Wraps the lesson audio. It is created in init, so it stays null until every download step
     * has finished; play_iv and right_iv check for that.
     */
    private Player player1;
    /**
     * Option rows of the current type 1 or type 4 exercise; both builders replace it, so only the
     * exercise on screen has live rows.
     */
    private ArrayList<DataObj> dataObjs;
    /**
     * Slots of the type 5 and type 6 exercises, one Dragobj per answer word in answer order;
     * submit compares each slot's dropped word with its expected word.
     */
    private ArrayList<Dragobj> dragobjs_e5;
    private ArrayList<Dragobj> dragobjs_e6;
    private ListViewAdapter1 listViewAdpater1;
    private ListViewAdapter4 listViewAdpater4;
    private ListViewAdapter5 listViewAdapter5;
    private GridImgAdapter6 gridImgAdapter6;
    /**
     * Static, so one player for exercise clips is shared across instances of this activity;
     * playAudio creates it on first use, and onDestroy releases it and clears the field.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Per-type submitted flags: once true, the option rows show marks and further taps are
     * ignored. if_submitted_e4 starts null and is first set by initExercise4, before its adapter
     * reads it.
     */
    private Boolean if_submitted1;
    private Boolean if_submitted_e4;
    private boolean if_submitted_e5;
    private boolean if_submitted_e6;
    /**
     * "0" until the first exercise appears; afterwards it keeps the type of the last exercise
     * shown, and every resume path hides the panel of that type.
     */
    private String now_ex_type;
    /**
     * True while playback is paused on an exercise. It stops the time callback from triggering the
     * same exercise again, and it makes play_iv and continue_bt seek just past the exercise's
     * start before resuming.
     */
    private Boolean if_now_exercise;
    /**
     * The exercise currently shown; its media, note and answer are read later by click listeners
     * and adapters, after the builder has returned.
     */
    private LessonCommon nowexercise;
    /**
     * Type 2 state: answer_index_e2 is the correct grid position, answer_word_e2 the word that
     * replaces "_?_", and user_answer_e2 the picked position, with -1 meaning nothing is picked
     * yet.
     */
    private String answer_word_e2;
    private int answer_index_e2;
    private int user_answer_e2;
    /**
     * Type 3 state: tishi_e3 is the answer with spaces for the hint, options_e3 the answer words
     * in order, and ifWriteList_e3 whether each blank has been filled.
     */
    private String tishi_e3;
    private String[] options_e3;
    private List<Boolean> ifWriteList_e3;
    /**
     * The chip being dragged in the type 5 exercise; the slot that accepts the drop hides it once
     * its word lands there.
     */
    private TextView nowDragTextView_e5;
    /**
     * Answer words of the type 5 exercise, sorted into chip order and trimmed as the chips are
     * built.
     */
    private List<String> quesions_e5;
    private TextView nowDragTextView_e6;
    private List<String> quesions_e6;
    /**
     * Last playback position in milliseconds from the player's time callback, -1 until the first
     * update; it is handed to LessonMainHPActivity.
     */
    private int nowstime;
    /**
     * Extras kept as strings: together they decide whether the guide video plays, and p_index is
     * forwarded when another lesson is opened.
     */
    private String p_index;
    private String s_index;
    /**
     * Set once the paywall dialog has been shown, so it appears at most once per activity
     * instance.
     */
    private boolean if_show_zf;
    /**
     * Position in lessonCommonList of the entry being played or shown; the time callback updates
     * it, and the arrow buttons step it by one.
     */
    private int now_playing_index = 0;
    /**
     * The user object's reference is read once, at construction. m_olduser picks between the two
     * data paths, and m_checkstatus unlocks lessons and skips the paywall just as a book status of
     * "1" does.
     */
    private final NewUserInfo myuser;

    /**
     * Initial values are set here. The Boolean fields not named stay null until their exercise
     * builder sets them.
     */
    public LessonMainActivity(){
        if_submitted1 =false;
        if_submitted_e5 =false;
        if_submitted_e6 =false;
        now_ex_type = "0";
        if_now_exercise = false;
        nowstime = -1;
        myuser = MyApplication.m_User;
        if_show_zf = false;
    }

    /**
     * Receives the slide list. what 6 carries LessonImage objects for old users, and what 157 a
     * JSONArray of rows for new users; any other code shows an error toast. Both branches rebuild
     * lessonCommonList, imgpaths and imgfiles in response order and then request the exercises for
     * exersHandler, whose merge relies on the slides being in ascending start time.
     */
    Handler imagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 6) {
                    lessonImageList = (ArrayList<LessonImage>) msg.obj;
                    // With no slides, no exercise request is made, so initDownLoadData and init
                    // never run and playback does not start.
                    if (lessonImageList != null && lessonImageList.size() > 0) {
                        lessonCommonList = new ArrayList<>();
                        imgpaths = new ArrayList<>();
                        imgfiles = new ArrayList<>();
                        for (int i = 0; i < lessonImageList.size(); i++) {
                            LessonImage lessonImage = lessonImageList.get(i);
                            LessonCommon lessonCommon = new LessonCommon();
                            lessonCommon.setEx_type("image");
                            lessonCommon.setLesson_id(lessonImage.getLesson_id());
                            lessonCommon.setPhoto(lessonImage.getPhoto());
                            imgpaths.add(lessonImage.getPhoto());
                            // Keeps the part after "unit_audio_image/", which init and
                            // initDownLoadData append straight onto the files directory path; the
                            // photo path must contain that marker, or reading element 1 of the
                            // split throws.
                            imgfiles.add(lessonImage.getPhoto().split("unit_audio_image/")[1]);
                            lessonCommon.setTime_start(lessonImage.getTime_start());
                            lessonCommon.setTime_end(lessonImage.getTime_end());
                            lessonCommon.setId(lessonImage.getId());
                            lessonCommonList.add(lessonCommon);
                        }
                        // Old-user exercise request, keyed by user id and lesson id; its reply is
                        // handled by exersHandler.
                        AsyncHttpPost.getInstance(exersHandler).audio_exercise(SharedUtils.getUserId(LessonMainActivity.this), lesson.getId());
                    }
                } else if (msg.what == 157) {
                    // Each row is positional: cell 0 is the id, 1 the start time in seconds, 2 the
                    // image file name and 3 the image URL; missing cells read as 0 or an empty
                    // string.
                    JSONArray rows = (JSONArray) msg.obj;
                    if (rows != null) {
                        lessonImageList = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) {
                            LessonImage lessonImage = new LessonImage();
                            JSONArray row = rows.optJSONArray(i);
                            int id = row.optInt(0, 0);
                            String timeStart = row.optString(1, "");
                            String photo = row.optString(2, "");
                            String photoUrl = row.optString(3, "");
                            lessonImage.setId(String.valueOf(id));
                            lessonImage.setLesson_id(lesson.getId());
                            lessonImage.setTime_start(timeStart);
                            // End times are fixed at "0"; only start times take part in placing
                            // exercises and in timing slides.
                            lessonImage.setTime_end("0");
                            lessonImage.setPhoto(photo);
                            lessonImage.photourl = photoUrl;
                            lessonImageList.add(lessonImage);
                        }
                        if (lessonImageList.size() > 0) {
                            lessonCommonList = new ArrayList<>();
                            imgpaths = new ArrayList<>();
                            imgfiles = new ArrayList<>();
                            for (int i = 0; i < lessonImageList.size(); i++) {
                                LessonImage lessonImage = lessonImageList.get(i);
                                LessonCommon lessonCommon = new LessonCommon();
                                lessonCommon.setEx_type("image");
                                lessonCommon.setLesson_id(lessonImage.getLesson_id());
                                lessonCommon.setPhoto(lessonImage.getPhoto());
                                lessonCommon.photourl = lessonImage.photourl;
                                // On this path imgpaths takes the URL and imgfiles the bare file
                                // name, which initDownLoadData prefixes with the cache path and
                                // the book id.
                                imgpaths.add(lessonImage.photourl);
                                imgfiles.add(lessonImage.getPhoto());
                                lessonCommon.setTime_start(lessonImage.getTime_start());
                                lessonCommon.setTime_end(lessonImage.getTime_end());
                                lessonCommon.setId(lessonImage.getId());
                                lessonCommonList.add(lessonCommon);
                            }
                            // New-user exercise request for this lesson; it is sent only after
                            // lessonCommonList exists, because the merge inserts into that list.
                            AsyncHttpPost.getInstance(exersHandler).gh_slideexer(lesson.getId());
                        } else {
                            // An empty slide list stops here with a toast; no exercises, downloads
                            // or playback follow.
                            ToastMaker.showShortToast("数据整理中...");
                        }
                    }
                } else {
                    ToastMaker.showShortToast("获取课程PPT信息出错！");
                }
            }
        }
    };

    /**
     * Receives the exercises, merges them into lessonCommonList by start time, then starts the
     * downloads. what 7 carries LessonExercise objects for old users, and what 158 a JSONArray of
     * rows. In both branches initDownLoadData runs whether or not any exercise arrived, so a
     * lesson without exercises still plays.
     */
    Handler exersHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 7) {
                    lessonExerciseList = (ArrayList<LessonExercise>) msg.obj;
                    // The merge runs only when there is at least one slide. An exercise that
                    // starts at or before the first slide's start matches no j and stays out of
                    // the timeline. With a single slide the inner loop never reaches j = 1, so no
                    // exercise is placed.
                    if (lessonExerciseList != null && lessonCommonList.size() > 0) {
                        // insert each exercise before the first slide that starts at or after it
                        for (int i = 0; i < lessonExerciseList.size(); i++) {
                            // Worked example: with slides at 0, 10 and 20 s, an exercise at 15
                            // matches j = 2 (15 <= 20 and 10 < 15) and the list becomes 0, 10,
                            // 15ex, 20; an exercise at 25 fails every test until j is the last
                            // index, where 25 > 20 appends it.
                            for (int j = 0; j < lessonCommonList.size(); j++) {
                                if (j > 0) {
                                    LessonExercise exercise = lessonExerciseList.get(i);
                                    if (Double.parseDouble(exercise.getTime_start()) <= Double.parseDouble(lessonCommonList.get(j).getTime_start())
                                            && Double.parseDouble(lessonCommonList.get(j - 1).getTime_start()) < Double.parseDouble(exercise.getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(exercise.getId());
                                        lessonCommon.setLesson_id(exercise.getLesson_id());
                                        lessonCommon.setPhoto(exercise.getLesson_id());
                                        lessonCommon.setTime_start(exercise.getTime_start());
                                        lessonCommon.setTime_end(exercise.getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(exercise.getQuestion());
                                        lessonCommon.setItems(exercise.getItems());
                                        lessonCommon.setMedia(exercise.getMedia());
                                        lessonCommon.setType(exercise.getType());
                                        lessonCommon.setAnswer(exercise.getAnswer());
                                        lessonCommon.setPrompt(exercise.getPrompt());
                                        lessonCommon.setNote(exercise.getNote());
                                        // Inserting at j moves the slide to j + 1 and the loop
                                        // continues, but the next test sees this exercise as the
                                        // previous entry, whose start is not less than its own, so
                                        // it is not inserted twice.
                                        lessonCommonList.add(j, lessonCommon);
                                    } else if (j == lessonCommonList.size() - 1
                                            && Double.parseDouble(exercise.getTime_start()) > Double.parseDouble(lessonCommonList.get(j).getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(exercise.getId());
                                        lessonCommon.setLesson_id(exercise.getLesson_id());
                                        lessonCommon.setPhoto(exercise.getLesson_id());
                                        lessonCommon.setTime_start(exercise.getTime_start());
                                        lessonCommon.setTime_end(exercise.getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(exercise.getQuestion());
                                        lessonCommon.setItems(exercise.getItems());
                                        lessonCommon.setMedia(exercise.getMedia());
                                        lessonCommon.setType(exercise.getType());
                                        lessonCommon.setAnswer(exercise.getAnswer());
                                        lessonCommon.setPrompt(exercise.getPrompt());
                                        lessonCommon.setNote(exercise.getNote());
                                        // Appended only when j is the last index and the exercise
                                        // starts after the last slide; break ends the scan because
                                        // the list has just grown.
                                        lessonCommonList.add(lessonCommon);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Runs after the merge, so lessonCommonList is final before init and the time
                    // callback read it.
                    initDownLoadData();
                } else if (msg.what == 158) {
                    JSONArray rows = (JSONArray) msg.obj;
                    if (rows != null) {
                        lessonExerciseList = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) {
                            LessonExercise exercise = new LessonExercise();
                            JSONArray row = rows.optJSONArray(i);
                            int id = row.optInt(0, 0);
                            // Row cells: 0 id, 1 start time in seconds, 2 type as an integer, 3
                            // question, 4 items, 5 item image URLs, 6 answer, 7 media file name, 8
                            // media URL, 10 note and 11 prompt.
                            String timeStart = row.optString(1, "");
                            int type = row.optInt(2, 0);
                            String question = row.optString(3, "");
                            String items = row.optString(4, "");
                            String itemUrls = row.optString(5, "");
                            String answer = row.optString(6, "");
                            String media = row.optString(7, "");
                            String mediaUrl = row.optString(8, "");
                            row.optString(9, "");
                            String note = row.optString(10, "");
                            String prompt = row.optString(11, "");
                            if (type == 4) {
                                // For type 4, red font markup in items and note is turned into "@"
                                // and "$" markers, and &nbsp; in the note into "#". The note is
                                // then joined to the question after "^", which is the second half
                                // that initExercise4 splits off and shows as tv2_e4.
                                items = items.replace("<font color=\"red\">", "@").replace("</font>", "$");
                                question = question + "^" + note.replace("<font color=\"red\">", "@").replace("</font>", "$")
                                        .replace("&nbsp;", "#");
                            } else if (type == 5) {
                                // Type 5 items arrive with "##" between lines; turning that into
                                // "\r\n" matches the line split that initExercise5 uses for new
                                // users.
                                items = items.replace("##", "\r\n");
                            }
                            exercise.setId(String.valueOf(id));
                            exercise.setLesson_id(lesson.getId());
                            exercise.setTime_start(timeStart);
                            exercise.setTime_end("0");
                            // The type is stored as a string; the playback code compares it with
                            // "1" to "6" to pick the panel to build and show.
                            exercise.setType(String.valueOf(type));
                            exercise.setQuestion(question);
                            exercise.setItems(items);
                            exercise.setAnswer(answer);
                            exercise.setMedia(media);
                            exercise.setPrompt(prompt);
                            exercise.setNote(note);
                            exercise.mediaurl = mediaUrl;
                            exercise.itemurls = itemUrls;
                            lessonExerciseList.add(exercise);
                        }
                        if (lessonExerciseList.size() > 0) {
                            // insert each exercise before the first slide that starts at or after it
                            for (int i = 0; i < lessonExerciseList.size(); i++) {
                                // Same placement rule as the what 7 branch, starting j at 1. Two
                                // exercises with equal start times both land before the same
                                // slide, the later one in the list ahead of the earlier, because
                                // the second one matches where the first now sits.
                                for (int j = 1; j < lessonCommonList.size(); j++) {
                                    LessonExercise exercise = lessonExerciseList.get(i);
                                    if (Double.parseDouble(exercise.getTime_start()) <= Double.parseDouble(lessonCommonList.get(j).getTime_start())
                                            && Double.parseDouble(lessonCommonList.get(j - 1).getTime_start()) < Double.parseDouble(exercise.getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(exercise.getId());
                                        lessonCommon.setLesson_id(exercise.getLesson_id());
                                        lessonCommon.setPhoto(exercise.getLesson_id());
                                        lessonCommon.setTime_start(exercise.getTime_start());
                                        lessonCommon.setTime_end(exercise.getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(exercise.getQuestion());
                                        lessonCommon.setItems(exercise.getItems());
                                        lessonCommon.setMedia(exercise.getMedia());
                                        // Only this branch copies mediaurl and itemurl, which the
                                        // new-user proxy URLs in the exercise builders and
                                        // adapters are built from.
                                        lessonCommon.mediaurl = exercise.mediaurl;
                                        lessonCommon.setType(exercise.getType());
                                        lessonCommon.setAnswer(exercise.getAnswer());
                                        lessonCommon.setPrompt(exercise.getPrompt());
                                        lessonCommon.setNote(exercise.getNote());
                                        lessonCommon.itemurl = exercise.itemurls;
                                        lessonCommonList.add(j, lessonCommon);
                                    } else if (j == lessonCommonList.size() - 1
                                            && Double.parseDouble(exercise.getTime_start()) > Double.parseDouble(lessonCommonList.get(j).getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(exercise.getId());
                                        lessonCommon.setLesson_id(exercise.getLesson_id());
                                        lessonCommon.setPhoto(exercise.getLesson_id());
                                        lessonCommon.setTime_start(exercise.getTime_start());
                                        lessonCommon.setTime_end(exercise.getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(exercise.getQuestion());
                                        lessonCommon.setItems(exercise.getItems());
                                        lessonCommon.setMedia(exercise.getMedia());
                                        lessonCommon.mediaurl = exercise.mediaurl;
                                        lessonCommon.setType(exercise.getType());
                                        lessonCommon.setAnswer(exercise.getAnswer());
                                        lessonCommon.setPrompt(exercise.getPrompt());
                                        lessonCommon.setNote(exercise.getNote());
                                        lessonCommon.itemurl = exercise.itemurls;
                                        lessonCommonList.add(lessonCommon);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Called even when rows is null, so the slides still download and play without
                    // exercises.
                    initDownLoadData();
                } else {
                    ToastMaker.showShortToast("获取习题信息出错！");
                }
            }
        }
    };

    /**
     * Reads the lesson from the intent and starts the chain of requests; everything beyond the
     * titles waits for the handlers and the downloads. getExtras() must not be null. Without a
     * parsable "lesson" extra only a toast is shown and nothing loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder title, replaced below by the lesson's title when it has one.
        title_tv.setText("重点提炼");
         imageOptions = new ImageOptions.Builder()
                 .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        Bundle extras = getIntent().getExtras();
        String lesson_json = extras.getString("lesson");
        String lessons_json = extras.getString("lessons");
        p_index = extras.getString("p_index");
        s_index = extras.getString("s_index");
        // The stored book supplies the sale price used by the paywall inside init.
        classBook = JSON.parseObject(SharedUtils.getBook(this),Book.class);
        if(lesson_json != null && !lesson_json.equals("")){
            lesson = JSON.parseObject(lesson_json,Lesson.class);
            lessonArrayList = (ArrayList<Lesson>) JSON.parseArray(lessons_json,Lesson.class);
            if(lesson != null){
                if(!TextUtils.isEmpty(lesson.getTitle())){
                    title_tv.setText(lesson.getTitle());
                }
                if(!TextUtils.isEmpty(lesson.getSubtitle())){
                    title_tv2.setText(lesson.getSubtitle());
                }
                 // Old users get slides keyed by user and lesson id through audio_image, and new
                 // users through gh_slide; both replies go to imagesHandler.
                 if(myuser.m_olduser)
                     AsyncHttpPost.getInstance(imagesHandler).audio_image(SharedUtils.getUserId(this),lesson.getId());
                 else {
                     AsyncHttpPost.getInstance(imagesHandler).gh_slide(lesson.getId());
                 }

                // Same unlock test as the lesson list and the paywall: a book status of "1" or
                // m_checkstatus hides the payment tab.
                if(SharedUtils.getBookStatus(this).equals("1") || myuser.m_checkstatus)
                    tab_tv4.setVisibility(View.GONE);
            }else{
                ToastMaker.showLongToast("数据错误！");
            }
        }else{
            ToastMaker.showLongToast("数据错误！");
        }
    }

    /**
     * Starts playback once every slide image and the audio have been fetched or have failed. It
     * closes the wait dialog opened by initDownLoadData, builds player1, shows the first slide,
     * installs the time callback that drives slides and exercises, fills the info tabs, and then
     * plays either the guide video or the lesson audio. The isDestroyed check matters because init
     * runs from download callbacks that can arrive after the user has left.
     */
    private void init() {
        if(isDestroyed()) return;
        dialog.dismiss();
        if_now_exercise = false;
        player1 = new Player();
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        player1.setSkbProgress(seekBar);
        player1.setTimeView(play_time);
        // When the lesson audio ends, the button goes back to the same icon that is used whenever
        // playback is paused.
        player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play_iv.setImageResource(R.mipmap.role_play0);
            }
        });
        // Index 0 is always a slide, so the first picture can be shown before playback starts. A
        // local copy is preferred; otherwise the image loads from the stored path for old users,
        // or through the app proxy with the file name appended for new users.
        if(myuser.m_olduser) {
            File imgfile = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(0).getPhoto().split("unit_audio_image/")[1]);
            if (imgfile.exists()) {
                x.image().bind(iv, imgfile.getPath(), imageOptions, null);
            } else {
                x.image().bind(iv, lessonCommonList.get(0).getPhoto(), imageOptions, null);

            }
        }else
        {
            File imgfile = new File(MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lessonCommonList.get(0).getPhoto());
            if (imgfile.exists()) {
                x.image().bind(iv, imgfile.getPath(), imageOptions, null);
            } else {
                // Proxy URL form: the stored URL plus "&filename=" plus the file name, passed to
                // the application's proxy; the same form is used for audio, exercise media and
                // grid pictures below.
                String strUrl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(0).photourl+"&filename="+lessonCommonList.get(0).getPhoto());
                x.image().bind(iv, strUrl, imageOptions, null);

            }

        }
        // Called with the playback position and the total length in milliseconds. Each call
        // records the position, may raise the paywall, finds the timeline entry that covers the
        // position, redraws its slide and, when an exercise is less than a second ahead, pauses
        // for it.
        player1.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int current, int all) {
                nowstime = current;
                // Paywall: past 180000 ms (three minutes) in a book that is not unlocked, playback
                // pauses and a dialog offers payment once per instance. The price is the sale
                // price in hundredths: 1990 gives "19.90", 1905 gives "19.05" because a remainder
                // under 10 gets a leading "0", and 500 gives "5.00".
                if(current > 180000 && !SharedUtils.getBookStatus(LessonMainActivity.this).equals("1") && !if_show_zf && !myuser.m_checkstatus){
                    if(player1.mediaPlayer.isPlaying()){
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                    }
                    // The sale price must be an integer string, or parseInt throws inside the time
                    // callback.
                    int salePrice = Integer.parseInt(classBook.getSale_price());
                    BaseDialog2.getDialog(LessonMainActivity.this, "",
                            "您可以继续体验本免费单元",
                            "或 使用本册书所有课程内容，只需支付",
                            salePrice/100+"."+(salePrice%100 < 10 ? "0" : "")+salePrice%100,null, "前往支付",
                            new DialogInterface.OnClickListener() {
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
                    // Set after showing, so later updates past three minutes skip the dialog even
                    // if the user resumes playing.
                    if_show_zf = true;
                }
                // Scans the whole timeline on every update. For each entry but the last, the
                // position must lie strictly between its start and the next start, both in
                // milliseconds; with starts 0, 10 and 15, a position of 12000 selects entry 1
                // because 10000 < 12000 < 15000.
                for(int i = 0;i<lessonCommonList.size();i++){
                   if(i < lessonCommonList.size() -1){
                       if(current > Double.parseDouble(lessonCommonList.get(i).getTime_start())*1000 && current < Double.parseDouble(lessonCommonList.get(i+1).getTime_start())*1000){
                           now_playing_index = i;
                           if(lessonCommonList.get(i).getEx_type().equals("image")){
                               if(myuser.m_olduser) {
                                   File imgfile = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_audio_image/")[1]);
                                   if (imgfile.exists()) {
                                       x.image().bind(iv, imgfile.getPath(), imageOptions, null);
                                   } else {
                                       x.image().bind(iv, lessonCommonList.get(i).getPhoto(), imageOptions, null);
                                   }
                               }else
                               {
                                   File imgfile = new File(MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lessonCommonList.get(i).getPhoto());
                                   if (imgfile.exists()) {
                                       x.image().bind(iv, imgfile.getPath(), imageOptions, null);
                                   } else {
                                       String strUrl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl+"&filename="+lessonCommonList.get(i).getPhoto());
                                       x.image().bind(iv, strUrl, imageOptions, null);
                                   }
                               }
                               // The playback bar is shown again only when no exercise panel is
                               // open.
                               if(!if_now_exercise)
                                 play_ll.setVisibility(View.VISIBLE);
                           }
                           // Triggers when the next entry is an exercise less than 1000 ms away: a
                           // next start of 15.0 s and a position of 14200 ms leave 800 ms. The
                           // flag is set first so later updates in the same window do not trigger
                           // again, and the index moves to the exercise so the resume paths seek
                           // past its start.
                           if(!if_now_exercise && (Double.parseDouble(lessonCommonList.get(i+1).getTime_start())*1000-current < 1000) && lessonCommonList.get(i+1).getEx_type().equals("ex")){
                               if_now_exercise = true;
                               now_playing_index = now_playing_index+1;
                               player1.mediaPlayer.pause();
                               play_iv.setImageResource(R.mipmap.role_play0);
                               img_play_rl.setVisibility(View.GONE);
                               img_play_ll.setVisibility(View.GONE);
                               lxll_iv.setVisibility(View.VISIBLE);
                               // The loop variable is copied because the delayed Runnable needs a
                               // final value; the Runnable still reads lessonCommonList when it
                               // runs 1500 ms later.
                               int finalI = i;
                               // The delay keeps lxll_iv on screen while the playback area is
                               // hidden; afterwards the panel for the exercise's type is built and
                               // shown, and continue_rl offers the way back to playback. A type
                               // other than "1" to "6" shows no panel but still shows continue_rl.
                               new Handler().postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       play_ll.setVisibility(View.GONE);
                                       img_play_rl.setVisibility(View.VISIBLE);
                                       img_play_ll.setVisibility(View.VISIBLE);
                                       lxll_iv.setVisibility(View.GONE);
                                       LessonCommon tmp_lessonCommon = lessonCommonList.get(finalI +1);
                                       now_ex_type = tmp_lessonCommon.getType();
                                       if(now_ex_type.equals("1")){
                                           initExercise1(tmp_lessonCommon);
                                           ll_e1.setVisibility(View.VISIBLE);
                                       }
                                       else if(now_ex_type.equals("2")){
                                           initExercise2(tmp_lessonCommon);
                                           ll_e2.setVisibility(View.VISIBLE);
                                       }else if(now_ex_type.equals("3")){
                                           initExercise3(tmp_lessonCommon);
                                           ll_e3.setVisibility(View.VISIBLE);
                                       }else if(now_ex_type.equals("4")){
                                           initExercise4(tmp_lessonCommon);
                                           ll_e4.setVisibility(View.VISIBLE);
                                       }else if(now_ex_type.equals("5")){
                                           initExercise5(tmp_lessonCommon);
                                           scrollView_e5.setVisibility(View.VISIBLE);
                                       }else if(now_ex_type.equals("6")){
                                           initExercise6(tmp_lessonCommon);
                                           scrollView_e6.setVisibility(View.VISIBLE);
                                       }
                                       continue_rl.setVisibility(View.VISIBLE);
                                   }
                               },1500);

                           }

                       }
                   }else{
                       // Last entry: any position after its start selects it. No exercise is
                       // triggered from this branch, because the trigger only looks one entry
                       // ahead.
                       if(current > Double.parseDouble(lessonCommonList.get(i).getTime_start())*1000) {
                           now_playing_index = i;
                           if(lessonCommonList.get(i).getEx_type().equals("image")) {
                               if(myuser.m_olduser) {
                                   File imgfile = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_audio_image/")[1]);
                                   if (imgfile.exists()) {
                                       x.image().bind(iv, imgfile.getPath(), imageOptions, null);
                                   } else {
                                       x.image().bind(iv, lessonCommonList.get(i).getPhoto(), imageOptions, null);
                                   }
                               }else {
                                   File imgfile = new File(MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lessonCommonList.get(i).getPhoto());
                                   if (imgfile.exists()) {
                                       x.image().bind(iv, imgfile.getPath(), imageOptions, null);
                                   } else {
                                       String strUrl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl+"&filename="+lessonCommonList.get(i).getPhoto());
                                       x.image().bind(iv, strUrl, imageOptions, null);
                                   }
                               }
                           }

                       }
                   }
                }
            }
        });
        // The lesson list is filled only when siblings were passed, and tab_tv1 is then
        // highlighted as the active tab.
        if(lessonArrayList!=null && lessonArrayList.size() > 0) {
            listview.setAdapter(new ListViewAdapter(getBaseContext(), lessonArrayList));
            tab_tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        if(lesson.getSummary() != null && !lesson.getSummary().equals("")){
            info_tv.setText(lesson.getSummary());
        }

        if(lesson.getTeacher() != null && !lesson.getTeacher().equals("")){
            teacher_tv.setText(lesson.getTeacher());
        }
        // Guide video case: the slide area is hidden, the bundled guide from the app's raw
        // resources starts as soon as it is prepared, and its completion listener restores the
        // slide area and starts the lesson audio.
        if(p_index.equals("0") && (s_index.equals("0") || s_index.equals("1"))){
            videoView.setVisibility(View.VISIBLE);
            img_play_ll.setVisibility(View.GONE);
            img_play_rl.setVisibility(View.GONE);
            videoView.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.guide));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    videoView.requestFocus();

                }
            });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
                img_play_ll.setVisibility(View.VISIBLE);
                img_play_rl.setVisibility(View.VISIBLE);
                if(myuser.m_olduser) {
                    // The old-user local audio name is the part after "upload/unit_audio/"
                    // appended to the files directory path, the same name initDownLoadData saved
                    // it under; without a local copy the stored audio path is played directly.
                    File audiofile = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
                    if (audiofile.exists()) {
                        player1.playUrl(audiofile.getPath());
                    } else {
                        player1.playUrl(lesson.getAudio());
                    }
                }else{
                    // New-user audio is cached as cache path plus book id plus "_" plus file name;
                    // without that file it streams through the proxy.
                    File audiofile = new File(MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lesson.getAudio());
                    if (audiofile.exists()) {
                        player1.playUrl(audiofile.getPath());
                    } else {
                        String strUrl = MyApplication.getProxy().getProxyUrl(lesson.audiourl+"&filename="+lesson.getAudio());
                        player1.playUrl(strUrl);
                    }
                }
                play_iv.setImageResource(R.mipmap.icon_play);
            }
        });
       }else{
            // Every other lesson starts its audio at once, with the same local-first lookup.
            if(myuser.m_olduser) {
                File audiofile = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
                if (audiofile.exists()) {
                    player1.playUrl(audiofile.getPath());
                } else {
                    player1.playUrl(lesson.getAudio());
                }
            }else{
                File audiofile = new File(MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lesson.getAudio());
                if (audiofile.exists()) {
                    player1.playUrl(audiofile.getPath());
                } else {
                    String strUrl = MyApplication.getProxy().getProxyUrl(lesson.audiourl+"&filename="+lesson.getAudio());
                    player1.playUrl(strUrl);
                }
            }
            play_iv.setImageResource(R.mipmap.icon_play);
        }
    }
    /**
     * undownloads lists the slide images found missing when loading began, and nowdownloads gets
     * one path per finished attempt. Only their sizes are compared, so the entries can be URLs or
     * file names.
     */
    private List<String> undownloads;
    private ArrayList<String> nowdownloads;
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);
    /**
     * Second loading step: shows a wait dialog, starts a download for every slide image without a
     * local copy, and moves on to the audio once all of them are accounted for. With 5 slides of
     * which 2 are missing, two downloads start and the second callback to finish runs the audio
     * step. init follows the audio download, or runs at once when the audio is already local.
     */
    private void initDownLoadData() {
        if(isDestroyed()) return;
        dialog = showWaitDialog("数据加载中...", false, null);
        undownloads = new ArrayList<>();
        nowdownloads = new ArrayList<>();
        for(int i = 0;i<imgpaths.size();i++){
            if(myuser.m_olduser){
                // Old users save under the files directory with the imgfiles name, and new users
                // under the cache path with the book id and "_" prefix, the same paths init checks
                // before binding an image.
                if(!(new File(getApplicationContext().getFilesDir() + imgfiles.get(i)).exists())){
                    undownloads.add(imgpaths.get(i));
                    downloadFile(imgpaths.get(i),getApplicationContext().getFilesDir() + imgfiles.get(i));
                }
            }else{
               String cachePath = MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ imgfiles.get(i);
                if(!(new File(cachePath).exists())){
                    undownloads.add(imgfiles.get(i));
                    downloadFile(imgpaths.get(i),cachePath);
                }
            }
        }
        // No image was missing, so no download callback will come, and the audio step has to run
        // here.
        if(undownloads.size() == 0){
            if(myuser.m_olduser) {
                // The audio is looked up under the same name that init later plays it from.
                if (new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]).exists()) {
                    init();
                } else {
                    //开始下载音频文件
                    downloadFile2(lesson.getAudio(), getApplication().getFilesDir()
                            + lesson.getAudio().split("upload/unit_audio/")[1]);
                }
            }else{
                String audioCachePath = MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lesson.getAudio();
                if(new File(audioCachePath).exists()){
                    init();
                }else {
                    downloadFile2(lesson.audiourl,audioCachePath);
                }
            }
        }
    }

    /**
     * Downloads one slide image to filePath through xUtils and counts the result toward the slide
     * total. setAutoRename(false) keeps the exact path, so init finds the file under the name it
     * builds.
     */
    private void downloadFile(String url, String filePath){
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(filePath);
        Log.e("setSaveFilePath", "onSuccess==" + filePath);
        params.setCancelFast(true);
        params.setAutoRename(false);
        // 设置断点续传
        params.setAutoResume(true);
        // All downloads share one three-thread executor, so its threads are reused across
        // images and lessons.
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
                // Recording the path before the size check makes this file count toward the total.
                nowdownloads.add(result.getPath());
                Log.e("TAG", "onSuccess==" + result.toString());
                // Completion is detected by counting. undownloads holds how many files were
                // missing, and each success adds one to nowdownloads. A failed image counts too
                // (onError), and is then loaded from its URL.
                if(nowdownloads.size() == undownloads.size()){
                    if(myuser.m_olduser) {
                        if (new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]).exists()) {
                            init();
                        } else {
                            //开始下载音频文件
                            downloadFile2(lesson.getAudio(), getApplication().getFilesDir()
                                    + lesson.getAudio().split("upload/unit_audio/")[1]);
                        }
                    }else
                    {
                        String audioCachePath = MyApplication.m_cachepath+myuser.m_CurBookid +"_"+ lesson.getAudio();
                        if(new File(audioCachePath).exists()){
                            init();
                        }else {
                            downloadFile2(lesson.audiourl,audioCachePath);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("TAG", "onError==" + ex.getMessage());
                // Reusing onSuccess sends a failure through exactly the same count and audio step,
                // so one failed image cannot hold up loading.
                onSuccess(new File(filePath));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Downloads the lesson audio to filePath with the same request settings as downloadFile, on
     * the same pool.
     */
    private void downloadFile2(String url, String filePath){
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(filePath);
        Log.e("setSaveFilePath", "onSuccess==" + filePath);
        params.setCancelFast(true);
        params.setAutoRename(false);
        // 设置断点续传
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

            @Override
            public void onSuccess(File result) {

                // Audio is the last file fetched. init runs on its success, and on its failure
                // (onError), where init streams the audio from its URL.
                init();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("TAG", "onError==" + ex.getMessage());
                init();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    @Override
    protected void initView() {
        super.initView();

    }
    /**
     * Wires every control once. Several listeners read state that is filled later: player1 and
     * lessonCommonList by the loading chain, and nowexercise and the exercise lists by the
     * initExercise methods.
     */
    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessonMainActivity.this.finish();
            }
        });
        // Swaps to the second image view and binds the current exercise's media into it; old users
        // load it from a fixed server folder, new users through the proxy.
        iv_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                iv2_e1.setVisibility(View.VISIBLE);
                if(myuser.m_olduser)
                    x.image().bind(iv2_e1, "http://media.example/upload/unit_audio_exercise/mp3/"+nowexercise.getMedia(),imageOptions,null);
                else{
                    String strUrl = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                    x.image().bind(iv2_e1, strUrl,imageOptions,null);
                }
            }
        });
        iv2_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                iv_e1.setVisibility(View.VISIBLE);
            }
        });
        // Toggles playback. Resuming needs a position past 1 ms, so while the position is 1 ms or
        // less, for example during the guide video, a tap does nothing. Resuming from an exercise
        // at "15.0" seeks to (15.0 + 0.01) * 1000 = 15010 ms; then the panel named by now_ex_type
        // is hidden and the exercise flag is cleared.
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player1 == null) return;
                if(!player1.mediaPlayer.isPlaying()){
                    if(player1.mediaPlayer.getCurrentPosition()>1){
                        if(if_now_exercise){
                            // The seek target is 10 ms past the exercise start, so it does not
                            // fire again at once.
                            player1.mediaPlayer.seekTo(Double.valueOf((Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start())+0.01)*1000).intValue());
                        }
                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                        play_ll.setVisibility(View.VISIBLE);
                        // now_ex_type is not reset, so it keeps naming the last exercise type, and
                        // the next resume hides that panel again.
                        if(now_ex_type.equals("1")){
                            ll_e1.setVisibility(View.GONE);
                        }
                        else if(now_ex_type.equals("2")){
                            ll_e2.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("3")){
                            ll_e3.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("4")){
                            ll_e4.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("5")){
                            scrollView_e5.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("6")){
                            scrollView_e6.setVisibility(View.GONE);
                        }
                        continue_rl.setVisibility(View.GONE);
                        if_now_exercise = false;
                    }
                }else{
                    player1.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });
        // Same resume path as play_iv, reached from the continue button shown with every exercise
        // panel; it has no pause branch.
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!player1.mediaPlayer.isPlaying()) {
                    if (player1.mediaPlayer.getCurrentPosition() > 1) {
                        if(if_now_exercise){
                            player1.mediaPlayer.seekTo(Double.valueOf((Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start())+0.01)*1000).intValue());
                        }
                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                        play_ll.setVisibility(View.VISIBLE);
                        if(now_ex_type.equals("1")){
                            ll_e1.setVisibility(View.GONE);
                        }
                        else if(now_ex_type.equals("2")){
                            ll_e2.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("3")){
                            ll_e3.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("4")){
                            ll_e4.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("5")){
                            scrollView_e5.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("6")){
                            scrollView_e6.setVisibility(View.GONE);
                        }
                        if_now_exercise = false;
                        continue_rl.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Steps back one timeline entry, and does nothing at index 0. An exercise entry is paused
        // on and shown after the same 1500 ms interstitial the time callback uses; a slide entry
        // closes any open panel, seeks to the slide's start and resumes.
        left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(now_playing_index > 0){
                    now_playing_index = now_playing_index -1;
                    if(lessonCommonList.get(now_playing_index).getEx_type().equals("ex")){
                        if_now_exercise = true;
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                        img_play_rl.setVisibility(View.GONE);
                        img_play_ll.setVisibility(View.GONE);
                        lxll_iv.setVisibility(View.VISIBLE);
                        // The Runnable reads now_playing_index when it fires rather than capturing
                        // it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                play_ll.setVisibility(View.GONE);
                                img_play_rl.setVisibility(View.VISIBLE);
                                img_play_ll.setVisibility(View.VISIBLE);
                                lxll_iv.setVisibility(View.GONE);
                                LessonCommon tmp_lessonCommon = lessonCommonList.get(now_playing_index);
                                now_ex_type = tmp_lessonCommon.getType();
                                if(now_ex_type.equals("1")){
                                    initExercise1(tmp_lessonCommon);
                                    ll_e1.setVisibility(View.VISIBLE);
                                }
                                else if(now_ex_type.equals("2")){
                                    initExercise2(tmp_lessonCommon);
                                    ll_e2.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("3")){
                                    initExercise3(tmp_lessonCommon);
                                    ll_e3.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("4")){
                                    initExercise4(tmp_lessonCommon);
                                    ll_e4.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("5")){
                                    initExercise5(tmp_lessonCommon);
                                    scrollView_e5.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("6")){
                                    initExercise6(tmp_lessonCommon);
                                    scrollView_e6.setVisibility(View.VISIBLE);
                                }
                                continue_rl.setVisibility(View.VISIBLE);
                            }
                        },1500);
                    }else{
                        if(if_now_exercise){
                            if_now_exercise = false;
                            play_ll.setVisibility(View.VISIBLE);
                            if(now_ex_type.equals("1")){
                                ll_e1.setVisibility(View.GONE);
                            }
                            else if(now_ex_type.equals("2")){
                                ll_e2.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("3")){
                                ll_e3.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("4")){
                                ll_e4.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("5")){
                                scrollView_e5.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("6")){
                                scrollView_e6.setVisibility(View.GONE);
                            }
                            continue_rl.setVisibility(View.GONE);
                        }

                        // The start is in seconds, so "10.5" seeks to 10500 ms. Because the flag
                        // is now cleared, the time callback can trigger the following exercise
                        // again once the position comes within a second of it.
                        player1.mediaPlayer.seekTo((int)(Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start())*1000));
                        if(!player1.mediaPlayer.isPlaying()){
                            player1.mediaPlayer.start();
                            play_iv.setImageResource(R.mipmap.icon_play);
                        }
                    }
                }
            }
        });
        // Steps forward one entry with the same two cases as left_iv; it stops at the last entry
        // and does nothing before player1 exists.
        right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player1 != null && now_playing_index < (lessonCommonList.size()-1)){
                    now_playing_index = now_playing_index +1;
                    if(lessonCommonList.get(now_playing_index).getEx_type().equals("ex")){
                        if_now_exercise = true;
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                        img_play_rl.setVisibility(View.GONE);
                        img_play_ll.setVisibility(View.GONE);
                        lxll_iv.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                play_ll.setVisibility(View.GONE);
                                img_play_rl.setVisibility(View.VISIBLE);
                                img_play_ll.setVisibility(View.VISIBLE);
                                lxll_iv.setVisibility(View.GONE);
                                LessonCommon tmp_lessonCommon = lessonCommonList.get(now_playing_index);
                                now_ex_type = tmp_lessonCommon.getType();
                                if(now_ex_type.equals("1")){
                                    initExercise1(tmp_lessonCommon);
                                    ll_e1.setVisibility(View.VISIBLE);
                                }
                                else if(now_ex_type.equals("2")){
                                    initExercise2(tmp_lessonCommon);
                                    ll_e2.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("3")){
                                    initExercise3(tmp_lessonCommon);
                                    ll_e3.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("4")){
                                    initExercise4(tmp_lessonCommon);
                                    ll_e4.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("5")){
                                    initExercise5(tmp_lessonCommon);
                                    scrollView_e5.setVisibility(View.VISIBLE);
                                }else if(now_ex_type.equals("6")){
                                    initExercise6(tmp_lessonCommon);
                                    scrollView_e6.setVisibility(View.VISIBLE);
                                }
                                continue_rl.setVisibility(View.VISIBLE);
                            }
                        },1500);
                    }else{
                        if(if_now_exercise){
                            if_now_exercise = false;
                            play_ll.setVisibility(View.VISIBLE);
                            if(now_ex_type.equals("1")){
                                ll_e1.setVisibility(View.GONE);
                            }
                            else if(now_ex_type.equals("2")){
                                ll_e2.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("3")){
                                ll_e3.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("4")){
                                ll_e4.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("5")){
                                scrollView_e5.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("6")){
                                scrollView_e6.setVisibility(View.GONE);
                            }
                            continue_rl.setVisibility(View.GONE);
                        }
                        player1.mediaPlayer.seekTo((int)(Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start())*1000));
                        if(!player1.mediaPlayer.isPlaying()){
                            player1.mediaPlayer.start();
                            play_iv.setImageResource(R.mipmap.icon_play);
                        }
                    }
                }
            }
        });
        // Plays the type 2 exercise's audio in the shared player, from a fixed server folder for
        // old users or through the proxy for new users; play_iv_e2 shows its state.
        iv_ll_e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myuser.m_olduser)
                    playAudio("http://media.example/upload/unit_audio_exercise/mp3/"+nowexercise.getMedia(),play_iv_e2);
                else{
                    String strUrl = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                    playAudio(strUrl,play_iv_e2);}
            }
        });
        // Empties every type 3 blank and restores its colour; blanks and ifWriteList_e3 share
        // indexes, so the next chip tap fills from the first blank again.
        clear_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < options_e3.length; i++) {
                    ifWriteList_e3.set(i,false);
                    TextView tv = ((TextView) iflowlayout_e3.getChildAt(i));
                    tv.setText("  ");
                    tv.setTextColor(Color.parseColor("#4c8e2b"));
                }
            }
        });
        // Shows the whole answer, words separated by spaces, for three seconds.
        word_ts_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Plays the type 4 exercise's audio the same way as the type 2 button, with play_iv_e4
        // showing its state.
        iv_ll_e4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myuser.m_olduser)
                    playAudio("http://media.example/upload/unit_audio_exercise/mp3/"+nowexercise.getMedia(),play_iv_e4);
                else{
                    String strUrl = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                    playAudio(strUrl,play_iv_e4);
                }
            }
        });
        // Resets the type 5 exercise: every chip visible again, every slot empty, and submission
        // allowed again. Indexing dragobjs_e5 by chip index works because initExercise5 builds
        // exactly one chip per slot.
        rt_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if_submitted_e5 = false;
                for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                    flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                    dragobjs_e5.get(i).setS2("");
                    listViewAdapter5.notifyDataSetChanged();
                }
            }
        });
        // Grades once per attempt, and only when every slot holds a word. A slot is right when its
        // dropped word equals its expected word, and one mismatch plays the error sound; the
        // adapter refresh then draws the colours and answer lines.
        sb_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!if_submitted_e5){
                    boolean if_all_complete = true;
                    boolean if_all_right = true;
                    for(int i = 0;i<dragobjs_e5.size();i++){
                        if(dragobjs_e5.get(i).getS2().equals(""))
                            if_all_complete = false;
                    }
                    if(if_all_complete){
                        if_submitted_e5 = true;
                        for(int i = 0;i<dragobjs_e5.size();i++){
                            if(!dragobjs_e5.get(i).getS2().equals(dragobjs_e5.get(i).getS3())) {
                                if_all_right = false;
                                break;
                            }
                        }
                        if(if_all_right){
                            playRightAudio();
                        }else{
                            playErrorAudio();
                        }
                        listViewAdapter5.notifyDataSetChanged();
                    }else{
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });
        // Reset for type 6, relying on the same one-chip-per-slot pairing.
        rt_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if_submitted_e6 = false;
                for (int i = 0; i < flowlayout_e6.getChildCount(); i++) {
                    flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                    dragobjs_e6.get(i).setS2("");
                    gridImgAdapter6.notifyDataSetChanged();
                }
            }
        });
        // Type 6 grading with the same rules as type 5; the grid refresh shows each expected word
        // and marks wrong words red.
        sb_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!if_submitted_e6){
                    boolean if_all_complete = true;
                    boolean if_all_right = true;
                    for(int i = 0;i<dragobjs_e6.size();i++){
                        if(dragobjs_e6.get(i).getS2().equals(""))
                            if_all_complete = false;
                    }
                    if(if_all_complete){
                        if_submitted_e6 = true;
                        for(int i = 0;i<dragobjs_e6.size();i++){
                            if(!dragobjs_e6.get(i).getS2().equals(dragobjs_e6.get(i).getS3())) {
                                if_all_right = false;
                                break;
                            }
                        }
                        if(if_all_right){
                            playRightAudio();
                        }else{
                            playErrorAudio();
                        }
                        gridImgAdapter6.notifyDataSetChanged();
                    }else{
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });
        // Each tab highlights itself, greys the other two and shows only its own view.
        tab_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            public void onClick(View v) {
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
            public void onClick(View v) {
                tab_tv3.setTextColor(getResources().getColor(R.color.colorPrimary));
                teacher_tv.setVisibility(View.VISIBLE);
                tab_tv1.setTextColor(getResources().getColor(R.color.github_color));
                listview.setVisibility(View.GONE);
                tab_tv2.setTextColor(getResources().getColor(R.color.github_color));
                info_tv.setVisibility(View.GONE);
            }
        });
        tab_tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                startActivity(intent);
            }
        });
        // Pausing first keeps the lesson audio from playing under the next screen; nowstime tells
        // that screen where playback stood.
        qp_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player1 != null && player1.mediaPlayer.isPlaying()){
                    player1.mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
                Intent intent = new Intent(LessonMainActivity.this,LessonMainHPActivity.class);
                Bundle args = new Bundle();
                args.putString("lesson", JSON.toJSONString(lesson));
                args.putInt("nowstime",nowstime);
                intent.putExtras(args);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the type 1 panel: a question with an optional second line revealed after answering,
     * an optional image and one tappable row per option. Items are split by "\n" for old users and
     * "\r\n" for new ones, and the answer is the 0-based index of the right row. Items
     * "cat\r\ndog\r\nfox" with answer "1" make "dog" correct.
     */
    public void initExercise1(LessonCommon lessonCommon) {
        nowexercise = lessonCommon;
        note_ll1.setVisibility(View.GONE);
        tv2_e1.setVisibility(View.GONE);
        iv_ll_e1.setVisibility(View.GONE);
        iv_e1.setVisibility(View.VISIBLE);
        iv2_e1.setVisibility(View.GONE);
        if_submitted1 = false;
        if (lessonCommon.getQuestion() != null) {
            // With exactly two parts the second becomes the hidden line; with more, only the first
            // is kept. A trailing caret, as in "Hello^", splits into one part, so the second line
            // is empty.
            if (lessonCommon.getQuestion().contains("^")) {
                String[] tmp_zhens = lessonCommon.getQuestion().split("\\^");
                if (tmp_zhens.length == 2) {
                    lessonCommon.setQuestion_en(tmp_zhens[0]);
                    lessonCommon.setQuestion_zh(tmp_zhens[1]);
                    tv1_e1.setText(lessonCommon.getQuestion_en());
                    tv2_e1.setText(lessonCommon.getQuestion_zh());
                } else if (tmp_zhens.length >0) {
                    lessonCommon.setQuestion_en(tmp_zhens[0]);
                    lessonCommon.setQuestion_zh("");
                    tv1_e1.setText(lessonCommon.getQuestion_en());
                    tv2_e1.setText(lessonCommon.getQuestion_zh());
                }
            } else {
                tv1_e1.setText(lessonCommon.getQuestion());
            }

        }
        // The media image is bound into both views, so either can be shown without another load.
        if(lessonCommon.getMedia()!=null && !lessonCommon.getMedia().equals("")){
            iv_ll_e1.setVisibility(View.VISIBLE);
            iv_e1.setVisibility(View.VISIBLE);
            if(myuser.m_olduser) {
                x.image().bind(iv_e1, "http://media.example/upload/unit_audio_exercise/mp3/" + lessonCommon.getMedia(), imageOptions, null);
                x.image().bind(iv2_e1, "http://media.example/upload/unit_audio_exercise/mp3/" + lessonCommon.getMedia(), imageOptions, null);
            }else{
                String strUrl = MyApplication.getProxy().getProxyUrl(lessonCommon.mediaurl+"&filename="+lessonCommon.getMedia());
                x.image().bind(iv_e1, strUrl, imageOptions, null);
                x.image().bind(iv2_e1, strUrl, imageOptions, null);
            }

        }
        String[] items = null;
        if(myuser.m_olduser)
            items = lessonCommon.getItems().split("\n");
        else
            items = lessonCommon.getItems().split("\r\n");
        // The answer must be an integer string, or parseInt throws.
        int answer = Integer.parseInt(lessonCommon.getAnswer());
        if (items.length > 0) {
            dataObjs = new ArrayList<DataObj>();
            for (int j = 0; j < items.length; j++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(items[j]);
                dataObj.setIf_select(false);
                // An answer index outside the item list marks no row as correct, so every pick is
                // graded wrong.
                dataObj.setIf_answer(j == answer);
                dataObjs.add(dataObj);
            }
            listViewAdpater1 = new ListViewAdapter1(this, dataObjs);
            listview_e1.setAdapter(listViewAdpater1);
        }
        if(lessonCommon.getPrompt()!= null && !lessonCommon.getPrompt().equals("")){
            prompt_tv1.setText(lessonCommon.getPrompt());
            prompt_ll1.setVisibility(View.VISIBLE);
        }else{
            prompt_ll1.setVisibility(View.GONE);
        }
        // The note text is set now, but note_ll1 stays hidden until a row is tapped.
        if(lessonCommon.getNote()!= null && !lessonCommon.getNote().equals("")){
            note_tv1.setText(lessonCommon.getNote());
        }
    }

    /**
     * Builds the type 2 panel: a sentence with a blank, an optional audio button and a grid of
     * pictures, one of which is right. The question is "sentence^translation", and "___" in the
     * sentence becomes "_?_", which a pick later replaces with the answer word. The answer is
     * "index^word": "2^apple" makes the third picture correct and fills the blank with "apple".
     */
    public void initExercise2(LessonCommon lessonCommon) {
        nowexercise = lessonCommon;
        note_ll2.setVisibility(View.GONE);
        tv3_e2.setVisibility(View.GONE);
        iv_ll_e2.setVisibility(View.GONE);
        answer_index_e2 = -1;
        answer_word_e2 = "";
        user_answer_e2 = -1;

        String[] qes_s = lessonCommon.getQuestion().split("\\^");
        lessonCommon.setQuestion_en(qes_s[0]);
        if(lessonCommon.getQuestion_en().contains("___")){
            lessonCommon.setQuestion_en(lessonCommon.getQuestion_en().replace("___","_?_"));
        }
        if(qes_s.length >=2){
            lessonCommon.setQuestion_zh(qes_s[1]);
        }
        if(lessonCommon.getAnswer()!= null && !lessonCommon.getAnswer().equals("")){
            // A non-empty answer must have the "index^word" form; without a caret, reading part 1
            // throws.
            answer_index_e2 = Integer.parseInt(lessonCommon.getAnswer().split("\\^")[0]);
            answer_word_e2 = lessonCommon.getAnswer().split("\\^")[1];
        }
        tv2_e2.setText(lessonCommon.getQuestion_en());
        if(lessonCommon.getQuestion_zh() != null) {
            tv3_e2.setText(lessonCommon.getQuestion_zh());
        }
        if(lessonCommon.getMedia()!= null && !lessonCommon.getMedia().equals("")){
            iv_ll_e2.setVisibility(View.VISIBLE);
        }
        // imgwords holds the picture file names and imgurls their URLs for new users, paired by
        // index; the adapter reads imgurls only on the new-user path.
        ArrayList<String> imgwords=new ArrayList<>();
        ArrayList<String> imgurls=new ArrayList<>();
        if (!TextUtils.isEmpty(lessonCommon.itemurl))
            Collections.addAll(imgurls, lessonCommon.itemurl.split("\r\n"));
        if (!TextUtils.isEmpty(lessonCommon.getItems()))
            Collections.addAll(imgwords, myuser.m_olduser?lessonCommon.getItems().split("\n"):lessonCommon.getItems().split("\r\n"));
        GridImgAdapter gridImgAdapter = new GridImgAdapter(LessonMainActivity.this, imgwords,imgurls);
        gridView2.setAdapter(gridImgAdapter);
        if(lessonCommon.getPrompt()!= null && !lessonCommon.getPrompt().equals("")){
            prompt_tv2.setText(lessonCommon.getPrompt());
            prompt_ll2.setVisibility(View.VISIBLE);
        }else{
            prompt_ll2.setVisibility(View.GONE);
        }
        if(lessonCommon.getNote()!= null && !lessonCommon.getNote().equals("")){
            note_tv2.setText(lessonCommon.getNote());
        }
    }

    /**
     * Plays a clip in the shared static MediaPlayer and shows its state on img. The first call
     * creates the player; later calls reset it, since a data source can only be set on a player in
     * its idle state. Preparation is asynchronous: onPrepared starts the clip, and onCompletion
     * switches the icon back. The error listener returns false, which makes MediaPlayer call the
     * completion listener, so the icon is restored after a failure too. An IOException from
     * setDataSource is printed, and the clip does not play.
     */
    private void playAudio(String url, final ImageView img) {
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            try {
                //url为音频的路径，可以是网络地址或是本地文件路劲
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        img.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        img.setImageResource(R.mipmap.role_hf0);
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
        }else{
            try {
            //url为音频的路径，可以是网络地址或是本地文件路劲
                mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    img.setImageResource(R.mipmap.icon_play);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    img.setImageResource(R.mipmap.role_hf0);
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
     * Builds the type 3 panel, where the learner rebuilds a sentence by tapping word chips into
     * blanks. The answer "w1^w2^w3" gives the word order, with one blank per word and one chip per
     * distinct word, sorted. Tapping a chip fills the first empty blank; once none is empty, every
     * blank is compared with its word, wrong ones turn red, and the right or error sound plays.
     * Answer "I^see^I" gives three blanks and chips "I" and "see", with "I" tapped twice.
     */
    public void initExercise3(LessonCommon lessonCommon) {
        nowexercise = lessonCommon;
        note_ll3.setVisibility(View.GONE);
        iflowlayout_e3.removeAllViews();
        flowlayout_e3.removeAllViews();
        zh_tv_e3.setText(lessonCommon.getQuestion());
        tishi_e3 = lessonCommon.getAnswer().replace("^", " ");
        options_e3 = lessonCommon.getAnswer().split("\\^");
        ifWriteList_e3 = new ArrayList<>();

        final List<String> list_op = new ArrayList<String>();
        for (int i = 0; i < options_e3.length; i++) {

            ifWriteList_e3.add(i, false);
            final TextView btText = new TextView(this);
            btText.setTextColor(Color.parseColor("#4c8e2b"));
            btText.setHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
            btText.setTextSize(DisplayUtil.dip2px(LessonMainActivity.this, 10));
            btText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setMargins(5, 0, 5, 0);//4个参数按顺序分别是左上右下
            btText.setLayoutParams(layout);
            btText.setBackgroundResource(R.mipmap.word_line_bg_03);
            btText.setPadding(0, 0, 0, 5);
            btText.setMinHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
            // The tag is the blank's index, used to clear its ifWriteList_e3 entry when the blank
            // is tapped.
            btText.setTag(i);
            btText.setText("  ");
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a blank empties it and marks it unwritten, so a later chip tap fills
                    // it again and, once every blank is full, grades again.
                    if (btText.getText().length() > 0) {
                        btText.setText("  ");
                        btText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList_e3.set((Integer) btText.getTag(), false);
                    }
                }
            });
            iflowlayout_e3.addView(btText);
            // Duplicates are dropped so each word gets one chip; chips are never hidden, so one
            // chip can fill several blanks.
            if (!list_op.contains(options_e3[i]))
                list_op.add(options_e3[i]);
        }
        // Arrays.sort orders by character value, so capitalised words come before lowercase ones
        // in the chip row.
        String[] tmp_ops = list_op.toArray(new String[list_op.size()]);
        Arrays.sort(tmp_ops);
        for (int i = 0; i < tmp_ops.length; i++) {

            final TextView btText = new TextView(this);
            btText.setTag(i);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
            btText.setTextSize(DisplayUtil.dip2px(LessonMainActivity.this, 7));
            btText.setText("" + tmp_ops[i]);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setMargins(DisplayUtil.dip2px(LessonMainActivity.this, 5), DisplayUtil.dip2px(LessonMainActivity.this, 5), DisplayUtil.dip2px(LessonMainActivity.this, 5), DisplayUtil.dip2px(LessonMainActivity.this, 5));//4个参数按顺序分别是左上右下
            btText.setLayoutParams(layout);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER);
            btText.setMinWidth(DisplayUtil.dip2px(LessonMainActivity.this, 40));
            btText.setMinHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
            btText.setPadding(DisplayUtil.dip2px(LessonMainActivity.this, 5), 0, DisplayUtil.dip2px(LessonMainActivity.this, 5), 0);
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the first unwritten blank; when every blank is written, the tap
                    // changes nothing.
                    for (int m = 0; m < ifWriteList_e3.size(); m++) {
                        if (!ifWriteList_e3.get(m)) {
                            ((TextView) iflowlayout_e3.getChildAt(m)).setText(btText.getText());
                            ifWriteList_e3.set(m, true);
                            boolean if_all_write = true;
                            for (int n = 0; n < ifWriteList_e3.size(); n++) {
                                if (!ifWriteList_e3.get(n)) {
                                    if_all_write = false;
                                    break;
                                }
                            }
                            if (if_all_write) {
                                boolean if_all_right = true;
                                for (int n = 0; n < options_e3.length; n++) {
                                    TextView tv = ((TextView) iflowlayout_e3.getChildAt(n));
                                    // Grading is by position: blank n must hold options_e3[n], so
                                    // the right words in the wrong order are marked red.
                                    if (!tv.getText().equals(options_e3[n])) {
                                        tv.setTextColor(Color.RED);
                                        if_all_right = false;
                                    } else {
                                        tv.setTextColor(Color.parseColor("#4c8e2b"));
                                    }
                                }
                                if (if_all_right) {
                                    playRightAudio();
                                } else {
                                    playErrorAudio();
                                }
                                if(nowexercise.getNote()!= null && !nowexercise.getNote().equals("")){
                                    note_ll3.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                    }
                }
            });
            flowlayout_e3.addView(btText);
        }
        if(lessonCommon.getPrompt()!= null && !lessonCommon.getPrompt().equals("")){
            prompt_tv3.setText(lessonCommon.getPrompt());
            prompt_ll3.setVisibility(View.VISIBLE);
        }else{
            prompt_ll3.setVisibility(View.GONE);
        }
        if(lessonCommon.getNote()!= null && !lessonCommon.getNote().equals("")){
            note_tv3.setText(lessonCommon.getNote());
        }
    }

    /**
     * Builds the type 4 panel: a multiple-choice question with optional audio and a second line
     * shown after answering. The first part of the question is rendered as HTML; for new users the
     * second part is the note the handler appended after "^". Items and answer follow the type 1
     * format, and ListViewAdapter4 grades a single tap.
     */
    public void initExercise4(LessonCommon lessonCommon) {
        nowexercise = lessonCommon;
        note_ll4.setVisibility(View.GONE);
        tv2_e4.setVisibility(View.GONE);
        iv_ll_e4.setVisibility(View.GONE);
        if_submitted_e4 = false;
        // A question without "^" yields one part, so tv2_e4 stays hidden and the second line is
        // empty.
        String []tmp_zhens = lessonCommon.getQuestion().split("\\^");
        if(tmp_zhens.length == 2){
            lessonCommon.setQuestion_en(tmp_zhens[0]);
            lessonCommon.setQuestion_zh(tmp_zhens[1]);
            tv1_e4.setText(Html.fromHtml(lessonCommon.getQuestion_en()));
            tv2_e4.setText(lessonCommon.getQuestion_zh());
        }else if(tmp_zhens.length >0){
            lessonCommon.setQuestion_en(tmp_zhens[0]);
            lessonCommon.setQuestion_zh("");
            tv1_e4.setText(Html.fromHtml(lessonCommon.getQuestion_en()));
            tv2_e4.setVisibility(View.GONE);
        }
        String[] items = null;
        if(myuser.m_olduser)
            items = lessonCommon.getItems().split("\n");
        else
            items = lessonCommon.getItems().split("\r\n");
        int answer = Integer.parseInt(lessonCommon.getAnswer());
        if (items.length > 0) {
            dataObjs = new ArrayList<DataObj>();
            for (int j = 0; j < items.length; j++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(items[j]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(j == answer);
                dataObjs.add(dataObj);
            }
            listViewAdpater4 = new ListViewAdapter4(this, dataObjs);
            listview_e4.setAdapter(listViewAdpater4);
        }

        if(lessonCommon.getMedia()!=null && !lessonCommon.getMedia().equals("")){
            iv_ll_e4.setVisibility(View.VISIBLE);
        }

        if(lessonCommon.getPrompt()!= null && !lessonCommon.getPrompt().equals("")){
            prompt_tv4.setText(lessonCommon.getPrompt());
            prompt_ll4.setVisibility(View.VISIBLE);
        }else{
            prompt_ll4.setVisibility(View.GONE);
        }
        if(lessonCommon.getNote()!= null && !lessonCommon.getNote().equals("")){
            note_tv4.setText(lessonCommon.getNote());
        }
    }

    /**
     * Builds the type 5 panel: sentences with a blank and a pool of word chips dragged into them.
     * The answer "w1^w2" gives one expected word per sentence; each item line is "sentence
     * ___^extra", with the part after "^" optional. Items "I ___ a cat\r\nShe ___ tall" and answer
     * "have^is" give slots expecting "have" and "is" and chips "have" and "is". When the counts
     * differ, only a toast is shown and no chips or rows are built.
     */
    public void initExercise5(LessonCommon lessonCommon) {
        nowexercise = lessonCommon;
        note_ll5.setVisibility(View.GONE);
        flowlayout_e5.removeAllViews();
        if_submitted_e5 = false;
        // tua is sorted into chip order, while chars_s keeps the answer order that the slots use.
        String []tua = lessonCommon.getAnswer().split("\\^");
        String []chars_s = lessonCommon.getAnswer().split("\\^");
        Arrays.sort(tua);
        // Arrays.asList is backed by tua, so the trims below write through to the array; set works
        // on such a list, adding would not.
        quesions_e5 = Arrays.asList(tua);
        String[] items = null;
        if(myuser.m_olduser)
            items = lessonCommon.getItems().split("\n");
        else
            items = lessonCommon.getItems().split("\r\n");
        if(chars_s.length == items.length){
            dragobjs_e5  =new ArrayList<>();
            for(int i= 0;i<chars_s.length;i++){
                Dragobj dragobj = new Dragobj();
                if(items[i].contains("^")){
                    dragobj.setS1(items[i].split("\\^")[0]);
                    // A sentence without "___" gets " ___" appended, so replaceAll always has a
                    // blank to put the dropped word into.
                    if(!items[i].split("\\^")[0].contains("___")){
                        dragobj.setS1(items[i].split("\\^")[0]+" ___");
                    }
                    // The limit -1 keeps a trailing empty part, so "text^" stores an empty string
                    // instead of failing on part 1.
                    if(items[i].split("\\^", -1)[1]!= null)
                         dragobj.setS4(items[i].split("\\^", -1)[1]);
                }else{
                    dragobj.setS1(items[i]);
                    if(!items[i].contains("___")){
                        dragobj.setS1(items[i].split("\\^")[0]+" ___");
                    }
                    dragobj.setS4("");
                }

                dragobj.setS2("");
                // The expected word is trimmed like the chip tags, so a stray space in the answer
                // does not make a right drop compare as wrong.
                dragobj.setS3(chars_s[i].trim());
                dragobjs_e5.add(dragobj);
            }
            for (int i = 0; i < quesions_e5.size(); i++) {
                quesions_e5.set(i,quesions_e5.get(i).trim());
                final TextView  word_tv = new TextView(this);
                // The tag carries the word: the long press puts it into the clip data, and the
                // reset, tap and drop code find chips by it.
                word_tv.setTag(quesions_e5.get(i));
                word_tv.setTextColor(Color.parseColor("#ffffff"));
                word_tv.setHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
                word_tv.setTextSize(DisplayUtil.dip2px(LessonMainActivity.this, 7));
                word_tv.setText("" + quesions_e5.get(i));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setMargins(DisplayUtil.dip2px(LessonMainActivity.this,5), DisplayUtil.dip2px(LessonMainActivity.this,5),DisplayUtil.dip2px(LessonMainActivity.this,5), DisplayUtil.dip2px(LessonMainActivity.this,5));//4个参数按顺序分别是左上右下
                word_tv.setLayoutParams(layout);
                word_tv.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                word_tv.setGravity(Gravity.CENTER);
                word_tv.setMinWidth(DisplayUtil.dip2px(LessonMainActivity.this, 40));
                word_tv.setMinHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
                word_tv.setPadding(DisplayUtil.dip2px(LessonMainActivity.this,5),0,DisplayUtil.dip2px(LessonMainActivity.this,5),0);
                // A long press starts a plain-text drag whose clip is the word; the chip is
                // remembered so the slot that accepts the drop can hide it.
                word_tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        nowDragTextView_e5 = (TextView)view;
                        ClipData.Item item = new ClipData.Item((String) view.getTag());
                        String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
                        ClipData data = new ClipData("", mimeTypes, item);
                        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
                        view.startDrag(data,dragShadowBuilder,null,0);
                        return true;
                    }
                });
                flowlayout_e5.addView(word_tv);
            }
            listViewAdapter5 = new ListViewAdapter5(this,dragobjs_e5);
            listview_e5.setAdapter(listViewAdapter5);
            if(lessonCommon.getPrompt()!= null && !lessonCommon.getPrompt().equals("")){
                prompt_tv5.setText(lessonCommon.getPrompt());
                prompt_ll5.setVisibility(View.VISIBLE);
            }else{
                prompt_ll5.setVisibility(View.GONE);
            }
            if(lessonCommon.getNote()!= null && !lessonCommon.getNote().equals("")){
                note_tv5.setText(lessonCommon.getNote());
            }
        }else{
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * Builds the type 6 panel: pictures in a grid, each with a slot, and word chips dragged onto
     * them. Items are picture file names, paired by index with the answer words and, for new
     * users, with the URLs in itemurl. Chips are the answer words sorted; as in type 5, a count
     * mismatch shows only a toast.
     */
    public void initExercise6(LessonCommon lessonCommon) {
        nowexercise = lessonCommon;
        note_ll6.setVisibility(View.GONE);
        flowlayout_e6.removeAllViews();
        if_submitted_e6 = false;
        String [] tua = lessonCommon.getAnswer().split("\\^");
        String [] chars_s = lessonCommon.getAnswer().split("\\^");
        Arrays.sort(tua);
        quesions_e6 = Arrays.asList(tua);
        // Items are split by "\r\n" for both kinds of user, unlike the other exercise types.
        String [] items = lessonCommon.getItems().split("\r\n");
        if(chars_s.length == items.length){
            dragobjs_e6 = new ArrayList<Dragobj>();
            for(int i= 0;i<chars_s.length;i++){
                Dragobj dragobj = new Dragobj();
                dragobj.setS1(items[i]);
                dragobj.setS2("");
                // Neither the expected word nor the chip words are trimmed here, so both sides
                // compare exactly as given.
                dragobj.setS3(chars_s[i]);
                dragobjs_e6.add(dragobj);
            }

            for (int i = 0; i < quesions_e6.size(); i++) {
                final TextView  word_tv = new TextView(this);
                word_tv.setTag(quesions_e6.get(i));
                word_tv.setTextColor(Color.parseColor("#ffffff"));
                word_tv.setHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
                word_tv.setTextSize(DisplayUtil.dip2px(LessonMainActivity.this, 7));
                word_tv.setText("" + quesions_e6.get(i));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setMargins(DisplayUtil.dip2px(LessonMainActivity.this,5), DisplayUtil.dip2px(LessonMainActivity.this,5),DisplayUtil.dip2px(LessonMainActivity.this,5), DisplayUtil.dip2px(LessonMainActivity.this,5));//4个参数按顺序分别是左上右下
                word_tv.setLayoutParams(layout);
                word_tv.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                word_tv.setGravity(Gravity.CENTER);
                word_tv.setMinWidth(DisplayUtil.dip2px(LessonMainActivity.this, 40));
                word_tv.setMinHeight(DisplayUtil.dip2px(LessonMainActivity.this, 40));
                word_tv.setPadding(DisplayUtil.dip2px(LessonMainActivity.this,5),0,DisplayUtil.dip2px(LessonMainActivity.this,5),0);
                word_tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        nowDragTextView_e6 = (TextView)view;
                        ClipData.Item item = new ClipData.Item((String) view.getTag());
                        String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
                        ClipData data = new ClipData("", mimeTypes, item);
                        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
                        view.startDrag(data,dragShadowBuilder,null,0);
                        return true;
                    }
                });
                flowlayout_e6.addView(word_tv);
            }
            ArrayList<String> imgurls=new ArrayList<>();
            if (!TextUtils.isEmpty(lessonCommon.itemurl))
                Collections.addAll(imgurls, lessonCommon.itemurl.split("\r\n"));
            gridImgAdapter6 = new GridImgAdapter6(LessonMainActivity.this, dragobjs_e6,imgurls) ;
            gridView_e6.setAdapter(gridImgAdapter6);
            if(lessonCommon.getPrompt()!= null && !lessonCommon.getPrompt().equals("")){
                prompt_tv6.setText(lessonCommon.getPrompt());
                prompt_ll6.setVisibility(View.VISIBLE);
            }else{
                prompt_ll6.setVisibility(View.GONE);
            }
            if(lessonCommon.getNote()!= null && !lessonCommon.getNote().equals("")){
                note_tv6.setText(lessonCommon.getNote());
            }
        }else{
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * Lets the immersion bar library pad the toolbar for the status bar, with its keyboard
     * handling turned on.
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
    /**
     * Releasing the static player and clearing the field lets the next instance create a fresh one
     * in playAudio.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // player1 is stopped and released here as well.
        if(player1 != null){
            if(player1.mediaPlayer.isPlaying()){
                player1.mediaPlayer.stop();
            }
            player1.release();
        }
    }

    /**
     * Lists the sibling lessons with their lock state. The first two rows are always open, and all
     * rows are open when the book status is "1" or m_checkstatus is set. The row of the current
     * lesson, matched by id, is drawn green.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Lesson> {
        public ListViewAdapter(Context context, ArrayList<Lesson> data) {
            super(context, data);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag2 textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lesson_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                textViewTag = new TextViewTag2(textView, textView2,lock_ll);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag2) convertView.getTag();
            }

          // INVISIBLE keeps the lock's space, so locked and open rows line up.
          if(SharedUtils.getBookStatus(LessonMainActivity.this).equals("1") || position <= 1 || myuser.m_checkstatus)
            textViewTag.lock_ll.setVisibility(View.INVISIBLE);
          else
            textViewTag.lock_ll.setVisibility(View.VISIBLE);
            final Lesson lesson_ = datas.get(position);
            textViewTag.textView.setText(lesson_.getTitle());
            textViewTag.textView2.setText(lesson_.getSubtitle());
            if(lesson_.getId().equals(lesson.getId())) {
                textViewTag.textView.setTextColor(getResources().getColor(R.color.green));
                textViewTag.textView2.setTextColor(getResources().getColor(R.color.green));
            }
            else {
                textViewTag.textView.setTextColor(getResources().getColor(R.color.black));
                textViewTag.textView2.setTextColor(getResources().getColor(R.color.common_tv_color));
            }

               convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An unlocked row opens the chosen lesson (a video lesson in
                        // LessonVideoMainActivity) and finishes the current one. s_index becomes
                        // the row position, which also decides whether the guide video plays.
                        if(SharedUtils.getBookStatus(LessonMainActivity.this).equals("1") || position <= 1 || myuser.m_checkstatus) {
                            lesson = lesson_;
                            Intent intent = new Intent(LessonMainActivity.this, lesson_.lessontype == 0 ? LessonMainActivity.class : LessonVideoMainActivity.class);
                            Bundle args = new Bundle();
                            args.putString("lesson", JSON.toJSONString(lesson_));
                            args.putString("lessons", JSON.toJSONString(lessonArrayList));
                            args.putString("p_index", p_index);
                            args.putString("s_index", position + "");
                            intent.putExtras(args);
                            startActivity(intent);
                            finish();
                        }else{
                            // A locked row pauses the lesson audio and opens the payment screen;
                            // the current lesson stays open.
                            if(player1 != null && player1.mediaPlayer.isPlaying()){
                                player1.mediaPlayer.pause();
                                play_iv.setImageResource(R.mipmap.role_play0);
                            }
                            Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                            startActivity(intent);
                        }
                    }
                });

            return convertView;
        }
    }

    /**
     * View holder for a lesson row: title, subtitle and lock overlay.
     */
    public static class TextViewTag2 {
        public TextView textView;
        public TextView textView2;
        public String wordId;
        public LinearLayout lock_ll;

        public TextViewTag2(TextView textView, TextView textView2,LinearLayout lock_ll) {
            this.textView = textView;
            this.textView2 = textView2;
            this.lock_ll = lock_ll;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }

    /**
     * View holder for a type 6 grid cell: the dropped word, the expected word and the picture.
     */
    public static class TextViewTag6 {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;

        public TextViewTag6(TextView textView, TextView textView2,ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
        }
    }

    /**
     * Maps the seek bar to the audio and resumes from where the user lets go. The target is
     * recomputed on every change, including changes the user did not make.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress_, boolean fromUser) {
            // Multiplication comes before division so the fraction is kept: with a max of 100 and
            // a 200000 ms track, position 25 gives 25 * 200000 / 100 = 50000 ms.
            this.progress = progress_ * player1.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Letting go closes any exercise panel and clears the flag, so the time callback can
            // trigger exercises again from the new position.
            player1.mediaPlayer.seekTo(progress);
            play_iv.setImageResource(R.mipmap.icon_play);
            play_ll.setVisibility(View.VISIBLE);
            if(now_ex_type.equals("1")){
                ll_e1.setVisibility(View.GONE);
            }
            else if(now_ex_type.equals("2")){
                ll_e2.setVisibility(View.GONE);
            }else if(now_ex_type.equals("3")){
                ll_e3.setVisibility(View.GONE);
            }else if(now_ex_type.equals("4")){
                ll_e4.setVisibility(View.GONE);
            }else if(now_ex_type.equals("5")){
                scrollView_e5.setVisibility(View.GONE);
            }else if(now_ex_type.equals("6")){
                scrollView_e6.setVisibility(View.GONE);
            }
            continue_rl.setVisibility(View.GONE);
            if_now_exercise = false;
            if(!player1.mediaPlayer.isPlaying()){
                player1.mediaPlayer.start();
            }
        }

    }

   /**
    * One option row: its text, whether the learner picked it and whether it is the right answer.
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
     * View holder for a type 1 option row: text and mark image.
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
     * Draws the type 1 options and grades the first tap. After submission a picked row shows a
     * correct or error mark, the right row shows a correct mark even when not picked, and other
     * rows hide their mark; before submission the mark's visibility is not touched.
     */
    private class ListViewAdapter1 extends SimpleBaseAdapter<DataObj> {
        public ListViewAdapter1(Context context, List<DataObj> data) {
            super(context, data);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag1 textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView_right = (ImageView) convertView.findViewById(R.id.img);
                textViewTag = new TextViewTag1(textView,imageView_right);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag1) convertView.getTag();
            }

            final DataObj dataObj = datas.get(position);
            textViewTag.textView.setText(dataObj.getItem_());
            if(if_submitted1){
                if(dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);

                    } else {
                        textViewTag.imageView.setImageResource(R.mipmap.error);
                    }
                    textViewTag.imageView.setVisibility(View.VISIBLE);
                }else{
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);
                        textViewTag.imageView.setVisibility(View.VISIBLE);
                    } else {
                        textViewTag.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            textViewTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first tap counts: it marks the row, sets the flag, redraws every
                    // row with marks, reveals the second question line and the note, and plays the
                    // right or error sound.
                    if (!if_submitted1) {
                        dataObj.setIf_select(true);
                        if_submitted1 = true;
                        listViewAdpater1.notifyDataSetChanged();
                        tv2_e1.setVisibility(View.VISIBLE);
                        if(dataObj.getIf_answer()){
                            playRightAudio();
                        }else{
                            playErrorAudio();
                        }
                        if(nowexercise.getNote()!= null && !nowexercise.getNote().equals("")){
                            note_ll1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            return convertView;
        }
    }
    /**
     * View holder for a type 4 option row.
     */
    private static class TextViewTag {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }
    }

    /**
     * Same drawing and single-tap grading as ListViewAdapter1, driven by if_submitted_e4 and
     * revealing tv2_e4 and note_ll4.
     */
    private class ListViewAdapter4 extends SimpleBaseAdapter<DataObj> {
        public ListViewAdapter4(Context context, List<DataObj> data) {
            super(context, data);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView_right = (ImageView) convertView.findViewById(R.id.img);
                textViewTag = new TextViewTag(textView,imageView_right);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

            final DataObj dataObj = datas.get(position);
            textViewTag.textView.setText(dataObj.getItem_());
            if(if_submitted_e4){
                if(dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);

                    } else {
                        textViewTag.imageView.setImageResource(R.mipmap.error);
                    }
                    textViewTag.imageView.setVisibility(View.VISIBLE);
                }else{
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);
                        textViewTag.imageView.setVisibility(View.VISIBLE);
                    } else {
                        textViewTag.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            textViewTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!if_submitted_e4) {
                        dataObj.setIf_select(true);
                        if_submitted_e4 = true;
                        listViewAdpater4.notifyDataSetChanged();
                        tv2_e4.setVisibility(View.VISIBLE);
                        if(dataObj.getIf_answer()){
                            playRightAudio();
                        }else{
                            playErrorAudio();
                        }
                        if(nowexercise.getNote()!= null && !nowexercise.getNote().equals("")){
                            note_ll4.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * View holder for a type 2 picture cell.
     */
    private static class ImgViewTag {

        protected ImageView imageView;

        public ImgViewTag(ImageView imageView) {
            this.imageView = imageView;
        }
    }

    /**
     * Shows the type 2 pictures and grades the first pick. datas holds the file names; for new
     * users dataurls supplies the matching URL by position, so it needs an entry for every
     * picture.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<String> {
        private final ArrayList<String> dataurls;
        public GridImgAdapter(Context context, ArrayList<String> data,ArrayList<String> dataurls) {
            super(context, data);
            this.dataurls = dataurls;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImgViewTag textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex2_grid_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                textViewTag = new ImgViewTag(imageView);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (ImgViewTag) convertView.getTag();
            }
            // Old users load each picture from a fixed server folder by file name; new users go
            // through the proxy with the matching URL.
            if(myuser.m_olduser)
                x.image().bind(textViewTag.imageView, "http://media.example/upload/unit_audio_exercise/img/"+datas.get(position),imageOptions,null);
            else{
                String strUrl = MyApplication.getProxy().getProxyUrl(dataurls.get(position)+"&filename="+datas.get(position));
                x.image().bind(textViewTag.imageView, strUrl,imageOptions,null);
            }
            // Colours after a pick: the picked cell green if right or red if wrong, and the right
            // cell green either way. With answer 2, picking 0 colours cell 0 red and cell 2 green;
            // picking 2 colours only cell 2.
            if(user_answer_e2 != -1 && position == user_answer_e2 && position == answer_index_e2){
                convertView.setBackgroundColor(Color.parseColor("#008000"));
            }
            if(user_answer_e2 != -1 && position == user_answer_e2 && user_answer_e2 != answer_index_e2){
                convertView.setBackgroundColor(Color.parseColor("#d83b36"));
            }
            if(user_answer_e2 != -1 && position == answer_index_e2){
                convertView.setBackgroundColor(Color.parseColor("#008000"));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first pick counts. It is stored on the exercise too, redraws the
                    // grid, and fills "_?_" with the answer word whether or not the pick was
                    // right.
                    if(user_answer_e2 == -1){
                        user_answer_e2 = position;
                        nowexercise.setUser_answer(user_answer_e2+"");
                        notifyDataSetChanged();
                        tv3_e2.setVisibility(View.VISIBLE);
                        tv2_e2.setText(tv2_e2.getText().toString().replace("_?_",answer_word_e2));
                        if(user_answer_e2 == answer_index_e2 ){
                           playRightAudio();
                        }else{
                            playErrorAudio();
                        }
                        if(nowexercise.getNote()!= null && !nowexercise.getNote().equals("")){
                            note_ll2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
   /**
    * One drag slot: s1 is the sentence (type 5) or the picture file name (type 6), s2 the dropped
    * word with "" meaning empty, s3 the expected word, and s4 the text after "^" in a type 5 line.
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
     * View holder for a type 5 row: the sentence and the answer line.
     */
    private static class TextViewTag5 {
        public TextView textView,textView3;
        public TextViewTag5(TextView textView,TextView textView3) {
            this.textView = textView;
            this.textView3 = textView3;
        }
    }

    /**
     * Draws the type 5 sentences and accepts word drops. Before submission getView shows the raw
     * sentence, and a drop writes the filled sentence, with the word in blue, straight into the
     * row. After submission the blank is filled and the word is green if right, or red with the
     * answer line shown if wrong. Tapping a filled sentence sends its word back to the chip pool.
     */
    private class ListViewAdapter5 extends SimpleBaseAdapter<Dragobj> {
        public ListViewAdapter5(Context context, List<Dragobj> data) {
            super(context, data);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag5 textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex5_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                textViewTag = new TextViewTag5(textView,textView3);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag5) convertView.getTag();
            }
            final Dragobj dragobj = datas.get(position);
            if(!if_submitted_e5) {
                textViewTag.textView.setText(dragobj.getS1());
            }else{
                // After submission the blank is filled with the dropped word before the colour
                // span is applied.
                textViewTag.textView.setText(dragobj.getS1().replaceAll("___",dragobj.getS2()));
            }
            textViewTag.textView3.setText("答案："+dragobj.getS3().trim());
            if(if_submitted_e5){
                SpannableString msp = new SpannableString(textViewTag.textView.getText().toString());
                // The span covers the first occurrence of the dropped word in the filled sentence.
                int fir = textViewTag.textView.getText().toString().indexOf(dragobj.getS2());
                int last = fir+dragobj.getS2().length();
                if(dragobj.getS2().equals("") || dragobj.getS2().equals(dragobj.getS3())) {
                    msp.setSpan(new ForegroundColorSpan(Color.GREEN), fir, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    msp.setSpan(new UnderlineSpan(), fir, last, 0);
                    textViewTag.textView3.setVisibility(View.GONE);
                }else{
                    msp.setSpan(new ForegroundColorSpan(Color.RED), fir, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    msp.setSpan(new UnderlineSpan(), fir, last, 0);
                    textViewTag.textView3.setVisibility(View.VISIBLE);
                }
                textViewTag.textView.setText(msp);
                if(nowexercise.getNote()!= null && !nowexercise.getNote().equals("")){
                    note_ll5.setVisibility(View.VISIBLE);
                }
            }else{
                textViewTag.textView3.setVisibility(View.GONE);
            }

            textViewTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first hidden chip with that word is shown again, so with duplicate
                    // words exactly one chip returns.
                    if(!dragobj.getS2().equals("")) {
                        for (int m = 0; m < flowlayout_e5.getChildCount(); m++) {
                            if (flowlayout_e5.getChildAt(m).getTag().equals(dragobj.getS2())
                                    && flowlayout_e5.getChildAt(m).getVisibility() != View.VISIBLE) {
                                flowlayout_e5.getChildAt(m).setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        dragobj.setS2("");
                        textViewTag.textView.setText(dragobj.getS1());

                    }
                }

            });


            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    switch (dragEvent.getAction()){
                        case DragEvent.ACTION_DRAG_STARTED:
                            // Only plain-text drags are accepted, which is what the chips start.
                            if(dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                                return true;
                            else
                                return false;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            view.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            view.setBackgroundColor(Color.WHITE);
                            return true;
                        case DragEvent.ACTION_DROP:
                            ClipData.Item dropitem = dragEvent.getClipData().getItemAt(0);
                            String dragText = dropitem.getText().toString();
                            //先处理一下已经占用的
                            if(!dragobj.getS2().equals("")){
                                // A filled slot gives its old word back first: every chip tagged
                                // with that word is made visible.
                                for (int m = 0; m < flowlayout_e5.getChildCount(); m++) {
                                    if (flowlayout_e5.getChildAt(m).getTag().equals(dragobj.getS2())) {
                                        flowlayout_e5.getChildAt(m).setVisibility(View.VISIBLE);

                                    }
                                }
                            }
                            dragobj.setS2(dragText);
                            textViewTag.textView.setText(dragobj.getS1().replaceAll("___",dragText));
                            view.setBackgroundColor(Color.WHITE);
                            SpannableString msp = new SpannableString(textViewTag.textView.getText().toString());
                            int fir = textViewTag.textView.getText().toString().indexOf(dragobj.getS2());
                            int last = fir+dragobj.getS2().length();
                            msp.setSpan(new ForegroundColorSpan(Color.BLUE),fir,last,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            msp.setSpan(new UnderlineSpan(),fir,last,0);
                            textViewTag.textView.setText(msp);
                            // The dragged chip leaves the pool now that its word sits in a slot.
                            nowDragTextView_e5.setVisibility(View.GONE);
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
            return convertView;
        }
    }
    /**
     * Draws the type 6 picture cells and accepts drops onto the whole cell. Each cell shows the
     * dropped word; after submission it also shows the expected word, and a wrong word turns red.
     * Before submission every label is black and the expected word is hidden.
     */
    private class GridImgAdapter6 extends SimpleBaseAdapter<Dragobj> {
        private final ArrayList<String> dataurls;
        public GridImgAdapter6(Context context, ArrayList<Dragobj> data,ArrayList<String> dataurls) {
            super(context, data);
            this.dataurls = dataurls;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag6 textViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex6_grid_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                textViewTag = new TextViewTag6(textView,textView2,imageView);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag6) convertView.getTag();
            }
            final Dragobj dragobj = datas.get(position);
            textViewTag.textView.setText(dragobj.getS2());
            textViewTag.textView2.setText(dragobj.getS3());
            if(myuser.m_olduser)
                x.image().bind(textViewTag.imageView, "http://media.example/upload/unit_audio_exercise/img/"+dragobj.getS1(),imageOptions,null);
            else{
                String strUrl = MyApplication.getProxy().getProxyUrl(dataurls.get(position)+"&filename="+dragobj.getS1());
                x.image().bind(textViewTag.imageView, strUrl,imageOptions,null);
            }
            // After submission the expected word is shown in every cell, and only a non-empty
            // wrong word is turned red.
            if(if_submitted_e6){
                if(!dragobj.getS2().equals("") && !dragobj.getS2().equals(dragobj.getS3())) {
                    textViewTag.textView.setTextColor(Color.RED);
                    textViewTag.textView2.setVisibility(View.VISIBLE);
                }else{
                    textViewTag.textView2.setVisibility(View.VISIBLE);
                }
                if(nowexercise.getNote()!= null && !nowexercise.getNote().equals("")){
                    note_ll6.setVisibility(View.VISIBLE);
                }
            }else{
                textViewTag.textView.setTextColor(Color.BLACK);
                textViewTag.textView2.setVisibility(View.GONE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // A final copy of the holder for the drag listener, which reads and writes this cell's
            // label.
            final TextViewTag6 viewTag = textViewTag;
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {

                    switch (dragEvent.getAction()){
                        case DragEvent.ACTION_DRAG_STARTED:
                            if(dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                                return true;
                            else
                                return false;
                        case DragEvent.ACTION_DRAG_ENTERED:
                           view.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                           view.setBackgroundColor(Color.WHITE);
                            return true;
                        // The cell's current label, not s2, decides which chips return: every chip
                        // tagged with it becomes visible again before the new word is written.
                        case DragEvent.ACTION_DROP:
                            ClipData.Item dropitem = dragEvent.getClipData().getItemAt(0);
                            String dragText = dropitem.getText().toString();
                                //先处理一下已经占用的
                                if(!viewTag.textView.getText().toString().equals("")){
                                    for (int m = 0; m < flowlayout_e6.getChildCount(); m++) {
                                        if (flowlayout_e6.getChildAt(m).getTag().equals(viewTag.textView.getText().toString())) {
                                            flowlayout_e6.getChildAt(m).setVisibility(View.VISIBLE);

                                        }
                                    }
                                }
                                viewTag.textView.setText(dragText);
                                // Both the label and s2 change, so grading and a later redraw
                                // agree.
                                dragobj.setS2(dragText);
                                view.setBackgroundColor(Color.WHITE);
                                nowDragTextView_e6.setVisibility(View.GONE);
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        default:
                            return false;
                    }
                    return true;
                }

            });
            return convertView;
        }
    }

    /**
     * play_ll, continue_rl and continue_bt are injected like the fields at the top; continue_rl
     * holds the continue button shown with every exercise panel.
     */
    @ViewInject(R.id.play_ll)
    private LinearLayout play_ll;
    @ViewInject(R.id.continue_rl)
    private RelativeLayout continue_rl;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;

}
