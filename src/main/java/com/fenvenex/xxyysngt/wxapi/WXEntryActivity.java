/*
 * Receives the replies the WeChat SDK sends back to the app and acts on login and share results.
 * onCreate and onNewIntent hand each incoming intent to the static API object, which calls onResp.
 * A successful login reply whose state equals the current user's m_WXstate takes one of two paths.
 * One exchanges the code for an access token over HTTP and stores the openid. The other asks the
 * backend, through AsyncHttpPost, for payment rows that arrive later in userHandler. Both paths
 * end by calling finishAllActivity and starting LoginActivity, or by showing SelectUserDialog when
 * a paid row exists.
 */
package com.fenvenex.xxyysngt.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.entity.AccessToken;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.user.SelectUserDialog;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.xutils.common.Callback.CacheCallback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 微信回调类
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	/**
	 * Public and static, and replaced on every onCreate; onNewIntent depends on onCreate having
	 * set it first.
	 */
	public static IWXAPI WXapi;
	/**
	 * Filled by the token request's onSuccess from the parsed response body.
	 */
	private AccessToken accessToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The third argument turns off the SDK's signature check for this API instance.
		WXapi = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id, false);
		WXapi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is not called, so getIntent keeps returning the intent that created the
		// activity.
		WXapi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Every request type falls to the empty default, so incoming requests are ignored.
		switch (req.getType()) {
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any non-zero error code, whether for login or share, closes the activity without a
		// message.
		if (resp.errCode != 0) {
			finish();
			return;
		}
		int resultType = resp.getType();
		if (resultType == 1) // 回调请求微信登录
		{
			NewUserInfo userInfo = MyApplication.m_User;
			SendAuth.Resp sendResp = (SendAuth.Resp) resp;
			String inState = sendResp.state;
			String inCode = sendResp.code;
			if (inState.equals(userInfo.m_WXstate)) // 校验state，防止别人假冒
			{
				// The matched state picks the flow by substring: "UserLogin" exchanges the code
				// for a token, and "ReLogin" looks up payments. A state containing neither does
				// nothing and leaves the activity open.
				if (inState.contains("UserLogin"))
				{
					RequestParams params = new RequestParams();
					params.addBodyParameter("appid", DataSave.wx_app_id + "");
					params.addBodyParameter("secret", DataSave.wx_app_secret + "");
					params.addBodyParameter("code", sendResp.code + "");
					params.addBodyParameter("grant_type", "authorization_code");
					getWXAccesssToken(params);
				} else if (inState.contains("ReLogin"))
				{
					AsyncHttpPost.getInstance(userHandler).wxfindpay(inCode);
				}
			} else
				ToastMaker.showShortToast("微信验证失败。");
		} else if (resultType == 2) // 回调分享
		{
			ToastMaker.showShortToast("分享成功");
			finish();
			return;
		}
	}

	/**
	 * Posts the form parameters to the token endpoint; a reply counts as success only if it parses
	 * to an AccessToken with a non-null openid.
	 */
	private void getWXAccesssToken(RequestParams params) {
		params.setUri("https://api.weixin.qq.com/sns/oauth2/access_token");
		x.http().post(params, new CacheCallback<String>() {
			// Per-request state written by the callbacks and read again in onFinished.
			private boolean hasError = false;
			private String result = null;

			@Override
			public void onSuccess(String result) {
				accessToken = result != null ? JSON.parseObject(result, AccessToken.class) : null;
				if (accessToken != null && accessToken.getOpenid() != null) {
					this.result = result;
					ToastMaker.showLongToast("微信授权已成功，正在为您跳转...");
					// The openid is persisted and the app-ads value is reset to an empty string
					// before the redirect.
					SharedUtils.putWXOpenId(getApplicationContext(), accessToken.getOpenid());
					SharedUtils.putAppAds(getApplicationContext(), "");
					// Waits 1500 ms after the toast before closing this and all other activities
					// and opening LoginActivity.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							finish();
							MyApplication.getInstance().finishAllActivity();
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
						}
					}, 1500);
				} else {
					ToastMaker.showShortToast("微信认证失败！");
					finish();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				hasError = true;
				// Any failure shows the exception message and closes the activity.
				Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
				finish();
				if (ex instanceof HttpException) { // 网络错误
					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					String responseMsg = httpEx.getMessage();
					String errorResult = httpEx.getResult();
				}
			}

			@Override
			public boolean onCache(String result) {
				// Returning false tells xUtils not to use a cached response, so the network result
				// is what reaches onSuccess.
				return false;
			}

			@Override
			public void onCancelled(CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {
				if (!hasError && result != null) {
				}
			}
		});
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whatever thread
	 * AsyncHttpPost posts from.
	 */
	Handler userHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what == 122) { // wxfindpay 返回结果
					// Each element is read as a row of [paymoney, paytime]. For example
					// [[0,5],[30,7]] skips the first row, then sets hasPaid on the second because
					// 30 > 0 and 7 > 0.
					JSONArray userArray = (JSONArray) msg.obj;
					boolean hasPaid = false;
					if (userArray != null) {
						for (int i = 0; i < userArray.length(); i++) {
							JSONArray logUser = userArray.optJSONArray(i);
							int paymoney = logUser.optInt(0, 0);
							int paytime = logUser.optInt(1, 0);
							if (paymoney > 0 && paytime > 0) {
								hasPaid = true;
								break;
							}
						}
					}
					// A paid user gets a dialog over the whole array and this activity stays open.
					// Otherwise the user continues as a guest through LoginActivity.
					if (hasPaid)
						new SelectUserDialog(WXEntryActivity.this, userArray).Show();
					else {
						ToastMaker.showLongToast("登录成功。您还没有付费，将以访客（Guest）身份使用App。");
						SharedUtils.putAppAds(getApplicationContext(), "");
						MyApplication.getInstance().finishAllActivity();
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						startActivity(intent);
					}
				} else {
					// Any message code other than 122 is treated as a failed lookup.
					ToastMaker.showShortToast("微信获取信息失败。");
					finish();
				}
			}
		}
	};

}
