/*
 * Runs one spelling exercise: it shows a word's Chinese meaning and can play its audio, and the
 * learner rebuilds the English word by tapping letter buttons. initData builds one slot per
 * character of the word in iflowlayout and one button per distinct non-space letter in flowlayout.
 * The ifWriteList flags track which slots are filled. Once every slot is filled, the guess is
 * checked letter by letter and a 0–3 star score is stored on the word through setItask3. When the
 * fragment stops being visible, a higher score is copied into task3 and posted to the server. load
 * must run before the views are set up, because every method reads nowword.
 */
package com.fenvenex.xxyysngt.word;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.fragment.BaseFragment;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.DisplayUtil;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_word_spell)
public class WordSpellFragment extends BaseFragment {

    @ViewInject(R.id.play_iv)
    private ImageView play_iv;

    @ViewInject(R.id.flowlayout)
    private FlowLayout flowlayout;

    @ViewInject(R.id.iflowlayout)
    private FlowLayout iflowlayout;

    @ViewInject(R.id.clear_bt)
    private Button clear_bt;

    @ViewInject(R.id.word_ts_bt)
    private Button word_ts_bt;

    @ViewInject(R.id.tish_tv)
    private TextView tish_tv;

    @ViewInject(R.id.zh_tv)
    private TextView zh_tv;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.stiv1)
    ImageView stiv1;

    @ViewInject(R.id.stiv2)
    ImageView stiv2;

    @ViewInject(R.id.stiv3)
    ImageView stiv3;


    /**
     * Stays null for an m_olduser word that has neither audio_0 nor audio_1; the play button is
     * hidden in that case, so playAudio is not reached through it.
     */
    private String word_audio;
    private String word;
    private Word nowword;
    /**
     * Holds one flag per character of word, at the same index as that character's slot child in
     * iflowlayout. A flag is true when the slot holds a tapped letter or the character is a space,
     * so spaces never block filling or the completeness check.
     */
    private List<Boolean> ifWriteList;

    /**
     * Static, so every instance of this fragment shares the same player; onDestroyView releases it
     * and sets it to null, so the next playAudio builds a new one.
     */
    private static MediaPlayer mediaPlayer;
    List<Word> wordArrayList;
    private int _index;
    /**
     * Counts wrong letters, not wrong attempts, and is never reset after a wrong guess. It only
     * goes back to zero when initData runs again.
     */
    private int wrong_time;

    public OnSpellBundleDataChangeListener mOnSpellBundleDataChangeListener;

    @Override
    protected void initData() {
        wrong_time=0;
        // The hosting activity must implement OnSpellBundleDataChangeListener, or this cast throws
        // ClassCastException.
        mOnSpellBundleDataChangeListener = (OnSpellBundleDataChangeListener) getActivity();

        word = nowword.getEn();
        // m_olduser words use audio_0 and fall back to audio_1. Other words always go through the
        // application proxy with audio_0 as the filename.
        if (myuser.m_olduser) {
            if (nowword.getAudio_0() != null && !nowword.getAudio_0().equals("")) {
                word_audio = "http://audio.example/upload/word/mp3/" + nowword.getAudio_0();
            } else if (nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")) {
                word_audio = "http://audio.example/upload/word/mp3/" + nowword.getAudio_1();
            } else {
                play_iv.setVisibility(View.GONE);
            }
        } else {
            word_audio = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
        }
        zh_tv.setText(nowword.getZh());
        ifWriteList = new ArrayList<>();
        List<String> lettersList = new ArrayList<>();
        // Adds exactly one child to iflowlayout for each character, in order, so later code can
        // find character i's slot with getChildAt(i).
        for (int i = 0; i < word.length(); i++) {
            if (word.substring(i, i + 1).contains(" ")) {
                // A space gets a wider, non-clickable blank that starts as filled, so letter taps
                // skip it.
                ifWriteList.add(i, true);
                TextView textView = new TextView(getActivity());
                textView.setHeight(DisplayUtil.dip2px(getContext(), 50));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams);
                textView.setPadding(0, 0, 0, 5);
                textView.setMinWidth(DisplayUtil.dip2px(getContext(), 30));
                textView.setTag(i);
                textView.setText("    ");
                iflowlayout.addView(textView);
            } else {
                ifWriteList.add(i, false);
                final TextView textView = new TextView(getActivity());
                textView.setTextColor(Color.parseColor("#4c8e2b"));
                textView.setHeight(DisplayUtil.dip2px(getContext(), 50));
                textView.setTextSize(DisplayUtil.dip2px(getContext(), 14));

                // 设置内部文字的对其方式
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 0, 5, 0);
                textView.setLayoutParams(layoutParams);
                textView.setBackgroundResource(R.mipmap.word_line_bg_03);
                textView.setPadding(0, 0, 0, 5);
                textView.setMinHeight(DisplayUtil.dip2px(getContext(), 50));
                textView.setTag(i);
                textView.setText("  ");
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The placeholder "  " already has length 2, so any tap on a slot clears
                        // it back to the placeholder and marks it unfilled again.
                        if (textView.getText().length() > 0) {
                            textView.setText("  ");
                            textView.setTextColor(Color.parseColor("#4c8e2b"));
                            ifWriteList.set((Integer) textView.getTag(), false);
                        }

                    }
                });
                iflowlayout.addView(textView);
            }
            // Collects each non-space character once. Repeated letters therefore get a single
            // button that can be tapped as often as needed.
            if (!lettersList.contains(word.substring(i, i + 1)) && !word.startsWith(" ", i)) {
                lettersList.add(word.substring(i, i + 1));
            }
        }

        final String[] btnTextArray = lettersList.toArray(new String[0]);

        // Sorting hides the letter order; for example, "apple" gives the buttons a, e, l, p.
        Arrays.sort(btnTextArray);

        for (int j = 0; j < btnTextArray.length; j++) {
            final TextView btText = new TextView(getContext());
            btText.setTag(j);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(getContext(), 50));
            btText.setTextSize(DisplayUtil.dip2px(getContext(), 10));
            btText.setText(btnTextArray[j]);
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParams.setMargins(DisplayUtil.dip2px(getContext(), 5), DisplayUtil.dip2px(getContext(), 5), DisplayUtil.dip2px(getContext(), 5), DisplayUtil.dip2px(getContext(), 5));
            btText.setLayoutParams(textLayoutParams);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            btText.setMinWidth(DisplayUtil.dip2px(getContext(), 50));
            btText.setMinHeight(DisplayUtil.dip2px(getContext(), 50));
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the tapped letter into the first unfilled slot and then stops at the
                    // break below, so each tap fills at most one slot. If every slot is already
                    // filled, the tap does nothing.
                    for (int i = 0; i < ifWriteList.size(); i++) {
                        if (!ifWriteList.get(i)) {
                            TextView textView = (TextView) iflowlayout.getChildAt(i);
                            textView.setText(btText.getText());
                            ifWriteList.set(i, true);
                            boolean ifwriteAll = true;
                            // The guess is checked only once no flag is false, meaning every
                            // letter slot holds a tapped letter.
                            for (int c = 0; c < ifWriteList.size(); c++) {
                                if (!ifWriteList.get(c)) {
                                    ifwriteAll = false;
                                    break;
                                }
                            }
                            if (ifwriteAll) {
                                boolean spell_right = true;
                                // Compares each non-space slot's text with the character at the
                                // same index. Wrong letters turn red and right ones go back to the
                                // default color. For example, entering "cta" for "cat" marks t and
                                // a red and adds 2 to wrong_time.
                                for (int n = 0; n < word.length(); n++) {
                                    if (!word.substring(n, n + 1).contains(" ")) {
                                        TextView textViewt = (TextView) iflowlayout.getChildAt(n);
                                        if (!textViewt.getText().equals(word.substring(n, n + 1))) {
                                            textViewt.setTextColor(Color.RED);
                                            spell_right = false;
                                            wrong_time++;
                                        } else {
                                            textViewt.setTextColor(Color.parseColor("#4c8e2b"));
                                        }
                                    }
                                }
                                if (spell_right) {
                                    playRightAudio();
                                    // Star score for a correct spelling: 3 stars with no earlier
                                    // mistakes (this always overwrites), 2 stars after exactly one
                                    // wrong letter, and 1 star after more. The lower scores are
                                    // only raised, never lowered.
                                    if(wrong_time==0){
                                        nowword.setItask3(3);
                                    }else if(wrong_time==1){
                                        if (nowword.getItask3() < 2) {
                                            nowword.setItask3(2);
                                        }
                                    }else if(wrong_time>1){
                                        if (nowword.getItask3() < 1) {
                                            nowword.setItask3(1);
                                        }
                                    }
                                    // Hands the whole list back to the activity, since nowword is
                                    // one of its elements and now holds the new score.
                                    mOnSpellBundleDataChangeListener.OnSpellDataChanged(wordArrayList);
                                    refreshStar();

                                } else {
                                    playErrorAudio();
                                }
                            }
                            // Ends the outer search so that only the first empty slot is filled.
                            break;
                        }

                    }
                }
            });
            flowlayout.addView(btText);
        }

    }

    @Override
    protected void initView() {
        // _index is zero-based, so the title shows position 1 for the first word, e.g. "1/10" in a
        // list of 10.
        title_tv.setText("单词拼写" + (_index + 1) + "/" + wordArrayList.size());
        refreshStar();
    }

    public void refreshStar(){
        // Only lights stars for scores 1 to 3. Any other value, including 0, leaves the images as
        // they are, and stars that are already lit are never turned off here.
        int task3_star = nowword.getItask3();
        if (task3_star == 1) {
            stiv1.setImageResource(R.mipmap.star_1);
        } else if (task3_star == 2) {
            stiv1.setImageResource(R.mipmap.star_1);
            stiv2.setImageResource(R.mipmap.star_1);
        } else if (task3_star == 3) {
            stiv1.setImageResource(R.mipmap.star_1);
            stiv2.setImageResource(R.mipmap.star_1);
            stiv3.setImageResource(R.mipmap.star_1);
        }
    }

    @Override
    protected void setListener() {

        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAudio();
            }
        });

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        clear_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every non-space slot to unfilled and to the default color. Space slots
                // stay marked true so that filling still skips them.
                for (int i = 0; i < word.length(); i++) {
                    if (!word.substring(i, i + 1).contains(" ")) {
                        ifWriteList.set(i, false);
                        TextView textView = (TextView) iflowlayout.getChildAt(i);
                        textView.setText("  ");
                        textView.setTextColor(Color.parseColor("#4c8e2b"));
                    }

                }
            }
        });

        word_ts_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tish_tv.setVisibility(View.VISIBLE);
                tish_tv.setText(word);
                // Shows the answer word for 3000 ms and then hides it again. Each tap posts its
                // own hide, so an earlier tap's hide can cut a later display short.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tish_tv.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        });
    }

    private void playAudio() {
        // The first call creates the shared player. Later calls reset it so it can take a data
        // source again, since setDataSource is only allowed on an idle player. Playback starts
        // asynchronously in onPrepared, and the icon changes back on completion.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(word_audio);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        play_iv.setImageResource(R.mipmap.role_hf0);
                    }
                });
            } catch (IOException e) {
                // A bad data source is only logged; the icon is not changed and nothing plays.
                e.printStackTrace();
            }
        } else {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(word_audio);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        play_iv.setImageResource(R.mipmap.role_hf0);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the static player and clears it, so no instance keeps using a released
        // MediaPlayer.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarColorTransformEnable(false)
                .keyboardEnable(false)
                .init();
    }

    /**
     * Must be called before initData, initView, refreshStar or setUserVisibleHint, because they
     * all read nowword or wordArrayList. Throws IndexOutOfBoundsException if index is outside the
     * list.
     */
    public void load(List<Word> wordArrayList, int index) {
        this.wordArrayList = wordArrayList;
        this._index = index;
        nowword = wordArrayList.get(index);
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);
        // Acts only when the fragment becomes hidden, for example when a pager moves to another
        // page, so a score is saved once per visit instead of on every tap.
        if (!getUserVisibleHint()) {
            // A word that has no saved task3 yet counts as 0 stars, so that parseInt below gets a
            // number.
            if (nowword.getTask3() == null) {
                nowword.setTask3("0");
            }
            // Saves and posts only when the new score is higher than the stored one. For example,
            // a stored "1" and an itask3 of 3 become "3" and are sent, while a lower itask3 sends
            // nothing. The request used depends on m_olduser.
            if (nowword.getItask3() != Integer.parseInt(nowword.getTask3()) && nowword.getItask3() > Integer.parseInt(nowword.getTask3())) {
                nowword.setTask3(nowword.getItask3()+"");
                if (myuser.m_olduser) {
                    AsyncHttpPost.getInstance(null).
                            user_completed_task3(SharedUtils.getUserId(MyApplication.getInstance()), nowword.getBook_id(), nowword.getUnit_id(), nowword.getWord_id(), nowword.getItask3()+"");
                } else {
                    AsyncHttpPost.getInstance(null).completed_task3(nowword.getUnit_id(), nowword.getWord_id(), nowword.exercount + "", nowword.getTask3());
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity, which receives the full word list after a correct
     * spelling changes a score.
     */
    public interface OnSpellBundleDataChangeListener {
        void OnSpellDataChanged(List<Word> wordArrayList);
    }

}
