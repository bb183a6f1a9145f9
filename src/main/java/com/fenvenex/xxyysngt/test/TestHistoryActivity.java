/*
 * Shows the past test results for one unit, whose id comes in the unit_id extra. initData sends
 * one of two HTTP requests, chosen by the current user's old-user flag. Both reply on testHandler
 * on the main thread: one reply carries ready TestResult objects, the other carries JSON rows that
 * the handler turns into TestResult objects. Either list is bound to the ListView through
 * ListViewResultAdapter. An empty list or an unknown reply code shows a toast and closes the
 * screen.
 */
package com.fenvenex.xxyysngt.test;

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

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_test_history)
public class TestHistoryActivity extends BaseActivity {
    @ViewInject(R.id.listview_result)
    private ListView listview_result;
    @ViewInject(R.id.back_ll)
    private LinearLayout back_ll;
    /**
     * Read once from the shared application user when the activity is built; its old-user flag
     * chooses the request and its ID fills user_id in rows built from JSON.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Set in initData from the intent and copied into every TestResult built from JSON rows, since
     * those rows do not carry the unit.
     */
    private String unit_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initImmersionBar() {

        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }


    @Override
    protected void initData() {
        Intent intent = getIntent();
        Bundle bd = intent.getExtras();
        unit_id = bd.getString("unit_id");

        // A missing or empty unit_id sends no request and only shows a long toast, leaving the
        // list empty on screen.
        if (unit_id != null && !unit_id.equals("")) {
            // Old users are queried by the stored user ID plus the unit, other users by the unit
            // alone; both replies arrive later through testHandler, after initData has returned.
            if (myuser.m_olduser) {
                AsyncHttpPost.getInstance(testHandler).user_quiz(SharedUtils.getUserId(this), unit_id);
            } else {
                AsyncHttpPost.getInstance(testHandler).testhistory(unit_id);
            }

        } else {
            ToastMaker.showLongToast("数据错误！");
        }
    }

    @Override
    protected void setListener() {
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Bound to the main looper so the adapter and toast calls in handleMessage run on the UI
     * thread, whatever thread the HTTP helper posts from.
     */
    Handler testHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // 35: results already parsed into TestResult objects
                if (msg.what == 35) {
                    ArrayList<TestResult> datalist = (ArrayList<TestResult>) msg.obj;
                    // A null or empty list closes the screen right after the toast, so an empty
                    // history is never shown.
                    if (datalist != null && datalist.size() > 0) {
                        ListViewResultAdapter ts = new ListViewResultAdapter(TestHistoryActivity.this, datalist);
                        listview_result.setAdapter(ts);
                    } else {
                        ToastMaker.showShortToast("暂无记录！");
                        finish();
                    }
                // 137: results as raw JSON rows
                } else if (msg.what == 137) {
                    JSONArray jsonarray = (JSONArray) msg.obj;
                    ArrayList<TestResult> datalist = null;
                    if (jsonarray != null) {
                        datalist = new ArrayList<TestResult>();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            // Each row is a positional array of record id, creation time,
                            // duration, score and accuracy; missing numbers default to 0 and
                            // missing strings to empty. For example, [12, s, 95, 80, "80%"] gives
                            // id "12", time_long "95", score "80" and accuracy "80%".
                            JSONArray itemarray = jsonarray.optJSONArray(i);
                            int record_id = itemarray.optInt(0, 0);
                            String created_time = itemarray.optString(1, "");
                            int time_long = itemarray.optInt(2, 0);
                            int score = itemarray.optInt(3, 0);
                            String accuracy = itemarray.optString(4, "");

                            TestResult testResult = new TestResult();
                            testResult.setId(String.valueOf(record_id));
                            // user_id is taken from the in-memory user rather than from the row,
                            // so every record is tagged with the current user.
                            testResult.setUser_id(String.valueOf(myuser.m_ID));
                            testResult.setUnit_id(unit_id);
                            testResult.setScore(String.valueOf(score));
                            testResult.setTime_long(String.valueOf(time_long));
                            testResult.setAccuracy(accuracy);
                            testResult.setCreate_time(created_time);
                            datalist.add(testResult);
                        }
                    }
                    if (datalist != null && datalist.size() > 0) {
                        ListViewResultAdapter ts = new ListViewResultAdapter(TestHistoryActivity.this, datalist);
                        listview_result.setAdapter(ts);
                    } else {
                        ToastMaker.showShortToast("暂无记录！");
                        finish();
                    }
                } else {
                    // Any other message code is treated as having no data and closes the screen.
                    ToastMaker.showShortToast("暂无记录！");
                    finish();
                }
            }
        }
    };

    /**
     * Held as the row view's tag so that recycled rows skip findViewById: textView takes the
     * creation time and textView2 the score.
     */
    private static class TextViewResultTag {
        public TextView textView;
        public TextView textView2;

        public TextViewResultTag(TextView textView, TextView textView2) {
            this.textView = textView;
            this.textView2 = textView2;

        }
    }

    private static class ListViewResultAdapter extends SimpleBaseAdapter<TestResult> {

        public ListViewResultAdapter(Context context, List<TestResult> list) {
            super(context, list);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //当view为空时，则新建一个view
            TextViewResultTag tag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.test_result_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                tag = new TextViewResultTag(tv, tv2);
                convertView.setTag(tag);
            }

            // The tag is read back in both cases, so fresh and recycled rows go through the same
            // binding code.
            tag = (TextViewResultTag) convertView.getTag();

            TestResult thislesson = datas.get(position);

            tag.textView.setText(TestMainActivity.toMinute(thislesson.getCreate_time()));

            // Only the integer part of a score with a decimal point is shown: "87.5" splits on the
            // escaped dot into "87" and "5", and "87" is displayed, while "90" is shown as it is.
            if (thislesson.getScore().contains(".")) {
                tag.textView2.setText(thislesson.getScore().split("\\.")[0]);
            } else {
                tag.textView2.setText(thislesson.getScore());
            }

            return convertView;
        }
    }


}
