/*
 * Runs a lesson's exercise session: it requests the exercises for the lesson passed in the intent,
 * builds a list of LessonExercise objects in exersHandler, and shows them one at a time, with the
 * continue and back buttons moving an index through the list. initEx picks one of six panels by
 * the exercise type, and the matching initExercise method fills that panel and resets its answer
 * state. That state lives in activity fields, which the inner adapters read when they redraw.
 * Answers are checked at once, by tapping a choice, by filling every blank or by submitting
 * dragged word tiles, and coloured marks, a right or wrong sound and the note follow. Audio for
 * the listening panels goes through one static MediaPlayer that is released in onDestroy.
 */
package com.fenvenex.xxyysngt.kewen;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.lesson.Lesson;
import com.fenvenex.xxyysngt.lesson.LessonExercise;
import com.fenvenex.xxyysngt.util.DisplayUtil;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.MyGridView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_kw_expl_ex)
public class KwExpExMainActivity extends BaseActivity {
    /**
     * Shows the position within the session and is rewritten by initEx on every move.
     */
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    /**
     * Hidden by the back listener once the first exercise is reached, and shown again by continue
     * as soon as the index passes 0.
     */
    @ViewInject(R.id.back_bt)
    private Button back_bt;

    /**
     * Tapping this area finishes the activity with no further checks.
     */
    @ViewInject(R.id.back_ll)
    private LinearLayout back_ll;

    /**
     * Hidden by the continue listener when the last exercise is reached; the back listener shows
     * it again while the index is below the last one.
     */
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;

    @ViewInject(R.id.ll_e1)
    private LinearLayout ll_e1;

    @ViewInject(R.id.tv1_e1)
    private TextView tv1_e1;//题目

    @ViewInject(R.id.tv2_e1)
    private TextView tv2_e1;//题目翻译

    @ViewInject(R.id.iv_ll_e1)
    private LinearLayout iv_ll_e1;

    /**
     * Tapping this image hides it and loads the same media into iv2_e1. Tapping iv2_e1 hides that
     * one and brings this image back, so exactly one of the pair is visible while the media row
     * shows.
     */
    @ViewInject(R.id.iv_e1)
    private ImageView iv_e1;

    @ViewInject(R.id.iv2_e1)
    private ImageView iv2_e1;

    /**
     * Holds the answer options of a type "1" exercise, one row per item, drawn by
     * ListViewAdapter1.
     */
    @ViewInject(R.id.listview_e1)
    private ListViewForScrollView listview_e1;

    /**
     * Stays hidden while the learner answers, and is shown by the option tap only when the
     * exercise has a non-empty note.
     */
    @ViewInject(R.id.note_ll1)
    private LinearLayout note_ll1;

    @ViewInject(R.id.note_tv1)
    private TextView note_tv1;

    /**
     * Shown with the prompt text only when the prompt is non-empty; each initExercise method sets
     * its own prompt row this way.
     */
    @ViewInject(R.id.prompt_ll1)
    private LinearLayout prompt_ll1;

    @ViewInject(R.id.prompt_tv1)
    private TextView prompt_tv1;

    @ViewInject(R.id.ll_e2)
    private LinearLayout ll_e2;

    @ViewInject(R.id.tv2_e2)
    private TextView tv2_e2;//英文

    @ViewInject(R.id.tv3_e2)
    private TextView tv3_e2;//中文

    /**
     * Grid of option images for a type "2" exercise; each cell is a tap target drawn by
     * GridImgAdapter.
     */
    @ViewInject(R.id.gridView_e2)
    private GridView gridView2;

    /**
     * Row holding the play icon. It appears only when the exercise has media, and tapping it
     * streams the audio through playAudio.
     */
    @ViewInject(R.id.iv_ll_e2)
    private LinearLayout iv_ll_e2;

    /**
     * playAudio switches this icon when playback starts and again when it completes.
     */
    @ViewInject(R.id.play_iv_e2)
    private ImageView play_iv_e2;

    @ViewInject(R.id.note_ll2)
    private LinearLayout note_ll2;

    @ViewInject(R.id.note_tv2)
    private TextView note_tv2;

    @ViewInject(R.id.prompt_ll2)
    private LinearLayout prompt_ll2;

    @ViewInject(R.id.prompt_tv2)
    private TextView prompt_tv2;

    //    ---填词
    @ViewInject(R.id.ll_e3)
    private LinearLayout ll_e3;

    /**
     * Shows the expected words for three seconds after the hint button is tapped.
     */
    @ViewInject(R.id.tish_tv_e3)
    private TextView tish_tv_e3;

    @ViewInject(R.id.zh_tv_e3)
    private TextView zh_tv_e3;

    /**
     * Holds one tappable tile per distinct answer word, in sorted order; tapping a tile writes its
     * word into the first empty blank.
     */
    @ViewInject(R.id.flowlayout_e3)
    private FlowLayout flowlayout_e3;

    /**
     * Holds one blank per answer word, in answer order. Child i matches options_e3[i] and entry i
     * of ifWriteList_e3, and both the clear button and the checking loop depend on that match.
     */
    @ViewInject(R.id.iflowlayout_e3)
    private FlowLayout iflowlayout_e3;

    /**
     * Empties every blank at once.
     */
    @ViewInject(R.id.clear_bt_e3)
    private Button clear_bt_e3;

    /**
     * Reveals the answer words briefly as a hint.
     */
    @ViewInject(R.id.word_ts_bt_e3)
    private Button word_ts_bt_e3;

    @ViewInject(R.id.note_ll3)
    private LinearLayout note_ll3;

    @ViewInject(R.id.note_tv3)
    private TextView note_tv3;

    @ViewInject(R.id.prompt_ll3)
    private LinearLayout prompt_ll3;

    @ViewInject(R.id.prompt_tv3)
    private TextView prompt_tv3;

    //    ---选择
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

    /**
     * Answer options of a type "4" exercise, drawn by ListViewAdapter4.
     */
    @ViewInject(R.id.listview_e4)
    private ListViewForScrollView listview_e4;

    @ViewInject(R.id.note_ll4)
    private LinearLayout note_ll4;

    @ViewInject(R.id.note_tv4)
    private TextView note_tv4;

    @ViewInject(R.id.prompt_ll4)
    private LinearLayout prompt_ll4;

    @ViewInject(R.id.prompt_tv4)
    private TextView prompt_tv4;

    //    拖选
    @ViewInject(R.id.flowlayout_e5)
    private FlowLayout flowlayout_e5;

    /**
     * One row per sentence of a type "5" exercise; each row is a drop target for the word tiles
     * above it.
     */
    @ViewInject(R.id.listview_e5)
    private ListView listview_e5;

    /**
     * Resets a type "5" exercise: every tile reappears and every sentence loses its chosen word.
     */
    @ViewInject(R.id.rt_bt_e5)
    private Button rt_bt_e5;

    /**
     * Checks a type "5" exercise once every sentence holds a word.
     */
    @ViewInject(R.id.sb_bt_e5)
    private Button sb_bt_e5;

    /**
     * Adapter for listview_e5, rebuilt by initExercise5 over dragobjs_e5.
     */
    private ListViewAdapter5 listViewAdapter5;

    @ViewInject(R.id.note_ll5)
    private LinearLayout note_ll5;

    @ViewInject(R.id.note_tv5)
    private TextView note_tv5;

    @ViewInject(R.id.prompt_ll5)
    private LinearLayout prompt_ll5;

    @ViewInject(R.id.prompt_tv5)
    private TextView prompt_tv5;

    /**
     * Container of the type "5" panel; initEx and the navigation listeners toggle this view rather
     * than an ll_e field.
     */
    @ViewInject(R.id.scrollView_e5)
    private ScrollView scrollView_e5;

