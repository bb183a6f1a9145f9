/*
 * Shows the units of the current book as an image grid for the song feature and locks every unit
 * but the first unless the book is marked bought or the user is in check status. onCreate builds
 * the shared image options, then requests the unit list in one of two ways, chosen by
 * myuser.m_olduser. The reply reaches unitsHandler either as a ready list of Unit objects (code 2)
 * or as a JSONArray of positional rows (code 148), and both paths install a GridImgAdapter.
 * Tapping an unlocked cell opens SongsListActivity with the unit's book id, id and name, and a
 * locked cell opens PayDemoActivity. The lock test is repeated in getView and in the click
 * handler, so the padlock shown and the action taken agree.
 */
package com.fenvenex.xxyysngt.song;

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
public class UnitSongActivity extends BaseActivity {
    private final NewUserInfo myuser = MyApplication.m_User;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.gridView)
    GridView gridView;

    /**
     * Built in onCreate before any request is sent, and used by every grid cell's image load.
     */
    ImageOptions imageOptions;

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // If the last unit is named "Review", only that one trailing unit is dropped: [U1,
                // U2, Review] becomes [U1, U2]. An empty list sets no adapter.
                if (msg.what == 2) {
                    ArrayList<Unit> listdatas = (ArrayList<Unit>) msg.obj;
                    if (listdatas.size() > 0) {
                        if (listdatas.get(listdatas.size() - 1).getName().equals("Review")) {
                            listdatas.remove(listdatas.size() - 1);
                        }
                        gridView.setAdapter(new GridImgAdapter(UnitSongActivity.this.getBaseContext(), listdatas));
                    }
                } else if (msg.what == 148) {
                    // Each row is read by position: 0 id, 1 name, 2 English name, 3 Chinese name,
                    // 4 skipped, 5 photo file, 6 photo URL, 7 word total.
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    ArrayList<Unit> datalists = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Unit unit = new Unit();
                        JSONArray obj = jsonArray.optJSONArray(i);
                        int id = obj.optInt(0, 0);
                        String name = obj.optString(1, "");
                        String name_en = obj.optString(2, "");
                        String name_zh = obj.optString(3, "");
                        obj.optInt(4, 0);
                        String photo = obj.optString(5, "");
                        String photourl = obj.optString(6, "");
                        int word_total = obj.optInt(7, 0);

                        // book_id comes from m_CurBookid rather than the row, so it is always the
                        // string form of an int, which SongsListActivity later parses with
                        // Integer.parseInt.
                        unit.setId(String.valueOf(id));
                        unit.setBook_id(String.valueOf(myuser.m_CurBookid));
                        unit.setName(name);
                        unit.setName_zh(name_zh);
                        unit.setPhoto(photo);
                        unit.photourl = photourl;
                        // The sort order is simply the row's index in the reply, 0, 1, 2 and so
                        // on.
                        unit.setSort_order(String.valueOf(i));
                        unit.setWord_total(String.valueOf(word_total));
                        datalists.add(unit);
                    }

                    if (datalists.size() > 0) {
                        gridView.setAdapter(new GridImgAdapter(UnitSongActivity.this.getBaseContext(), datalists));
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Images are 120dp square with 5dp rounded corners, and the launcher icon shows while
        // loading and on failure.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();

        title_tv.setText("边学边唱");

        if (myuser.m_olduser) {
            // The old-user path takes the user and book ids from SharedUtils; the other passes the
            // current book id and a fixed 1.
            AsyncHttpPost.getInstance(unitsHandler).units(SharedUtils.getUserId(this), SharedUtils.getDataBookId(this));
        } else {
            AsyncHttpPost.getInstance(unitsHandler).videounit(String.valueOf(myuser.m_CurBookid), 1);
        }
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

    private class GridImgAdapter extends SimpleBaseAdapter<Unit> {

        public GridImgAdapter(Context context, ArrayList<Unit> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextViewTag tag;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.unit_grid_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout ll_lock = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                tag = new TextViewTag(tv, tv2, imageView, ll_lock);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }
            final Unit thisunit = datas.get(position);

            // Old users load the photo file name from a fixed upload path; others go through the
            // application's proxy, with the photo URL and "&filename=" plus the file name joined
            // before proxying.
            if(myuser.m_olduser){
                x.image().bind(tag.imageView, "http://media.example/upload/unit/" + thisunit.getPhoto(), imageOptions, new CustomBitmapLoadCallBack());
            }else{
                String photourl = MyApplication.getProxy().getProxyUrl(thisunit.photourl + "&filename=" + thisunit.getPhoto());
                x.image().bind(tag.imageView,photourl, imageOptions, new CustomBitmapLoadCallBack());
            }

            // Only textView2 is used, to show the unit name; the first text view is hidden on
            // every bind.
            tag.textView.setVisibility(View.GONE);

            tag.textView2.setText(thisunit.getName());

            // only the first unit is free unless the book is bought or the account is in check mode
            if (SharedUtils.getBookStatus(UnitSongActivity.this).equals("1") || position == 0 || myuser.m_checkstatus) {
                // Visibility is set in both branches because recycled cells keep the lock state of
                // the unit they last showed.
                tag.linearLayout.setVisibility(View.GONE);
            } else {
                tag.linearLayout.setVisibility(View.VISIBLE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time, so a change to the bought flag after the cell was
                    // drawn affects where a tap leads.
                    if (SharedUtils.getBookStatus(UnitSongActivity.this).equals("1") || position == 0 || myuser.m_checkstatus) {
                        Intent intent = new Intent(getApplicationContext(), SongsListActivity.class);
                        // All three extras are strings; SongsListActivity reads them with
                        // getStringExtra.
                        intent.putExtra("book_id", thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name", thisunit.getName());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        UnitSongActivity.this.startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Holds the views of one grid cell in its tag so getView looks them up only once per inflated
     * cell.
     */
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
     * Every method is empty, so loading progress and errors change nothing on screen beyond the
     * loading and failure drawables set in imageOptions.
     */
    public static class CustomBitmapLoadCallBack implements Callback.ProgressCallback<Drawable> {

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
