/*
 * Runs a unit quiz screen: it loads the exercises for the unit id passed in the launching intent,
 * shows them one at a time in one of six layouts chosen by exercise type, grades each answer as
 * soon as it is given, and posts every answer with a score once all are done. Two main-looper
 * handlers receive the network replies: exersHandler builds exerciseArrayList and calls initEx(0),
 * and submitTestHandler fills the result panel. initEx and the initExerciseN methods set the
 * shared fields nowexercise, now_ex_index and now_ex_type, and every click handler, drag listener
 * and adapter reads them. Each TestExercise stores its own answer state in if_summited, if_right
 * and user_answer_indexs, so moving back to an exercise rebuilds its views from that saved state.
 */
package com.fenvenex.xxyysngt.test;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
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
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.DisplayUtil;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.MyGridView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_test_main)
public class TestMainActivity extends BaseActivity {

    /**
     * Top title: initEx writes "index+1 / total" here, and both result paths in submitTestHandler
     * replace it with the result caption.
     */
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.name_tv)
    private TextView name_tv;

    /**
     * exersHandler hides this area when the exercise request answers with a code it does not
     * handle.
     */
    @ViewInject(R.id.continue_rl)
    private RelativeLayout continue_rl;
    /**
     * Restart button: finishes this screen and opens a fresh one for the same unit.
     */
    @ViewInject(R.id.new_bt)
    private Button new_bt;
    @ViewInject(R.id.back2_bt)
    private Button back2_bt;
    /**
     * Result panel fields, filled from the first TestResult in submitTestHandler: the whole-number
     * score, the formatted time taken and the finish time cut to minutes.
     */
    @ViewInject(R.id.score_tv)
    private TextView score_tv;
    @ViewInject(R.id.time_long_tv)
    private TextView time_long_tv;
    @ViewInject(R.id.create_time_tv)
    private TextView create_time_tv;

    /**
     * Navigation buttons; initEx sets which ones are visible from now_ex_index and the list size.
     */
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    /**
     * Before submission this posts all answers; after submission it only brings the result panel
     * back.
     */
    @ViewInject(R.id.result_bt)
    private Button result_bt;
    @ViewInject(R.id.back_bt)
    private Button back_bt;

    /**
     * Container for type 1 exercises: a question, an optional image and a tap-to-answer option
     * list.
     */
    @ViewInject(R.id.ll_e1)
    private LinearLayout ll_e1;
    /**
     * Kept in a field so the row click handler inside the adapter can call notifyDataSetChanged on
     * it.
     */
    private ListViewAdapter1 listViewAdpater1;
    @ViewInject(R.id.iv_ll_e1)
    private LinearLayout iv_ll_e1;
    /**
     * iv_e1 and iv2_e1 form a toggle pair: tapping one hides it and shows the other, and only the
     * tap on iv_e1 binds the image into iv2_e1.
     */
    @ViewInject(R.id.iv_e1)
    private ImageView iv_e1;
    @ViewInject(R.id.iv2_e1)
    private ImageView iv2_e1;
    /**
     * tv1_e1 shows question_en and tv2_e1 shows question_zh; the row click makes tv2_e1 visible
     * once the exercise is answered.
     */
    @ViewInject(R.id.tv1_e1)
    private TextView tv1_e1;
    @ViewInject(R.id.tv2_e1)
    private TextView tv2_e1;
    @ViewInject(R.id.listview_e1)
    private ListViewForScrollView listview_e1;


    /**
     * Container for type 2 exercises: a sentence with a blank, optional audio and an image grid to
     * choose from.
     */
    @ViewInject(R.id.ll_e2)
    private LinearLayout ll_e2;
    @ViewInject(R.id.tv2_e2)
    private TextView tv2_e2;
    @ViewInject(R.id.tv3_e2)
    private TextView tv3_e2;
    @ViewInject(R.id.play_iv_e2)
    private ImageView play_iv_e2;
    @ViewInject(R.id.gridView_e2)
    private GridView gridView2;
    @ViewInject(R.id.iv_ll_e2)
    private LinearLayout iv_ll_e2;

    /**
     * Container for type 3 exercises: word buttons are tapped to fill a row of blanks in order.
     */
    @ViewInject(R.id.ll_e3)
    private LinearLayout ll_e3;
    @ViewInject(R.id.zh_tv_e3)
    private TextView zh_tv_e3;
    @ViewInject(R.id.clear_bt_e3)
    private Button clear_bt_e3;
    @ViewInject(R.id.word_ts_bt_e3)
    private Button word_ts_bt_e3;
    /**
     * flowlayout_e3 holds one button per distinct answer word; iflowlayout_e3 holds one blank per
     * answer word, in answer order.
     */
    @ViewInject(R.id.flowlayout_e3)
    private FlowLayout flowlayout_e3;
    @ViewInject(R.id.iflowlayout_e3)
    private FlowLayout iflowlayout_e3;
    @ViewInject(R.id.tish_tv_e3)
    private TextView tish_tv_e3;
    /**
     * One flag per blank in iflowlayout_e3, true when the blank holds a word; a word button fills
     * the first blank whose flag is false.
     */
    private List<Boolean> ifWriteList_e3;
    private String tishi_e3;
    /**
     * The correct word for each blank, in blank order, from splitting the answer on "^".
     */
    private String[] options_e3;

    /**
     * Container for type 4 exercises: an HTML-rendered question, optional audio and a
     * tap-to-answer option list.
     */
    @ViewInject(R.id.ll_e4)
    private LinearLayout ll_e4;
    @ViewInject(R.id.iv_ll_e4)
    private LinearLayout iv_ll_e4;
    private ListViewAdapter4 listViewAdpater4;
    @ViewInject(R.id.tv1_e4)
    private TextView tv1_e4;
    @ViewInject(R.id.tv2_e4)
    private TextView tv2_e4;
    @ViewInject(R.id.play_iv_e4)
    private ImageView play_iv_e4;
    @ViewInject(R.id.listview_e4)
    private ListViewForScrollView listview_e4;

    /**
     * Type 5 panel: word tiles in flowlayout_e5 are long-pressed and dragged onto sentence rows in
     * listview_e5.
     */
    @ViewInject(R.id.scrollView_e5)
    private ScrollView scrollView_e5;
    @ViewInject(R.id.flowlayout_e5)
    private FlowLayout flowlayout_e5;
    @ViewInject(R.id.listview_e5)
    private ListView listview_e5;
    @ViewInject(R.id.rt_bt_e5)
    private Button rt_bt_e5;
    @ViewInject(R.id.sb_bt_e5)
    private Button sb_bt_e5;

    /**
     * Type 6 panel: word tiles in flowlayout_e6 are long-pressed and dragged onto image cells in
     * gridView_e6.
     */
    @ViewInject(R.id.scrollView_e6)
    private ScrollView scrollView_e6;
    @ViewInject(R.id.flowlayout_e6)
    private FlowLayout flowlayout_e6;
    @ViewInject(R.id.gridView_e6)
    private MyGridView gridView_e6;
    @ViewInject(R.id.sb_bt_e6)
    private Button sb_bt_e6;
    @ViewInject(R.id.rt_bt_e6)
    private Button rt_bt_e6;

    /**
     * Result panel; initEx hides it and submitTestHandler or result_bt shows it.
     */
    @ViewInject(R.id.scrollView_answer)
    private ScrollView scrollView_answer;
    @ViewInject(R.id.listview_result)
    private ListView listview_result;
    @ViewInject(R.id.gridView_answer)
    private MyGridView gridView_answer;

    /**
     * Kept in a field so the reset and submit buttons of type 6 can refresh the grid.
     */
    private GridImgAdapter6 gridImgAdapter6;

    @ViewInject(R.id.back_ll)
    private LinearLayout back_ll;

    /**
     * One prompt row per exercise type, shown only when the exercise has a non-empty prompt.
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
     * One note row per exercise type; each row stays hidden until its exercise is answered.
     */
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


    /**
     * m_olduser selects the server calls, the image and audio address scheme and the item line
     * separator ("\n" or "\r\n") used throughout this screen.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Read from the intent extras in initData and passed on to the request calls, the restart
     * intent and the history screen.
     */
    private String unit_id;
    private String unit_name;
    /**
     * The exercise on screen; set first in every initExerciseN, and read by the button listeners
     * and adapters to find where answers go.
     */
    private TestExercise nowexercise;
    /**
     * Tile picked up by the last long press in type 5; the drop handler hides it once its word is
     * placed.
     */
    private TextView nowDragTextView_e5;
    private ListViewAdapter5 listViewAdapter5;
    private TextView nowDragTextView_e6;
    /**
     * One Dragobj per sentence (type 5) or per image (type 6), in the same order as the answer
     * words.
     */
    private ArrayList<Dragobj> dragobjs_e5;
    private ArrayList<Dragobj> dragobjs_e6;


    /**
     * Image options shared by every image bind on this screen; built in onCreate.
     */
    private ImageOptions imageOptions;
    /**
     * Option rows of the current type 1 or type 4 exercise; replaced on each initExercise1 or
     * initExercise4 call.
     */
    private ArrayList<DataObj> dataObjs;
    /**
     * Index of the exercise on screen; -1 until a non-empty list arrives.
     */
    private int now_ex_index = -1;
    /**
     * Type string of the exercise on screen; continue_bt and back_bt read it to hide the current
     * container before moving on.
     */
    private String now_ex_type = "0";
    /**
     * Receives the exercise list. Code 33 carries a ready ArrayList of TestExercise; code 136
     * carries a JSONArray of rows read by position (0 id, 1 type, 2 question, 3 items, 4 itemsurl,
     * 5 answer, 6 media, 7 mediaurl, 8 skipped, 9 note, 10 prompt). Any other code shows a toast
     * and hides continue_rl. An empty or null list starts nothing.
     */
    Handler exersHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 33) {
                    exerciseArrayList = (ArrayList<TestExercise>) msg.obj;
                    if (exerciseArrayList != null && exerciseArrayList.size() > 0) {
                        // The quiz clock starts here, when the first exercise is shown, so
                        // timelong at submission counts from this moment.
                        now_ex_index = 0;
                        start_time = System.currentTimeMillis();
                        initEx(0);
                    }
                } else if (msg.what == 136) {
                    JSONArray array= (JSONArray) msg.obj;
                    if(array!=null){
                        exerciseArrayList=new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray temp = array.optJSONArray(i);
                            // opt reads give 0 or "" for missing cells, so a short row still
                            // builds an exercise with empty fields.
                            int id = temp.optInt(0, 0);
                            int type = temp.optInt(1, 0);
                            String question = temp.optString(2, "");
                            String items = temp.optString(3, "");
                            String itemsurl = temp.optString(4, "");
                            String answer = temp.optString(5, "");
                            String media = temp.optString(6, "");
                            String mediaurl = temp.optString(7, "");
                            temp.optString(8, "");
                            String note = temp.optString(9, "");
                            String prompt = temp.optString(10, "");
                            // Type 4 rows swap the red font tags for "@" and "$" markers in items,
                            // and append the note to the question after "^" with the same swap and
                            // "&nbsp;" turned into "#". initExercise4 later splits the question on
                            // "^", so the second part becomes question_zh. For example, "go <font
                            // color="red">home</font>" becomes "go @home$".
                            if (type == 4) {
                                items = items.replace("<font color=\"red\">", "@").replace("</font>", "$");
                                question += ("^" + note.replace("<font color=\"red\">", "@").replace("</font>", "$").replace("&nbsp;", "#"));
                            } else if (type == 5) {
                                items = items.replace("##", "\r\n");
                            }
                            TestExercise exercise = new TestExercise();
                            exercise.setId(String.valueOf(id));
                            exercise.setType(String.valueOf(type));
                            exercise.setQuestion(question);
                            exercise.setItems(items);
                            exercise.itemsurl = itemsurl;
                            exercise.setAnswer(answer);
                            exercise.setMedia(media);
                            exercise.mediaurl = mediaurl;
                            exercise.setPrompt(prompt);
                            exercise.setNote(note);
                            // Every exercise starts unanswered; continue_bt refuses to move on
                            // until the exercise's own answer handler sets this to true.
                            exercise.setIf_summited(false);
                            exerciseArrayList.add(exercise);
                        }
                        if(exerciseArrayList.size()>0){
                            now_ex_index = 0;
                            start_time = System.currentTimeMillis();
                            initEx(0);
                        }
                    }
                } else {
                    ToastMaker.showShortToast("数据整理中！");
                    continue_rl.setVisibility(View.GONE);
                }
            }
        }
    };
    private boolean if_all_submit;
    private ArrayList<TestExercise> exerciseArrayList;
    private long start_time;
    private long end_time;
    /**
     * Receives the submission reply. Code 34 carries an ArrayList of TestResult; code 138 carries
     * a JSONArray of rows [id, createtime, timelong, score, accuracy]. Both fill the panel from
     * the first result, list every result and build the per-exercise grid; any other code shows a
     * toast.
     */
    Handler submitTestHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 34) {
                    title_tv.setText("测验结果");
                    ArrayList<TestResult> list = (ArrayList<TestResult>) msg.obj;
                    if (list != null && list.size() > 0) {
                        // Once set, result_bt only shows the panel again and initEx keeps
                        // result_bt visible, so answers cannot be posted twice from this screen.
                        if_all_submit = true;
                        result_bt.setVisibility(View.GONE);
                        TestResult testResult = list.get(0);
                        // Only the whole part of the score is shown: "78.0" becomes "78".
                        if (testResult.getScore().contains(".")) {
                            score_tv.setText(testResult.getScore().split("\\.")[0]);
                        } else {
                            score_tv.setText(testResult.getScore());
                        }
                        // time_long holds whole seconds; secToTime turns, for example, 125 into
                        // minutes 2 and seconds 5.
                        time_long_tv.setText("答题用时：" + secToTime(Integer.parseInt(testResult.getTime_long())));
                        create_time_tv.setText("完成时间：" + toMinute(testResult.getCreate_time()));
                        ListViewResultAdapter adapter = new ListViewResultAdapter(TestMainActivity.this, list);
                        listview_result.setAdapter(adapter);
                        scrollView_answer.setVisibility(View.VISIBLE);
                        // The grid is built from exerciseArrayList, so each cell shows the graded
                        // state saved in that exercise and a tap reopens it.
                        GridAnswerAdapter adapter2 = new GridAnswerAdapter(TestMainActivity.this, exerciseArrayList);
                        gridView_answer.setAdapter(adapter2);
                    } else {
                        ToastMaker.showShortToast("提交失败！");
                    }
                } else if (msg.what == 138) {
                    // Stays null when the reply holds no array, which sends the code to the
                    // failure toast below.
                    ArrayList<TestResult> list = null;
                    JSONArray array = (JSONArray) msg.obj;
                    if (array != null) {
                        title_tv.setText("测验结果");
                        list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray temp = array.optJSONArray(i);
                            int id = temp.optInt(0, 0);
                            String createtime = temp.optString(1, "");
                            // Scores in this format are ints, so the "." branch below is not taken
                            // for them.
                            int timelong = temp.optInt(2, 0);
                            int score = temp.optInt(3, 0);
                            String accuracy = temp.optString(4, "");
                            TestResult testResult = new TestResult();
                            testResult.setId(String.valueOf(id));
                            // The rows carry neither user nor unit, so these come from the current
                            // user and the unit of this screen.
                            testResult.setUser_id(String.valueOf(myuser.m_ID));
                            testResult.setUnit_id(unit_id);
                            testResult.setScore(String.valueOf(score));
                            testResult.setTime_long(String.valueOf(timelong));
                            testResult.setAccuracy(accuracy);
                            testResult.setCreate_time(createtime);
                            list.add(testResult);
                        }
                    }
                    if (list != null && list.size() > 0) {
                        if_all_submit = true;
                        result_bt.setVisibility(View.GONE);
                        TestResult testResult = list.get(0);
                        if (testResult.getScore().contains(".")) {
                            score_tv.setText(testResult.getScore().split("\\.")[0]);
                        } else {
                            score_tv.setText(testResult.getScore());
                        }
                        time_long_tv.setText("答题用时：" + secToTime(Integer.parseInt(testResult.getTime_long())));
                        create_time_tv.setText("完成时间：" + toMinute(testResult.getCreate_time()));
                        ListViewResultAdapter adapter = new ListViewResultAdapter(TestMainActivity.this, list);
                        listview_result.setAdapter(adapter);
                        scrollView_answer.setVisibility(View.VISIBLE);
                        GridAnswerAdapter adapter2 = new GridAnswerAdapter(TestMainActivity.this, exerciseArrayList);
                        gridView_answer.setAdapter(adapter2);
                    } else {
                        ToastMaker.showShortToast("提交失败！");
                    }
                } else {
                    ToastMaker.showShortToast("请重新测试！");
                }
            }
        }
    };
    @ViewInject(R.id.title_rt_tv)
    TextView title_rt_tv;

    @Override
    protected void initImmersionBar() {
        // Marks the toolbar as the title bar for the immersive status bar and lets the layout
        // adjust when the soft keyboard shows.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 120dp square images with 5dp corners, stretched with FIT_XY, and the launcher icon when
        // loading fails.
        imageOptions = new ImageOptions.Builder().setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5)).setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();
    }

    /**
     * The player is a static field shared by all instances; releasing and clearing it here makes
     * the next playAudio call build a new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void initData() {
        // Expects extras with unit_id and unit_name. With an empty or missing unit id only a long
        // toast is shown and no request is made. Old users request through get_quiz_list with the
        // stored user id, other users through get_testlist; both replies go to exersHandler.
        Bundle bundle = getIntent().getExtras();
        unit_id = bundle.getString("unit_id");
        unit_name = bundle.getString("unit_name");
        name_tv.setText(unit_name);
        if (unit_id == null || unit_id.equals("")) {
            ToastMaker.showLongToast("数据错误！");
        } else {
            if(myuser.m_olduser){
                AsyncHttpPost.getInstance(exersHandler).get_quiz_list(SharedUtils.getUserId(this), unit_id);
            }else {
                AsyncHttpPost.getInstance(exersHandler).get_testlist( unit_id);
            }
        }
    }


    /**
     * Shows exercise index: hides all six containers and the result panel, builds and shows the
     * container for the exercise type, then sets the navigation buttons. An unknown type leaves
     * every container hidden. The button branch reads now_ex_index rather than index, so callers
     * set the field first.
     */
    public void initEx(int index) {
        title_tv.setText("测验" + (index + 1) + "/" + exerciseArrayList.size());
        TestExercise exercise = exerciseArrayList.get(index);
        now_ex_type = exercise.getType();
        ll_e1.setVisibility(View.GONE);
        ll_e2.setVisibility(View.GONE);
        ll_e3.setVisibility(View.GONE);
        ll_e4.setVisibility(View.GONE);
        scrollView_e5.setVisibility(View.GONE);
        scrollView_e6.setVisibility(View.GONE);
        scrollView_answer.setVisibility(View.GONE);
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
        // With 5 exercises: index 0 shows only continue, 1 to 3 show back and continue, and 4
        // shows back and result. With a single exercise index 0 is also the last, so back and
        // result show.
        if (now_ex_index == exerciseArrayList.size() - 1) {
            back_bt.setVisibility(View.VISIBLE);
            continue_bt.setVisibility(View.GONE);
            result_bt.setVisibility(View.VISIBLE);
        } else if (now_ex_index > 0 && now_ex_index < exerciseArrayList.size() - 1) {
            back_bt.setVisibility(View.VISIBLE);
            continue_bt.setVisibility(View.VISIBLE);
            result_bt.setVisibility(View.GONE);
        } else {
            back_bt.setVisibility(View.GONE);
            continue_bt.setVisibility(View.VISIBLE);
            result_bt.setVisibility(View.GONE);
        }

        if (if_all_submit) {
            result_bt.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void setListener() {

        // Reveals the full image: hides the small one and binds the same media into iv2_e1. For
        // old users, media that already contains the upload folder name gets only the host
        // prefixed, other media gets the full folder prefix. For other users the address is
        // mediaurl plus "&filename=" plus media, passed through the app proxy; without a type 1
        // mediaurl the large image stays hidden.
        iv_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                if(myuser.m_olduser){
                    if (nowexercise.getMedia().contains("unit_tongbu_quiz")) {
                        x.image().bind(iv2_e1, "http://quiz.example" + nowexercise.getMedia(), imageOptions, null);
                    } else {
                        x.image().bind(iv2_e1, "http://quiz.example/upload/unit_tongbu_quiz/mp3/" + nowexercise.getMedia(), imageOptions, null);
                    }
                    iv2_e1.setVisibility(View.VISIBLE);
                }else {
                    if ("1".equals(nowexercise.getType())&&!TextUtils.isEmpty(nowexercise.mediaurl)) {
                        String str = nowexercise.mediaurl+"&filename="+nowexercise.getMedia();
                        str = MyApplication.getProxy().getProxyUrl(str);
                        x.image().bind(iv2_e1, str, imageOptions, null);
                        iv2_e1.setVisibility(View.VISIBLE);
                    } else {
                        iv2_e1.setVisibility(View.GONE);
                    }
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
        // Moves forward only when the current exercise is answered; on the last exercise it does
        // nothing, since result_bt takes over there.
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nowexercise.getIf_summited()) {
                    if (now_ex_index < exerciseArrayList.size() - 1) {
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
                        // initEx reads now_ex_index to set the buttons, so the increment has to
                        // come before the call.
                        now_ex_index++;
                        initEx(now_ex_index);

                    }
                } else {
                    ToastMaker.showShortToast("题目还未完成！");
                }
            }
        });
        // Moves back one exercise. The visibility lines after initEx repeat what initEx already
        // set for the new index.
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

        // Plays the audio of a type 2 exercise and swaps the icon in play_iv_e2. Old users get the
        // host prefixed when media already holds the upload folder path, otherwise the full folder
        // path; other users get mediaurl plus "&filename=" plus media through the proxy, and the
        // icon hides when there is no mediaurl.
        iv_ll_e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myuser.m_olduser){
                    if(nowexercise.getMedia().contains("upload/unit_tongbu_quiz/mp3")){
                        playAudio("http://quiz.example" + nowexercise.getMedia(), play_iv_e2);
                    }else {
                        playAudio("http://quiz.example/upload/unit_tongbu_quiz/mp3/" + nowexercise.getMedia(), play_iv_e2);
                    }
                }else {
                    if ("2".equals(nowexercise.getType())&&!TextUtils.isEmpty(nowexercise.mediaurl)) {
                        String str = nowexercise.mediaurl+"&filename="+nowexercise.getMedia();
                        str = MyApplication.getProxy().getProxyUrl(str);
                        playAudio(str,play_iv_e2);
                        play_iv_e2.setVisibility(View.VISIBLE);
                    } else {
                        play_iv_e2.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Empties every blank of a type 3 exercise: two spaces as text, green colour, flag false
        // and an empty saved answer, so the word buttons fill from the first blank again.
        clear_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nowexercise.getIf_summited()) {//没提交才可以改变
                    nowexercise.setIf_right(false);
                    nowexercise.setUser_answer_indexs("");
                    for (int i = 0; i < options_e3.length; i++) {
                        ifWriteList_e3.set(i, false);
                        TextView tv = (TextView) iflowlayout_e3.getChildAt(i);
                        tv.setText("  ");
                        tv.setTextColor(Color.parseColor("#4c8e2b"));
                    }
                } else {
                    ToastMaker.showShortToast("已经提交不能修改！");
                }
            }
        });
        // Shows the hint for three seconds; the Handler is created on the main thread, so the hide
        // runs there.
        word_ts_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tish_tv_e3.setVisibility(View.VISIBLE);
                tish_tv_e3.setText(tishi_e3);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        tish_tv_e3.setVisibility(View.GONE);
                    }
                };
                handler.postDelayed(runnable, 3000);
            }
        });
        // Plays the audio of a type 4 exercise. Old users always get the full folder path
        // prefixed; other users need a type 4 mediaurl, or the icon hides.
        iv_ll_e4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myuser.m_olduser){
                    playAudio("http://quiz.example/upload/unit_tongbu_quiz/mp3/" + nowexercise.getMedia(), play_iv_e4);
                }else {
                    if ("4".equals(nowexercise.getType())&&!TextUtils.isEmpty(nowexercise.mediaurl)) {
                        String str = nowexercise.mediaurl+"&filename="+nowexercise.getMedia();
                        str = MyApplication.getProxy().getProxyUrl(str);
                        playAudio(str,play_iv_e4);
                        play_iv_e4.setVisibility(View.VISIBLE);
                    } else {
                        play_iv_e4.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Resets a type 5 exercise: every tile shows again and every sentence loses its placed
        // word. Tile count and dragobjs_e5 size are both the answer word count, so index i is
        // valid in both lists.
        rt_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nowexercise.getIf_summited()) {//没提交才可以改变
                    nowexercise.setUser_answer_indexs("");
                    nowexercise.setIf_right(false);
                    for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                        flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                        dragobjs_e5.get(i).setS2("");
                        listViewAdapter5.notifyDataSetChanged();
                    }
                } else {
                    ToastMaker.showShortToast("已经提交不能修改！");
                }
            }
        });
        // Submits a type 5 exercise. Any sentence without a word stops it with a toast. Otherwise
        // it marks the exercise answered, hides both buttons, grades each sentence by comparing
        // its placed word (s2) with its correct word (s3), saves the key, plays the right or wrong
        // sound and redraws the list to show the colours.
        sb_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nowexercise.getIf_summited()) {//没提交才可以改变
                    boolean ifdo = true;
                    for (int i = 0; i < dragobjs_e5.size(); i++) {
                        if (dragobjs_e5.get(i).getS2().equals("")) {
                            ifdo = false;
                        }
                    }
                    if (!ifdo) {
                        ToastMaker.showShortToast("未作答完毕！");
                        return;
                    }
                    nowexercise.setIf_summited(true);
                    rt_bt_e5.setVisibility(View.GONE);
                    sb_bt_e5.setVisibility(View.GONE);
                    boolean ifright = true;
                    String key = "";
                    // Builds the stored answer key. For each sentence i it appends the index j of
                    // the first sentence whose correct word equals the word placed in i. With correct
                    // words [a, b, c] and placed words [b, a, c] the key is "1^0^2". A word that
                    // is correct for several sentences gives only its first index.
                    for (int i = 0; i < dragobjs_e5.size(); i++) {
                        if (!dragobjs_e5.get(i).getS2().equals(dragobjs_e5.get(i).getS3())) {
                            ifright = false;
                        }
                        for (int j = 0; j < dragobjs_e5.size(); j++) {
                            if (dragobjs_e5.get(i).getS2().equals(dragobjs_e5.get(j).getS3())) {
                                if (i < dragobjs_e5.size() - 1) {
                                    key += (j + "^");
                                } else {
                                    key += (j + "");
                                }
                                break;
                            }
                        }
                    }
                    nowexercise.setUser_answer_indexs(key);


                    if (ifright) {
                        nowexercise.setIf_right(true);
                        playRightAudio();
                    } else {
                        nowexercise.setIf_right(false);
                        playErrorAudio();
                    }
                    // The redraw makes ListViewAdapter5 rebuild each row in its answered form,
                    // which also shows the note row when there is a note.
                    listViewAdapter5.notifyDataSetChanged();
                }
            }
        });
        // Resets a type 6 exercise the same way as rt_bt_e5: all tiles visible again and every
        // image's placed word cleared.
        rt_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nowexercise.getIf_summited()) {//没提交才可以改变
                    nowexercise.setIf_right(false);
                    nowexercise.setUser_answer_indexs("");
                    for (int i = 0; i < flowlayout_e6.getChildCount(); i++) {
                        flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                        dragobjs_e6.get(i).setS2("");
                        gridImgAdapter6.notifyDataSetChanged();
                    }
                } else {
                    ToastMaker.showShortToast("已经提交不能修改！");
                }
            }
        });
        // Submits a type 6 exercise: every image needs a placed word, then each is graded against
        // its correct word and the key is saved in the same "j^j^j" form as type 5.
        sb_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nowexercise.getIf_summited()) {//没提交才可以改变
                    boolean ifdo = true;
                    for (int i = 0; i < dragobjs_e6.size(); i++) {
                        if (dragobjs_e6.get(i).getS2().equals("")) {
                            ifdo = false;
                        }
                    }
                    if (!ifdo) {
                        ToastMaker.showShortToast("未作答完毕！");
                        return;
                    }
                    nowexercise.setIf_summited(true);
                    rt_bt_e6.setVisibility(View.GONE);
                    sb_bt_e6.setVisibility(View.GONE);
                    boolean ifright = true;
                    String key = "";
                    // Tiles are built from the same answer words as s3, so each placed word finds
                    // a matching j and the key gets one part per image, as in "2^0^1".
                    for (int i = 0; i < dragobjs_e6.size(); i++) {
                        if (!dragobjs_e6.get(i).getS2().equals(dragobjs_e6.get(i).getS3())) {
                            ifright = false;
                        }
                        for (int j = 0; j < dragobjs_e6.size(); j++) {
                            if (dragobjs_e6.get(i).getS2().equals(dragobjs_e6.get(j).getS3())) {
                                if (i < dragobjs_e6.size() - 1) {
                                    key += (j + "^");
                                } else {
                                    key += (j + "");
                                }
                                break;
                            }
                        }
                    }
                    nowexercise.setUser_answer_indexs(key);


                    if (ifright) {
                        nowexercise.setIf_right(true);
                        playRightAudio();
                    } else {
                        nowexercise.setIf_right(false);
                        playErrorAudio();
                    }
                    // Redraws the grid so wrong words turn red and the correct words appear under
                    // each image.
                    gridImgAdapter6.notifyDataSetChanged();
                }
            }
        });
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        back2_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Finishing first and then starting a new instance with the same extras begins the unit
        // again with fresh answers and a new clock.
        new_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //结束本界面添加新界面
                finish();
                Intent intent = new Intent(getApplicationContext(), TestMainActivity.class);
                intent.putExtra("unit_id", unit_id);
                intent.putExtra("unit_name", unit_name);
                startActivity(intent);
            }
        });
        // Opens the history screen for this unit.
        title_rt_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TestHistoryActivity.class);
                intent.putExtra("unit_id", unit_id);
                startActivity(intent);
            }
        });
        // After a successful submission this only brings back the result panel. Before it, the
        // current exercise and every other exercise must be answered; then one TestAnswer per
        // exercise (id plus saved answer key) is posted along with the score, the seconds taken
        // and the accuracy, to add_user_test for old users or submittest otherwise, and the reply
        // goes to submitTestHandler.
        result_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (if_all_submit) {
                    //切换显示结果
                    title_tv.setText("测验结果");
                    scrollView_answer.setVisibility(View.VISIBLE);
                } else {
                    if (nowexercise.getIf_summited()) {
                        boolean if_all_do = true;
                        for (int i = 0; i < exerciseArrayList.size(); i++) {
                            if (!exerciseArrayList.get(i).getIf_summited()) {
                                if_all_do = false;
                                break;
                            }
                        }
                        if (if_all_do) {
                            //提交试卷
                            ArrayList<TestAnswer> answers = new ArrayList<>();
                            // Count of exercises answered correctly, from each exercise's
                            // if_right.
                            int sc = 0;
                            for (int i = 0; i < exerciseArrayList.size(); i++) {
                                TestAnswer testAnswer = new TestAnswer();
                                testAnswer.setId(exerciseArrayList.get(i).getId());
                                testAnswer.setAnswer(exerciseArrayList.get(i).getUser_answer_indexs());
                                answers.add(testAnswer);
                                if (exerciseArrayList.get(i).getIf_right()) {
                                    sc++;
                                }
                            }
                            //计算得分
                            String score = "" + (Math.round(Double.parseDouble(txfloat(sc, exerciseArrayList.size())) * 10000) / 100.0);
                            if (score.length() > 4) {
                                score = score.substring(0, 4);
                            }
                            end_time = System.currentTimeMillis();
                            // Whole seconds since exersHandler started the clock for the first
                            // exercise.
                            long timelong = (end_time - start_time) / 1000;
                            // The same two-decimal ratio scaled by 100, so 7 of 9 gives about 78.
                            Double accuracy = Double.parseDouble(txfloat(sc, exerciseArrayList.size())) * 100;
                            if (myuser.m_olduser) {
                                AsyncHttpPost.getInstance(submitTestHandler).add_user_test(SharedUtils.getUserId(TestMainActivity.this), unit_id, JSON.toJSONString(answers), score, "" + timelong, "" + accuracy);
                            } else {
                                AsyncHttpPost.getInstance(submitTestHandler).submittest(unit_id, JSON.toJSONString(answers), score, "" + timelong, "" + accuracy);
                            }
                        } else {
                            ToastMaker.showShortToast("还有题目没有完成！");
                        }
                    } else {
                        ToastMaker.showShortToast("题目还未完成！");
                    }
                }
            }
        });
    }

    /**
     * Divides as float and formats with two decimals, so (7, 9) gives "0.78" and (2, 3) gives
     * "0.67".
     */
    public static String txfloat(int a, int b) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format((float) a / b);
    }


    /**
     * Cuts a "yyyy-MM-dd HH:mm:ss" create time down to the minute. Shorter or missing values are
     * returned as they are.
     */
    public static String toMinute(String create_time) {
        return create_time != null && create_time.length() > 16 ? create_time.substring(0, 16) : create_time;
    }

    /**
     * Formats seconds as minutes:seconds below one hour and as hours:minutes:seconds from one hour
     * on, each part passed through Player.unitFormat. Zero or negative gives "00:00", and more
     * than 99 hours gives a fixed "99:59:59". For 3725: minute is 62, so hour is 1, minute becomes
     * 2 and second is 3725 - 3600 - 120 = 5.
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = Player.unitFormat(minute) + ":" + Player.unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = Player.unitFormat(hour) + ":" + Player.unitFormat(minute) + ":" + Player.unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Builds a type 1 exercise. The question splits on "^" into question_en and question_zh;
     * exactly two parts fill both, any other count keeps only the first part, as "a^b^c" gives "a"
     * and an empty question_zh. Items split into options by line, and the answer is the index of
     * the correct option. The note row shows only if the exercise was already answered.
     */
    public void initExercise1(TestExercise exercise) {
        nowexercise = exercise;
        note_ll1.setVisibility(View.GONE);
        iv_ll_e1.setVisibility(View.GONE);
        if(exercise.getQuestion()!=null){
            if (exercise.getQuestion().contains("^")) {
                String[] sqs = exercise.getQuestion().split("\\^");
                if (sqs.length == 2) {
                    exercise.setQuestion_en(sqs[0]);
                    exercise.setQuestion_zh(sqs[1]);
                    tv1_e1.setText(exercise.getQuestion_en());
                    tv2_e1.setText(exercise.getQuestion_zh());
                } else if (sqs.length > 0) {
                    exercise.setQuestion_en(sqs[0]);
                    exercise.setQuestion_zh("");
                    tv1_e1.setText(exercise.getQuestion_en());
                    tv2_e1.setText(exercise.getQuestion_zh());
                }
            } else {
                tv1_e1.setText(exercise.getQuestion());
            }
        }
        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv1.setText(exercise.getPrompt());
            prompt_ll1.setVisibility(View.VISIBLE);
        } else {
            prompt_ll1.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv1.setText(exercise.getNote());
            if (exercise.getIf_summited()) {
                note_ll1.setVisibility(View.VISIBLE);
            }
        }
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll_e1.setVisibility(View.VISIBLE);
            iv_e1.setVisibility(View.VISIBLE);
            iv2_e1.setVisibility(View.GONE);
            // Same address rules as the iv_e1 click handler, here binding the small image; for
            // other users nowexercise equals exercise, since it was set at the top.
            if(myuser.m_olduser){
                if (exercise.getMedia().contains("unit_tongbu_quiz")) {
                    x.image().bind(iv_e1, "http://quiz.example" + exercise.getMedia(), imageOptions, null);
                } else {
                    x.image().bind(iv_e1, "http://quiz.example/upload/unit_tongbu_quiz/mp3/" + exercise.getMedia(), imageOptions, null);
                }
            }else {
                if ("1".equals(exercise.getType())&&!TextUtils.isEmpty(exercise.mediaurl)) {
                    String str = exercise.mediaurl+"&filename="+nowexercise.getMedia();
                    str= MyApplication.getProxy().getProxyUrl(str);
                    x.image().bind(iv_e1,str, imageOptions, null);
                    iv_e1.setVisibility(View.VISIBLE);
                } else {
                    iv_e1.setVisibility(View.GONE);
                }
            }
        }
        String[] sqs;
        if(myuser.m_olduser){
            // Old users' items are separated by "\n", other users' by "\r\n".
            sqs=exercise.getItems().split("\n");
        }else {
            sqs=exercise.getItems().split("\r\n");
        }
        // The answer must parse as an int; option i is marked correct when i equals it, so "1"
        // marks the second option.
        int answer = Integer.parseInt(exercise.getAnswer());
        if (sqs.length > 0) {
            dataObjs = new ArrayList<>();
            for (int i = 0; i < sqs.length; i++) {
                DataObj tmpDb = new DataObj();
                tmpDb.setItem_(sqs[i]);
                tmpDb.setIf_select(false);
                tmpDb.setIf_answer(i == answer);
                dataObjs.add(tmpDb);
            }
            listViewAdpater1 = new ListViewAdapter1(TestMainActivity.this, dataObjs);
            listview_e1.setAdapter(listViewAdpater1);
        }

    }

    /**
     * Builds a type 2 exercise. The blank "___" in the question becomes "_?_" so the grid click
     * can swap in the answer word. The answer has the form "index^word": "2^apple" marks the third
     * image as correct and fills "apple" into the sentence. Items give the image names and
     * itemsurl gives, by position, the download addresses for other users.
     */
    public void initExercise2(TestExercise exercise) {
        nowexercise = exercise;
        note_ll2.setVisibility(View.GONE);
        String[] sqs = exercise.getQuestion().split("\\^");
        exercise.setQuestion_en(sqs[0]);
        if (exercise.getQuestion_en().contains("___")) {
            exercise.setQuestion_en(exercise.getQuestion_en().replace("___", "_?_"));
        }
        if (sqs.length >= 2) {
            exercise.setQuestion_zh(sqs[1]);
        }
        if (exercise.getAnswer() != null && !exercise.getAnswer().equals("")) {
            exercise.setAnswer_index_e2(Integer.parseInt(exercise.getAnswer().split("\\^")[0]));
            exercise.setAnswer_word_e2(exercise.getAnswer().split("\\^")[1]);
        }

        tv2_e2.setText(exercise.getQuestion_en());
        if (exercise.getQuestion_zh() != null) {
            tv3_e2.setText(exercise.getQuestion_zh());
        }
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll_e2.setVisibility(View.VISIBLE);
        } else {
            iv_ll_e2.setVisibility(View.GONE);
        }
        // list holds image names from items; list2 holds addresses from itemsurl, split on "\r\n"
        // for every user.
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> list2 = new ArrayList<>();
        if (!TextUtils.isEmpty(exercise.itemsurl)) {
            Collections.addAll(list2, exercise.itemsurl.split("\r\n"));
        }
        if (!TextUtils.isEmpty(exercise.getItems())) {
            Collections.addAll(list, myuser.m_olduser ? exercise.getItems().split("\n") : exercise.getItems().split("\r\n"));
        }
        gridView2.setAdapter(new GridImgAdapter(TestMainActivity.this, list, list2));
        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv2.setText(exercise.getPrompt());
            prompt_ll2.setVisibility(View.VISIBLE);
        } else {
            prompt_ll2.setVisibility(View.GONE);
        }

        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv2.setText(exercise.getNote());
            if (exercise.getIf_summited()) {
                note_ll2.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Static, so a single player is shared by every instance of this screen; onDestroy releases
     * it.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Plays url and shows iv's playing icon. The first call creates the player; later calls reset
     * it and reuse it, which also stops any sound still playing. Preparation runs asynchronously;
     * the prepared listener starts playback and switches the icon, and the completion listener
     * restores the idle icon. Returning false from the error listener makes MediaPlayer call the
     * completion listener, so the icon also resets after an error. A setDataSource failure is only
     * printed.
     */
    private void playAudio(String url,ImageView iv){
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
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
        } else {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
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

    public void initExercise3(TestExercise exercise) {
        nowexercise = exercise;
        note_ll3.setVisibility(View.GONE);
        tish_tv_e3.setVisibility(View.GONE);
        clear_bt_e3.setVisibility(View.VISIBLE);
        iflowlayout_e3.removeAllViews();
        flowlayout_e3.removeAllViews();

        zh_tv_e3.setText(exercise.getQuestion());
        // options_e3 keeps the answer order and gives the correct word for each blank; the buttons
        // come from a sorted copy.
        tishi_e3 = exercise.getAnswer().replace("^", " ");
        options_e3 = exercise.getAnswer().split("\\^");
        String[] user_chosen = new String[]{};
        if (nowexercise.getIf_summited()) {
            user_chosen = exercise.getUser_answer_indexs().split("\\^");
        }

        ifWriteList_e3 = new ArrayList<>();
        List<String> strList = new ArrayList<>();
        for (int i = 0; i < options_e3.length; i++) {
            ifWriteList_e3.add(i, false);
            final TextView xxText = new TextView(this);
            xxText.setTextColor(Color.parseColor("#4c8e2b"));
            xxText.setHeight(DisplayUtil.dip2px(this, 40));
            xxText.setTextSize(DisplayUtil.dip2px(this, 8));
            xxText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 0, 5, 0);
            xxText.setLayoutParams(lp);
            xxText.setBackgroundResource(R.mipmap.word_line_bg_03);

            xxText.setPadding(0, 0, 0, 5);
            xxText.setMinHeight(DisplayUtil.dip2px(this, 50));
            // The blank's index, so the blank's own click handler can clear the matching flag in
            // ifWriteList_e3.
            xxText.setTag(i);
            xxText.setText("  ");
            if (nowexercise.getIf_summited() && !user_chosen[i].equals("")) {
                ifWriteList_e3.set(i, true);
                clear_bt_e3.setVisibility(View.GONE);
                xxText.setText(options_e3[Integer.parseInt(user_chosen[i])]);
                if (!options_e3[Integer.parseInt(user_chosen[i])].equals(options_e3[i])) {
                    xxText.setTextColor(Color.RED);
                }
                tish_tv_e3.setVisibility(View.VISIBLE);
                tish_tv_e3.setText(tishi_e3);
            }
            xxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty blanks hold two spaces, so this check passes for every blank, and
                    // until grading, tapping any blank resets it and frees its slot.
                    if (!nowexercise.getIf_summited() && xxText.getText().length() > 0) {
                        xxText.setText("  ");
                        xxText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList_e3.set((Integer) xxText.getTag(), false);
                        return;
                    }
                }
            });
            iflowlayout_e3.addView(xxText);

            // Repeated words make one button only: for "a^b^a" there are buttons "a" and "b", and
            // "a" is tapped twice to fill both of its blanks.
            if (!strList.contains(options_e3[i])) {
                strList.add(options_e3[i]);
            }
        }


        // 排列
        String[] sortedOptions = strList.toArray(new String[0]);
        // String sort compares by character code, so capitalised words come before lower-case ones
        // and the buttons do not follow the answer order.
        Arrays.sort(sortedOptions);

        for (int i = 0; i < sortedOptions.length; i++) {
            final TextView xxbt = new TextView(this);
            xxbt.setTag(i);
            xxbt.setTextColor(Color.parseColor("#ffffff"));
            xxbt.setHeight(DisplayUtil.dip2px(this, 50));
            xxbt.setTextSize(DisplayUtil.dip2px(this, 8));
            xxbt.setText(sortedOptions[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5));
            xxbt.setLayoutParams(lp);
            xxbt.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            xxbt.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            xxbt.setMinWidth(DisplayUtil.dip2px(this, 50));
            xxbt.setMinHeight(DisplayUtil.dip2px(this, 50));
            xxbt.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
            // Writes the button's word into the first empty blank and stops. When that fills the
            // last blank the exercise is graded at once: each blank is compared with options_e3 at
            // its own index, wrong ones turn red, the key is saved, the sound plays, the exercise
            // is marked answered, the hint shows and the clear button hides. If every blank is
            // already filled, a tap changes nothing.
            xxbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < ifWriteList_e3.size(); i++) {
                        if (!ifWriteList_e3.get(i)) {
                            TextView tv = (TextView) iflowlayout_e3.getChildAt(i);
                            tv.setText(xxbt.getText());
                            ifWriteList_e3.set(i, true);
                            boolean ifall = true;
                            for (int j = 0; j < ifWriteList_e3.size(); j++) {
                                if (!ifWriteList_e3.get(j)) {
                                    ifall = false;
                                    break;
                                }
                            }
                            if (ifall) {
                                // all blanks filled: mark each one and record the chosen option indexes
                                String key = "";
                                boolean ifright = true;
                                // Grades blank k against options_e3[k] and records, for each
                                // blank, the index of the first option equal to its word. For the
                                // answer "I^am^a^boy" filled in correctly, the key is "0^1^2^3".
                                for (int k = 0; k < options_e3.length; k++) {
                                    TextView child = (TextView) iflowlayout_e3.getChildAt(k);
                                    if (!child.getText().equals(options_e3[k])) {
                                        child.setTextColor(Color.RED);
                                        ifright = false;
                                    } else {
                                        child.setTextColor(Color.parseColor("#4c8e2b"));
                                    }
                                    for (int j = 0; j < options_e3.length; j++) {
                                        if (child.getText().equals(options_e3[j])) {
                                            if (k < options_e3.length - 1) {
                                                key += (j + "^");
                                            } else {
                                                key += (j + "");
                                            }
                                            break;
                                        }
                                    }
                                }
                                nowexercise.setUser_answer_indexs(key);
                                if (ifright) {
                                    playRightAudio();
                                    nowexercise.setIf_right(true);
                                } else {
                                    playErrorAudio();
                                    nowexercise.setIf_right(false);
                                }
                                nowexercise.setIf_summited(true);
                                tish_tv_e3.setVisibility(View.VISIBLE);
                                tish_tv_e3.setText(tishi_e3);
                                clear_bt_e3.setVisibility(View.GONE);
                                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                                    note_ll3.setVisibility(View.VISIBLE);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            flowlayout_e3.addView(xxbt);
        }

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv3.setText(exercise.getPrompt());
            prompt_ll3.setVisibility(View.VISIBLE);
        } else {
            prompt_ll3.setVisibility(View.GONE);
        }

        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv3.setText(exercise.getNote());
            if (exercise.getIf_summited()) {
                note_ll3.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds a type 4 exercise. The question holds the original text and, after "^", the note
     * added by exersHandler; two parts fill both lines, and with one part the second line is
     * hidden. The first part is rendered with Html.fromHtml. Items split into option rows by line,
     * and the answer is the index of the correct option.
     */
    public void initExercise4(TestExercise exercise) {
        nowexercise = exercise;
        note_ll4.setVisibility(View.GONE);
        String[] sqs = exercise.getQuestion().split("\\^");
        if (sqs.length == 2) {
            exercise.setQuestion_en(sqs[0]);
            exercise.setQuestion_zh(sqs[1]);
            tv1_e4.setText(Html.fromHtml(exercise.getQuestion_en()));
            tv2_e4.setText(exercise.getQuestion_zh());
        } else if (sqs.length > 0) {
            exercise.setQuestion_en(sqs[0]);
            exercise.setQuestion_zh("");
            tv1_e4.setText(Html.fromHtml(exercise.getQuestion_en()));
            tv2_e4.setVisibility(View.GONE);
        }
        String[] options;
        if(myuser.m_olduser){
            options=exercise.getItems().split("\n");
        }else {
            options=exercise.getItems().split("\r\n");
        }
        final int right = Integer.parseInt(exercise.getAnswer());
        if (options.length > 0) {
            dataObjs = new ArrayList<>();
            for (int i = 0; i < options.length; i++) {
                DataObj tmpDb = new DataObj();
                tmpDb.setItem_(options[i]);
                tmpDb.setIf_select(false);
                tmpDb.setIf_answer(i == right);
                dataObjs.add(tmpDb);
            }
            listViewAdpater4 = new ListViewAdapter4(TestMainActivity.this, dataObjs);
            listview_e4.setAdapter(listViewAdpater4);
        }
        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv4.setText(exercise.getPrompt());
            prompt_ll4.setVisibility(View.VISIBLE);
        } else {
            prompt_ll4.setVisibility(View.GONE);
        }

        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv4.setText(exercise.getNote());
            if (exercise.getIf_summited()) {
                note_ll4.setVisibility(View.VISIBLE);
            }
        }
        // Only media that is non-empty shows the audio row; its click handler decides how the
        // address is built.
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll_e4.setVisibility(View.VISIBLE);
        } else {
            iv_ll_e4.setVisibility(View.GONE);
        }
    }

    public void initExercise5(TestExercise exercise) {
        nowexercise = exercise;
        note_ll5.setVisibility(View.GONE);
        rt_bt_e5.setVisibility(View.VISIBLE);
        sb_bt_e5.setVisibility(View.VISIBLE);
        flowlayout_e5.removeAllViews();
        final String[] sortedOptions = exercise.getAnswer().split("\\^");
        final String[] options = exercise.getAnswer().split("\\^");
        Arrays.sort(sortedOptions);
        // Arrays.asList is a fixed-size view over sortedOptions, so the list.set below also trims
        // the words in that array.
        List list = Arrays.asList(sortedOptions);
        String[] itemss;
        if(myuser.m_olduser){
            itemss=exercise.getItems().split("\n");
        }else {
            itemss=exercise.getItems().split("\r\n");
        }
        if (options.length == itemss.length) {
            dragobjs_e5 = new ArrayList<>();
            for (int i = 0; i < options.length; i++) {
                Dragobj dragobj = new Dragobj();
                if(itemss[i].contains("^")){
                    dragobj.setS1(itemss[i].split("\\^")[0]);
                    if(!itemss[i].split("\\^")[0].contains("___")){
                        dragobj.setS1(itemss[i].split("\\^")[0]+" ___");
                    }
                    if(itemss[i].split("\\^", -1)[1]!=null){
                        dragobj.setS4(itemss[i].split("\\^", -1)[1]);
                    }
                }else {
                    dragobj.setS1(itemss[i]);
                    if(!itemss[i].contains("___")){
                        dragobj.setS1(itemss[i].split("\\^")[0]+" ___");
                    }
                    dragobj.setS4("");
                }
                dragobj.setS2("");
                dragobj.setS3(options[i].trim());
                dragobjs_e5.add(dragobj);
            }

            for (int i = 0; i < list.size(); i++) {
                list.set(i,((String)list.get(i)).trim());
                final TextView xxbt = new TextView(this);
                // The tile's tag is its trimmed word, and the drag listeners match tiles by it; s3
                // is trimmed too, so tile words and correct words compare equal.
                xxbt.setTag(list.get(i));//拖拽使用tag
                xxbt.setTextColor(Color.parseColor("#ffffff"));
                xxbt.setHeight(DisplayUtil.dip2px(this, 40));
                xxbt.setTextSize(DisplayUtil.dip2px(this, 5));
                xxbt.setText((String) list.get(i));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5));
                xxbt.setLayoutParams(lp);
                xxbt.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);

                xxbt.setGravity(Gravity.CENTER);
                xxbt.setMinWidth(DisplayUtil.dip2px(this, 50));
                xxbt.setMinHeight(DisplayUtil.dip2px(this, 40));
                xxbt.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
                //监听拖拽操作
                xxbt.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        nowDragTextView_e5 = (TextView) v;//准备拖拽的对象
                        ClipData.Item item = new ClipData.Item((String) v.getTag());
                        ClipData dragData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
                        v.startDrag(dragData, myShadow, null, 0);
                        return true;
                    }
                });
                flowlayout_e5.addView(xxbt);
            }
            // Restoring an answered exercise: every tile is hidden (there is one per sentence),
            // and sentence i gets the correct word of the sentence named by key part i. With
            // correct words [a, b, c] and key "1^0^2" the placed words become [b, a, c].
            if (nowexercise.getIf_summited()) {
                //不再能操作如果已经提交
                rt_bt_e5.setVisibility(View.GONE);
                sb_bt_e5.setVisibility(View.GONE);
                String[] key = nowexercise.getUser_answer_indexs().split("\\^");
                for (int i = 0; i < dragobjs_e5.size(); i++) {
                    flowlayout_e5.getChildAt(i).setVisibility(View.GONE);
                    dragobjs_e5.get(i).setS2(dragobjs_e5.get(Integer.parseInt(key[i])).getS3());
                }
            }
            listViewAdapter5 = new ListViewAdapter5(TestMainActivity.this, dragobjs_e5);
            listview_e5.setAdapter(listViewAdapter5);

            if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
                prompt_tv5.setText(exercise.getPrompt());
                prompt_ll5.setVisibility(View.VISIBLE);
            } else {
                prompt_ll5.setVisibility(View.GONE);
            }

            if (exercise.getNote() != null && !exercise.getNote().equals("")) {
                note_tv5.setText(exercise.getNote());
                if (exercise.getIf_summited()) {
                    note_ll5.setVisibility(View.VISIBLE);
                }
            }
        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * Builds a type 6 exercise: the answer splits on "^" into the correct word of each image and
     * items split on "\r\n" into image names, for every user. When the counts differ a toast is
     * shown and nothing else is built. Tiles are the answer words in sorted order and, unlike type
     * 5, are not trimmed; an answered exercise is restored from its key the same way as type 5.
     */
    public void initExercise6(TestExercise exercise) {
        nowexercise = exercise;
        note_ll6.setVisibility(View.GONE);
        rt_bt_e6.setVisibility(View.VISIBLE);
        sb_bt_e6.setVisibility(View.VISIBLE);
        flowlayout_e6.removeAllViews();
        final String[] sortedOptions = exercise.getAnswer().split("\\^");
        final String[] options = exercise.getAnswer().split("\\^");
        Arrays.sort(sortedOptions);
        List list = Arrays.asList(sortedOptions);
        String[] itemss = exercise.getItems().split("\r\n");

        if (options.length == itemss.length) {
            dragobjs_e6 = new ArrayList<>();
            for (int i = 0; i < options.length; i++) {
                Dragobj dragobj = new Dragobj();
                dragobj.setS1(itemss[i]);
                dragobj.setS2("");
                dragobj.setS3(options[i]);
                dragobjs_e6.add(dragobj);
            }

            for (int i = 0; i < list.size(); i++) {
                final TextView xxbt = new TextView(this);
                xxbt.setTag(list.get(i));//拖拽使用tag
                xxbt.setTextColor(Color.parseColor("#ffffff"));
                xxbt.setHeight(DisplayUtil.dip2px(this, 50));
                xxbt.setTextSize(DisplayUtil.dip2px(this, 6));
                xxbt.setText((String) list.get(i));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5), DisplayUtil.dip2px(this, 5));
                xxbt.setLayoutParams(lp);
                xxbt.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);

                xxbt.setGravity(Gravity.CENTER);
                xxbt.setMinWidth(DisplayUtil.dip2px(this, 50));
                xxbt.setMinHeight(DisplayUtil.dip2px(this, 50));
                xxbt.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
                //监听拖拽操作
                xxbt.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        nowDragTextView_e6 = (TextView) v;//准备拖拽的对象
                        ClipData.Item item = new ClipData.Item((String) v.getTag());
                        ClipData dragData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
                        v.startDrag(dragData, myShadow, null, 0);
                        return true;
                    }
                });
                flowlayout_e6.addView(xxbt);
            }
            if (nowexercise.getIf_summited()) {
                //不再能操作如果已经提交
                rt_bt_e6.setVisibility(View.GONE);
                sb_bt_e6.setVisibility(View.GONE);
                String[] key = nowexercise.getUser_answer_indexs().split("\\^");
                for (int i = 0; i < dragobjs_e6.size(); i++) {
                    flowlayout_e6.getChildAt(i).setVisibility(View.GONE);
                    dragobjs_e6.get(i).setS2(dragobjs_e6.get(Integer.parseInt(key[i])).getS3());
                }
            }
            // Download addresses by position for other users; GridImgAdapter6 reads the entry with
            // the same index as each image.
            ArrayList<String> list2 = new ArrayList<>();
            if (!TextUtils.isEmpty(exercise.itemsurl)) {
                Collections.addAll(list2, exercise.itemsurl.split("\r\n"));
            }
            gridImgAdapter6 = new GridImgAdapter6(TestMainActivity.this, dragobjs_e6, list2);
            gridView_e6.setAdapter(gridImgAdapter6);

            //prompt
            if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
                prompt_tv6.setText(exercise.getPrompt());
                prompt_ll6.setVisibility(View.VISIBLE);
            } else {
                prompt_ll6.setVisibility(View.GONE);
            }

            if (exercise.getNote() != null && !exercise.getNote().equals("")) {
                note_tv6.setText(exercise.getNote());
                if (exercise.getIf_summited()) {
                    note_ll6.setVisibility(View.VISIBLE);
                }
            }
        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }



    /**
     * View holder for rows of ListViewAdapter4.
     */
    private static class TextViewTag {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag(TextView tv, ImageView img) {
            textView = tv;
            imageView = img;
        }
    }
    /**
     * Option list of a type 1 exercise. Until the exercise is answered rows show only text; after
     * it, each row is marked from the saved answer: the chosen correct row and the unchosen
     * correct row get the correct mark, the chosen wrong row the error mark, and the rest none.
     * The first tap on any row answers the exercise.
     */
    private class ListViewAdapter1 extends SimpleBaseAdapter<DataObj> {
        public ListViewAdapter1(Context context, List<DataObj> datas) {
            super(context, datas);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag1 mTag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                mTag = new TextViewTag1(textView, imageView);
                convertView.setTag(mTag);
            } else {
                mTag = (TextViewTag1) convertView.getTag();
            }
            final DataObj data = datas.get(position);
            mTag.textView.setText(data.getItem_());

            if (nowexercise.getIf_summited()) {
                // For type 1 user_answer_indexs is a single option index, set by the row click
                // below.
                data.setIf_select(position == Integer.parseInt(nowexercise.getUser_answer_indexs()) ? true : false);

                if (data.getIf_select()) {
                    if (data.getIf_answer()) {
                        mTag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        mTag.imageView.setImageResource(R.mipmap.error);
                    }
                    mTag.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (data.getIf_answer()) {
                        mTag.imageView.setImageResource(R.mipmap.correct);
                        mTag.imageView.setVisibility(View.VISIBLE);
                    } else {
                        mTag.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }


            mTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Answers the exercise with this row and plays the sound. notifyDataSetChanged
                    // only schedules a redraw, so the rows are rebuilt after this handler ends and
                    // the saved index set at its last line is already there.
                    if (!nowexercise.getIf_summited()) {//避免多次重复提交
                        nowexercise.setIf_summited(true);
                        data.setIf_select(true);
                        listViewAdpater1.notifyDataSetChanged();
                        tv2_e1.setVisibility(View.VISIBLE);
                        if (data.getIf_answer()) {
                            nowexercise.setIf_right(true);
                            playRightAudio();
                        } else {
                            nowexercise.setIf_right(false);
                            playErrorAudio();
                        }

                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                            note_ll1.setVisibility(View.VISIBLE);
                        }
                        nowexercise.setUser_answer_indexs(position + "");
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
     * One option row for types 1 and 4: its text, whether the user chose it and whether it is the
     * correct option.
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
     * View holder for cells of GridImgAdapter.
     */
    private static class ImgViewTag {
        protected ImageView imageView;

        public ImgViewTag(ImageView img) {
            imageView = img;
        }
    }

    /**
     * Image grid of a type 2 exercise. Before an answer user_answer_e2 is -1 and no cell is
     * coloured. After it, the chosen cell turns green, then red when it is not the correct one,
     * and the correct cell turns green last. With correct index 2 and a tap on cell 0, cell 0 is
     * red and cell 2 green.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<String> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter(Context context, ArrayList<String> datas, ArrayList<String> urls) {
            super(context, datas);
            dataurls = urls;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImgViewTag holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex2_grid_item, parent, false);
                ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
                holder = new ImgViewTag(iv);
                convertView.setTag(holder);
            } else {
                holder = (ImgViewTag) convertView.getTag();
            }
            // Old users' image names get only the host when they already contain the upload folder
            // name, otherwise the full image folder path; other users need an address at the same
            // position, or no image is bound.
            if(myuser.m_olduser){
                if (datas.get(position).contains("unit_tongbu_quiz")) {
                    x.image().bind(holder.imageView, "http://quiz.example" + datas.get(position), imageOptions, null);
                } else {
                    x.image().bind(holder.imageView, "http://quiz.example/upload/unit_tongbu_quiz/img/" + datas.get(position), imageOptions, null);
                }
            }else {
                if (!TextUtils.isEmpty(dataurls.get(position))) {
                    String str = dataurls.get(position)+"&filename="+datas.get(position);
                    str= MyApplication.getProxy().getProxyUrl(str);
                    x.image().bind(holder.imageView, str, imageOptions, null);
                }
            }
            //设置最后的颜色
            if (nowexercise.getUser_answer_e2() != -1 && position == nowexercise.getUser_answer_e2()) {//-1未选择之前
                convertView.setBackgroundColor(Color.parseColor("#008000"));
            }
            if (nowexercise.getUser_answer_e2() != -1 && position == nowexercise.getUser_answer_e2() && nowexercise.getUser_answer_e2() != nowexercise.getAnswer_index_e2()) {
                convertView.setBackgroundColor(Color.parseColor("#d83b36"));
            }
            if (nowexercise.getUser_answer_e2() != -1 && position == nowexercise.getAnswer_index_e2()) {
                convertView.setBackgroundColor(Color.parseColor("#008000"));
            }

            // Only the first tap counts: it saves the choice, marks the exercise answered, fills
            // "_?_" with the answer word, grades the choice, plays the sound and shows the note
            // row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nowexercise.getUser_answer_e2() == -1) {//回答前点击
                        nowexercise.setUser_answer_e2(position);

                        nowexercise.setIf_summited(true);
                        nowexercise.setUser_answer(nowexercise.getUser_answer_e2() + "");

                        GridImgAdapter.this.notifyDataSetChanged();
                        tv3_e2.setVisibility(View.VISIBLE);
                        tv2_e2.setText(tv2_e2.getText().toString().replace("_?_", nowexercise.getAnswer_word_e2()));
                        if (nowexercise.getUser_answer_e2() == nowexercise.getAnswer_index_e2()) {
                            nowexercise.setIf_right(true);
                            playRightAudio();

                        } else {
                            nowexercise.setIf_right(false);
                            playErrorAudio();
                        }
                        nowexercise.setUser_answer_indexs(nowexercise.getUser_answer_e2() + "");

                        if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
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
     * View holder for rows of ListViewAdapter1.
     */
    private static class TextViewTag1 {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag1(TextView tv, ImageView img) {
            textView = tv;
            imageView = img;
        }
    }

    /**
     * View holder for ListViewAdapter5 rows: the sentence and the answer line shown under a wrong
     * sentence.
     */
    private static class TextViewTag5 {
        public TextView textView;
        public TextView textView3;

        public TextViewTag5(TextView tv, TextView tv2) {
            textView = tv;
            textView3 = tv2;
        }
    }

    /**
     * View holder for GridImgAdapter6 cells: the placed word, the correct word and the image.
     */
    public static class TextViewTag6 {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;

        public TextViewTag6(TextView tv, TextView tv2, ImageView img) {
            textView = tv;
            textView2 = tv2;
            imageView = img;
        }
    }

    /**
     * Image grid of a type 6 exercise, where each cell is a drop target for word tiles. Each cell
     * shows its placed word (s2) and, after grading, its correct word (s3) underneath, with wrong
     * words in red. Images come from s1 by the same address rules as GridImgAdapter.
     */
    private class GridImgAdapter6 extends SimpleBaseAdapter<Dragobj> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter6(Context context, ArrayList<Dragobj> datas, ArrayList<String> urls) {
            super(context, datas);
            dataurls = urls;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag6 holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex6_grid_item, parent, false);
                ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                holder = new TextViewTag6(tv, tv2, iv);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTag6) convertView.getTag();
            }
            final Dragobj data = datas.get(position);
            holder.textView.setText(data.getS2());
            holder.textView2.setText(data.getS3());

            if(myuser.m_olduser){
                if (data.getS1().contains("unit_tongbu_quiz")) {
                    x.image().bind(holder.imageView, "http://quiz.example" + data.getS1(), imageOptions, null);
                } else {
                    x.image().bind(holder.imageView, "http://quiz.example/upload/unit_tongbu_quiz/img/" + data.getS1(), imageOptions, null);
                }
            }else {
                if (!TextUtils.isEmpty(dataurls.get(position))) {
                    String str = dataurls.get(position)+"&filename="+data.getS1();
                    str= MyApplication.getProxy().getProxyUrl(str);
                    x.image().bind(holder.imageView, str, imageOptions, null);
                }
            }


            if (nowexercise.getIf_summited()) {
                if (!data.getS2().equals("")) {
                    if (!data.getS2().equals(data.getS3())) {
                        holder.textView.setTextColor(Color.RED);
                    }
                }
                holder.textView2.setVisibility(View.VISIBLE);

                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll6.setVisibility(View.VISIBLE);
                }
            } else {
                holder.textView.setTextColor(Color.BLACK);
                holder.textView2.setVisibility(View.GONE);
            }

            final TextViewTag6 tag = holder;
            // Accepts only plain-text drags. On a drop, any word already in the cell is freed by
            // showing again every tile whose tag equals it, then the new word is stored in s2 and
            // the dragged tile is hidden. The cell turns light grey while a drag hovers and white
            // again on exit or drop.
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                return true;
                            }
                            return false;
                        case DragEvent.ACTION_DRAG_LOCATION:
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                        case DragEvent.ACTION_DROP:
                            ClipData.Item item = event.getClipData().getItemAt(0);
                            String dragData = item.getText().toString();
                            if (!tag.textView.getText().toString().equals("")) {
                                for (int i = 0; i < flowlayout_e6.getChildCount(); i++) {
                                    if (flowlayout_e6.getChildAt(i).getTag().equals(tag.textView.getText().toString())) {
                                        flowlayout_e6.getChildAt(i).setVisibility(View.VISIBLE);
                                    }
                                }

                            }

                            tag.textView.setText(dragData);
                            data.setS2(dragData);
                            v.setBackgroundColor(Color.WHITE);
                            nowDragTextView_e6.setVisibility(View.GONE);
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackgroundColor(Color.LTGRAY);
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundColor(Color.WHITE);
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
        public long getItemId(int position) {
            return position;
        }
    }


    /**
     * Result list: each row shows a result's time cut to minutes and the whole-number part of its
     * score.
     */
    private static class ListViewResultAdapter extends SimpleBaseAdapter<TestResult> {
        public ListViewResultAdapter(Context context, List<TestResult> datas) {
            super(context, datas);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewResultTag mTag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.test_result_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                mTag = new TextViewResultTag(textView, textView2);
                convertView.setTag(mTag);
            } else {
                mTag = (TextViewResultTag) convertView.getTag();
            }
            TestResult obj = datas.get(position);
            mTag.textView.setText(toMinute(obj.getCreate_time()));
            if(obj.getScore().contains(".")){
                mTag.textView2.setText(obj.getScore().split("\\.")[0]);
            }else {
                mTag.textView2.setText(obj.getScore());
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private static class TextViewResultTag {
        public TextView textView;
        public TextView textView2;

        public TextViewResultTag(TextView tv, TextView tv2) {
            textView = tv;
            textView2 = tv2;
        }
    }

    /**
     * Answer slot for types 5 and 6; s2 is "" while no word is placed, which the submit buttons
     * use to refuse incomplete answers.
     */
    private static class Dragobj {
        // s1: sentence or image name, s2: chosen word, s3: correct word, s4: extra text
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
     * Sentence list of a type 5 exercise. Before grading a row shows the sentence with its blank;
     * after grading the blank is replaced by the placed word, coloured red with the answer line
     * shown when wrong, green otherwise. Each row is a drop target, and tapping a filled row gives
     * its word back.
     */
    private class ListViewAdapter5 extends SimpleBaseAdapter<Dragobj> {
        public ListViewAdapter5(Context context, List<Dragobj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag5 mTag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex5_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                mTag = new TextViewTag5(textView, textView3);
                convertView.setTag(mTag);
            } else {
                mTag = (TextViewTag5) convertView.getTag();
            }
            final Dragobj data = datas.get(position);
            if(!nowexercise.getIf_summited()){
                mTag.textView.setText(data.getS1());
            }else {
                mTag.textView.setText(data.getS1().replaceAll("___", data.getS2()));
            }
            mTag.textView3.setText("答案："+data.getS3().trim());

            //提交后有对错的状态
            if (nowexercise.getIf_summited()) {
                // The colour span starts at the first place the placed word occurs in the row text
                // and covers its length.
                SpannableString spannableString = new SpannableString(mTag.textView.getText().toString());
                int ccs=mTag.textView.getText().toString().indexOf(data.getS2());
                int cce=ccs + data.getS2().length();
                if (!data.getS2().equals("") && !data.getS2().equals(data.getS3())) {//出现错误
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), ccs, cce, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), ccs, cce, 0);
                    mTag.textView3.setVisibility(View.VISIBLE);
                }else {
                    spannableString.setSpan(new ForegroundColorSpan(Color.GREEN), ccs, cce, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), ccs, cce, 0);
                    mTag.textView3.setVisibility(View.GONE);
                }
                mTag.textView.setText(spannableString);

                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll5.setVisibility(View.VISIBLE);
                }
            }else {
                mTag.textView3.setVisibility(View.GONE);
            }

            final TextViewTag5 viewTag = mTag;
            mTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a filled sentence clears it and shows one hidden tile whose tag
                    // equals the word again.
                    if (!data.getS2().equals("")) {
                        for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                            if (flowlayout_e5.getChildAt(i).getTag().equals(data.getS2()) && flowlayout_e5.getChildAt(i).getVisibility() != View.VISIBLE) {
                                flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        data.setS2("");
                        viewTag.textView.setText(data.getS1());


                    }
                }
            });
            // Same drop rules as GridImgAdapter6: the MIME type check, the freeing of the replaced
            // word's tiles and the hiding of the dragged tile; here the placed word is also put
            // into the blank and shown blue and underlined.
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                return true;
                            }
                            return false;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;
                        case DragEvent.ACTION_DROP:
                            ClipData.Item item = event.getClipData().getItemAt(0);
                            String dragData = item.getText().toString();
                            if (!data.getS2().equals("")) {
                                for (int i = 0; i < flowlayout_e5.getChildCount(); i++) {
                                    if (flowlayout_e5.getChildAt(i).getTag().equals(data.getS2())) {
                                        flowlayout_e5.getChildAt(i).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            data.setS2(dragData);
                            viewTag.textView.setText(data.getS1().replaceAll("___", dragData));
                            v.setBackgroundColor(Color.WHITE);

                            SpannableString spannableString = new SpannableString(viewTag.textView.getText().toString());
                            int s=viewTag.textView.getText().toString().indexOf(data.getS2());
                            int e=s+data.getS2().length();
                            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), s,e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new UnderlineSpan(), s,e, 0);
                            viewTag.textView.setText(spannableString);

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
                            break;
                    }
                    return false;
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
     * Option list of a type 4 exercise, marked the same way as ListViewAdapter1 once answered;
     * here the row rebuild also shows the note row, and the first tap on a row answers the
     * exercise.
     */
    private class ListViewAdapter4 extends SimpleBaseAdapter<DataObj> {
        public ListViewAdapter4(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag mTag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                mTag = new TextViewTag(textView, imageView);
                convertView.setTag(mTag);
            } else {
                mTag = (TextViewTag) convertView.getTag();
            }
            final DataObj data = datas.get(position);
            mTag.textView.setText(data.getItem_());
            //提交后有对错的状态
            if (nowexercise.getIf_summited()) {
                data.setIf_select(position == Integer.parseInt(nowexercise.getUser_answer_indexs()) ? true : false);
                if (data.getIf_select()) {
                    if (data.getIf_answer()) {
                        mTag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        mTag.imageView.setImageResource(R.mipmap.error);
                    }
                    mTag.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (data.getIf_answer()) {
                        mTag.imageView.setImageResource(R.mipmap.correct);
                        mTag.imageView.setVisibility(View.VISIBLE);
                    } else {
                        mTag.imageView.setVisibility(View.INVISIBLE);
                    }
                }


                if (nowexercise.getNote() != null && !nowexercise.getNote().equals("")) {
                    note_ll4.setVisibility(View.VISIBLE);
                }
            }

            mTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!nowexercise.getIf_summited()) {//避免多次重复提交
                        data.setIf_select(true);
                        nowexercise.setIf_summited(true);
                        listViewAdpater4.notifyDataSetChanged();
                        tv2_e4.setVisibility(View.VISIBLE);

                        if (data.getIf_answer()) {
                            playRightAudio();
                            nowexercise.setIf_right(true);
                        } else {
                            playErrorAudio();
                            nowexercise.setIf_right(false);
                        }
                        nowexercise.setUser_answer_indexs(position + "");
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
     * Grid on the result panel with one numbered cell per exercise, starting at 1: right and wrong
     * exercises get their own backgrounds with white text, unanswered ones a grey one. Tapping a
     * cell reopens that exercise in its answered form.
     */
    private class GridAnswerAdapter extends SimpleBaseAdapter<TestExercise> {
        public GridAnswerAdapter(Context context, ArrayList<TestExercise> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTagAnswer holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_answer, parent, false);
                RadioButton rb = (RadioButton) convertView.findViewById(R.id.rb);
                holder = new TextViewTagAnswer(rb);
                convertView.setTag(holder);
            } else {
                holder = (TextViewTagAnswer) convertView.getTag();
            }
            final TestExercise data = datas.get(position);

            if (data.getIf_summited()) {
                if (data.getIf_right()) {
                    holder.radioButton.setBackgroundResource(R.mipmap.testing_submited_right_img_);
                } else {
                    holder.radioButton.setBackgroundResource(R.mipmap.testing_submited_error_img_);
                }
                holder.radioButton.setTextColor(Color.WHITE);
            } else {
                holder.radioButton.setBackgroundResource(R.mipmap.testing_cannot_select);
                holder.radioButton.setTextColor(Color.DKGRAY);
            }

            holder.radioButton.setText(String.valueOf(position + 1));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // initEx reads now_ex_index for the buttons, so the field is set first; initEx
                    // also hides the result panel, and result_bt stays visible to bring it back.
                    now_ex_index = position;
                    title_tv.setText("测验" + (now_ex_index + 1) + "/" + exerciseArrayList.size());
                    initEx(now_ex_index);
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
     * View holder for cells of GridAnswerAdapter.
     */
    public static class TextViewTagAnswer {
        protected RadioButton radioButton;

        public TextViewTagAnswer(RadioButton rb) {
            radioButton = rb;
        }
    }
}
