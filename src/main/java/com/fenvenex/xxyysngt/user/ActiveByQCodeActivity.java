/*
 * Screen that recovers a user account on this device, either by reading a recovery QR code or by
 * paying for a recovery order. A code is read from the camera scanner or a gallery image and must
 * have the form "unionid#bookId". It then drives a chain of requests: user_register, then
 * classroom_books, then book_status, and the chain ends by opening MainActivity. The payment route
 * places an Alipay or WeChat order, stores its out-trade number in SharedUtils and queries the
 * order afterwards. On success it saves the returned user and opens LoginActivity. Every
 * AsyncHttpPost call reports back through its own Handler by message code, with positive codes for
 * success and negated codes for failure.
 */
package com.fenvenex.xxyysngt.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.MainActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.AuthResult;
import com.fenvenex.xxyysngt.alipay.H5PayDemoActivity;
import com.fenvenex.xxyysngt.alipay.PayMian;
import com.fenvenex.xxyysngt.alipay.PayResult;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.book.BookDetailActivity;
import com.fenvenex.xxyysngt.entity.Err;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.qrcode.ScanActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.wxapi.WxPay;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_acitve_byqcode)
public class ActiveByQCodeActivity extends BaseActivity {
    /**
     * Static, so each onCreate replaces the instance shared by every ActiveByQCodeActivity; the
     * WeChat login button reads it.
     */
    public static IWXAPI WXapi;
    private Dialog dialog;
    /**
     * Activity-result code for the scanner (0); SCANNIN_GREQUEST_CODE2 (1) is for the gallery
     * pick.
     */
    private int SCANNIN_GREQUEST_CODE = 0;
    private int SCANNIN_GREQUEST_CODE2 = 1;
    /**
     * Permission request codes live apart from activity-result codes, so CODE_FOR_CAMERA sharing
     * the value 1 with SCANNIN_GREQUEST_CODE2 causes no clash.
     */
    private int CODE_FOR_CAMERA = 1;
    private int CODE_FOR_File = 2;
    /**
     * Filled from the part of a scanned code before "#" and sent to user_register.
     */
    private String unionid = "";
    private Book book;
    /**
     * Starts as the stored book's id and is overwritten by the part of a scanned code after "#".
     */
    private String book_id = "";
    private UserInfo userInfo;
    /**
     * Built in onCreate as "unionid#bookId", the same format onActivityResult parses, then encoded
     * into the QR image by payRunnable.
     */
    private String code = "";

