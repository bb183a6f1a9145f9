/*
 * Shows the user's order history as a list. onCreate picks one of two order requests based on a
 * flag on the application's current user, and both report back through myorderHandler on the main
 * thread. The handler takes a ready list of UserOrder objects or builds one from a JSON table of
 * rows, then binds it through ListViewAdapter or shows a toast when there is nothing to show.
 * TextViewTag caches each row's five text views so recycled rows skip the lookups.
 */
package com.fenvenex.xxyysngt.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_userorder_list)
public class UserOrderActivity extends BaseActivity {

    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;

    /**
     * Stays unchanged when a message has a what value other than the two handled ones, so the
     * display check below then reuses whatever list it held, or null.
     */
    ArrayList<UserOrder> userOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // title_tv is used here, so the annotated views must already be bound when super.onCreate
        // returns.
        title_tv.setText("我的订单");
        // Old accounts are queried with the stored user id, which is an empty string if none was
        // saved; other accounts use the call without an id.
        if(MyApplication.m_User.m_olduser)
            AsyncHttpPost.getInstance(myorderHandler).myorder(SharedUtils.getUserId(this));
        else
            AsyncHttpPost.getInstance(myorderHandler).new_myorder();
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


    /**
     * Bound to the main looper so handleMessage can touch the list view and toast directly.
     */
    Handler myorderHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg != null)
            {
                if(msg.what == 18)
                {
                    userOrders = (ArrayList<UserOrder>) msg.obj;
                }
                else if(msg.what == 120)
                {
                    // Each row is itself a JSONArray read by cell position; a null obj leaves
                    // userOrders unchanged.
                    JSONArray rows = (JSONArray) msg.obj;
                    if(rows != null)
                    {
                        userOrders = new ArrayList<>();
                        for (int i=0;i<rows.length();i++)
                        {
                            UserOrder userOrder = new UserOrder();
                            JSONArray cells = rows.optJSONArray(i);
                            // Cells 0 and 1 are joined with a space and cell 2 is skipped, e.g.
                            // row ["A","B",0,"N7","T","V",0,0,3] gives body "A B", order "N7",
                            // created "T", valid "V", user type 3.
                            userOrder.setBody(cells.optString(0,"")+" "+cells.optString(1,""));
                            userOrder.setOut_trade_no(cells.optString(3,""));
                            userOrder.setCreate_time(cells.optString(4,""));
                            userOrder.validdate=cells.optString(5,"");
                            // A missing or non-numeric cell 8 gives -1, which is shown as-is after
                            // the payment label.
                            userOrder.setUsertype(cells.optInt(8,-1));
                            userOrders.add(userOrder);
                        }
                    }

                }
                // Runs for both message kinds, so a null list or a table with zero rows shows the
                // no-records toast instead of an adapter.
                if(userOrders!=null&&userOrders.size()>0)
                    listview.setAdapter(new ListViewAdapter(getBaseContext(),userOrders));
                else
                    ToastMaker.showLongToast("暂无订单记录");
            }
        }
    };

    private static class ListViewAdapter extends SimpleBaseAdapter<UserOrder>{

        public ListViewAdapter(Context context, ArrayList<UserOrder> data) {
            super(context, data);
        }

        /**
         * Inflates only when no recycled view is passed and stores a TextViewTag on it; recycled
         * views reuse that tag, so every row view must carry one.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            TextViewTag tag;
            if(view==null)
            {
                view = layoutInflater.inflate(R.layout.order_list_item,parent,false);
                TextView tv = view.findViewById(R.id.tv);
                TextView tv1 = view.findViewById(R.id.tv1);
                TextView tv2 = view.findViewById(R.id.tv2);
                TextView tv3 = view.findViewById(R.id.tv3);
                TextView tv4 = view.findViewById(R.id.tv4);
                tag = new TextViewTag(tv,tv1,tv2,tv3,tv4);
                view.setTag(tag);
            }else{
                tag = (TextViewTag) view.getTag();
            }
            // Every field is set on each call, so a recycled row never keeps text from its
            // previous order.
            UserOrder userOrder = datas.get(position);
            tag.textView.setText(userOrder.getBody());
            tag.textView1.setText("支付方式："+userOrder.getUsertype());
            tag.textView2.setText("订单号："+userOrder.getOut_trade_no());
            tag.textView3.setText("购买日期："+userOrder.getCreate_time());
            tag.textView4.setText("有效期："+userOrder.validdate);

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public static class TextViewTag{
        public TextView textView,textView1,textView2,textView3,textView4;

        public TextViewTag(TextView textView,TextView textView1,TextView textView2,TextView textView3,TextView textView4) {
            this.textView = textView;
            this.textView1 = textView1;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.textView4 = textView4;
        }
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
