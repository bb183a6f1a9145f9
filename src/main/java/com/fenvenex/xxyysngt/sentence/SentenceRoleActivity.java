/*
 * Runs a timed read-aloud drill over sentences passed as a JSON string in the launching intent:
 * each sentence is recorded as AMR audio, sent off for scoring, and a scored list with playback is
 * shown at the end. Pressing bt1 asks for the microphone permission, starts a recorder and a
 * one-second countdown for the current sentence, and when the countdown passes zero it stops,
 * uploads through stt, shows the next sentence and calls startRolePlay again. Scores come back as
 * messages to sttHandler on the main looper and are stored on the SentenceRole at the reported
 * index. Once no sentence has a rate of zero, the integer average is shown with a color band. The
 * index, current sentence, recorder and timer are shared by the button handlers, the timer
 * callback and resetRecording, which must clear mRecorder before a new take can start.
 */
package com.fenvenex.xxyysngt.sentence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.word.EasyTimer;
import com.fenvenex.xxyysngt.word.Stt;
import com.water.amraudiorecorder.AMRAudioRecorder;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sentence_role)
public class SentenceRoleActivity extends BaseActivity {


    /**
     * Parsed from the intent extra; each entry's rate stays 0 until its score arrives, so 0 is
     * read as "not scored yet".
     */
    private List<SentenceRole> sentenceRoles;
    /**
     * Zero-based position of the sentence being recorded; ttv1 shows it plus one.
     */
    private int now_playing_index = 0;
    private SentenceRole nowSentenceRole;
    /**
     * Toggled only by bt1: true after "start/continue", false after "pause".
     */
    private Boolean if_recording = false;

    @ViewInject(R.id.ttv1)
    TextView ttv1;//当前序号
    @ViewInject(R.id.ttv2)
    TextView ttv2;//结束序号
    @ViewInject(R.id.tv1)//当前句英文
    TextView tv1;
    @ViewInject(R.id.tv2)//当前句中文
    TextView tv2;
    @ViewInject(R.id.tv3)//下一句英文
    TextView tv3 ;
    @ViewInject(R.id.tv4)//下一句中文
    TextView tv4 ;
    @ViewInject(R.id.bt1)
    private Button bt1;
    @ViewInject(R.id.bt2)
    private Button bt2;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;

    @ViewInject(R.id.role_ll)
    private LinearLayout role_ll;

    @ViewInject(R.id.role_result_ll)
    private LinearLayout role_result_ll;

    @ViewInject(R.id.role_result_tv)
    private TextView role_result_tv;

    @ViewInject(R.id.recordingTime)
    private TextView mRecordingTime;
    @ViewInject(R.id.record_ib)
    private ImageView record_ib;

    private AMRAudioRecorder mRecorder;
    private String recordingDirectory;

    /**
     * Seconds left in the current take; set from the sentence's time and counted down once per
     * timer tick until it reaches -1.
     */
    private int mRecordTimeInterval;
    private EasyTimer mAudioTimeLabelUpdater;


    private ListViewAdapter listViewAdapter;


    /**
     * Path of the most recently finished recording, read from the recorder before it is reset.
     */
    private String audio_path;

    /**
     * Read once when the activity is constructed; its m_olduser flag picks which scoring request
     * stt sends.
     */
    private final NewUserInfo myuser = MyApplication.m_User;


    @Override
    protected void initData() {
        Bundle mBundle = getIntent().getExtras();
        String sentences = mBundle.getString("sentences");
        if(sentences!=null&&!sentences.equals("")) {
            // An empty or missing extra skips this block, so the list and current sentence stay
            // unset and only the error toast is shown.
            sentenceRoles = JSON.parseArray(sentences,SentenceRole.class);
            ttv1.setText(String.valueOf(1));
            ttv2.setText(String.valueOf(sentenceRoles.size()));

            nowSentenceRole = sentenceRoles.get(now_playing_index);
            tv1.setText(nowSentenceRole.getEn());
            tv2.setText(nowSentenceRole.getZh());
            // The preview of the next sentence is filled only when one exists; with a single
            // sentence tv3 and tv4 keep their layout text.
            if(now_playing_index<sentenceRoles.size()-1){//如果有下一句
                tv3.setText(sentenceRoles.get(now_playing_index+1).getEn());
                tv4.setText(sentenceRoles.get(now_playing_index+1).getZh());
            }

            // Recordings go under the app's private files directory; mkdirs also creates any
            // missing parents.
            recordingDirectory = getApplicationContext().getFilesDir().getAbsolutePath() + "/xxyyfdkrecorder/";
            File bfile = new File(recordingDirectory);
            if (!bfile.exists()) {
                bfile.mkdirs();//创建目录
            }

        }else{
            ToastMaker.showLongToast("数据错误！");
        }
    }