    //    看图拖选
    @ViewInject(R.id.flowlayout_e6)
    private FlowLayout flowlayout_e6;

    /**
     * One cell per image of a type "6" exercise, each a drop target for a word tile.
     */
    @ViewInject(R.id.gridView_e6)
    private MyGridView gridView_e6;

    /**
     * Adapter for gridView_e6, rebuilt by initExercise6 over dragobjs_e6.
     */
    private GridImgAdapter6 gridImgAdapter6;

    @ViewInject(R.id.rt_bt_e6)
    private Button rt_bt_e6;

    @ViewInject(R.id.sb_bt_e6)
    private Button sb_bt_e6;

    @ViewInject(R.id.note_ll6)
    private LinearLayout note_ll6;

    @ViewInject(R.id.note_tv6)
    private TextView note_tv6;

    @ViewInject(R.id.prompt_ll6)
    private LinearLayout prompt_ll6;

    @ViewInject(R.id.prompt_tv6)
    private TextView prompt_tv6;

    /**
     * Container of the type "6" panel, toggled the same way as scrollView_e5.
     */
    @ViewInject(R.id.scrollView_e6)
    private ScrollView scrollView_e6;

    /**
     * Exercises of the session in display order. It is null until exersHandler receives data, and
     * the continue listener checks for that before moving.
     */
    private ArrayList<LessonExercise> exerciseArrayList;
    /**
     * True once an option of the current type "1" exercise has been tapped. ListViewAdapter1 draws
     * marks only while it is true and ignores further taps.
     */
    private Boolean if_submitted1 = false;
    /**
     * Index of the shown exercise in exerciseArrayList. It is -1 until the first list arrives;
     * after that the navigation listeners keep it between 0 and size minus 1.
     */
    private int now_ex_index = -1;
    private LessonExercise ex;
    private ImageOptions imageOptions;
    /**
     * Its m_olduser flag selects the data source in initData, the item separator, and how every
     * media URL is built.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Type code of the shown exercise, which tells the navigation listeners which panel to hide;
     * "0" matches none of the panels.
     */
    private String now_ex_type = "0";
    /**
     * The exercise that the panel listeners and adapters act on. Each initExercise method sets it
     * first, so audio taps, notes and answer checks refer to the panel being shown.
     */
    private LessonExercise nowexercise;
    private Lesson lesson;
    /**
     * Position of the correct image in a type "2" exercise, parsed from the answer; it stays -1
     * when the answer is empty.
     */
    private int answer_index_e2;
    /**
     * Word that replaces the "_?_" marker in the English sentence once the learner has chosen.
     */
    private String answer_word_e2;
    /**
     * Position the learner tapped in the type "2" grid, or -1 while unanswered. GridImgAdapter
     * accepts a tap only while it is -1 and colours cells only once it is not.
     */
    private int user_answer_e2;
    /**
     * Static, so one player is shared across instances of this activity. playAudio creates it on
     * first use and reuses it afterwards, and onDestroy releases it and sets it back to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Option rows of the current type "1" or type "4" exercise; both init methods replace it.
     */
    private ArrayList<DataObj> dataObjs;
    private ListViewAdapter1 listViewAdpater1;
    private ListViewAdapter4 listViewAdpater4;
    /**
     * One flag per blank, true while the blank holds a word; the tile listener fills the first
     * blank whose entry is false.
     */
    private List<Boolean> ifWriteList_e3;
    private String tishi_e3;
    /**
     * The answer words in blank order, compared position by position with the filled blanks.
     */
    private String[] options_e3;
    /**
     * Null until initExercise4 first runs and sets it to false. ListViewAdapter4 reads it unboxed,
     * so the adapter must be built only after that reset, which is the order initExercise4
     * follows.
     */
    private Boolean if_submitted_e4;
    /**
     * One Dragobj per sentence of the type "5" exercise, in item order. rt_bt_e5 indexes it with
     * the tile index, which works because the tiles and these objects both come from the same
     * answer split.
     */
    private ArrayList<Dragobj> dragobjs_e5;
    private boolean if_submitted_e5 = false;
    /**
     * The tile currently being dragged, saved on long press so the drop target can hide it.
     */
    private TextView nowDragTextView_e5;
    private ArrayList<Dragobj> dragobjs_e6;
    /**
     * The type "6" tile currently being dragged, saved on long press so the image cell can hide it
     * on drop.
     */
    private TextView nowDragTextView_e6;
    private boolean if_submitted_e6 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images load stretched to fill their view, and the launcher icon is shown when loading
        // fails. Every image bind in this activity uses these options, so they must exist before
        // any exercise is drawn.
        imageOptions = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();
    }

    @Override
    protected void onDestroy() {
        // Releasing here frees the shared player. Setting the field to null makes the next
        // playAudio call build a fresh player instead of using a released one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initImmersionBar() {
        // Pads the toolbar under the status bar and lets the layout adjust for the soft keyboard.
        ImmersionBar.with(this).
                titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void initData() {
        // The lesson arrives as a JSON string under "lesson", and its id selects the exercises to
        // fetch. The old-user and new-user requests both reply through exersHandler.
        Bundle bundle = getIntent().getExtras();
        String lessonstr = bundle.getString("lesson");
        if (lessonstr != null && !lessonstr.equals("")) {
            lesson = JSON.parseObject(lessonstr, Lesson.class);
            if (myuser.m_olduser) {
                AsyncHttpPost.getInstance(exersHandler).tongbu_exercise(SharedUtils.getUserId(this), lesson.getId());
            } else {
                AsyncHttpPost.getInstance(exersHandler).kw_slideexer(lesson.getId());
            }

        } else {
            // Without a lesson no request is made, so the list stays null and no panel is shown.
            ToastMaker.showLongToast("数据错误！");
        }
    }

    /**
     * Bound to the main looper, so the panel setup it triggers runs on the UI thread whichever
     * thread the HTTP helper answers from.
     */
    Handler exersHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Message 30 carries a ready ArrayList of LessonExercise. A null or empty list
                // leaves the screen blank and the index at -1.
                if (msg.what == 30) {
                    exerciseArrayList = (ArrayList<LessonExercise>) msg.obj;
                    if (exerciseArrayList != null && exerciseArrayList.size() > 0) {
                        now_ex_index = 0;
                        initEx(0);
                    }
                } else if (msg.what == 160) {
                    // Message 160 carries a JSONArray whose rows are positional arrays; each row
                    // becomes one LessonExercise.
                    JSONArray resultArray = (JSONArray) msg.obj;
                    if (resultArray != null) {
                        exerciseArrayList = new ArrayList<>();
                        for (int i = 0; i < resultArray.length(); i++) {
                            LessonExercise exercise = new LessonExercise();
                            JSONArray itemArray = resultArray.optJSONArray(i);
                            // Field positions are 0 id, 1 type, 2 question, 3 items, 4 item image
                            // URLs, 5 answer, 6 media file, 7 media URL, 9 note and 10 prompt;
                            // position 8 is read and dropped. A missing entry becomes 0 or an
                            // empty string, so a short row still yields an exercise.
                            int id = itemArray.optInt(0, 0);
                            int type = itemArray.optInt(1, 0);
                            String question = itemArray.optString(2, "");
                            String items = itemArray.optString(3, "");
                            String itemurls = itemArray.optString(4, "");
                            String answer = itemArray.optString(5, "");
                            String media = itemArray.optString(6, "");
                            String mediaurl = itemArray.optString(7, "");
                            itemArray.optString(8, "");
                            String note = itemArray.optString(9, "");
                            String prompt = itemArray.optString(10, "");
                            // Type 4 rows turn each red font span into '@'…'$' markers. The
                            // question gets '^' plus the note appended, with "&nbsp;" turned into
                            // '#', so initExercise4 can split it at '^' into an English and a
                            // Chinese part. Example: question "Q" and note "<font
                            // color=\"red\">x</font>&nbsp;y" become "Q^@x$#y". setNote still
                            // receives the unmodified note.
                            if (type == 4) {
                                items = items.replace("<font color=\"red\">", "@").replace("</font>", "$");
                                question = question + "^" + note.replace("<font color=\"red\">", "@").replace("</font>", "$").replace("&nbsp;", "#");
                            } else if (type == 5) {
                                // Type 5 items arrive joined by "##". Turning the joins into CRLF
                                // lets initExercise5 split them into rows for users who are not
                                // old users, so "a ___^x##b ___^y" becomes two sentences.
                                items = items.replace("##", "\r\n");
                            }
                            // The id is stored as a string, and time_end starts at "0" for every
                            // parsed exercise.
                            exercise.setId(String.valueOf(id));
                            exercise.setLesson_id(lesson.getId());
                            exercise.setTime_end("0");
                            exercise.setType(String.valueOf(type));
                            exercise.setQuestion(question);
                            exercise.setItems(items);
                            exercise.setAnswer(answer);
                            exercise.setMedia(media);
                            exercise.setPrompt(prompt);
                            exercise.setNote(note);
                            // The media and item URLs stay on the exercise so that the panels and
                            // adapters can build proxy URLs from them later.
                            exercise.mediaurl = mediaurl;
                            exercise.itemurls = itemurls;
                            exerciseArrayList.add(exercise);
                        }
                        // Only a non-empty list starts the session at exercise 0.
                        if (exerciseArrayList.size() > 0) {
                            now_ex_index = 0;
                            initEx(0);
                        }
                    }
                } else {
                    // Any other message code is treated as a failed fetch and shown as a toast.
                    ToastMaker.showShortToast("获取习题信息出错！");
                }
            }
        }
    };

    /**
     * Expects the previous panel to be hidden already; the navigation listeners do that before
     * calling here. The title uses one-based numbering, so index 0 of 5 exercises gives 练习1/5. A
     * type outside 1 to 6 updates the title and ex but shows no panel.
     */
    public void initEx(int index) {
        title_tv.setText("练习" + (index + 1) + "/" + exerciseArrayList.size());
        ex = exerciseArrayList.get(index);
        now_ex_type = ex.getType();
        if (now_ex_type.equals("1")) {
            initExercise1(ex);
            ll_e1.setVisibility(View.VISIBLE);
        } else if (now_ex_type.equals("2")) {
            initExercise2(ex);
            ll_e2.setVisibility(View.VISIBLE);
        } else if (now_ex_type.equals("3")) {
            initExercise3(ex);
            ll_e3.setVisibility(View.VISIBLE);
        } else if (now_ex_type.equals("4")) {
            initExercise4(ex);
            ll_e4.setVisibility(View.VISIBLE);
        } else if (now_ex_type.equals("5")) {
            initExercise5(ex);
            scrollView_e5.setVisibility(View.VISIBLE);
        } else if (now_ex_type.equals("6")) {
            initExercise6(ex);
            scrollView_e6.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setListener() {
        // For old users, the media path is appended to the media host as it is when it already
        // contains the exercise folder name; otherwise it is placed under that folder. Other users
        // get a proxy URL built from mediaurl plus a filename parameter. initExercise1 uses the
        // same rules, so both views show the same image.
        iv_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                if (myuser.m_olduser) {
                    if (nowexercise.getMedia().contains("unit_tongbu_exercise")) {
                        x.image().bind(iv2_e1, "http://media.example" + nowexercise.getMedia(), imageOptions, null);
                    } else {
                        x.image().bind(iv2_e1, "http://media.example/upload/unit_tongbu_exercise/mp3/" + nowexercise.getMedia(), imageOptions, null);
                    }
                } else {
                    String url = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl + "&filename=" + nowexercise.getMedia());
                    x.image().bind(iv2_e1, url, imageOptions, null);
                }
                iv2_e1.setVisibility(View.VISIBLE);
            }
        });

        iv2_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                iv_e1.setVisibility(View.VISIBLE);
            }
        });
        // Moves only when a later exercise exists. The current panel must be hidden before the
        // index changes, because initEx overwrites now_ex_type. With three exercises at index 1,
        // the index becomes 2, continue is hidden and back is shown.
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exerciseArrayList != null && now_ex_index < exerciseArrayList.size() - 1) {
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
                    now_ex_index++;
                    initEx(now_ex_index);
                    if (now_ex_index == exerciseArrayList.size() - 1) {
                        continue_bt.setVisibility(View.GONE);
                    }
                    if (now_ex_index > 0 && now_ex_index < exerciseArrayList.size()) {
                        back_bt.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // Mirror of continue. From index 1 the index becomes 0, back is hidden, and continue is
        // shown again because 0 is below the last index.
        back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (now_ex_index > 0) {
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
                    now_ex_index--;
                    initEx(now_ex_index);
                    if (now_ex_index == 0) {
                        back_bt.setVisibility(View.GONE);
                    }
                    if (now_ex_index < exerciseArrayList.size() - 1) {
                        continue_bt.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        iv_ll_e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old users always take the audio from the fixed folder under the media host,
                // unlike the image rule, which first checks whether the path already holds the
                // folder.
                if (myuser.m_olduser) {
                    playAudio("http://media.example/upload/unit_tongbu_exercise/mp3/" + nowexercise.getMedia(), play_iv_e2);
                } else {
                    String proxy = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl + "&filename=" + nowexercise.getMedia());
                    playAudio(proxy, play_iv_e2);
                }
            }
        });
