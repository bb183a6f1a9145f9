/*
 * Shows the units of the current book as a grid of image tiles; an unlocked tile opens that unit's
 * test and a locked tile opens a payment screen. onCreate builds shared image options and sends
 * one of two unit requests, chosen by the user's old-user flag. The reply arrives on unitsHandler
 * on the main thread, either as Unit objects or as JSON rows turned into Unit objects, and is
 * bound to the grid through GridImgAdapter. The adapter builds each tile's image URL differently
 * for old and new users and decides for each position whether the tile is unlocked.
 */
package com.fenvenex.xxyysngt.test;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.lesson.Unit;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_unit_lesson)
public class UnitTestActivity extends BaseActivity {
    @ViewInject(R.id.gridView)
    GridView gridView;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.tbkt_in_rl)
    RelativeLayout tbkt_in_rl;
    @ViewInject(R.id.close_iv)
    ImageView close_iv;
    /**
     * Captured once from the application user; its old-user, current-book and check-status fields
     * drive the request, the image URLs and the unlocking.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * Built in onCreate before any request is sent, so it already exists when the adapter first
     * binds images.
     */
    ImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tiles are 120dp square with 5dp rounded corners and center cropping; the launcher icon
        // is shown while an image loads and when it fails.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();

        title_tv.setText("单元测验");

        // Old users are queried by the user ID and book ID kept in preferences, other users by the
        // in-memory current book ID; either reply fills the grid asynchronously.
        if (myuser.m_olduser) {
            AsyncHttpPost.getInstance(unitsHandler).units_(SharedUtils.getUserId(this),SharedUtils.getDataBookId(getBaseContext()));
        } else {
            AsyncHttpPost.getInstance(unitsHandler).testunits(String.valueOf(myuser.m_CurBookid));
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
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tbkt_in_rl.setVisibility(View.GONE);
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
     * Main-looper handler, so the grid and toast updates run on the UI thread.
     */
    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // 21: units already parsed into Unit objects
                if (msg.what == 21) {
                    ArrayList<Unit> datalist = (ArrayList<Unit>) msg.obj;
                    // An empty list leaves the grid without an adapter and shows no message,
                    // unlike the JSON branch.
                    if (datalist.size() > 0) {
                        // Only the last unit is checked: if it is named exactly "Review" it is
                        // dropped, so five units ending in Review give four tiles, while a Review
                        // unit elsewhere stays.
                        if (datalist.get(datalist.size() - 1).getName().equals("Review")) {
                            datalist.remove(datalist.size() - 1);
                        }

                        gridView.setAdapter(new GridImgAdapter(getBaseContext(), datalist));
                    }
                // 135: units as raw JSON rows
                } else if(msg.what == 135) {
                    JSONArray jsonarray = (JSONArray) msg.obj;
                    ArrayList<Unit> datalist = null;
                    if (jsonarray != null) {

                        datalist = new ArrayList<Unit>();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            Unit unit = new Unit();

                            // Columns are positional: index 1 becomes the unit id, 2 the name, 7
                            // the photo file name and 8 the photo URL base used for new users.
                            JSONArray itemarray = jsonarray.optJSONArray(i);
                            int refid= itemarray.optInt(0, -1);
                            int id= itemarray.optInt(1, 0);
                            String name= itemarray.optString(2, "");
                            String nytS= itemarray.optString(3, "");

                            String enS= itemarray.optString(4, "");
                            int knum= itemarray.optInt(5, 0);
                            String accur= itemarray.optString(6, "0.0%");

                            String photo= itemarray.optString(7, "0.0%");
                            String photourl= itemarray.optString(8, "0.0%");

                            // The book id comes from the in-memory current book rather than from
                            // the row, so every tile opens its test with that book.
                            unit.setBook_id(String.valueOf(myuser.m_CurBookid));
                            unit.setId(String.valueOf(id));
                            unit.setName(name);
                            unit.setPhoto(photo);
                            unit.photourl = photourl;

                            datalist.add(unit);
                        }
                        // A null array and an empty array both leave the grid without an adapter
                        // and show a toast; the two messages differ only in their number of dots.
                        if (datalist.size() > 0) {
                            gridView.setAdapter(new GridImgAdapter(getBaseContext(), datalist));
                        } else {
                            ToastMaker.showShortToast("数据整理中..");
                        }
                    } else {
                        ToastMaker.showShortToast("数据整理中...");
                    }
                }
            }
        }
    };

    public static class TextViewTag {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;
        protected LinearLayout linearLayout;

        public TextViewTag(TextView textView, TextView textView2, ImageView imageView, LinearLayout linearLayout) {
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
            this.linearLayout = linearLayout;

        }
    }

    /**
     * Declared as an inner class so it can read the activity's user and imageOptions and start
     * activities.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<Unit> {

        public GridImgAdapter(Context context, ArrayList<Unit> list) {
            super(context, list);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //当view为空时，则新建一个view
            TextViewTag tag = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.unit_grid_item, parent, false);
                ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                tag = new TextViewTag(tv, tv2, iv, lock_ll);
                convertView.setTag(tag);
            }

            tag = (TextViewTag) convertView.getTag();

            // thisunit and position are final because the click listener created below captures
            // them.
            final Unit thisunit = datas.get(position);

            // Old users load from a fixed upload path plus the photo name; other users take the
            // row's photo URL with the file name appended after "&filename=", pass it through the
            // application's proxy, and load the URL the proxy returns.
            if (myuser.m_olduser) {
                x.image().bind(tag.imageView, "http://xx.lessonhost.example/upload/unit/" + thisunit.getPhoto(), imageOptions, new CustomBitmapLoadCallBack());
            } else {
                String url = MyApplication.getProxy().getProxyUrl(thisunit.photourl + "&filename=" + thisunit.getPhoto());

                x.image().bind(tag.imageView, url, imageOptions, new CustomBitmapLoadCallBack());
            }

            tag.textView.setVisibility(View.GONE);
            tag.textView2.setText(thisunit.getName());

            // A tile is unlocked when the book status preference is "1", when it is the first
            // tile, or when the user's check status is set; with any other status and check status
            // unset, only position 0 is open and every later tile shows the lock overlay.
            if (SharedUtils.getBookStatus(UnitTestActivity.this).equals("1") || position == 0 || myuser.m_checkstatus) {
                tag.linearLayout.setVisibility(View.GONE);
            } else {
                tag.linearLayout.setVisibility(View.VISIBLE);
            }


            // A new listener is set on every bind, replacing the one left from the row's previous
            // position, so a recycled tile opens the right unit.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The unlock test is repeated at click time rather than read from the overlay,
                    // so the preference is read afresh; an unlocked tile passes book, unit id,
                    // name and position as a string to TestMainActivity.
                    if (SharedUtils.getBookStatus(UnitTestActivity.this).equals("1") || position == 0 || myuser.m_checkstatus) {
                        Intent intent = new Intent(getApplicationContext(), TestMainActivity.class);
                        intent.putExtra("book_id", thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name", thisunit.getName());
                        intent.putExtra("p_index", position + "");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(intent);
                    }
                }
            });


            return convertView;
        }
    }

    /**
     * Passed to every image bind as a progress callback; each method is empty, so loading and
     * failure show only through the placeholder drawables set in imageOptions.
     */
    public static class CustomBitmapLoadCallBack implements Callback.ProgressCallback<Drawable> {
        @Override
        public void onWaiting() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onLoading(long l, long l1, boolean b) {

        }

        @Override
        public void onSuccess(Drawable result) {
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onCancelled(Callback.CancelledException e) {

        }

        @Override
        public void onFinished() {

        }
    }
}
