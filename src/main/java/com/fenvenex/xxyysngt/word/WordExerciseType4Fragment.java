/*
 * Shows a multiple-choice word exercise: the question is split into an English line and a Chinese
 * line, the items become rows of a ListView, and the answer gives the zero-based index of the
 * correct row. The first tap on a row locks the exercise through if_submitted, refreshes the list
 * so getView shows correct and error marks, reveals the Chinese line and plays the right or error
 * sound. An exercise with a media name shows a speaker row that plays its audio, and the audio
 * also starts 500 ms after the page becomes visible. One static MediaPlayer is shared by all
 * instances, and playerOwner records which fragment last used it so only that fragment releases
 * it. load must run before initData and initView.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.fragment.BaseFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.fragment_word_exercise4)
public class WordExerciseType4Fragment extends BaseFragment {

    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.iv_ll)
    LinearLayout iv_ll;


    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.play_iv)
    ImageView play_iv;

    /**
     * False until the first option tap; after that, further taps are ignored and getView switches
     * to drawing marks.
     */
    private boolean if_submitted;
    private ListViewAdapter listViewAdpater;

    List<Word> wordArrayList;
    private int _index;
    private int ex_index;
    private Word nowword;
    /**
     * Kept so the speaker listener and the delayed auto-play can reach the media name; it stays
     * null until initData runs, which setUserVisibleHint checks.
     */
    private Word.ExercisesBean exercise;

    @Override
    protected void initData() {
        if_submitted = false;

        Word.ExercisesBean exercise = nowword.getExercises().get(ex_index);
        this.exercise = exercise;

        // "apple^苹果" fills both lines; a question with no "^", or with more than one, keeps only
        // its first part as English and leaves the Chinese line empty.
        String[] array = exercise.getQuestion().split("\\^");
        if (array.length == 2) {
            exercise.setQuestion_en(array[0]);
            exercise.setQuestion_zh(array[1]);
            tv1.setText(exercise.getQuestion_en());
            tv2.setText(exercise.getQuestion_zh());
        } else if (array.length > 0) {
            exercise.setQuestion_en(array[0]);
            exercise.setQuestion_zh("");
            tv1.setText(exercise.getQuestion_en());
            tv2.setText(exercise.getQuestion_zh());
        }
        String[] options;
        // Items are separated by "\n" for old users and by "\r\n" otherwise, so data with the
        // other separator ends up as a single row.
        if (myuser.m_olduser) {
            options = exercise.getItems().split("\n");
        } else {
            options = exercise.getItems().split("\r\n");
        }
        // A non-numeric answer throws NumberFormatException; a number outside the item range
        // leaves no row marked as the answer.
        int answerint = Integer.parseInt(exercise.getAnswer());
        if (options.length > 0) {
            List<DataObj> dataObjList = new ArrayList<>();

            for (int i = 0; i < options.length; i++) {
                DataObj dataObj0 = new DataObj();
                dataObj0.setItem_(options[i]);
                dataObj0.setIf_select(false);
                // With items "apple\r\nbanana\r\ncherry" and answer "1", only banana gets
                // if_answer true.
                dataObj0.setIf_answer(i == answerint);

                dataObjList.add(dataObj0);
            }

            listViewAdpater = new ListViewAdapter(getContext(), dataObjList);
            listview.setAdapter(listViewAdpater);
        }


        // The speaker row is made visible only for a non-empty media name; otherwise it keeps its
        // layout visibility.
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {
            iv_ll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initView() {
        title_tv.setText("单词练习" + (_index + 1) + "/" + wordArrayList.size());

    }

    @Override
    protected void setListener() {

        iv_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old users get a fixed server path plus the file name; others get the exercise's
                // mediaurl with a filename parameter, passed through the application's proxy.
                if (myuser.m_olduser) {
                    String audiourl = "http://media.example/" +
                            "upload/exercise/mp3/" + exercise.getMedia();
                    playAudio(audiourl);
                } else {
                    String audiourl = MyApplication.getProxy().getProxyUrl(exercise.mediaurl + "&filename=" +
                            exercise.getMedia());
                    playAudio(audiourl);
                }
            }
        });
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
    }

    /**
     * Static, so one player serves every instance of this fragment; playerOwner is the instance
     * that started the latest playback.
     */
    private static MediaPlayer mediaPlayer;
    private static WordExerciseType4Fragment playerOwner;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fragment whose player was taken over by another instance leaves it running for that
        // instance.
        if (playerOwner == this && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playerOwner = null;
        }
    }

    /**
     * Reuses the shared player when it exists and creates it otherwise; both branches set the
     * source, start async preparation and install the listeners that swap the play icon.
     */
    private void playAudio(String url) {
        playerOwner = this;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // 开始播放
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
                // Returning false from onError makes MediaPlayer call the completion listener,
                // which puts the idle icon back after a failure.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                // A bad URL is only logged; no playback starts and the icon does not change.
                e.printStackTrace();
            }
        } else {
            try {
                // reset returns the player to the idle state from any state, which setDataSource
                // needs before a new URL can be set.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                // Listeners are replaced on every call, so icon updates go to play_iv of the
                // fragment that played last.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // 开始播放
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
     * View holder kept in each row's tag so recycled rows skip findViewById.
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
     * One row's state: its text, whether it was tapped and whether it is the answer; both flags
     * are set when the row is built, so unboxing them never meets null.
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

    private class ListViewAdapter extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter(Context context, List<DataObj> data) {
            super(context, data);
        }

        /**
         * Rows are identified by their list position.
         */
        @Override
        public long getItemId(final int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            // A new row is inflated only when no recycled view is given; otherwise the holder
            // comes from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView_ = (ImageView) convertView.findViewById(R.id.img);
                textViewTag = new TextViewTag(tv, imageView_);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }
            final DataObj dataObj = datas.get(position);
            textViewTag.textView.setText(dataObj.getItem_());
            //设置内容
            if (if_submitted) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        textViewTag.imageView.setImageResource(R.mipmap.error);
                    }
                    textViewTag.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (dataObj.getIf_answer()) {
                        textViewTag.imageView.setImageResource(R.mipmap.correct);
                        textViewTag.imageView.setVisibility(View.VISIBLE);
                    } else {
                        textViewTag.imageView.setVisibility(View.INVISIBLE);
                    }
                }


            }
            // Only the text view takes taps, and only the first tap counts because if_submitted is
            // checked before anything changes.
            textViewTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!if_submitted) {
                        dataObj.setIf_select(true);
                        if_submitted = true;
                        // Redraws all rows so the marks appear at once, including the answer row
                        // the user did not pick.
                        listViewAdpater.notifyDataSetChanged();

                        tv2.setVisibility(View.VISIBLE);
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
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarColorTransformEnable(false)
                .keyboardEnable(false)
                .init();
    }

    /**
     * Must run before the view is built; _index must be a valid position in wordArrayList.
     */
    public void load(List<Word> wordArrayList, int _index, int ex_index) {
        this.wordArrayList = wordArrayList;
        this._index = _index;
        this.ex_index = ex_index;
        nowword = wordArrayList.get(_index);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Playback waits 500 ms after the page becomes visible; it is skipped when initData has
        // not yet run or the exercise has no media name.
        if (this.getUserVisibleHint()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (exercise != null && exercise.getMedia() != null && !exercise.getMedia().equals("")) {
                        if (myuser.m_olduser) {
                            String audiourl = "http://media.example/" +
                                    "upload/exercise/mp3/" + exercise.getMedia();
                            playAudio(audiourl);
                        } else {
                            String audiourl = MyApplication.getProxy().getProxyUrl(exercise.mediaurl + "&filename=" +
                                    exercise.getMedia());
                            playAudio(audiourl);
                        }
                    }
                }
            }, 500);
        }
    }
}
