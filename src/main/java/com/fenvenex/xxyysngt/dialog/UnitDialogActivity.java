/*
 * Shows the units of the current book as an image grid and opens a unit's dialog list, or the
 * payment screen when the unit is locked. onCreate builds one ImageOptions for all cells and sets
 * the title. It then requests the unit list, choosing the request by the user's m_olduser flag.
 * unitsHandler turns either reply shape into an ArrayList of Unit and binds GridImgAdapter. Each
 * cell loads the unit picture, shows the name and shows or hides a lock overlay. getView and the
 * click handler test the same unlock condition, so a tap matches what the overlay shows.
 */
package com.fenvenex.xxyysngt.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.lesson.Unit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_unit_sentence)
public class UnitDialogActivity extends BaseActivity{
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;

    @ViewInject(R.id.title_tv)
    TextView title_tv;

    @ViewInject(R.id.gridView)
    GridView gridView;

    /**
     * Shared by every cell; it is built in onCreate before the request is sent, so it exists
     * before any adapter binds.
     */
    ImageOptions imageOptions;

    private final NewUserInfo myuser = MyApplication.m_User;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Images are decoded at 120dp square, cropped to fill, with 5dp corners, and the launcher
        // icon shows while loading and on failure.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();

        title_tv.setText("视频对话");

        // Both requests answer through unitsHandler, which tells the reply shapes apart by
        // msg.what.
        if (myuser.m_olduser)
            AsyncHttpPost.getInstance(unitsHandler).units(SharedUtils.getUserId(this), SharedUtils.getDataBookId(this));
        else{
            AsyncHttpPost.getInstance(unitsHandler).videounit(""+myuser.m_CurBookid,0);
        }
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void setListener() {
        super.setListener();
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Bound to the main looper, so it can set the grid adapter directly.
     */
    Handler unitsHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg == null){
                return;
            }
            switch (msg.what){
                // The reply is a ready list; only the last unit is checked, and it is dropped when
                // its name is exactly "Review", e.g. [U1, U2, Review] becomes [U1, U2].
                case 2:{
                    ArrayList<Unit> mlist = ( ArrayList<Unit>)msg.obj;
                    if (mlist.size() > 0){
                        if (mlist.get(mlist.size()-1).getName().equals("Review")){
                            mlist.remove(mlist.size()-1);
                        }
                        gridView.setAdapter(new GridImgAdapter(getBaseContext(), mlist));
                    }
                    break;
                }
                // Each element of docs is a positional array: 0 id, 1 name, 3 Chinese name, 5
                // photo filename, 6 photo URL, 7 count; absent slots fall back to 0 or "".
                case 148:{
                    JSONArray docs = (JSONArray )msg.obj;
                    ArrayList<Unit> mlist = new ArrayList<Unit>();
                    Unit unit;
                    for(int i = 0;i <docs.length();i++){
                        unit = new Unit();

                        JSONArray data = docs.optJSONArray(i);
                        int id = data.optInt(0,0);
                        String name = data.optString(1,"");
                        String name_en = data.optString(2,"");
                        String name_zh = data.optString(3,"");
                        int   word_total = data.optInt(4,0);
                        String photo = data.optString(5,"");
                        String photourl = data.optString(6,"");
                        int   mycount = data.optInt(7,0);

                        unit.setId(""+id);
                        // Book id comes from the same m_CurBookid that was requested.
                        unit.setBook_id(""+myuser.m_CurBookid);
                        unit.setName(name);
                        unit.setName_zh(name_zh);
                        unit.setPhoto(photo);
                        unit.photourl = photourl;
                        // Sort order is the row's position in the reply, starting at "0".
                        unit.setSort_order(String.valueOf(i));
                        // The word total stored on the unit is the count at index 7.
                        unit.setWord_total(""+mycount);
                        mlist.add(unit);
                    }

                    // An empty reply leaves the grid without an adapter and shows nothing else.
                    if (mlist.size() > 0){
                        gridView.setAdapter(new GridImgAdapter(getBaseContext(), mlist));
                    }
                    break;
                }
            }
        }
    };

    private class GridImgAdapter extends SimpleBaseAdapter<Unit> {

        public GridImgAdapter(Context context, ArrayList<Unit> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag tag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.unit_grid_item, parent, false);

                ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                tag = new TextViewTag(tv , tv2, iv, lock_ll);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag)convertView.getTag();
            }

            // The unit is captured as final so the click listener below opens this cell's unit.
            final Unit thisunit = this.datas.get(position);

            // Users flagged m_olduser load from a fixed host plus the photo filename; the others
            // append "&filename=" and the filename to the unit's photourl and load it through the
            // application proxy.
            if (myuser.m_olduser)
                x.image().bind(tag.imageView, "http://images.example/upload/unit/"+thisunit.getPhoto(), imageOptions, new CustomBitmapLoadCallBack());
            else{
                String imageurl = MyApplication.getProxy().getProxyUrl(thisunit.photourl+"&filename="+thisunit.getPhoto());
                x.image().bind(tag.imageView, imageurl, imageOptions, new CustomBitmapLoadCallBack());
            }
            // The first text view is always hidden; the unit name goes in the second.
            tag.textView.setVisibility(View.GONE);
            tag.textView2.setText(thisunit.getName());
            // A cell is unlocked when the stored book status is "1", when it is the first cell, or
            // when m_checkstatus is set; e.g. with status "0" and the flag false, position 0 shows
            // no lock and positions 1 and up show it.
            if (SharedUtils.getBookStatus(UnitDialogActivity.this).equals("1") || position <= 0 || myuser.m_checkstatus)
                tag.linearLayout.setVisibility(View.GONE);
            else
                tag.linearLayout.setVisibility(View.VISIBLE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the overlay's test so a cell without a lock opens its dialogs and a
                    // locked cell opens payment.
                    if (SharedUtils.getBookStatus(UnitDialogActivity.this).equals("1") || position <= 0 || myuser.m_checkstatus){
                        // These extras are what DialogListActivity reads in onCreate; its parser
                        // needs book_id to be a numeric string.
                        Intent intent = new Intent(getApplicationContext(), DialogListActivity.class);
                        intent.putExtra("book_id",thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name", thisunit.getName());
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * View holder stored in each cell's tag, caching the label views, the picture and the lock
     * overlay.
     */
    public static class TextViewTag {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;
        protected LinearLayout linearLayout;

        public TextViewTag(TextView tv,TextView tv2,ImageView img,LinearLayout lockll) {
            textView = tv;
            textView2 = tv2;
            imageView = img;
            linearLayout = lockll;
        }
    }

    /**
     * Every callback method is empty, so load progress, success and errors are ignored and the
     * ImageOptions drawables alone cover loading and failure.
     */
    public static class CustomBitmapLoadCallBack implements
            Callback.ProgressCallback<Drawable> {
        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
        }


        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
        }

        @Override
        public void onSuccess(Drawable result) {
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }
}
