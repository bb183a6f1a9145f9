/*
 * Shows the video dialogs of one unit as a list and opens the detail screen for the row the user
 * taps. onCreate reads book_id, unit_id and unit_name from the launching intent and sets the
 * title. It then asks AsyncHttpPost for the unit's dialogs, choosing the request by the user's
 * m_olduser flag. The reply arrives in dialogsHandler, which either takes a ready list of Dialogs
 * or builds DatalistBeanX entries from nested JSON arrays. Either way it binds ListViewAdapter to
 * dialogsbeanxs. A tap serializes that row's entry with fastjson and hands it to
 * DialogDetailActivity under the key "dialog".
 */
package com.fenvenex.xxyysngt.dialog;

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
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The injected views below are used right after super.onCreate, so they must already be bound when
 * it returns.
 */
@ContentView(R.layout.activity_sentence_list2)
public class DialogListActivity extends BaseActivity{
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.listview)
    ListView listview;

    /**
     * Response state written only by dialogsHandler; dialogsbeanxs is the list the adapter reads,
     * and dialogs/dialogslist just hold the source it came from.
     */
    ArrayList<Dialogs> dialogslist;
    Dialogs dialogs;
    List<Dialogs.DatalistBeanX> dialogsbeanxs;


    /**
     * Captured once when the activity is constructed; its m_olduser flag decides both which
     * request is sent and which reply shape is expected.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    private String unit_id,unit_name;
    private String book_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default title, kept only when unit_name is null or empty.
        title_tv.setText("视频对话列表");

        Intent intent = this.getIntent();
        book_id = intent.getStringExtra("book_id");
        unit_id = intent.getStringExtra("unit_id");
        unit_name = intent.getStringExtra("unit_name");
        if (unit_name != null && !unit_name.equals("")){
            title_tv.setText(unit_name);
        }

        // Both requests report back through dialogsHandler, which tells the two reply shapes apart
        // by msg.what.
        if (myuser.m_olduser)
            AsyncHttpPost.getInstance(dialogsHandler).getDailogSections(book_id,unit_id);
        else{
            AsyncHttpPost.getInstance(dialogsHandler).videotrack(unit_id,0);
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
     * Bound to the main looper, so handleMessage may touch listview and show toasts directly.
     */
    Handler dialogsHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg == null){
                return;
            }
            switch (msg.what){
                // Only the first Dialogs in the list is shown; if the list is null or empty, or
                // its datalist is null, the screen stays empty with no toast.
                case 23:{
                    dialogslist = (ArrayList<Dialogs>) msg.obj;
                    if (dialogslist != null && dialogslist.size() > 0){
                        dialogs = dialogslist.get(0);
                        if (dialogs != null && dialogs.getDatalist() != null){
                            dialogsbeanxs = dialogs.getDatalist();
                            listview.setAdapter(new ListViewAdapter(getBaseContext(), dialogsbeanxs));
                        }
                    }
                    break;
                }
                // Each element of data is itself a positional array: 1 name, 2 media path, 3
                // subtitle count, 4 part number, 5 media type, 6 media URL, 7 array of subtitle
                // rows; absent slots fall back to 0 or "".
                case 162:{
                    JSONArray data = (JSONArray )msg.obj;
                    if (data != null){
                        dialogs = new Dialogs();
                        dialogs.setUnit_id(unit_id);
                        // Integer.parseInt throws NumberFormatException here if the intent's
                        // book_id is null or not a whole number, so the caller must pass a numeric
                        // string.
                        dialogs.setBook_id(Integer.parseInt(book_id));
                        dialogs.setName(unit_name);

                        dialogsbeanxs = new ArrayList<>();
                        dialogs.setDatalist(dialogsbeanxs);

                        Dialogs.DatalistBeanX dialog;
                        for(int i = 0;i < data.length();i++){
                            dialog = new Dialogs.DatalistBeanX();
                            // The entry is added before it is filled; later setters act on the
                            // same object, so the list ends up complete.
                            dialogsbeanxs.add(dialog);
                            JSONArray dialogdata = data.optJSONArray(i);
                            int id = dialogdata.optInt(0,0);
                            String name = dialogdata.optString(1,"");
                            String media = dialogdata.optString(2,"");
                            int sublist_total = dialogdata.optInt(3,0);
                            int timeline = dialogdata.optInt(4,0);
                            int mediatype = dialogdata.optInt(5,0);
                            String mediaurl = dialogdata.optString(6,"");
                            JSONArray subdatalist = dialogdata.optJSONArray(7);

                            dialog.setBook_id(Integer.parseInt(book_id));
                            dialog.setUnit_id(unit_id);
                            dialog.setName(name);
                            // A timeline of 3 gives the label "Part 3"; zero or negative gives "",
                            // which makes the adapter show only the name.
                            if (timeline > 0)
                                dialog.setPart("Part "+timeline);
                            else
                                dialog.setPart("");
                            // Type 0 stores the media path as the video, any other value as the
                            // audio; the unused field is set to "" rather than left null.
                            if (mediatype == 0){
                                dialog.setMp4(media);
                                dialog.setMp3("");
                            }
                            else{
                                dialog.setMp4("");
                                dialog.setMp3(media);
                            }
                            dialog.mediaurl = mediaurl;

                            // Every entry gets a subtitle list, empty when there are no rows, so
                            // the detail screen always receives a list.
                            List<Dialogs.DatalistBeanX.DatalistBean> list= new ArrayList<>();
                            dialog.setDatalist(list);

                            Dialogs.DatalistBeanX.DatalistBean sub;
                            // Rows are read only when both the count is positive and the array
                            // exists, and the loop runs over the array's real length, not the
                            // count; each row holds 1 start time, 2 end time, 3 subtitle, 4
                            // Chinese subtitle.
                            if (sublist_total > 0 && subdatalist != null){
                                for(int j=0;j<subdatalist.length();j++){
                                    sub = new Dialogs.DatalistBeanX.DatalistBean();
                                    list.add(sub);
                                    JSONArray subdata = subdatalist.optJSONArray(j);
                                    int idsub = subdata.optInt(0,0);
                                    String time_start = subdata.optString(1,"");
                                    String time_end = subdata.optString(2,"");
                                    String subtitle = subdata.optString(3,"");
                                    String subtitlecn = subdata.optString(4,"");

                                    sub.setTime_start(time_start);
                                    sub.setTime_end(time_end);
                                    sub.setSubtitle(subtitle);
                                    sub.setSubtitlecn(subtitlecn);
                                }
                            }
                        }
                        // An empty reply array leaves any earlier adapter in place and shows a
                        // toast instead.
                        if (dialogsbeanxs.size() > 0){
                            listview.setAdapter(new ListViewAdapter(getBaseContext(), dialogsbeanxs));
                        }else{
                            ToastMaker.showShortToast("数据整理中...");
                        }
                    }else{
                        ToastMaker.showShortToast("内容整理中...");
                    }

                    break;
                }
                // Any other message code only shows a toast.
                default:{
                    ToastMaker.showShortToast("内容整理中....");
                    break;
                }
            }
        }
    };

    /**
     * Row adapter over DatalistBeanX; datas and layoutInflater come from SimpleBaseAdapter.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Dialogs.DatalistBeanX> {

        public ListViewAdapter(Context context, List<Dialogs.DatalistBeanX> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            // Row id is just the position, since entries carry no stable id in this list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag tag = null;
            final Dialogs.DatalistBeanX datalistBeanX;
            // Inflates and caches the row's TextViews only for a new view; recycled views reuse
            // the cached holder from their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.song_dialog_list_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView tv3 = (TextView) convertView.findViewById(R.id.tv3);
                tag = new TextViewTag(tv,tv2,tv3);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag)convertView.getTag();
            }
            datalistBeanX = datas.get(position);
            // The label joins part and name with a dot, e.g. part "Part 2" and name "Hello" give
            // "Part 2.Hello"; with no part it is just "Hello".
            if (datalistBeanX.getPart() == null || datalistBeanX.getPart().equals(""))
                tag.textView.setText(datalistBeanX.getName());
            else
                tag.textView.setText(datalistBeanX.getPart()+"."+datalistBeanX.getName());

            // The listener is set on every bind so a recycled row opens the entry now at this
            // position, not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(DialogListActivity.this, DialogDetailActivity.class);
                    Bundle b = new Bundle();
                    // The whole entry, subtitle rows included, travels as one JSON string.
                    b.putString("dialog", JSON.toJSONString(datalistBeanX));
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * View holder stored in each row's tag; this adapter writes only textView.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public String wordId;

        public TextViewTag(TextView tv,TextView tv2,TextView tv3) {
            textView = tv;
            textView2 = tv2;
            textView3 = tv3;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }
}
