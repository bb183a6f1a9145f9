/*
 * Receives WeChat payment results and confirms them with the backend before moving the user on.
 * onResp reacts only to successful type-5 replies. It shows a wait dialog, then after a delay
 * either asks an old user (m_olduser) whether they paid and calls queryorder, or directly calls
 * new_wxqueryorder for the current book. Both replies reach activeHandler on the main thread. On
 * success it marks the book status "1", then opens MainActivity or restarts LoginActivity. The
 * dialog field is shared between showWaitDialog and the delayed runnables that dismiss it.
 */
package com.fenvenex.xxyysngt.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.MainActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog;
import com.fenvenex.xxyysngt.view.DialogMaker;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;

//微信支付回调类
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	/**
	 * Holds the single wait dialog; showWaitDialog replaces it only when none is showing.
	 */
	protected Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent before the SDK parses it.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * Incoming requests are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Other reply types are ignored, leaving the pay_result layout on screen.
		if (resp.getType() == 5) { // 微信支付回调
			// A failed or cancelled payment closes the activity without a message.
			if (resp.errCode != 0)
				finish();
			else {
				// Old users wait 3000 ms and then confirm manually; other users wait 2000 ms and
				// are queried directly.
				if (MyApplication.m_User.m_olduser) {
					showWaitDialog("支付结果确认中...", false, null);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if ((dialog != null) && dialog.isShowing())
								dialog.dismiss();
							BaseDialog.getDialog(WXPayEntryActivity.this, "支付结果确认", "是否完成了支付？", null,
									"是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Sends the stored user id, book id, the constant
											// "377" and the saved out_trade_no; the reply goes to
											// activeHandler.
											AsyncHttpPost.getInstance(activeHandler).queryorder(
													SharedUtils.getUserId(WXPayEntryActivity.this),
													SharedUtils.getBookId(WXPayEntryActivity.this), 377 + "",
													SharedUtils.getOut_trade_no(WXPayEntryActivity.this));
										}
									}, "否", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									}).show();
						}
					}, 3000);
				} else {
					showWaitDialog("支付结果确认中...", false, null);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if ((dialog != null) && dialog.isShowing())
								dialog.dismiss();
							AsyncHttpPost.getInstance(activeHandler).new_wxqueryorder(MyApplication.m_User.m_CurBookid);
						}
					}, 2000);
				}
			}
		}
	}

	/**
	 * While a dialog is already showing, a second call is ignored and the first message stays.
	 */
	public void showWaitDialog(String message, boolean closeDisable, Object dismissLis) {
		if (dialog == null || !dialog.isShowing())
			dialog = DialogMaker.showCommenWaitDialog(this, message, null, closeDisable, dismissLis);
	}

	Handler activeHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// Code 37 opens MainActivity; any code other than 37 or 107 only shows an error
				// toast and leaves the activity open.
				if (msg.what == 37) { // 老用户激活成功
					SharedUtils.putBookStatus(WXPayEntryActivity.this, "1");
					ToastMaker.showLongToast("已成功激活，感谢您的使用！");
					Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else if (msg.what == 107) { // new_wxqueryorder 返回结果
					JSONArray result = (JSONArray) msg.obj;
					boolean paySuccess = false;
					if (result != null) {
						// Only a first element exactly equal to "SUCCESS" counts as paid.
						// ["SUCCESS"] activates the book; null or ["NOTPAY"] gives the failure
						// toast. Either way, the ads value is cleared and LoginActivity is
						// restarted.
						if (result.optString(0, "").equals("SUCCESS")) {
							paySuccess = true;
							SharedUtils.putBookStatus(WXPayEntryActivity.this, "1");
							ToastMaker.showLongToast("已成功激活，感谢您的使用！");
						}
					}
					if (!paySuccess)
						ToastMaker.showLongToast("支付出现问题，请稍后再试。");
					SharedUtils.putAppAds(WXPayEntryActivity.this, "");
					MyApplication.getInstance().finishAllActivity();
					finish();
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					WXPayEntryActivity.this.startActivity(intent);
				} else
					ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
			}
		}
	};

}
