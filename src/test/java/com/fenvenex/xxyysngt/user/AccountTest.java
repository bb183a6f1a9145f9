/*
 * Tests the account screens under Robolectric: user centre, orders, contact, cache clearing,
 * document pages and the WeChat sign-in reply. Before every test, account sets the in-memory user
 * and the stored preferences to one matching account, and fromWeChat builds the intents that the
 * callback activity receives. Results are read from the next started activity, the latest toast or
 * dialog, or the stub server's account map. These reads often sit inside Host.waitFor, because
 * screens fill in after setup has returned. The static user object outlives each test, so tearDown
 * resets the check-mode flag that one test sets.
 */
package com.fenvenex.xxyysngt.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.set.ClearActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.host.Host;
import stub.server.BookApi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application context, filled by setUp from account(301).
     */
    private Context ctx;

    /** A new account with book 11 chosen, as BookDetailActivity and LoginActivity store it. */
    public static Context account(int id) throws Exception {
        Host.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // The in-memory user and the stored user, book, book id and book status are set together,
        // so screens reading either source see the same account on book 11.
        MyApplication.m_User.m_ID = id;
        MyApplication.m_User.changebookid(11);
        SharedUtils.putUser(ctx, "{\"id\":\"" + id + "\",\"book_id\":\"11\"}");
        SharedUtils.putBook(ctx, "{\"id\":\"11\",\"name\":\"人教版(PEP)\",\"grade\":\"三年级上册\",\"semester\":\"\"}");
        SharedUtils.putBookId(ctx, "11");
        SharedUtils.putBookStatus(ctx, "0");
        return ctx;
    }

    /** What the WeChat app sends back to the app's callback activity. */
    public static Intent fromWeChat(BaseResp resp) {
        Bundle b = new Bundle();
        // The response's fields go into the extras first; the extras added after them mark the
        // intent as sent by the WeChat package.
        resp.toBundle(b);
        String pkg = "com.tencent.mm";
        // The checksum extra is built from the same SDK version and package passed in the two
        // extras before it, so a change to either belongs in both places.
        return new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(null, Build.SDK_INT, pkg));
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Every adapter item must be a UserCenterItem, or the cast fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((UserCenterItem) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each start is
        // seen by only one call.
        Intent next = shadowOf(a).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one, and null
        // when nothing was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    static void confirm() {
        // Accepts the most recent alert dialog through its positive button, then runs the host for
        // 100 before callers check what the click set off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    @Before
    public void setUp() throws Exception {
        ctx = account(301);
    }

    @After
    public void tearDown() {
        // m_checkstatus lives on the shared static user, so a test that sets it would otherwise
        // change the rows every later test sees.
        MyApplication.m_User.m_checkstatus = false;
    }

    @Test
    public void userCentreShowsTheUserAndRowsThatOpenTheirScreens() {
        Activity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The name line joins user id 301 and book id 11.
        assertEquals("A301-B11", ((TextView) uc.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("版本：com.fenvenex.xxyysngt  V1.2.9", ((TextView) uc.findViewById(R.id.version_tv)).getText().toString());
        ListView list = uc.findViewById(R.id.listview);
        // These ten rows appear for a normal account with a stored book; the last test shows the
        // shorter lists.
        assertEquals(List.of("更换课本", "APP激活", "我的订单", "重新登录", "用户服务协议", "用户隐私政策", "联系我们", "清除缓存", "下载更新", "推荐给朋友"), titles(list));
        // The subtitle joins the stored book name, grade and semester with spaces; the semester is
        // empty here, hence the trailing space.
        assertEquals("人教版(PEP) 三年级上册 ", ((UserCenterItem) list.getAdapter().getItem(0)).getTitle2());
        // The first eight rows open these classes in list order. Row 8 opens a view intent, and
        // row 9 is not tapped.
        String[] targets = {"book.BookDetailActivity", "alipay.PayDemoActivity", "user.UserOrderActivity", "user.ReloginActivity",
                "user.UserXieyiActivity", "user.UserYinsiActivity", "user.ContactUsActivity", "set.ClearActivity"};
        for (int i = 0; i < targets.length; i++) {
            list.getAdapter().getView(i, null, list).performClick();
            assertEquals("com.fenvenex.xxyysngt." + targets[i], started(uc));
        }
        list.getAdapter().getView(8, null, list).performClick();
        assertEquals(Intent.ACTION_VIEW, started(uc));
        ListView share = uc.findViewById(R.id.listview2);
        assertEquals("小学英语同步课堂App", ((TextView) share.getAdapter().getView(0, null, share).findViewById(R.id.tv)).getText().toString());
        // Building the screen writes the app's QR image into the files directory.
        assertTrue(new File(ctx.getFilesDir(), "img_appqcode.jpg").length() > 0);
        uc.findViewById(R.id.logout_bt).performClick();
        confirm();
        // Confirming the logout closes the user centre.
        assertTrue(uc.isFinishing());
    }

    @Test
    public void myOrdersListTheAccountsOrders() {
        Activity none = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        // With no orders, the screen shows a toast and sets no adapter.
        assertTrue(Host.waitFor(() -> "暂无订单记录".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(((ListView) none.findViewById(R.id.listview)).getAdapter());
        // Placing an order through the shared HTTP client adds an orders entry to account 301 on
        // the stub server. The second screen is built only after that entry exists.
        com.fenvenex.xxyysngt.http.AsyncHttpPost.getInstance(null).payorder(1, "11", "6800");
        assertTrue(Host.waitFor(() -> Host.server.accounts.get("301").containsKey("orders")));
        Activity orders = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null));
        String row = Host.texts(list.getAdapter().getView(0, null, list));
        // The row shows pay method 1 as passed to payorder and an order number containing the
        // account id; only the start of the purchase date is checked.
        assertTrue(row, row.startsWith("人教版(PEP) 三年级上册 | 支付方式：1 | 订单号：ali301x1 | 购买日期：20"));
        // An order that was placed but never paid shows 未支付 where the expiry would be.
        assertTrue(row, row.endsWith("有效期：未支付 | "));
    }

    @Test
    public void contactUsShowsTheServiceAccountCopiesTheCodeAndTogglesTheReport() {
        Activity cu = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ListView list = cu.findViewById(R.id.listview);
        // The rows arrive after setup, so the test waits for the service-account row.
        assertTrue(Host.waitFor(() -> titles(list).contains("客服微信公众号：同步课堂服务号")));
        assertEquals("同步课堂服务号", ((ContactUsActivity) cu).tv2.getText().toString());
        assertNotNull(((ImageView) cu.findViewById(R.id.qc_iv)).getDrawable());
        assertTrue(new File(ctx.getFilesDir(), "service_qcode.jpg").exists());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(AboutUsActivity.class.getName(), started(cu));
        list.getAdapter().getView(2, null, list).performClick();
        // Row 2 copies its subtitle code to the clipboard, and a toast confirms the copy.
        assertTrue(Host.waitFor(() -> "客服码已复制到剪贴板。".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("KF301", ((ClipboardManager) cu.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("KF301", ((UserCenterItem) list.getAdapter().getItem(2)).getTitle2());
        TextView report = cu.findViewById(R.id.tvReport);
        // llReport toggles the report text: the first tap shows it and the second hides it again.
        cu.findViewById(R.id.llReport).performClick();
        assertTrue(Host.waitFor(() -> report.getVisibility() == View.VISIBLE));
        assertTrue(report.getText().toString().contains("举报与投诉"));
        cu.findViewById(R.id.llReport).performClick();
        assertEquals(View.GONE, report.getVisibility());
    }

    @Test
    public void clearCacheDeletesTheFilesAfterConfirming() throws Exception {
        File dir = new File(ctx.getFilesDir(), "media");
        // The files sit both at the top of the files directory and in a subdirectory, to show that
        // deletion reaches both.
        dir.mkdirs();
        File a = new File(ctx.getFilesDir(), "a.jpg"), b = new File(dir, "b.mp3");
        a.createNewFile();
        b.createNewFile();
        Activity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();
        clear.findViewById(R.id.ll1).performClick();
        confirm();
        assertTrue(Host.waitFor(() -> !a.exists() && !b.exists()));
        // Only the files are deleted; the media directory itself stays.
        assertTrue(dir.isDirectory());
    }

    @Test
    public void agreementPrivacyAndAboutShowTheirDocuments() {
        // screens and shown run in parallel: for each screen, its title and a phrase its text must
        // come to contain.
        Class<?>[] screens = {UserXieyiActivity.class, UserYinsiActivity.class, AboutUsActivity.class};
        String[][] shown = {{"用户服务协议", "使用本应用即表示"}, {"用户隐私政策", "最少信息"}, {"关于我们", "陪孩子学好"}};
        for (int i = 0; i < screens.length; i++) {
            Activity doc = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            assertEquals(shown[i][0], ((TextView) doc.findViewById(R.id.title_tv)).getText().toString());
            TextView tv = doc.findViewById(R.id.tv);
            String text = shown[i][1];
            // The document text loads after setup, hence the wait.
            assertTrue(Host.waitFor(() -> tv.getText().toString().contains(text)));
        }
    }

    @Test
    public void reloginSendsTheWeChatLoginAndItsReplyFindsTheAccounts() {
        Robolectric.buildActivity(ReloginActivity.class).setup();
        // With no WeChat package installed, setup only shows this toast.
        assertEquals("微信客户端未安装，请确认", ShadowToast.getTextOfLatestToast());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // The meta-data entry gives the fake package an open SDK version, so the next
        // ReloginActivity goes on to send the login request.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(ctx.getPackageManager()).installPackage(weChat);
        Activity relogin = Robolectric.buildActivity(ReloginActivity.class).setup().get();
        String state = MyApplication.m_User.m_WXstate;
        // The login request carries a state that starts with ReLogin, kept on the user so the
        // reply can be matched against it.
        assertTrue(state.startsWith("ReLogin"));
        Intent sent = shadowOf(relogin.getApplication()).getNextStartedActivity();
        assertEquals(state, sent.getStringExtra("_wxapi_sendauth_req_state"));

        // The reply carries the same state and a code; for this code the stub server at first has
        // no paid account.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.code = "wxcode-a";
        Activity guest = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup().get();
        // With no paid book, the reply signs in as a guest and opens LoginActivity.
        assertTrue(Host.waitFor(() -> LoginActivity.class.getName().equals(started(guest))));
        assertEquals("登录成功。您还没有付费，将以访客（Guest）身份使用App。", ShadowToast.getTextOfLatestToast());

        // Adding paid book 12 for user 8 makes the same code yield two accounts, so a chooser
        // dialog appears.
        BookApi.paidBooks(Host.server, Map.of("userid", "8")).add("12");
        Activity paid = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup().get();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ListAdapter users = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(2, users.getCount());
        assertEquals("A8-B12 人教版(PEP) 三年级下册", users.getItem(1).toString());
        // Picking row 1 switches the user to id 8 on book 12 before LoginActivity opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(8, MyApplication.m_User.m_ID);
        assertEquals(12, MyApplication.m_User.m_CurBookid);
        assertEquals(LoginActivity.class.getName(), started(paid));
    }

    @Test
    public void weChatRepliesOfOtherKindsAndWrongStates() {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // A share reply only shows a toast and closes.
        Activity shared = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(share)).setup().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shared.isFinishing());
        SendAuth.Resp forged = new SendAuth.Resp();
        forged.state = "ReLoginforged";
        forged.code = "wxcode-a";
        // The stored state differs from the reply's state, so the reply is refused and the
        // activity stays open.
        MyApplication.m_User.m_WXstate = "ReLoginmine";
        Activity wrong = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(forged)).setup().get();
        assertEquals("微信验证失败。", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled login closes the activity.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(cancelled)).setup().get().isFinishing());
    }

    @Test
    public void rowsDependOnTheStoredUserAndCheckModeAndAccountOffClearsEverything() {
        // Check mode cuts the list down to five rows.
        MyApplication.m_User.m_checkstatus = true;
        ListView list = Robolectric.buildActivity(UserCenterActivity.class).setup().get().findViewById(R.id.listview);
        assertEquals(List.of("更换课本", "用户服务协议", "用户隐私政策", "联系我们", "清除缓存"), titles(list));
        MyApplication.m_User.m_checkstatus = false;
        // With no stored book, the change-book row is gone and activation comes first.
        SharedUtils.putBook(ctx, "");
        list = Robolectric.buildActivity(UserCenterActivity.class).setup().get().findViewById(R.id.listview);
        assertEquals("APP激活", titles(list).get(0));
        // With no stored user, the screen sets no adapter and leaves the name empty.
        SharedUtils.putUser(ctx, "");
        Activity empty = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        assertNull(((ListView) empty.findViewById(R.id.listview)).getAdapter());
        assertEquals("", ((TextView) empty.findViewById(R.id.name_tv)).getText().toString());

        SharedUtils.putUser(ctx, "{\"id\":\"301\"}");
        Activity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // Confirming account-off empties all stored preferences; the screen closes only after
        // Host.run(1100).
        uc.findViewById(R.id.useroff_bt).performClick();
        confirm();
        assertTrue(SharedUtils.getSharedPreferences(ctx).getAll().isEmpty());
        Host.run(1100);
        assertTrue(uc.isFinishing());
    }
}
