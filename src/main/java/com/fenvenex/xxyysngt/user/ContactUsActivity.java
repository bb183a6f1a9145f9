/*
 * Shows a contact page: an About entry, a WeChat official-account entry or an email entry
 * depending on the user's check status, a service-code entry, a collapsible report panel, and an
 * account QR image. Network calls go through AsyncHttpPost, whose replies reach ServiceCodeHandler
 * on the main looper, and message.what picks the branch. The handler changes the shared list items
 * m_useritemwx and m_useritemservice and then refreshes listViewAdapter. It also stores the WeChat
 * corp id and service URL that goWX reads. The items and the adapter are built in onCreate and
 * must exist before any reply is handled.
 */
package com.fenvenex.xxyysngt.user;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_contact_us)
public class ContactUsActivity extends BaseActivity {
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;
    @ViewInject(R.id.qc_iv)
    ImageView qc_iv;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.llReport)
    LinearLayout llReport;
    @ViewInject(R.id.ivReportArrow)
    ImageView ivReportArrow;
    @ViewInject(R.id.tvReport)
    TextView tvReport;
    @ViewInject(R.id.llWX)
    LinearLayout llWX;

    UserCenterItem m_useritemwx;
    UserCenterItem m_useritemservice;


    private ListViewAdapter listViewAdapter;


    /**
     * Both this field and wx_company_ID are null until a 165 reply arrives. goWX refuses to
     * continue while either one is empty.
     */
    private String wx_service_URL;
    private String wx_company_ID;


    // 获得JSON数据
    @SuppressLint("SetTextI18n")
    Handler ServiceCodeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(message != null) {
                // Element 0 is HTML that is rendered into the report panel, which then opens with
                // its arrow pointing up.
                if(message.what == 96) {
                    JSONArray obj = (JSONArray)message.obj;
                    if(obj != null) {
                        String str = obj.optString(0,"");
                        tvReport.setText(Html.fromHtml(str));

                        tvReport.setVisibility(View.VISIBLE);
                        ivReportArrow.setImageResource(R.drawable.ic_arrow_up);
                    }
                }
                else if(message.what == 126) {
                    // 服务码
                    JSONArray obj = (JSONArray)message.obj;
                    // Element 0 is the service code. It is shown as the item's second title and
                    // copied to the clipboard under the label "ServiceCode".
                    if(obj != null) {
                        String service = obj.optString(0);
                        m_useritemservice.setTitle2(service);

                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("ServiceCode", service);
                        cmb.setPrimaryClip(clipData);
                        ToastMaker.showShortToast("客服码已复制到剪贴板。");
                        listViewAdapter.notifyDataSetChanged();
                    }
                    else {
                        ToastMaker.showShortToast("解析服务码失败。");
                    }
                }
                else if(message.what == 165) {
                    // 微信公众号
                    JSONArray obj = (JSONArray)message.obj;
                    // Expected element layout: 0 is the account name, 1 the cache file name, 2 the
                    // QR content, 3 the corp id and 4 the service URL. The ids are stored before
                    // the emptiness check, so goWX can work even when no QR is drawn.
                    if(obj == null) {
                        return;
                    }
                    String wx = obj.optString(0,"");
                    String qcfname = obj.optString(1,"");
                    String qcurl = obj.optString(2, "");
                    wx_company_ID = obj.optString(3, "");
                    wx_service_URL = obj.optString(4, "");
                    if (TextUtils.isEmpty(qcfname) || TextUtils.isEmpty(qcurl)) {
                        return;
                    }
                    tv2.setText(wx);
                    // This prefix is the text the adapter matches on and styles from index 8
                    // onward.
                    wx = "客服微信公众号：" + wx;
                    m_useritemwx.setTitle(wx);
                    listViewAdapter.notifyDataSetChanged();

                    String dir = MyApplication.getInstance().getFilesDir() + "/";
                    File file = new File(dir + qcfname);
                    // The file name comes from the reply, so any name that resolves outside the
                    // files directory, such as "../x", is rejected.
                    if (!isInsideDir(new File(dir), file)) {
                        return;
                    }
                    // The QR image is generated and saved only once. Later replies with the same
                    // file name decode the cached file instead, even if qcurl has changed.
                    if (!file.exists()) {
                        try {
                            boolean ret = file.createNewFile();
                            // If createNewFile returns false, nothing is drawn.
                            if (ret) {

                                Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.mipmap.ic_launcher);
                                // Encodes qcurl as a 240-pixel black QR code with the launcher
                                // icon as its logo, then saves it as JPEG at quality 100 before
                                // showing it.
                                Bitmap bm = QRCodeEncoder.syncEncodeQRCode(qcurl,
                                        240,
                                        Color.BLACK,
                                        logoBitmap);

                                FileOutputStream fos_out = new FileOutputStream(file);
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos_out);
                                fos_out.flush();
                                fos_out.close();
                                qc_iv.setImageBitmap(bm);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bitmap bm = BitmapFactory.decodeFile(dir + qcfname);
                        qc_iv.setImageBitmap(bm);
                    }
                }
                else {
                    // Any other message.what value shows a failure toast.
                    ToastMaker.showShortToast("获取服务码失败失败。");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ArrayList<UserCenterItem> listItems = new ArrayList<>();

        UserCenterItem item;

        // 关于
        item = new UserCenterItem();
        item.setTitle("关于我们");
        item.setTitle2("");
        item.setClassname("com.fenvenex.xxyysngt.user.AboutUsActivity");
        listItems.add(item);

        // When the user is flagged, the WeChat area is hidden, an email item is shown instead, and
        // no QR request is made.
        if(MyApplication.m_User.m_checkstatus) {
            llWX.setVisibility(View.GONE);
            m_useritemwx = new UserCenterItem();
            m_useritemwx.setTitle(getString(R.string.contact_email));
            m_useritemwx.setTitle2("");
            listItems.add(m_useritemwx);
        }
        else {
            llWX.setVisibility(View.VISIBLE);
            m_useritemwx = new UserCenterItem();
            m_useritemwx.setTitle("客服微信公众号：");
            m_useritemwx.setTitle2("");
            listItems.add(m_useritemwx);

            // Replies to this request arrive as the 165 branch of ServiceCodeHandler.
            AsyncHttpPost.getInstance(ServiceCodeHandler).service_qcode();
        }

        //复制服务码
        m_useritemservice = new UserCenterItem();
        m_useritemservice.setTitle("点击并复制服务码");
        m_useritemservice.setTitle2("");
        listItems.add(m_useritemservice);

        // 绑定数据源
        listViewAdapter = new ListViewAdapter(this, listItems);
        listview.setAdapter(listViewAdapter);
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

        // The panel starts collapsed. Each tap while it is collapsed fetches the HTML again, and
        // the 96 reply is what expands it.
        tvReport.setVisibility(View.GONE);
        llReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tvReport.getVisibility() == View.VISIBLE) {
                    tvReport.setVisibility(View.GONE);
                    ivReportArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                else {
                    AsyncHttpPost.getInstance(ServiceCodeHandler).gethtml(getString(R.string.file_report));
                }
            }
        });
    }

    @Override
    protected void initImmersionBar() {

        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    /**
     * Compares canonical paths after resolving "..", and appends a separator so a sibling such as
     * "files2/x" does not pass as inside "files". Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Needs both values from the 165 reply. It checks that the installed WeChat app supports
     * customer-service chat before sending the request, and shows a toast otherwise.
     */
    private void goWX() {
        if (TextUtils.isEmpty(wx_service_URL) || TextUtils.isEmpty(wx_company_ID)) {
            ToastMaker.showLongToast("微信客服信息有误，请退出App后重试。");
            return;
        }
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, DataSave.wx_app_id);
        int wxSdkVersion = iwxapi.getWXAppSupportAPI();
        if (wxSdkVersion >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = wx_company_ID;
            req.url = wx_service_URL;
            iwxapi.sendReq(req);
        } else {
            ToastMaker.showLongToast("当前微信版本不支持微信客服，请扫码或搜索关注微信公众号。");
        }
    }

    /**
     * View holder cached in each row's tag so that recycled rows skip the findViewById calls.
     */
    public static class TextViewTag {
        public ImageView imageView;
        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public TextViewTag(TextView textView, TextView textView2, TextView textView3, ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 = textView3;
            this.imageView = imageView;
        }
    }

    private class ListViewAdapter extends SimpleBaseAdapter<UserCenterItem> {


        public ListViewAdapter(Context context, ArrayList<UserCenterItem> dataList) {
            super(context, dataList);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag textViewTag;
            // Only new rows are inflated; a recycled convertView already carries its TextViewTag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.userceter_list_item, parent, false);

                TextView textView = convertView.findViewById(R.id.tv);
                TextView textView2 = convertView.findViewById(R.id.tv2);
                TextView textView3 = convertView.findViewById(R.id.tv3);
                ImageView imageView = convertView.findViewById(R.id.icon_iv);

                textViewTag = new TextViewTag(textView, textView2, textView3, imageView);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

            //绑定数据
            final UserCenterItem userCenterItem = datas.get(position);
            textViewTag.textView2.setText(userCenterItem.getTitle2());

            // A null third title hides the third text view, so recycled rows do not keep stale
            // text.
            if (userCenterItem.getTitle3() != null) {
                textViewTag.textView3.setText(userCenterItem.getTitle3());
                textViewTag.textView3.setVisibility(View.VISIBLE);
            } else {
                textViewTag.textView3.setVisibility(View.GONE);
            }

            String s = userCenterItem.getTitle();

            // The icon is chosen by matching the title text. Any title that does not match falls
            // through to the generic app icon.
            if (userCenterItem.getTitle().equals("关于我们")) {
                textViewTag.textView.setText(s);
                textViewTag.imageView.setImageResource(R.mipmap.user_aboutus);
            } else if(userCenterItem.getTitle().contains("客服微信公众号")) {

                Spannable getString = new SpannableString(s);
                // Index 8 is the length of the "客服微信公众号：" prefix, so only the account name is
                // styled. For example, a title of that prefix plus "abc" has length 11, and spans
                // cover 8..11. A title equal to the bare prefix gives an empty span.
                getString.setSpan(new RelativeSizeSpan(1.1f), 8, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 8, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 8, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textViewTag.textView.setText(getString);
                textViewTag.imageView.setImageResource(R.mipmap.user_wxkf);
            } else if (userCenterItem.getTitle().equals("点击并复制服务码")) {
                textViewTag.textView.setText(s);
                textViewTag.imageView.setImageResource(R.mipmap.user_service);
            } else if (userCenterItem.getTitle().equals("联系微信客服")) {
                textViewTag.textView.setText(s);
                textViewTag.imageView.setImageResource(R.drawable.ic_wechatg);
            }
            else if(userCenterItem.getTitle().contains("客服邮箱")) {
                textViewTag.textView.setText(s);
                textViewTag.imageView.setImageResource(R.mipmap.user_lianxi);
            }
            else {
                textViewTag.textView.setText(s);
                textViewTag.imageView.setImageResource(R.mipmap.user_app);
            }

            // A click acts on the first match in this order: a non-empty class name opens that
            // activity, then a non-empty link opens in a browser, then the title text selects the
            // service-code request or goWX.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (userCenterItem.getClassname() != null && !userCenterItem.getClassname().equals("")) {
                            // The class is looked up by reflection. A wrong name is only printed
                            // to the log, and the tap does nothing.
                            Class<?> classname = Class.forName(userCenterItem.getClassname());
                            startActivity(new Intent(ContactUsActivity.this, classname));
                        } else if (userCenterItem.getLink() != null && !userCenterItem.getLink().equals("")) {
                            Uri uri = Uri.parse(userCenterItem.getLink());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        else if (userCenterItem.getTitle().equals("点击并复制服务码")) {
                            AsyncHttpPost.getInstance(ServiceCodeHandler).servicecode();
                        }
                        else if(userCenterItem.getTitle().equals("联系微信客服")) {
                            goWX();
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }
    }

}
