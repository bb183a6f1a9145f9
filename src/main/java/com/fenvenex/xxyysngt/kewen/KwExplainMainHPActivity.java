/*
 * Plays a lesson's narration audio while showing a slide image chosen by the playback time, after
 * fetching the slide list and storing slides and audio on the device. onCreate asks the server for
 * the slide list, and myuser.m_olduser chooses which of two requests it sends. imagesHandler turns
 * either reply into lessonCommonList, imgpaths and imgfiles, then calls initDownLoadData. That
 * method downloads each missing slide and counts finished downloads in nowdownloads; once all are
 * done it fetches the audio if needed. init then builds the Player, shows the first slide and
 * starts playback, and the Player's time callback picks the current slide, sets now_playing_index
 * for the previous and next buttons, and may open a payment dialog once.
 */
package com.fenvenex.xxyysngt.kewen;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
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
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.io.File;
import java.io.IOException;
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

@ContentView(R.layout.activity_kwexplain_main_hp)
public class KwExplainMainHPActivity extends BaseActivity {
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;

    @ViewInject(R.id.play_iv)
    private ImageView play_iv;

    @ViewInject(R.id.left_iv)
    private ImageView left_iv;

    @ViewInject(R.id.right_iv)
    private ImageView right_iv;

    @ViewInject(R.id.play_time)
    private TextView play_time;

    /**
     * Parsed from the "lesson" extra in onCreate; it supplies the id for both server requests and
     * the audio name or address.
     */
    private Lesson lesson;

    /**
     * Index into lessonCommonList of the slide shown now. The time callback sets it, and the left
     * and right buttons step it within 0 to size minus 1.
     */
    private int now_playing_index = 0;

    /**
     * Entries for slides that had no local copy and were queued for download. Only its size is
     * read: the audio step runs when nowdownloads reaches that count.
     */
    private List<String> undownloads;
    private ArrayList<String> nowdownloads;

    @ViewInject(R.id.fh_tv)
    private TextView fh_tv;

    /**
     * Start position in milliseconds from the "stime" extra. It is -1 when the extra is absent,
     * and only a value above 0 causes a seek in init.
     */
    private int stime = -1;

    /**
     * Set once the payment dialog has been shown, so the time callback opens it at most once per
     * activity instance.
     */
    private boolean if_show_zf = false;

    /**
     * Book read from shared storage in onCreate; its sale_price, in cents, is shown in the payment
     * dialog.
     */
    private Book classBook;

