/*
 * Runs the screen where a user pays to activate a book, by Alipay, WeChat or a QR code screen.
 * onCreate requests the book; bookHandler fills thisBook and the price views, and for new users it
 * also wires the buy buttons. Each button asks the server for an order, and payHandler or
 * payHandler2 then starts Alipay's PayTask on a worker thread or sends a WeChat PayReq. mHandler
 * receives the Alipay result and asks the user to confirm. After that, or in onResume once the
 * user is back from a pay app, the order is queried, and activeHandler or activeHandler3 store
 * book status "1" and move on. The myuser.m_olduser flag picks between two sets of server calls
 * throughout, and the trade number saved in SharedUtils links each order to its later query.
 */
package com.fenvenex.xxyysngt.alipay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.MainActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.wxapi.WxPay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pay_main)
public class PayDemoActivity extends BaseActivity {
	@ViewInject(R.id.left_ll)
	LinearLayout left_ll;
	@ViewInject(R.id.title_tv)
	private TextView title_tv;
	@ViewInject(R.id.bt1)
	private Button bt1;
	@ViewInject(R.id.bt4)
	private Button bt4;
	@ViewInject(R.id.bt6)
	private Button bt6;
	@ViewInject(R.id.tv1)
	private TextView tv1;
	@ViewInject(R.id.tv3)
	private TextView tv3;
	@ViewInject(R.id.tv4)
	private TextView tv4;
	@ViewInject(R.id.tv5)
	private TextView tv5;
	/**
	 * Five feature rows, each a container plus a text view; the 106 branch of bookHandler shows
	 * one row per line of the book's ad text.
	 */
	@ViewInject(R.id.llfeature1)
	private LinearLayout llfeature1;
	@ViewInject(R.id.llfeature2)
	private LinearLayout llfeature2;
	@ViewInject(R.id.llfeature3)
	private LinearLayout llfeature3;
	@ViewInject(R.id.llfeature4)
	private LinearLayout llfeature4;
	@ViewInject(R.id.llfeature5)
	private LinearLayout llfeature5;
	@ViewInject(R.id.tvfeature1)
	private TextView tvfeature1;
	@ViewInject(R.id.tvfeature2)
	private TextView tvfeature2;
	@ViewInject(R.id.tvfeature3)
	private TextView tvfeature3;
	@ViewInject(R.id.tvfeature4)
	private TextView tvfeature4;
	@ViewInject(R.id.tvfeature5)
	private TextView tvfeature5;

	/**
	 * The shared user object; its m_olduser flag selects the older calls (classroom_books,
	 * unifiedorder3, queryorder3) or the newer ones (bookdetail, payorder, new_aliqueryorder)
	 * everywhere on this screen.
	 */
	private final NewUserInfo myuser = MyApplication.m_User;
	/**
	 * WeChat API handle created in onCreate; used to check whether WeChat is installed and to send
	 * PayReq objects.
	 */
	IWXAPI msgApi;

	/**
	 * Message codes that mHandler switches on.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;
	/**
	 * Set by payHandler when code 9 arrives; the old-user confirm dialog in mHandler reads its
	 * out_trade_no to query the order.
	 */
	private PayMian paymian;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					dialog2=showWaitDialog("支付结果确认中...", false,null);

