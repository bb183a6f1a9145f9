/*
 * Lists the Word entries of one unit and opens a detail screen for the tapped entry. onCreate
 * reads book_id, unit_id and unit_name from the intent, then sends one of two requests depending
 * on whether the user is an old user. The main-looper handler turns the reply, a ready Word list
 * or a JSON array of rows, into wordArrayList and sets a ListViewAdapter on the list. Tapping a
 * row sends that Word as JSON text to SentenceDetailActivity.
 */
package com.fenvenex.xxyysngt.sentence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.word.Word;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sentence_list)
public class SentenceListActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.listview)
    ListView listview;

    /**
     * Taken from the launching intent; the JSON branch copies both into every parsed Word, since
     * the rows carry no book or unit id.
     */
    private String book_id;
    private String unit_id;
    /**
     * Holds the list from the latest reply; each reply replaces it.
     */
    ArrayList<Word> wordArrayList;

    /**
     * Read once when the activity object is created, so a later reassignment of
     * MyApplication.m_User is not seen here.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title_tv.setText("列表");
        Intent intent = getIntent();
        book_id = intent.getStringExtra("book_id");
        unit_id = intent.getStringExtra("unit_id");
        String unit_name = intent.getStringExtra("unit_name");
        // A null or empty unit_name keeps the default title set just above.
        if(unit_name!=null && !unit_name.equals("")){
            title_tv.setText(unit_name);
        }
        // Old users request words with their user id, book and unit; other users request by unit
        // id only; both replies arrive on unitsHandler.
        if (myuser.m_olduser) {
            AsyncHttpPost.getInstance(unitsHandler).words(SharedUtils.getUserId(this),book_id,unit_id);
        } else {
            AsyncHttpPost.getInstance(unitsHandler).patternlist(unit_id);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SentenceListActivity.this.finish();
            }
        });
    }

    private class ListViewAdapter extends SimpleBaseAdapter<Word>{

        public ListViewAdapter(Context mContext, ArrayList<Word> mDatas) {
            super(mContext, mDatas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag tag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.word_list_item, parent, false);

                TextView enView = convertView.findViewById(R.id.tv);
                TextView middleView = convertView.findViewById(R.id.tv2);
                TextView zhView = convertView.findViewById(R.id.tv3);
                tag = new TextViewTag(enView, middleView, zhView);
                convertView.setTag(tag);

            } else {
                tag = (TextViewTag)convertView.getTag();
            }
            // Each bind writes only the English and Chinese text, and the listener is replaced so
            // a recycled row opens the word now at this position.
            final Word word = datas.get(position);

            tag.textView.setText(word.getEn());
            tag.textView3.setText(word.getZh());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SentenceListActivity.this, SentenceDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The Word crosses as fastjson text under "word", so renaming Word's
                    // properties changes what the detail screen receives.
                    bundle.putString("word", JSON.toJSONString(word));
                    intent.putExtras(bundle);
                    startActivity(intent);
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
     * View holder caching a row's three text views so recycled rows skip the lookups.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public String wordId;

        public TextViewTag(TextView enView, TextView middleView, TextView zhView) {
            this.textView = enView;
            this.textView2 = middleView;
            this.textView3 = zhView;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }

    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Code 3 carries a ready Word list, which is used as is.
                if (msg.what == 3) {
                    ArrayList<Word> paramName = (ArrayList<Word>) msg.obj;
                    wordArrayList = paramName;
                    if (wordArrayList.size() > 0) {
                        ListViewAdapter adapter = new ListViewAdapter(getBaseContext(), wordArrayList);
                        listview.setAdapter(adapter);
                    }
                } else if (msg.what == 164) {
                    // Code 164 carries rows read by position: 0 id, 1 English, 2 Chinese, 3 audio
                    // name, 4 audio url, 5 photo, 6 photourl, 7 media type, 8 long media, 9 media
                    // url, 10 and 11 the long media's English and Chinese texts, 12 notes, with 0
                    // or "" for missing entries.
                    JSONArray paramName = (JSONArray) msg.obj;
                    wordArrayList = new ArrayList<Word>();
                    for (int i = 0; i < paramName.length(); i++) {
                        Word word = new Word();
                        JSONArray thismedia = paramName.optJSONArray(i);
                        int id = thismedia.optInt(0,0);
                        String word_en = thismedia.optString(1,"");
                        String word_zh = thismedia.optString(2,"");
                        String wordaudio = thismedia.optString(3,"");
                        String audiourl = thismedia.optString(4,"");
                        String photo = thismedia.optString(5,"");
                        String photourl = thismedia.optString(6, "");
                        int mediatype = thismedia.optInt(7, 0);
                        String longmedia = thismedia.optString(8, "");
                        String mediaurl = thismedia.optString(9, "");
                        String longmedia_en = thismedia.optString(10, "");
                        String longmedia_zh = thismedia.optString(11, "");
                        String notes = thismedia.optString(12, "");
                        word.setBook_id(book_id);
                        word.setUnit_id(unit_id);
                        word.setWord_id(String.valueOf(id));
                        word.setZh(word_zh);
                        word.setEn(word_en);
                        word.setAudio_0(wordaudio);
                        word.audio0url = audiourl;
                        word.setPhoto(photo);
                        word.photourl = photourl;
                        word.mediatype = mediatype;
                        // Media type 1 stores the long media and its texts as video fields and 2
                        // as audio fields; any other type, such as a missing entry read as 0, sets
                        // neither, while mediaurl and notes are stored in every case.
                        if(mediatype == 1) {
                            word.setVideo_long(longmedia);
                            word.setVideo_long_en(longmedia_en);
                            word.setVideo_long_zh(longmedia_zh);
                        } else if(mediatype == 2) {
                            word.setAudio_long(longmedia);
                            word.setAudio_long_en(longmedia_en);
                            word.setAudio_long_zh(longmedia_zh);
                        }
                        word.mediaurl = mediaurl;
                        word.notes = notes;
                        wordArrayList.add(word);
                    }
                    // An empty result leaves the list as it was, and any code other than 3 or 164
                    // is ignored without a message.
                    if (wordArrayList.size() > 0) {
                        ListViewAdapter adapter = new ListViewAdapter(getBaseContext(), wordArrayList);
                        listview.setAdapter(adapter);
                    }
                }
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
}
