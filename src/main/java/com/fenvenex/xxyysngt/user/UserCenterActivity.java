/*
 * Builds the user-center screen from locally stored user and book JSON, the shared
 * MyApplication.m_User object and server replies. initData fills a menu list whose rows depend on
 * m_olduser and m_checkstatus, and a second share list. That share list comes either from a server
 * call answered through appShareHandler, or from a QR-code image written to app storage. Menu rows
 * act by class name, by link, or by title when neither is set. The logout and account-deletion
 * buttons confirm in a dialog first. Deletion either waits for the server reply in userOffHandler
 * or clears local data and exits after a delay.
 */
package com.fenvenex.xxyysngt.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.entity.AppShare;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.util.Transformfunc;
import com.fenvenex.xxyysngt.view.BaseDialog;
import com.fenvenex.xxyysngt.view.ListViewForScrollView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_user_center)
public class UserCenterActivity extends BaseActivity {

    /**
     * xUtils fills these fields from the layout ids; onCreate writes to title_tv right after
     * super.onCreate, so the views must already be bound by then.
     */
    @ViewInject(R.id.logout_bt)
    private Button logout_bt;
    @ViewInject(R.id.useroff_bt)
    private Button useroff_bt;

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.listview)
    ListViewForScrollView listview;

    @ViewInject(R.id.listview2)
    ListViewForScrollView listview2;

    @ViewInject(R.id.name_tv)
    private TextView name_tv;

    @ViewInject(R.id.logo_iv)
    private ImageView logo_iv;

    @ViewInject(R.id.wx_id)
    TextView wx_id;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.version_tv)
    private TextView version_tv;

    /**
     * Used by ListViewAdapter2 when loading remote share photos for old users; it is built in
     * onCreate.
     */
    private ImageOptions imageOptions2;
    /**
     * Set in initData only when a stored user JSON string exists; the deletion dialog reads its
     * unionid for old users.
     */
    private UserInfo userInfo;

    private ListViewAdapter listViewAdapter;

    /**
     * Captured once when the activity is constructed and never reassigned here, so this screen
     * keeps the object that MyApplication.m_User held at that moment. Its m_olduser and
     * m_checkstatus flags decide which rows and lists appear.
     */
    private final NewUserInfo myuser=MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_tv.setText("个人中心");
        // Stretches remote share photos to fill the image view, and shows the launcher icon when a
        // load fails.
        imageOptions2 =  new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_XY).setFailureDrawableId(R.mipmap.ic_launcher).build();
        // The label uses fixed strings rather than the package manager. The result is
        // "版本：com.fenvenex.xxyysngt  V1.2.9".
        version_tv.setText(String.format(Locale.getDefault(),"版本：%s  V%s","com.fenvenex.xxyysngt","1.2.9"));
    }

    @Override
    protected void initData() {
        super.initData();
        String u= SharedUtils.getUser(this);
        // An empty stored user string leaves the whole screen unpopulated: no header text, no menu
        // rows and no share list.
        if (!u.equals("")){
            userInfo= JSON.parseObject(u,UserInfo.class);
            logo_iv.setImageResource(R.mipmap.ic_launcher);
            wx_id.setText("用户ID：");
            // The header joins both ids with fixed prefixes, so user id 12 with book id 5 shows
            // "A12-B5".
            String s="A"+userInfo.getId()+"-B"+userInfo.getBook_id();
            name_tv.setText(s);

            ArrayList<UserCenterItem> datas=new ArrayList<>();
            // The book row is offered only when a book JSON is stored and parses to a non-null
            // object.
            String book=SharedUtils.getBook(this);
            if (!book.equals("")){
                Book cc=JSON.parseObject(book, com.fenvenex.xxyysngt.book.Book.class);
                if (cc!=null){
                    // Old users get the book's body text as the subtitle, and the row appears only
                    // if body is non-null. Other users get name, grade and semester separated by
                    // spaces, and the row needs a non-null grade.
                    if (myuser.m_olduser){
                        if (cc.getBody()!=null){
                            UserCenterItem p=new UserCenterItem();
                            p.setTitle("更换课本");
                            p.setTitle2(cc.getBody());
                            p.setClassname("com.fenvenex.xxyysngt.book.BookDetailActivity");
                            datas.add(p);
                        }
                    }else {
                        if (cc.getGrade()!=null) {
                            UserCenterItem p = new UserCenterItem();
                            p.setTitle("更换课本");
                            p.setTitle2(cc.getName() + " " + cc.getGrade() + " " + cc.getSemester());
                            p.setClassname("com.fenvenex.xxyysngt.book.BookDetailActivity");
                            datas.add(p);
                        }
                    }
                }
            }

            // Users whose check status is false get three extra rows: activation, orders and
            // relogin. List order here is display order.
            if (!myuser.m_checkstatus){
                UserCenterItem p=new UserCenterItem();
                p.setTitle("APP激活");
                p.setTitle2("");
                p.setClassname("com.fenvenex.xxyysngt.alipay.PayDemoActivity");
                datas.add(p);

                p=new UserCenterItem();
                p.setTitle("我的订单");
                p.setTitle2("");
                p.setClassname("com.fenvenex.xxyysngt.user.UserOrderActivity");
                datas.add(p);

                p=new UserCenterItem();
                p.setTitle("重新登录");
                p.setTitle2("");
                p.setClassname("com.fenvenex.xxyysngt.user.ReloginActivity");
                datas.add(p);
            }

            // These four rows are added for every user, after any book and activation rows.
            UserCenterItem p=new UserCenterItem();
            p.setTitle("用户服务协议");
            p.setTitle2("");
            p.setClassname("com.fenvenex.xxyysngt.user.UserXieyiActivity");
            datas.add(p);

            p=new UserCenterItem();
            p.setTitle("用户隐私政策");
            p.setTitle2("");
            p.setClassname("com.fenvenex.xxyysngt.user.UserYinsiActivity");
            datas.add(p);

            p=new UserCenterItem();
            p.setTitle("联系我们");
            p.setTitle2("");
            p.setClassname("com.fenvenex.xxyysngt.user.ContactUsActivity");
            datas.add(p);

            p=new UserCenterItem();
            p.setTitle("清除缓存");
            p.setTitle2("");
            p.setClassname("com.fenvenex.xxyysngt.set.ClearActivity");
            datas.add(p);

            // The download row has no class name, so its click falls through to the link branch
            // and opens the URL with ACTION_VIEW.
            if (!myuser.m_checkstatus){
                p=new UserCenterItem();
                p.setTitle("下载更新");
                p.setTitle2("");
                // The six-character nonce and the other parameters go to Transformfunc.Signal. Its
                // result is appended directly to the base URL.
                String nonce= Transformfunc.getNumSmallLetter(6);
                Map<String, String> params = new HashMap<>();
                params.put("innerversion", "10200900");
                params.put("appid", MyApplication.getInstance().getApplicationInfo().packageName);
                params.put("userid", String.valueOf(myuser.m_ID));
                params.put("appversion", String.valueOf(Transformfunc.getAppVersionCode(MyApplication.getInstance())));
                params.put("funcid", String.valueOf(99));
                params.put("nonce", nonce);
                // If signing throws, md5 stays empty and the link is just the bare base URL.
                String md5 = "";
                try {
                    md5 = Transformfunc.Signal(params, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                p.setLink("https://app.vendor.example/Ufiles/downloadmax"+md5);
                datas.add(p);
            }

            // This row gets neither a class name nor a link, so its click reaches the WeChat share
            // branch, which matches on the title text.
            if (!myuser.m_checkstatus) {
                p = new UserCenterItem();
                p.setTitle("推荐给朋友");
                p.setTitle2("");
                datas.add(p);
            }

            // Every title set above must match the strings that ListViewAdapter.getView compares
            // against. Otherwise the row falls back to the default icon and, with no class name or
            // link, does nothing on click.
            listViewAdapter=new ListViewAdapter(this,datas);
            listview.setAdapter(listViewAdapter);

            // Old users get their share list asynchronously through appShareHandler. Non-old users
            // with a false check status get one local entry. Non-old users with a true check
            // status get no adapter on listview2.
            if (myuser.m_olduser){
                AsyncHttpPost.getInstance(appShareHandler).app_share();
            }else if (!myuser.m_checkstatus){
                ArrayList<AppShare> datas2 = new ArrayList<>();
                AppShare p2=new AppShare();
                p2.setInfo(getString(R.string.app_name)+"App");
                // The empty photo is never read for non-old users, because ListViewAdapter2
                // decodes the QR file instead.
                p2.setPhoto("");

                try {
                    // ListViewAdapter2 decodes this same path, so the two path strings must stay
                    // identical.
                    String path=getApplicationContext().getFilesDir()+"/img_appqcode.jpg";
                    File file=new File(path);
                    // The QR code is encoded only when the file does not exist yet and is created
                    // here. Later visits reuse the file already on disk.
                    if(!file.exists()&&file.createNewFile()){
                        // Encodes a 300-pixel black QR code for the share link, with the launcher
                        // icon drawn as its logo.
                        Bitmap qcode= QRCodeEncoder.syncEncodeQRCode("https://app.vendor.example/Ufiles/wxlink?appid=com.fenvenex.xxyysngt&source=com.fenvenex.xxyysngt", 300, Color.BLACK, BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher));
                        FileOutputStream fos = new FileOutputStream(file);
                        // JPEG at quality 100; the stream is flushed and closed only on the
                        // success path, and an IOException is just logged.
                        qcode.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                datas2.add(p2);
                ListViewAdapter2 listViewAdapter2=new ListViewAdapter2(this,datas2);
                listview2.setAdapter(listViewAdapter2);
            }
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        logout_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming calls AppExit; cancelling only dismisses the dialog.
                BaseDialog.getDialog(UserCenterActivity.this,
                        "退出App", "确定要退出吗",
                        null, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MyApplication.getInstance().AppExit();
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        useroff_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog.getDialog(UserCenterActivity.this,
                        "注销账号", "将删除用户所有信息及学习激活记录等，并退出应用，确定要注销账号吗",
                        null, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Old users delete through the server with the unionid, and the
                                // outcome arrives in userOffHandler. Everyone else has all shared
                                // preferences cleared locally, then the app exits.
                                if (myuser.m_olduser) {
                                    AsyncHttpPost.getInstance(userOffHandler).user_off(userInfo.getUnionid());
                                } else {
                                    SharedUtils.clearAll(UserCenterActivity.this);
                                    // This Handler binds to the thread handling the click, which
                                    // is the main thread. AppExit therefore runs there about 1000
                                    // ms after the data is cleared.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyApplication.getInstance().AppExit();
                                        }
                                    }, 1000);
                                }
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Bound to the main looper so the list can be updated from replies to app_share().
     */
    Handler appShareHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg!=null){
                switch (msg.what){
                    // Code 38 carries an ArrayList of AppShare in msg.obj; the cast is unchecked.
                    case 38:
                        ArrayList<AppShare> datas=(ArrayList<AppShare>) msg.obj;
                        // A null or empty list leaves listview2 as it was and caches nothing. A
                        // non-empty list is stored as JSON through putAppShares, then shown.
                        if (datas!=null&&datas.size()>0){
                            SharedUtils.putAppShares(UserCenterActivity.this,JSON.toJSONString(datas));
                            ListViewAdapter2 listViewAdapter2=new ListViewAdapter2(UserCenterActivity.this,datas);
                            listview2.setAdapter(listViewAdapter2);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Receives the reply to user_off() on the main looper. Code 39 means success, -39 means
     * failure, and any other code is ignored.
     */
    Handler userOffHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg!=null){
                if (msg.what==39){
                    // Stored user, book and ads values are overwritten with empty strings rather
                    // than removed. initData later treats an empty user string as logged out.
                    SharedUtils.putUser(UserCenterActivity.this,"");
                    SharedUtils.putUserId(UserCenterActivity.this,"");
                    SharedUtils.putBookStatus(UserCenterActivity.this,"");
                    SharedUtils.putBook(UserCenterActivity.this,"");
                    SharedUtils.putUserId(UserCenterActivity.this,"");
                    SharedUtils.putBookId(UserCenterActivity.this,"");
                    SharedUtils.putAppAds(UserCenterActivity.this,"");
                    // All activities are finished before LoginActivity starts, so the login screen
                    // becomes the only open screen.
                    MyApplication.getInstance().finishAllActivity();
                    startActivity(new Intent(UserCenterActivity.this,LoginActivity.class));
                    ToastMaker.showShortToast("已注销账户，需重新授权登录，创建新用户！");
                } else if (msg.what==-39){
                    ToastMaker.showShortToast("注销账户失败！");
                }
            }
        }
    };

    /**
     * Renders UserCenterItem rows and routes clicks by class name, then link, then title.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<UserCenterItem> {

        public ListViewAdapter(Context context, ArrayList<UserCenterItem> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no other stable key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag holder;
            // View-holder reuse: a new row is inflated and tagged only when no recycled view is
            // given. Otherwise the tagged holder is read back.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.userceter_list_item, parent, false);

                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                ImageView imageView=(ImageView) convertView.findViewById(R.id.icon_iv);
                holder = new TextViewTag( textView,textView2,textView3,imageView);
                convertView.setTag(holder);

            } else {
                holder = (TextViewTag) convertView.getTag();
            }

            final UserCenterItem userCenterItem=datas.get(position);

            holder.textView.setText(userCenterItem.getTitle());

            holder.textView2.setText(userCenterItem.getTitle2());
            // The third line shows only when title3 is non-null. No item built in initData sets
            // title3, so it stays hidden for those rows.
            if (userCenterItem.getTitle3()!=null){
                holder.textView3.setText(userCenterItem.getTitle3());
                holder.textView3.setVisibility(View.VISIBLE);
            }else {
                holder.textView3.setVisibility(View.GONE);
            }

            // The icon is chosen by title text. The agreement and privacy rows match with
            // contains, the others with exact equality. Unmatched titles, such as the recommend
            // row, get user_app.
            if (userCenterItem.getTitle().equals("APP激活")) {
                holder.imageView.setImageResource(R.mipmap.user_active);
            } else if (userCenterItem.getTitle().equals("更换课本")){
                holder.imageView.setImageResource(R.mipmap.user_kb);
            } else if (userCenterItem.getTitle().equals("清除缓存")){
                holder.imageView.setImageResource(R.mipmap.user_clear);
            } else if (userCenterItem.getTitle().equals("下载更新")) {
                holder.imageView.setImageResource(R.mipmap.user_update);
            } else if (userCenterItem.getTitle().equals("我的订单")) {
                holder.imageView.setImageResource(R.mipmap.user_order);
            } else if (userCenterItem.getTitle().equals("联系我们")) {
                holder.imageView.setImageResource(R.mipmap.user_lianxi);
            } else if (userCenterItem.getTitle().equals("重新登录")) {
                holder.imageView.setImageResource(R.mipmap.user_zh);
            } else if (userCenterItem.getTitle().contains("用户服务协议")){
                holder.imageView.setImageResource(R.mipmap.user_xieyi);
            } else if (userCenterItem.getTitle().contains("用户隐私政策")){
                holder.imageView.setImageResource(R.mipmap.user_yinsi);
            } else {
                holder.imageView.setImageResource(R.mipmap.user_app);
            }

            // The listener is set again on every bind, so a recycled row's click always uses the
            // item now at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A non-empty class name wins over a link. Class.forName resolves the
                        // target activity, and an unknown name is only logged.
                        if (userCenterItem.getClassname()!=null&&!userCenterItem.getClassname().equals("")){
                            Class clazz = Class.forName(userCenterItem.getClassname());
                            startActivity(new Intent(UserCenterActivity.this, clazz));
                        } else if (userCenterItem.getLink()!=null&&!userCenterItem.getLink().equals("")){
                            Uri uri = Uri.parse(userCenterItem.getLink());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else if (userCenterItem.getTitle().equals("推荐给朋友")){
                            // Creates the WeChat API object with the app id from DataSave and
                            // registers that id before sending.
                            final IWXAPI api=WXAPIFactory.createWXAPI(UserCenterActivity.this, DataSave.wx_app_id,true);
                            api.registerApp(DataSave.wx_app_id);
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = "https://mp.weixin.qq.com/s/nuIMzmz0etJLCYhQOjK8mg";
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = "推荐下载 ";
                            msg.description = "推荐下载" + getString(R.string.app_name) + "App";
                            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            // The launcher icon is scaled to 96 by 96 pixels for the message
                            // thumbnail. bmpToByteArray then recycles the scaled copy.
                            Bitmap bitmap = Bitmap.createScaledBitmap(thumb, 96, 96, true);
                            msg.thumbData = bmpToByteArray(bitmap, true);
                            // A fresh state string, "Share" plus eight random characters, is
                            // written onto the shared user object before the request is sent.
                            myuser.m_WXstate="Share"+ Transformfunc.getNumSmallLetter(8);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            // WXSceneSession sends the web page to a chat rather than to the
                            // moments feed or favorites.
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            req.message = msg;
                            api.sendReq(req);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }

        /**
         * PNG is lossless, so the quality of 100 has no effect. The bytes are already in the
         * stream before the bitmap is recycled, so recycling does not change the result. A failure
         * on close is logged, and the bytes are still returned.
         */
        private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bmp.recycle();
            }

            byte[] result = output.toByteArray();
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private String buildTransaction(final String type) {
            // Gives the type plus the current milliseconds, for example "webpage" followed by the
            // epoch-millisecond count. A null type gives the milliseconds alone.
            return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
        }
    }

    /**
     * Renders AppShare entries, with the picture source chosen by the old-user flag.
     */
    private class ListViewAdapter2 extends SimpleBaseAdapter<AppShare> {

        public ListViewAdapter2(Context context, ArrayList<AppShare> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag2 holder;
            if (convertView == null) {
                // Uses the same view-holder reuse as ListViewAdapter, with a separate row layout.
                convertView = layoutInflater.inflate(R.layout.userceter_list_item2, parent, false);

                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                TextView textView3 = (TextView) convertView.findViewById(R.id.tv3);
                ImageView imageView=(ImageView) convertView.findViewById(R.id.icon_iv);
                holder = new TextViewTag2( textView,textView2,textView3,imageView);
                convertView.setTag(holder);

            } else {
                holder = (TextViewTag2) convertView.getTag();
            }

            AppShare appShare=datas.get(position);

            holder.textView.setText(appShare.getInfo());

            // Old users load the entry's photo URL through xUtils with imageOptions2. Everyone
            // else gets the QR file decoded from disk on every bind, and a missing or undecodable
            // file yields null, which leaves the image view empty.
            if (myuser.m_olduser) {
                x.image().bind(holder.imageView, appShare.getPhoto(), imageOptions2, null);
            } else {
                String path = getApplicationContext().getFilesDir() + "/img_appqcode.jpg";
                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            }

            return convertView;
        }
    }

    /**
     * Holds the views of one menu row so recycled rows skip findViewById; it is stored as the row
     * view's tag.
     */
    public static class TextViewTag {

        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public ImageView imageView;

        public TextViewTag(TextView textView, TextView textView2, TextView textView3, ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 =textView3;
            this.imageView=imageView;
        }
    }

    /**
     * Holds the views of one share row for ListViewAdapter2, stored as that row's tag.
     */
    public static class TextViewTag2 {

        public TextView textView;
        public TextView textView2;
        public TextView textView3;
        public ImageView imageView;

        public TextViewTag2(TextView textView, TextView textView2, TextView textView3, ImageView imageView) {
            this.textView = textView;
            this.textView2 = textView2;
            this.textView3 =textView3;
            this.imageView=imageView;
        }
    }

    @Override
    protected void initImmersionBar() {
        // Treats the toolbar as the title bar so it sits below the status bar. keyboardEnable lets
        // the layout adjust when the soft keyboard opens.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }
}
