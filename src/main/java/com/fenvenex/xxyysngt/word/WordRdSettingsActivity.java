/*
 * Shows two single-choice groups and saves the chosen values through SharedUtils: a time_jg value
 * (1000, 2000, 4000, 6000 or 8000) and a read_times count (1 to 5). onCreate reads both stored
 * values and marks the matching icon with R.mipmap.radio2. Each option row has a click listener
 * that re-reads the stored value. When it differs from that row's value, the listener writes the
 * new value and repaints every icon in its group, so exactly one icon in the group shows radio2.
 * No save button is needed, because each click writes straight to storage.
 */
package com.fenvenex.xxyysngt.word;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_word_rd_settings)
public class WordRdSettingsActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    /**
     * The five time_jg rows are matched to values by position, not by their ids: jg1_l0 sets 1000,
     * jg1_ll 2000, jg2_ll 4000, jg3_ll 6000 and jg4_ll 8000.
     */
    @ViewInject(R.id.jg1_l0)
    private LinearLayout jg1_l0;
    @ViewInject(R.id.jg1_ll)
    private LinearLayout jg1_ll;
    @ViewInject(R.id.jg2_ll)
    private LinearLayout jg2_ll;
    @ViewInject(R.id.jg3_ll)
    private LinearLayout jg3_ll;
    @ViewInject(R.id.jg4_ll)
    private LinearLayout jg4_ll;
    /**
     * Selection icons for the time_jg group, in the same order as the rows: iv is 1000, iv1 2000,
     * iv2 4000, iv3 6000 and iv4 8000.
     */
    @ViewInject(R.id.iv)
    private ImageView iv;
    @ViewInject(R.id.iv1)
    private ImageView iv1;
    @ViewInject(R.id.iv2)
    private ImageView iv2;
    @ViewInject(R.id.iv3)
    private ImageView iv3;
    @ViewInject(R.id.iv4)
    private ImageView iv4;
    /**
     * Selection icons for the read_times group: iv0 is 1, iv5 2, iv6 3, iv7 4 and iv8 5, so the
     * numbering skips from iv0 to iv5.
     */
    @ViewInject(R.id.iv0)
    private ImageView iv0;
    @ViewInject(R.id.iv5)
    private ImageView iv5;
    @ViewInject(R.id.iv6)
    private ImageView iv6;
    @ViewInject(R.id.iv7)
    private ImageView iv7;
    @ViewInject(R.id.iv8)
    private ImageView iv8;
    /**
     * Rows for the read_times group, where cs0_ll through cs4_ll set the counts 1 through 5.
     */
    @ViewInject(R.id.cs0_ll)
    private LinearLayout cs0_ll;
    @ViewInject(R.id.cs1_ll)
    private LinearLayout cs1_ll;
    @ViewInject(R.id.cs2_ll)
    private LinearLayout cs2_ll;
    @ViewInject(R.id.cs3_ll)
    private LinearLayout cs3_ll;
    @ViewInject(R.id.cs4_ll)
    private LinearLayout cs4_ll;
    /**
     * Holds the last value read from SharedUtils. The click handlers reload it before comparing,
     * so the stored value, not this initial 2000, decides what a click does.
     */
    private int time_jg = 2000;
    /**
     * Like time_jg, this is refreshed from SharedUtils before each use; the initial 2 is
     * overwritten in onCreate.
     */
    private int read_times = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title_tv.setText("单词跟读设置");
        // onCreate only sets the selected icon to radio2 and never sets radio on the others, so
        // the unselected look comes from the layout.
        time_jg = SharedUtils.getWordRdJg(this);
        // A stored value outside the five handled ones, such as 3000, matches no branch and leaves
        // every icon in this group unmarked.
        if (time_jg == 1000){
            iv.setImageResource(R.mipmap.radio2);
        }else if (time_jg == 2000){
            iv1.setImageResource(R.mipmap.radio2);
        }else if (time_jg == 4000){
            iv2.setImageResource(R.mipmap.radio2);
        }else if (time_jg == 6000){
            iv3.setImageResource(R.mipmap.radio2);
        }else if (time_jg == 8000){
            iv4.setImageResource(R.mipmap.radio2);
        }

        // Works the same way as the time_jg block above, with counts 1 to 5 in place of the five
        // time values.
        read_times = SharedUtils.getWordRdCs(this);
        if (read_times == 1){
            iv0.setImageResource(R.mipmap.radio2);
        }else if (read_times == 2){
            iv5.setImageResource(R.mipmap.radio2);
        }else if (read_times == 3){
            iv6.setImageResource(R.mipmap.radio2);
        }else if (read_times == 4){
            iv7.setImageResource(R.mipmap.radio2);
        }else if (read_times == 5){
            iv8.setImageResource(R.mipmap.radio2);
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Closes the screen without any further write, because each option is already saved when
        // it is clicked.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        jg1_l0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads from storage instead of trusting the field, so the comparison matches what
                // is saved even if the value was changed elsewhere.
                time_jg = SharedUtils.getWordRdJg(WordRdSettingsActivity.this);
                // Clicking the option that is already selected skips both the write and the
                // redraw. For example, with 1000 stored, this click does nothing.
                if (time_jg != 1000){
                    SharedUtils.putWordRdJg(WordRdSettingsActivity.this, 1000);
                    iv.setImageResource(R.mipmap.radio2);
                    iv1.setImageResource(R.mipmap.radio);
                    iv2.setImageResource(R.mipmap.radio);
                    iv3.setImageResource(R.mipmap.radio);
                    iv4.setImageResource(R.mipmap.radio);
                }
            }
        });

        // Each time_jg handler sets all five icons instead of only the old and new ones, so the
        // previous selection need not be tracked. For example, going from 6000 to 2000 turns iv3
        // off and iv1 on in one pass.
        jg1_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time_jg = SharedUtils.getWordRdJg(WordRdSettingsActivity.this);
                if (time_jg != 2000){
                    SharedUtils.putWordRdJg(WordRdSettingsActivity.this, 2000);
                    iv1.setImageResource(R.mipmap.radio2);
                    iv2.setImageResource(R.mipmap.radio);
                    iv3.setImageResource(R.mipmap.radio);
                    iv4.setImageResource(R.mipmap.radio);
                    iv.setImageResource(R.mipmap.radio);
                }
            }
        });

        jg2_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time_jg = SharedUtils.getWordRdJg(WordRdSettingsActivity.this);
                if (time_jg != 4000){
                    SharedUtils.putWordRdJg(WordRdSettingsActivity.this, 4000);
                    iv1.setImageResource(R.mipmap.radio);
                    iv2.setImageResource(R.mipmap.radio2);
                    iv3.setImageResource(R.mipmap.radio);
                    iv4.setImageResource(R.mipmap.radio);
                    iv.setImageResource(R.mipmap.radio);
                }
            }
        });

        jg3_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time_jg = SharedUtils.getWordRdJg(WordRdSettingsActivity.this);
                if (time_jg != 6000){
                    SharedUtils.putWordRdJg(WordRdSettingsActivity.this, 6000);
                    iv1.setImageResource(R.mipmap.radio);
                    iv2.setImageResource(R.mipmap.radio);
                    iv3.setImageResource(R.mipmap.radio2);
                    iv4.setImageResource(R.mipmap.radio);
                    iv.setImageResource(R.mipmap.radio);
                }
            }
        });

        jg4_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                time_jg = SharedUtils.getWordRdJg(WordRdSettingsActivity.this);
                if (time_jg != 8000){
                    SharedUtils.putWordRdJg(WordRdSettingsActivity.this, 8000);
                    iv1.setImageResource(R.mipmap.radio);
                    iv2.setImageResource(R.mipmap.radio);
                    iv3.setImageResource(R.mipmap.radio);
                    iv4.setImageResource(R.mipmap.radio2);
                    iv.setImageResource(R.mipmap.radio);
                }
            }
        });

        cs0_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The read_times handlers use the same read, compare, write and repaint sequence
                // as the time_jg ones, keyed on getWordRdCs and putWordRdCs.
                read_times = SharedUtils.getWordRdCs(WordRdSettingsActivity.this);
                if (read_times != 1){
                    SharedUtils.putWordRdCs(WordRdSettingsActivity.this, 1);
                    iv0.setImageResource(R.mipmap.radio2);
                    iv5.setImageResource(R.mipmap.radio);
                    iv6.setImageResource(R.mipmap.radio);
                    iv7.setImageResource(R.mipmap.radio);
                    iv8.setImageResource(R.mipmap.radio);
                }
            }
        });

        cs1_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                read_times = SharedUtils.getWordRdCs(WordRdSettingsActivity.this);
                if (read_times != 2){
                    SharedUtils.putWordRdCs(WordRdSettingsActivity.this, 2);
                    iv0.setImageResource(R.mipmap.radio);
                    iv5.setImageResource(R.mipmap.radio2);
                    iv6.setImageResource(R.mipmap.radio);
                    iv7.setImageResource(R.mipmap.radio);
                    iv8.setImageResource(R.mipmap.radio);
                }
            }
        });

        cs2_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                read_times = SharedUtils.getWordRdCs(WordRdSettingsActivity.this);
                if (read_times != 3){
                    SharedUtils.putWordRdCs(WordRdSettingsActivity.this, 3);
                    iv0.setImageResource(R.mipmap.radio);
                    iv5.setImageResource(R.mipmap.radio);
                    iv6.setImageResource(R.mipmap.radio2);
                    iv7.setImageResource(R.mipmap.radio);
                    iv8.setImageResource(R.mipmap.radio);
                }
            }
        });

        cs3_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                read_times = SharedUtils.getWordRdCs(WordRdSettingsActivity.this);
                if (read_times != 4){
                    SharedUtils.putWordRdCs(WordRdSettingsActivity.this, 4);
                    iv0.setImageResource(R.mipmap.radio);
                    iv5.setImageResource(R.mipmap.radio);
                    iv6.setImageResource(R.mipmap.radio);
                    iv7.setImageResource(R.mipmap.radio2);
                    iv8.setImageResource(R.mipmap.radio);
                }
            }
        });

        // This is the last option row. Adding a sixth count would need a new row, a new icon, a
        // branch in onCreate and a radio reset in all six handlers.
        cs4_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                read_times = SharedUtils.getWordRdCs(WordRdSettingsActivity.this);
                if (read_times != 5){
                    SharedUtils.putWordRdCs(WordRdSettingsActivity.this, 5);
                    iv0.setImageResource(R.mipmap.radio);
                    iv5.setImageResource(R.mipmap.radio);
                    iv6.setImageResource(R.mipmap.radio);
                    iv7.setImageResource(R.mipmap.radio);
                    iv8.setImageResource(R.mipmap.radio2);
                }
            }
        });
    }
    /**
     * Uses ImmersionBar, which pads the view R.id.toolbar so it sits below the status bar.
     * keyboardEnable(true) makes the layout adjust when the soft keyboard opens.
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true).init();
    }
}
