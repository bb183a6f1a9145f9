/*
 * Shows one fill-in-the-blank word exercise whose options are images in a grid; the first tile the
 * user taps is graded and recorded on the exercise. load() supplies the word list and indexes.
 * initData parses the question and the "index^word" answer, initView fills the texts and builds
 * GridImgAdapter from the parallel item and item-URL lists, and the adapter's tap handler records
 * the pick, colours the tiles and fills the blank. Audio plays through a static MediaPlayer shared
 * by every instance. playerOwner records which page last set its listeners, and only that page
 * releases the player when its view is destroyed. Audio starts 500 ms after the page becomes
 * visible, and again each time iv_ll is tapped.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.fragment.BaseFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_word_exercise2)
public class WordExerciseType2Fragment extends BaseFragment {

    List<Word> wordArrayList;

    private Word nowword;


    private int _index;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.play_iv)
    ImageView iv;


    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tv3)
    TextView tv3;

    @ViewInject(R.id.gridView)
    GridView gridView;


    //放音频按钮的LinearLayout
    @ViewInject(R.id.iv_ll)
    LinearLayout iv_ll;

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    private int ex_index;
    /**
     * -1 means no parsed answer, so no tile is ever marked as the right one.
     */
    private int answer_index = -1;
    private String answer_word = "";
    /**
     * Position of the tapped tile; -1 until the user answers, which is what enables the tap
     * handler.
     */
    private int user_answer = -1;
    private Word.ExercisesBean exercise;
    ImageOptions imageOptions;
    /**
     * Static so that only one clip plays across all exercise pages. Each playAudio call reuses the
     * player and replaces its listeners with this page's.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * The page whose listeners the shared player currently holds.
     */
    private static WordExerciseType2Fragment playerOwner = null;

    /**
     * Releases the player only when this page owns it. A page that has lost ownership leaves alone
     * the player another page is using.
     */
    @Override
    public void onDestroyView() {
        if (playerOwner == this) {
            playerOwner = null;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    protected void initData() {


        // Resetting these makes a rebuilt view start unanswered again.
        answer_index = -1;
        answer_word = "";
        user_answer = -1;

        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                // 设置加载过程中的图片
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();



        exercise = nowword.getExercises().get(ex_index);

        String question = exercise.getQuestion();

        //题目格式为 英文^中文
        String[] question_array = question.split("\\^");

        // The first ^ part is always present, since split returns at least one element.
        exercise.setQuestion_en(question_array[0]);
        if(exercise.getQuestion_en().contains("___")){
            exercise.setQuestion_en(exercise.getQuestion_en().replace("___","_?_"));
        }
        // With no ^ part, question_zh keeps whatever value the exercise already held, which
        // initView checks for null.
        if(question_array.length >= 2){
            exercise.setQuestion_zh(question_array[1]);
        }


        //答案格式为 序号^单词
        if(exercise.getAnswer() !=null && !exercise.getAnswer().equals("")){
            // Answer "2^apple" gives answer_index 2 and answer_word "apple". A non-empty answer
            // needs a ^ and a numeric first part, or these lines throw.
            answer_index = Integer.parseInt(exercise.getAnswer().split("\\^")[0]);
            answer_word = exercise.getAnswer().split("\\^")[1];
        }



    }

    @Override
    protected void initView() {

        // For example, _index 0 in a list of 5 words gives "单词练习1/5".
        title_tv.setText("单词练习" + (_index + 1) + "/" + wordArrayList.size());

        tv2.setText(exercise.getQuestion_en());
        if(exercise.getQuestion_zh() !=null){
            tv3.setText(exercise.getQuestion_zh());
        }

        if(exercise.getMedia() !=null && !exercise.getMedia().equals("")){
            iv_ll.setVisibility(View.VISIBLE);

        }


        // Two parallel lists: file names, and for non-old users the URL at the same index.
        ArrayList<String> items_array = new ArrayList<>();
        ArrayList<String> itemsurl_array = new ArrayList<>();
        // Item URLs are always split on "\r\n". Items are split on "\n" for old users and on
        // "\r\n" for everyone else.
        if(!TextUtils.isEmpty(exercise.itemsurl)) {
            String[] items_url_Array = exercise.itemsurl.split("\r\n");
            Collections.addAll(itemsurl_array, items_url_Array);
        }


        if(!TextUtils.isEmpty(exercise.getItems())) {
            String[] items_Array ;
            if(myuser.m_olduser){
                items_Array = exercise.getItems().split("\n");
            }else{
                items_Array = exercise.getItems().split("\r\n");
            }
            Collections.addAll(items_array, items_Array);
        }


        // For non-old users, getView calls dataurls.get(position) for each item, so itemsurl needs
        // at least as many lines as items.
        gridView.setAdapter(new GridImgAdapter(getContext(),items_array,itemsurl_array));






    }

    @Override
    protected void setListener() {


        // Replays the exercise audio each time it is tapped. Each call resets the shared player.
        iv_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                if(myuser.m_olduser) {
                    playAudio("http://files.example/upload/exercise/mp3/" + exercise.getMedia());
                }else {
                    //通过代理服务器处理url
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(exercise.mediaurl + "&filename=" + exercise.getMedia());
                    playAudio(proxyUrl);
                }

            }
        });


        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        });

    }

    /**
     * Grid of option images. A tile's position is the option index that is compared with
     * answer_index and user_answer.
     */
    private  class GridImgAdapter extends SimpleBaseAdapter<String> {

        private final ArrayList<String> dataurls;

        public GridImgAdapter(Context ctx, ArrayList<String> dataObjs, ArrayList<String> dataurls) {
            super(ctx, dataObjs);

            this.dataurls = dataurls;

        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImgViewTag viewHolder  = null;
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.word_ex2_grid_item, parent,false);


                ImageView img_view = (ImageView)convertView.findViewById(R.id.iv);

                viewHolder = new ImgViewTag(img_view);

                convertView.setTag(viewHolder);

            } else {



                viewHolder = (ImgViewTag)convertView.getTag();
            }



            // Old users load the image by file name from a fixed path. Others load the proxied URL
            // built from the matching dataurls entry and the file name.
            if(myuser.m_olduser) {
                x.image().bind(viewHolder.imageView,"http://files.example/upload/exercise/img/" + datas.get(position), imageOptions, null);
            }else {
                //通过代理服务器处理url
                x.image().bind(viewHolder.imageView,MyApplication.getProxy().getProxyUrl(dataurls.get(position) + "&filename=" + datas.get(position)), imageOptions, null);
            }

            // The three checks run in order. A correct pick turns green. A wrong pick turns the
            // picked tile red and the answer tile green. With answer_index 1 and a tap on 3, tile
            // 3 is red and tile 1 is green.
            if(user_answer !=-1 && position == user_answer && position == answer_index){

                convertView.setBackgroundColor(Color.parseColor("#008000"));//这一句设置背景颜色
            }

            if(user_answer !=-1 && position == user_answer && user_answer !=answer_index){
                convertView.setBackgroundColor(Color.parseColor("#d83b36"));//这一句设置背景颜色
            }

            // Colours the answer tile once any answer exists, even when the user picked a
            // different tile.
            if(user_answer !=-1 && position == answer_index){
                convertView.setBackgroundColor(Color.parseColor("#008000"));//这一句设置背景颜色
            }


            // Only the first tap counts; after that user_answer is no longer -1 and taps do
            // nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(user_answer == -1){//如果之前没答过题
                        user_answer = position;


                        // Stores the picked position as a string on the shared exercise object.
                        exercise.setUser_answer(user_answer+"");
                        notifyDataSetChanged();

                        tv3.setVisibility(View.VISIBLE);
                        // Fills the blank in the English sentence with the answer word and shows
                        // tv3, the Chinese text.
                        tv2.setText(tv2.getText().toString().replace("_?_",answer_word));

                        if(user_answer == answer_index){//如果是正确答案
                            playRightAudio();

                        }else{
                            playErrorAudio();
                        }

                    }
                }
            });

            return convertView;
        }
    }

    private static class ImgViewTag{
        protected ImageView imageView;

        public ImgViewTag(ImageView imageView) {
            this.imageView = imageView;
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).statusBarColorTransformEnable(false)
                .keyboardEnable(false).init();
    }

    /**
     * Has to be called before initData, which reads nowword and ex_index. The get(index) call
     * throws if index is out of range.
     */
    public void  load(List<Word> wordArrayList, int index, int ex_index){//获取数据源
        this.wordArrayList = wordArrayList;
        this._index = index;
        this.ex_index = ex_index;

        nowword = wordArrayList.get(index);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only becoming visible starts playback; becoming hidden does not stop it.
        if(getUserVisibleHint()) {//如果是显示出来的

            // The Handler is built on the calling thread's looper and runs the playback 500 ms
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // exercise is null until initData has run, so a page that becomes visible
                    // before that stays silent.
                    if(exercise != null){

                        if (exercise.getMedia() != null && !exercise.getMedia().equals("")) {

                            if (myuser.m_olduser) {
                                playAudio("http://files.example/upload/exercise/mp3/" + exercise.getMedia());
                            } else {
                                //通过代理服务器处理url
                                String proxyUrl = MyApplication.getProxy().getProxyUrl(exercise.mediaurl + "&filename=" + exercise.getMedia());
                                playAudio(proxyUrl);
                            }

                        }
                    }
                }
            }, 500);

        }

    }

    /**
     * Takes ownership of the shared player, then loads the given URL and plays it asynchronously.
     * A new player is built on the first call, and the existing one is reset on later calls.
     */
    private void playAudio(String media) {
        playerOwner = this;
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(media);  //设置你的音乐的地址
                mediaPlayer.prepareAsync();
                // On prepare, playback starts and iv shows icon_play. On completion iv returns to
                // role_hf0.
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

                // Returning false leaves the error unhandled, which makes MediaPlayer call the
                // completion listener and so reset the icon.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {

            try {
                // reset() stops any clip another page started and brings the player back to a
                // state where a new data source can be set.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(media);  //设置你的音乐的地址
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



}
