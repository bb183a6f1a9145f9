/*
 * Plays a lesson's narration audio with timed slide images, and pauses it at timed points to show
 * one of six interactive exercise panels. onCreate requests the slides. imagesHandler turns them
 * into lessonCommonList and requests the exercises. exersHandler splices the exercises into that
 * list by start time, and initDownLoadData caches missing files before init starts playback. While
 * the audio plays, the time updater walks the list to switch slides and to open an exercise just
 * before it starts. The play, continue, arrow and seek-bar controls resume or skip by seeking to
 * an entry's start and hiding the panel named by now_ex_type.
 */
package com.fenvenex.xxyysngt.lesson;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

@ContentView(R.layout.activity_lesson_main_hp)
public class LessonMainHPActivity extends BaseActivity {
    @ViewInject(R.id.fh_tv)
    private TextView fh_tv;
    @ViewInject(R.id.iv)
    ImageView iv;
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    @ViewInject(R.id.play_time)
    private TextView play_time;
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    @ViewInject(R.id.play_ll)
    private RelativeLayout play_ll;
    @ViewInject(R.id.play_iv_e2)
    private ImageView play_iv_e2;
    @ViewInject(R.id.play_iv_e4)
    private ImageView play_iv_e4;
    /**
     * Options shared by every image bind in this activity: images are stretched with FIT_XY, and
     * the launcher icon is shown when a load fails.
     */
    ImageOptions imageOptions;
    /**
     * Parsed from the "lesson" extra. Its id is sent with both the slide request and the exercise
     * request, and its audio fields locate the narration file.
     */
    private Lesson lesson;
    /**
     * The playback timeline. It holds slide entries (ex_type "image") built by imagesHandler, with
     * exercise entries (ex_type "ex") spliced in by exersHandler, ordered by time_start in
     * seconds. now_playing_index points into it.
     */
    private List<LessonCommon> lessonCommonList;
    /**
     * Options of the current type 1 or type 4 exercise; each of those initializers replaces the
     * list.
     */
    private ArrayList<DataObj> dataObjs;
    private ListViewAdapter1 listViewAdpater1;
    private ListViewAdapter4 listViewAdpater4;
    /**
     * Set once a type 1 option is tapped. It blocks further taps and makes ListViewAdapter1 draw
     * the marks. initExercise1 resets it for each new exercise.
     */
    private Boolean if_submitted1=false;
    /**
     * The stored book, read only for its sale price in cents when the purchase dialog is built.
     */
    private Book classBook;
    /**
     * Start position in milliseconds from the "nowstime" extra, -1 when absent. init seeks there
     * only when the value is above 0.
     */
    private int nowstime = -1;
    /**
     * Whether the type 5 or type 6 drag exercise has been graded. Once true, the adapters render
     * filled words with right and wrong marks. The reset buttons and the initializers clear them.
     */
    private boolean if_submitted_e5 = false, if_submitted_e6 = false;

    /**
     * Reads the extras and starts the loading chain. Nothing plays until the slide request, the
     * exercise request and the downloads have all finished and init runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageOptions = new ImageOptions.Builder()
                //设置缩放模式
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                //设置加载失败后的图片
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        //传参数
        Intent intent1 = getIntent();
        // The starting intent must carry extras, including the lesson as a JSON string.
        Bundle bundle = intent1.getExtras();
        String lesson_info = bundle.getString("lesson");
        nowstime = bundle.getInt("nowstime", -1);
        // The book is stored as JSON in shared preferences; only its sale price is read later.
        classBook = JSON.parseObject(SharedUtils.getBook(this), Book.class);

        // With a missing or empty lesson, no request is sent, so the activity shows only the error
        // toast and stays empty.
        if (lesson_info != null && !lesson_info.equals("")) {
            lesson = JSON.parseObject(lesson_info, Lesson.class);
            // m_olduser picks one of two data routes used throughout the file. The old route
            // replies with messages 6 and 7 carrying parsed lists and full URLs. The other route
            // replies with 157 and 158 carrying JSON arrays of file names that are fetched through
            // the proxy.
            if(myuser.m_olduser){
                AsyncHttpPost.getInstance(imagesHandler).audio_image(SharedUtils.getUserId(LessonMainHPActivity.this), lesson.getId());
            }else{
                AsyncHttpPost.getInstance(imagesHandler).gh_slide( lesson.getId());
            }

        } else {
            ToastMaker.showLongToast("数据错误！");
        }
    }

    /**
     * The narration player. It is created in init, so it stays null until loading ends, which is
     * why play_iv and right_iv check it.
     */
    private Player player1;
    /**
     * Index in lessonCommonList of the entry at the current position. The time updater, the arrow
     * buttons and the resume seek all read and write it.
     */
    private int now_playing_index = 0;

