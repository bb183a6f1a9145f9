/*
 * Lists the lessons of one unit and routes a tap to the matching player screen or to payment.
 * onCreate reads the book id, unit id, unit name and p_index from the launching intent, sets the
 * title and requests the lesson list. The handler parses a JSON array reply into Lesson objects,
 * keeps them in lessonArrayList and shows them through ListViewAdapter. On tap, the adapter's
 * click handler reads that same list and sends it, together with the tapped lesson, serialised by
 * fastjson, to LessonMainActivity or LessonVideoMainActivity depending on the lesson type.
 */
package com.fenvenex.xxyysngt.lesson;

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
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_lesson_list)
public class LessonListActivity extends BaseActivity {

    @ViewInject(R.id.title_tv)   //相当于findViewById
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.listview)
    ListView listview;
    /**
     * Replaced as a whole by each successful reply; taps serialise whatever list is current at
     * that moment.
     */
    ArrayList<Lesson> lessonArrayList;
    /**
     * Kept as the string it arrived as and forwarded unchanged to the player screens.
     */
    private String p_index;
    /**
     * Stamped onto every parsed lesson, since the unit id is taken from the intent rather than
     * from the reply rows.
     */
    private String unit_id;
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A placeholder title that is replaced by the unit name whenever a non-empty one was
        // passed in.
        title_tv.setText("课程列表");
        Intent intent = getIntent();
        String book_id = intent.getStringExtra("book_id");
        unit_id = intent.getStringExtra("unit_id");
        String unit_name = intent.getStringExtra("unit_name");
        p_index = intent.getStringExtra("p_index");
        if (unit_name != null && !unit_name.equals("")) {
            title_tv.setText(unit_name);
        }
        AsyncHttpPost.getInstance(unitsHandler).lessonlist(book_id, unit_id);

    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message != null) {
                // Only code 156 is parsed; any other code shows an error toast.
                if (message.what == 156) {
                    JSONArray list = (JSONArray) message.obj;
                    if(list!= null) {
                        lessonArrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            Lesson lesson = new Lesson();
                            // Row slots: 0 id, 1 audio, 2 audio URL, 3 title, 4 subtitle, 5
                            // description, 6 teacher, 8 lesson type; slot 7 is not read. Missing
                            // slots become 0 or "".
                            JSONArray obj = list.optJSONArray(i);
                            int id = obj.optInt(0, 0);
                            String book_url = obj.optString(1, "");
                            String book_url_url = obj.optString(2, "");
                            String video_name = obj.optString(3, "");
                            String video_set = obj.optString(4, "");
                            String video_description = obj.optString(5, "");
                            String video_teacher = obj.optString(6, "");
                            int lessontype = obj.optInt(8, 0);
                            lesson.setId(String.valueOf(id));
                            lesson.setUnit_id(unit_id);
                            lesson.setAudio(book_url);
                            lesson.setTitle(video_name);
                            lesson.setSubtitle(video_set);
                            lesson.setSummary(video_description);
                            lesson.setTeacher(video_teacher);
                            // Sort order is the row index as a string, so the first lesson gets
                            // "0".
                            lesson.setSort_order(String.valueOf(i));
                            lesson.audiourl = book_url_url;
                            lesson.lessontype = lessontype;
                            lessonArrayList.add(lesson);

                        }
                        // An empty reply still replaces lessonArrayList with an empty list but
                        // sets no adapter, so any previous rows stay on screen.
                        if (lessonArrayList.size() > 0) {
                            listview.setAdapter(new ListViewAdapter(getBaseContext(), lessonArrayList));
                        }
                    }

                }
                else {
                    ToastMaker.showShortToast("获取课程信息出错！");

                }


            }
        }
    };

    /**
     * Binds one Lesson per row; item ids are simply positions.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<Lesson> {
        public ListViewAdapter(Context context, ArrayList<Lesson> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            // Views are inflated only for new rows and cached in a TextViewTag for reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lesson_list_item, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                textViewTag = new TextViewTag(textView, textView2, lock_ll);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }
            // Positions 0 and 1 are free. INVISIBLE, unlike GONE, keeps the lock's space, so row
            // layout is the same whether locked or not. Both branches set visibility so recycled
            // rows never keep a stale lock.
            if (SharedUtils.getBookStatus(LessonListActivity.this).equals("1")|| (position <= 1) || myuser.m_checkstatus ) {
                textViewTag.lock_ll.setVisibility(View.INVISIBLE);
            } else {
                textViewTag.lock_ll.setVisibility(View.VISIBLE);
            }
            final Lesson thislesson = datas.get(position);
            textViewTag.textView.setText(thislesson.getTitle());
            textViewTag.textView2.setText(thislesson.getSubtitle());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SharedUtils.getBookStatus(LessonListActivity.this).equals("1")|| (position <= 1) || myuser.m_checkstatus ) { //vip和前两节课可以点击

                        // Type 0 goes to LessonMainActivity with the tapped index as s_index;
                        // every other type goes to LessonVideoMainActivity, which gets no s_index.
                        if(thislesson.lessontype==0) {
                            Intent intent = new Intent(LessonListActivity.this, LessonMainActivity.class);
                            Bundle bundle = new Bundle();
                            // The lesson and the whole list travel as JSON strings, so the
                            // receiving screen must parse them back into Lesson objects.
                            bundle.putString("lesson", JSON.toJSONString(thislesson));
                            bundle.putString("lessons", JSON.toJSONString(lessonArrayList));
                            bundle.putString("p_index", p_index);
                            bundle.putString("s_index", position + "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(LessonListActivity.this, LessonVideoMainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("lesson", JSON.toJSONString(thislesson));
                            bundle.putString("lessons", JSON.toJSONString(lessonArrayList));
                            bundle.putString("p_index", p_index);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent3 = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(intent3);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's title label, subtitle label and lock overlay.
     */
    public static class TextViewTag {
        public TextView textView;
        public TextView textView2;
        public LinearLayout lock_ll;

        public TextViewTag(TextView textView, TextView textView2, LinearLayout lock_ll) {
            this.textView = textView;
            this.textView2 = textView2;
            this.lock_ll = lock_ll;
        }
    }
}
