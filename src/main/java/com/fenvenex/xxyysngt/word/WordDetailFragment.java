/*
 * Shows one word from a shared word list as a page of a ViewPager: its English text, phonetic and
 * Chinese text, notes and forms, then either a picture or a video, and a list of example sentences
 * whose audio can be played. load must run before initData and initView, because both read the
 * chosen word, the list and the page position. Two static MediaPlayers play the word's two
 * pronunciation clips and are shared by every page, while each page has its own player for
 * sentence audio. Tapping a pronunciation button raises the word's first task score, up to 3, and
 * reports the list to the hosting activity. When the page stops being visible, a raised score is
 * written back into the task string and posted through AsyncHttpPost.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.fragment.BaseFragment;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_word_detail)
public class WordDetailFragment extends BaseFragment {
    /**
     * The word at _index in wordArrayList, set by load; score changes are made on this object, so
     * they show up in the list that is passed back to the activity.
     */
    private Word nowword;
    List<Word> wordArrayList;
    /**
     * Position of this page in the pager. Page 0 starts its pronunciation in initData, and later
     * pages start it in setUserVisibleHint; bt1 moves the pager to pos + 1.
     */
    private Integer pos;
    private ViewPager pviewPager;
    /**
     * Index into wordArrayList; the title shows it one-based, so index 4 in a list of 20 shows
     * 5/20.
     */
    private int _index;
    @ViewInject(R.id.zhuji_tv)
    TextView zhuji_tv;
    @ViewInject(R.id.zhuji_ll)
    LinearLayout zhuji_ll;
    @ViewInject(R.id.forms_tv)
    TextView forms_tv;
    @ViewInject(R.id.forms_ll)
    LinearLayout forms_ll;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.video_view)
    VideoView videoView;
    @ViewInject(R.id.video_ll)
    LinearLayout video_ll;
    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tv3)
    TextView tv3;
    @ViewInject(R.id.stiv1)
    ImageView stiv1;
    @ViewInject(R.id.stiv2)
    ImageView stiv2;
    @ViewInject(R.id.stiv3)
    ImageView stiv3;

    @ViewInject(R.id.audio_iv_1)
    private ImageView audio_iv_1;
    @ViewInject(R.id.audio_iv_2)
    private ImageView audio_iv_2;
    /**
     * Static, so every page reuses and resets the same two players, and starting one word's clip
     * replaces another page's clip. mediaPlayer plays Audio_0 and mediaPlayer2 plays Audio_1;
     * mediaPlayer3 belongs to this page and plays example sentences.
     */
    private static MediaPlayer mediaPlayer = null;
    private static MediaPlayer mediaPlayer2 = null;
    private MediaPlayer mediaPlayer3 = null;
    @ViewInject(R.id.iv)
    ImageView iv;
    @ViewInject(R.id.iv_ll)
    LinearLayout iv_ll;
    @ViewInject(R.id.listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.bt1)
    private Button bt1;

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).statusBarColorTransformEnable(false).keyboardEnable(false).init();
    }

    /**
     * Has to be called before the view is built. _index must be a valid index into the list, or
     * get throws; the same list object is kept, not a copy of it.
     */
    public void load(List<Word> wordArrayList, int _index, int pos, ViewPager pviewPager) {
        this.wordArrayList = wordArrayList;
        this._index = _index;
        this.pos = pos;
        nowword = this.wordArrayList.get(this._index);
        this.pviewPager = pviewPager;
    }

    private OnDetailBundleDataChangeListener onDetailBundleDataChangeListener;

    /**
     * Has to be implemented by the hosting activity: initData casts getActivity() to this type, so
     * any other host fails there with a ClassCastException. It is called with the whole list after
     * each score change.
     */
    public interface OnDetailBundleDataChangeListener {
        void OnDetailDataChanged( List<Word> wordArrayList);
    }

    @Override
    protected void initData() {
        onDetailBundleDataChangeListener = (OnDetailBundleDataChangeListener) getActivity();

        // Images get corners rounded to 5 dp, converted to pixels, and are fitted to the centre;
        // the launcher icon is shown while loading and when loading fails.
        imageOptions = new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.FIT_CENTER).setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();
        // A null field leaves the text that the layout gives this view.
        if (nowword.getEn() != null) {
            tv1.setText(nowword.getEn());
        }
        if (nowword.getPhonetic() != null) {
            tv2.setText(nowword.getPhonetic());
        }
        if (nowword.getZh() != null) {
            tv3.setText(nowword.getZh());
        }
        // Notes go through DataSave.fromHtml so their markup is rendered; the notes and forms
        // sections are made visible only when there is text to show.
        if (nowword.notes != null && nowword.notes.length() > 0) {
            zhuji_tv.setText(DataSave.fromHtml(nowword.notes));
            zhuji_ll.setVisibility(View.VISIBLE);
        }
        if (nowword.forms != null && nowword.forms.length() > 0) {
            forms_tv.setText(nowword.forms);
            forms_ll.setVisibility(View.VISIBLE);
        }

        // The picture is used only when both animate and video are empty strings, and it hides the
        // video area. Both getters must return non-null here, since equals is called on them.
        if (nowword.getAnimate().equals("") && nowword.getVideo().equals("")) {
            video_ll.setVisibility(View.GONE);
            // m_olduser picks the URL scheme. It is either a fixed server folder plus the file
            // name, or the word's own URL with "&filename=" and the name appended, passed through
            // the application proxy. The same choice is made for video, pronunciation and sentence
            // audio below.
            if (myuser.m_olduser) {
                // 加载图片
                x.image().bind(iv, "http://files.example/upload/word/img/" + nowword.getPhoto(), imageOptions, null);
            } else {
                String playUrl = MyApplication.getProxy().getProxyUrl(nowword.photourl + "&filename=" + nowword.getPhoto());
                x.image().bind(iv, playUrl, imageOptions, null);
            }
        }


        // The exact opposite of the picture condition, so a page shows a picture or a video but
        // never both.
        if (nowword.getVideo().equals("") == false || nowword.getAnimate().equals("") == false) {
            iv_ll.setVisibility(View.GONE);
            video_ll.setVisibility(View.VISIBLE);
            controller = new MediaController(getActivity());
            // 视频控制绑定
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());

            // Old users get the video, or the animation when there is no video. Other users get a
            // path only when both the video name and videourl are set, so a word with only an
            // animation has no source for them.
            if (myuser.m_olduser) {
                if (!nowword.getVideo().equals("")) {
                    videoView.setVideoPath("http://files.example/upload/word/mp4/" + nowword.getVideo());
                } else if (!nowword.getAnimate().equals("")) {
                    videoView.setVideoPath("http://files.example/upload/word/mp4/" + nowword.getAnimate());
                }
            } else {
                if (!TextUtils.isEmpty(nowword.getVideo()) && !TextUtils.isEmpty(nowword.videourl)) {
                    String playUrl = MyApplication.getProxy().getProxyUrl(nowword.videourl + "&filename=" + nowword.getVideo());
                    videoView.setVideoPath(playUrl);
                }
            }

            // Starting and then pausing at once leaves the prepared video paused at its beginning.
            // Only the first page shows the controls here; later pages show them in
            // setUserVisibleHint when they come into view.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    videoView.pause();
                    if(pos!=null)
                    if (pos == 0) {
                        controller.show();
                    }
                }
            });
            // VideoView holds one completion listener, so this one replaces
            // MyPlayerOnCompletionListener set above. When playback ends, the controls come back
            // so the video can be played again.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    controller.show();
                }
            });
        }
        // Autoplay for the first page, since setUserVisibleHint only schedules playback when pos
        // is greater than 0. Audio_0 is preferred, and Audio_1 plays only when Audio_0 is empty. A
        // button whose clip is empty is hidden.
        if (pos == 0 && wordArrayList != null) {
            if (nowword.getAudio_0() != null && !nowword.getAudio_0().equals("")) {
                play0();
            } else {
                audio_iv_1.setVisibility(View.GONE);
                if (nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")) {
                    play1();
                } else {
                    audio_iv_2.setVisibility(View.GONE);
                }
            }
            // Hides the second button whenever Audio_1 is empty, including the case where Audio_0
            // did play.
            if (nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")) {
            } else {
                audio_iv_2.setVisibility(View.GONE);
            }
        }
        if (nowword.getExample() != null && !nowword.getExample().equals("") && nowword.getExample_audio() != null && !nowword.getExample_audio().equals("")) {
            String[] sentences = nowword.getExample().split("\r\n");
            String[] sentenceAudios = null;
            if (nowword.getExample_audio().contains(" ")) {
                sentenceAudios = nowword.getExample_audio().split(" ");
            } else {
                sentenceAudios = nowword.getExample_audio().split("\r\n");
            }
            // A null base URL is turned into an empty string so the split below has a value to
            // work on.
            if (nowword.example_audiourl == null) {
                nowword.example_audiourl = "";
            }
            String[] example_audiourls = nowword.example_audiourl.split("\r\n");


            // Rows are built only when sentence and audio counts match. A line of 3 characters or
            // fewer is skipped, but the loop still uses the same i for the audio array, so later
            // audio stays matched to its sentence.
            if (sentences.length == sentenceAudios.length && sentences.length > 0) {
                ArrayList<WordSentence> list = new ArrayList<WordSentence>();
                for (int i = 0; i < sentences.length; i++) {
                    if (sentences[i].length() > 3) {
                        WordSentence sentecne = new WordSentence();
                        if (sentences[i].split("##")[0] != null && !sentences[i].split("##")[0].equals("")) {
                            sentecne.setEn(sentences[i].split("##")[0]);
                        }
                        if (sentences[i].split("##")[1] != null && !sentences[i].split("##")[1].equals("")) {
                            sentecne.setZh(sentences[i].split("##")[1]);
                        }
                        if (sentenceAudios[i] != null && !sentenceAudios[i].equals("")) {
                            if (myuser.m_olduser) {
                                sentecne.setUrl("http://files.example/upload/word/example/" + sentenceAudios[i]);
                            } else {
                                // For other users a sentence gets a URL only when a base URL
                                // exists at the same index; without one the URL stays null, and
                                // tapping the row does nothing.
                                if (i < example_audiourls.length)
                                    sentecne.setUrl(MyApplication.getProxy().getProxyUrl(example_audiourls[i] + "&filename=" + sentenceAudios[i]));
                            }
                        }
                        list.add(sentecne);
                    }
                }
                ListViewAdapter listViewAdapter = new ListViewAdapter(getContext(), list);
                listview.setAdapter(listViewAdapter);
                listview.setVisibility(View.VISIBLE);
            }
        }
    }

    MediaController controller;
    ImageOptions imageOptions;

    @Override
    protected void initView() {
        // Example: _index 0 in a list of 12 shows "1/12" after the prefix text.
        title_tv.setText("单词趣背" + (_index + 1) + "/" + wordArrayList.size());
        // Task strings are parsed into integer scores only while the integer is still 0, so a
        // score already raised by taps is not overwritten when the view is rebuilt. A non-numeric
        // task string makes parseInt throw.
        if (nowword.getTask1() != null && nowword.getItask1() == 0) {
            nowword.setItask1(Integer.parseInt(nowword.getTask1()));
        }
        if (nowword.getTask2() != null && nowword.getItask2() == 0) {
            nowword.setItask2(Integer.parseInt(nowword.getTask2()));
        }
        if (nowword.getTask3() != null && nowword.getItask3() == 0) {
            nowword.setItask3(Integer.parseInt(nowword.getTask3()));
        }
        refreshStar();
    }

    /**
     * Lights stars from itask1: 1, 2 or 3 stars for the same score. Any other value changes
     * nothing, and only lit images are ever set, so stars already lit are never cleared here.
     */
    public void refreshStar() {
        int nowitask1 = nowword.getItask1();
        if (nowitask1 == 1) {
            stiv1.setImageResource(R.mipmap.star_1);
        } else if (nowitask1 == 2) {
            stiv1.setImageResource(R.mipmap.star_1);
            stiv2.setImageResource(R.mipmap.star_1);
        } else if (nowitask1 == 3) {
            stiv1.setImageResource(R.mipmap.star_1);
            stiv2.setImageResource(R.mipmap.star_1);
            stiv3.setImageResource(R.mipmap.star_1);
        }
    }

    @Override
    protected void setListener() {
        // Both buttons play their clip and raise the same itask1 score by one, capped at 3.
        // Starting from 1, two taps give 3, and any further tap leaves 3 but still redraws and
        // reports the list.
        audio_iv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play0();
                int nowitask1 = nowword.getItask1();
                if (nowitask1 < 3) {
                    nowitask1++;
                    nowword.setItask1(nowitask1);
                }
                refreshStar();
                onDetailBundleDataChangeListener.OnDetailDataChanged(wordArrayList);
            }
        });
        audio_iv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play1();
                int nowitask1 = nowword.getItask1();
                if (nowitask1 < 3) {
                    nowitask1++;
                    nowword.setItask1(nowitask1);
                }
                refreshStar();
                onDetailBundleDataChangeListener.OnDetailDataChanged(wordArrayList);
            }
        });
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pviewPager.setCurrentItem(pos + 1);
            }
        });
        // The back area closes the whole activity rather than just this page.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    // 视频播放完成后
    static class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        /**
         * Does nothing; initData registers it and then at once replaces it with the listener that
         * shows the controls.
         */
        @Override
        public void onCompletion(MediaPlayer player) {
        }
    }

    /**
     * The first call creates the shared player; later calls reset it, which also stops whatever
     * clip it was playing. prepareAsync returns at once, then onPrepared starts playback and shows
     * nan_gif, and completion restores nan. The listeners are set on every call, so the shared
     * player updates this page's button and not an older page's.
     */
    public void play0() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // 设置音频流的类型

            try {
                if (myuser.m_olduser) {
                    mediaPlayer.setDataSource("http://files.example/upload/word/mp3/" + nowword.getAudio_0());
                } else {
                    String playUrl = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                    mediaPlayer.setDataSource(playUrl);
                }
                mediaPlayer.prepareAsync(); // 准备播放音频
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer playerdata) {
                        playerdata.start(); // 播放音频
                        audio_iv_1.setImageResource(R.mipmap.nan_gif);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer playerdata) {
                        audio_iv_1.setImageResource(R.mipmap.nan);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // reset puts the player back in its idle state, which MediaPlayer requires before
            // setDataSource can be called again.
            mediaPlayer.reset(); // 重置
            try {
                if (myuser.m_olduser) {
                    mediaPlayer.setDataSource("http://files.example/upload/word/mp3/" + nowword.getAudio_0());
                } else {
                    String playUrl = MyApplication.getProxy().getProxyUrl(nowword.audio0url + "&filename=" + nowword.getAudio_0());
                    mediaPlayer.setDataSource(playUrl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.prepareAsync(); // 准备播放音频
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start(); // 播放音频
                    audio_iv_1.setImageResource(R.mipmap.nan_gif);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer playerdata) {
                    audio_iv_1.setImageResource(R.mipmap.nan);
                }
            });
        }
    }

    /**
     * Same flow as play0, but for Audio_1 with audio1url, the shared mediaPlayer2 and the second
     * button. In the reuse path the nv_gif icon is shown right away, before preparation ends.
     */
    public void play1() {
        if (mediaPlayer2 == null) {
            mediaPlayer2 = new MediaPlayer();
            mediaPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC); // 设置音频流的类型

            try {
                if (myuser.m_olduser) {
                    mediaPlayer2.setDataSource("http://files.example/upload/word/mp3/" + nowword.getAudio_1());
                } else {
                    String playUrl = MyApplication.getProxy().getProxyUrl(nowword.audio1url + "&filename=" + nowword.getAudio_1());
                    mediaPlayer2.setDataSource(playUrl);
                }
                mediaPlayer2.prepareAsync(); // 准备播放音频
                mediaPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer playerdata) {
                        playerdata.start(); // 播放音频
                        audio_iv_2.setImageResource(R.mipmap.nv_gif);
                    }
                });
                mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer playerdata) {
                        audio_iv_2.setImageResource(R.mipmap.nv);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer2.reset(); // 重置
            try {
                if (myuser.m_olduser) {
                    mediaPlayer2.setDataSource("http://files.example/upload/word/mp3/" + nowword.getAudio_1());
                } else {
                    String playUrl = MyApplication.getProxy().getProxyUrl(nowword.audio1url + "&filename=" + nowword.getAudio_1());
                    mediaPlayer2.setDataSource(playUrl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer2.prepareAsync(); // 准备播放音频
            audio_iv_2.setImageResource(R.mipmap.nv_gif);
            mediaPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start(); // 播放音频
                    audio_iv_2.setImageResource(R.mipmap.nv_gif);
                }
            });
            mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer playerdata) {
                    audio_iv_2.setImageResource(R.mipmap.nv);
                }
            });
        }
    }

    /**
     * Every sentence icon tapped so far, each added only once. A new tap resets all of them to
     * role_play0 before the tapped one is lit on start.
     */
    List<ImageView> imageViews = new ArrayList<>();

    /**
     * Plays one sentence URL on this page's own player: it is created on first use, and reset and
     * given the new source after that. The given icon shows icon_play while playing and role_play0
     * when done.
     */
    public void playSentence(final ImageView iv, String url) {
        if (!imageViews.contains(iv)) {
            imageViews.add(iv);
        }
        for (ImageView index : imageViews) {
            index.setImageResource(R.mipmap.role_play0);
        }
        if (mediaPlayer3 == null) {
            mediaPlayer3 = new MediaPlayer();
            mediaPlayer3.setAudioStreamType(AudioManager.STREAM_MUSIC); // 设置音频流的类型
            try {
                mediaPlayer3.setDataSource(url);
                mediaPlayer3.prepareAsync(); // 准备播放音频
                mediaPlayer3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer playerdata) {
                        playerdata.start(); // 播放音频
                        iv.setImageResource(R.mipmap.icon_play);
                    }
                });
                mediaPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        iv.setImageResource(R.mipmap.role_play0);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            mediaPlayer3.reset(); // 重置
            try {
                mediaPlayer3.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer3.prepareAsync(); // 准备播放音频
            mediaPlayer3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer playerdata) {
                    playerdata.start(); // 播放音频
                    iv.setImageResource(R.mipmap.icon_play);
                }
            });
            mediaPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer playerdata) {
                    iv.setImageResource(R.mipmap.role_play0);
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ToastMaker.showLongToast(title_tv.getText() + "");
        }
    }

    @Override
    public void onDestroy() {
        // The sentence player belongs to this page, so it is always released. Setting a field to
        // null after release lets the next play call create a new player, since a released
        // MediaPlayer cannot be used again.
        if (mediaPlayer3 != null) {
            mediaPlayer3.release();
            mediaPlayer3 = null;
        }
        // The shared players are released only when the whole screen goes away, so other pages
        // keep their playback while the pager destroys pages.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isChangingConfigurations()) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (mediaPlayer2 != null) {
                mediaPlayer2.release();
                mediaPlayer2 = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint() && pos > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wordArrayList != null) {
                        if (nowword.getAudio_0() != null && !nowword.getAudio_0().equals("")) {
                            play0();
                        } else {
                            audio_iv_1.setVisibility(View.GONE);
                            if (nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")) {
                                play1();
                            } else {
                                audio_iv_2.setVisibility(View.GONE);
                            }
                        }
                        if (nowword.getAudio_1() != null && !nowword.getAudio_1().equals("")) {
                        } else {
                            audio_iv_2.setVisibility(View.GONE);
                        }
                        if (nowword.getVideo().equals("") == false || nowword.getAnimate().equals("") == false) {
                            if (controller != null)
                                controller.show();
                        }
                    }
                }
            }, 500);

        } else {
            // When the page is no longer visible, the controls are hidden and a playing video is
            // paused.
            if (controller != null)
                controller.hide();
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }

            // A null task string counts as "0". Only a score higher than the stored string is
            // saved and posted. For example, with task1 "1", two taps raise itask1 to 3, so task1
            // becomes "3" and 3 is sent; an equal or lower score sends nothing.
            if (nowword.getTask1() == null) {
                nowword.setTask1("0");
            }
            if (nowword.getItask1() != Integer.parseInt(nowword.getTask1())) {
                if (nowword.getItask1() > Integer.parseInt(nowword.getTask1())) {
                    nowword.setTask1(nowword.getItask1() + "");
                    // Old users send the user id, book, unit, word and score. Others send the
                    // unit, the word, exercount and the task string just updated.
                    if (myuser.m_olduser) {
                        AsyncHttpPost.getInstance(null).user_completed_task1(SharedUtils.getUserId(getActivity()), nowword.getBook_id(), nowword.getUnit_id(), nowword.getWord_id(), nowword.getItask1() + "");
                    } else {
                        AsyncHttpPost.getInstance(null).completed_task1(nowword.getUnit_id(), nowword.getWord_id(), String.valueOf(nowword.exercount), nowword.getTask1());
                    }
                }
            }
        }
    }


    /**
     * Binds WordSentence rows to word_sentence_item. Each row's views are kept in a TextViewTag so
     * findViewById runs only when a row is first inflated, and recycled rows reuse them.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<WordSentence> {
        public ListViewAdapter(Context context, ArrayList<WordSentence> list) {
            super(context, list);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag viewTag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_sentence_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                ImageView image = (ImageView) convertView.findViewById(R.id.iv);
                viewTag = new TextViewTag(image, tv, tv2);
                convertView.setTag(viewTag);
            } else {
                viewTag = (TextViewTag) convertView.getTag();
            }

            final WordSentence wordsentence = datas.get(position);
            viewTag.textView.setText(DataSave.fromHtml(wordsentence.getEn()));
            // Chinese text goes through fromHtml only when it contains '<'; otherwise it is set as
            // plain text.
            if (!android.text.TextUtils.isEmpty(wordsentence.getZh())) {
                if (wordsentence.getZh().contains("<")) {
                    viewTag.textView2.setText(DataSave.fromHtml(wordsentence.getZh()));
                } else {
                    viewTag.textView2.setText(wordsentence.getZh());
                }
            }

            final TextViewTag viewTag2 = viewTag;
            // The click listener is set again on every bind, so a recycled row plays the sentence
            // at its current position; a sentence with a null URL does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wordsentence.getUrl() != null) {
                        playSentence(viewTag2.image, wordsentence.getUrl());
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Holds the row's image and two text views, stored as the row view's tag.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public ImageView image;

        public TextViewTag(ImageView image, TextView textView, TextView textView2) {
            this.textView = textView;
            this.textView2 = textView2;
            this.image = image;
        }
    }
}
