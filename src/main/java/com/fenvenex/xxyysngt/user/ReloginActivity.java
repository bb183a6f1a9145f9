/*
 * Starts a WeChat authorization request for the user info scope, then closes itself at once
 * whether or not the request could be sent.
 */
package com.fenvenex.xxyysngt.user;

import android.os.Bundle;

import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.util.Transformfunc;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends a WeChat login; WXEntryActivity takes the reply under the registered "ReLogin" state.
 */
public class ReloginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id, false);
        // Registers the app id before sendReq, so the request goes out under this app.
        api.registerApp(DataSave.wx_app_id);
        if (api.isWXAppInstalled()) {
            // The state is stored on the shared user before sending, so the reply can be matched
            // against it. It is "ReLogin" followed by eight random digits or lower-case letters
            // from Transformfunc.getNumSmallLetter, so each request gets a different state.
            MyApplication.m_User.m_WXstate = "ReLogin" + Transformfunc.getNumSmallLetter(8);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = MyApplication.m_User.m_WXstate;
            api.sendReq(req);
        } else {
            ToastMaker.showShortToast("微信客户端未安装，请确认");
        }
        // Reached on both branches, so this activity never stays on screen.
        finish();
    }
}
