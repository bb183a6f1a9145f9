/*
 * Runs a spelling drill over a list of words passed in as a JSON string. For the current word it
 * shows the Chinese meaning, plays the pronunciation, and lays out one slot per character plus a
 * sorted row of letter buttons. Tapping a letter fills the lowest-index open slot; once no slot is
 * open, each letter slot is compared with the word, turning red or green and raising the word's
 * right or error count. The slot views, the ifWriteList flags and the characters of word share one
 * index, so getChildAt(i) reaches the slot for character i. The counts live on the shared Word
 * objects, so the results list shows the numbers the drill updates, and one static MediaPlayer is
 * reused for playback until onDestroy releases it.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.fenvenex.xxyysngt.util.DisplayUtil;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The annotated fields below are filled from this layout by xUtils injection, so they stay null
 * until injection has run.
 */
@ContentView(R.layout.activity_word_lr)
public class WordLRActivity extends BaseActivity {
    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.tv1)
    private TextView tv1;
    @ViewInject(R.id.tv2)
    private TextView tv2;
    @ViewInject(R.id.tv3)
    private TextView tv3;
    @ViewInject(R.id.tv4)
    private TextView tv4;
    @ViewInject(R.id.iflowlayout)
    private FlowLayout iflowlayout;
    @ViewInject(R.id.flowlayout)
    private FlowLayout flowlayout;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.title_rt_tv)
    TextView title_rt_tv;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.zh_tv)
    private TextView zh_tv;
    @ViewInject(R.id.tish_tv)
    private TextView tish_tv;
    @ViewInject(R.id.clear_bt)
    private Button clear_bt;
    @ViewInject(R.id.word_ts_bt)
    private Button word_ts_bt;
    /**
     * Static, so one player is shared by every instance of this activity; playAudio creates it on
     * first use and reuses it after reset(), and onDestroy releases it and sets it back to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Word currently on screen; its counters are changed in place, which also changes the matching
     * entry in wordArrayList that the results list reads.
     */
    private Word nowword;
    /**
     * One flag per character of word: true when the slot holds a letter or is a space, false while
     * it still waits for a letter. Its indexes match the children of iflowlayout.
     */
    private List<Boolean> ifWriteList;

    private String word;
    /**
     * Source for the current word's audio, recomputed by loadData before playAudio reads it.
     */
    private String word_audio;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.rs_sl)
    private ScrollView rs_sl;
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void initData() {
        // The extra holds a JSON array of Word objects; a null or empty string only shows an error
        // toast, and no word is loaded.
        String words = getIntent().getExtras().getString("words");
        if (words != null && !words.equals("")) {
            wordArrayList = JSON.parseArray(words, Word.class);
            // _index starts at 0 from its field initializer, so the drill opens on the first word.
            loadData(_index);
        } else {
            ToastMaker.showLongToast("数据错误！");
        }
    }

    private void loadData(int arg) {
        // Both layouts are cleared first because loadData also runs when moving to another word,
        // and leftover slots would break the index match between ifWriteList and the iflowlayout
        // children.
        iflowlayout.removeAllViews();
        flowlayout.removeAllViews();
        nowword = wordArrayList.get(arg);
        // Progress as position over total; the third of 20 words shows 3/20.
        tv1.setText((arg + 1) + "/" + wordArrayList.size());
        tv2.setText("提示" + nowword.getTishinum() + "次");
        tv3.setText("错误" + nowword.getErrnum() + "次");
        tv4.setText("正确" + nowword.getRightnum() + "次");
        word = nowword.getEn();

        // Picks the audio source by the user's m_olduser flag: either a fixed host path plus
        // getAudio_0(), or audio0url with the file name appended, passed through the application's
        // proxy to get a playable URL.
        if (myuser.m_olduser) {
            word_audio ="http://word-audio.example/upload/word/mp3/" + nowword.getAudio_0();
        } else {
            word_audio =MyApplication.getProxy().getProxyUrl(nowword.audio0url +"&filename="+ nowword.getAudio_0()) ;
        }
        zh_tv.setText(nowword.getZh());
        // Rebuilt for every word; ifWriteList.add(i, ...) appends, because exactly i flags exist
        // when character i is reached.
        ifWriteList = new ArrayList<>();

        List<String> allNums = new ArrayList<String>();
        // Example: for "ice cream" this adds nine slots, index 3 being a blank spacer marked true
        // and the other eight being underlined letter slots marked false, while allNums collects
        // the distinct letters i, c, e, r, a, m in order of first appearance.
        for (int i = 0; i < word.length(); i++) {
            if (!word.substring(i, i + 1).contains(" ")) {// 如果不包含空格
                ifWriteList.add(i, false);
                TextView xxxtv = new TextView(WordLRActivity.this);
                xxxtv.setTextColor(Color.parseColor("#4c8e2b"));
                xxxtv.setHeight(DisplayUtil.dip2px(WordLRActivity.this, 50));
                xxxtv.setTextSize(DisplayUtil.dip2px(WordLRActivity.this, 14));
                xxxtv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(5, 0, 5, 0);
                xxxtv.setLayoutParams(lp);
                xxxtv.setBackgroundResource(R.mipmap.word_line_bg_03);
                xxxtv.setPadding(0, 0, 0, 5);
                xxxtv.setMinHeight(DisplayUtil.dip2px(WordLRActivity.this, 50));
                // The tag carries the character index so the click handler can reopen the matching
                // flag.
                xxxtv.setTag(i);
                xxxtv.setText("  ");
                xxxtv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Tapping a slot blanks it, restores green text and reopens it; because
                        // letter buttons fill the lowest open index, the next letter lands here
                        // unless an earlier slot is also open.
                        if (xxxtv.getText().length() > 0) {
                            xxxtv.setText("  ");
                            xxxtv.setTextColor(Color.parseColor("#4c8e2b"));
                            ifWriteList.set((int) xxxtv.getTag(), false);
                        }
                    }
                });
                iflowlayout.addView(xxxtv);
            } else {// 如果是空格
                // Spaces are marked filled from the start, so they never receive a letter and
                // never hold up the completion check; the spacer gets no click listener.
                ifWriteList.add(i, true);
                TextView xxxtv = new TextView(WordLRActivity.this);
                xxxtv.setHeight(DisplayUtil.dip2px(WordLRActivity.this, 50));
                xxxtv.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                xxxtv.setPadding(0, 0, 0, 5);
                xxxtv.setMinWidth(DisplayUtil.dip2px(WordLRActivity.this, 30));
                xxxtv.setTag(i);
                xxxtv.setText("    ");
                iflowlayout.addView(xxxtv);
            }

            // Collects each distinct character once; the startsWith test keeps the space out of
            // the button set.
            if (!allNums.contains(word.substring(i, i + 1))
                    && !word.startsWith(" ", i))// 添加的字母
                allNums.add(word.substring(i, i + 1));
        }

        // Copy that gets padded with extra letters, leaving allNums as the word's own letters.
        List<String> allNums_bak = new ArrayList<String>(allNums);

        // Pads with unused letters in alphabetical order up to 10 buttons when the word has at
        // most 10 distinct characters, or up to 15 when it has 11 to 15; above 15 nothing is
        // added. For "ice cream", the six letters gain b, d, f and g, giving ten buttons.
        if (allNums.size() <= 10) {
            String s = "abcdefghijklmnopqrstuvwxyz";// 如果按钮没有填满，按字母顺序补充字母
            for (int i = 0; i < 26; i++) {
                if (!allNums_bak.contains(s.substring(i, i + 1))) {
                    if (allNums_bak.size() >= 10)
                        break;
                    else
                        allNums_bak.add(s.substring(i, i + 1));
                }

            }
        } else if (allNums.size() <= 15) {
            String s = "abcdefghijklmnopqrstuvwxyz";// 如果按钮没有填满，按字母顺序补充字母
            for (int i = 0; i < 26; i++) {
                if (!allNums_bak.contains(s.substring(i, i + 1))) {
                    if (allNums_bak.size() >= 15)
                        break;
                    else
                        allNums_bak.add(s.substring(i, i + 1));
                }

            }
        }

        // Sorting hides the word's letter order; for "ice cream" the buttons read a b c d e f g i
        // m r. Strings sort in natural order, so any uppercase letters come before lowercase ones.
        String array[] = allNums_bak.toArray(new String[0]);
        Arrays.sort(array);
        for (int i = 0; i < array.length; i++) {
            TextView btn2 = new TextView(WordLRActivity.this);
            btn2.setTag(i);
            btn2.setTextColor(Color.parseColor("#ffffff"));
            btn2.setHeight(DisplayUtil.dip2px(WordLRActivity.this, 50));
            btn2.setTextSize(DisplayUtil.dip2px(WordLRActivity.this, 10));
            btn2.setText(array[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(DisplayUtil.dip2px(WordLRActivity.this, 5), DisplayUtil.dip2px(WordLRActivity.this, 5), DisplayUtil.dip2px(WordLRActivity.this, 5), DisplayUtil.dip2px(WordLRActivity.this, 5));

            btn2.setLayoutParams(lp);
            btn2.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btn2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            btn2.setMinWidth(DisplayUtil.dip2px(WordLRActivity.this, 50));
            btn2.setMinHeight(DisplayUtil.dip2px(WordLRActivity.this, 50));
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Finds the first open slot in index order, writes this button's letter there
                    // and marks it filled; the break at the end stops after one slot, and when no
                    // slot is open the click changes nothing.
                    for (int i = 0; i < ifWriteList.size(); i++) {
                        if (!ifWriteList.get(i)) {
                            TextView atv = ((TextView) iflowlayout.getChildAt(i));
                            atv.setText(btn2.getText());
                            ifWriteList.set(i, true);

                            // Scans every flag; a single open slot means the word is not finished
                            // yet.
                            boolean allAreTrue = true;
                            for (int y = 0; y < ifWriteList.size(); y++) {// 判断有没有写完
                                if (!ifWriteList.get(y)) {
                                    allAreTrue = false;
                                    break;
                                }
                            }

                            // Grading runs only when the last open slot is filled: each non-space
                            // slot is compared with its character of word, mismatches turn red and
                            // matches go back to green.
                            if (allAreTrue) {
                                allAreTrue = true;
                                for (int i2 = 0; i2 < word.length(); i2++) {// 检验写的对不对
                                    if (!word.substring(i2, i2 + 1).contains(
                                            " ")) {// 如果不包含空格
                                        TextView xxxtv = ((TextView) iflowlayout
                                                .getChildAt(i2));

                                        if (!xxxtv.getText().equals(
                                                word.substring(i2, i2 + 1))) {
                                            xxxtv.setTextColor(Color.RED);
                                            allAreTrue = false;
                                        } else {
                                            xxxtv.setTextColor(Color
                                                    .parseColor("#4c8e2b"));
                                        }
                                    }
                                }

                                // Every letter matched: replays the word, plays the success sound
                                // and raises the right count shown in tv4.
                                if (allAreTrue) {
                                    playAudio();

                                    playRightAudio();
                                    nowword.setRightnum(nowword.getRightnum() + 1);
                                    tv4.setText("正确" + nowword.getRightnum() + "次");
                                    break;
                                } else {
                                    // At least one letter was wrong: the error count goes up. All
                                    // slots stay marked filled, so further letters are ignored
                                    // until slots are tapped open or the clear button is used.
                                    nowword.setErrnum(nowword.getErrnum() + 1);
                                    tv3.setText("错误" + nowword.getErrnum() + "次");
                                    playErrorAudio();
                                }
                            }
                            break;
                        }
                    }
                }
            });
            flowlayout.addView(btn2);

            // Starts the current word's pronunciation through the shared player; each call resets
            // it and prepares word_audio again.
            playAudio();
        }
    }

    /**
     * Position of the current word in wordArrayList; changed by the next button and by tapping a
     * row in the results list.
     */
    private int _index = 0;
    List<Word> wordArrayList;
    /**
     * Whether the results panel rs_sl is showing; it decides what title_rt_tv does and says.
     */
    private boolean if_open_rs = false;

    @Override
    protected void initView() {
        title_tv.setText("单词拼写");
        title_rt_tv.setText("拼写结果");
    }

    @Override
    protected void setListener() {
        play_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                playAudio();
            }
        });
        bt1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Moves to the next word. On the last word it opens the results panel instead,
                // creating the adapter once and only refreshing it afterwards, so the rows show
                // current counts.
                if (_index < wordArrayList.size() - 1) {
                    _index = _index + 1;
                    loadData(_index);
                }else{
                    title_rt_tv.setText("关闭结果");
                    rs_sl.setVisibility(View.VISIBLE);
                    if_open_rs=true;
                    if (listViewAdapter != null) {
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        listViewAdapter = new ListViewAdapter(getBaseContext(), wordArrayList);
                        listView.setAdapter(listViewAdapter);
                    }
                }


            }
        });

        title_rt_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the results panel; closing uses INVISIBLE, so the panel keeps its space
                // in the layout.
                if(!if_open_rs) {
                    title_rt_tv.setText("关闭结果");
                    rs_sl.setVisibility(View.VISIBLE);
                    if_open_rs=true;

                    if (listViewAdapter != null) {
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        listViewAdapter = new ListViewAdapter(getBaseContext(), wordArrayList);
                        listView.setAdapter(listViewAdapter);
                    }
                }else {

                    title_rt_tv.setText("拼写结果");
                    rs_sl.setVisibility(View.INVISIBLE);
                    if_open_rs=false;
                }
            }
        });


        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clear_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens every letter slot and restores green text; spaces keep their true flags,
                // so the index match with the slots holds.
                for (int i = 0; i < word.length(); i++) {
                    if (!word.substring(i, i + 1).contains(" ")) {// 如果不包含空格
                        ifWriteList.set(i, false);
                        TextView xxxtv = ((TextView) iflowlayout.getChildAt(i));
                        xxxtv.setText("  ");
                        xxxtv.setTextColor(Color.parseColor("#4c8e2b"));
                    }
                }
            }
        });

        word_ts_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the whole word as a hint for 3000 ms and counts the use on the current
                // word. The delayed hide runs even if another word was loaded in the meantime.
                tish_tv.setVisibility(View.VISIBLE);
                tish_tv.setText(word);
                nowword.setTishinum(nowword.getTishinum() + 1);
                tv2.setText("提示" + nowword.getTishinum() + "次");

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tish_tv.setVisibility(View.GONE);


                    }
                }, 3000);
            }
        });
    }

    private void playAudio() {
        // The first call builds the player; later calls take the else branch and reuse it.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(word_audio);

                // Preparation is asynchronous: playback starts in onPrepared, which also switches
                // the play icon, and onCompletion switches it back.
                mediaPlayer.prepareAsync();
                mediaPlayer

                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                play_iv.setImageResource(R.mipmap.icon_play);

                            }
                        });

                mediaPlayer

                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                play_iv.setImageResource(R.mipmap.role_hf0);

                            }
                        });
            } catch (IOException e1) {
                // If the source cannot be set, the exception is only printed and no audio plays.
                e1.printStackTrace();
            }

        } else {
            try {
                // reset() returns the player to the idle state, which setDataSource requires
                // before a new source can be set.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(word_audio);
                mediaPlayer.prepareAsync();
                mediaPlayer

                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                play_iv.setImageResource(R.mipmap.icon_play);

                            }
                        });
                mediaPlayer

                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                play_iv.setImageResource(R.mipmap.role_hf0);

                            }
                        });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing and nulling the static player lets the next instance of this activity build a
        // fresh one in playAudio.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Read once when the activity object is constructed, so a later change to MyApplication.m_User
     * is not seen here.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    private ListViewAdapter listViewAdapter;

    /**
     * Results list with one row per word, showing spelling, hint, error and right counts from the
     * same Word objects the drill updates; datas and layoutInflater come from SimpleBaseAdapter.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Word> {

        public ListViewAdapter(Context context, List<Word> list) {
            super(context, list);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their TextViewTag, so findViewById runs only when a row is first
            // inflated.
            TextViewTag holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_lr_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv1);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                TextView textView4 = (TextView) convertView.findViewById(R.id.tv4);
                holder = new TextViewTag(textView, textView2,textView3,textView4);
                convertView.setTag(holder);

            } else {
                holder = (TextViewTag) convertView.getTag();
            }


            Word word = datas.get(position);
            holder.textView.setText(word.getEn());
            holder.textView2.setText(String.valueOf(word.getTishinum()) );
            holder.textView3.setText(String.valueOf(word.getErrnum() ));
            holder.textView4.setText(String.valueOf(word.getRightnum()) );
            // Tapping a row closes the panel, sets _index so the next button continues from this
            // word, and loads it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if_open_rs=false;
                    title_rt_tv.setText("拼写结果");
                    rs_sl.setVisibility(View.INVISIBLE);
                    _index = position;
                    loadData(position);
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Holder stored as a row view's tag, keeping its four text views so a recycled row skips the
     * lookups.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public TextView textView4;
        public TextViewTag(TextView textView, TextView textView2,TextView textView3, TextView textView4) {
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.textView4 = textView4;
        }
    }
}
