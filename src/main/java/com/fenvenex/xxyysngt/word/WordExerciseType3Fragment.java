/*
 * Builds a word-ordering exercise: the answer of the chosen exercise is split on "^" into tokens,
 * one empty slot per token is placed in iflowlayout, and one button per distinct token, sorted, is
 * placed in flowlayout. Tapping a button writes its text into the first empty slot, and tapping a
 * slot empties it again. ifWriteList holds the filled state of each slot and is shared by the
 * slot, button and clear listeners. Once every slot is filled, the slots are graded position by
 * position against the answer tokens and the right or error sound is played. load must run before
 * initData and initView, which read nowword and wordArrayList.
 */
package com.fenvenex.xxyysngt.word;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.fragment.BaseFragment;
import com.fenvenex.xxyysngt.util.DisplayUtil;
import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.fragment_word_exercise3)
public class WordExerciseType3Fragment extends BaseFragment {

    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.zh_tv)
    private TextView zh_tv;

    @ViewInject(R.id.tish_tv)
    private TextView tish_tv;

    @ViewInject(R.id.flowlayout)
    private FlowLayout flowlayout;
    @ViewInject(R.id.iflowlayout)
    private FlowLayout iflowlayout;

    @ViewInject(R.id.clear_bt)
    private Button clear_bt;

    @ViewInject(R.id.word_ts_bt)
    private Button word_ts_bt;

    /**
     * Set only by load; _index picks the word in wordArrayList and ex_index picks the exercise
     * inside that word.
     */
    List<Word> wordArrayList;
    private int _index;
    private int ex_index;
    private Word nowword;
    /**
     * Answer tokens in answer order; slot i counts as correct only when its text equals
     * options[i]. tishi is the same answer with each separator turned into a space.
     */
    private String[] options;
    private String tishi;

    /**
     * Index i matches child i of iflowlayout, because slots are added in the same loop that adds
     * the flags.
     */
    private List<Boolean> ifWriteList;//每个格子是否填过

    @Override
    protected void initData() {
        Word.ExercisesBean exercise = nowword.getExercises().get(ex_index);
        zh_tv.setText(exercise.getQuestion());
        tishi = exercise.getAnswer().replace("^", " ");

        // "^" is a regex anchor, so it has to be escaped for split to cut on the literal
        // character.
        options = exercise.getAnswer().split("\\^");
        ifWriteList = new ArrayList<>();

        List<String> xuanxiang = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            ifWriteList.add(i, false);

            final TextView xxText = new TextView(getActivity());
            xxText.setTextColor(Color.parseColor("#4c8e2b"));
            xxText.setHeight(DisplayUtil.dip2px(getContext(), 40));
            xxText.setTextSize(DisplayUtil.dip2px(getContext(), 10));
            xxText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 0, 5, 0);
            xxText.setLayoutParams(lp);
            xxText.setBackgroundResource(R.mipmap.word_line_bg_03);
            xxText.setPadding(0, 0, 0, 5);
            xxText.setMinHeight(DisplayUtil.dip2px(getContext(), 50));
            // The tag stores the slot index so the click listener can reset the matching
            // ifWriteList flag.
            xxText.setTag(i);
            xxText.setText("  ");
            xxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty slot holds two spaces, so this length check passes for any slot,
                    // and tapping a slot always blanks it and marks it unfilled.
                    if (xxText.getText().length() > 0) {
                        xxText.setText("  ");
                        xxText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList.set((int) xxText.getTag(), false);
                    }
                }
            });
            iflowlayout.addView(xxText);


            // Repeated tokens get only one button; for "the^cat^the" there are three slots but
            // only the buttons "cat" and "the", and "the" can be tapped twice.
            if (!xuanxiang.contains(options[i])) {
                xuanxiang.add(options[i]);
            }
        }
        String[] xxs = xuanxiang.toArray(new String[]{});//排序
        // Natural String order puts upper case before lower case, so "I","am","a","boy" gives
        // buttons "I","a","am","boy", not the answer order.
        Arrays.sort(xxs);

        for (int i = 0; i < xxs.length; i++) {

            final TextView btText = new TextView(getContext());
            btText.setTag(i);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(getContext(), 50));
            btText.setTextSize(DisplayUtil.dip2px(getContext(), 10));
            btText.setText(xxs[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(
                    DisplayUtil.dip2px(getContext(), 5),
                    DisplayUtil.dip2px(getContext(), 5),
                    DisplayUtil.dip2px(getContext(), 5),
                    DisplayUtil.dip2px(getContext(), 5));
            btText.setLayoutParams(lp);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            btText.setMinWidth(DisplayUtil.dip2px(getContext(), 50));
            btText.setMinHeight(DisplayUtil.dip2px(getContext(), 50));
            btText.setPadding(DisplayUtil.dip2px(getContext(), 5), 0, DisplayUtil.dip2px(getContext(), 5), 0);
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean filled = false;
                    // Writes into the lowest-index empty slot, so a slot cleared in the middle is
                    // refilled before any later one.
                    for (int i = 0; i < ifWriteList.size(); i++) {
                        if (ifWriteList.get(i) == false) {
                            TextView textView = (TextView) iflowlayout.getChildAt(i);
                            textView.setText(btText.getText());
                            ifWriteList.set(i, true);
                            filled = true;
                            break;
                        }
                    }
                    // every slot was already filled: nothing to do
                    if (!filled) {
                        return;
                    }
                    //判读
                    boolean iff = true;
                    // Grading runs only after the fill above leaves no empty slot; a partly filled
                    // row gets no colour and no sound.
                    for (int i = 0; i < ifWriteList.size(); i++) {
                        if (ifWriteList.get(i) == false) {
                            iff = false;
                            break;
                        }
                    }
                    if (iff) {
                        boolean if_correct = true;
                        // A single wrong slot turns only that slot red and makes the whole attempt
                        // count as wrong.
                        for (int i = 0; i < options.length; i++) {
                            TextView textView = (TextView) iflowlayout.getChildAt(i);
                            if (!textView.getText().equals(options[i])) {
                                textView.setTextColor(Color.RED);
                                if_correct = false;
                            } else {
                                textView.setTextColor(Color.parseColor("#4c8e2b"));
                            }
                        }
                        if (if_correct) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                    }
                }
            });
            flowlayout.addView(btText);
        }
    }


    @Override
    protected void initView() {
        // _index is zero-based, so the first word shows as 1/total.
        title_tv.setText("单词练习" + (_index + 1) + "/" + wordArrayList.size());
    }

    @Override
    protected void setListener() {
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
        clear_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every slot and flag to the same state initData builds, so grading starts
                // over on the next full fill.
                for (int i = 0; i < options.length; i++) {
                    ifWriteList.set(i, false);
                    TextView textView = (TextView) iflowlayout.getChildAt(i);
                    textView.setText("  ");
                    textView.setTextColor(Color.parseColor("#4c8e2b"));
                }
            }
        });
        word_ts_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tish_tv.setVisibility(View.VISIBLE);
                tish_tv.setText(tishi);
                // Each tap schedules its own hide after 3000 ms, so a timer from an earlier tap
                // can hide a hint shown by a later tap sooner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tish_tv.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarColorTransformEnable(false)
                .keyboardEnable(false)
                .init();
    }

    /**
     * Must be called before the view is set up; a list shorter than _index + 1 throws
     * IndexOutOfBoundsException here.
     */
    public void load(List<Word> wordArrayList, int _index, int ex_index) {
        this.wordArrayList = wordArrayList;
        this._index = _index;
        this.ex_index = ex_index;
        nowword = wordArrayList.get(_index);
    }
}
