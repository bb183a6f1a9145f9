/*
 * Shows the songs of one unit as a tappable list. onCreate reads the book, unit and unit name from
 * the launching Intent. It then asks AsyncHttpPost for the unit's songs with one of two requests,
 * chosen by myuser.m_olduser. The reply arrives as a Message on songsHandler: either a ready list
 * of Songs or a JSONArray of positional rows that the handler turns into SongsBean objects. Both
 * paths end by installing a ListViewAdapter, whose rows open SongsDetailActivity with the tapped
 * bean serialized to JSON.
 */
package com.fenvenex.xxyysngt.song;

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
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sentence_list2)
public class SongsListActivity extends BaseActivity {
    /**
     * Read from MyApplication once, when the activity object is built; m_olduser decides which
     * request onCreate sends and so which message code comes back.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.listview)
    ListView listview;
    ArrayList<Songs> songsArrayList;

    private String book_id, unit_id;
    private String unit_name;

    /**
     * Bound to the main looper, so setAdapter and the toasts run on the UI thread even though the
     * reply comes from an HTTP callback.
     */
    Handler songsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 22) {
                    // Only the first Songs entry's datalist is shown; an empty or null reply
                    // leaves the list blank with no toast.
                    songsArrayList = (ArrayList<Songs>) msg.obj;
                    if (songsArrayList != null && songsArrayList.size() > 0) {
                        Songs songs = songsArrayList.get(0);
                        if (songs.getDatalist() != null && songs.getDatalist().size() > 0) {
                            listview.setAdapter(new ListViewAdapter(SongsListActivity.this.getBaseContext(), (ArrayList<Songs.SongsBean>) songs.getDatalist()));
                        }
                    }
                } else if (msg.what == 149) {
                    // Each element is itself an array read by position: 0 id, 1 name, 2 media
                    // value, 3 photo URL, 4 media type, 5 script, 6 part number; missing positions
                    // fall back to 0 or "".
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    if (jsonArray != null) {
                        Songs songs = new Songs();
                        songs.setUnit_id(unit_id);
                        // Integer.parseInt throws NumberFormatException if the book_id extra is
                        // null or not a whole number, so the caller must pass a numeric string.
                        songs.setBook_id(Integer.parseInt(book_id));
                        songs.setName(unit_name);

                        ArrayList<Songs.SongsBean> ssb = new ArrayList<Songs.SongsBean>();
                        songs.setDatalist(ssb);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Songs.SongsBean sb = new Songs.SongsBean();
                            ssb.add(sb);

                            JSONArray obj = jsonArray.optJSONArray(i);
                            int id = obj.optInt(0, 0);
                            String name = obj.optString(1, "");
                            String val = obj.optString(2, "");
                            String photourl = obj.optString(3, "");
                            int media = obj.optInt(4, 0);
                            String tx = obj.optString(5, "");
                            int part = obj.optInt(6, 0);

                            sb.setBook_id(Integer.parseInt(book_id));
                            sb.setUnit_id(unit_id);
                            sb.setName(name);
                            // A part number of 2 becomes "Part 2", which the adapter shows as
                            // "Part 2.<name>"; 0 or a missing value gives an empty part and the
                            // name alone.
                            if (part > 0) {
                                sb.setPart("Part " + part);
                            } else {
                                sb.setPart("");
                            }
                            // media type 0 is video, anything else is audio
                            if (media == 0) {
                                sb.setMp4(val);
                                sb.setMp3("");
                            } else {
                                sb.setMp4("");
                                sb.setMp3(val);
                            }
                            // The photo URL from position 3 is kept apart from the media value,
                            // which went to mp4 or mp3 above.
                            sb.mediaurl = photourl;
                            sb.setScript(tx);
                        }

                        // An empty array shows a toast instead; any adapter already set stays in
                        // place.
                        if (ssb.size() > 0) {
                            listview.setAdapter(new ListViewAdapter(SongsListActivity.this.getBaseContext(), ssb));
                        } else {
                            ToastMaker.showShortToast("数据整理中...");
                        }

                    } else {
                        ToastMaker.showShortToast("内容整理中...");
                    }
                } else {
                    // Any message code other than 22 or 149 only shows a toast.
                    ToastMaker.showShortToast("内容整理中....");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default title, replaced below only when a non-empty unit_name was passed.
        title_tv.setText("列表");

        Intent intent = getIntent();
        book_id = intent.getStringExtra("book_id");
        unit_id = intent.getStringExtra("unit_id");
        unit_name = intent.getStringExtra("unit_name");
        if (unit_name != null && !unit_name.equals("")) {
            title_tv.setText(unit_name);
        }

        // Both requests report to songsHandler, but with different codes (22 or 149) and payload
        // shapes.
        if (myuser.m_olduser) {
            AsyncHttpPost.getInstance(songsHandler).getSongSections(book_id, unit_id);
        } else {
            AsyncHttpPost.getInstance(songsHandler).songlist(book_id, unit_id);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Uses the view-holder pattern: the three TextViews are looked up once per inflated row and
     * reused through the tag, but only the first one is filled here.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Songs.SongsBean> {

        public ListViewAdapter(Context context, ArrayList<Songs.SongsBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.song_dialog_list_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView tv3 = (TextView) convertView.findViewById(R.id.tv3);
                tag = new TextViewTag(tv, tv2, tv3);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }

            // Final so the click listener below captures this row's bean.
            final Songs.SongsBean sb = datas.get(position);

            if (sb.getPart() != null && !sb.getPart().equals("")) {
                tag.textView.setText(sb.getPart() + "." + sb.getName());
            } else {
                tag.textView.setText(sb.getName());
            }

            // A new listener is set on every bind, so a recycled row view opens the song it now
            // shows, not the one it was first made for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(SongsListActivity.this, SongsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // fastjson serializes the bean through its getters into a string under the key
                    // "song", which the detail screen reads back.
                    bundle.putString("song", JSON.toJSONString(sb));
                    it.putExtras(bundle);
                    SongsListActivity.this.startActivity(it);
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
     * View holder stored in each row's tag; wordId is a free slot not filled in this class.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public String wordId;

        public TextViewTag(TextView textView, TextView textView2, TextView textView3) {
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 = textView3;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }
}