    /**
     * Read from MyApplication.m_User when the activity object is created. m_olduser selects the
     * request, the storage place and the address form for every file, and m_CurBookid prefixes
     * cached file names.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    ImageOptions imageOptions;

    @ViewInject(R.id.iv)
    ImageView iv;

    /**
     * Runs on the main looper, so the replies it handles may touch views and the fields that init
     * later reads. Message 29 carries a list of LessonImage and message 159 a JSONArray of rows;
     * both become the same three parallel lists.
     */
    Handler imagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg != null) {
                // Here the photo is a full address, and the local name is the part after
                // "unit_tongbu_image/". split(...)[1] expects that marker to be present.
                if (msg.what == 29) {
                    List<LessonImage> listimages = (ArrayList<LessonImage>) msg.obj;
                    // A null or empty list ends here with no toast and no download, so nothing
                    // further loads.
                    if (listimages != null && listimages.size() > 0) {
                        lessonCommonList = new ArrayList<LessonCommon>();
                        imgpaths = new ArrayList<String>();
                        imgfiles = new ArrayList<String>();

                        for (int i = 0; i < listimages.size(); i++) {
                            LessonImage image = listimages.get(i);
                            LessonCommon common = new LessonCommon();
                            common.setEx_type("image");
                            common.setLesson_id(image.getLesson_id());
                            common.setPhoto(image.getPhoto());
                            imgpaths.add(image.getPhoto());
                            // Example: a photo ending in "unit_tongbu_image/a/b.jpg" gives the
                            // name "a/b.jpg". That name is later appended straight to the files
                            // directory path string.
                            imgfiles.add(image.getPhoto().split("unit_tongbu_image/")[1]);
                            common.setTime_start(image.getTime_start());
                            common.setTime_end(image.getTime_end());
                            common.setId(image.getId());
                            lessonCommonList.add(common);
                        }

                        initDownLoadData();
                    }
                } else if (msg.what == 159) {
                    // Each row is an array read by position as id, start time, file name and
                    // download address, with 0 or an empty string when a cell is missing.
                    JSONArray rows = (JSONArray) msg.obj;
                    if (rows != null) {
                        List<LessonImage> listimages = new ArrayList<LessonImage>();
                        for (int i = 0; i < rows.length(); i++) {
                            LessonImage imageinfo1 = new LessonImage();
                            JSONArray rowinfo1 = rows.optJSONArray(i);
                            int rowid1 = rowinfo1.optInt(0, 0);
                            String itime_start1 = rowinfo1.optString(1, "");
                            String iphoto1 = rowinfo1.optString(2, "");
                            String iphotourl1 = rowinfo1.optString(3, "");

                            imageinfo1.setId(rowid1 + "");
                            imageinfo1.setLesson_id(lesson.getId());
                            imageinfo1.setTime_start(itime_start1);
                            // These rows give no end time; slide choice in init reads only the
                            // next slide's start.
                            imageinfo1.setTime_end("0");
                            imageinfo1.setPhoto(iphoto1);
                            imageinfo1.photourl = iphotourl1;

                            listimages.add(imageinfo1);
                        }

                        if (listimages.size() > 0) {
                            lessonCommonList = new ArrayList<LessonCommon>();
                            imgpaths = new ArrayList<String>();
                            imgfiles = new ArrayList<String>();

                            for (int i = 0; i < listimages.size(); i++) {
                                LessonImage image = listimages.get(i);
                                LessonCommon common = new LessonCommon();
                                common.setEx_type("image");
                                common.setLesson_id(image.getLesson_id());
                                common.setPhoto(image.getPhoto());
                                common.photourl = image.photourl;

                                // Here the download source is the row's address and the local name
                                // is the bare file name, while message 29 takes both from the
                                // photo.
                                imgpaths.add(image.photourl);
                                imgfiles.add(image.getPhoto());

                                common.setTime_start(image.getTime_start());
                                common.setTime_end(image.getTime_end());
                                common.setId(image.getId());
                                lessonCommonList.add(common);
                            }

                            initDownLoadData();
                        } else {
                            // With no rows there is only a toast; the wait dialog never opens and
                            // playback never starts.
                            ToastMaker.showShortToast("数据整理中...");
                        }
                    }

                } else {
                    ToastMaker.showShortToast("获取课程PPT信息出错！");
                }
            }
        }
    };

    /**
     * Parallel lists filled in the same order: imgpaths holds download sources, imgfiles local
     * names, and lessonCommonList the slide timing used during playback.
     */
    private List<String> imgpaths;
    private List<String> imgfiles;
    private List<LessonCommon> lessonCommonList;

    private Player player1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides are stretched to fill the view, and a failed load shows the launcher icon
        // instead.
        imageOptions = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();

        Bundle bundle = getIntent().getExtras();
        String sj = bundle.getString("lesson");
        // The book is parsed even when the lesson extra is missing, so its price is ready for the
        // dialog.
        String b1 = SharedUtils.getBook(this);
        classBook = JSON.parseObject(b1, Book.class);
        // Without a lesson no request is sent, and the screen shows only the toast.
        if (sj == null || sj.equals("")) {
            ToastMaker.showLongToast("数据错误！");
        } else {
            lesson = JSON.parseObject(sj, Lesson.class);
            stime = bundle.getInt("stime", -1);
            if (myuser.m_olduser) {
                // Either request answers through imagesHandler, which builds the slide lists from
                // message 29 or 159.
                AsyncHttpPost.getInstance(imagesHandler).tongbu_image(SharedUtils.getUserId(this), lesson.getId());
            } else {
                AsyncHttpPost.getInstance(imagesHandler).kw_slide(lesson.getId());
            }
        }
    }

    /**
     * Runs once all needed downloads have ended, or when none were needed. The isDestroyed check
     * keeps a late download callback from setting up a player on a closed screen.
     */
    private void init() {
        if (isDestroyed()) {
            return;
        }
        // Closes the wait dialog opened by initDownLoadData, which always runs before this method.
        dialog.dismiss();
        player1 = new Player();
        seekBar.setOnSeekBarChangeListener(new KwExplainMainHPActivity.SeekBarChangeEvent());
        player1.setSkbProgress(seekBar);
        player1.setTimeView(play_time);
        // When the audio ends, the button shows the paused icon, the same one the play button uses
        // after a pause.
        player1.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play_iv.setImageResource(R.mipmap.role_play0);
            }
        });

        // The first slide is shown before playback starts: the stored copy if it exists, otherwise
        // its remote source. For new users the remote source goes through the application's proxy,
        // with the file name added as a filename parameter.
        if (myuser.m_olduser) {
            File file = new File(this.getApplicationContext().getFilesDir() + lessonCommonList.get(0).getPhoto().split("unit_tongbu_image/")[1]);
            if (file.exists()) {
                x.image().bind(this.iv, file.getPath(),imageOptions,null);
            } else {
                x.image().bind(this.iv, lessonCommonList.get(0).getPhoto(),imageOptions,null);
            }

        } else {
            File file = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lessonCommonList.get(0).getPhoto());
            if (file.exists()) {
                x.image().bind(this.iv, file.getPath(),imageOptions,null);
            } else {
                String url=MyApplication.getProxy().getProxyUrl(lessonCommonList.get(0).photourl + "&filename=" + lessonCommonList.get(0).getPhoto());
                x.image().bind(this.iv, url,imageOptions,null);
            }
        }

        // Player calls this as playback moves, with the position and duration in milliseconds. It
        // checks the payment rule first and then picks the slide.
        player1.setOnMediaPlayTimeUpdater(new Player.OnMediaPlayTimeUpdater() {
            @Override
            public void timeUpdater(int currentPosition, int duration) {
                // After three minutes of a book not yet paid for, offer the payment dialog once
                if (currentPosition > 180000 && !SharedUtils.getBookStatus(KwExplainMainHPActivity.this).equals("1") && !if_show_zf && !myuser.m_checkstatus) {
                    // Pausing before the dialog keeps the narration from running on past three
                    // minutes while the dialog is open.
                    if (player1.mediaPlayer.isPlaying()) {
                        player1.mediaPlayer.pause();
                        play_iv.setImageResource(R.mipmap.role_play0);
                    }
                    // The price text comes from sale_price in cents: "1990" gives 1990 / 100 = 19
                    // and 1990 % 100 = 90, so "19.90", and "5" gives "0.05".
                    BaseDialog2.getDialog(KwExplainMainHPActivity.this, "",
                            "您可以继续体验本免费单元", "或 使用本册书所有课程内容，只需支付", Integer.parseInt(classBook.getSale_price()) / 100 + "." + String.format("%02d", Integer.parseInt(classBook.getSale_price()) % 100), null, "前往支付", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The pay button opens the payment screen; playback stays
                                    // paused until play is pressed again.
                                    Intent z = new Intent(getApplicationContext(), PayDemoActivity.class);
                                    startActivity(z);
                                }
                            }, "继续体验", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // Set even when the user only dismisses, so continuing to listen never brings
                    // the dialog back.
                    if_show_zf = true;
                }
                // Each tick scans every slide and rebinds the image of the one whose window holds
                // the position, with start times in seconds multiplied by 1000. Example: starts
                // "0", "12.5" and "30" with position 15000 give 12500 < 15000 < 30000, so slide 1.
                // The bounds are strict, so a position of exactly 12500, or of 0, matches no slide
                // and the index keeps its old value.
                for (int i = 0; i < lessonCommonList.size(); i++) {
                    // Every slide but the last ends where the next one starts.
                    if (i < lessonCommonList.size() - 1) {
                        if (currentPosition > Double.parseDouble(lessonCommonList.get(i).getTime_start()) * 1000 && currentPosition < Double.parseDouble(lessonCommonList.get(i + 1).getTime_start()) * 1000) {
                            now_playing_index = i;
                            if (lessonCommonList.get(i).getEx_type().equals("image")) {
                                if (myuser.m_olduser) {
                                    File file = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_tongbu_image/")[1]);
                                    if (file.exists()) {
                                        x.image().bind(iv, file.getPath(),imageOptions,null);
                                    } else {
                                        x.image().bind(iv, lessonCommonList.get(i).getPhoto(),imageOptions,null);
                                    }
                                } else {
                                    File file = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lessonCommonList.get(i).getPhoto());
                                    if (file.exists()) {
                                        x.image().bind(iv, file.getPath(), imageOptions, null);
                                    } else {
                                        String url = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl + "&filename=" + lessonCommonList.get(i).getPhoto());
                                        x.image().bind(iv, url, imageOptions, null);
                                    }
                                }
                            }
                        }
                    } else {
                        // The last slide covers everything after its start.
                        if (currentPosition > Double.parseDouble(lessonCommonList.get(i).getTime_start()) * 1000) {
                            now_playing_index = i;
                            if (lessonCommonList.get(i).getEx_type().equals("image")) {
                                if (myuser.m_olduser) {
                                    File file = new File(getApplicationContext().getFilesDir() + lessonCommonList.get(i).getPhoto().split("unit_tongbu_image/")[1]);
                                    if (file.exists()) {
                                        x.image().bind(iv, file.getPath(),imageOptions,null);
                                    } else {
                                        x.image().bind(iv, lessonCommonList.get(i).getPhoto(),imageOptions,null);
                                    }
                                } else {
                                    File file = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lessonCommonList.get(i).getPhoto());
                                    if (file.exists()) {
                                        x.image().bind(iv, file.getPath(), imageOptions, null);
                                    } else {
                                        String url = MyApplication.getProxy().getProxyUrl(lessonCommonList.get(i).photourl + "&filename=" + lessonCommonList.get(i).getPhoto());
                                        x.image().bind(iv, url, imageOptions, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // The audio source follows the same rule as the slides. Old users store it under the files
        // directory, named by the part after "upload/unit_tongbu/"; new users store it in the
        // cache path with a book-id prefix and use the proxy when the file is absent.
        if (myuser.m_olduser) {
            File file = new File(this.getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
            if (file.exists()) {
                player1.playUrl(file.getPath());
            } else {
                player1.playUrl(lesson.getAudio());
            }
        } else {

            File file = new File(MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio());
            if (file.exists()) {
                player1.playUrl(file.getPath());
            } else {
                String url=MyApplication.getProxy().getProxyUrl(lesson.audiourl + "&filename=" + lesson.getAudio());
                player1.playUrl(url);
            }
        }
        // Shows the playing icon; the play button decides by the player's state, not by this icon.
        play_iv.setImageResource(R.mipmap.icon_play);
        // Resumes at the saved position, which seekTo takes in milliseconds.
        if (stime > 0) {
            player1.mediaPlayer.seekTo(stime);
            play_iv.setImageResource(R.mipmap.icon_play);
            if (!player1.mediaPlayer.isPlaying()) {
                player1.mediaPlayer.start();
            }
        }
    }

    /**
     * Opens the wait dialog and queues every slide that has no local copy and whose path resolves
     * inside its storage area, then starts those downloads. If nothing was queued it goes straight
     * to the audio step; otherwise the last image download to end in downloadFile takes that step.
     */
    private void initDownLoadData() {
        if (isDestroyed()) {
            return;
        }
        dialog = showWaitDialog("数据加载中...", false, null);
        undownloads = new ArrayList<String>();
        nowdownloads = new ArrayList<String>();
        for (int i = 0; i < imgpaths.size(); i++) {
            if (myuser.m_olduser) {
                File file = new File(this.getApplicationContext().getFilesDir() + imgfiles.get(i));
                // isInside rejects a name that resolves outside the files directory, for example
                // one containing "/../". Such a slide is not queued, and init later loads it from
                // its remote source.
                if (!file.exists() && isInside(String.valueOf(getApplicationContext().getFilesDir()), file.getPath())) {
                    // Old users record the source address here and new users the file name; either
                    // way only the count matters.
                    undownloads.add(imgpaths.get(i));
                    downloadFile(imgpaths.get(i), getApplicationContext().getFilesDir() + imgfiles.get(i));
                }
            } else {
                String saveurl = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + imgfiles.get(i);
                File file = new File(saveurl);
                if (!file.exists() && isInside(MyApplication.m_cachepath + myuser.m_CurBookid + "_", saveurl)) {
                    undownloads.add(imgfiles.get(i));
                    downloadFile(imgpaths.get(i), saveurl);
                }
            }
        }
        // No download is pending, so the audio is decided now. A local copy starts playback at
        // once, a missing one inside the storage area is downloaded first, and any other path
        // skips the download so init plays from the network.
        if (undownloads.size() == 0) {
            if (myuser.m_olduser) {
                File file1 = new File(this.getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                if (file1.exists()) {
                    init();
                } else if (isInside(String.valueOf(getApplication().getFilesDir()), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1])) {
                    downloadFile2(lesson.getAudio(), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                } else {
                    init();
                }
            } else {
                String saveurl = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio();
                File file1 = new File(saveurl);
                if (file1.exists()) {
                    init();
                } else if (isInside(MyApplication.m_cachepath + myuser.m_CurBookid + "_", saveurl)) {
                    // In this branch the raw audio address is used; the same step in
                    // downloadFile's callback passes it through the proxy.
                    downloadFile2(lesson.audiourl, saveurl);
                } else {
                    init();
                }
            }
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." parts and follows
     * symbolic links, then tests a plain string prefix. Example: prefix "/data/c/7_" passes
     * "/data/c/7_a.png", but "/data/c/7_/../x.png" resolves to "/data/c/x.png" and fails. An
     * IOException counts as outside.
     */
    private static boolean isInside(String prefix, String path) {
        try {
            String base = new File(prefix).getCanonicalPath();
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Static, so every instance of this activity and both download methods share one pool with a
     * size of 3.
     */
    private static final PriorityExecutor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);

    /**
     * Downloads one slide to filepath with resume on and renaming off, so the file lands at
     * exactly the path init later checks.
     */
    private void downloadFile(String myurl, String filepath) {
        RequestParams params = new RequestParams(myurl);
        params.setSaveFilePath(filepath);
        params.setCancelFast(true);//是否可以被立即停止.
        params.setAutoRename(false);//是否根据头信息自动命名文件
        params.setAutoResume(true);//是否在下载是自动断点续传
        params.setExecutor(DOWNLOAD_EXECUTOR);//自定义线程
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            @Override
            public void onSuccess(File result) {
                // Every image download that ends adds one entry; the audio step runs on the one
                // that brings the count level with undownloads.
                nowdownloads.add(result.getPath());
                // Example: three queued slides end in any order, by success or error, and the
                // third call makes 3 == 3 and runs the audio step once. A cancelled download adds
                // nothing, so only success and error advance the count.
                if (nowdownloads.size() == undownloads.size()) {
                    if (myuser.m_olduser) {
                        File file1 = new File(getApplicationContext().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                        if (file1.exists()) {
                            init();
                        } else if (isInside(String.valueOf(getApplication().getFilesDir()), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1])) {
                            downloadFile2(lesson.getAudio(), getApplication().getFilesDir() + lesson.getAudio().split("upload/unit_tongbu/")[1]);
                        } else {
                            init();
                        }
                    } else {
                        String saveurl = MyApplication.m_cachepath + myuser.m_CurBookid + "_" + lesson.getAudio();
                        File file = new File(saveurl);
                        if (file.exists()) {
                            init();
                        } else if (isInside(MyApplication.m_cachepath + myuser.m_CurBookid + "_", saveurl)) {
                            String url=MyApplication.getProxy().getProxyUrl(lesson.audiourl + "&filename=" + lesson.getAudio());
                            downloadFile2(url, saveurl);
                        } else {
                            init();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed download is counted as finished under its intended path, so one bad
                // slide does not hold up the audio step and playback.
                onSuccess(new File(filepath));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Audio download; init() starts when it ends, from the remote address after a failure.
     */
    private void downloadFile2(String myurl, String filepath) {
        RequestParams params = new RequestParams(myurl);
        params.setSaveFilePath(filepath);
        params.setCancelFast(true);//是否可以被立即停止.
        params.setAutoRename(false);//是否根据头信息自动命名文件
        params.setAutoResume(true);//是否在下载是自动断点续传
        params.setExecutor(DOWNLOAD_EXECUTOR);//自定义线程
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            @Override
            public void onSuccess(File result) {
                // Playback setup starts whatever the result, and init checks isDestroyed itself.
                init();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An error falls through to onSuccess, so init still runs and plays from the
                // address it picks when no local file is found.
                onSuccess(new File(filepath));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The button handlers use player1 and lessonCommonList, which exist only after init; the play
     * and right handlers return early until then.
     */
    @Override
    protected void setListener() {
        super.setListener();

        play_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player1 == null) {
                    return;
                }
                if (!player1.mediaPlayer.isPlaying()) {
                    // Resumes only after playback has moved past 1 ms, so a press before the
                    // player has ever started does nothing.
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
            public void onClick(View v) {
                // now_playing_index rises above 0 only after init has run, so player1 is set here.
                // The seek target is the slide's start in milliseconds, for example "12.5" gives
                // 12500.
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
            public void onClick(View v) {
                if (player1 == null) {
                    return;
                }
                // Stops at the last slide, so the index never passes lessonCommonList.size() - 1.
                if (now_playing_index < lessonCommonList.size() - 1) {
                    now_playing_index++;
                    player1.mediaPlayer.seekTo((int) (Double.parseDouble(lessonCommonList.get(now_playing_index).getTime_start()) * 1000));
                    if (!player1.mediaPlayer.isPlaying()) {
                        player1.mediaPlayer.start();
                        play_iv.setImageResource(R.mipmap.icon_play);
                    }
                }
            }
        });

        fh_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen leads to onDestroy, which stops and releases the player.
                finish();
            }
        });

    }

    @Override
    protected void initImmersionBar() {
        // Pads the toolbar view for the status bar and turns on ImmersionBar's keyboard handling.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Turns a drag on the seek bar into a seek: the target is kept while dragging and applied when
     * the touch ends.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

        int progress;

        /**
         * Example: progress 50 of max 100 with a 240000 ms duration gives 50 * 240000 / 100 =
         * 120000 ms. This also runs when code sets the progress, since fromUser is not checked,
         * but only a finished drag reads the value.
         */
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Map the bar position onto the media duration
            this.progress = progress * player1.mediaPlayer.getDuration() / bar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            //When the progress is finished, seek the song to the current time
            player1.mediaPlayer.seekTo(this.progress);
            // A finished drag always resumes playback with the playing icon, even if playback was
            // paused.
            play_iv.setImageResource(R.mipmap.icon_play);
            if (!player1.mediaPlayer.isPlaying()) {
                player1.mediaPlayer.start();

            }
        }
    }

    /**
     * player1 is null when the screen closes before init has run. Otherwise the player is stopped
     * only if it is playing, and then released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player1 != null && player1.mediaPlayer.isPlaying()) {
            player1.mediaPlayer.stop();
        }
        if (player1 != null) {
            player1.release();
        }
    }


}
