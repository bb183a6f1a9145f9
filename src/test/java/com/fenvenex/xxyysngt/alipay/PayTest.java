/*
 * Robolectric tests of the purchase screen and of payment replies. Each test sets up its own
 * account number with AccountTest.account and opens the screen through payScreen. It then clicks
 * buttons or posts replies straight to the screen's handlers. It checks toasts, the stored book
 * status and how many orders the server recorded for that account. Because each test uses a
 * different account number, the order counts of one test do not mix with another's.
 */
package com.fenvenex.xxyysngt.alipay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.lesson.LessonListActivity;
import com.fenvenex.xxyysngt.lesson.UnitLessonActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stub.host.Host;
import stub.server.BookApi;

import static com.fenvenex.xxyysngt.user.AccountTest.account;
import static com.fenvenex.xxyysngt.user.AccountTest.fromWeChat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The purchase screen once the 106 reply is shown. */
    static PayDemoActivity payScreen() {
        PayDemoActivity pay = Robolectric.buildActivity(PayDemoActivity.class).setup().get();
        // tv4 stays empty until then, so its text is the ready signal.
        assertTrue(Host.waitFor(() -> text(pay, R.id.tv4).length() > 0));
        return pay;
    }

    static int orders(int account) {
        // An account without an orders entry counts as zero.
        List<?> orders = (List<?>) Host.server.account(Map.of("userid", String.valueOf(account))).get("orders");
        return orders == null ? 0 : orders.size();
    }

    static boolean toast(String text) {
        // Checks only the most recent toast, not earlier ones.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void activationShowsTheBooksPricesAndFeatures() throws Exception {
        account(401);
        PayDemoActivity pay = payScreen();
        assertEquals("人教版(PEP) 三年级上册 ", text(pay, R.id.tv1));
        assertEquals("定价：￥128.00", text(pay, R.id.tv3));
        // The list price line carries the strike-through paint flag.
        assertTrue((((TextView) pay.findViewById(R.id.tv3)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("￥68.00", text(pay, R.id.tv4));
        assertEquals("人教版三年级上册同步课程。", text(pay, R.id.tv5).trim());
        assertEquals("同步课本单词和课文|课文讲解与跟读评分|单元测验", text(pay, R.id.tvfeature1) + "|" + text(pay, R.id.tvfeature2) + "|" + text(pay, R.id.tvfeature3));
        assertEquals(View.GONE, pay.findViewById(R.id.llfeature4).getVisibility());
    }

    @Test
    public void alipayOrderIsCreatedAndTheSdkAnswersUnpaid() throws Exception {
        Context ctx = account(402);
        payScreen().findViewById(R.id.bt1).performClick();
        assertTrue(toast("您取消了支付"));
        // The order is recorded although payment did not finish, and status stays "0".
        assertEquals(1, orders(402));
        assertEquals("0", SharedUtils.getBookStatus(ctx));
    }

    @Test
    public void weChatOrderIsCreatedAndItsPayReplyIsCheckedWithTheServer() throws Exception {
        Context ctx = account(403);
        payScreen().findViewById(R.id.bt4).performClick();
        // The order is created even when the app is not installed.
        assertTrue(toast("您尚未安装微信，请安装微信后再试。"));
        assertEquals(1, orders(403));
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled reply closes the entry screen at once.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(cancelled)).setup().get().isFinishing());
        // A default PayResp has error code 0, the success code, so the screen asks the server; the
        // server reports no payment, giving the problem toast and a return to login.
        Activity done = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(new PayResp())).setup().get();
        Host.run(2100);
        assertTrue(toast("支付出现问题，请稍后再试。"));
        assertEquals(LoginActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", SharedUtils.getBookStatus(ctx));
    }

    @Test
    public void payByQrShowsBothCodesAndTheCheckReportsUnpaid() throws Exception {
        account(404);
        PayDemoActivity pay = payScreen();
        pay.findViewById(R.id.bt6).performClick();
        Activity qr = Host.follow(pay);
        assertTrue(qr instanceof PayByQrcodeActivity);
        // Both codes and trade numbers arrive later; each trade number starts with ali or wx
        // followed by the account number.
        assertTrue(Host.waitFor(() -> MyApplication.m_User.m_AliPayQcode != null && MyApplication.m_User.m_WXPayQcode != null
                && MyApplication.m_User.m_aliTradeNo.startsWith("ali404") && MyApplication.m_User.m_wxTradeNo.startsWith("wx404")));
        // One order per payment channel.
        assertEquals(2, orders(404));
        assertNotNull(((ImageView) qr.findViewById(R.id.wx_iv)).getDrawable());
        assertNotNull(((ImageView) qr.findViewById(R.id.ali_iv)).getDrawable());
        qr.findViewById(R.id.bt).performClick();
        assertTrue(toast("支付出现问题，请稍后再试。"));
    }

    @Test
    public void aBoughtBookRefusesAllThreeButtons() throws Exception {
        Context ctx = account(405);
        PayDemoActivity pay = payScreen();
        // Set after the screen has loaded, so the buttons must read it when clicked.
        SharedUtils.putBookStatus(ctx, "1");
        for (int id : new int[]{R.id.bt1, R.id.bt4, R.id.bt6}) {
            // Cleared before each click so the check sees only this button's toast.
            ShadowToast.reset();
            pay.findViewById(id).performClick();
            assertEquals("本用户已经购买此书，请勿重复购买。", ShadowToast.getTextOfLatestToast());
        }
        // After a pause there is still no order and no activity started.
        Host.run(300);
        assertEquals(0, orders(405));
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void pricesFeaturesAndTheStrikeThroughRule() throws Exception {
        account(406);
        PayDemoActivity pay = payScreen();
        // A positional 106 reply; for this array the test expects the list price hidden, feature
        // two shown and feature three hidden.
        pay.bookHandler.obtainMessage(106, new JSONArray("[\"11\",\"6849\",\"6800\",\"\",\"甲\\r\\n乙\",-1]")).sendToTarget();
        Host.run(100);
        assertEquals(View.GONE, pay.findViewById(R.id.tv3).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.llfeature2).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.llfeature3).getVisibility());
        // A two-element reply shows the list price again and prints the sale price as ￥99.99.
        pay.bookHandler.obtainMessage(106, new JSONArray("[\"11\",\"10049\"]")).sendToTarget();
        Host.run(100);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tv3).getVisibility());
        assertEquals("￥99.99", text(pay, R.id.tv4));
    }

    @Test
    public void theTradeStatusesThatCountAsPaid() throws Exception {
        Context ctx = account(407);
        PayDemoActivity pay = payScreen();
        // WAIT_BUYER_PAY and TRADE_CLOSED keep status "0"; the other three set "1". Status is
        // reset before each so every case starts from "0".
        for (String status : new String[]{"WAIT_BUYER_PAY", "TRADE_CLOSED", "TRADE_SUCCESS", "TRADE_FINISHED", "SUCCESS"}) {
            SharedUtils.putBookStatus(ctx, "0");
            pay.activeHandler3.obtainMessage(108, new JSONArray().put(status)).sendToTarget();
            Host.run(100);
            // The status string is the assertion message, so a failure names its case.
            assertEquals(status, status.startsWith("WAIT") || status.endsWith("CLOSED") ? "0" : "1", SharedUtils.getBookStatus(ctx));
        }
    }

    @Test
    public void aBookPaidByTestCodeIsActiveEverywhere() throws Exception {
        Context ctx = account(408);
        // Marks book 11 bought for account 408 before the screen opens.
        BookApi.paidBooks(Host.server, Map.of("userid", "408")).add("11");
        PayDemoActivity pay = payScreen();
        assertEquals("1", SharedUtils.getBookStatus(ctx));
        assertEquals("已激活", ((Button) pay.findViewById(R.id.bt1)).getText().toString());
        assertEquals("支付金额：￥68.00", text(pay, R.id.tvfeature2));
        SharedUtils.putBookStatus(ctx, "0");
        // Login checks with the server again and restores "1" after it was cleared.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> login.findViewById(R.id.book_ll).getVisibility() == View.VISIBLE));
        assertEquals("1", SharedUtils.getBookStatus(ctx));
        Activity units = Robolectric.buildActivity(UnitLessonActivity.class).setup().get();
        GridView grid = units.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1));
        // Opening the second unit reaches the lesson list.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals(LessonListActivity.class.getName(), shadowOf(units).getNextStartedActivity().getComponent().getClassName());
        SharedUtils.putBookStatus(ctx, "0");
        // A successful WeChat reply is checked with the server, which now reports the book bought,
        // giving the activation toast and status "1".
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(new PayResp())).setup();
        Host.run(2100);
        assertTrue(toast("已成功激活，感谢您的使用！"));
        assertEquals("1", SharedUtils.getBookStatus(ctx));
    }
}