    @ViewInject(R.id.bt)
    private Button bt;
    @ViewInject(R.id.bt2)
    private Button bt2;
    @ViewInject(R.id.bt3)
    private Button bt3;
    @ViewInject(R.id.bt4)
    private Button bt4;
    @ViewInject(R.id.wx_button)
    private Button wx_button;
    @ViewInject(R.id.iv)
    private ImageView iv;
    @ViewInject(R.id.code_ll)
    private LinearLayout code_ll;
    @ViewInject(R.id.wx_ll)
    private LinearLayout wx_ll;
    private ImageOptions imageOptions;
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    /**
     * Message codes used by mHandler; payV2 posts SDK_PAY_FLAG with the Alipay result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    private PayMian paymian;

    IWXAPI msgApi;
    PayReq req;

    /**
     * Handles the reply to app() (what 17). It keeps the content in DataSave.off_content and hides
     * wx_ll when that text contains 微信; otherwise wx_ll is shown.
     */
    Handler appsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg==null){
                return;
            }
            if (msg.what==17){
                AppTuijian tuijian = (AppTuijian) msg.obj;
                if (tuijian!=null&&tuijian.getContent()!=null){
                    DataSave.off_content = tuijian.getContent();
                    if (DataSave.off_content.indexOf("微信")>=0){
                        wx_ll.setVisibility(View.GONE);
                    }else {
                        wx_ll.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Receives the generated QR bitmap on the main thread, where the ImageView must be updated,
     * and reveals code_ll.
     */
    private Handler mmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                iv.setImageBitmap((Bitmap) msg.obj);
                code_ll.setVisibility(View.VISIBLE);
            }
        }
    };

    // 在后台生成找回凭证二维码
    final Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the code field when the thread runs, so onCreate must finish building code
            // before starting payThread; the image is 300 px with black modules.
            Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(code, 300, Color.BLACK);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = bitmap;
            mmHandler.sendMessage(msg);
        }
    };
    /**
     * Created with the activity, and onCreate starts it at most once, since a Thread can only be
     * started once.
     */
    Thread payThread = new Thread(payRunnable);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created without an app id; sendPayReq registers the id just before each payment request.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        title_tv.setText("找回用户");

        WXapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        WXapi.registerApp("YOUR_WX_APP_ID");
        String bookJson = SharedUtils.getBook(this);
        // A non-empty stored book is required for everything below; book stays null otherwise,
        // which also disables the order query in onResume.
        if (!bookJson.equals("")){
            book = JSON.parseObject(bookJson, Book.class);
            if (book != null) {
                book_id = book.getId();
                imageOptions = new ImageOptions.Builder()
                        .setImageScaleType(ImageView.ScaleType.FIT_XY)
                        .setFailureDrawableId(R.mipmap.ic_launcher)
                        .build();
                userInfo = JSON.parseObject(SharedUtils.getUser(this), UserInfo.class);
                // The user's own recovery code is shown only when the stored user has a unionid,
                // fewer than 2 tries, and book status "1". For example, tried=1 and status "1"
                // shows the code, while tried=2 hides code_ll.
                if (userInfo!=null&&userInfo.getUnionid()!=null&&userInfo.getTried()<2
                        &&SharedUtils.getBookStatus(this).equals("1")){
                    // code starts empty, so for unionid "abc" and book id "42" it becomes "abc#"
                    // and then "abc#42".
                    code += (userInfo.getUnionid() + "#");
                    if (book != null) {
                        code += book.getId();
                    }
                    payThread.start();
                }else {
                    code_ll.setVisibility(View.GONE);
                    userInfo.getTried().intValue();
                }
                // Asks for the app content whenever a book was parsed, whatever branch ran above.
                AsyncHttpPost.getInstance(appsHandler).app();
            }
        }else {
            ToastMaker.showLongToast("课本错误！");
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the WeChat pay screen. If a stored
        // out-trade number exists and does not contain "ali", it queries that order, with the
        // result going to activeHandler. Clearing the number in activeHandler is what stops
        // repeated queries.
        if (book!=null&&SharedUtils.getFdOut_trade_no(this).length()>0&&!SharedUtils.getFdOut_trade_no(this).contains("ali")){
            AsyncHttpPost.getInstance(activeHandler).wfdqueryorder(SharedUtils.getUserId(this),book.getId(),"377",SharedUtils.getFdOut_trade_no(this));
        }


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
        // Scan button: the camera permission check leads to the scanner.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCameraPermission();
            }
        });
        // Gallery button: opens the picker directly, without going through checkSDPermissions.
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPhotoAlbum();
            }
        });
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//支付宝下单
                // Alipay order for the stored user and book; payHandler receives what 70 or -70.
                AsyncHttpPost.getInstance(payHandler).alifdorder(SharedUtils.getUserId(ActiveByQCodeActivity.this),SharedUtils.getBookId(ActiveByQCodeActivity.this),"377");
            }
        });
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//微信支付下单
                // WeChat order for the stored user and book; payHandler2 receives what 68 or -68.
                AsyncHttpPost.getInstance(payHandler2).wxfindorder(SharedUtils.getUserId(ActiveByQCodeActivity.this),SharedUtils.getBookId(ActiveByQCodeActivity.this),"377");
            }
        });
        wx_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed in this same click, because sendReq only hands the
                // request to WeChat and does not wait for the login result.
                dialog = showWaitDialog("正在打开微信...", true, null);
                if (isWXAppInstalledAndSupported(WXapi)) {
                    doWXLoginReq();
                }
                dialog.dismiss();
            }
        });

    }
    /**
     * Check whether wx app installed and supported
     *
     * @return true or false
     */
    private static boolean isWXAppInstalledAndSupported(IWXAPI WXapi) {

        // True only when WeChat is installed and reports a supported API level above 0; on false a
        // toast is shown, and the caller skips the request.
        Boolean isWXAppInstalledAndSupported = WXapi.isWXAppInstalled()
                && WXapi.getWXAppSupportAPI() > 0;

        if (!isWXAppInstalledAndSupported) {
            ToastMaker.showShortToast("微信客户端未安装，请确认");
        }

        return isWXAppInstalledAndSupported;
    }

    /**
     * Sends a WeChat authorization request for user-info scope; WeChat returns the state string
     * with its reply.
     */
    private void doWXLoginReq() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "kaouyu_uyutong";
        // 向微信发送请求
        WXapi.sendReq(req);
    }


    /**
     * The picked image comes back to onActivityResult under SCANNIN_GREQUEST_CODE2.
     */
    private void goPhotoAlbum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");//相片类型
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE2);
    }

    /**
     * Opens the gallery once storage permission is held; otherwise asks for it, and the answer
     * arrives under CODE_FOR_File.
     */
    public void checkSDPermissions() {
        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            goPhotoAlbum();
        } else {
            //申请WRITE_EXTERNAL_STORAGE权限

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CODE_FOR_File);
        }
    }

    /**
     * 已有相机权限则打开扫码界面，否则申请权限
     */
    private void checkCameraPermission() {
        // Already granted: opens ScanActivity at once; otherwise requests CAMERA, and
        // onRequestPermissionsResult repeats this launch when it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //已授权，跳转扫码界面

            Intent intent = new Intent();
            intent.setClass(ActiveByQCodeActivity.this,ScanActivity.class);
            // CLEAR_TOP removes activities above an existing ScanActivity instance instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
        } else {

            //申请CAMERA权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CODE_FOR_CAMERA);
        }
    }
    /**
     * 动态权限申请结果
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 申请结果数组，里面都是int类型的请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request here asks for a single permission, so only index 0 of the arrays is read.
        if (requestCode == CODE_FOR_CAMERA) {

            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setClass(ActiveByQCodeActivity.this,ScanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
            } else {
                // When denied, it explains and re-requests only if the system still allows a
                // rationale. After "don't ask again" this returns false, and nothing more happens.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(this)
                            .setMessage("应用需要获得拍照权限，否则无法正常使用！")
                            .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ActiveByQCodeActivity.this, new String[]{Manifest.permission.CAMERA}, CODE_FOR_CAMERA);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }
        // A storage denial calls checkSDPermissions, which requests the permission again.
        if (requestCode == CODE_FOR_File) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goPhotoAlbum();
                } else {
                    checkSDPermissions();
                }
            }
        }
    }



    //处理扫码和相册选图得到的找回凭证
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled scan or pick is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCANNIN_GREQUEST_CODE) {
                Bundle bundle = data.getExtras();
                if (bundle.getString("result") == null || bundle.getString("result").equals("")) {
                    ToastMaker.showShortToast("二维码识别失败请重试！");
                    return;
                }
                String scanResult = bundle.getString("result");
                // indexOf > 0 requires a "#" that is not the first character. "abc#42" splits into
                // two parts, giving unionid "abc" and book_id "42". "#42" fails here (error 1).
                // "abc#" splits to one part because split drops trailing empty strings (error 2).
                // "abc#42#x" has three parts (error 2).
                if (scanResult.indexOf("#") > 0) {
                    String[] ss = scanResult.split("#");
                    if (ss.length==2){
                        if (ss[0]!=null&&ss[0].length()>0){
                            unionid = scanResult.split("#")[0];
                            if (ss[1]!=null&&ss[1].length()>0){
                                book_id = ss[1];
                            }
                            // Registers the recovered unionid; userHandler continues the chain
                            // with what 12 or -12.
                            AsyncHttpPost.getInstance(userHandler).user_register(unionid, "377");
                        }else {
                            ToastMaker.showLongToast("未识别到正确的购买凭证信息！");
                        }
                    }else {
                        ToastMaker.showLongToast("错误的购买凭证二维码2！");
                    }
                } else {
                    ToastMaker.showLongToast("错误的购买凭证二维码1！");
                }
            }else if (requestCode == SCANNIN_GREQUEST_CODE2) {
                // Gallery path: the image is loaded and decoded, then the same "unionid#bookId"
                // rules as the scan path apply.
                Uri uri = data.getData();
                try {
                    // getBitmap throws IOException when the URI cannot be read; that is caught
                    // below with a toast.
                    Bitmap scanBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    if (scanBitmap != null) {
                        String result1 = QRCodeDecoder.syncDecodeQRCode(scanBitmap);
                        // syncDecodeQRCode gives null when no QR code is found in the image.
                        if (result1 == null) {
                            ToastMaker.showShortToast("二维码识别失败请重试！");
                        } else if (result1.indexOf("#") > 0) {
                            String[] ss = result1.split("#");
                            if (ss.length==2){
                                if (ss[0]!=null&&ss[0].length()>0){
                                    unionid = result1.split("#")[0];
                                    if (ss[1]!=null&&ss[1].length()>0){
                                        book_id = ss[1];
                                    }
                                    AsyncHttpPost.getInstance(userHandler).user_register(unionid, "377");
                                }else {
                                    ToastMaker.showLongToast("未识别到正确的购买凭证信息！");
                                }
                            }else {
                                ToastMaker.showLongToast("错误的购买凭证二维码2！");
                            }
                        } else {
                            ToastMaker.showLongToast("错误的购买凭证二维码1！");
                        }
                    }
                } catch (IOException e) {
                    ToastMaker.showShortToast("二维码选取失败");
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    protected void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this).titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Latest WeChat order from the server; genPayReq copies its fields into the pay request.
     */
    private WxPay wxPay;
    Handler payHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // The out-trade number is stored before the pay request is sent, so onResume can query
            // the order when the user returns from WeChat.
            if (68 == msg.what) {
                wxPay = (WxPay) msg.obj;
                if (wxPay != null) {
                    SharedUtils.putFdOut_trade_no(ActiveByQCodeActivity.this, wxPay.getOut_trade_no());
                    genPayReq(wxPay);
                }

            } else if (-68 == msg.what) {
                ToastMaker.showShortToast("订单异常！");

            }
        }
    };

    /**
     * Sends the request that genPayReq has just built; it depends on req being set first.
     */
    private void sendPayReq() {
        msgApi.registerApp("YOUR_WX_APP_ID");
        msgApi.sendReq(req);
    }

    /**
     * Fills the PayReq from the server's order fields. packageValue is the fixed "Sign=WXPay", the
     * timestamp is turned into a string, and the server's sign is used as-is.
     */
    private void genPayReq(WxPay wxPay) {
        req = new PayReq();
        req.appId = wxPay.getAppid();
        req.partnerId = wxPay.getPartnerid();
        req.prepayId = wxPay.getPrepayid();
        req.packageValue = "Sign=WXPay";
        req.nonceStr = wxPay.getNoncestr();
        req.timeStamp = "" + wxPay.getTimestamp();


        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        req.sign = wxPay.getSign();
        sendPayReq();
    }


    /**
     * 调起支付宝支付
     *
     * @param orderInfo
     */
    public void payV2(final String orderInfo) {
        // PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread and posts
        // the result map to mHandler as SDK_PAY_FLAG. This local thread is separate from the
        // payThread field.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(ActiveByQCodeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //支付宝下单结果
    Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            // Stores the out-trade number that mHandler later queries, then starts Alipay with the
            // returned pay info.
            if (70 == msg.what) {
                paymian = (PayMian) msg.obj;
                if (paymian.getPayInfo() != null) {
                    paymian.getPayInfo().equals("");
                }
                SharedUtils.putFdOut_trade_no(ActiveByQCodeActivity.this, paymian.getOut_trade_no());
                payV2(paymian.getPayInfo());
            } else if (-70 == msg.what) {
                ToastMaker.showShortToast("订单异常！");
            }
        }
    };
    /**
     * Second step of the scan chain. On 12 it saves the user and asks for classroom books matching
     * the stored book's id, which relies on book having been set in onCreate. On -12 it shows a
     * toast and stops.
     */
    Handler userHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (-12 == msg.what) {
                ToastMaker.showLongToast("找回凭证验证失败或找回次数超限限！");
                return;
            }
            if (12 == msg.what) {
                userInfo = (UserInfo) msg.obj;
                if (userInfo != null) {
                    SharedUtils.putUser(ActiveByQCodeActivity.this, JSON.toJSONString(userInfo));
                    SharedUtils.putUserId(ActiveByQCodeActivity.this, userInfo.getId());
                    AsyncHttpPost.getInstance(bookHandler).classroom_books("" + userInfo.getId(), "", "", book.getId());
                }
            }

        }
    };
    /**
     * Third step. Exactly one book in the list stores it and asks for its status. A -1 reply, an
     * empty list, several books or a null entry opens BookDetailActivity and closes this screen.
     */
    Handler bookHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (-1 == msg.what) {
                Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            if (1 == msg.what) {
                List<Book> tt = (List<Book>) msg.obj;
                if (tt.size() == 1) {
                    book = (Book) tt.get(0);
                    if (book != null) {
                        SharedUtils.putBook(ActiveByQCodeActivity.this, JSON.toJSONString(book));
                        SharedUtils.putBookId(getBaseContext(), book.getId());//记录课本ID
                        AsyncHttpPost.getInstance(bookStatusHander).book_status(userInfo.getId(), book.getId());
                    } else {
                        Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

        }
    };
    /**
     * Last step. On -14 it records status "1" when getIfFree is 1 and "0" otherwise, and opens
     * MainActivity in both cases. On 14 it opens MainActivity only when the book is active or
     * free, so an inactive, non-free book leaves the user on this screen.
     */
    Handler bookStatusHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (-14 == msg.what) {
                if (SharedUtils.getIfFree(ActiveByQCodeActivity.this) == 1) {
                    SharedUtils.putBookStatus(ActiveByQCodeActivity.this, "1");
                    Intent intent = new Intent(ActiveByQCodeActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    SharedUtils.putBookStatus(ActiveByQCodeActivity.this, "0");
                    Intent intent = new Intent(ActiveByQCodeActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                return;
            }
            if (14 == msg.what) {
                BookStatus s = (BookStatus) msg.obj;
                if ((s != null && s.isActive()) || SharedUtils.getIfFree(ActiveByQCodeActivity.this) == 1) {
                    SharedUtils.putBookStatus(ActiveByQCodeActivity.this, "1");
                    Intent intent = new Intent(ActiveByQCodeActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }

        }
    };

    /**
     * 获取支付宝 SDK 版本号。
     *
     * @param v
     */
    public void showSdkVersion(View v) {
        // Shows the installed Alipay SDK version in an alert.
        PayTask payTask = new PayTask(this);
        String version = payTask.getVersion();
        showAlert(this, getString(R.string.alipay_sdk_version_is) + version);
    }

    /**
     * 打开 H5 支付页面
     *
     * @param v
     */
    public void h5Pay(View v) {
        // Opens H5PayDemoActivity with the page address passed in the "url" extra.
        Intent intent = new Intent(this, H5PayDemoActivity.class);
        Bundle extras = new Bundle();
        String url = "https://m.taobao.com";
        extras.putString("url", url);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Same alert without a dismiss listener.
     */
    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    /**
     * Alert with a single confirm button that only closes it; onDismiss may be null.
     */
    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx)
                .setMessage(info)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    private static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the Alipay SDK results posted from payV2.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功，查询找回订单
                        AsyncHttpPost.getInstance(activeHandler3).alifdqueryorder(SharedUtils.getUserId(ActiveByQCodeActivity.this), SharedUtils.getBookId(ActiveByQCodeActivity.this), "377", paymian.getOut_trade_no());
                    } else {
                        ToastMaker.showShortToast("您取消了支付");
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // Authorization succeeds only when the status is "9000" and the result
                        // code is "200"; either outcome is shown in an alert.
                        showAlert(ActiveByQCodeActivity.this, getString(R.string.auth_success) + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showAlert(ActiveByQCodeActivity.this, getString(R.string.auth_failed) + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Result of the WeChat order query started in onResume.
     */
    Handler activeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 69) {
                UserInfo use = (UserInfo) msg.obj;
                // Success saves the recovered user and id, clears the stored out-trade number so
                // onResume stops querying, and opens LoginActivity.
                if (use != null) {
                    SharedUtils.putUser(ActiveByQCodeActivity.this, JSON.toJSONString(use));
                    SharedUtils.putUserId(ActiveByQCodeActivity.this, use.getId());
                    ToastMaker.showLongToast("已成功找回用户，感谢您的使用！");
                    SharedUtils.putFdOut_trade_no(ActiveByQCodeActivity.this, "");
                    Intent intent = new Intent(ActiveByQCodeActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    ToastMaker.showLongToast("抱歉未能帮您找回用户，请联系客服处理！");
                    // A null user also clears the number, so the same order is not queried again
                    // on the next resume.
                    SharedUtils.putFdOut_trade_no(ActiveByQCodeActivity.this, "");
                }
            } else if (msg.what == -69) {
                Err use = (Err) msg.obj;
                // On -69 the number is cleared only when the error carries a message; otherwise it
                // stays and is queried on the next resume.
                if (use != null && use.getMsg() != null) {
                    SharedUtils.putFdOut_trade_no(ActiveByQCodeActivity.this, "");
                    ToastMaker.showLongToast("抱歉未能帮您找回用户，更换其他微信重试！");
                }
            }

        }
    };
    /**
     * Result of the Alipay order query started in mHandler. Success saves the user the same way
     * activeHandler does, clears the stored number and opens LoginActivity.
     */
    Handler activeHandler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 71) {
                UserInfo use = (UserInfo) msg.obj;
                if (use != null) {
                    SharedUtils.putUser(ActiveByQCodeActivity.this, JSON.toJSONString(use));
                    SharedUtils.putUserId(ActiveByQCodeActivity.this, use.getId());
                    ToastMaker.showLongToast("已成功找回用户，感谢您的使用！");
                    SharedUtils.putFdOut_trade_no(ActiveByQCodeActivity.this, "");
                    Intent intent = new Intent(ActiveByQCodeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }  else {
                    ToastMaker.showLongToast("抱歉未能帮您找回用户，请联系客服处理！");
                }
            } else if (msg.what == -71) {
                Err use = (Err) msg.obj;
                if (use != null && use.getMsg() != null) {
                    ToastMaker.showLongToast("抱歉未能帮您找回用户，请联系客服处理！");
                }
            }

        }
    };

}
