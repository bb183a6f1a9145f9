/*
 * Runs a WeChat scan-to-login flow inside a dialog and reports the resulting error code and auth
 * code to a caller-supplied listener. The constructor starts the OAuth session right away, so the
 * QR code may arrive before Show() is called. WXCodeListener callbacks replace the spinner with
 * the QR image, show a toast when the code is scanned, and close the dialog when auth finishes.
 * Every dismissal, whether from the close button or from onAuthFinish, goes through one dismiss
 * listener that tears down the OAuth session.
 */
package com.fenvenex.xxyysngt.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.util.Transformfunc;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class CodeDialog {

    private final ImageView m_ivQRCode;
    private final ProgressBar m_pbCode;
    private final TextView m_tvTitle;
    private final Dialog m_Dialog;
    private final View m_View;
    /**
     * Stays empty until onAuthFinish stores the string WeChat returns; that string is what the
     * listener receives as its token.
     */
    private String m_WXCode;


    private final IDiffDevOAuth m_oauth;

    Context m_context;

    // 处理结果的回调接口
    public interface OnCodedlgListener {
        void onResult(OAuthErrCode oAuthErrCode,String token);
    }
    /**
     * May be null; onAuthFinish checks for this before calling it.
     */
    private final OnCodedlgListener m_listener;

    @SuppressLint("InflateParams")
    public CodeDialog(Context context, String scope, String appId, String timeStamp, OnCodedlgListener listener) {
        m_context = context;

        m_listener = listener;

        m_Dialog = new Dialog(context, R.style.DialogTools);
        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);

        m_pbCode = m_View.findViewById(R.id.pbCode);
        m_tvTitle = m_View.findViewById(R.id.tvTitle);
        m_ivQRCode = m_View.findViewById(R.id.ivQRCode);
        m_WXCode = "";

        // This session object is shared by the constructor, the dismiss listener and
        // WXCodeListener; it is released only on dismissal.
        m_oauth = DiffDevOAuthFactory.getDiffDevOAuth();

        // 发起微信扫码授权
        m_oauth.auth(DataSave.wx_app_id, "snsapi_userinfo", scope, appId, timeStamp, new WXCodeListener());

        Button btClose = m_View.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });

        // The spinner and this title stay until onAuthGotQrcode gets non-null bytes.
        m_pbCode.setVisibility(View.VISIBLE);
        m_tvTitle.setText("正在生成二维码...");

        // 会话结束
        m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_oauth.removeAllListeners();
                m_oauth.stopAuth();
                m_oauth.detach();
            }
        });

    }

    @SuppressLint("ObsoleteSdkInt")
    public void Show() {
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            // Fallback width used when no WindowManager is available.
            int w =  720;
            WindowManager mWindowManager = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            if (mWindowManager != null) {
                Display mDisplay = mWindowManager.getDefaultDisplay();
                mDisplay.getMetrics(mDisplayMetrics);
                w = mDisplayMetrics.widthPixels;
            }
            m_Dialog.getWindow().setContentView(m_View);
            // The dialog takes 90% of the screen width, for example 1080 px wide gives (int)(1080
            // * 0.9) = 972 px.
            m_Dialog.getWindow().setLayout((int)(w * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back and outside taps cannot close it, so the close button and onAuthFinish are the
            // only ways out.
            m_Dialog.setCancelable(false);
            m_Dialog.getWindow().setDimAmount(0.7f);
            m_Dialog.show();
        }
    }

    private class WXCodeListener implements OAuthListener {

        @Override
        public void onAuthGotQrcode(String s, byte[] bytes) {

            // Null bytes leave the spinner and the "generating" title in place.
            if(bytes != null) {
                Bitmap bitmap0 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap bitmap1 = Transformfunc.getBitmapFromVectorDrawable(m_context, R.drawable.ic_wechatg, 400, 400, true);
                // The launcher-style logo is laid over the QR at a 0.2 ratio. Both source bitmaps
                // are recycled after compositing, and only bitmap2 is kept for display.
                Bitmap bitmap2 = Transformfunc.addQRCodeLogo(bitmap0, bitmap1, 0.2f);
                bitmap0.recycle();
                bitmap1.recycle();

                m_ivQRCode.setImageBitmap(bitmap2);
                m_pbCode.setVisibility(View.GONE);
                m_tvTitle.setText("扫码完成前请勿退出此页面");
            }
        }

        @Override
        public void onQrcodeScanned() {
            Toast.makeText(m_context,"请同意微信授权。",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthFinish(OAuthErrCode errCode, String s) {

            // The dialog is dismissed first, which tears down the session, and the listener is
            // then called with whatever errCode came back, success or not.
            m_WXCode = s;

            if(m_Dialog.isShowing()) {
                m_Dialog.dismiss();
            }
            if(m_listener != null) {
                m_listener.onResult(errCode, m_WXCode);
            }
        }
    }
}