    /**
     * Last step of the loading chain, reached from initDownLoadData, from downloadFile's final
     * callback or from downloadFile2. It closes the wait dialog, builds the player, shows the
     * first slide and starts the audio, then registers the time updater that drives slides and
     * exercises.
     */
    private void init() {
        // Downloads can complete after the activity has been destroyed; returning here keeps the
        // callbacks from touching dead views.
        if (isDestroyed()) {
            return;
        }
        // dialog is the wait dialog opened by initDownLoadData, so init relies on that method
        // having run first.
        dialog.dismiss();
        //初始化播放器
        if_now_exercise = false;
        player1 = new Player();
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        player1.setSkbProgress(seekBar);
        player1.setTimeView(play_time);
        // When the narration ends only the play icon is reset; the player stays at the end of the
        // track.
        player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play_iv.setImageResource(R.mipmap.role_play0);
            }
        });

        // The old route stores each image under the files directory by the part of its URL after
        // "unit_audio_image/". The other route stores it in the cache path as book id + "_" + file
        // name. A missing local copy falls back to the network.
        if(myuser.m_olduser){
            File file = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(0).getPhoto().split("unit_audio_image/")[1]);
            if (file.exists()) {
                x.image().bind(iv, file.getPath(), imageOptions, null);
            } else {
                x.image().bind(iv, lessonCommonList.get(0).getPhoto(), imageOptions, null);
            }
        }
        else{
            File file=new File(MyApplication.m_cachepath+myuser.m_CurBookid+"_"+lessonCommonList.get(0).getPhoto());
            if (file.exists()){
                x.image().bind(iv, file.getPath(), imageOptions, null);
            } else {
                // With no cached copy on the proxy route, the URL is photourl with the file name
                // added as a filename parameter, passed through the local proxy.
                String imgurl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(0).photourl+"&filename="+lessonCommonList.get(0).getPhoto());
                x.image().bind(iv, imgurl, imageOptions, null);
            }
        }


        // Called with the current position and the total length in milliseconds. In order, it may
        // show the purchase offer, then picks the timeline entry for the position, updates the
        // slide, and opens the next exercise when that exercise starts within one second.
        player1.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int time, int totaltime) {
                // The offer appears at most once per activity, because of if_show_zf. It needs a
                // position past 180000 ms (three minutes), a stored book status other than "1",
                // and m_checkstatus false. Playback is paused before the dialog opens.
                if (time>180000&&!SharedUtils.getBookStatus(LessonMainHPActivity.this).equals("1")&&!if_show_zf&&!myuser.m_checkstatus){
                    if (player1.mediaPlayer.isPlaying()) {
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                    }
                    // The price is stored in cents and is printed with two decimals. "1990" gives
                    // 19 + "." + "90" = "19.90", and "905" gives 9 + "." + "0" + "5" = "9.05". The
                    // sale price must parse as an integer.
                    BaseDialog2.getDialog(LessonMainHPActivity.this,"","您可以继续体验本免费单元","或 使用本册书所有课程内容，只需支付",Integer.parseInt(classBook.getSale_price()) / 100 + "." + (Integer.parseInt(classBook.getSale_price()) % 100 < 10 ? "0" : "") + Integer.parseInt(classBook.getSale_price()) % 100,null,"前往支付", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialo, int which) {
                            Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                            startActivity(intent);
                        }
                    },"继续体验", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialo, int which) {
                            dialo.dismiss();
                        }
                    }).show();
                    if_show_zf=true;
                }

                // A linear scan on every tick. For each entry but the last, the position must lie
                // strictly between that entry's start and the next entry's start, in seconds times
                // 1000. Example: starts 0, 12.5 and 20 with time 15000 select index 1.
                for (int i = 0; i < lessonCommonList.size(); i++) {
                    if (i < lessonCommonList.size() - 1) {
                        if (time > Double.parseDouble(lessonCommonList.get( i).getTime_start()) * 1000 && time < Double.parseDouble(lessonCommonList.get(i + 1).getTime_start()) * 1000) {
                            now_playing_index = i;
                            // Only slide entries change the image; while the current entry is an
                            // exercise, the last slide stays on screen.
                            if (lessonCommonList.get(i).getEx_type().equals("image")) {
                               if (myuser.m_olduser){
                                   File file = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_audio_image/")[1]);
                                   if (file.exists()) {
                                       x.image().bind(iv, file.getPath(), imageOptions, null);
                                   } else {
                                       x.image().bind(iv, lessonCommonList.get(i).getPhoto(), imageOptions, null);
                                   }
                               }else{
                                   File file=new File(MyApplication.m_cachepath+myuser.m_CurBookid+"_"+lessonCommonList.get(i).getPhoto());
                                   if (file.exists()){
                                       x.image().bind(iv, file.getPath(), imageOptions, null);
                                   } else {
                                       String imgurl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl+"&filename="+lessonCommonList.get(i).getPhoto());
                                       x.image().bind(iv, imgurl, imageOptions, null);
                                   }
                               }
                                // While an exercise is pending or open, play_ll stays hidden even
                                // though the slide under it may change.
                                if (!if_now_exercise)
                                    play_ll.setVisibility(View.VISIBLE);
                            }
                            // Opens the next entry when it is an exercise less than one second
                            // ahead. Example: next start 20 with time 19200 gives 20000 - 19200 =
                            // 800 < 1000. Setting if_now_exercise stops later ticks in the same
                            // window from opening it again.
                            if (!if_now_exercise && Double.parseDouble(lessonCommonList.get(i + 1).getTime_start()) * 1000 - time < 1000 && lessonCommonList.get(i + 1).getEx_type().equals("ex")) {
                                if_now_exercise = true;
                                // now_playing_index now points at the exercise entry i + 1, which
                                // the resume seek in play_iv and continue_bt reads.
                                now_playing_index++;
                                //暂停播放
                                player1.mediaPlayer.pause();
                                // The loop index is copied into a final local so the delayed
                                // runnable can reach the exercise entry.
                                final int finalI = i;
                                play_iv.setImageResource(R.mipmap.role_play0);
                                img_play_rl.setVisibility(View.GONE);
                                img_play_ll.setVisibility(View.GONE);
                                lxll_iv.setVisibility(View.VISIBLE);
                                // For 1.5 s only lxll_iv is shown. The runnable then hides it and
                                // shows the exercise panel picked by type, on the thread that
                                // created this Handler.
                                new Handler().postDelayed(new Runnable() { // 开始倒计时
                                    @Override
                                    public void run() {

                                        play_ll.setVisibility(View.GONE);
                                        img_play_rl.setVisibility(View.VISIBLE);
                                        img_play_ll.setVisibility(View.VISIBLE);
                                        lxll_iv.setVisibility(View.GONE);

                                        LessonCommon exercise = lessonCommonList.get(finalI + 1);
                                        // now_ex_type records which panel is open so the resume
                                        // paths know which one to hide. A type outside "1" to "6"
                                        // opens no panel but still shows continue_rl.
                                        now_ex_type = exercise.getType();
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
                                        continue_rl.setVisibility(View.VISIBLE);
                                    }
                                }, 1500);
                            }
                        }
                    } else {
                        // The last entry has no successor, so it becomes current once the position
                        // passes its start. No exercise is opened from this branch.
                        if (time > Double.parseDouble(lessonCommonList.get(i).getTime_start()) * 1000) {
                            now_playing_index = i;
                            if (lessonCommonList.get(i).getEx_type().equals("image")) {
                                if (myuser.m_olduser){
                                    File file = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_audio_image/")[1]);
                                    if (file.exists()) {
                                        x.image().bind(iv, file.getPath(), imageOptions, null);
                                    } else {
                                        x.image().bind(iv, lessonCommonList.get(i).getPhoto(), imageOptions, null);
                                    }
                                } else{
                                    File file=new File(MyApplication.m_cachepath+myuser.m_CurBookid+"_"+lessonCommonList.get(i).getPhoto());
                                    if (file.exists()){
                                        x.image().bind(iv, file.getPath(), imageOptions, null);
                                    } else {
                                        String imgurl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl+"&filename="+lessonCommonList.get(i).getPhoto());
                                        x.image().bind(iv, imgurl, imageOptions, null);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        });

        // The narration audio uses the same two storage schemes as the images. The old route keys
        // the file by the part of the URL after "upload/unit_audio/", and the other route by book
        // id + "_" + audio name in the cache path. A missing file falls back to the URL or the
        // proxy.
        if(myuser.m_olduser){
            File file = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
            if (file.exists()) {
                player1.playUrl(file.getPath());
            } else {
                player1.playUrl(lesson.getAudio());
            }
        }else{
            File file=new File(MyApplication.m_cachepath+myuser.m_CurBookid+"_"+lesson.getAudio());
            if (file.exists()){
                player1.playUrl(file.getPath());
            }else{
                String audio_url = MyApplication.getProxy().getProxyUrl(lesson.audiourl+"&filename="+lesson.getAudio());
                player1.playUrl(audio_url);
            }
        }

        play_iv.setImageResource(R.mipmap.icon_play);
        // A saved position from the intent resumes playback there and starts the player if it is
        // not already playing.
        if (nowstime > 0) {
            player1.mediaPlayer.seekTo(nowstime);
            play_iv.setImageResource(R.mipmap.icon_play);
            if (!player1.mediaPlayer.isPlaying())
                player1.mediaPlayer.start();
        }

    }

    /**
     * undownloads gets one entry for each image download started, and nowdownloads one for each
     * download that reports back. Equal sizes mean every image is done.
     */
    private ArrayList<String> undownloads;
    private ArrayList<String> nowdownloads;

    /**
     * Opens the wait dialog that init dismisses, then starts a download for every missing slide
     * image. If none are missing it goes straight to the audio check. Otherwise downloadFile's
     * onSuccess continues the chain; onError counts a failed image as done too (it then loads from
     * its URL).
     */
    private void initDownLoadData() {
        if (isDestroyed()) {
            return;
        }
        // dialog is a field of the base activity. init dismisses it, so it must exist before any
        // download callback can call init.
        dialog = showWaitDialog("数据加载中...", false, null);
        undownloads = new ArrayList<String>();
        nowdownloads = new ArrayList<String>();
        // imgpaths and imgfiles are parallel lists filled together by imagesHandler: the source to
        // fetch and the local file name.
        for (int a = 0; a < imgpaths.size(); a++) {
            if(myuser.m_olduser){
                File file = new File(getApplicationContext().getFilesDir() + imgfiles.get(a));
                if (!file.exists()) {
                    undownloads.add(imgpaths.get(a));
                    downloadFile(imgpaths.get(a), getApplicationContext().getFilesDir() + imgfiles.get(a));
                }
            }else{
                String localpath=MyApplication.m_cachepath+myuser.m_CurBookid+"_"+imgfiles.get(a);
                File file1=new File(localpath);
                if (!file1.exists()){
                    undownloads.add(imgfiles.get(a));
                    downloadFile(imgpaths.get(a), localpath);
                }
            }
        }
        // With no image downloads started, no onSuccess callback would arrive to continue the
        // chain, so the audio check runs here instead.
        if (undownloads.size() == 0) {
            if(myuser.m_olduser){
                File files = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
                if (files.exists()) {
                    init();
                } else {
                    // The audio is fetched first. downloadFile2 then calls init on success or error.
                    downloadFile2(lesson.getAudio(), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
                }
            }else{
                String localpath=MyApplication.m_cachepath+myuser.m_CurBookid+"_"+lesson.getAudio();
                File file1=new File(localpath);
                if (file1.exists()){
                    init();
                }else{
                    // The proxy route downloads the audio from audiourl. The old route passes the
                    // audio field itself as the URL.
                    downloadFile2(lesson.audiourl, localpath);
                }
            }

        }
    }

    /**
     * Receives the slide list on the main thread. Message 6 carries LessonImage objects, and 157
     * carries a JSON array of rows [id, time_start, photo, photourl]. Either way it rebuilds
     * lessonCommonList, imgpaths and imgfiles, then requests the exercises, whose reply continues
     * in exersHandler. Any other what value only shows an error toast.
     */
    Handler imagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what== 6) {
                lessonImageList = (ArrayList<LessonImage>) msg.obj;
                // A null or empty slide list ends the chain here, with no exercise request, no
                // downloads and no playback.
                if (lessonImageList != null && lessonImageList.size() > 0) {
                    lessonCommonList = new ArrayList<LessonCommon>();
                    imgpaths = new ArrayList<String>();
                    imgfiles = new ArrayList<String>();
                    for (int a = 0; a < lessonImageList.size(); a++) {
                        LessonImage lessonImage = lessonImageList.get(a);
                        LessonCommon lessonCommon = new LessonCommon();
                        lessonCommon.setEx_type("image");
                        lessonCommon.setLesson_id(lessonImage.getLesson_id());
                        lessonCommon.setPhoto(lessonImage.getPhoto());
                        // On the old route imgpaths holds the full URL and imgfiles the part after
                        // "unit_audio_image/". That marker must be present, because index 1 of the
                        // split is read.
                        imgpaths.add(lessonImage.getPhoto());
                        imgfiles.add(lessonImage.getPhoto().split("unit_audio_image/")[1]);
                        lessonCommon.setTime_start(lessonImage.getTime_start());
                        lessonCommon.setTime_end(lessonImage.getTime_end());
                        lessonCommon.setId(lessonImage.getId());
                        lessonCommonList.add(lessonCommon);
                    }

                    AsyncHttpPost.getInstance(exersHandler).audio_exercise(SharedUtils.getUserId(LessonMainHPActivity.this), lesson.getId());
                }
            }else if (msg.what== 157){
                JSONArray jsonArray = (JSONArray) msg.obj;
                if (jsonArray != null) {
                    lessonImageList = new ArrayList<LessonImage>();
                    for (int a = 0; a < jsonArray.length(); a++) {
                        LessonImage lessonImage = new LessonImage();
                        // Each row is positional, and a missing cell falls back to 0 or "".
                        // time_end is fixed to "0" because the timeline uses only start times.
                        JSONArray itemarray = jsonArray.optJSONArray(a);
                        int ids = itemarray.optInt(0, 0);
                        String time_start = itemarray.optString(1, "");
                        String photo = itemarray.optString(2, "");
                        String photourl = itemarray.optString(3, "");
                        lessonImage.setId(String.valueOf(ids));
                        lessonImage.setLesson_id(lesson.getId());
                        lessonImage.setTime_start(time_start);
                        lessonImage.setTime_end("0");
                        lessonImage.setPhoto(photo);
                        lessonImage.photourl=photourl;
                        lessonImageList.add(lessonImage);
                    }

                    if (lessonImageList.size() > 0) {
                        lessonCommonList = new ArrayList<LessonCommon>();
                        imgpaths = new ArrayList<String>();
                        imgfiles = new ArrayList<String>();
                        for (int a = 0; a < lessonImageList.size(); a++) {
                            LessonImage lessonImage = lessonImageList.get(a);
                            LessonCommon lessonCommon = new LessonCommon();
                            lessonCommon.setEx_type("image");
                            lessonCommon.setLesson_id(lessonImage.getLesson_id());
                            lessonCommon.setPhoto(lessonImage.getPhoto());
                            lessonCommon.photourl=lessonImage.photourl;
                            // On this route imgpaths holds the proxy source URL and imgfiles the
                            // bare file name, which is also the getPhoto value stored on the
                            // entry.
                            imgpaths.add(lessonImage.photourl);
                            imgfiles.add(lessonImage.getPhoto());
                            lessonCommon.setTime_start(lessonImage.getTime_start());
                            lessonCommon.setTime_end(lessonImage.getTime_end());
                            lessonCommon.setId(lessonImage.getId());
                            lessonCommonList.add(lessonCommon);
                        }

                        AsyncHttpPost.getInstance(exersHandler).gh_slideexer(lesson.getId());
                    }else{
                        // An empty array shows a toast and stops the chain before the exercises or
                        // the downloads.
                        ToastMaker.showShortToast("数据整理中...");
                    }
                }

            }
            else {
                ToastMaker.showShortToast("获取课程PPT信息出错！");
            }
        }
    };

    /**
     * Exercises from the latest reply, kept before and after they are spliced into
     * lessonCommonList.
     */
    List<LessonExercise> lessonExerciseList;
    /**
     * Receives the exercises and inserts each one into lessonCommonList, then starts the downloads
     * through initDownLoadData. Message 7 carries parsed objects, and 158 carries a JSON array of
     * positional rows.
     */
    Handler exersHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what== 7) {
                lessonExerciseList = (ArrayList<LessonExercise>) msg.obj;


                if (lessonExerciseList != null && lessonCommonList.size() > 0) {
                    for (int a = 0; a < lessonExerciseList.size(); a++) {
                        for (int b = 0; b < lessonCommonList.size(); b++) {
                            if (b > 0) {
                                // An exercise goes in at position b when the previous start <
                                // exercise start <= start of entry b. Example: slides at 0, 10 and
                                // 20 with an exercise at 15 match at b = 2 (10 < 15 <= 20), giving
                                // 0, 10, 15, 20. On the next b the exercise is the previous entry,
                                // and 15 < 15 is false, so it is not inserted twice. An exercise
                                // at or before the first start matches no b and is not inserted.
                                if (b < lessonCommonList.size() - 1 || Double.parseDouble(lessonExerciseList.get(a).getTime_start()) <= Double.parseDouble(lessonCommonList.get(b).getTime_start())) {
                                    if (Double.parseDouble(lessonExerciseList.get(a).getTime_start()) <= Double.parseDouble(lessonCommonList.get(b).getTime_start()) && Double.parseDouble(lessonCommonList.get(b - 1).getTime_start()) < Double.parseDouble(lessonExerciseList.get(a).getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(lessonExerciseList.get(a).getId());
                                        lessonCommon.setLesson_id(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setPhoto(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setTime_start(lessonExerciseList.get(a).getTime_start());
                                        lessonCommon.setTime_end(lessonExerciseList.get(a).getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(lessonExerciseList.get(a).getQuestion());
                                        lessonCommon.setItems(lessonExerciseList.get(a).getItems());
                                        lessonCommon.setMedia(lessonExerciseList.get(a).getMedia());
                                        lessonCommon.setType(lessonExerciseList.get(a).getType());
                                        lessonCommon.setAnswer(lessonExerciseList.get(a).getAnswer());
                                        lessonCommon.setPrompt(lessonExerciseList.get(a).getPrompt());
                                        lessonCommon.setNote(lessonExerciseList.get(a).getNote());
                                        lessonCommonList.add(b, lessonCommon);
                                    }
                                } else if (b == lessonCommonList.size() - 1) {
                                    if (Double.parseDouble(lessonExerciseList.get(a).getTime_start()) > Double.parseDouble(lessonCommonList.get(b).getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(lessonExerciseList.get(a).getId());
                                        lessonCommon.setLesson_id(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setPhoto(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setTime_start(lessonExerciseList.get(a).getTime_start());
                                        lessonCommon.setTime_end(lessonExerciseList.get(a).getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(lessonExerciseList.get(a).getQuestion());
                                        lessonCommon.setItems(lessonExerciseList.get(a).getItems());
                                        lessonCommon.setMedia(lessonExerciseList.get(a).getMedia());
                                        lessonCommon.setType(lessonExerciseList.get(a).getType());
                                        lessonCommon.setAnswer(lessonExerciseList.get(a).getAnswer());
                                        lessonCommon.setPrompt(lessonExerciseList.get(a).getPrompt());
                                        lessonCommon.setNote(lessonExerciseList.get(a).getNote());
                                        lessonCommonList.add(lessonCommon);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs even when the list is null, so downloads and playback still go ahead with
                // slides only.
                initDownLoadData();

            }else if (msg.what== 158){
                // Row cells by index: 0 id, 1 time_start, 2 type, 3 question, 4 items, 5 item
                // URLs, 6 answer, 7 media, 8 media URL, 10 note and 11 prompt.
                JSONArray jsonArray = (JSONArray) msg.obj;
                if (jsonArray != null) {
                    lessonExerciseList = new ArrayList<LessonExercise>();
                    for (int a = 0; a < jsonArray.length(); a++) {
                        LessonExercise lessonExercise = new LessonExercise();
                        JSONArray itemarray = jsonArray.optJSONArray(a);
                        int id = itemarray.optInt(0, 0);
                        String time_start = itemarray.optString(1, "");
                        int type = itemarray.optInt(2, 0);
                        String question=itemarray.optString(3,"");
                        String items=itemarray.optString(4,"");
                        String itemurls=itemarray.optString(5,"");
                        String answer=itemarray.optString(6,"");
                        String media=itemarray.optString(7,"");
                        String mediaurl=itemarray.optString(8,"");
                        itemarray.optString(9,"");
                        String note=itemarray.optString(10,"");
                        String prompt=itemarray.optString(11,"");

                        if (type==4){
                            // Type 4 turns red font tags into "@" and "$" markers, so items `a
                            // <font color="red">b</font>` becomes "a @b$". The note is appended to
                            // the question after "^", with &nbsp; written as "#".
                            items=items.replace("<font color=\"red\">","@").replace("</font>","$");
                            question+="^"+note.replace("<font color=\"red\">","@").replace("</font>","$").replace("&nbsp;","#");
                        }else if (type==5){
                            // Type 5 items arrive joined by "##" and are rejoined with "\r\n", so
                            // "He ___##She ___" becomes two lines that initExercise5 splits on
                            // this route.
                            items=items.replace("##","\r\n");
                        }

                        lessonExercise.setId(String.valueOf(id));
                        lessonExercise.setLesson_id(lesson.getId());
                        lessonExercise.setTime_start(time_start);
                        lessonExercise.setTime_end("0");
                        lessonExercise.setType(String.valueOf(type));
                        lessonExercise.setQuestion(question);
                        lessonExercise.setItems(items);
                        lessonExercise.setAnswer(answer);
                        lessonExercise.setMedia(media);
                        lessonExercise.setPrompt(prompt);
                        lessonExercise.setNote(note);
                        lessonExercise.mediaurl=mediaurl;
                        lessonExercise.itemurls=itemurls;
                        lessonExerciseList.add(lessonExercise);
                    }

                    // The same splice as for message 7, and it also copies mediaurl and itemurl so
                    // that the proxy route can build media and item image URLs later.
                    if (lessonExerciseList.size() > 0) {
                        for (int a = 0; a < lessonExerciseList.size(); a++) {
                            for (int b = 1; b < lessonCommonList.size(); b++) {
                                if (b < lessonCommonList.size() - 1 || Double.parseDouble(lessonExerciseList.get(a).getTime_start()) <= Double.parseDouble(lessonCommonList.get(b).getTime_start())) {
                                    if (Double.parseDouble(lessonExerciseList.get(a).getTime_start()) <= Double.parseDouble(lessonCommonList.get(b).getTime_start()) && Double.parseDouble(lessonCommonList.get(b - 1).getTime_start()) < Double.parseDouble(lessonExerciseList.get(a).getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(lessonExerciseList.get(a).getId());
                                        lessonCommon.setLesson_id(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setPhoto(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setTime_start(lessonExerciseList.get(a).getTime_start());
                                        lessonCommon.setTime_end(lessonExerciseList.get(a).getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(lessonExerciseList.get(a).getQuestion());
                                        lessonCommon.setItems(lessonExerciseList.get(a).getItems());
                                        lessonCommon.setMedia(lessonExerciseList.get(a).getMedia());
                                        lessonCommon.mediaurl=lessonExerciseList.get(a).mediaurl;
                                        lessonCommon.setType(lessonExerciseList.get(a).getType());
                                        lessonCommon.setAnswer(lessonExerciseList.get(a).getAnswer());
                                        lessonCommon.setPrompt(lessonExerciseList.get(a).getPrompt());
                                        lessonCommon.setNote(lessonExerciseList.get(a).getNote());
                                        lessonCommon.itemurl=lessonExerciseList.get(a).itemurls;
                                        lessonCommonList.add(b, lessonCommon);
                                    }
                                } else if (b == lessonCommonList.size() - 1) {
                                    if (Double.parseDouble(lessonExerciseList.get(a).getTime_start()) > Double.parseDouble(lessonCommonList.get(b).getTime_start())) {
                                        LessonCommon lessonCommon = new LessonCommon();
                                        lessonCommon.setId(lessonExerciseList.get(a).getId());
                                        lessonCommon.setLesson_id(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setPhoto(lessonExerciseList.get(a).getLesson_id());
                                        lessonCommon.setTime_start(lessonExerciseList.get(a).getTime_start());
                                        lessonCommon.setTime_end(lessonExerciseList.get(a).getTime_end());
                                        lessonCommon.setEx_type("ex");
                                        lessonCommon.setQuestion(lessonExerciseList.get(a).getQuestion());
                                        lessonCommon.setItems(lessonExerciseList.get(a).getItems());
                                        lessonCommon.setMedia(lessonExerciseList.get(a).getMedia());
                                        lessonCommon.mediaurl=lessonExerciseList.get(a).mediaurl;
                                        lessonCommon.setType(lessonExerciseList.get(a).getType());
                                        lessonCommon.setAnswer(lessonExerciseList.get(a).getAnswer());
                                        lessonCommon.setPrompt(lessonExerciseList.get(a).getPrompt());
                                        lessonCommon.setNote(lessonExerciseList.get(a).getNote());
                                        lessonCommon.itemurl=lessonExerciseList.get(a).itemurls;
                                        lessonCommonList.add(lessonCommon);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // This call is outside the null check, so a null or empty array still continues to
                // the downloads with slides only.
                initDownLoadData();
            }
            else {
                ToastMaker.showShortToast("获取习题信息出错！");
            }
        }
    };

    /**
     * Set once the purchase dialog has been shown, so it appears at most once per activity
     * instance.
     */
    private boolean if_show_zf=false;
    /**
     * True while an exercise is pending or open and the audio is paused for it. It stops the time
     * updater from reopening the exercise and tells the resume paths to seek just past the
     * exercise start.
     */
    private boolean if_now_exercise = false;
    private List<String> imgpaths;
    private List<String> imgfiles;
    private List<LessonImage> lessonImageList;
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);
    /**
     * Saves url to filePath and counts the result toward the image total; the callback that brings
     * the count level runs the audio check. xUtils delivers callbacks on the main thread, which
     * stays busy in initDownLoadData's loop until every undownloads entry has been added, so the
     * size comparison sees the full total.
     */
    private void downloadFile(String url, String filePath) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(filePath);
        Log.e("setSaveFilePath", "onSuccess==" + filePath);
        params.setCancelFast(true);
        // Auto-rename is off so the file keeps the exact target name that the later exists()
        // checks look for. Auto-resume lets a partly written file be continued rather than
        // restarted.
        params.setAutoRename(false);
        params.setAutoResume(true);//设置是否在下载是自动断点续传
        // All downloads share one three-thread executor, so its threads are reused.
        params.setExecutor(DOWNLOAD_EXECUTOR);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onCancelled(Callback.CancelledException arg0) {

            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                Log.e("TAG", "onError==" + arg0.getMessage());
                onSuccess(new File(filePath));
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(File result) {
                // The path is recorded only so the count can be compared with undownloads.
                nowdownloads.add(result.getPath());
                Log.e("TAG", "onSuccess==" + result.toString());
                if (nowdownloads.size() == undownloads.size()) {
                    if(myuser.m_olduser){
                        File files = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
                        if (files.exists()) {
                            init();
                        } else {
                            downloadFile2(lesson.getAudio(), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_audio/")[1]);
                        }
                    }else{
                        String localpath=MyApplication.m_cachepath+myuser.m_CurBookid+"_"+lesson.getAudio();
                        File file1=new File(localpath);
                        if (file1.exists()){
                            init();
                        }else{
                            downloadFile2(lesson.audiourl, localpath);
                        }
                    }
                }
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long arg0, long arg1, boolean arg2) {

            }
        });
    }

    /**
     * Downloads the lesson audio and then calls init. On an error init streams the audio from its
     * URL.
     */
    private void downloadFile2(String url, String filePath) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(filePath);
        Log.e("setSaveFilePath", "onSuccess==" + filePath);
        params.setCancelFast(true);
        params.setAutoRename(false);
        params.setAutoResume(true);//设置是否在下载是自动断点续传
        params.setExecutor(DOWNLOAD_EXECUTOR);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onCancelled(Callback.CancelledException arg0) {

            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                Log.e("TAG", "onError==" + arg0.getMessage());
                init();
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(File result) {
                init();
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long arg0, long arg1, boolean arg2) {

            }
        });
    }

    @ViewInject(R.id.tv1_e1)
    private TextView tv1_e1;
    @ViewInject(R.id.tv2_e1)
    private TextView tv2_e1;
    @ViewInject(R.id.tv2_e2)
    private TextView tv2_e2;
    @ViewInject(R.id.tv3_e2)
    private TextView tv3_e2;
    @ViewInject(R.id.tv1_e4)
    private TextView tv1_e4;
    @ViewInject(R.id.tv2_e4)
    private TextView tv2_e4;

    @ViewInject(R.id.listview_e1)
    private ListViewForScrollView listview_e1;

    @ViewInject(R.id.listview_e4)
    private ListViewForScrollView listview_e4;

    @ViewInject(R.id.gridView_e2)
    private GridView gridView2;

    @ViewInject(R.id.word_ts_bt_e3)
    private Button word_ts_bt_e3;

    @ViewInject(R.id.iv_e1)
    private ImageView iv_e1;
    @ViewInject(R.id.iv2_e1)
    private ImageView iv2_e1;
    @ViewInject(R.id.tish_tv_e3)
    private TextView tish_tv_e3;

    @ViewInject(R.id.left_iv)
    private ImageView left_iv;
    @ViewInject(R.id.right_iv)
    private ImageView right_iv;
    @ViewInject(R.id.continue_bt)
    private Button continue_bt;
    @ViewInject(R.id.img_play_rl)
    private RelativeLayout img_play_rl;

    @ViewInject(R.id.img_play_ll)
    private LinearLayout img_play_ll;

    @ViewInject(R.id.continue_rl)
    private RelativeLayout continue_rl;
    @ViewInject(R.id.lxll_iv)
    private ImageView lxll_iv;

    /**
     * Picture-choice exercise. The question is "sentence^translation", and a "___" gap becomes
     * "_?_", which a tap later replaces with the answer word. The answer is "index^word":
     * "2^apple" makes the third picture right and fills the gap with apple.
     */
    public void initExercise2(LessonCommon exercise) {
        nowexercise = exercise;
        note_ll2.setVisibility(View.GONE);
        tv3_e2.setVisibility(View.GONE);
        iv_ll_e2.setVisibility(View.GONE);
        // These are reset before parsing, so an exercise without an answer keeps index -1, which
        // no grid position matches.
        answer_index_e2 = -1;
        answer_word_e2 = "";
        user_answer_e2 = -1;
        String [] qes_s=exercise.getQuestion().split("\\^");

        exercise.setQuestion_en(qes_s[0]);
        if (exercise.getQuestion_en().contains("___")){
            exercise.setQuestion_en(exercise.getQuestion_en().replace("___","_?_"));
        }
        if (qes_s.length>=2)
            exercise.setQuestion_zh(qes_s[1]);

        // A non-empty answer must have the form "index^word", with an integer index before the
        // caret.
        if (exercise.getAnswer()!=null&&!exercise.getAnswer().equals("")){
            answer_index_e2=Integer.parseInt(exercise.getAnswer().split("\\^")[0]);
            answer_word_e2=exercise.getAnswer().split("\\^")[1];
        }

        // The translation line tv3_e2 is filled now but stays hidden until a picture is tapped.
        tv2_e2.setText(exercise.getQuestion_en());
        if (exercise.getQuestion_zh() != null)
            tv3_e2.setText(exercise.getQuestion_zh());
        if(exercise.getMedia()!=null&&!exercise.getMedia().equals(""))
            iv_ll_e2.setVisibility(View.VISIBLE);

        ArrayList<String> dataset = new ArrayList<>();
        ArrayList<String> dataurl = new ArrayList<>();

        // The itemurl lines pair by position with the item names; GridImgAdapter reads them only
        // on the proxy route.
        if (!TextUtils.isEmpty(exercise.itemurl))
            Collections.addAll(dataurl, exercise.itemurl.split("\r\n"));

        // Old-route items are split on "\n" and the other route's on "\r\n". Types 1, 4 and 5 use
        // the same rule.
        if (!TextUtils.isEmpty(exercise.getItems()))
            Collections.addAll(dataset, myuser.m_olduser ? exercise.getItems().split("\n") : exercise.getItems().split("\r\n"));

        GridImgAdapter item4Adapter = new GridImgAdapter(LessonMainHPActivity.this, dataset,dataurl);
        gridView2.setAdapter(item4Adapter);

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv2.setText(exercise.getPrompt());
            prompt_ll2.setVisibility(View.VISIBLE);
        } else {
            prompt_ll2.setVisibility(View.GONE);
        }

        // The note text is set now, but note_ll2 stays hidden until an answer is given.
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv2.setText(exercise.getNote());
        }
    }

    @ViewInject(R.id.iv_ll_e2)
    private LinearLayout iv_ll_e2;

    @ViewInject(R.id.iv_ll_e4)
    private LinearLayout iv_ll_e4;

    @ViewInject(R.id.iv_ll_e1)
    private LinearLayout iv_ll_e1;

    @Override
    protected void initView() {
        super.initView();
    }

    /**
     * Type of the last exercise opened, "0" before any. The resume paths hide only the panel for
     * this type.
     */
    private String now_ex_type = "0";
    /**
     * Registers every click handler once. The handlers read shared fields such as nowexercise,
     * now_playing_index and now_ex_type, so they act on whichever exercise was opened last.
     */
    @Override
    protected void setListener() {
        super.setListener();

        fh_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Swaps the small image for iv2_e1 and binds the exercise media image into it again;
        // tapping iv2_e1 switches back.
        iv_e1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                iv2_e1.setVisibility(View.VISIBLE);

                if(myuser.m_olduser){
                    x.image().bind(iv2_e1, "http://lessons.example/upload/unit_audio_exercise/mp3/" + nowexercise.getMedia(), imageOptions, null);
                }else{
                    String url=MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                    x.image().bind(iv2_e1, url, imageOptions, null);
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

        // Toggles the narration. Resuming happens only once the player position is above 1 ms, so
        // a tap before playback has moved does nothing. Resuming also hides the open panel and
        // clears if_now_exercise.
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player1 == null) return;
                if (!player1.mediaPlayer.isPlaying()) {

                    if (player1.mediaPlayer.getCurrentPosition() > 1) {

                        if (if_now_exercise) {
                            // 10 ms is added to the start, so "12.5" seeks to 12510 ms. That is
                            // just past the exercise start, so the 1000
                            // ms trigger window before it is already behind and the exercise does
                            // not reopen.
                            player1.mediaPlayer.seekTo(new Double((Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) + 0.01) * 1000).intValue());
                        }

                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                        play_ll.setVisibility(View.VISIBLE);

                        // Only the panel for now_ex_type is hidden, since every exercise opening
                        // path shows just the panel of its own type.
                        if(now_ex_type.equals("1")){
                            ll_e1.setVisibility(View.GONE);
                        }else if(now_ex_type.equals("2")){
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
                } else {
                    player1.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });

        // The same resume as play_iv, minus the pause branch, so it does nothing while the audio
        // is playing.
        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!player1.mediaPlayer.isPlaying() && player1.mediaPlayer.getCurrentPosition() > 1) {

                    if (if_now_exercise) {
                        player1.mediaPlayer.seekTo(new Double((Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) + 0.01) * 1000).intValue());
                    }

                    player1.mediaPlayer.start();
                    play_iv.setImageResource(R.mipmap.icon_play);
                    play_ll.setVisibility(View.VISIBLE);
                    if(now_ex_type.equals("1")){
                        ll_e1.setVisibility(View.GONE);
                    }else if(now_ex_type.equals("2")){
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
        });

        // Steps back one timeline entry. An exercise entry pauses the audio and opens its panel
        // after 1.5 s, as the time updater does. A slide entry closes any open panel and seeks to
        // its start.
        left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (now_playing_index > 0) {
                    now_playing_index = now_playing_index - 1;
                    if (lessonCommonList.get(now_playing_index).getEx_type().equals("ex")) {
                        if_now_exercise = true;
                        //暂停播放
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                        img_play_rl.setVisibility(View.GONE);
                        img_play_ll.setVisibility(View.GONE);
                        lxll_iv.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() { // 开始倒计时
                            @Override
                            public void run() {

                                play_ll.setVisibility(View.GONE);
                                img_play_rl.setVisibility(View.VISIBLE);
                                img_play_ll.setVisibility(View.VISIBLE);
                                lxll_iv.setVisibility(View.GONE);
                                LessonCommon exercise = lessonCommonList.get(now_playing_index);
                                now_ex_type = exercise.getType();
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
                                continue_rl.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    } else {

                        if (if_now_exercise) {
                            if_now_exercise = false;
                            play_ll.setVisibility(View.VISIBLE);
                            if(now_ex_type.equals("1")){
                                ll_e1.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("2")){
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

                        // Seconds are scaled to milliseconds and truncated: "8.25" gives
                        // seekTo(8250).
                        player1.mediaPlayer.seekTo((int) (Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) * 1000));
                        if (!player1.mediaPlayer.isPlaying()) {
                            player1.mediaPlayer.start();
                            play_iv.setImageResource(R.mipmap.icon_play);
                        }
                    }

                }
            }
        });

        // Steps forward one entry, with the same two branches as left_iv. The null check on
        // player1 keeps taps before loading from reaching the player.
        right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player1 != null && now_playing_index < lessonCommonList.size() - 1) {
                    now_playing_index = now_playing_index + 1;
                    if (lessonCommonList.get(now_playing_index).getEx_type().equals("ex")) {
                        if_now_exercise = true;
                        //暂停播放

                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                        img_play_rl.setVisibility(View.GONE);
                        img_play_ll.setVisibility(View.GONE);
                        lxll_iv.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() { // 开始倒计时
                            @Override
                            public void run() {
                                play_ll.setVisibility(View.GONE);
                                img_play_rl.setVisibility(View.VISIBLE);
                                img_play_ll.setVisibility(View.VISIBLE);
                                lxll_iv.setVisibility(View.GONE);
                                LessonCommon exercise = lessonCommonList.get(now_playing_index);
                                now_ex_type = exercise.getType();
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
                                continue_rl.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    } else {
                        if (if_now_exercise) {
                            if_now_exercise = false;
                            play_ll.setVisibility(View.VISIBLE);
                            if(now_ex_type.equals("1")){
                                ll_e1.setVisibility(View.GONE);
                            }else if(now_ex_type.equals("2")){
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

                        player1.mediaPlayer.seekTo((int) (Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) * 1000));
                        if (!player1.mediaPlayer.isPlaying()) {
                            player1.mediaPlayer.start();
                            play_iv.setImageResource(R.mipmap.icon_play);
                        }
                    }
                }
            }
        });

        iv_ll_e2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(myuser.m_olduser){
                    playAudio("http://lessons.example/upload/unit_audio_exercise/mp3/" + nowexercise.getMedia(), LessonMainHPActivity.this.play_iv_e2);
                }else{
                    String url=MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                    playAudio(url, LessonMainHPActivity.this.play_iv_e2);
                }
            }
        });
        // Empties every slot of the word-order exercise and marks it unfilled, so the next chip
        // tapped fills from the first slot again. A blank slot holds two spaces.
        clear_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int a = 0 ; a < options_e3.length; a++){
                    ifWriteList_e3.set(a,false);
                    TextView tv= (TextView) iflowlayout_e3.getChildAt(a);
                    tv.setText("  ");
                    tv.setTextColor(Color.parseColor("#4c8e2b"));
                }
            }
        });

        // Shows the full answer, with spaces for the carets, for three seconds.
        word_ts_bt_e3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tish_tv_e3.setVisibility(View.VISIBLE);
                tish_tv_e3.setText(tishi_e3);
                new Handler().postDelayed(new Runnable() { // 开始倒计时
                    @Override
                    public void run() {
                        tish_tv_e3.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        });

        iv_ll_e4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(myuser.m_olduser){
                    playAudio("http://lessons.example/upload/unit_audio_exercise/mp3/" + nowexercise.getMedia(), LessonMainHPActivity.this.play_iv_e4);
                }else{
                    String url=MyApplication.getProxy().getProxyUrl(nowexercise.mediaurl+"&filename="+nowexercise.getMedia());
                    playAudio(url, LessonMainHPActivity.this.play_iv_e4);
                }

            }
        });

        // Shows every word chip again and clears every blank. Chip position a can index
        // dragobjs_e5 because both come from the same answer split, so their counts match.
        rt_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if_submitted_e5 = false;
                for (int a = 0; a < flowlayout_e5.getChildCount(); a++) {
                    flowlayout_e5.getChildAt(a).setVisibility(View.VISIBLE);
                    dragobjs_e5.get(a).setFilled("");
                    listViewAdapter5.notifyDataSetChanged();
                }
            }
        });
        // Grades only when every blank is filled; one empty blank shows a toast instead. A blank
        // is right when its filled word equals its trimmed answer exactly. The flag then stays set
        // until rt_bt_e5 or a new exercise, so repeated taps do nothing.
        sb_bt_e5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!if_submitted_e5) {
                    boolean allfilled_e5 = true;

                    for (int a = 0; a < dragobjs_e5.size(); a++) {
                        if (dragobjs_e5.get(a).getFilled().equals("")) {
                            allfilled_e5 = false;
                        }
                    }
                    if (allfilled_e5) {
                        if_submitted_e5 = true;
                        boolean corr2 = true;
                        for (int a = 0; a < dragobjs_e5.size(); a++) {
                            if (dragobjs_e5.get(a).getFilled().equals(dragobjs_e5.get(a).getAnswer()))
                                continue;
                            else {
                                corr2 = false;
                                break;
                            }
                        }
                        if (corr2) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        listViewAdapter5.notifyDataSetChanged();
                    } else {
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });

        // Same reset as rt_bt_e5 for the picture version; chip and cell counts match because both
        // come from the same answer split.
        rt_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if_submitted_e6 = false;
                for (int a = 0; a < flowlayout_e6.getChildCount(); a++) {
                    flowlayout_e6.getChildAt(a).setVisibility(View.VISIBLE);
                    dragobjs_e6.get(a).setFilled("");
                    gridImgAdapter6.notifyDataSetChanged();
                }
            }
        });
        // Same grading as sb_bt_e5, but type 6 answers are not trimmed, so the dragged word must
        // match the answer text exactly.
        sb_bt_e6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!if_submitted_e6) {
                    boolean allfilled_e6 = true;

                    for (int a = 0; a < dragobjs_e6.size(); a++) {
                        if (dragobjs_e6.get(a).getFilled().equals("")) {
                            allfilled_e6 = false;
                        }
                    }
                    if (allfilled_e6) {
                        if_submitted_e6 = true;
                        boolean corr2 = true;
                        for (int a = 0; a < dragobjs_e6.size(); a++) {
                            if (dragobjs_e6.get(a).getFilled().equals(dragobjs_e6.get(a).getAnswer()))
                                continue;
                            else {
                                corr2 = false;
                                break;
                            }
                        }
                        if (corr2) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        gridImgAdapter6.notifyDataSetChanged();
                    } else {
                        ToastMaker.showShortToast("未作答完毕！");
                    }
                }
            }
        });
    }


    /**
     * Exercise whose panel is open. The media, note and grading handlers read it.
     */
    LessonCommon nowexercise;
    /**
     * Text multiple choice. The question may be "sentence^translation", the items hold one option
     * per line, and the answer is the zero-based index of the right line. Answer "1" with items
     * "cat\ndog" marks dog as right.
     */
    public void initExercise1(LessonCommon exercise) {
        nowexercise = exercise;
        note_ll1.setVisibility(View.GONE);
        tv2_e1.setVisibility(View.GONE);
        iv_ll_e1.setVisibility(View.GONE);
        iv_e1.setVisibility(View.VISIBLE);
        iv2_e1.setVisibility(View.GONE);
        if_submitted1 =false;
        if (exercise.getQuestion() != null) {
            // With more than two parts only the first is used, and the translation is set to
            // empty.
            if (exercise.getQuestion().contains("^")) {
                String[] texts = exercise.getQuestion().split("\\^");
                if (texts.length == 2) {
                    exercise.setQuestion_en(texts[0]);
                    exercise.setQuestion_zh(texts[1]);
                    tv1_e1.setText(exercise.getQuestion_en());
                    tv2_e1.setText(exercise.getQuestion_zh());
                } else if (texts.length > 0) {
                    exercise.setQuestion_en(texts[0]);
                    exercise.setQuestion_zh("");
                    tv1_e1.setText(exercise.getQuestion_en());
                    tv2_e1.setText(exercise.getQuestion_zh());
                }
            } else {
                tv1_e1.setText(exercise.getQuestion());
            }
        }


        // Both image views get the same media image: iv_e1 shows first, and iv2_e1 replaces it
        // when iv_e1 is tapped.
        if (exercise.getMedia() != null && !exercise.getMedia().equals("")){
            iv_ll_e1.setVisibility(View.VISIBLE);
            iv_e1.setVisibility(View.VISIBLE);

            if(myuser.m_olduser){
                x.image().bind(iv_e1, "http://lessons.example/upload/unit_audio_exercise/mp3/" + exercise.getMedia(), imageOptions, null);
                x.image().bind(iv2_e1, "http://lessons.example/upload/unit_audio_exercise/mp3/" + exercise.getMedia(), imageOptions, null);
            }else{
                String url=MyApplication.getProxy().getProxyUrl(exercise.mediaurl+"&filename="+exercise.getMedia());
                x.image().bind(iv_e1, url, imageOptions, null);
                x.image().bind(iv2_e1, url, imageOptions, null);
            }
        }

        String[] datas;
        if(myuser.m_olduser){
            datas= exercise.getItems().split("\n");
        }else{
            datas= exercise.getItems().split("\r\n");
        }
        // The answer must be a plain integer; an index beyond the options simply makes no option
        // right.
        int right = Integer.parseInt(exercise.getAnswer());
        if (datas.length > 0) {
            dataObjs = new ArrayList<>();
            for (int a = 0; a < datas.length; a++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(datas[a]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(a == right);
                dataObjs.add(dataObj);
            }
            listViewAdpater1 = new ListViewAdapter1(LessonMainHPActivity.this, dataObjs);
            listview_e1.setAdapter(listViewAdpater1);
        }

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv1.setText(exercise.getPrompt());
            prompt_ll1.setVisibility(View.VISIBLE);
        } else {
            prompt_ll1.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv1.setText(exercise.getNote());
        }
    }

    /**
     * Type 2 state: user_answer_e2 is -1 until a picture is tapped and then holds its position.
     * answer_index_e2 and answer_word_e2 come from the "index^word" answer.
     */
    private int user_answer_e2 = -1;
    private String answer_word_e2 = "";
    private int answer_index_e2 = -1;

    /**
     * Static, so a single player is shared by every instance of this activity. onDestroy
     * releases it.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Plays an exercise clip in the static player and switches the given icon between playing and
     * idle. The first call creates the player; later calls reset it, which stops any clip already
     * playing. Playback starts in onPrepared once the async preparation finishes.
     */
    private void playAudio(final String url, final ImageView play_iv_e2s) {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                //异步的方式装载流媒体文件
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        //播放
                        mp.start();
                        play_iv_e2s.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        play_iv_e2s.setImageResource(R.mipmap.role_hf0);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false tells MediaPlayer the error was not handled, so it also
                        // calls the completion listener and the icon goes back to idle.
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
                //异步的方式装载流媒体文件
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        //播放
                        mp.start();
                        play_iv_e2s.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        play_iv_e2s.setImageResource(R.mipmap.role_hf0);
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

    @ViewInject(R.id.zh_tv_e3)
    private TextView zh_tv_e3;
    @ViewInject(R.id.flowlayout_e3)
    private FlowLayout flowlayout_e3; //待选单词列表
    @ViewInject(R.id.iflowlayout_e3)
    private FlowLayout iflowlayout_e3;//已选单词列表
    @ViewInject(R.id.clear_bt_e3)
    private Button clear_bt_e3;
    /**
     * tishi_e3 is the answer with spaces shown as a hint. options_e3 holds the words in their
     * correct order. ifWriteList_e3 marks which answer slots are filled.
     */
    private String tishi_e3;
    private String[] options_e3;
    List<Boolean> ifWriteList_e3;
    private String[] keys_e3;
    /**
     * Word ordering. The answer lists the words in order, separated by "^". Each word gets an
     * empty slot in iflowlayout_e3, and each distinct word gets a chip in flowlayout_e3, sorted.
     * "I^am^I" gives three slots and the chips "I" and "am".
     */
    public void initExercise3(LessonCommon exercise) {
        nowexercise = exercise;
        note_ll3.setVisibility(View.GONE);
        iflowlayout_e3.removeAllViews();
        flowlayout_e3.removeAllViews();
        zh_tv_e3.setText(exercise.getQuestion());
        tishi_e3 = exercise.getAnswer().replace("^", " ");
        keys_e3 = exercise.getAnswer().split("\\^");
        options_e3=exercise.getAnswer().split("\\^");
        ifWriteList_e3 = new ArrayList<>();

        List<String> lista = new ArrayList<>();
        for (int a = 0; a < options_e3.length; a++) {
            ifWriteList_e3.add(a, false);
            final TextView xxText = new TextView(this);
            xxText.setTextColor(Color.parseColor("#4c8e2b"));
            xxText.setHeight(DisplayUtil.dip2px(this, 40));
            xxText.setTextSize(DisplayUtil.dip2px(this, 10));
            xxText.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            xxText.setLayoutParams(layoutParams);
            xxText.setBackgroundResource(R.mipmap.word_line_bg_03);
            xxText.setPadding(0, 0, 0, 5);
            xxText.setMinHeight(DisplayUtil.dip2px(this, 40));
            // The tag holds the slot index, so tapping a filled slot clears that slot's flag.
            xxText.setTag(a);
            xxText.setText("  ");
            xxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank slot holds two spaces, so its length is also above 0; tapping it
                    // just resets it to the same state.
                    if (xxText.getText().length() > 0) {
                        xxText.setText("  ");
                        xxText.setTextColor(Color.parseColor("#4c8e2b"));
                        ifWriteList_e3.set((int) xxText.getTag(), false);
                    }
                }
            });
            iflowlayout_e3.addView(xxText);

            if (!lista.contains(options_e3[a])) {
                lista.add(options_e3[a]);
            }
        }

        // lista has already dropped repeated words, and the sort uses String order, so capitals
        // come before lowercase: "I" sorts before "am".
        String[] xfdatas = lista.toArray(new String[lista.size()]);
        Arrays.sort(xfdatas);
        for (int a = 0; a < xfdatas.length; a++) {
            final TextView btText = new TextView(this);
            btText.setTag(a);
            btText.setTextColor(Color.parseColor("#ffffff"));
            btText.setHeight(DisplayUtil.dip2px(this, 40));
            btText.setTextSize(DisplayUtil.dip2px(this, 7));
            btText.setText(xfdatas[a] + "");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(
                    DisplayUtil.dip2px(this, 5),
                    DisplayUtil.dip2px(this, 5),
                    DisplayUtil.dip2px(this, 5),
                    DisplayUtil.dip2px(this, 5));
            btText.setLayoutParams(layoutParams);
            btText.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
            btText.setGravity(Gravity.CENTER);
            btText.setMinWidth(DisplayUtil.dip2px(this, 40));
            btText.setMinHeight(DisplayUtil.dip2px(this, 40));
            btText.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);
            btText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A chip fills the first unfilled slot. Chips stay visible and can be used
                    // more than once, which a repeated word needs.
                    for (int a = 0; a < ifWriteList_e3.size(); a++) {
                        if (!ifWriteList_e3.get(a)) {
                            ((TextView) iflowlayout_e3.getChildAt(a)).setText(btText.getText());
                            ifWriteList_e3.set(a, true);
                            boolean if_all_true = true;
                            for (int b = 0; b < ifWriteList_e3.size(); b++) {
                                if (!ifWriteList_e3.get(b)) {
                                    if_all_true = false;
                                    break;
                                }
                            }
                            // Grading runs when the last slot fills. A slot that differs from the
                            // word at its position turns red; a matching slot keeps the normal
                            // green.
                            if (if_all_true) {
                                boolean if_allright = true;
                                for (int c = 0; c < options_e3.length; c++) {
                                    TextView rrtv = (TextView) iflowlayout_e3.getChildAt(c);
                                    if (!rrtv.getText().equals(options_e3[c])) {
                                        rrtv.setTextColor(Color.RED);
                                        if_allright = false;
                                    } else {
                                        rrtv.setTextColor(Color.parseColor("#4c8e2b"));
                                    }
                                }
                                if (if_allright) {
                                    playRightAudio();
                                } else {
                                    playErrorAudio();
                                }
                                // The note panel shows only after grading, and only if the
                                // exercise has a note.
                                if(nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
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

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv3.setText(exercise.getPrompt());
            prompt_ll3.setVisibility(View.VISIBLE);
        } else {
            prompt_ll3.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv3.setText(exercise.getNote());
        }
    }
    private boolean if_submitted_e4=false;
    /**
     * Text choice like type 1. Here the sentence is rendered as HTML, the media is audio played
     * through iv_ll_e4, and the second "^" part shows in tv2_e4 after a tap. On the 158 route,
     * exersHandler has put the note in that second part.
     */
    public void initExercise4(LessonCommon exercise) {
        nowexercise = exercise;
        note_ll4.setVisibility(View.GONE);
        tv2_e4.setVisibility(View.GONE);
        iv_ll_e4.setVisibility(View.GONE);
        if_submitted_e4 = false;

        // The question must not be null here, unlike in type 1, which checks it first.
        String[] texts = exercise.getQuestion().split("\\^");
        if (texts.length == 2) {
            exercise.setQuestion_en(texts[0]);
            exercise.setQuestion_zh(texts[1]);
            tv1_e4.setText(Html.fromHtml(exercise.getQuestion_en()));
            tv2_e4.setText(exercise.getQuestion_zh());
        } else if (texts.length > 0) {
            exercise.setQuestion_en(texts[0]);
            exercise.setQuestion_zh("");
            tv1_e4.setText(Html.fromHtml(exercise.getQuestion_en()));
            tv2_e4.setVisibility(View.GONE);
        }

        String[] datas;
        if(myuser.m_olduser){
            datas= exercise.getItems().split("\n");
        }else{
            datas= exercise.getItems().split("\r\n");
        }
        int right = Integer.parseInt(exercise.getAnswer());
        if (datas.length > 0) {
            dataObjs = new ArrayList<>();
            for (int a = 0; a < datas.length; a++) {
                DataObj dataObj = new DataObj();
                dataObj.setItem_(datas[a]);
                dataObj.setIf_select(false);
                dataObj.setIf_answer(a == right);
                dataObjs.add(dataObj);
            }
            listViewAdpater4 = new ListViewAdapter4(LessonMainHPActivity.this, dataObjs);
            listview_e4.setAdapter(listViewAdpater4);
        }

        if (exercise.getMedia() != null && !exercise.getMedia().equals("")){
            iv_ll_e4.setVisibility(View.VISIBLE);
        }

        if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
            prompt_tv4.setText(exercise.getPrompt());
            prompt_ll4.setVisibility(View.VISIBLE);
        } else {
            prompt_ll4.setVisibility(View.GONE);
        }
        if (exercise.getNote() != null && !exercise.getNote().equals("")) {
            note_tv4.setText(exercise.getNote());
        }
    }
    private ListViewAdapter5 listViewAdapter5;
    @ViewInject(R.id.scrollView_e5)
    private ScrollView scrollView_e5;

    @ViewInject(R.id.flowlayout_e5)
    private FlowLayout flowlayout_e5;
    @ViewInject(R.id.listview_e5)
    private ListViewForScrollView listview_e5;
    /**
     * The sorted chip words; they are trimmed in place when the chips are built, and the tags use
     * the trimmed form.
     */
    private List<String> quesions_e5;
    /**
     * One blank per item, holding the sentence, the filled word ("" when empty) and the expected
     * answer.
     */
    ArrayList<Dragobj> dragobjs_e5;
    @ViewInject(R.id.rt_bt_e5)
    private Button rt_bt_e5;
    @ViewInject(R.id.sb_bt_e5)
    private Button sb_bt_e5;
    /**
     * Drag words into sentences. The answer holds one word per item, in item order, separated by
     * "^". kks is a sorted copy used for the chips, and answers keeps the item order for grading.
     * Different counts show a toast and build nothing.
     */
    public void initExercise5(LessonCommon exercise) {
        nowexercise = exercise;
        note_ll5.setVisibility(View.GONE);
        flowlayout_e5.removeAllViews();
        if_submitted_e5 = false;

        String [] kks=exercise.getAnswer().split("\\^");
        String [] answers=exercise.getAnswer().split("\\^");
        Arrays.sort(kks);
        // Arrays.asList is backed by kks: it allows set, which the trim loop uses, but not add or
        // remove.
        quesions_e5 = Arrays.asList(kks);

        String [] items=null;
        if(myuser.m_olduser){
            items= exercise.getItems().split("\n");
        }else{
            items= exercise.getItems().split("\r\n");
        }

        // The number of answer words must equal the number of item lines, because blank a pairs
        // item a with answer a.
        if (answers.length == items.length) {
            dragobjs_e5 = new ArrayList<>();

            for (int a = 0; a < answers.length; a++) {
                Dragobj dragobj = new Dragobj();
                if (items[a].contains("^")) {
                    dragobj.setText(items[a].split("\\^")[0]);
                    if (!items[a].split("\\^")[0].contains("___")) {
                        dragobj.setText(items[a].split("\\^")[0] + " ___");
                    }
                    if (items[a].split("\\^", -1)[1] != null) {
                        dragobj.setHint(items[a].split("\\^", -1)[1]);
                    }
                } else {
                    dragobj.setText(items[a]);
                    if (!items[a].contains("___")) {
                        dragobj.setText(items[a].split("\\^")[0] + " ___");
                    }
                    dragobj.setHint("");
                }

                dragobj.setFilled("");
                // The answer is trimmed, and so are the chip words used as drag data, so stray
                // spaces around the carets do not make a right fill count as wrong.
                dragobj.setAnswer(answers[a].trim());
                dragobjs_e5.add(dragobj);
            }

            for (int a = 0; a < quesions_e5.size(); a++) {
                quesions_e5.set(a,quesions_e5.get(a).trim());

                TextView textview = new TextView(this);
                textview.setTag(quesions_e5.get(a));
                textview.setTextColor(Color.parseColor("#ffffff"));
                textview.setHeight(DisplayUtil.dip2px(this, 40));
                textview.setTextSize(DisplayUtil.dip2px(this, 7));
                textview.setText(quesions_e5.get(a) + "");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(
                        DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5));
                textview.setLayoutParams(layoutParams);
                textview.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                textview.setGravity(Gravity.CENTER);
                textview.setMinWidth(DisplayUtil.dip2px(this, 40));
                textview.setMinHeight(DisplayUtil.dip2px(this, 40));
                textview.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);

                // A long press starts a drag that carries the chip's word as plain text.
                // nowDragTextView_e5 remembers the chip so the drop target can hide it.
                textview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        nowDragTextView_e5 = (TextView) v;
                        ClipData clipData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item((String) v.getTag()));
                        v.startDrag(clipData, new View.DragShadowBuilder(v), null, 0);
                        return true;
                    }
                });
                flowlayout_e5.addView(textview);
            }

            listViewAdapter5 = new ListViewAdapter5(LessonMainHPActivity.this, dragobjs_e5);
            listview_e5.setAdapter(listViewAdapter5);

            if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
                prompt_tv5.setText(exercise.getPrompt());
                prompt_ll5.setVisibility(View.VISIBLE);
            } else {
                prompt_ll5.setVisibility(View.GONE);
            }
            if (exercise.getNote() != null && !exercise.getNote().equals("")) {
                note_tv5.setText(exercise.getNote());
            }

        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    @ViewInject(R.id.scrollView_e6)
    private ScrollView scrollView_e6;
    @ViewInject(R.id.flowlayout_e6)
    private FlowLayout flowlayout_e6;
    @ViewInject(R.id.gridView_e6)
    private MyGridView gridView_e6;
    private List<String> quesions_e6;
    ArrayList<Dragobj> dragobjs_e6;
    @ViewInject(R.id.rt_bt_e6)
    private Button rt_bt_e6;
    @ViewInject(R.id.sb_bt_e6)
    private Button sb_bt_e6;
    private GridImgAdapter6 gridImgAdapter6;

    /**
     * Picture labelling by drag. The items are image file names, one per line, split on "\r\n" on
     * both routes. The answer lists the matching words in item order, and each grid cell accepts
     * one dropped word.
     */
    public void initExercise6(LessonCommon exercise) {
        nowexercise = exercise;
        note_ll6.setVisibility(View.GONE);
        flowlayout_e6.removeAllViews();
        if_submitted_e6 = false;

        String [] kks=exercise.getAnswer().split("\\^");
        String [] answers=exercise.getAnswer().split("\\^");
        Arrays.sort(kks);
        quesions_e6 = Arrays.asList(kks);

        String [] items=exercise.getItems().split("\r\n");

        if (answers.length == items.length) {
            dragobjs_e6 = new ArrayList<>();
            for (int a = 0; a < answers.length; a++) {
                Dragobj dragobj = new Dragobj();
                dragobj.setText(items[a]);
                dragobj.setFilled("");
                dragobj.setAnswer(answers[a]);
                dragobjs_e6.add(dragobj);
            }

            for (int a = 0; a < quesions_e6.size(); a++) {
                TextView textview = new TextView(this);
                textview.setTag(quesions_e6.get(a));
                textview.setTextColor(Color.parseColor("#ffffff"));
                textview.setHeight(DisplayUtil.dip2px(this, 40));
                textview.setTextSize(DisplayUtil.dip2px(this, 7));
                textview.setText(quesions_e6.get(a) + "");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(
                        DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5),
                        DisplayUtil.dip2px(this, 5));
                textview.setLayoutParams(layoutParams);
                textview.setBackgroundResource(R.drawable.word_yellow_op_bt_selector);
                textview.setGravity(Gravity.CENTER);
                textview.setMinWidth(DisplayUtil.dip2px(this, 40));
                textview.setMinHeight(DisplayUtil.dip2px(this, 40));
                textview.setPadding(DisplayUtil.dip2px(this, 5), 0, DisplayUtil.dip2px(this, 5), 0);

                textview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        nowDragTextView_e6 = (TextView) v;
                        ClipData clipData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item((String) v.getTag()));
                        v.startDrag(clipData, new View.DragShadowBuilder(v), null, 0);
                        return true;
                    }
                });
                flowlayout_e6.addView(textview);
            }

            // Item URLs pair by position with the images and are read only on the proxy route,
            // where GridImgAdapter6 needs one for each cell.
            ArrayList<String> dataurl = new ArrayList<>();

            if (!TextUtils.isEmpty(exercise.itemurl))
                Collections.addAll(dataurl, exercise.itemurl.split("\r\n"));

            gridImgAdapter6 = new GridImgAdapter6(LessonMainHPActivity.this, dragobjs_e6,dataurl);
            gridView_e6.setAdapter(gridImgAdapter6);

            if (exercise.getPrompt() != null && !exercise.getPrompt().equals("")) {
                prompt_tv6.setText(exercise.getPrompt());
                prompt_ll6.setVisibility(View.VISIBLE);
            } else {
                prompt_ll6.setVisibility(View.GONE);
            }
            if (exercise.getNote() != null && !exercise.getNote().equals("")) {
                note_tv6.setText(exercise.getNote());
            }

        } else {
            ToastMaker.showShortToast("数据初始化失败!");
        }
    }

    /**
     * The chip being dragged in type 5; the drop handler hides it.
     */
    private TextView nowDragTextView_e5;

    /**
     * Shows one sentence per blank and accepts dropped word chips. Before grading the sentence
     * shows its gap. After grading the gap is replaced by the filled word, which is green if
     * right, or red with the answer line shown if wrong.
     */
    private class ListViewAdapter5 extends SimpleBaseAdapter<Dragobj> {

        public ListViewAdapter5(Context context, List<Dragobj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag5 viewTag5;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex5_list_item, parent, false);
                TextView def_tv = (TextView) convertView.findViewById(R.id.tv);
                TextView answer_tv = (TextView) convertView.findViewById(R.id.tv3);
                viewTag5 = new TextViewTag5(def_tv, answer_tv);
                convertView.setTag(viewTag5);
            } else {
                viewTag5 = (TextViewTag5) convertView.getTag();
            }
            final Dragobj dataObj = datas.get(position);
            if (!if_submitted_e5) {
                viewTag5.textView.setText(dataObj.getText());
            } else {
                viewTag5.textView.setText(dataObj.getText().replaceAll("___", dataObj.getFilled()));
            }
            viewTag5.textView3.setText("答案：" + dataObj.getAnswer().trim());

            if (if_submitted_e5) {
                SpannableString ssb = new SpannableString(viewTag5.textView.getText().toString());
                int start = viewTag5.textView.getText().toString().indexOf(dataObj.getFilled());
                int end = start + dataObj.getFilled().length();
                // A blank counts as right here when it is empty or equals the answer. After
                // grading none is empty, because sb_bt_e5 grades only when all are filled.
                if (!dataObj.getFilled().equals("") && !dataObj.getFilled().equals(dataObj.getAnswer())) {
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UnderlineSpan(), start, end, 0);
                    viewTag5.textView3.setVisibility(View.VISIBLE);
                } else {
                    ssb.setSpan(new ForegroundColorSpan(Color.GREEN), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new UnderlineSpan(), start, end, 0);
                    viewTag5.textView3.setVisibility(View.GONE);
                }
                viewTag5.textView.setText(ssb);
                // Grading calls notifyDataSetChanged, which redraws the rows, so the note panel is
                // revealed from here.
                if(nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                    note_ll5.setVisibility(View.VISIBLE);
                }
            } else {
                viewTag5.textView3.setVisibility(View.GONE);
            }

            // Tapping a filled sentence gives its word back. The first hidden chip with that word
            // becomes visible again, so repeated words come back one at a time.
            viewTag5.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!dataObj.getFilled().equals("")) {
                        for (int a = 0; a < flowlayout_e5.getChildCount(); a++) {
                            if (flowlayout_e5.getChildAt(a).getTag().equals(dataObj.getFilled())
                                    && flowlayout_e5.getChildAt(a).getVisibility() != View.VISIBLE) {
                                flowlayout_e5.getChildAt(a).setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        dataObj.setFilled("");
                        viewTag5.textView.setText(dataObj.getText());
                    }
                }
            });

            // Rows accept only plain-text drags. Entering a row tints it grey, and leaving
            // restores white.
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                return true;
                            } else {
                                return false;
                            }
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackgroundColor(Color.LTGRAY);   //当进入的时候变换背景色
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundColor(Color.WHITE); //退出后恢复背景色
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        case DragEvent.ACTION_DROP:
                            ClipData.Item item = event.getClipData().getItemAt(0);
                            String dataText = item.getText().toString();

                            // Dropping on a filled blank makes visible every chip tagged with the
                            // old word before the new word is stored.
                            if (!dataObj.getFilled().equals("")) {
                                for (int a = 0; a < flowlayout_e5.getChildCount(); a++) {
                                    if (flowlayout_e5.getChildAt(a).getTag().equals(dataObj.getFilled())) {
                                        flowlayout_e5.getChildAt(a).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // The word is stored by list position, so each row stays paired with
                            // its Dragobj.
                            datas.get(position).setFilled(dataText);
                            viewTag5.textView.setText(datas.get(position).getText().replaceAll("___", dataText));

                            v.setBackgroundColor(Color.WHITE); //退出后恢复背景色

                            SpannableString ssb = new SpannableString(viewTag5.textView.getText().toString());
                            int start = viewTag5.textView.getText().toString().indexOf(datas.get(position).getFilled());
                            int end = start + datas.get(position).getFilled().length();
                            // Blue marks a word that has been placed but not yet graded.
                            ssb.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.setSpan(new UnderlineSpan(), start, end, 0);
                            viewTag5.textView.setText(ssb);


                            // Hiding the dragged chip shows it has been used. Tapping the sentence
                            // or pressing reset brings it back.
                            nowDragTextView_e5.setVisibility(View.GONE);
                            break;
                        default:
                            return false;
                    }
                    return true;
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
     * The chip being dragged in type 6; the drop handler hides it.
     */
    private TextView nowDragTextView_e6;
    /**
     * Grid of images, each cell taking one dropped word. On the old route the image comes from a
     * fixed server path; otherwise it comes through the proxy, using the item URL at the same
     * position.
     */
    private class GridImgAdapter6 extends SimpleBaseAdapter<Dragobj> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter6(Context context, ArrayList<Dragobj> datas,ArrayList<String> dataurls) {
            super(context, datas);
            this.dataurls=dataurls;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag6 viewTag6;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex6_grid_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                TextView text_view = (TextView) convertView.findViewById(R.id.tv);
                TextView falst_answer_tv = (TextView) convertView.findViewById(R.id.tv2);
                viewTag6 = new TextViewTag6(text_view, falst_answer_tv,imageView);
                convertView.setTag(viewTag6);
            } else {
                viewTag6 = (TextViewTag6) convertView.getTag();
            }
            final Dragobj dataObj = datas.get(position);
            viewTag6.textView.setText(dataObj.getFilled());
            viewTag6.textView2.setText(dataObj.getAnswer());

            if(myuser.m_olduser){
                x.image().bind(viewTag6.imageView, "http://lessons.example/upload/unit_audio_exercise/img/" + dataObj.getText(), imageOptions, null);
            }else{
                String url=MyApplication.getProxy().getProxyUrl(dataurls.get(position)+"&filename="+dataObj.getText());
                x.image().bind(viewTag6.imageView,url, imageOptions, null);
            }

            // After grading the answer line shows under every cell, and a wrong fill turns red.
            // Before grading the fill is black and the answer is hidden.
            if (if_submitted_e6) {
                if (!dataObj.getFilled().equals("") && !dataObj.getFilled().equals(dataObj.getAnswer())) {
                    viewTag6.textView.setTextColor(Color.RED);
                    viewTag6.textView2.setVisibility(View.VISIBLE);
                } else {
                    viewTag6.textView2.setVisibility(View.VISIBLE);

                }
                if(nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                    note_ll6.setVisibility(View.VISIBLE);
                }
            } else {
                viewTag6.textView.setTextColor(Color.BLACK);
                viewTag6.textView2.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            convertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                //可以处理
                                return true;
                            } else {
                                return false;
                            }
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackgroundColor(Color.LTGRAY);   //当进入的时候变换背景色
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundColor(Color.WHITE); //退出后恢复背景色
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        case DragEvent.ACTION_DROP:
                            ClipData.Item item = event.getClipData().getItemAt(0);
                            String dataText = item.getText().toString();

                            // The previous word is read from the cell's text view, and every chip
                            // with that tag is shown again before the new word replaces it.
                            if (!viewTag6.textView.getText().toString().equals("")) {

                                for (int a = 0; a < flowlayout_e6.getChildCount(); a++) {
                                    if (flowlayout_e6.getChildAt(a).getTag().equals(viewTag6.textView.getText().toString())) {
                                        flowlayout_e6.getChildAt(a).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            datas.get(position).setFilled(dataText);
                            viewTag6.textView.setText(dataText);
                            v.setBackgroundColor(Color.WHITE); //退出后恢复背景色
                            nowDragTextView_e6.setVisibility(View.GONE);
                            break;
                        default:
                            return false;
                    }
                    return true;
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
     * View holders are stored on convertView so that recycled rows skip the findViewById lookups.
     */
    private static class ImgViewTag {
        protected ImageView imageView;

        public ImgViewTag(ImageView imgeView) {
            this.imageView = imgeView;
        }
    }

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

    private static class TextViewTag5 {
        public TextView textView;
        public TextView textView3;

        public TextViewTag5(TextView textView, TextView textView3) {
            this.textView = textView;
            this.textView3 = textView3;
        }
    }

    /**
     * Picture choice for type 2. Before a tap no cell is coloured; after it the right cell is
     * green and a wrong pick is red, based on user_answer_e2 and answer_index_e2.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<String> {
        private final ArrayList<String> dataurls;

        public GridImgAdapter(Context context, ArrayList<String> datas,ArrayList<String> dataurls) {
            super(context, datas);
            this.dataurls=dataurls;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImgViewTag imgViewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_ex2_grid_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                imgViewTag = new ImgViewTag(imageView);
                convertView.setTag(imgViewTag);
            } else {
                imgViewTag = (ImgViewTag) convertView.getTag();
            }

            if(myuser.m_olduser){
                x.image().bind(imgViewTag.imageView, "http://lessons.example/upload/unit_audio_exercise/img/" + datas.get(position), imageOptions, null);
            }else{
                String url=MyApplication.getProxy().getProxyUrl(dataurls.get(position)+"&filename="+datas.get(position));
                x.image().bind(imgViewTag.imageView, url, imageOptions, null);
            }

            // The three checks run in order, and the last one wins: the right position ends green
            // even when it was picked, and a wrong pick ends red.
            if (user_answer_e2 != -1) {
                if (position == user_answer_e2 && position == answer_index_e2) {
                    convertView.setBackgroundColor(Color.parseColor("#008000"));
                }
            }

            if (user_answer_e2 != -1) {
                if (position == user_answer_e2) {
                    if (user_answer_e2 != answer_index_e2) {
                        convertView.setBackgroundColor(Color.parseColor("#d83b36"));
                    }
                }
            }
            if (user_answer_e2 != -1) {
                if (position == answer_index_e2) {
                    convertView.setBackgroundColor(Color.parseColor("#008000"));
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first tap counts. It stores the pick, redraws the grid, shows the
                    // translation, fills the gap word, plays the right or wrong sound and reveals
                    // any note.
                    if (user_answer_e2 == -1) {
                        user_answer_e2 = position;
                        nowexercise.setUser_answer(""+user_answer_e2);
                        GridImgAdapter.this.notifyDataSetChanged();

                        tv3_e2.setVisibility(View.VISIBLE);
                        // Puts answer_word_e2 in place of the "_?_" left by initExercise2,
                        // whichever picture was picked.
                        tv2_e2.setText(tv2_e2.getText().toString().replace("_?_",answer_word_e2));
                        if (user_answer_e2 == answer_index_e2) {
                            playRightAudio();
                        } else {
                            playErrorAudio();
                        }
                        if(nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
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

    private static class TextViewTag4 {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag4(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }
    }

    /**
     * The same marking rules as ListViewAdapter1, driven by if_submitted_e4 and listViewAdpater4.
     */
    private class ListViewAdapter4 extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter4(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag4 viewTag4;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView text_view = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                viewTag4 = new TextViewTag4(text_view, imageView);
                convertView.setTag(viewTag4);
            } else {
                viewTag4 = (TextViewTag4) convertView.getTag();
            }
            final DataObj dataObj = datas.get(position);
            viewTag4.textView.setText(dataObj.getItem_());

            // After submission a selected option shows correct or error, the right option shows
            // correct whether or not it was picked, and the others hide their mark.
            if (if_submitted_e4) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        viewTag4.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        viewTag4.imageView.setImageResource(R.mipmap.error);
                    }
                    viewTag4.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (dataObj.getIf_answer()) {
                        viewTag4.imageView.setImageResource(R.mipmap.correct);
                        viewTag4.imageView.setVisibility(View.VISIBLE);
                    } else {
                        viewTag4.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            viewTag4.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!if_submitted_e4) {
                        dataObj.setIf_select(true);
                        if_submitted_e4 = true;
                        listViewAdpater4.notifyDataSetChanged();
                        tv2_e4.setVisibility(View.VISIBLE);
                        if (dataObj.getIf_answer()){
                            playRightAudio();
                        }else {
                            playErrorAudio();
                        }
                        if(nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                            note_ll4.setVisibility(View.VISIBLE);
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

    private static class TextViewTag {
        public TextView textView;
        public ImageView imageView;

        public TextViewTag(TextView textView, ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;
        }
    }

    /**
     * Option list for type 1. The first tap selects an option, locks the list, shows the
     * translation and plays the sound.
     */
    private class ListViewAdapter1 extends SimpleBaseAdapter<DataObj> {

        public ListViewAdapter1(Context context, List<DataObj> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag viewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_option_item, parent, false);
                TextView text_view = (TextView) convertView.findViewById(R.id.tv);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                viewTag = new TextViewTag(text_view, imageView);
                convertView.setTag(viewTag);
            } else {
                viewTag = (TextViewTag) convertView.getTag();
            }
            final DataObj dataObj = datas.get(position);
            viewTag.textView.setText(dataObj.getItem_());

            if (if_submitted1) {
                if (dataObj.getIf_select()) {
                    if (dataObj.getIf_answer()) {
                        viewTag.imageView.setImageResource(R.mipmap.correct);
                    } else {
                        viewTag.imageView.setImageResource(R.mipmap.error);
                    }
                    viewTag.imageView.setVisibility(View.VISIBLE);
                } else {
                    if (dataObj.getIf_answer()) {
                        viewTag.imageView.setImageResource(R.mipmap.correct);
                        viewTag.imageView.setVisibility(View.VISIBLE);
                    } else {
                        viewTag.imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            viewTag.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!if_submitted1) {
                        dataObj.setIf_select(true);
                        if_submitted1 = true;
                        listViewAdpater1.notifyDataSetChanged();
                        tv2_e1.setVisibility(View.VISIBLE);
                        if (dataObj.getIf_answer()){
                            playRightAudio();
                        }else {
                            playErrorAudio();
                        }
                        if(nowexercise.getNote() != null && !nowexercise.getNote().equals("")){
                            note_ll1.setVisibility(View.VISIBLE);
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
     * One option row: its text, whether it was tapped, and whether it is the right answer. The
     * adapters unbox the Boolean flags, so both must be set before display, as the initializers
     * do.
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
     * Fits the toolbar under an immersive status bar and lets the layout move when the soft
     * keyboard opens.
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this) //必须调用方法
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();                 //必须调用方法
    }

    /**
     * Converts the bar position to milliseconds while it is dragged and seeks there on release.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The position is scaled by the track length: progress 50 of max 100 on a 200000 ms
            // track gives 100000.
            this.progress = progress * player1.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Releasing the bar resumes playback and closes any open panel while clearing
         * if_now_exercise. An exercise passed by the seek will therefore open again when playback
         * reaches it.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player1.mediaPlayer.seekTo(progress);
            play_iv.setImageResource(R.mipmap.icon_play);
            play_ll.setVisibility(View.VISIBLE);

            if(now_ex_type.equals("1")){
                ll_e1.setVisibility(View.GONE);
            }else if(now_ex_type.equals("2")){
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
            if_now_exercise=false;

            if(!player1.mediaPlayer.isPlaying()){
                player1.mediaPlayer.start();
            }

        }
    }

    @ViewInject(R.id.ll_e1)
    private LinearLayout ll_e1;
    @ViewInject(R.id.ll_e2)
    private LinearLayout ll_e2;
    @ViewInject(R.id.ll_e3)
    private LinearLayout ll_e3;
    @ViewInject(R.id.ll_e4)
    private LinearLayout ll_e4;

    @ViewInject(R.id.prompt_tv1)
    private TextView prompt_tv1;
    @ViewInject(R.id.prompt_ll1)
    private LinearLayout prompt_ll1;

    @ViewInject(R.id.prompt_ll2)
    private LinearLayout prompt_ll2;
    @ViewInject(R.id.prompt_tv2)
    private TextView prompt_tv2;
    @ViewInject(R.id.prompt_ll3)
    private LinearLayout prompt_ll3;
    @ViewInject(R.id.prompt_tv3)
    private TextView prompt_tv3;
    @ViewInject(R.id.prompt_ll4)
    private LinearLayout prompt_ll4;
    @ViewInject(R.id.prompt_tv4)
    private TextView prompt_tv4;
    @ViewInject(R.id.prompt_ll5)
    private LinearLayout prompt_ll5;
    @ViewInject(R.id.prompt_tv5)
    private TextView prompt_tv5;

    @ViewInject(R.id.prompt_ll6)
    private LinearLayout prompt_ll6;
    @ViewInject(R.id.prompt_tv6)
    private TextView prompt_tv6;

    @ViewInject(R.id.note_ll1)
    private LinearLayout note_ll1;
    @ViewInject(R.id.note_tv1)
    private TextView note_tv1;


    @ViewInject(R.id.note_ll2)
    private LinearLayout note_ll2;
    @ViewInject(R.id.note_tv2)
    private TextView note_tv2;

    @ViewInject(R.id.note_ll3)
    private LinearLayout note_ll3;
    @ViewInject(R.id.note_tv3)
    private TextView note_tv3;

    @ViewInject(R.id.note_ll4)
    private LinearLayout note_ll4;
    @ViewInject(R.id.note_tv4)
    private TextView note_tv4;

    @ViewInject(R.id.note_ll5)
    private LinearLayout note_ll5;
    @ViewInject(R.id.note_tv5)
    private TextView note_tv5;

    @ViewInject(R.id.note_ll6)
    private LinearLayout note_ll6;
    @ViewInject(R.id.note_tv6)
    private TextView note_tv6;

    /**
     * Taken from MyApplication.m_User when the activity object is built. Its m_olduser flag picks
     * the data route everywhere in this class.
     */
    private final NewUserInfo myuser= MyApplication.m_User;

    /**
     * Stops the lesson audio if it is playing, then releases it, as it does the static exercise
     * player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(player1!=null){
            if(player1.mediaPlayer.isPlaying()){
                player1.mediaPlayer.stop();
            }
            player1.release();
        }
    }

    /**
     * One drag blank: the sentence or image name, the filled word ("" when empty), the expected
     * word and an optional hint.
     */
    private static class Dragobj{
        private String text;
        private String filled;
        private String answer;
        private String hint;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getFilled() {
            return filled;
        }

        public void setFilled(String filled) {
            this.filled = filled;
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


}