//        填词
        clear_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the blanks in iflowlayout_e3 matching options_e3 in count and order.
                // After clearing, the tile listener starts filling from the first blank again.
                for (int i = 0; i < options_e3.length; i++) {
                    ifWriteList_e3.set(i, false);
                    TextView tv = (TextView) iflowlayout_e3.getChildAt(i);
                    tv.setText("  ");
                    tv.setTextColor(Color.parseColor("#4c8e2b"));

                }
            }
        });
        word_ts_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tish_tv_e3.setVisibility(View.VISIBLE);
                tish_tv_e3.setText(tishi_e3);
                // The hint hides itself after 3000 ms. Tapping again posts another timer, and the
                // first timer to fire hides the text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tish_tv_e3.setVisibility(View.GONE);
                    }
                }, 3000);

            }
        });
//   选择题
        iv_ll_e4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same audio rule as the type "2" play row, but switching the type "4" icon.
                if (myuser.m_olduser) {
                    playAudio("http://media.example/upload/unit_tongbu_exercise/mp3/" + nowexercise.getMedia(), play_iv_e4);
                } else {
                    String proxy = MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl + "&filename=" + nowexercise.getMedia());
                    playAudio(proxy, play_iv_e4);
                }
            }
        });

        rt_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the submitted flag first makes the adapter redraw plain sentences with
                // their blanks, without colours or answer lines.
                if_submitted_e5 = false;
                // The tiles and dragobjs_e5 have the same count because both come from the answer
                // split, so index i is valid in both.
                for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                    flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                    dragobjs_e5.get(i).setChosen("");
                    listViewAdapter5.notifyDataSetChanged();
                }
            }
        });
        sb_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second submit is ignored until the panel is reset.
                if (!if_submitted_e5) {
                    boolean all_if_chosen = true;
                    // Every sentence must hold a word; a single empty choice blocks submission and
                    // shows a toast.
                    for (int i = 0; i < dragobjs_e5.size(); i++) {
                        if (dragobjs_e5.get(i).getChosen().equals("")) {
                            all_if_chosen = false;
                        }
                    }
                    if (all_if_chosen) {
                        if_submitted_e5 = true;
                        boolean if_all_right = true;
                        // Compares each chosen word exactly with its answer. initExercise5 trims
                        // both the answers and the tile words, so surrounding spaces cause no
                        // mismatch. The loop stops at the first wrong sentence.
                        for (int i = 0; i < dragobjs_e5.size(); i++) {
                            if (!dragobjs_e5.get(i).getChosen().equals(dragobjs_e5.get(i).getAnswer())) {
                                if_all_right = false;
                                break;
                            }
                        }
                        if (if_all_right) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }

                        // The redraw applies the submitted look: filled sentences, coloured words,
                        // and answer lines for the wrong ones.
                        listViewAdapter5.notifyDataSetChanged();

                    } else {
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });

        rt_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the type "5" panel: the tiles come back, the choices are cleared
                // and the plain grid is redrawn.
                if_submitted_e6 = false;
                for (int i = 0; i < flowlayout_e6.getChildCount(); i++) {
                    flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                    dragobjs_e6.get(i).setChosen("");
                    gridImgAdapter6.notifyDataSetChanged();
                }
            }
        });

        sb_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the type "5" submit. Here the tile words and answers both come
                // untrimmed from the same split, so a correctly placed word matches its answer
                // character for character.
                if (!if_submitted_e6) {
                    boolean all_if_chosen = true;
                    for (int i = 0; i < dragobjs_e6.size(); i++) {
                        if (dragobjs_e6.get(i).getChosen().equals("")) {
                            all_if_chosen = false;
                        }
                    }
                    if (all_if_chosen) {
                        if_submitted_e6 = true;
                        boolean if_all_right = true;
                        for (int i = 0; i < dragobjs_e6.size(); i++) {
                            if (!dragobjs_e6.get(i).getChosen().equals(dragobjs_e6.get(i).getAnswer())) {
                                if_all_right = false;
                                break;
                            }
                        }
                        if (if_all_right) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        // The redraw reveals the expected word under each image and turns wrong
                        // choices red.
                        gridImgAdapter6.notifyDataSetChanged();
                    } else {
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });


        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void initExercise1(LessonExercise mExercise) {
        nowexercise = mExercise;
        // Resets the panel: the note, translation and media row are hidden and the submitted flag
        // is cleared, so the new options accept a tap.
        note_ll1.setVisibility(View.GONE);
        tv2_e1.setVisibility(View.GONE);
        iv_ll_e1.setVisibility(View.GONE);
        if_submitted1 = false;
        if (mExercise.getQuestion() != null) {
            // A question holding '^' is split into an English and a Chinese part. "Hi^你好" gives
            // two parts. "a^b^c" keeps only "a" with an empty translation. "Hi^" loses its
            // trailing empty part to split and also gives just "Hi".
            if (mExercise.getQuestion().contains("^")) {
                String[] strs = mExercise.getQuestion().split("\\^");
                if (strs.length == 2) {
                    mExercise.setQuestion_en(strs[0]);
                    mExercise.setQuestion_zh(strs[1]);
                    tv1_e1.setText(mExercise.getQuestion_en());
                    tv2_e1.setText(mExercise.getQuestion_zh());
                } else if (strs.length > 0) {
                    mExercise.setQuestion_en(strs[0]);
                    mExercise.setQuestion_zh("");
                    tv1_e1.setText(mExercise.getQuestion_en());
                    tv2_e1.setText(mExercise.getQuestion_zh());
                }
            } else {
                // Without '^' the whole question goes into the first line.
                tv1_e1.setText(mExercise.getQuestion());
            }
        }
        if (mExercise.getPrompt() != null && !mExercise.getPrompt().equals("")) {
            prompt_tv1.setText(mExercise.getPrompt());
            prompt_ll1.setVisibility(View.VISIBLE);
        } else {
            prompt_ll1.setVisibility(View.GONE);
        }

        // The note text is set now, but its row stays hidden until an option is tapped.
        if (mExercise.getNote() != null && !mExercise.getNote().equals("")) {
            note_tv1.setText(mExercise.getNote());
        }

        // Media here is an image: the first view of the toggle pair shows it and the second is
        // hidden.
        if (mExercise.getMedia() != null && !mExercise.getMedia().equals("")) {
            iv_ll_e1.setVisibility(View.VISIBLE);
            iv_e1.setVisibility(View.VISIBLE);
            iv2_e1.setVisibility(View.GONE);
            if (myuser.m_olduser) {
                if (mExercise.getMedia().contains("unit_tongbu_exercise")) {
                    x.image().bind(iv_e1, "http://media.example" + mExercise.getMedia(), imageOptions, null);
                } else {
                    x.image().bind(iv_e1, "http://media.example/upload/unit_tongbu_exercise/mp3/" + mExercise.getMedia(), imageOptions, null);
                }
            } else {
                String url = MyApplication.getProxy().getProxyUrl(mExercise.mediaurl + "&filename=" + mExercise.getMedia());
                x.image().bind(iv_e1, url, imageOptions, null);
            }
        }
        String[] itemstrs;
        // Old users' items are separated by "\n" and other users' by "\r\n", as in the other
        // option-based panels.
        if (myuser.m_olduser) {
            itemstrs = mExercise.getItems().split("\n");
        } else {
            itemstrs = mExercise.getItems().split("\r\n");
        }
        // The answer is a zero-based option index, so with items "A\r\nB\r\nC" and answer "1", B
        // is the correct row. A non-numeric answer makes parseInt throw.
        int answerindex = Integer.parseInt(mExercise.getAnswer());
        if (itemstrs.length > 0) {
            dataObjs = new ArrayList<>();
            for (int i = 0; i < itemstrs.length; i++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(itemstrs[i]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(i == answerindex);
                dataObjs.add(dataObj);
            }
            // A new adapter is made per exercise, so no row carries marks over from the previous
            // one.
            listViewAdpater1 = new ListViewAdapter1(this, dataObjs);
            listview_e1.setAdapter(listViewAdpater1);
        }
    }

    public void initExercise2(LessonExercise mExercise) {
        nowexercise = mExercise;
        note_ll2.setVisibility(View.GONE);
        tv3_e2.setVisibility(View.GONE);
        iv_ll_e2.setVisibility(View.GONE);
        // -1 and "" mean unanswered, so GridImgAdapter draws no colours and accepts the first tap.
        answer_index_e2 = -1;
        answer_word_e2 = "";
        user_answer_e2 = -1;
        // The part before '^' is the English sentence. Any "___" blank in it becomes the "_?_"
        // marker, which the grid tap later replaces with the answer word.
        String[] ques = mExercise.getQuestion().split("\\^");
        mExercise.setQuestion_en(ques[0]);
        if (mExercise.getQuestion_en().contains("___")) {
            mExercise.setQuestion_en(mExercise.getQuestion_en().replace("___", "_?_"));
        }
        if (ques.length >= 2) {
            mExercise.setQuestion_zh(ques[1]);
        }
        if (mExercise.getAnswer() != null && !mExercise.getAnswer().equals("")) {
            // The answer has the form index^word, e.g. "2^apple" marks the third image as right
            // and fills the sentence with "apple".
            answer_index_e2 = Integer.parseInt(mExercise.getAnswer().split("\\^")[0]);
            answer_word_e2 = mExercise.getAnswer().split("\\^")[1];
        }
        tv2_e2.setText(mExercise.getQuestion_en());
        if (mExercise.getQuestion_zh() != null) {
            tv3_e2.setText(mExercise.getQuestion_zh());
        }

        if ((mExercise.getMedia() != null && !mExercise.getMedia().equals(""))) {
            iv_ll_e2.setVisibility(View.VISIBLE);
        }
        // datas and dataurls are parallel: item name i pairs with URL i when proxy URLs are built.
        ArrayList<String> datas = new ArrayList<>();
        ArrayList<String> dataurls = new ArrayList<>();
        if (!TextUtils.isEmpty(mExercise.itemurls)) {
            Collections.addAll(dataurls, mExercise.itemurls.split("\r\n"));
        }
        if (!TextUtils.isEmpty(mExercise.getItems())) {
            if (myuser.m_olduser) {
                Collections.addAll(datas, mExercise.getItems().split("\n"));
            } else {
                Collections.addAll(datas, mExercise.getItems().split("\r\n"));
            }
        }
        GridImgAdapter mGridImgAdapter = new GridImgAdapter(this, datas, dataurls);
        gridView2.setAdapter(mGridImgAdapter);

        if (mExercise.getPrompt() != null && !mExercise.getPrompt().equals("")) {
            prompt_tv2.setText(mExercise.getPrompt());
            prompt_ll2.setVisibility(View.VISIBLE);
        } else {
            prompt_ll2.setVisibility(View.GONE);
        }


        if (mExercise.getNote() != null && !mExercise.getNote().equals("")) {
            note_tv2.setText(mExercise.getNote());
        }
    }

    /**
     * Reuses the static player when it exists and resets it before setting a new data source,
     * since setDataSource needs a fresh or reset player. Preparation is asynchronous: playback
     * starts and the icon switches once preparing finishes, and the completion listener puts the
     * idle icon back.
     */
    private void playAudio(String url_, final ImageView iv) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url_);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        iv.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false tells MediaPlayer the error was not handled, so it goes
                        // on to call the completion listener, which restores the idle icon.
                        return false;
                    }
                });
            } catch (IOException e) {
                // A data source that cannot be set only logs the stack trace; nothing plays and
                // the icon stays as it was.
                e.printStackTrace();
            }
        } else {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url_);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        iv.setImageResource(R.mipmap.role_hf0);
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

    public void initExercise3(LessonExercise mExercise) {
        nowexercise = mExercise;
        note_ll3.setVisibility(View.GONE);
        // Both flow layouts are emptied first, because the blanks and tiles are rebuilt from
        // scratch for each exercise.
        iflowlayout_e3.removeAllViews();
        flowlayout_e3.removeAllViews();
        zh_tv_e3.setText(mExercise.getQuestion());
        // The answer lists the expected words in order, separated by '^'. The question text shown
        // above the blanks is the sentence the learner builds.
        tishi_e3 = mExercise.getAnswer().replace("^", " ");
        options_e3 = mExercise.getAnswer().split("\\^");
        ifWriteList_e3 = new ArrayList<>();
        List<String> list = new ArrayList<>();
        // One blank is made per answer word, so a repeated word gets one blank per occurrence.
        for (int i = 0; i < options_e3.length; i++) {
            ifWriteList_e3.add(i, false);
            final TextView xxText = new TextView(this);
            xxText.setTextColor(Color.parseColor("#4c8e2b"));
            xxText.setHeight(DisplayUtil.dip2px(this, 40));
            xxText.setTextSize(DisplayUtil.dip2px(this, 10));
            xxText.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            xxText.setLayoutParams(layoutParams);
            xxText.setBackgroundResource(R.mipmap.word_line_bg_03);
            xxText.setPadding(0, 0, 0, 5);
            xxText.setMinHeight(DisplayUtil.dip2px(this, 50));
            // The tag holds the blank's position, so the tap listener can clear the matching
            // ifWriteList_e3 entry.
            xxText.setTag(i);
            xxText.setText("  ");
            xxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a blank clears it back to two spaces and marks it empty. The next
                    // tile tap fills the leftmost empty blank, which may be this one.
                    if (xxText.getText().length() > 0) {
                        xxText.setText("  ");
                        xxText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList_e3.set((Integer) xxText.getTag(), false);
                    }
                }
            });
            iflowlayout_e3.addView(xxText);

            // Tiles are made only for distinct words. Answer "I^like^I" gives three blanks but two
            // tiles, and one tile fills as many blanks as it is tapped.
            if (!list.contains(options_e3[i])) {
                list.add(options_e3[i]);
            }

        }
        String[] strings = list.toArray(new String[0]);
        // Sorting is by UTF-16 code, so capitals come first: "Banana" is placed before "apple".
        Arrays.sort(strings);
        for (int i = 0; i < strings.length; i++) {
            final TextView btText = new TextView(this);
            btText.setTag(i);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(this, 50));
            btText.setTextSize(DisplayUtil.dip2px(this, 10));
            btText.setText(strings[i]);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5),
                    DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5));
            btText.setLayoutParams(layoutParams);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER);
            btText.setMinWidth(DisplayUtil.dip2px(this, 50));
            btText.setMinHeight(DisplayUtil.dip2px(this, 50));
            btText.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean find_empty = false;
                    // Finds the leftmost empty blank; when every blank is full, the tap does
                    // nothing.
                    for (int i = 0; i < ifWriteList_e3.size(); i++) {
                        if (!ifWriteList_e3.get(i)) {
                            TextView textView = (TextView) iflowlayout_e3.getChildAt(i);
                            textView.setText(btText.getText());
                            ifWriteList_e3.set(i, true);
                            find_empty = true;
                            break;
                        }
                    }
                    if (find_empty) {
                        boolean if_all_write = true;
                        // Checking starts only when the last empty blank is filled, and it runs
                        // again each time a later fill completes the row.
                        for (int j = 0; j < ifWriteList_e3.size(); j++) {
                            if (!ifWriteList_e3.get(j)) {
                                if_all_write = false;
                                break;
                            }
                        }
                        if (if_all_write) {
                            boolean if_all_right = true;
                            // Blank k is right when its text equals options_e3[k]. Wrong blanks
                            // turn red and right ones return to green, then one sound is played
                            // for the whole row.
                            for (int k = 0; k < options_e3.length; k++) {
                                TextView textView = (TextView) iflowlayout_e3.getChildAt(k);
                                if (!textView.getText().equals(options_e3[k])) {
                                    textView.setTextColor(Color.RED);
                                    if_all_right = false;
                                } else {
                                    textView.setTextColor(Color.parseColor("#4c8e2b"));
                                }
                            }
                            if (if_all_right) {
                                playRightAudio();
                            } else {
                                playErrorAudio();
                            }
                            if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                                note_ll3.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                }
            });
            flowlayout_e3.addView(btText);
        }

        if (mExercise.getPrompt() != null && !mExercise.getPrompt().equals("")) {
            prompt_tv3.setText(mExercise.getPrompt());
            prompt_ll3.setVisibility(View.VISIBLE);
        } else {
            prompt_ll3.setVisibility(View.GONE);
        }
        if (mExercise.getNote() != null && !mExercise.getNote().equals("")) {
            note_tv3.setText(mExercise.getNote());
        }
    }

    public void initExercise4(LessonExercise mExercise) {
        nowexercise = mExercise;
        note_ll4.setVisibility(View.GONE);
        tv2_e4.setVisibility(View.GONE);
        iv_ll_e4.setVisibility(View.GONE);
        if_submitted_e4 = false;
        // For users who are not old users, the handler has joined the question and note with '^',
        // so this split separates them again. A question made only of '^' characters splits into
        // nothing: "^" gives length 0, and the raw question is then shown as plain text.
        String[] ques = mExercise.getQuestion().split("\\^");
        if (ques.length == 2) {
            mExercise.setQuestion_en(ques[0]);
            mExercise.setQuestion_zh(ques[1]);
            // The English part is rendered through Html.fromHtml, so markup in it is applied
            // rather than shown as tags.
            tv1_e4.setText(Html.fromHtml(mExercise.getQuestion_en()));
            tv2_e4.setText(mExercise.getQuestion_zh());
        } else if (ques.length > 0) {
            mExercise.setQuestion_en(ques[0]);
            mExercise.setQuestion_zh("");
            tv1_e4.setText(Html.fromHtml(mExercise.getQuestion_en()));
            tv2_e4.setVisibility(View.GONE);
        } else {
            mExercise.setQuestion_en(mExercise.getQuestion());
            mExercise.setQuestion_zh("");
            tv1_e4.setText(mExercise.getQuestion());
            tv2_e4.setVisibility(View.GONE);
        }
        String[] strings;
        if (myuser.m_olduser) {
            strings = mExercise.getItems().split("\n");
        } else {
            strings = mExercise.getItems().split("\r\n");
        }
        if (strings.length > 0) {
            // The answer is the zero-based index of the correct row; it is parsed only when there
            // are items.
            int answerindex = Integer.parseInt(mExercise.getAnswer());
            dataObjs = new ArrayList<>();
            for (int i = 0; i < strings.length; i++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(strings[i]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(i == answerindex);
                dataObjs.add(dataObj);
            }
            listViewAdpater4 = new ListViewAdapter4(this, dataObjs);
            listview_e4.setAdapter(listViewAdpater4);
        }

        if (mExercise.getMedia() != null && !mExercise.getMedia().equals("")) {
            iv_ll_e4.setVisibility(View.VISIBLE);
        }

        if (mExercise.getPrompt() != null && !mExercise.getPrompt().equals("")) {
            prompt_tv4.setText(mExercise.getPrompt());
            prompt_ll4.setVisibility(View.VISIBLE);
        } else {
            prompt_ll4.setVisibility(View.GONE);
        }

        if (mExercise.getNote() != null && !mExercise.getNote().equals("")) {
            note_tv4.setText(mExercise.getNote());
        }
    }

    public void initExercise5(LessonExercise mExercise) {
        nowexercise = mExercise;
        note_ll5.setVisibility(View.GONE);
        flowlayout_e5.removeAllViews();
        if_submitted_e5 = false;
        // The answer lists one word per sentence and is split twice. answers keeps sentence order,
        // and keys is sorted to lay out the tiles. Duplicates are kept, so each occurrence gets
        // its own tile.
        String[] keys = mExercise.getAnswer().split("\\^");
        String[] answers = mExercise.getAnswer().split("\\^");
        // Sorting happens before trimming, so a word with a leading space sorts first: " go" comes
        // before "come".
        Arrays.sort(keys);
        List<String> list = Arrays.asList(keys);
        String[] itemarray;
        if (myuser.m_olduser) {
            itemarray = mExercise.getItems().split("\n");
        } else {
            itemarray = mExercise.getItems().split("\r\n");
        }
        // Each sentence needs exactly one answer word. On a count mismatch a toast is shown and
        // nothing else is built.
        if (answers.length == itemarray.length) {
            dragobjs_e5 = new ArrayList<>();
            for (int i = 0; i < answers.length; i++) {
                Dragobj dragobj = new Dragobj();
                // An item may carry a hint after '^'. The text before it gets " ___" appended when
                // it has no blank, so every sentence has a slot: "I ___ tea^drink" stays "I ___
                // tea" with hint "drink", while "Hello" becomes "Hello ___".
                if (itemarray[i].contains("^")) {
                    dragobj.setText(itemarray[i].split("\\^")[0]);
                    if (!itemarray[i].split("\\^")[0].contains("___")) {
                        dragobj.setText(itemarray[i].split("\\^")[0] + " ___");
                    }
                    // The -1 limit keeps a trailing empty part, so "abc^" yields an empty hint
                    // instead of running past the end of the array.
                    if (itemarray[i].split("\\^", -1)[1] != null) {
                        dragobj.setHint(itemarray[i].split("\\^", -1)[1]);
                    }
                } else {
                    dragobj.setText(itemarray[i]);
                    if (!itemarray[i].contains("___")) {
                        dragobj.setText(itemarray[i].split("\\^")[0] + " ___");
                    }
                    dragobj.setHint("");
                }
                dragobj.setChosen("");
                dragobj.setAnswer(answers[i].trim());
                dragobjs_e5.add(dragobj);
            }

            // Arrays.asList is backed by keys, so set replaces the word in place. The trimmed word
            // becomes both the tag and the text of the tile.
            for (int i = 0; i < list.size(); i++) {
                list.set(i, list.get(i).trim());
                final TextView xxText = new TextView(this);
                xxText.setTag(list.get(i));
                xxText.setTextColor(Color.parseColor("#ffffff"));
                xxText.setHeight(DisplayUtil.dip2px(this, 50));
                xxText.setTextSize(DisplayUtil.dip2px(this, 7));
                xxText.setText(list.get(i));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5));
                xxText.setLayoutParams(layoutParams);
                xxText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                xxText.setGravity(Gravity.CENTER);
                xxText.setMinWidth(DisplayUtil.dip2px(this, 50));
                xxText.setMinHeight(DisplayUtil.dip2px(this, 50));
                xxText.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
                xxText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long press remembers the tile, so the drop handler can hide it, and
                        // sends the word as plain-text clip data, the only kind the drop targets
                        // accept.
                        nowDragTextView_e5 = (TextView) v;
                        ClipData.Item item = new ClipData.Item((String) xxText.getTag());
                        ClipData dragData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                        v.startDrag(dragData, new View.DragShadowBuilder(v),
                                null, 0);

                        return true;
                    }
                });
                flowlayout_e5.addView(xxText);
            }
            // Built after the tiles exist, because the row listeners look tiles up by tag in
            // flowlayout_e5.
            listViewAdapter5 = new ListViewAdapter5(this, dragobjs_e5);
            listview_e5.setAdapter(listViewAdapter5);

            if (mExercise.getPrompt() != null && !mExercise.getPrompt().equals("")) {
                prompt_tv5.setText(mExercise.getPrompt());
                prompt_ll5.setVisibility(View.VISIBLE);
            } else {
                prompt_ll5.setVisibility(View.GONE);
            }

            if (mExercise.getNote() != null && !mExercise.getNote().equals("")) {
                note_tv5.setText(mExercise.getNote());
            }
        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }


    }

    public void initExercise6(LessonExercise mExercise) {
        nowexercise = mExercise;
        note_ll6.setVisibility(View.GONE);
        flowlayout_e6.removeAllViews();
        if_submitted_e6 = false;
        // Same scheme as type "5": answers stay in image order, sorted keys lay out the tiles, and
        // the counts must match. Here the items are image file names, split on "\r\n" for every
        // user, and neither the answers nor the tile words are trimmed.
        String[] keys = mExercise.getAnswer().split("\\^");
        String[] answers = mExercise.getAnswer().split("\\^");
        Arrays.sort(keys);
        List<String> list = Arrays.asList(keys);
        String[] itemarray = mExercise.getItems().split("\r\n");
        if (answers.length == itemarray.length) {

            dragobjs_e6 = new ArrayList<>();
            for (int i = 0; i < answers.length; i++) {
                Dragobj dragobj = new Dragobj();
                dragobj.setText(itemarray[i]);
                dragobj.setChosen("");
                dragobj.setAnswer(answers[i]);
                dragobjs_e6.add(dragobj);
            }

            // Each tile is tagged with its word, which is also what a drop writes into the image
            // cell.
            for (int i = 0; i < list.size(); i++) {
                final TextView xxText = new TextView(this);
                xxText.setTag(list.get(i));
                xxText.setTextColor(Color.parseColor("#ffffff"));
                xxText.setHeight(DisplayUtil.dip2px(this, 50));
                xxText.setTextSize(DisplayUtil.dip2px(this, 7));
                xxText.setText(list.get(i));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5));
                xxText.setLayoutParams(layoutParams);
                xxText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                xxText.setGravity(Gravity.CENTER);
                xxText.setMinWidth(DisplayUtil.dip2px(this, 50));
                xxText.setMinHeight(DisplayUtil.dip2px(this, 50));
                xxText.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
                xxText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        nowDragTextView_e6 = (TextView) v;
                        ClipData.Item item = new ClipData.Item((String) xxText.getTag());
                        ClipData dragData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                        v.startDrag(dragData, new View.DragShadowBuilder(v),
                                null, 0);

                        return true;
                    }
                });
                flowlayout_e6.addView(xxText);
            }

            // The image URLs line up with the items by position. For users who are not old users,
            // GridImgAdapter6 reads the URL at the cell's position.
            ArrayList<String> dataulrs = new ArrayList<>();
            if (!TextUtils.isEmpty(mExercise.itemurls)) {
                Collections.addAll(dataulrs, mExercise.itemurls.split("\r\n"));
            }
            gridImgAdapter6 = new GridImgAdapter6(this, dragobjs_e6, dataulrs);
            gridView_e6.setAdapter(gridImgAdapter6);

            if (mExercise.getPrompt() != null && !mExercise.getPrompt().equals("")) {
                prompt_tv6.setText(mExercise.getPrompt());
                prompt_ll6.setVisibility(View.VISIBLE);
            } else {
                prompt_ll6.setVisibility(View.GONE);
            }

            if (mExercise.getNote() != null && !mExercise.getNote().equals("")) {
                note_tv6.setText(mExercise.getNote());
            }
        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }


    }

    /**
     * One option row: its text, whether the learner tapped it, and whether it is the correct one.
     * The adapters combine the two flags to pick the mark icon.
     */
    private static class DataObj {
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

        private String item_;
        private Boolean if_select;
        private Boolean if_answer;
    }

    /**
     * View holders cached on recycled rows, so getView does not repeat findViewById.
     */
    private static class ImgViewTag {
        public ImgViewTag(ImageView imageView) {
            this.imageView = imageView;
        }

        protected ImageView imageView;
    }

    /**
     * Holder for ListViewAdapter4 rows: the option text and the mark icon.
     */
    private static class TextViewTag {
        public TextViewTag(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }

        public TextView textView;
        public ImageView imageView;
    }

    /**
     * Same shape as TextViewTag, used by ListViewAdapter1.
     */
    private static class TextViewTag1 {
        public TextViewTag1(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }

        public TextView textView;
        public ImageView imageView;
    }

    /**
     * Draws the type "1" options and takes the single answering tap.
     */
    private class ListViewAdapter1 extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter1(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag; a new row is inflated and given
            // one.
            final TextViewTag1 tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = convertView.findViewById(R.id.tv);
                ImageView imageView = convertView.findViewById(R.id.img);
                tag = new TextViewTag1(textView, imageView);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag1) convertView.getTag();
            }
            final DataObj dataObj = datas.get(position);
            tag.textView.setText(dataObj.getItem_());

            // Marks appear only after submission. The tapped row shows correct or error, the
            // correct row shows correct, and other rows hide the icon. With answer 1 and a tap on
            // row 0, row 0 shows error, row 1 shows correct, and row 2 shows nothing.
            if (if_submitted1) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        tag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        tag.imageView.setImageResource(R.mipmap.error);
                    }
                    tag.imageView.setVisibility(View.VISIBLE);
                } else if (dataObj.getIf_answer()) {
                    tag.imageView.setImageResource(R.mipmap.correct);
                    tag.imageView.setVisibility(View.VISIBLE);
                } else {
                    tag.imageView.setVisibility(View.INVISIBLE);
                }
            }

            tag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first tap counts. It records the choice, sets the flag and redraws
                    // the list to reveal the marks, then shows the translation, plays the result
                    // sound, and shows the note row when there is a note.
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
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Draws the type "2" image options and handles the single answering tap.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<String> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter(Context context, ArrayList<String> datas, ArrayList<String> dataurls) {
            super(context, datas);
            this.dataurls = dataurls;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImgViewTag tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex2_grid_item, parent, false);
                ImageView imageView = convertView.findViewById(R.id.iv);
                tag = new ImgViewTag(imageView);
                convertView.setTag(tag);
            } else {
                tag = (ImgViewTag) convertView.getTag();
            }

            // Old users' item names are appended to the media host. Other users get a proxy URL
            // from the URL at the same position, with the item name as filename.
            if (myuser.m_olduser) {
                x.image().bind(tag.imageView, "http://media.example" + datas.get(position), imageOptions, null);
            } else {
                String url = MyApplication.getProxy().getProxyUrl(dataurls.get(position) + "&filename=" + datas.get(position));
                x.image().bind(tag.imageView, url, imageOptions, null);
            }

            // Colours are applied only after a choice, in this order, with later rules overriding
            // earlier ones: chosen and right is green, chosen and wrong is red, then the right
            // cell is green. With answer 2 and a tap on 0, cell 0 is red and cell 2 is green.
            if (user_answer_e2 != -1 && position == user_answer_e2 && position == answer_index_e2) {
                convertView.setBackgroundColor(Color.parseColor("#008000"));
            }
            if (user_answer_e2 != -1 && position == user_answer_e2 && user_answer_e2 != answer_index_e2) {
                convertView.setBackgroundColor(Color.parseColor("#d83b36"));
            }

            if (user_answer_e2 != -1 && position == answer_index_e2) {
                convertView.setBackgroundColor(Color.parseColor("#008000"));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts only the first tap. It stores the choice as a string on the
                    // exercise, redraws the grid, and fills the "_?_" marker in the sentence with
                    // the answer word whichever image was picked.
                    if (user_answer_e2 == -1) {
                        user_answer_e2 = position;
                        nowexercise.setUser_answer(user_answer_e2 + "");
                        notifyDataSetChanged();
                        tv3_e2.setVisibility(View.VISIBLE);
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
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

    }

    /**
     * Draws the type "4" options; the marks follow the same rules as in ListViewAdapter1.
     */
    private class ListViewAdapter4 extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter4(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextViewTag tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = convertView.findViewById(R.id.tv);
                ImageView imageView = convertView.findViewById(R.id.img);
                tag = new TextViewTag(textView, imageView);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }
            final DataObj dataObj = datas.get(position);
            tag.textView.setText(dataObj.getItem_());
            if (if_submitted_e4) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        tag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        tag.imageView.setImageResource(R.mipmap.error);
                    }
                    tag.imageView.setVisibility(View.VISIBLE);
                } else if (dataObj.getIf_answer()) {
                    tag.imageView.setImageResource(R.mipmap.correct);
                    tag.imageView.setVisibility(View.VISIBLE);
                } else {
                    tag.imageView.setVisibility(View.INVISIBLE);
                }
                // Unlike the type "1" list, this list shows the note row while redrawing after
                // submission rather than in the tap handler.
                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll4.setVisibility(View.VISIBLE);
                }
            }

            tag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap records the choice, redraws the list with marks, reveals the
                    // translation and plays the result sound.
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
     * State of one drop slot. text is the sentence with its blank (type "5") or the image name
     * (type "6"). chosen is the dropped word, with "" meaning empty, and answer is the expected
     * word.
     */
    private static class Dragobj {
        private String text;
        private String chosen;
        private String answer;
        private String hint;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getChosen() {
            return chosen;
        }

        public void setChosen(String chosen) {
            this.chosen = chosen;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

    }


    /**
     * Holder for a type "6" cell: the chosen word, the expected word and the image.
     */
    public static class TextViewTag6 {
        public TextViewTag6(TextView textView, TextView textView2, ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
        }

        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;
    }

    /**
     * Draws the type "6" image cells and turns each into a drop target for word tiles.
     */
    private class GridImgAdapter6 extends SimpleBaseAdapter<Dragobj> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter6(Context context, ArrayList<Dragobj> datas, ArrayList<String> dataulrs) {
            super(context, datas);
            this.dataurls = dataulrs;
        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextViewTag6 tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex6_grid_item, parent, false);
                ImageView imageView = convertView.findViewById(R.id.iv);
                TextView textView = convertView.findViewById(R.id.tv);
                TextView textView2 = convertView.findViewById(R.id.tv2);
                tag = new TextViewTag6(textView, textView2, imageView);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag6) convertView.getTag();
            }
            final Dragobj dragobj = datas.get(position);
            // The cell shows the current choice and holds the answer in a second view, which is
            // visible only after submission.
            tag.textView.setText(dragobj.getChosen());
            tag.textView2.setText(dragobj.getAnswer());
            // Old users' image names are appended to the media host when they already contain the
            // folder name, and are otherwise placed under the image folder. Other users get a
            // proxy URL from the URL at this position.
            if (myuser.m_olduser) {
                if (dragobj.getText().contains("unit_tongbu_exercise")) {
                    x.image().bind(tag.imageView, "http://media.example" + dragobj.getText(), imageOptions, null);
                } else {
                    x.image().bind(tag.imageView, "http://media.example/upload/unit_tongbu_exercise/img/" + dragobj.getText(), imageOptions, null);
                }
            } else {
                String url = MyApplication.getProxy().getProxyUrl(dataurls.get(position) + "&filename=" + dragobj.getText());
                x.image().bind(tag.imageView, url, imageOptions, null);
            }

            // After submission only a non-empty wrong choice turns red. Before submission the text
            // is set to black, which clears red left by an earlier submission once a reset redraws
            // the grid.
            if (if_submitted_e6) {
                if (!dragobj.getChosen().equals("")) {
                    if (!dragobj.getChosen().equals(dragobj.getAnswer())) {
                        tag.textView.setTextColor(Color.RED);
                    }
                }
                tag.textView2.setVisibility(View.VISIBLE);
                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll6.setVisibility(View.VISIBLE);
                }
            } else {
                tag.textView.setTextColor(Color.BLACK);
                tag.textView2.setVisibility(View.GONE);
            }
            TextViewTag6 viewTag = tag;
            convertView.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {
                    // The cell accepts a drag only when the clip is plain text. It turns grey
                    // while hovered and white when the drag leaves or drops.
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_LOCATION:
                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackgroundColor(Color.LTGRAY);  //change the color
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundColor(Color.WHITE);
                            return true;
                        case DragEvent.ACTION_DRAG_STARTED:
                            // Determines if this View can accept the dragged data
                            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                return true;
                            }
                            return false;
                        // A drop onto a filled cell first brings back each tile tagged with the
                        // word the cell held, then stores the new word and hides the dragged tile.
                        case DragEvent.ACTION_DROP:
                            ClipData data = event.getClipData();
                            ClipData.Item content = data.getItemAt(0);
                            CharSequence text = content.getText();
                            String dragdata = text.toString();
                            if (!viewTag.textView.getText().toString().equals("")) {
                                for (int i = 0; i < flowlayout_e6.getChildCount(); i++) {
                                    if (flowlayout_e6.getChildAt(i).getTag().equals(viewTag.textView.getText().toString())) {
                                        flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            viewTag.textView.setText(dragdata);
                            dragobj.setChosen(dragdata);
                            v.setBackgroundColor(Color.WHITE); //change the color back
                            nowDragTextView_e6.setVisibility(View.GONE); //视图消失 并没有回收
                            break;
                        default:
                            return false;
                    }
                    // Returning true for LOCATION, for ENDED and after a drop reports the event as
                    // handled.
                    return true;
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
     * Holder for a type "5" row: the sentence and the answer line.
     */
    private static class TextViewTag5 {
        public TextViewTag5(TextView textView, TextView textView3) {
            this.textView = textView;
            this.textView3 = textView3;
        }

        public TextView textView;
        public TextView textView3;
    }

    /**
     * Draws the type "5" sentences, lets a tap undo a choice, and accepts dropped tiles.
     */
    private class ListViewAdapter5 extends SimpleBaseAdapter<Dragobj> {

        public ListViewAdapter5(Context context, List<Dragobj> datas) {
            super(context, datas);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextViewTag5 tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex5_list_item, parent, false);
                TextView textView = convertView.findViewById(R.id.tv);
                TextView textView3 = convertView.findViewById(R.id.tv3);
                tag = new TextViewTag5(textView, textView3);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag5) convertView.getTag();
            }
            final Dragobj dragobj = datas.get(position);


            // Before submission the sentence is shown with its blank; afterwards every "___" is
            // replaced by the chosen word.
            if (!if_submitted_e5) {
                tag.textView.setText(dragobj.getText());
            } else {
                tag.textView.setText(dragobj.getText().replaceAll("___", dragobj.getChosen()));
            }
            // The answer line is always filled, but it is shown only for wrong rows after
            // submission.
            tag.textView3.setText("答案：" + dragobj.getAnswer().trim());


            if (if_submitted_e5) {
                SpannableString sp = new SpannableString(tag.textView.getText().toString());
                int start = tag.textView.getText().toString().indexOf(dragobj.getChosen());
                int end = start + dragobj.getChosen().length();
                if (!dragobj.getChosen().equals("") && !dragobj.getChosen().equals(dragobj.getAnswer())) {
                    sp.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new UnderlineSpan(), start, end, 0);
                    tag.textView3.setVisibility(View.VISIBLE);
                } else {
                    sp.setSpan(new ForegroundColorSpan(Color.GREEN), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new UnderlineSpan(), start, end, 0);
                    tag.textView3.setVisibility(View.GONE);
                }
                tag.textView.setText(sp);

                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll5.setVisibility(View.VISIBLE);
                }
            } else {
                tag.textView3.setVisibility(View.GONE);
            }
            TextViewTag5 viewTag = tag;
            tag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a filled sentence undoes its choice. The first hidden tile with that
                    // word reappears, the choice is cleared, and the plain sentence with its blank
                    // returns.
                    if (!dragobj.getChosen().equals("")) {
                        for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                            if (flowlayout_e5.getChildAt(i).getTag().equals(dragobj.getChosen())
                                    && flowlayout_e5.getChildAt(i).getVisibility() != View.VISIBLE) {
                                flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        dragobj.setChosen("");
                        viewTag.textView.setText(dragobj.getText());
                    }
                }
            });
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_LOCATION:
                            break;
                        case DragEvent.ACTION_DRAG_STARTED:
                            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                return true;
                            }
                            return false;
                        // A drop replaces any earlier choice and brings back each tile tagged with
                        // that word. It then fills the blank, colours the new word blue and
                        // underlines it, and hides the dragged tile.
                        case DragEvent.ACTION_DROP:
                            ClipData data = event.getClipData();
                            ClipData.Item content = data.getItemAt(0);
                            CharSequence text = content.getText();
                            String dragdata = text.toString();
                            if (!dragobj.getChosen().equals("")) {
                                for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                                    if (flowlayout_e5.getChildAt(i).getTag().equals(dragobj.getChosen())) {
                                        flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                            dragobj.setChosen(dragdata);
                            viewTag.textView.setText(dragobj.getText().replaceAll("___", dragdata));
                            v.setBackgroundColor(Color.WHITE);
                            SpannableString sp = new SpannableString(viewTag.textView.getText().toString());
                            // Same span arithmetic as the submitted view, applied to the freshly
                            // filled sentence.
                            int start = viewTag.textView.getText().toString().indexOf(dragobj.getChosen());
                            int end = start + dragobj.getChosen().length();
                            sp.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sp.setSpan(new UnderlineSpan(), start, end, 0);
                            viewTag.textView.setText(sp);
                            nowDragTextView_e5.setVisibility(View.GONE);
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundColor(Color.WHITE);
                            return true;
                        default:
                            // Other drag actions are refused.
                            return false;
                    }
                    return true;
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }


}
