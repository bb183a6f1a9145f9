/*
 * Plays a lesson's explanation audio while switching a slide image to match the playback time, and
 * lists the unit's other lessons for navigation. onCreate parses the lesson and lesson list from
 * JSON intent extras and requests slide data through AsyncHttpPost. imagesHandler turns the reply
 * into lessonCommonList plus the parallel imgpaths and imgfiles lists. initDownLoadData then
 * fetches missing slide images, downloadFile2 fetches missing audio, and init builds the Player
 * and starts playback, so init must not run before lessonCommonList is filled. The m_olduser flag
 * picks the storage layout and source addresses at each step, and a three-minute limit, locked
 * list rows and a tab lead to the payment screen unless the book status is "1" or m_checkstatus is
 * set.
 */
package com.fenvenex.xxyysngt.kewen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.fenvenex.xxyysngt.lesson.Lesson;
import com.fenvenex.xxyysngt.lesson.LessonCommon;
import com.fenvenex.xxyysngt.lesson.LessonImage;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog2;
import com.fenvenex.xxyysngt.view.IVideoView;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 课文讲解
 */
@ContentView(R.layout.activity_kwexplain_main)
public class KwExplainMainActivity extends BaseActivity {
    /**
     * Shows the part of the lesson name up to and including the first 课; onCreate first writes a
     * fixed title here and then replaces it when the name allows.
     */
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    /**
     * Shows the part of the lesson name after the first 课, if there is one.
     */
    @ViewInject(R.id.title_tv2)
    TextView title_tv2;
    /**
     * Plays the bundled welcome clip before the lesson audio, only for the opening lessons chosen
     * by p_index and s_index in init.
     */
    @ViewInject(R.id.video_view)
    IVideoView videoView;
    /**
     * Holds the current slide image; init binds the first slide and the time updater rebinds it as
     * playback crosses slide start times.
     */
    @ViewInject(R.id.iv)
    ImageView iv;
    /**
     * Handed to the Player, which writes the elapsed time into it.
     */
    @ViewInject(R.id.play_time)
    private TextView play_time;
    /**
     * Opens KwExplainMainHPActivity at the current playback position.
     */
    @ViewInject(R.id.qp_tv)
    private TextView qp_tv;
    /**
     * Lesson summary text, made visible by the second tab and hidden by the first.
     */
    @ViewInject(R.id.info_tv)
    private TextView info_tv;
    /**
     * Play and pause toggle; its icon is icon_play while audio plays and role_play0 when paused or
     * finished.
     */
    @ViewInject(R.id.play_iv)
    private ImageView play_iv;
    /**
     * Steps back one slide and seeks the audio to that slide's start time.
     */
    @ViewInject(R.id.left_iv)
    private ImageView left_iv;
    /**
     * Steps forward one slide and seeks the audio to that slide's start time.
     */
    @ViewInject(R.id.right_iv)
    private ImageView right_iv;
    /**
     * Lists the unit's lessons from the "lessons" extra; rows past the second may be locked.
     */
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    /**
     * Audio controls, hidden while the welcome clip plays and shown again when it completes.
     */
    @ViewInject(R.id.img_play_ll)
    private LinearLayout img_play_ll;
    @ViewInject(R.id.img_play_rl)
    private RelativeLayout img_play_rl;
    /**
     * Parsed from the "lesson" extra; stays null when that extra is null or empty, and then
     * nothing further loads.
     */
    private Lesson lesson;
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;
    /**
     * Null until init runs, so any handler that can fire earlier must check it before touching
     * mediaPlayer.
     */
    private Player player1;
    /**
     * Index in lessonCommonList of the slide now shown; set by the time updater and moved by the
     * left and right buttons.
     */
    private int now_playing_index = 0;
    /**
     * Last playback position in milliseconds from the time updater, passed on as "stime" when the
     * qp_tv screen opens.
     */
    private int nowposition = 0;
    @ViewInject(R.id.tab_tv1)
    private TextView tab_tv1;
    @ViewInject(R.id.tab_tv2)
    private TextView tab_tv2;
    @ViewInject(R.id.tab_tv3)
    private TextView tab_tv3;
    @ViewInject(R.id.tab_tv4)
    private TextView tab_tv4;
    @ViewInject(R.id.tab_tv5)
    private TextView tab_tv5;
    /**
     * Passed through unchanged to the lesson list screens and to relaunches of this activity.
     */
    private String book_id, unit_id, unit_name;
    /**
     * One entry per slide, in the order the server sent them; time_start holds seconds as a
     * decimal string that is multiplied by 1000 for comparison with milliseconds.
     */
    private List<LessonCommon> lessonCommonList;
    /**
     * Parsed from the "lessons" extra and fed to ListViewAdapter; null when that extra is missing.
     */
    private ArrayList<Lesson> lessonArrayList;
    ImageOptions imageOptions;
    /**
     * Compared with "0" and "1" in init to decide whether the welcome clip plays first; s_index is
     * set to the tapped row position when another lesson is opened from the list.
     */
    private String p_index, s_index;
    /**
     * Download source for each slide, index-aligned with imgfiles: the full photo path for old
     * users and the photourl for others.
     */
    private List<String> imgpaths;
    /**
     * Local file name part for each slide: the text after "unit_tongbu_image/" for old users and
     * the bare photo name for others.
     */
    private List<String> imgfiles;
    /**
     * Read from SharedUtils when the activity starts; only its sale price is used, in the payment
     * prompt.
     */
    private Book classBook;
    /**
     * One entry per slide download started; only its size is compared with nowdownloads, so what
     * the entries hold does not matter.
     */
    private List<String> undownloads;
    /**
     * Paths of downloads that ended (failed ones too).
     */
    private ArrayList<String> nowdownloads;
    /**
     * Set once the payment prompt has shown, so the prompt appears at most once per activity
     * instance.
     */
    private boolean if_show_zf = false;
    /**
     * Captured from MyApplication.m_User when the activity is constructed; its flags m_olduser and
     * m_checkstatus choose paths and lock behaviour throughout.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("课文讲解");

        imageOptions = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();
        // Every value below is read from the extras; p_index and s_index are later compared with
        // .equals, so they must be present when the lesson is valid.
        Bundle bundle = getIntent().getExtras();
        String lesson_str = bundle.getString("lesson");
        String lessonArray_str = bundle.getString("lessons");
        p_index = bundle.getString("p_index");
        s_index = bundle.getString("s_index");
        book_id = bundle.getString("book_id");
        unit_id = bundle.getString("unit_id");
        unit_name = bundle.getString("unit_name");
        // The saved book is parsed here so that its sale price is ready if the three-minute prompt
        // fires.
        classBook = JSON.parseObject(SharedUtils.getBook(this), Book.class);
        if (lesson_str == null || lesson_str.equals("")) {
            ToastMaker.showLongToast("数据错误！");
        } else {
            lesson = JSON.parseObject(lesson_str, Lesson.class);
            // The cast relies on fastjson returning an ArrayList from parseArray.
            lessonArrayList = (ArrayList<Lesson>) JSON.parseArray(lessonArray_str, Lesson.class);
            if (lesson.getName() != null && !lesson.getName().equals("")) {
                // Example: a name of 第3课春雨 splits into 第3 and 春雨, giving 第3课 as the title and 春雨
                // as the subtitle; a name of 第3课 alone gives one part, because split drops
                // trailing empty strings.
                String[] sz = lesson.getName().split("课");
                if (sz.length > 0 && sz[0] != null && !sz[0].equals("")) {
                    title_tv.setText(sz[0] + "课");
                }
                if (sz.length > 1 && sz[1] != null && !sz[1].equals("")) {
                    title_tv2.setText(sz[1]);
                }
            }
            if (lesson.getSummary() != null && !lesson.getSummary().equals(""))
                info_tv.setText(lesson.getSummary());
            // Book status "1" or m_checkstatus hides the fifth tab, which only leads to payment;
            // these are the same conditions that unlock list rows and skip the three-minute
            // prompt.
            if (SharedUtils.getBookStatus(this).equals("1") || myuser.m_checkstatus) {
                tab_tv5.setVisibility(View.GONE);
            }
            // Old users ask for the synchronized image list and get message 29 back; others ask
            // for the slide rows and get message 159. Both replies go to imagesHandler.
            if (myuser.m_olduser) {
                AsyncHttpPost.getInstance(imagesHandler).tongbu_image(SharedUtils.getUserId(this), lesson.getId());
            } else {
                AsyncHttpPost.getInstance(imagesHandler).kw_slide(lesson.getId());
            }
        }
    }

    /**
     * Bound to the main looper, so the handler can touch views and start the download chain
     * directly.
     */
    Handler imagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Code 29 carries a list of LessonImage objects; each becomes an image-type
                // LessonCommon and adds one download source and one local name.
                if (msg.what == 29) {
                    ArrayList<LessonImage> lessonImages = (ArrayList<LessonImage>) msg.obj;
                    if (lessonImages != null && lessonImages.size() > 0) {
                        lessonCommonList = new ArrayList<>();
                        imgpaths = new ArrayList<>();
                        imgfiles = new ArrayList<>();
                        for (int i = 0; i < lessonImages.size(); i++) {
                            LessonImage lessonImage = lessonImages.get(i);
                            LessonCommon lessonCommon = new LessonCommon();
                            lessonCommon.setEx_type("image");
                            lessonCommon.setLesson_id(lessonImage.getLesson_id());
                            lessonCommon.setPhoto(lessonImage.getPhoto());
                            imgpaths.add(lessonImage.getPhoto());
                            // The local name is the text after "unit_tongbu_image/" in the photo
                            // path; init and the time updater rebuild the same name from the same
                            // split, so the file checks line up.
                            imgfiles.add(lessonImage.getPhoto().split("unit_tongbu_image/")[1]);
                            lessonCommon.setTime_start(lessonImage.getTime_start());
                            lessonCommon.setTime_end(lessonImage.getTime_end());
                            lessonCommon.setId(lessonImage.getId());
                            lessonCommonList.add(lessonCommon);
                        }
                        initDownLoadData();
                    }
                } else if (msg.what == 159) {
                    // Code 159 carries a JSONArray of rows; each row is first turned into a
                    // LessonImage and then into a LessonCommon.
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    if (jsonArray != null) {
                        List<LessonImage> lessonImages = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            LessonImage lessonImage = new LessonImage();
                            // Row layout by position: 0 is the id, 1 the start time in seconds, 2
                            // the photo file name and 3 its download address. Missing cells fall
                            // back to 0 or an empty string.
                            JSONArray jsonArrayi = jsonArray.optJSONArray(i);
                            int id = jsonArrayi.optInt(0, 0);
                            String time_start = jsonArrayi.optString(1, "");
                            String photo = jsonArrayi.optString(2, "");
                            String photourl = jsonArrayi.optString(3, "");
                            lessonImage.setId(String.valueOf(id));
                            lessonImage.setLesson_id(lesson.getId());
                            lessonImage.setTime_start(time_start);
                            // These rows carry no end time, so it is set to "0"; slide switching
                            // only reads start times.
                            lessonImage.setTime_end("0");
                            lessonImage.setPhoto(photo);
                            lessonImage.photourl = photourl;
                            lessonImages.add(lessonImage);
                        }
                        // The list was just created, so the null check never fails; the size check
                        // catches an empty array.
                        if (lessonImages != null && lessonImages.size() > 0) {
                            lessonCommonList = new ArrayList<>();
                            imgpaths = new ArrayList<>();
                            imgfiles = new ArrayList<>();
                            for (int i = 0; i < lessonImages.size(); i++) {
                                LessonImage lessonImage = lessonImages.get(i);
                                LessonCommon lessonCommon = new LessonCommon();
                                lessonCommon.setEx_type("image");
                                lessonCommon.setLesson_id(lessonImage.getLesson_id());
                                lessonCommon.setPhoto(lessonImage.getPhoto());
                                lessonCommon.photourl = lessonImage.photourl;
                                imgpaths.add(lessonImage.photourl);
                                imgfiles.add(lessonImage.getPhoto());
                                lessonCommon.setTime_start(lessonImage.getTime_start());
                                lessonCommon.setTime_end(lessonImage.getTime_end());
                                lessonCommon.setId(lessonImage.getId());
                                lessonCommonList.add(lessonCommon);
                            }
                            initDownLoadData();
                        } else {
                            // With no slides nothing is downloaded and init never runs, so no
                            // player is created for this lesson.
                            ToastMaker.showShortToast("数据整理中...");
                        }
                    }
                } else {
                    // Any other message code, including a failed request, only shows an error
                    // toast.
                    ToastMaker.showShortToast("获取课程PPT信息出错！");
                }
            }
        }
    };

    /**
     * Creates the player, shows the first slide and starts either the welcome clip or the lesson
     * audio. It runs once the slide images and the audio download have ended.
     */
    private void init() {
        // Download callbacks can arrive after the user has left the screen, so a destroyed
        // activity stops here before touching views or creating a player.
        if (isDestroyed()) {
            return;
        }
        // Closes the wait dialog that initDownLoadData opened.
        dialog.dismiss();
        player1 = new Player();
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        player1.setSkbProgress(seekBar);
        player1.setTimeView(play_time);
        // When the audio ends, only the icon is reset; tapping play afterwards resumes because the
        // position is then past 1 ms.
        player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                play_iv.setImageResource(R.mipmap.role_play0);
            }
        });
        // The first slide is bound up front because the time updater only switches when the time
        // is strictly greater than a start time, so at 0 ms with a start of "0" nothing would be
        // shown.
        if (myuser.m_olduser) {
            File file_image = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(0).getPhoto().split("unit_tongbu_image/")[1]);
            if (file_image.exists()) {
                x.image().bind(iv, file_image.getPath(), imageOptions, null);
            } else {
                x.image().bind(iv, lessonCommonList.get(0).getPhoto(), imageOptions, null);
            }
        } else {
            // New users' files live in the shared cache folder, named with the current book id, an
            // underscore and the photo name. When the file is missing the image loads through the
            // app proxy, with the file name added as a query parameter.
            File file_image = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lessonCommonList.get(0).getPhoto());
            if (file_image.exists()) {
                x.image().bind(iv, file_image.getPath(), imageOptions, null);
            } else {
                String proxyUrl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(0).photourl + "&filename=" + lessonCommonList.get(0).getPhoto());
                x.image().bind(iv, proxyUrl, imageOptions, null);
            }
        }
        // Called with the elapsed and total time in milliseconds as playback advances; it drives
        // both the payment prompt and the slide switching.
        player1.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int time, int max) {
                nowposition = time;
                // 180000 ms is three minutes. Past that point, unless the book status is "1", the
                // user has m_checkstatus set, or the prompt has already shown, playback pauses and
                // the prompt appears.
                if (time > 180000 && !SharedUtils.getBookStatus(KwExplainMainActivity.this).equals("1") && !if_show_zf && !myuser.m_checkstatus) {
                    if (player1.mediaPlayer.isPlaying()) {
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                    }
                    // The price string is read as a whole number of hundredths: "1990" gives 19
                    // and "90", shown as 19.90, and "5" gives 0.05.
                    BaseDialog2.getDialog(KwExplainMainActivity.this, "",
                            "您可以继续体验本免费单元",
                            "或 使用本册书所有课程内容，只需支付",
                            Integer.parseInt(classBook.getSale_price()) / 100 + "." + String.format("%02d", Integer.parseInt(classBook.getSale_price()) % 100),
                            null, "前往支付", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                                    startActivity(intent);
                                }
                            }, "继续体验", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                    // Set after the dialog shows, so later updates past three minutes do not open
                    // it again even if the user chose to keep going.
                    if_show_zf = true;
                }
                // Picks the slide whose time span contains the current time. For example, with
                // start times "0" and "12.5", 5000 ms falls in slide 0 and 13000 ms in slide 1.
                // The comparisons are strict, so a time exactly on a boundary leaves
                // now_playing_index as it was.
                for (int i = 0; i < lessonCommonList.size(); i++) {
                    if (i < lessonCommonList.size() - 1) {
                        // Every slide except the last is bounded by the next slide's start time,
                        // not by its own time_end.
                        if (time > Double.parseDouble(lessonCommonList.get(i).getTime_start()) * 1000 && time < Double.parseDouble(lessonCommonList.get(i + 1).getTime_start()) * 1000) {
                            now_playing_index = i;
                            if (lessonCommonList.get(i).getEx_type().equals("image")) {
                                if (myuser.m_olduser) {
                                    File file_image = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_tongbu_image/")[1]);
                                    if (file_image.exists()) {
                                        x.image().bind(iv, file_image.getPath(), imageOptions, null);
                                    } else {
                                        x.image().bind(iv, lessonCommonList.get(i).getPhoto(), imageOptions, null);
                                    }
                                } else {
                                    File file_image = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lessonCommonList.get(i).getPhoto());
                                    if (file_image.exists()) {
                                        x.image().bind(iv, file_image.getPath(), imageOptions, null);
                                    } else {
                                        String proxyUrl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl + "&filename=" + lessonCommonList.get(i).getPhoto());
                                        x.image().bind(iv, proxyUrl, imageOptions, null);
                                    }
                                }
                            }
                        }
                    } else {
                        // The last slide has no upper bound and matches any time after its start.
                        if (time > Double.parseDouble(lessonCommonList.get(i).getTime_start()) * 1000) {
                            now_playing_index = i;
                            if (lessonCommonList.get(i).getEx_type().equals("image")) {
                                if (myuser.m_olduser) {
                                    File file_image = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_tongbu_image/")[1]);
                                    if (file_image.exists()) {
                                        x.image().bind(iv, file_image.getPath(), imageOptions, null);
                                    } else {
                                        x.image().bind(iv, lessonCommonList.get(i).getPhoto(), imageOptions, null);
                                    }
                                } else {
                                    File file_image = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lessonCommonList.get(i).getPhoto());
                                    if (file_image.exists()) {
                                        x.image().bind(iv, file_image.getPath(), imageOptions, null);
                                    } else {
                                        String proxyUrl = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl + "&filename=" + lessonCommonList.get(i).getPhoto());
                                        x.image().bind(iv, proxyUrl, imageOptions, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // The adapter is attached only here, so the lesson list stays empty until the downloads
        // have ended.
        if (lessonArrayList != null && lessonArrayList.size() > 0) {
            listview.setAdapter(new ListViewAdapter(getBaseContext(), lessonArrayList));
        }
        // The first lessons, with p_index "0" and s_index "0" or "1", play the raw welcome clip
        // before the audio. The audio controls stay hidden until the clip completes.
        if (p_index.equals("0") && (s_index.equals("0") || s_index.equals("1"))) {
            videoView.setVisibility(View.VISIBLE);
            img_play_ll.setVisibility(View.GONE);
            img_play_rl.setVisibility(View.GONE);
            // 设置播放地址
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/welcom"));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.start();
                }
            });
            // When the clip ends, the controls are shown and the lesson audio starts from the
            // local file if present, otherwise from its remote or proxied address.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoView.setVisibility(View.GONE);
                    img_play_ll.setVisibility(View.VISIBLE);
                    img_play_rl.setVisibility(View.VISIBLE);
                    if (myuser.m_olduser) {
                        // For old users the local audio name is the text after
                        // "upload/unit_tongbu/" in the audio path, matching what initDownLoadData
                        // and downloadFile2 save.
                        File file_audio = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                        if (file_audio.exists()) {
                            player1.playUrl(file_audio.getPath());
                        } else {
                            player1.playUrl(lesson.getAudio());
                        }
                    } else {
                        File file_audio = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
                        if (file_audio.exists()) {
                            player1.playUrl(file_audio.getPath());
                        } else {
                            String proxyUrl = MyApplication.getProxy().getProxyUrl(lesson.audiourl + "&filename=" + lesson.getAudio());
                            player1.playUrl(proxyUrl);
                        }
                    }
                    play_iv.setImageResource(R.mipmap.icon_play);
                }
            });
        } else {
            // All other lessons start the audio at once, with the same local-first choice of
            // source.
            if (myuser.m_olduser) {
                File file_audio = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                if (file_audio.exists()) {
                    player1.playUrl(file_audio.getPath());
                } else {
                    player1.playUrl(lesson.getAudio());
                }
            } else {
                File file_audio = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
                if (file_audio.exists()) {
                    player1.playUrl(file_audio.getPath());
                } else {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(lesson.audiourl + "&filename=" + lesson.getAudio());
                    player1.playUrl(proxyUrl);
                }
            }
            play_iv.setImageResource(R.mipmap.icon_play);
        }
        // Marks the first tab as selected, matching the list being visible at start.
        tab_tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Shows the wait dialog that init() dismisses. Every slide image not yet on disk is queued for
     * download. undownloads is filled before any completion is compared against it, and each
     * onSuccess (also called on an error) adds one entry to nowdownloads. The audio step begins
     * when both sizes match. When no image needs downloading, the audio step starts straight away.
     */
    private void initDownLoadData() {
        if (isDestroyed()) {
            return;
        }
        // The dialog is stored in the inherited dialog field so that init can dismiss it.
        dialog = showWaitDialog("数据加载中...", false, null);
        undownloads = new ArrayList<>();
        nowdownloads = new ArrayList<>();
        // imgpaths and imgfiles are index-aligned, so entry i of one pairs with entry i of the
        // other.
        for (int i = 0; i < imgpaths.size(); i++) {
            if (myuser.m_olduser) {
                File imagefile = new File(getApplicationContext().getFilesDir() + imgfiles.get(i));
                // Names containing a ".." segment are neither downloaded nor counted, so they
                // cannot hold up the size match that starts the audio step.
                if (!imagefile.exists() && !hasParentSegment(imgfiles.get(i))) {
                    undownloads.add(imgpaths.get(i));
                    downloadFile(imgpaths.get(i), getApplicationContext().getFilesDir() + imgfiles.get(i));
                }
            } else {
                File imagefile = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + imgfiles.get(i));
                if (!imagefile.exists() && !hasParentSegment(imgfiles.get(i))) {
                    // This adds the file name rather than the source address, unlike the old-user
                    // branch; either way only the list's size is used.
                    undownloads.add(imgfiles.get(i));
                    downloadFile(imgpaths.get(i), MyApplication.m_cachepath + myuser.m_CurBookid + "_" + imgfiles.get(i));
                }
            }
        }
        // No download was started, so no callback will trigger the audio step; it has to begin
        // here.
        if (undownloads.size() == 0) {
            if (myuser.m_olduser) {
                File audiofile = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                if (audiofile.exists()) {
                    init();
                } else {
                    downloadFile2(lesson.getAudio(), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                }
            } else {
                File audiofile = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
                if (audiofile.exists()) {
                    init();
                } else {
                    downloadFile2(lesson.audiourl, MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
                }
            }
        }
    }

    /**
     * Static, so one pool serves every instance of this activity.
     */
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);

    /**
     * Starts one slide image download to savePath. Its callback counts the download as ended
     * whether it succeeded or failed.
     */
    private void downloadFile(String path, String savePath) {
        RequestParams requestParams = new RequestParams(path);
        requestParams.setSaveFilePath(savePath);
        // Logs the target path under the tag setSaveFilePath.
        Log.e("setSaveFilePath", "onSuccess==" + savePath);
        requestParams.setCancelFast(true);// 是否可以被立即停止.
        requestParams.setAutoRename(false);// 不自动对保存的文件命名
        requestParams.setAutoResume(true);// 若文件已经存在从文件的结尾继续下载
        // All downloads share one three-thread pool, so its threads are reused.
        requestParams.setExecutor(DOWNLOAD_EXECUTOR);// 自定义线程池
        x.http().get(requestParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long curLen, long total, boolean isDownloading) {
            }

            @Override
            public void onSuccess(File arg0) {
                // Each ended download adds one entry; the list only grows, so the sizes match
                // once, when the last started download ends.
                nowdownloads.add(arg0.getPath());
                // The audio step here is the same as in initDownLoadData: init if the audio file
                // exists, otherwise downloadFile2.
                if (nowdownloads.size() == undownloads.size()) {
                    if (myuser.m_olduser) {
                        File audiofile = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                        if (audiofile.exists()) {
                            init();
                        } else {
                            downloadFile2(lesson.getAudio(), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                        }
                    } else {
                        File audiofile = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
                        if (audiofile.exists()) {
                            init();
                        } else {
                            downloadFile2(lesson.audiourl, MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
                        }
                    }
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                // A failure is handled as a success at the intended path, so a failed image still
                // counts toward the total. The time updater later finds no local file and loads
                // the image from its remote address.
                onSuccess(new File(savePath));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
        });
    }

    /**
     * Reports whether any segment between / or \ separators is exactly "..". For example,
     * "a/../b.png" splits into a, .. and b.png and returns true, while "a..b.png" returns false;
     * null returns false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the lesson audio to savePath and calls init() when done; after a failure playback
     * uses the remote address. When savePath has a ".."
     * segment, the download is skipped and init() runs at once. Playback then finds no local file
     * and uses the remote address.
     */
    private void downloadFile2(String path, String savePath) {
        if (hasParentSegment(savePath)) {
            init();
            return;
        }
        RequestParams requestParams = new RequestParams(path);
        requestParams.setSaveFilePath(savePath);
        requestParams.setCancelFast(true);// 是否可以被立即停止.
        requestParams.setAutoRename(false);// 不自动对保存的文件命名
        requestParams.setAutoResume(true);// 若文件已经存在从文件的结尾继续下载
        requestParams.setExecutor(DOWNLOAD_EXECUTOR);// 自定义线程池
        x.http().get(requestParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long curLen, long total, boolean isDownloading) {
            }

            @Override
            public void onSuccess(File arg0) {
                // Ends the chain: init creates the player and chooses the local file if it now
                // exists.
                init();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                // Treats a failed audio download like a finished one, so init runs either way and
                // the wait dialog still closes.
                onSuccess(new File(savePath));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
        });
    }

    /**
     * Wires every click handler. The handlers that can run before init check player1 for null, or,
     * for the left button, only act once now_playing_index is above 0, which needs the player's
     * time updater.
     */
    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the slides and audio have loaded do nothing.
                if (player1 == null) {
                    return;
                }
                if (!player1.mediaPlayer.isPlaying()) {
                    // Resumes only once playback has actually started, with the position past 1
                    // ms, so a tap before the audio begins has no effect.
                    if (player1.mediaPlayer.getCurrentPosition() > 1) {
                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }
                } else {
                    player1.mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
            }
        });
        left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the first slide. After seeking, playback resumes if it was paused.
                if (now_playing_index > 0) {
                    now_playing_index--;
                    player1.mediaPlayer.seekTo((int) (Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) * 1000));
                    if (!player1.mediaPlayer.isPlaying()) {
                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }
                }
            }
        });
        right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last slide. Does nothing before the slides and audio are loaded.
                if (player1 != null && now_playing_index < lessonCommonList.size() - 1) {
                    now_playing_index++;
                    player1.mediaPlayer.seekTo((int) (Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) * 1000));
                    if (!player1.mediaPlayer.isPlaying()) {
                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }
                }
            }
        });
        // Pauses playback first so the audio does not keep running behind the new screen, then
        // passes the lesson and the position in milliseconds as "stime".
        qp_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (player1 != null && player1.mediaPlayer.isPlaying()) {
                    player1.mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
                Intent intent = new Intent(KwExplainMainActivity.this, KwExplainMainHPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("lesson", JSON.toJSONString(lesson));
                bundle.putString("p_index", p_index);
                bundle.putString("s_index", s_index);
                bundle.putInt("stime", nowposition);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // The first two tabs switch between the lesson list and the summary, highlighting the
        // chosen tab and greying the other.
        tab_tv1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                tab_tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
                listview.setVisibility(View.VISIBLE);
                tab_tv2.setTextColor(getResources().getColor(R.color.github_color));
                info_tv.setVisibility(View.GONE);
            }
        });
        tab_tv2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                tab_tv2.setTextColor(getResources().getColor(R.color.colorPrimary));
                info_tv.setVisibility(View.VISIBLE);
                tab_tv1.setTextColor(getResources().getColor(R.color.github_color));
                listview.setVisibility(View.GONE);
            }
        });
        // Old users go to KewenListActivity and others to KewenList4Activity, each with the book,
        // unit id and unit name.
        tab_tv3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (player1 != null && player1.mediaPlayer.isPlaying()) {
                    player1.mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
                Intent intent;
                if (myuser.m_olduser) {
                    intent = new Intent(getApplicationContext(),
                            KewenListActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(),
                            KewenList4Activity.class);
                }
                intent.putExtra("book_id", book_id);
                intent.putExtra("unit_id", unit_id);
                intent.putExtra("unit_name", unit_name);
                startActivity(intent);
            }
        });
        // Opens KwExpExMainActivity with the same lesson and indices, pausing playback first.
        tab_tv4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (player1 != null && player1.mediaPlayer.isPlaying()) {
                    player1.mediaPlayer.pause();
                    play_iv.setImageResource(R.mipmap.role_play0);
                }
                Intent intent = new Intent(KwExplainMainActivity.this, KwExpExMainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("lesson", JSON.toJSONString(lesson));
                bundle.putString("p_index", p_index);
                bundle.putString("s_index", s_index);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        tab_tv5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    /**
     * Rows show each lesson split into two lines. The current lesson is highlighted, and rows past
     * the second carry a lock unless the book status is "1" or the user has m_checkstatus set.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Lesson> {
        public ListViewAdapter(Context context, ArrayList<Lesson> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag2 vh;
            // Recycled rows keep their TextViewTag2 holder in the view tag, so the findViewById
            // lookups only run when a row is inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lesson_list_item, parent, false);
                final TextView textView = (TextView) convertView.findViewById(R.id.tv);
                final TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                vh = new TextViewTag2(textView, textView2, lock_ll);
                convertView.setTag(vh);
            } else {
                vh = (TextViewTag2) convertView.getTag();
            }
            // Positions 0 and 1 are always open; the same rule decides what a tap does below.
            if (SharedUtils.getBookStatus(KwExplainMainActivity.this).equals("1") || position <= 1 || myuser.m_checkstatus) {
                vh.lock_ll.setVisibility(View.INVISIBLE);
            } else {
                vh.lock_ll.setVisibility(View.VISIBLE);
            }
            final Lesson winData = datas.get(position);
            // Example: 春雨第3课 splits into 春雨 and 3课, giving name1 春雨 and name2 第3课. A name without
            // 第 sets only name1, so name2 keeps whatever value the Lesson already had.
            String[] strs = winData.getName().split("第");
            winData.setName1(strs[0]);
            if (strs.length > 1 && strs[1] != null)
                winData.setName2("第" + strs[1]);
            vh.textView.setText(winData.getName1());
            vh.textView2.setText(winData.getName2());
            // Rows match the current lesson by full name, not by id.
            if (winData.getName().equals(lesson.getName())) {
                vh.textView.setTextColor(getResources().getColor(R.color.green));
                vh.textView2.setTextColor(getResources().getColor(R.color.green));
            } else {
                vh.textView.setTextColor(getResources().getColor(R.color.black));
                vh.textView2.setTextColor(getResources().getColor(R.color.common_tv_color));
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A locked row pauses playback and opens the payment screen instead of the
                    // lesson.
                    if (!SharedUtils.getBookStatus(KwExplainMainActivity.this).equals("1") && position > 1 && !myuser.m_checkstatus) {
                        if (player1 != null && player1.mediaPlayer.isPlaying()) {
                            player1.mediaPlayer.pause();
                            play_iv.setImageResource(R.mipmap.role_play0);
                        }
                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(intent);
                    } else {
                        if (player1 != null && player1.mediaPlayer.isPlaying()) {
                            player1.mediaPlayer.pause();
                            play_iv.setImageResource(R.mipmap.role_play0);
                        }
                        // An open row restarts this activity with the tapped lesson, the same list
                        // and indices, and s_index set to the row position. The current screen
                        // then finishes, so each change of lesson replaces the activity rather
                        // than stacking another.
                        Intent intent0 = new Intent(KwExplainMainActivity.this, KwExplainMainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("lesson", JSON.toJSONString(winData));
                        bundle.putString("lessons", JSON.toJSONString(lessonArrayList));
                        bundle.putString("p_index", p_index);
                        bundle.putString("s_index", position + "");
                        bundle.putString("book_id", book_id);
                        bundle.putString("unit_id", unit_id);
                        bundle.putString("unit_name", unit_name);
                        intent0.putExtras(bundle);
                        startActivity(intent0);
                        finish();
                    }
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only if init ran; it is stopped if playing and then released.
        if (player1 != null) {
            if (player1.mediaPlayer.isPlaying()) {
                player1.mediaPlayer.stop();
            }
            player1.release();
        }
    }

    /**
     * Row view holder for ListViewAdapter: the two name lines and the lock overlay, plus a wordId
     * field with its accessors.
     */
    public static class TextViewTag2 {
        public TextView textView;
        public TextView textView2;
        public String wordId;
        public LinearLayout lock_ll;

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }


        public TextViewTag2(TextView textView, TextView textView2, LinearLayout lock_ll) {
            this.textView = textView;
            this.textView2 = textView2;
            this.lock_ll = lock_ll;
        }
    }

    /**
     * Converts the seek bar's progress into a time in milliseconds and seeks there when the user
     * lets go.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Scales progress to the audio duration: progress 50 of max 100 on a 200000 ms track
            // gives 100000 ms. It is recomputed on every change, including those the Player makes
            // itself.
            this.progress = progress * player1.mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the last computed time and resumes playback if it was paused, setting the
            // icon to playing.
            player1.mediaPlayer.seekTo(progress);
            play_iv.setImageResource(R.mipmap.icon_play);
            if (!player1.mediaPlayer.isPlaying()) {
                player1.mediaPlayer.start();
            }
        }
    }
}
