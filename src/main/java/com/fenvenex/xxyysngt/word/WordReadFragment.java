/*
 * Shows one word from a list: its English form, phonetic spelling and Chinese meaning, with two
 * reference pronunciations. The user records their own pronunciation, hears it back and gets it
 * scored. load() must run first, because every lifecycle method reads nowword, wordArrayList and
 * _index. A record tap asks for the microphone permission, records an AMR take of up to about five
 * seconds, replays it and uploads it through stt(). The score that comes back to sttHandler can
 * raise the word's star level (itask2), which is drawn by refreshStar() and sent to the host
 * activity. When the fragment is hidden, a raised level is copied into task2 and posted to the
 * server.
 */
package com.fenvenex.xxyysngt.word;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.fragment.BaseFragment;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_word_read)
public class WordReadFragment extends BaseFragment {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tv3)
    TextView tv3;
    @ViewInject(R.id.textView)
    private TextView textView;
    @ViewInject(R.id.recordingTime)
    private TextView mRecordingTime;
    @ViewInject(R.id.record_ib)
    private ImageView record_ib;
    @ViewInject(R.id.audio_iv_1)
    private ImageView audio_iv_1;
    @ViewInject(R.id.audio_iv_2)
    private ImageView audio_iv_2;
    @ViewInject(R.id.score_tv)
    private TextView score_tv;
    @ViewInject(R.id.stiv1)
    ImageView stiv1;
    @ViewInject(R.id.stiv2)
    ImageView stiv2;
    @ViewInject(R.id.stiv3)
    ImageView stiv3;

    /**
     * This is the host activity, cast in initData; it is told the whole word list after each
     * scoring result.
     */
    private OnReadBundleDataChangeListener onReadBundleDataChangeListener;

    /**
     * This timer ticks once a second while recording; it exists only between a record start and
     * resetRecording().
     */
    private EasyTimer mAudioTimeLabelUpdater;
    /**
     * Counts elapsed seconds of the current take; it is zeroed by resetRecording() and read by the
     * timer to draw mm:ss.
     */
    private int mRecordTimeInterval;
    /**
     * When this is non-null a take is in progress, so the record button stops it; when null, the
     * button starts a new one.
     */
    private AMRAudioRecorder mRecorder;
    @ViewInject(R.id.play_ib)
    private ImageView play_ib;

    /**
     * Holds only the file name of the current take (creation time in milliseconds plus ".amr");
     * the directory is added when the recorder is built.
     */
    private String record_path;
    /**
     * Full path of the last finished take, used by the replay button; it stays null until one take
     * has stopped.
     */
    private String audio_path;

    List<Word> wordArrayList;
    private Word nowword;
    private int _index;

    /**
     * Receives scoring results from AsyncHttpPost; binding it to the main looper makes its view
     * updates run on the UI thread.
     */
    Handler sttHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Closes the wait dialog that stt() opened, whatever the result code.
            dialog.dismiss();
            if (message.what == 4) {
                // The rate is floored, so 79.6 becomes 79. That lands in the 60 tier and raises
                // the level to 2 only if it was lower.
                int rate = (int) Math.floor(((Stt) message.obj).getRate());
                score_tv.setText("得分" + rate);
                // A score of 80 or more always sets the top level of 3. The lower tiers only raise
                // the level and never reduce it. Below 30, nothing changes.
                if (rate >= 80) {
                    nowword.setItask2(3);
                } else if (rate >= 60) {
                    if (nowword.getItask2() < 2)
                        nowword.setItask2(2);
                } else if (rate >= 30) {
                    if (nowword.getItask2() < 1)
                        nowword.setItask2(1);
                }
                refreshStar();
                // The host is notified after every code-4 or code-500 result, even when the star
                // level did not change.
                onReadBundleDataChangeListener.OnReadDataChanged(wordArrayList);
            } else if (message.what == 500) {
                JSONArray rs = (JSONArray) message.obj;
                // The score is read from the first array element as a float. If that element is
                // missing, the default "-1" floors to -1, which changes no stars.
                int rate = (int) Math.floor(Float.parseFloat(rs.optString(0, "-1")));
                score_tv.setText("得分" + rate);
                if (rate >= 80) {
                    nowword.setItask2(3);
                } else if (rate >= 60) {
                    if (nowword.getItask2() < 2)
                        nowword.setItask2(2);
                } else if (rate >= 30) {
                    if (nowword.getItask2() < 1)
                        nowword.setItask2(1);
                }
                refreshStar();
                onReadBundleDataChangeListener.OnReadDataChanged(wordArrayList);
            } else
                score_tv.setText("得分19");
        }
    };

    @Override
    protected void initData() {
        // The cast requires the host activity to implement OnReadBundleDataChangeListener;
        // otherwise it throws ClassCastException.
        onReadBundleDataChangeListener = (OnReadBundleDataChangeListener) getActivity();
        tv1.setText(nowword.getEn());
        tv2.setText(nowword.getPhonetic());
        tv3.setText(nowword.getZh());
        // A null or empty audio name hides that reference-audio button, so play0/play1 are never
        // reached for a missing file.
        if (nowword.getAudio_0() == null || nowword.getAudio_0().equals(""))
            audio_iv_1.setVisibility(View.GONE);
        if (nowword.getAudio_1() == null || nowword.getAudio_1().equals(""))
            audio_iv_2.setVisibility(View.GONE);
    }

    @Override
    protected void initView() {
        // Position is shown 1-based, so _index 0 in a list of 10 words reads 1/10.
        title_tv.setText("单词发音" + (_index + 1) + "/" + wordArrayList.size());
        refreshStar();
    }

    /**
     * This fills stars from the left according to itask2. Level 0 or any value above 3 touches no
     * image. The method only ever sets filled images and never clears them, which matches the
     * level only ever rising.
     */
    public void refreshStar() {
        int itask1 = nowword.getItask2();
        if (itask1 == 1) {
            stiv1.setImageResource(R.mipmap.star_1);
        } else if (itask1 == 2) {
            stiv1.setImageResource(R.mipmap.star_1);
            stiv2.setImageResource(R.mipmap.star_1);
        } else if (itask1 == 3) {
            stiv1.setImageResource(R.mipmap.star_1);
            stiv2.setImageResource(R.mipmap.star_1);
            stiv3.setImageResource(R.mipmap.star_1);
        }
    }

    @Override
    protected void setListener() {
        audio_iv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play0();
            }
        });
        audio_iv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play1();
            }
        });
        record_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BaseActivity mact = (BaseActivity) getActivity();
                if (mact != null) {
                    // The recording logic runs only inside the permission callback, so nothing
                    // starts until RECORD_AUDIO is granted.
                    mact.requestPermission(PERMISSION_REQUEST_CODE, new BaseActivity.AndroidBasePermissionListener() {
                        @Override
                        public void permissionResult(int i, int[] ints) {
                            if (i == PERMISSION_REQUEST_CODE) {
                                if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
                                    // The record button toggles. With no recorder it starts a
                                    // take; with a live recorder it stops the take and scores it.
                                    if (mRecorder == null) {
                                        // The replay button stays hidden while recording and is
                                        // shown again by stt().
                                        play_ib.setVisibility(View.GONE);
                                        textView.setText("Recording");
                                        score_tv.setText("得分？");
                                        record_path = new Date().getTime() + ".amr";
                                        // resetRecording() must run before the new recorder is
                                        // assigned, because it stops and nulls mRecorder; after
                                        // the assignment it would throw the new take away.
                                        resetRecording();
                                        // Takes are written under the app's private files
                                        // directory in wtrecorder/, which is created on first use.
                                        String dirpath = MyApplication.getInstance().getFilesDir().getAbsolutePath() + "/wtrecorder/";
                                        File f = new File(dirpath);
                                        if (!f.exists()) {
                                            f.mkdirs();
                                        }
                                        mRecorder = new AMRAudioRecorder(dirpath, record_path);
                                        mRecorder.start();
                                        record_ib.setImageResource(R.mipmap.icon_play);
                                        mAudioTimeLabelUpdater = new EasyTimer(1000, new EasyTimer.CallBack() {
                                            @Override
                                            public void execute() {
                                                // Formats the seconds counter as zero-padded mm:ss,
                                                // so 65 seconds shows 01:05. The counter is
                                                // incremented after drawing, so the label always
                                                // trails it by one.
                                                int minute = mRecordTimeInterval / 60;
                                                int secondDO = mRecordTimeInterval % 60;
                                                String minuteString = minute < 10 ? "0" + minute : "" + minute;
                                                String secondDOString = secondDO < 10 ? "0" + secondDO : "" + secondDO;
                                                mRecordingTime.setText(minuteString + ":" + secondDOString);
                                                mRecordTimeInterval++;
                                                // stop automatically once 00:05 has been shown
                                                if (mRecordTimeInterval == 6 && mRecorder.isRecording()) {
                                                    textView.setText("Stop");
                                                    record_ib.setImageResource(R.mipmap.role_record0);
                                                    mAudioTimeLabelUpdater.stop();
                                                    mRecorder.stop();
                                                    // The path must be read before resetRecording()
                                                    // nulls the recorder. The take is then replayed
                                                    // locally and uploaded with the word's English text
                                                    // as the expected text.
                                                    audio_path = mRecorder.getAudioFilePath();
                                                    play(audio_path);
                                                    File temp = new File(audio_path);
                                                    stt(temp, nowword.getEn());
                                                    resetRecording();

                                                }
                                            }
                                        });
                                    } else if (mRecorder.isRecording()) {
                                        textView.setText("Stop");
                                        record_ib.setImageResource(R.mipmap.role_record0);
                                        mAudioTimeLabelUpdater.stop();
                                        mRecorder.stop();
                                        audio_path = mRecorder.getAudioFilePath();
                                        play(audio_path);
                                        File temp = new File(audio_path);
                                        stt(temp, nowword.getEn());
                                        resetRecording();
                                    }
                                } else {
                                    Toast.makeText(mact, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            }
        });
        play_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(audio_path);
            }
        });
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * The player is static, so every instance of this fragment shares it. onDestroy() releases it,
     * and the next play0() builds a new one.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Plays the first reference audio. The first call creates the shared player; later calls
     * reset() it back to idle so a new data source can be set.
     */
    public void play0() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // Old users stream from a fixed upload path joined with the file name. Other users
                // go through the application proxy, passing audio0url with the file name appended
                // as a filename parameter.
                if (myuser.m_olduser) {
                    mediaPlayer.setDataSource("http://xx.wordapp.example/upload/word/mp3/" + nowword.getAudio_0());
                } else {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                    mediaPlayer.setDataSource(proxyUrl);
                }
                // Preparation is asynchronous. Playback and the animated icon start in onPrepared,
                // and the still icon returns on completion.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        audio_iv_1.setImageResource(R.mipmap.nan_gif);

                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        audio_iv_1.setImageResource(R.mipmap.nan);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer.reset();
            try {
                if (myuser.m_olduser) {
                    mediaPlayer.setDataSource("http://xx.wordapp.example/upload/word/mp3/" + nowword.getAudio_0());
                } else {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                    mediaPlayer.setDataSource(proxyUrl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    audio_iv_1.setImageResource(R.mipmap.nan_gif);

                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audio_iv_1.setImageResource(R.mipmap.nan);
                }
            });
        }
    }

    /**
     * Must be called before the fragment's views are initialised. `where` has to be a valid index
     * into `list`, because list.get throws IndexOutOfBoundsException otherwise.
     */
    public void load(List<Word> list, int where) {
        wordArrayList = list;
        _index = where;
        nowword = list.get(where);
    }

    /**
     * The permission callback compares against this code to ignore results meant for other
     * requests.
     */
    private int PERMISSION_REQUEST_CODE = 1;

    /**
     * Stops and drops both the timer and the recorder, then restores the 00:00 label and idle
     * icon. It does nothing harmful when nothing is active, so it is also called before a new take
     * starts.
     */
    private void resetRecording() {
        if (mAudioTimeLabelUpdater != null) {
            mAudioTimeLabelUpdater.stop();
            mAudioTimeLabelUpdater = null;
        }
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        mRecordTimeInterval = 0;
        mRecordingTime.setText("00:00");
        record_ib.setImageResource(R.mipmap.role_record0);
    }

    @Override
    public void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this).statusBarColorTransformEnable(false)
                .keyboardEnable(false)
                .init();
    }

    /**
     * Releases the two shared reference players and the replay player, nulling each so later calls
     * build fresh ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayer2 != null) {
            mediaPlayer2.release();
            mediaPlayer2 = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }
    }

    /**
     * Player for the recorded take, kept so it can be released.
     */
    private MediaPlayer recordPlayer;

    /**
     * Uses a new player on every call and releases the previous one, so replays do not overlap.
     * prepare() blocks the calling thread until the file is ready. Any failure is only printed.
     */
    private void play(String path) {
        // Any earlier replay is released first so two takes never play at once.
        if (recordPlayer != null) {
            recordPlayer.release();
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        recordPlayer = mediaPlayer;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    play_ib.setImageResource(R.mipmap.icon_play);
                }
            });
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_ib.setImageResource(R.mipmap.role_hf0);
                    mp.release();
                    // Only clears the field if it still points at this player; a newer replay may
                    // have replaced it already.
                    if (recordPlayer == mp) {
                        recordPlayer = null;
                    }
                }
            });
        } catch (Exception e) {
            // Failures, for example when no take has been recorded yet, are caught here. The
            // half-built player is released so the field never holds a dead player.
            e.printStackTrace();
            mediaPlayer.release();
            recordPlayer = null;
        }

    }

    /**
     * Opens the wait dialog that sttHandler closes, then uploads the take. Old users send a
     * multipart request with the audio, expected text and "amr" format to the stt endpoint; others
     * use audioscore. Either way the result arrives asynchronously at sttHandler.
     */
    public void stt(File f, String text) {
        dialog = showWaitDialog("评分中...", true, null);
        if (myuser.m_olduser) {
            RequestParams requestParams = new RequestParams();
            requestParams.setUri("http://xx.wordapp.example/index.php/api/stt");
            requestParams.setMultipart(true);
            requestParams.addBodyParameter("audio", f);
            requestParams.addBodyParameter("text", text);
            requestParams.addBodyParameter("format", "amr");
            AsyncHttpPost.getInstance(sttHandler).stt(getActivity(), requestParams);
        } else {
            AsyncHttpPost.getInstance(sttHandler).audioscore(f, text);
        }
        play_ib.setVisibility(View.VISIBLE);
    }

    /**
     * The second shared static player, used only by play1() and released in onDestroy().
     */
    private static MediaPlayer mediaPlayer2;

    /**
     * Mirrors play0() for the second reference audio, using audio_1 and audio1url and its own icon
     * pair.
     */
    public void play1() {
        if (mediaPlayer2 == null) {
            mediaPlayer2 = new MediaPlayer();
            mediaPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                if (myuser.m_olduser) {
                    mediaPlayer2.setDataSource("http://xx.wordapp.example/upload/word/mp3/" + nowword.getAudio_1());
                } else {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(nowword.audio1url + "&filename=" + nowword.getAudio_1());
                    mediaPlayer2.setDataSource(proxyUrl);
                }
                mediaPlayer2.prepareAsync();
                mediaPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        audio_iv_2.setImageResource(R.mipmap.nv_gif);

                    }
                });
                mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        audio_iv_2.setImageResource(R.mipmap.nv);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer2.reset();
            try {
                if (myuser.m_olduser) {
                    mediaPlayer2.setDataSource("http://xx.wordapp.example/upload/word/mp3/" + nowword.getAudio_1());
                } else {
                    String proxyUrl = MyApplication.getProxy().getProxyUrl(nowword.audio1url + "&filename=" + nowword.getAudio_1());
                    mediaPlayer2.setDataSource(proxyUrl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer2.prepareAsync();
            mediaPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    audio_iv_2.setImageResource(R.mipmap.nv_gif);

                }
            });
            mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audio_iv_2.setImageResource(R.mipmap.nv);
                }
            });
        }
    }

    /**
     * Implemented by the host activity to receive the full word list after a scoring result may
     * have changed a word's star level.
     */
    public interface OnReadBundleDataChangeListener {
        public void OnReadDataChanged(List<Word> l);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs when the fragment is hidden. An unfinished take is stopped and discarded without
        // scoring, so leaving the page never uploads a partial recording.
        if (!getUserVisibleHint()) {
            if (mRecorder != null) {
                if (mRecorder.isRecording() && mAudioTimeLabelUpdater != null) {
                    textView.setText("Stop");
                    record_ib.setImageResource(R.mipmap.role_record0);
                    mAudioTimeLabelUpdater.stop();
                    mRecorder.stop();
                    resetRecording();
                }
            }
            // A missing task2 is treated as level 0 so that parseInt below has a number to read.
            if (nowword.getTask2() == null)
                nowword.setTask2("0");
            if (nowword.getItask2() != Integer.parseInt(nowword.getTask2())) {
                // Only a rise is saved. For example, task2 "1" with itask2 3 stores "3" and posts
                // it, while an equal or lower itask2 sends nothing.
                if (nowword.getItask2() > Integer.parseInt(nowword.getTask2())) {
                    nowword.setTask2("" + nowword.getItask2());
                    // Old users post the user id with book, unit and word ids and the level. Other
                    // users post unit and word ids, the exercise count and the new task2, with no
                    // result handler.
                    if (myuser.m_olduser) {
                        AsyncHttpPost.getInstance(null).user_completed_task2(SharedUtils.getUserId(MyApplication.getInstance()), nowword.getBook_id(), nowword.getUnit_id(), nowword.getWord_id(), "" + nowword.getItask2());
                    } else {
                        AsyncHttpPost.getInstance(null).completed_task2(nowword.getUnit_id(), nowword.getWord_id(), String.valueOf(nowword.exercount), nowword.getTask2());
                    }
                }
            }
        }
    }

}
