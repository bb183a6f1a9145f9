/*
 * Plays through a word list passed in the launching Intent as JSON, showing each word's English,
 * phonetic and Chinese text with its picture and reading its audio aloud. onCreate parses the
 * list, shows the first word, prepares its audio and attaches the completion listener that drives
 * the rest. Each finished reading posts a delayed step that either repeats the same word or moves
 * to the next, then calls play to load it. play resets the shared player and prepares the new
 * source, and the prepared listener set in onCreate starts it only while if_playing holds. The
 * button, the settings link, onResume and onDestroy steer the loop by setting or clearing
 * if_playing and by removing the handler's pending steps.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.io.IOException;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The annotated view fields are read right after super.onCreate returns, so they must already be
 * filled by then.
 */
@ContentView(R.layout.activity_word_order_play)
public class WordOrderPlayActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.right_ll)
    LinearLayout right_ll;

    @ViewInject(R.id.right_tv)
    TextView right_tv;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.tv1)
    TextView tv1;

    @ViewInject(R.id.tv2)
    TextView tv2;

    @ViewInject(R.id.tv3)
    TextView tv3;

    //x.image插件用的
    ImageOptions imageOptions;

    @ViewInject(R.id.iv)
    ImageView iv;

    @ViewInject(R.id.index_tv)
    TextView index_tv;

    @ViewInject(R.id.iv_ll)
    LinearLayout iv_ll;

    @ViewInject(R.id.bt1)
    Button bt1;

    @ViewInject(R.id.bt2)
    Button bt2;

    @ViewInject(R.id.bt3)
    Button bt3;

    /**
     * Static, so one player is shared by every instance of this activity; onCreate replaces it,
     * and onDestroy releases it and sets it to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Parsed from the "words" extra and left null when that extra is empty; play, the button and
     * the listeners all index into it.
     */
    List<Word> wordArrayList;
    //当前播放的单词的序号
    private int play_index=0;
    //是否正在自动播放
    private boolean if_playing=true;
    //两个播放的时间间隔
    private int time_jg=2000;
    //单词的播放遍数
    private int read_times=2;
    //当前是第几遍
    private int now_read_times=0;
    /**
     * Created with the activity on the main thread, so the delayed steps it runs can update views
     * directly.
     */
    private final Handler handler = new Handler();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title_tv.setText("单词趣背");
        right_tv.setText("跟读设置");
        right_ll.setVisibility(View.VISIBLE);


        //设置图片的显示
        imageOptions = new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();


        // getExtras() is read without a check, so the launching Intent must carry extras; the
        // "words" string is a JSON array of Word objects.
        String content = getIntent().getExtras().getString("words");
        if (content != null && !content.equals("")) {
            wordArrayList = JSON.parseArray(content, Word.class);

            //设置进度条
            index_tv.setText("1/"+wordArrayList.size());
            // A new player is made each time onCreate runs, replacing whatever the static field
            // held.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // play_index is still 0 here, so this shows the first word.
            tv1.setText(wordArrayList.get(play_index).getEn());
            tv2.setText(wordArrayList.get(play_index).getPhonetic());
            tv3.setText(wordArrayList.get(play_index).getZh());
            //新用户通过代理播放
            if (myuser.m_olduser == true) {
                // Old users load the picture straight from the fixed media path plus the word's
                // photo file name.
                x.image().bind(iv, "http://media.example/upload/word/img/" + wordArrayList.get(0).getPhoto(), imageOptions, null);
            } else
            {
                // Example: photourl "u?id=1" and photo "a.jpg" give "u?id=1&filename=a.jpg", which
                // getProxyUrl maps to the address actually loaded.
                String lurl = wordArrayList.get(0).photourl;
                String local_filename = wordArrayList.get(0).getPhoto();
                String rurl = lurl+"&filename="+local_filename;
                String url = MyApplication.getProxy().getProxyUrl(rurl);
                x.image().bind(iv, url, imageOptions, null);
            }

            // The player was just created, so isPlaying is false and this block runs whenever the
            // list parsed.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                // audio_0 is preferred, and audio_1 is used only when audio_0 is empty; both
                // getters must return non-null strings, since equals is called on them.
                if (!wordArrayList.get(play_index).getAudio_0().equals("")){
                    try {
                        if (myuser.m_olduser == true) {
                            mediaPlayer.setDataSource("http://media.example/upload/word/mp3/"+wordArrayList.get(play_index).getAudio_0());
                        }
                        else
                        {
                            String lurl = wordArrayList.get(play_index).audio0url;
                            String local_filename = wordArrayList.get(play_index).getAudio_0();
                            String rurl = lurl+"&filename="+local_filename;
                            String url = MyApplication.getProxy().getProxyUrl(rurl);
                            mediaPlayer.setDataSource(url);
                        }
                        // prepareAsync returns at once; the start happens later in onPrepared.
                        mediaPlayer.prepareAsync();
                        // This prepared listener stays on the player, so later prepareAsync calls
                        // from play reuse it and start each word only if if_playing is still true
                        // at that moment; that is how a pause tapped during loading holds the next
                        // word.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            //第一次进入，播放第零套听写单词的第一个
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if (if_playing == true)
                                {
                                    mp.start();
                                }
                            }
                        });

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if (!wordArrayList.get(play_index).getAudio_1().equals("")){
                        try {
                            if (myuser.m_olduser == true) {
                                mediaPlayer.setDataSource("http://media.example/upload/word/mp3/"+wordArrayList.get(play_index).getAudio_1());
                            }
                            else
                            {
                                String lurl = wordArrayList.get(play_index).audio1url;
                                String local_filename = wordArrayList.get(play_index).getAudio_1();
                                String rurl = lurl+"&filename="+local_filename;
                                String url = MyApplication.getProxy().getProxyUrl(rurl);
                                mediaPlayer.setDataSource(url);
                            }
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                //第一次进入，播放第零套听写单词的第一个
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    if (if_playing == true)
                                    {
                                        mp.start();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // With neither audio file the method ends here, before the completion
                        // listener below is attached, so no reading completes and nothing advances
                        // automatically.
                        return ;
                    }
                }


                // Drives the auto-advance: each finished reading schedules one step after time_jg
                // ms. With read_times 2 and three words, the readings run word 0, word 0, word 1,
                // word 1, word 2, word 2, and the step after the last one stops instead of calling
                // play.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Not the last word: after the wait, either count another reading of the
                        // same word or move to the next index with the count reset, then load it.
                        if(play_index<wordArrayList.size()-1) {
                            if (if_playing == true) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because pause, the settings link or
                                        // onDestroy may have cleared the flag during the wait.
                                        if (if_playing==false){return ;}
                                        //考虑到两个时间间隔内，已经停止了
                                        if(now_read_times<read_times-1) {
                                            now_read_times++;
                                        }else {
                                            play_index++;
                                            now_read_times=0;
                                        }
                                        play(mp);
                                    }
                                }, time_jg);
                            }
                        }
                        else if (play_index==wordArrayList.size()-1)
                        {
                            // Last word: repeat it until read_times readings are done, then stop
                            // and give the button the replay label instead of moving past the end.
                            if(if_playing==true)
                            {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (if_playing==false){return ;}
                                        if (now_read_times < read_times - 1) {
                                            now_read_times++;
                                            play(mp);
                                        } else {//此时说明所有单词都播放了read_times
                                            //那么直接把自动播放的按钮设置为播放模式
                                            if_playing = false;
                                            bt1.setText("重放");
                                        }
                                    }
                                }, time_jg);
                            }
                        }
                        else
                        {
                            //此时说明所有单词都播放了read_times
                            //那么直接把自动播放的按钮设置为播放模式
                            if_playing = false;
                            bt1.setText("重放");
                        }
                    }
                });


            }
        } else {
            // Shown when the "words" extra is null or empty; no player is created in that case.
            ToastMaker.showLongToast("数据错误！");
        }


    }
    /**
     * Loads the word at play_index by updating the counter, texts and picture, then resetting the
     * player and preparing the preferred audio, which the prepared listener from onCreate starts.
     * The player and list must both exist. When both audio names are empty nothing is prepared, so
     * no completion follows and the loop stops on this word.
     */
    public void play(MediaPlayer mp)
    {
        //设置进度条
        index_tv.setText((play_index+1)+"/"+wordArrayList.size());
        tv1.setText(wordArrayList.get(play_index).getEn());
        tv2.setText(wordArrayList.get(play_index).getPhonetic());
        tv3.setText(wordArrayList.get(play_index).getZh());
        //新用户通过代理播放
        if (myuser.m_olduser == true) {
            x.image().bind(iv, "http://media.example/upload/word/img/" + wordArrayList.get(play_index).getPhoto(), imageOptions, null);
        } else
        {
            String lurl = wordArrayList.get(play_index).photourl;
            String local_filename = wordArrayList.get(play_index).getPhoto();
            String rurl = lurl+"&filename="+local_filename;
            String url = MyApplication.getProxy().getProxyUrl(rurl);
            x.image().bind(iv, url, imageOptions, null);
        }
        if (!wordArrayList.get(play_index).getAudio_0().equals("")){
            try {
                // reset is needed before setDataSource because the player still holds the previous
                // source.
                mp.reset();
                if (myuser.m_olduser == true) {
                    mp.setDataSource("http://media.example/upload/word/mp3/"+wordArrayList.get(play_index).getAudio_0());
                }
                else
                {
                    String lurl = wordArrayList.get(play_index).audio0url;
                    String local_filename = wordArrayList.get(play_index).getAudio_0();
                    String rurl = lurl+"&filename="+local_filename;
                    String url = MyApplication.getProxy().getProxyUrl(rurl);
                    mp.setDataSource(url);
                }
                mp.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            if (!wordArrayList.get(play_index).getAudio_1().equals("")){
                try {
                    mp.reset();
                    if (myuser.m_olduser == true) {
                        mp.setDataSource("http://media.example/upload/word/mp3/"+wordArrayList.get(play_index).getAudio_1());
                    }
                    else
                    {
                        String lurl = wordArrayList.get(play_index).audio1url;
                        String local_filename = wordArrayList.get(play_index).getAudio_1();
                        String rurl = lurl+"&filename="+local_filename;
                        String url = MyApplication.getProxy().getProxyUrl(rurl);
                        mp.setDataSource(url);
                    }
                    mp.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    protected void setListener() {
        super.setListener();
        //按键的监听事件
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap in the wait between two readings drops the pending advance.
                handler.removeCallbacksAndMessages(null);
                // The button label doubles as state: the replay label means the list finished, so
                // playback starts over from word 0 with a fresh count.
                if ("重放".equals(bt1.getText().toString()))
                {
                    play_index=0;
                    now_read_times=0;
                    // play only starts an asynchronous prepare, so if_playing is already true by
                    // the time onPrepared checks it.
                    play(mediaPlayer);
                    if_playing = true;
                    bt1 .setText("暂停");
                } else
                {
                    // Pausing only clears the flag, so the current reading runs to its end and its
                    // completion then schedules nothing.
                    if (if_playing==true)
                    {
                        if_playing = false;
                        bt1 .setText("播放");
                    }
                    else
                    {
                        if_playing = true;
                        bt1 .setText("暂停");
                        // Resuming reloads the current word from its start and keeps play_index
                        // and now_read_times.
                        play(mediaPlayer);
                    }
                }
            }
        });
        //左ll的点击事件
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        right_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and pauses before opening the settings screen; onResume reads the new
                // values when this screen returns.
                if_playing = false;
                bt1 .setText("播放");
                mediaPlayer.pause();
                Intent intent = new Intent(WordOrderPlayActivity.this, WordRdSettingsActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void initImmersionBar() {
        // Marks the toolbar as the title bar under the immersive status bar and lets the layout
        // adjust for the keyboard.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending advance and clearing the flag keep a reading that is still waiting
        // from loading the next word.
        handler.removeCallbacksAndMessages(null);
        if_playing = false;
        bt1 .setText("播放");
        // Null after an empty "words" extra, since no player was created then.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A reading still under way when the screen returns is paused and the flag cleared, so the
        // user must tap play to go on.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if_playing = false;
            bt1 .setText("播放");
        }
        // The reading count and gap come from saved settings each time the screen returns,
        // overriding the defaults of 2 readings and 2000 ms.
        read_times=SharedUtils.getWordRdCs(WordOrderPlayActivity.this);
        time_jg =SharedUtils.getWordRdJg(WordOrderPlayActivity.this);
        //继续播放的时候当前循环的次数清零
        now_read_times=0;
    }

    /**
     * Initialised with the instance, before onCreate runs, so m_olduser is ready when the URLs are
     * built; it chooses between direct media URLs and proxied ones.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
}