					// new Handler() takes the current looper, which is the main one inside
					// mHandler; after 3000 ms the wait dialog gives way to a yes/no prompt, and a
					// yes sends an order query whose reply goes to activeHandler3.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if(dialog2!=null && dialog2.isShowing())
							{
								dialog2.dismiss();
							}
							AlertDialog alertDialog = BaseDialog.getDialog(PayDemoActivity.this, "支付结果确认", "是否完成了支付？", null, "是",new AlertDialog.OnClickListener(){
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									// Old users query with user id, book id and the stored Alipay
									// trade number; new users query with the current book id
									// alone.
									if(myuser.m_olduser)
										AsyncHttpPost.getInstance(activeHandler3).queryorder3(SharedUtils.getUserId(PayDemoActivity.this),SharedUtils.getBookId(PayDemoActivity.this),"377",paymian.getOut_trade_no());
									else
										AsyncHttpPost.getInstance(activeHandler3).new_aliqueryorder(myuser.m_CurBookid);
								}},"否",new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}});
							alertDialog.show();
						};
					}, 3000);
				} else {
					// Every status other than 9000 reaches this branch and is reported as a
					// cancel.
					ToastMaker.showShortToast("您取消了支付");
				}
				break;
			}
			case SDK_AUTH_FLAG: {
				@SuppressWarnings("unchecked")
				AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
				String resultStatus = authResult.getResultStatus();

				// 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
				if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
					// Both outcomes add the AuthResult's string form to the alert text.
					showAlert(PayDemoActivity.this, getString(R.string.auth_success) + authResult);
				} else {
					// 其他状态值则为授权失败
					showAlert(PayDemoActivity.this, getString(R.string.auth_failed) + authResult);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void setListener() {
		super.setListener();

		left_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		if(myuser.m_olduser)
		{
			if(SharedUtils.getBookStatus(this).equals("1"))
			{
				bt1.setBackgroundColor(getResources().getColor(R.color.light_gray));
				bt1.setText("已激活");
				bt4.setVisibility(View.GONE);
			}
			else
			{
				bt1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AsyncHttpPost.getInstance(payHandler).unifiedorder3(SharedUtils.getUserId(PayDemoActivity.this),SharedUtils.getBookId(PayDemoActivity.this),"377");
					}
				});
				bt4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AsyncHttpPost.getInstance(payHandler2).unifiedorder(SharedUtils.getUserId(PayDemoActivity.this),SharedUtils.getBookId(PayDemoActivity.this),"377");
					}
				});
			}
		}
	}

	/**
	 * Registers the WeChat app id and shows a loading dialog that bookHandler dismisses. It hides
	 * the feature texts until book data arrives, then asks for the book: classroom_books for old
	 * users, bookdetail for new users.
	 */
	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		msgApi = WXAPIFactory.createWXAPI(this,null);
		msgApi.registerApp(DataSave.wx_app_id);
		title_tv.setText("APP激活");
		dialog=showWaitDialog("数据加载中...", false, null);
		tvfeature1.setVisibility(View.INVISIBLE);
		tvfeature2.setVisibility(View.INVISIBLE);
		tvfeature3.setVisibility(View.INVISIBLE);
		tvfeature4.setVisibility(View.INVISIBLE);
		tvfeature5.setVisibility(View.INVISIBLE);
		if(myuser.m_olduser)
			AsyncHttpPost.getInstance(bookHandler).classroom_books(SharedUtils.getUserId(this), "", "", SharedUtils.getBookId(this));
		else {
			// Only a positive book id is requested; otherwise a toast asks the user to restart.
			if(myuser.m_CurBookid>0)
				AsyncHttpPost.getInstance(bookHandler).bookdetail(String.valueOf(myuser.m_CurBookid));
			else ToastMaker.showShortToast("书本信息无效，请退出App后重试。");
		}
	}
	/**
	 * Fills the old-user layout from thisBook; null text fields become "" and null prices "0", so
	 * the string joins and Integer.parseInt calls below never get null.
	 */
	private void init(){
		if(thisBook!=null){
			if(thisBook.getGrade()==null)
				thisBook.setGrade("");
			if(thisBook.getSemester()==null)
				thisBook.setSemester("");
			if(thisBook.getPublisher()==null)
				thisBook.setPublisher("");
			if(thisBook.getAd_info()==null)
				thisBook.setAd_info("");
			if(thisBook.getDetail()==null)
				thisBook.setDetail("");
			if(thisBook.getPrice()==null)
				thisBook.setPrice("0");
			if(thisBook.getSale_price()==null)
				thisBook.setSale_price("0");
			tv1.setText(thisBook.getGrade() + thisBook.getSemester() + thisBook.getPublisher() + "验证码");
			tv3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			// prices are in cents; the fraction needs two digits
			tv3.setText("定价:" + Integer.parseInt(thisBook.getPrice()) / 100 + "." + String.format(Locale.getDefault(), "%02d", Integer.parseInt(thisBook.getPrice()) % 100));
			// Example: sale price "1990" gives 1990/100 = 19 and 1990%100 = 90, shown as 19.90;
			// "1905" gives 19 and 5, which %02d turns into 19.05.
			tv4.setText(Integer.parseInt(thisBook.getSale_price()) / 100 + "." + String.format(Locale.getDefault(), "%02d", Integer.parseInt(thisBook.getSale_price()) % 100));
			if(thisBook.getDetail()!=null)
				tv5.setText(thisBook.getDetail());

		}
	}
	@Override
	protected void initImmersionBar() {
		ImmersionBar.with(this)
				.titleBar(R.id.toolbar)
				.keyboardEnable(true)//解决软键盘与底部输入框冲突问题
				.init();
	}
	/**
	 * The book being priced and paid for; set by bookHandler and read by init, the buy buttons and
	 * onResume. It is null until a book reply arrives.
	 */
	private Book thisBook;
	/**
	 * Code 1 is the old-user book list, and the book is taken only when exactly one comes back.
	 * Code 106 is a positional JSON array merged into the saved book. Any other code shows a load
	 * error.
	 */
	Handler bookHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// Closes the loading dialog from onCreate on every reply, whatever its code.
				dialog.dismiss();
				if (msg.what == 1) {
					@SuppressWarnings("unchecked")
					List<Book> bookList = (List<Book>) msg.obj;
					if (bookList.size() == 1) {
						thisBook = bookList.get(0);
						SharedUtils.putBook(PayDemoActivity.this, JSON.toJSONString(thisBook));
						SharedUtils.putBookId(PayDemoActivity.this.getBaseContext(), thisBook.getId());
						SharedUtils.putDataBookId(PayDemoActivity.this.getBaseContext(), thisBook.getClassroom_book_id());
						init();
					}
				} else if(msg.what == 106){//书本
					JSONArray jsonArray=(JSONArray) msg.obj;
					if(jsonArray != null) {
						tvfeature1.setVisibility(View.VISIBLE);
						tvfeature2.setVisibility(View.VISIBLE);
						tvfeature3.setVisibility(View.VISIBLE);
						tvfeature4.setVisibility(View.VISIBLE);
						tvfeature5.setVisibility(View.VISIBLE);
						// Starts from the saved book so that fields absent from the array, such as
						// name, grade and semester, keep their stored values; with no saved book
						// an empty Book is used.
						thisBook=JSON.parseObject(SharedUtils.getBook(PayDemoActivity.this), Book.class);
						if(thisBook==null)
							thisBook=new Book();
						// Array positions: 0 id, 1 price, 2 sale price, 3 detail (rendered as
						// HTML), 4 ad text, 5 charge status, 6 charge time, 7 expiry; the
						// optString defaults apply when an entry is absent.
						thisBook.setId(jsonArray.optString(0,"0"));
						thisBook.setPrice(jsonArray.optString(1,"0"));
						thisBook.setSale_price(jsonArray.optString(2,"9999"));
						thisBook.setDetail(jsonArray.optString(3,""));
						thisBook.setAd_info(jsonArray.optString(4,""));
						int charge_status=jsonArray.optInt(5,-1);
						String charge_time=jsonArray.optString(6,"");
						String expired_time=jsonArray.optString(7,"");
						// A non-negative charge status means the book was bought. The value is
						// shown as the amount paid in cents, so 1990 prints as 19.90, and the ad
						// text becomes a three-line purchase summary. The book is then marked
						// active in memory and in SharedUtils.
						if(charge_status>=0) {
							thisBook.setAd_info(String.format(Locale.getDefault(), "本书您已购买。\r\n支付金额：￥%.2f\r\n支付时间：%s\r\n有效日期：%s", charge_status / 100.0, charge_time, expired_time));
							thisBook.setActive(true);
							SharedUtils.putBookStatus(PayDemoActivity.this, "1");
						}
						// Saved again so the merged fields and the active flag persist for
						// onResume and for later screens.
						SharedUtils.putBook(PayDemoActivity.this, JSON.toJSONString(thisBook));
						SharedUtils.putBookId(PayDemoActivity.this, thisBook.getId());
						String book_info=thisBook.getName() + " " + thisBook.getGrade() + " " + thisBook.getSemester();
						tv1.setText(book_info);
						// The struck-out list price shows only when it exceeds the sale price by
						// at least 50 cents: price 2000 with sale 1950 gives 2000 > 1999 and
						// shows, while sale 1951 gives 2000 > 2000 and hides it.
						if(Integer.parseInt(thisBook.getPrice())>(Integer.parseInt(thisBook.getSale_price())+49)) {
							tv3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
							tv3.setText(String.format(Locale.getDefault(), "定价：￥%.2f", Float.parseFloat(thisBook.getPrice()) / 100.0));
							tv3.setVisibility(View.VISIBLE);
						}
						else
							tv3.setVisibility(View.GONE);
						tv4.setText(String.format(Locale.getDefault(),"￥%.2f",Float.parseFloat(thisBook.getSale_price())/100.0));
						if(thisBook.getDetail()!=null)
							tv5.setText(Html.fromHtml(thisBook.getDetail()));
						// Each CRLF-separated line of the ad text fills one row, in order; rows
						// past the line count are hidden and lines past the fifth are not shown.
						// An empty ad text splits into one empty line, so row one stays visible.
						String feature[] = thisBook.getAd_info().split("\r\n");
						if(feature.length>0){
							llfeature1.setVisibility(View.VISIBLE);
							tvfeature1.setText(feature[0]);
						}
						else
							llfeature1.setVisibility(View.GONE);
						if(feature.length>1){
							llfeature2.setVisibility(View.VISIBLE);
							tvfeature2.setText(feature[1]);
						}
						else
							llfeature2.setVisibility(View.GONE);
						if(feature.length>2){
							llfeature3.setVisibility(View.VISIBLE);
							tvfeature3.setText(feature[2]);
						}
						else
							llfeature3.setVisibility(View.GONE);
						if(feature.length>3){
							llfeature4.setVisibility(View.VISIBLE);
							tvfeature4.setText(feature[3]);
						}
						else
							llfeature4.setVisibility(View.GONE);
						if(feature.length>4){
							llfeature5.setVisibility(View.VISIBLE);
							tvfeature5.setText(feature[4]);
						}
						else
							llfeature5.setVisibility(View.GONE);
						// Already bought: grey out bt1 and hide the other two buttons and the list
						// price.
						if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
							bt1.setBackgroundColor(getResources().getColor(R.color.light_gray));
							bt1.setText("已激活");
							bt4.setVisibility(View.GONE);
							bt6.setVisibility(View.GONE);
							tv3.setVisibility(View.GONE);
						}
						// Each button checks the purchase state again when clicked, so a status
						// saved after binding still blocks a second order. bt1 calls payorder with
						// 1 and bt4 with 0, both replying to payHandler, while bt6 opens the QR
						// code screen.
						bt1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
									ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
									return;
								}
								AsyncHttpPost.getInstance(payHandler).payorder(1, thisBook.getId(), thisBook.getSale_price());
							}
						});
						bt4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
									ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
									return;
								}
								AsyncHttpPost.getInstance(payHandler).payorder(0, thisBook.getId(), thisBook.getSale_price());
							}
						});
						bt6.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (SharedUtils.getBookStatus(PayDemoActivity.this).equals("1") || thisBook.isActive()) {
									ToastMaker.showShortToast("本用户已经购买此书，请勿重复购买。");
									return;
								}
								startActivity(new Intent(PayDemoActivity.this, PayByQrcodeActivity.class));
							}
						});
					}
				}
				else
					ToastMaker.showShortToast("获取课本失败！");
			}
		}

	};


	/**
	 * Code 9 carries a PayMian for Alipay, 109 a WeChat prepay reply, and 110 a ready Alipay order
	 * string; any other code shows an order error.
	 */
	Handler payHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what == 9) {// 支付宝支付
					paymian=(PayMian) msg.obj;
					// Only a non-empty payInfo starts Alipay, and its trade number is saved first
					// so that onResume can query it after the user returns.
					if(paymian.getPayInfo()!=null&&!paymian.getPayInfo().equals("")){
						SharedUtils.putOut_trade_no(PayDemoActivity.this, paymian.getOut_trade_no());
						payV2(paymian.getPayInfo());
					}
				}else if(msg.what == 109){
					JSONArray jsonArray=(JSONArray) msg.obj;
					// 109 layout: 0 status, where 0 is ok; 1 message, which must be "success"; 2
					// trade number; 3 the WeChat result. In that result a missing return_code or
					// result_code counts as SUCCESS.
					int ret=jsonArray.optInt(0,-1);
					String errmsg=jsonArray.optString(1,"");
					if(ret==0&&errmsg.equals("success")){
						myuser.m_CurTradeNo = jsonArray.optString(2,"");
						JSONObject result=jsonArray.optJSONObject(3);
						if(result!=null){
							String return_code=result.optString("return_code", "SUCCESS" );
							if(return_code.equals("SUCCESS")){
								String result_code=result.optString("result_code", "SUCCESS" );
								if(result_code.equals("SUCCESS")){
									// 判断是否安装微信
									if( !msgApi.isWXAppInstalled()) {
										ToastMaker.showShortToast("您尚未安装微信，请安装微信后再试。");
										return;
									}
									// Every PayReq field, the sign included, is copied from the
									// server's result object as it stands.
									PayReq req=new PayReq();
									req.appId=result.optString("appid");
									req.nonceStr=result.optString("noncestr");
									req.packageValue=result.optString("package");
									req.partnerId=result.optString("partnerid");
									req.prepayId=result.optString("prepayid");
									req.timeStamp=result.optString("timestamp");
									req.sign=result.optString("sign");
									msgApi.sendReq(req);
								}
								else
									ToastMaker.showShortToast(result.optString("err_code_des", "微信支付失败。" ));
							}
							else
								ToastMaker.showShortToast(result.optString("return_msg", "微信支付调用返回错误。" ));
						}
					}
				}else if(msg.what == 110){
					JSONArray jsonArray=(JSONArray) msg.obj;
					// 110 layout: 0 trade number, 1 order string, which defaults to "FAIL" when
					// absent; a non-FAIL string goes to PayTask unchanged.
					final String out_trade_no= jsonArray.optString(0,"");
					final String orderInfo= jsonArray.optString(1,"FAIL");
					if(!orderInfo.equals("FAIL")){//直接用这个，不需要再去组装！
						myuser.m_CurTradeNo = out_trade_no;
						// PayTask.payV2 is run on a new thread, as in payV2 below, and its result
						// Map reaches mHandler as SDK_PAY_FLAG.
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								PayTask alipay = new PayTask(PayDemoActivity.this);
								Map<String, String> result = alipay.payV2(orderInfo, true);

								Message msg = new Message();
								msg.what = SDK_PAY_FLAG;
								msg.obj = result;
								mHandler.sendMessage(msg);
							}
						};
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					}
				}else {
					ToastMaker.showShortToast("订单异常！");
				}
			}
		};

	};

	/**
	 * Code 24 carries a WxPay, which is used only once thisBook is loaded; its trade number is
	 * saved for onResume before genPayReq sends it. Code -24 shows an order error and other codes
	 * are ignored.
	 */
	Handler payHandler2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what == 24) {// 微信支付
					WxPay w=(WxPay)msg.obj;
					if (thisBook != null&&w!=null) {
						SharedUtils.putOut_trade_no(PayDemoActivity.this, w.getOut_trade_no());
						genPayReq(w);
					}
				}
				else if (msg.what == -24) {
					ToastMaker.showShortToast("订单异常！");
				}
			}
		};

	};
    /**
     * Built by genPayReq and sent by sendPayReq; kept in a field so both steps share it.
     */
    PayReq req;


	/**
	 * Wait dialog shown while an Alipay success is being confirmed; the delayed runnable in
	 * mHandler dismisses it.
	 */
	private Dialog dialog2;
	/**
	 * Registers the app id again, then hands req to WeChat; genPayReq must have set req first.
	 */
	private void sendPayReq() {
		msgApi.registerApp(DataSave.wx_app_id);
		msgApi.sendReq(req);
	}
	/**
	 * Copies the WxPay fields into a new req, with the fixed package value "Sign=WXPay" and the
	 * timestamp turned into a string, then sends it.
	 */
	private void genPayReq(WxPay w) {
		req=new PayReq();
		req.appId=w.getAppid();
		req.partnerId=w.getPartnerid();
		req.prepayId=w.getPrepayid();
		req.packageValue = "Sign=WXPay";
		req.nonceStr=w.getNoncestr();
		req.timeStamp=""+w.getTimestamp();
		List<BasicNameValuePair> signParams = new LinkedList<>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		// the server already signed the request
		req.sign =w.getSign();
		sendPayReq();
	}



	/**
	 * Runs when the user comes back from a pay app. An active book only saves status "1" again.
	 * Otherwise, for an old user not yet activated who has a saved trade number, the order is
	 * queried: numbers containing "ali" go through queryorder3 to activeHandler3, and others
	 * through queryorder to activeHandler.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(thisBook!=null) {
			if(thisBook.isActive()) {
				SharedUtils.putBookStatus(this, "1");
			} else if (myuser.m_olduser && !SharedUtils.getBookStatus(this).equals("1") && SharedUtils.getOut_trade_no(this).length() > 0) {
				if (SharedUtils.getOut_trade_no(this).contains("ali"))//ali
					AsyncHttpPost.getInstance(activeHandler3).queryorder3(SharedUtils.getUserId(this), thisBook.getId(), "377", SharedUtils.getOut_trade_no(this));
				else
					AsyncHttpPost.getInstance(activeHandler).queryorder(SharedUtils.getUserId(this), thisBook.getId(), "377", SharedUtils.getOut_trade_no(this));
			}
		}
	}
	/**
	 * Code 37 stores status "1", thanks the user, opens MainActivity and closes this screen; any
	 * other code shows a data error.
	 */
	Handler activeHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what == 37) {
					SharedUtils.putBookStatus(PayDemoActivity.this, "1");
					ToastMaker.showLongToast("已成功激活，感谢您的使用！");
					startActivity(new Intent(PayDemoActivity.this, MainActivity.class));
					finish();
				} else
					ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
			}
		}

	};
    /**
     * Code 10 activates like code 37 in activeHandler. Code 108 carries a trade state at index 0,
     * and TRADE_SUCCESS, TRADE_FINISHED or SUCCESS store status "1"; any other value shows a
     * problem toast.
     */
    Handler activeHandler3 = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 10){
					SharedUtils.putBookStatus(PayDemoActivity.this,"1");
                    ToastMaker.showLongToast("已成功激活，感谢您的使用！");
                    startActivity(new Intent(PayDemoActivity.this,MainActivity.class));
                    finish();
                }
                else if(msg.what == 108){
                    JSONArray jsonArray=(JSONArray) msg.obj;
                    boolean done=false;
                    if(jsonArray != null) {
                        String jsonString = jsonArray.optString(0,"");
                        if(jsonString != null && jsonString.equals("TRADE_SUCCESS")) {
							SharedUtils.putBookStatus(PayDemoActivity.this, "1");
							ToastMaker.showLongToast("已成功激活，感谢您的使用！");
							done=true;
						}
                        else if(jsonString != null && jsonString.equals("TRADE_FINISHED")) {
							SharedUtils.putBookStatus(PayDemoActivity.this, "1");
							ToastMaker.showLongToast("已成功激活，感谢您的使用！");
							done=true;
						}
						else if(jsonString != null && jsonString.equals("SUCCESS")) {
							SharedUtils.putBookStatus(PayDemoActivity.this, "1");
							ToastMaker.showLongToast("已成功激活，感谢您的使用！");
							done=true;
						}

                    }
					if(done==false) {
						ToastMaker.showLongToast("支付出现问题，请稍后再试。");
					}
					// On code 108, whatever the trade state, the saved ads are cleared,
					// MyApplication.finishAllActivity is called and LoginActivity is started.
					SharedUtils.putAppAds(PayDemoActivity.this, "");
					MyApplication.getInstance().finishAllActivity();
                    Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
                    startActivity(intent);
                }
                else
					ToastMaker.showLongToast("支付返回数据出错，请稍后再试。");
            }
        }

    };

	/**
	 * 调用支付宝支付功能
	 *
	 * @param orderInfo
	 */
	public void payV2(final String orderInfo) {

		// PayTask.payV2 is called from this runnable, which runs on its own thread; the result Map
		// is logged and then posted to mHandler as SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(PayDemoActivity.this);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}



	/**
	 * Shows the message with one confirm button and no dismiss listener.
	 */
	private static void showAlert(Context ctx, String info) {
		showAlert(ctx, info, null);
	}

	/**
	 * onDismiss may be null, which is what the two-argument form passes.
	 */
	private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
		new AlertDialog.Builder(ctx).setMessage(info).setPositiveButton(R.string.confirm, null).setOnDismissListener(onDismiss).show();
	}

}
