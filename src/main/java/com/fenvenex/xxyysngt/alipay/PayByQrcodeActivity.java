/*
 * onCreate parses the saved book and requests two QR orders at its sale price. payHandler turns
 * each reply into a 300-pixel QR bitmap, stores it with its trade number on the shared user
 * object, and shows it. Tapping the button resets the counters and queries both orders.
 * queryHandler waits for both replies. If either reply reports success, it sets book status 1,
 * clears the ads, finishes every screen and opens LoginActivity.
 */
package com.fenvenex.xxyysngt.alipay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Pays the current book by scanning with another phone: a WeChat (payorder kind 2) and an Alipay
 * (kind 3) order give the QR codes; bt checks both orders with the server.
 */
@ContentView(R.layout.activity_pay_by_qrcode)
public class PayByQrcodeActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.wx_iv)
    ImageView wx_iv;
    @ViewInject(R.id.ali_iv)
    ImageView ali_iv;
    @ViewInject(R.id.bt)
    Button bt;

    /**
     * The app-wide user object, so the codes and trade numbers written here are visible to other
     * screens.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Replies received in the current check; the result is decided when this reaches 2.
     */
    private int checks;
    /**
     * Set when either reply in the current check reports success; a later failed reply does not
     * clear it.
     */
    private boolean paid;

    Handler payHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A failed call arrives as -109 or -110 with a null obj, which falls through to the
            // else branch.
            JSONArray arr = (JSONArray) msg.obj;
            if (msg.what == 109) {
                // The WeChat reply is read by position: [2] is the trade number and [3] is an
                // object whose code_url becomes the QR text; if [3] is missing, an empty string is
                // encoded.
                JSONObject result = arr.optJSONObject(3);
                myuser.m_wxTradeNo = arr.optString(2, "");
                myuser.m_WXPayQcode = QRCodeEncoder.syncEncodeQRCode(result == null ? "" : result.optString("code_url"), 300, Color.BLACK);
                // Both branches write this time, so it holds the time of whichever reply came
                // last.
                myuser.m_QcodeCreateTime = System.currentTimeMillis();
                wx_iv.setImageBitmap(myuser.m_WXPayQcode);
            } else if (msg.what == 110) {
                // The Alipay reply is read by position: [0] is the trade number and [1] is the QR
                // text.
                myuser.m_aliTradeNo = arr.optString(0, "");
                myuser.m_AliPayQcode = QRCodeEncoder.syncEncodeQRCode(arr.optString(1, ""), 300, Color.BLACK);
                myuser.m_QcodeCreateTime = System.currentTimeMillis();
                ali_iv.setImageBitmap(myuser.m_AliPayQcode);
            } else {
                ToastMaker.showShortToast("订单异常！");
            }
        }
    };

    Handler queryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A failed query carries a null obj, so its state is empty and counts as unpaid, but
            // the reply still counts toward the two.
            String state = msg.obj == null ? "" : ((JSONArray) msg.obj).optString(0, "");
            // Any of these three state strings from either order marks the purchase as paid.
            paid |= state.equals("SUCCESS") || state.equals("TRADE_SUCCESS") || state.equals("TRADE_FINISHED");
            // Only the second reply goes on to decide.
            if (++checks < 2) return;
            if (paid) {
                SharedUtils.putBookStatus(PayByQrcodeActivity.this, "1");
                ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                SharedUtils.putAppAds(PayByQrcodeActivity.this, "");
                // Every open screen, including this one, is finished before the login screen
                // starts.
                MyApplication.getInstance().finishAllActivity();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            } else {
                ToastMaker.showLongToast("支付出现问题，请稍后再试。");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("扫码支付");
        Book book = JSON.parseObject(SharedUtils.getBook(this), Book.class);
        // With no saved book, no order is requested and both QR views stay empty.
        if (book == null) {
            ToastMaker.showShortToast("书本信息无效，请退出App后重试。");
            return;
        }
        // Both requests run at the same time and can reply in either order; payHandler tells them
        // apart by the what code.
        AsyncHttpPost.getInstance(payHandler).payorder(2, book.getId(), book.getSale_price());
        AsyncHttpPost.getInstance(payHandler).payorder(3, book.getId(), book.getSale_price());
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
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before querying so that replies from an earlier check do not count toward
                // this one.
                checks = 0;
                paid = false;
                // Queries by the user's current book id held in MyApplication.
                AsyncHttpPost.getInstance(queryHandler).new_wxqueryorder(myuser.m_CurBookid);
                AsyncHttpPost.getInstance(queryHandler).new_aliqueryorder(myuser.m_CurBookid);
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        // titleBar pads the toolbar below the status bar, which the base setup does not do.
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }
}
