/*
 * Shows the current book's units as a grid of picture tiles and sends each tap either to that
 * unit's word list or to the purchase screen. onCreate builds the image options, then sends one of
 * two unit requests depending on m_olduser. The reply comes back on unitsHandler, which turns it
 * into Unit objects and installs a GridImgAdapter. The adapter reads the same flag to choose how
 * each image address is formed, and calls open() both when drawing the lock overlay and when
 * handling a click.
 */
package com.fenvenex.xxyysngt.word;

import android.content.Context;
import android.content.Intent;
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
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.lesson.Unit;
import com.fenvenex.xxyysngt.util.SharedUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_unit_sentence)
public class UnitActivity extends BaseActivity {
    /**
     * Application-wide user object taken at construction; its m_olduser, m_CurBookid and
     * m_checkstatus steer the request, the book id put on each unit and the lock rule.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.gridView)
    GridView gridView;

    /**
     * Built in onCreate before any request goes out, so it is set by the time a reply installs the
     * adapter that uses it for every tile.
     */
    ImageOptions imageOptions;

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Bound to the main looper, so replies posted from any thread are handled on the UI thread,
     * where the grid may be touched.
     */
    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 2 carries ready-made Unit objects; the last is dropped when its name is exactly
            // "Review", so a list of three ending in Review shows two tiles.
            if (msg.what == 2) {
                ArrayList<Unit> listdatas = (ArrayList<Unit>) msg.obj;
                // An empty reply installs nothing, so the grid keeps whatever adapter it had.
                if (listdatas.size() > 0) {
                    if (listdatas.get(listdatas.size() - 1).getName().equals("Review")) {
                        listdatas.remove(listdatas.size() - 1);
                    }
                    gridView.setAdapter(new GridImgAdapter(getBaseContext(), listdatas));
                }
            } else if (msg.what == 130) {
                // Code 130 carries positional rows: index 0 is the numeric id, 1 the name, 3
                // name_zh, 5 the photo and 6 photourl. The book id comes from the user, not the
                // row, and the sort order is the row's place in the reply, so a row [7, "Unit 1",
                // ...] first in the array gives id "7" and sort order "0".
                JSONArray jsonArray = (JSONArray) msg.obj;
                ArrayList<Unit> datalists = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Unit unit = new Unit();
                    JSONArray obj = jsonArray.optJSONArray(i);
                    unit.setId(String.valueOf(obj.optInt(0, 0)));
                    unit.setBook_id(String.valueOf(myuser.m_CurBookid));
                    unit.setName(obj.optString(1, ""));
                    unit.setName_zh(obj.optString(3, ""));
                    unit.setPhoto(obj.optString(5, ""));
                    unit.photourl = obj.optString(6, "");
                    unit.setSort_order(String.valueOf(i));
                    datalists.add(unit);
                }
                if (datalists.size() > 0) {
                    gridView.setAdapter(new GridImgAdapter(getBaseContext(), datalists));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
        title_tv.setText("单词趣背");
        // Old users ask by stored user id and stored data book id, others by the in-memory current
        // book id; both requests report to the same handler.
        if (myuser.m_olduser) {
            AsyncHttpPost.getInstance(unitsHandler).units(SharedUtils.getUserId(this), SharedUtils.getDataBookId(this));
        } else {
            AsyncHttpPost.getInstance(unitsHandler).wordunit(String.valueOf(myuser.m_CurBookid));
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

    /** Only the first unit is free unless the book is bought or the account is in check mode. */
    private boolean open(int position) {
        // Read again on every call, so a status saved as "1" after drawing unlocks the tile on the
        // next tap, though its overlay shows until the view is redrawn.
        return SharedUtils.getBookStatus(this).equals("1") || position == 0 || myuser.m_checkstatus;
    }

    private class GridImgAdapter extends SimpleBaseAdapter<Unit> {

        public GridImgAdapter(Context context, ArrayList<Unit> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are, so every child below, including the lock
            // visibility and the click listener, must be set on each call.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.unit_grid_item, parent, false);
            }
            final Unit thisunit = datas.get(position);
            ImageView imageView = convertView.findViewById(R.id.iv);
            // Old users load the photo name from a fixed media path; others pass photourl plus the
            // photo name as a filename parameter through the application's proxy.
            if (myuser.m_olduser) {
                x.image().bind(imageView, "http://media.example/upload/unit/" + thisunit.getPhoto(), imageOptions, null);
            } else {
                x.image().bind(imageView, MyApplication.getProxy().getProxyUrl(thisunit.photourl + "&filename=" + thisunit.getPhoto()), imageOptions, null);
            }
            ((TextView) convertView.findViewById(R.id.tv2)).setText(thisunit.getName());
            convertView.findViewById(R.id.lock_ll).setVisibility(open(position) ? View.GONE : View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open tiles pass book id, unit id and unit name to the word list; locked ones
                    // open the purchase screen.
                    if (open(position)) {
                        Intent intent = new Intent(getApplicationContext(), WordListActivity.class);
                        intent.putExtra("book_id", thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name", thisunit.getName());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(getApplicationContext(), PayDemoActivity.class));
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
}
