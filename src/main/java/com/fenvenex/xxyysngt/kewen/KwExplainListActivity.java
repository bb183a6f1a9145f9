/*
 * Lists the lessons of one unit and opens the chosen lesson's explanation screen, or the payment
 * screen for locked rows. onCreate reads the book, unit, unit name and index extras, then requests
 * lessons through one of two calls depending on whether the user is an old user. The answer
 * arrives on the main-thread handler either as a ready Lesson list or as a JSON array of rows that
 * is mapped to Lesson objects. Both paths store the list in lessonArrayList and install a
 * ListViewAdapter, whose rows after the first two stay locked unless the book status is "1" or the
 * user's check status is set. A click passes the lesson, the whole list and the extras on to the
 * next screen.
 */
package com.fenvenex.xxyysngt.kewen;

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
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.lesson.Lesson;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_lesson_list)
public class KwExplainListActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.title_tv)
    TextView title_tv;

    private String book_id;
    private String unit_id;
    private String unit_name;
    private String p_index;
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback title, replaced below only when a non-empty unit name was passed in.
        title_tv.setText("课文讲解");

        Intent intent=getIntent();
        book_id = intent.getStringExtra("book_id");
        unit_id = intent.getStringExtra("unit_id");
        unit_name=intent.getStringExtra("unit_name");
        p_index=intent.getStringExtra("p_index");

        if(unit_name!=null && !unit_name.equals("")){
            title_tv.setText(unit_name);
        }

        // Old users get the per-user lesson call keyed by stored user id and unit id, others the
        // book-and-unit call; the handler tells by message code which format came back.
        if(myuser.m_olduser){
            AsyncHttpPost.getInstance(unitsHandler).tongbu_lesson(SharedUtils.getUserId(this),unit_id);
        }else{
            AsyncHttpPost.getInstance(unitsHandler).kwlessonlist(book_id,unit_id);
        }
    }

    @Override
    protected void setListener(){
        super.setListener();
        //点击左上角返回键
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KwExplainListActivity.this.finish();
            }
        });
    }

    @Override
    protected void initImmersionBar() {

        //设置共同沉浸式样式
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Row view holder stored as each row view's tag so recycled rows skip the findViewById
     * lookups.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public String wordId;
        public LinearLayout lock_ll;


        public TextViewTag(TextView _tv1,TextView _tv2,LinearLayout _lock) {
            this.textView = _tv1;
            this.textView2 = _tv2;
            this.lock_ll =_lock;
        }

        public String getWordId() {
            return wordId;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }
    }

    /**
     * Last list received; the click handler serializes it whole for the explanation screen, and it
     * is always assigned before the adapter that makes rows tappable is created.
     */
    ArrayList<Lesson>  lessonArrayList;
    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Code 28 carries an already built ArrayList<Lesson>; an empty list installs no
                // adapter and leaves the list view as it was.
                if (msg.what == 28) {

                    lessonArrayList=(ArrayList<Lesson>)msg.obj;
                    if(lessonArrayList.size()>0){
                        ListViewAdapter listadapter = new ListViewAdapter(getBaseContext(), lessonArrayList);
                        listview.setAdapter(listadapter);
                    }
                }else if (msg.what == 156) {

                    JSONArray jsonarray= (JSONArray)msg.obj;
                    if(jsonarray!=null){

                        lessonArrayList=new ArrayList<Lesson>();
                        // Each element is itself an array read by position: 0 id, 1 client audio,
                        // 2 server audio URL, 3 title, 4 summary, 5 author; missing entries
                        // default to 0 or the empty string.
                        for(int s=0;s<jsonarray.length();s++){
                            Lesson st=new Lesson();
                            JSONArray v_jsonarray =  jsonarray.optJSONArray(s);

                            int ID                   = v_jsonarray.optInt(0,0);
                            String cAudio_client     = v_jsonarray.optString(1,"");
                            String cAudio_server     = v_jsonarray.optString(2,"");
                            String cTitle            = v_jsonarray.optString(3,"");
                            String cAmin             = v_jsonarray.optString(4,"");
                            String cAuthor           = v_jsonarray.optString(5,"");
                            v_jsonarray.optInt(6,0);

                            st.setId(String.valueOf(ID));
                            st.setUnit_id(unit_id);
                            st.setAudio(cAudio_client);
                            st.setName(cTitle);
                            st.setSummary(cAmin);
                            st.setTeacher(cAuthor);
                            // Sort order is the row's index in the response, so the server's order
                            // is kept; for example the third row gets "2".
                            st.setSort_order(String.valueOf(s));
                            st.audiourl=cAudio_server;


                            lessonArrayList.add(st);
                        }
                        // A null array is skipped entirely and an empty one installs no adapter;
                        // neither case shows a message.
                        if(lessonArrayList.size()>0){
                            ListViewAdapter listadapter = new ListViewAdapter(getBaseContext(), lessonArrayList);
                            listview.setAdapter(listadapter);

                        }
                    }
                } else {
                    // Any message code other than 28 or 156 is treated as a failure.
                    ToastMaker.showShortToast("获取课程信息出错！");
                }
            }
        }
    };


    private class ListViewAdapter extends SimpleBaseAdapter<Lesson> {

        public ListViewAdapter(Context context, ArrayList<Lesson> messages) {
            super(context, messages);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag tag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lesson_list_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                tag = new TextViewTag(tv,tv2,lock_ll);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }

            // Positions 0 and 1 are always open; from position 2 on, the lock overlay shows unless
            // the book status is "1" or check status is set, so position 2 with status "0" and
            // check status false is locked. INVISIBLE keeps the overlay's space in the row.
            if(!SharedUtils.getBookStatus(KwExplainListActivity.this).equals("1")&&position>1&&!myuser.m_checkstatus){
                tag.lock_ll.setVisibility(View.VISIBLE);
            }else{
                tag.lock_ll.setVisibility(View.INVISIBLE);
            }
            final Lesson lesson = datas.get(position);
            String name=lesson.getName();
            // Splits the title at "第": "ABC第2课" gives name1 "ABC" and name2 "第2课"; a title
            // starting with "第" gives an empty name1, pieces after a second "第" are dropped, and a
            // title without "第" leaves name2 as it already was on the Lesson.
            String[] nary=name.split("第");
            lesson.setName1(nary[0]);
            if(nary.length>1 && nary[1]!=null)
                lesson.setName2("第"+nary[1]);

            tag.textView.setText(lesson.getName1());
            tag.textView2.setText(lesson.getName2());

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same rule as the overlay, inverted: open rows go to the explanation screen,
                    // locked ones to the payment screen.
                    if(SharedUtils.getBookStatus(KwExplainListActivity.this).equals("1")||position<=1||myuser.m_checkstatus){

                        Intent intent = new Intent(KwExplainListActivity.this, KwExplainMainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("lesson", JSON.toJSONString(lesson));
                        // The full list travels as JSON alongside s_index, which is the tapped
                        // row's position as a string.
                        bundle.putString("lessons", JSON.toJSONString(lessonArrayList));
                        bundle.putString("book_id",book_id);
                        bundle.putString("unit_id", unit_id);
                        bundle.putString("unit_name",unit_name);
                        bundle.putString("p_index", p_index);
                        bundle.putString("s_index",""+position);
                        intent.putExtras(bundle);
                        KwExplainListActivity.this.startActivity(intent);
                    }else{
                        Intent intent00 = new Intent(getApplicationContext(), PayDemoActivity.class);
                        KwExplainListActivity.this.startActivity(intent00);
                    }

                }
            });

            return convertView;
        }

    }




}