    @Override
    protected void initView() {
        title_tv.setText("重点句型训练");
    }


    public void startRolePlay(){
        // Request code 1 is checked again in the callback, and only the first grant result is
        // looked at because only RECORD_AUDIO is requested.
        super.requestPermission(1, new AndroidBasePermissionListener() {
            @Override
            public void permissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 1) {
                    if(grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        playRightAudioDing();
                        try {
                            // Waits one second after playRightAudioDing before recording begins.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Prevents a second recorder while one is active; resetRecording nulls
                        // mRecorder, which is what lets the next take start.
                        if(mRecorder == null){
                            ttv1.setText(String.valueOf(now_playing_index+1));
                            mRecordTimeInterval = nowSentenceRole.getTime();
                            resetRecording();
                            // The file name is the current time in milliseconds plus ".amr", so
                            // each take, including a re-recorded one, gets a new file.
                            nowSentenceRole.setRecord_path(new Date().getTime()+".amr");
                            mRecorder = new AMRAudioRecorder(recordingDirectory,nowSentenceRole.getRecord_path());
                            mRecorder.start();
                            record_ib.setImageResource(R.mipmap.icon_play);

                            // Runs once per 1000 ms tick: it shows the remaining time, counts
                            // down, and finishes the take when the count passes zero.
                            mAudioTimeLabelUpdater = new EasyTimer(1000, new EasyTimer.CallBack() {
                                @Override
                                public void execute() {
                                    // Formats the seconds as mm:ss, e.g. 75 gives min 1, sec 15
                                    // and the label "01:15".
                                    int recordTime = mRecordTimeInterval;
                                    int min = recordTime / 60;
                                    int sec = recordTime % 60;
                                    String minStr = min < 10 ? ("0" + min) : ("" + min);
                                    String secStr = sec < 10 ? ("0" + sec) : ("" + sec);
                                    mRecordingTime.setText(minStr + ":" + secStr);
                                    mRecordTimeInterval--;

                                    // With a time of 3 the ticks show 00:03, 00:02, 00:01, 00:00,
                                    // and after the last one the count is -1 so the take ends.
                                    if (mRecordTimeInterval == -1 && mRecorder.isRecording()) {
                                        record_ib.setImageResource(R.mipmap.role_record0);
                                        mAudioTimeLabelUpdater.stop();
                                        mRecorder.stop();
                                        // Read before resetRecording below, which sets mRecorder
                                        // to null.
                                        audio_path = mRecorder.getAudioFilePath();
                                        nowSentenceRole.setAudio_path(audio_path);
                                        File audioFile = new File(audio_path);

                                        // Called before now_playing_index is incremented, so the
                                        // score request carries the index of the sentence just
                                        // recorded.
                                        stt(audioFile,nowSentenceRole.getEn());

                                        mRecordingTime.setText("00:00");
                                        resetRecording();

                                        // While sentences remain, the next one is shown and
                                        // recorded at once; after the last one the recording panel
                                        // is hidden and the results list appears.
                                        if (now_playing_index < sentenceRoles.size() - 1) {
                                            now_playing_index++;
                                            nowSentenceRole = sentenceRoles.get(now_playing_index);
                                            tv1.setText(nowSentenceRole.getEn());
                                            tv2.setText(nowSentenceRole.getZh());
                                            if(now_playing_index<sentenceRoles.size()-1){//如果有下一句
                                                tv3.setText(sentenceRoles.get(now_playing_index+1).getEn());
                                                tv4.setText(sentenceRoles.get(now_playing_index+1).getZh());
                                            }else{
                                                tv3.setText("");
                                                tv4.setText("");
                                            }
                                            // Restarts the whole sequence for the new sentence,
                                            // including the permission check, the one-second pause
                                            // and a new recorder.
                                            startRolePlay();
                                        }else{
                                            //显示得分列表
                                            role_ll.setVisibility(View.GONE);
                                            role_result_ll.setVisibility(View.VISIBLE);
                                            // The adapter is created only here, which is why
                                            // sttHandler refreshes it only while the results panel
                                            // is shown.
                                            listViewAdapter = new ListViewAdapter(SentenceRoleActivity.this,sentenceRoles);
                                            listview.setAdapter(listViewAdapter);
                                        }
                                    }
                                }
                            });
                        }
                    } else { //权限拒绝
                        Toast.makeText(SentenceRoleActivity.this, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    protected void setListener() {
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pause throws away the current take without scoring it; the index is not
                // advanced, so "continue" records the same sentence again.
                if(!if_recording){
                    bt1.setText("暂    停");
                    if_recording = true;
                    startRolePlay();
                }else{
                    bt1.setText("继    续");
                    if_recording = false;

                    resetRecording();
                }
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Stops and drops the timer and the recorder, in that order, so no tick can use a stopped
     * recorder, and resets the time label and record icon; safe to call when neither exists.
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
        mRecordingTime.setText("00:00");
        record_ib.setImageResource(R.mipmap.role_record0);
    }


    /**
     * Each call creates its own MediaPlayer for the given file. The row icon returns to role_play0
     * when playback completes, and the player is released then, or at once on any error.
     */
    private void play(String audioPath,ImageView im) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            //****设置文件路径
            mediaPlayer.setDataSource(audioPath);
            // prepare() is synchronous and throws if the file cannot be read, which sends control
            // to the catch block.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    im.setImageResource(R.mipmap.icon_play);
                }
            });
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    im.setImageResource(R.mipmap.role_play0);
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }



    /**
     * Handles both result shapes on the main thread; each branch writes one sentence's rate,
     * refreshes the list if it is visible, and recomputes the overall score.
     */
    Handler sttHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 8){
                Stt stt = (Stt)msg.obj;
                // The rate is truncated to an int, e.g. 73.9 gives 73, and a result of 0 becomes
                // 20 so the entry no longer counts as unscored.
                int rate = Double.valueOf(stt.getRate()).intValue();
                if(rate==0){
                    rate = 20;
                }
                sentenceRoles.get(stt.getIndex_()).setRate(rate);
                if(role_result_ll.isShown()){
                    listViewAdapter.notifyDataSetChanged();
                }
                // The loop stops at the first sentence still at 0 and otherwise sums all rates;
                // the overall score is shown only when all of them are set.
                boolean if_done = true;
                int total = 0;
                for (int i = 0;i<sentenceRoles.size();i++){
                    if(sentenceRoles.get(i).getRate()==0){
                        if_done = false;
                        break;
                    }else{
                        total += sentenceRoles.get(i).getRate();
                    }
                }

                // Integer average with bands >= 80 green, 60–79 magenta, < 60 red; e.g. rates 90,
                // 70 and 50 give 210 / 3 = 70, shown in magenta, and 85 and 80 give 165 / 2 = 82.
                if(if_done){
                    //计算总分数百分比
                    if((total/sentenceRoles.size())>=80){
                        role_result_tv.setTextColor(getResources().getColor(R.color.green));
                    }else if((total/sentenceRoles.size())>=60&&(total/sentenceRoles.size())<80){
                        role_result_tv.setTextColor(Color.MAGENTA);
                    }else if((total/sentenceRoles.size())<60){
                        role_result_tv.setTextColor(Color.RED);
                    }
                    role_result_tv.setText(String.valueOf(total/sentenceRoles.size()));
                }else{
                    role_result_tv.setText("计算中...");
                }


            }else if(msg.what == 500){
                // The sentence index arrives in arg1; out-of-range values are ignored.
                int index = msg.arg1;
                if(index<0||index>=sentenceRoles.size()){
                    return;
                }
                SentenceRole sentenceRole = sentenceRoles.get(index);
                if(sentenceRole==null){
                    return;
                }

                JSONArray result = (JSONArray)msg.obj;
                // The first array element is the score, with "-1" if it is missing; e.g. "73.6"
                // floors to 73, while -1 or 0 becomes 20.
                float f = Float.parseFloat(result.optString(0,"-1"));
                int rate = (int)Math.floor(f);
                sentenceRole.setRate(rate>0?rate:20);
                if(role_result_ll.isShown()){
                    listViewAdapter.notifyDataSetChanged();
                }
                boolean if_done = true;
                int total = 0;
                // Guards the average below against division by zero on an empty list.
                if(sentenceRoles.size()>0){
                    for (int i = 0;i<sentenceRoles.size();i++){
                        if(sentenceRoles.get(i).getRate()==0){
                            if_done = false;
                            break;
                        }else{
                            total += sentenceRoles.get(i).getRate();
                        }
                    }

                    if(if_done){
                        //计算总分数百分比
                        if((total/sentenceRoles.size())>=80){
                            role_result_tv.setTextColor(getResources().getColor(R.color.green));
                        }else if((total/sentenceRoles.size())>=60&&(total/sentenceRoles.size())<80){
                            role_result_tv.setTextColor(Color.MAGENTA);
                        }else if((total/sentenceRoles.size())<60){
                            role_result_tv.setTextColor(Color.RED);
                        }
                        role_result_tv.setText(String.valueOf(total/sentenceRoles.size()));
                    }else{
                        role_result_tv.setText("计算中...");
                    }
                }
            }

        }
    };

    /**
     * Uploads one recording with its expected text for scoring, sending the request one of two
     * ways depending on the user flag; sttHandler is handed to AsyncHttpPost along with the
     * current sentence index.
     */
    public void stt(File file,String text){
        if(myuser.m_olduser){
            RequestParams params = new RequestParams();
            params.setUri("http://xx.example/index.php/api/stt");
            params.setMultipart(true);
            params.addBodyParameter("audio",file);
            params.addBodyParameter("text", text);
            params.addBodyParameter("format","amr");

            // A multipart POST with the audio file, the text and format "amr".
            AsyncHttpPost.getInstance(sttHandler).stt2(SentenceRoleActivity.this,params,now_playing_index);
        }else{
            // The other route passes the file and text directly with the same index.
            AsyncHttpPost.getInstance(sttHandler).audioscore2(file,text,now_playing_index);
        }
    }



    @Override
    protected void initImmersionBar() {
        // Pads the toolbar for the status bar through ImmersionBar and lets the layout adjust for
        // the soft keyboard.
        ImmersionBar.with(this).titleBar(R.id.toolbar)
                .keyboardEnable(true).init();
    }


    @Override
    protected void onDestroy() {
        // Stops any running timer and recorder before the activity is torn down.
        resetRecording();
        super.onDestroy();
    }
    /**
     * Shows one row per sentence with its English text, score and Chinese text; tapping a row
     * plays that sentence's recording.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<SentenceRole>{

        public ListViewAdapter(Context context, List<SentenceRole> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag tag = null;
            // View-holder reuse: a new row inflates its views once and keeps them in a
            // TextViewTag, and a recycled row takes them from its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.sentence_list_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView tv3 = (TextView) convertView.findViewById(R.id.tv3);
                ImageView play_iv = (ImageView) convertView.findViewById(R.id.play_iv);

                tag = new TextViewTag(tv, tv2,tv3, play_iv);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }
            SentenceRole sr = datas.get(position);
            tag.textView.setText(sr.getEn());
            tag.textView2.setText("得分："+sr.getRate());
            // The same bands as the overall score; a sentence still waiting for its result shows 0
            // in red.
            if (sr.getRate() >= 80) {
                tag.textView2.setTextColor(getResources().getColor(R.color.green));
            } else if (sr.getRate() >= 60 && sr.getRate() < 80) {
                tag.textView2.setTextColor(Color.MAGENTA);
            } else if (sr.getRate() < 60) {
                tag.textView2.setTextColor(Color.RED);
            }

            tag.textView3.setText(sr.getZh());
            final TextViewTag viewTag = tag;
            // The listener is set again on every bind so that a recycled row plays the audio of
            // the sentence it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(sr.getAudio_path(),viewTag.imageView);
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item id.
            return i;
        }
    }

    /**
     * Holds the three text views and the play icon of one list row so getView need not look them
     * up again.
     */
    public static class TextViewTag{
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public ImageView imageView;

        public String wordId;
        public String getWordId() {
            return wordId;
        }
        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
        public TextViewTag(TextView textView, TextView textView2, TextView textView3, ImageView imageView){
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.imageView = imageView;
        }
    }

}
