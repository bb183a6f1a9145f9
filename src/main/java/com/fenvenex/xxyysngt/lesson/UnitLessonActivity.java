/*
 * Shows the units of the current book as a grid of picture cells, and opens either a unit's lesson
 * list or the payment screen when a cell is tapped. onCreate picks one of three unit requests by
 * whether the user is an old user and whether the stored book id is "2", and hands each request a
 * main-looper handler. The handlers turn the reply, either a ready list of Unit objects or a JSON
 * array of rows, into a list and install a new GridImgAdapter on the grid. The adapter decides per
 * cell whether to show a lock, and repeats the same test at click time to choose where the tap
 * goes.
 */
package com.fenvenex.xxyysngt.lesson;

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
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_unit_lesson)
public class UnitLessonActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.gridView)
    GridView gridView;
    @ViewInject(R.id.close_iv)
    ImageView close_iv;
    @ViewInject(R.id.tbkt_in_rl)
    RelativeLayout tbkt_in_rl;

    /**
     * Built once in onCreate and shared by every image bind in the adapter; adapters are only
     * created in the handlers, after the request sent at the end of onCreate, so it is set by
     * then.
     */
    ImageOptions imageOptions;

    /**
     * Read once when the activity object is created, so a later reassignment of
     * MyApplication.m_User is not seen by this field.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every cell image is requested at 120dp square with 5dp rounded corners, cropped to fill,
        // and shows the launcher icon while loading and after a failure.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))//图片大小
                .setRadius(DensityUtil.dip2px(5))//ImageView圆角半径
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)//加载中默认显示图片
                .setFailureDrawableId(R.mipmap.ic_launcher)//加载失败后默认显示图片
                .build();

        title_tv.setText("干货课堂");
        // Old users get one of two unit requests chosen by the stored book id: for "2" the reply
        // goes to unitsHandler2, for any other id to unitsHandler; other users request the units
        // of m_CurBookid, also answered on unitsHandler.
        if (myuser.m_olduser) {
            if (SharedUtils.getDataBookId(getBaseContext()).equals("2")) {
                AsyncHttpPost.getInstance(unitsHandler2).tongbu_units(SharedUtils.getUserId(this), SharedUtils.getDataBookId(getBaseContext()));
            } else {
                AsyncHttpPost.getInstance(unitsHandler).units_(SharedUtils.getUserId(this), SharedUtils.getDataBookId(getBaseContext()));
            }
        } else {
            AsyncHttpPost.getInstance(unitsHandler).gh_units(String.valueOf(myuser.m_CurBookid));
        }
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    private class GridImgAdapter extends SimpleBaseAdapter<Unit> {

        public GridImgAdapter(Context mContext, ArrayList<Unit> mDatas) {
            super(mContext, mDatas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag tag = null;
            // A fresh cell has its child views looked up once and cached in a tag, and a recycled
            // cell reads them back from that tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.unit_grid_item, parent, false);
                ImageView imageView = convertView.findViewById(R.id.iv);
                TextView hintView = convertView.findViewById(R.id.tv);
                TextView nameView = convertView.findViewById(R.id.tv2);
                LinearLayout linearLayoutLock = convertView.findViewById(R.id.lock_ll);
                tag = new TextViewTag(hintView, nameView, imageView, linearLayoutLock);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }
            final Unit thisunit = datas.get(position);

            String imgUrl = "";
            // Old users load from a fixed CDN folder plus the photo file name; other users append
            // the photo name as a filename parameter to the unit's photourl and load from the
            // address the application proxy returns for it.
            if (myuser.m_olduser) {
                imgUrl = "http://cdn.example/upload/unit/" + thisunit.getPhoto();
                x.image().bind(tag.imageView, imgUrl, imageOptions, new UnitLessonActivity.CustomBitmapLoadCallBack());
            } else {
                imgUrl = thisunit.photourl + "&filename=" + thisunit.getPhoto();
                String newurl = MyApplication.getProxy().getProxyUrl(imgUrl);
                x.image().bind(tag.imageView, newurl, imageOptions, new UnitLessonActivity.CustomBitmapLoadCallBack());
            }

            // The hint text is hidden on every cell, so only the image, the name and possibly the
            // lock show.
            tag.hintView.setVisibility(View.GONE);
            tag.nameView.setText(thisunit.getName());
            // A cell is unlocked when the stored book status is "1", when it is the first cell, or
            // when m_checkstatus is set; for example with a status other than "1" and
            // m_checkstatus false, position 0 shows no lock and position 3 shows it.
            if (SharedUtils.getBookStatus(UnitLessonActivity.this).equals("1") || position <= 0 || myuser.m_checkstatus) {
                tag.linearLayout.setVisibility(View.GONE);
            } else {
                tag.linearLayout.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind so a recycled cell opens the unit now at this
            // position; the unlock test is read again at tap time and must stay identical to the
            // one above so the lock icon matches where the tap leads.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //检查是否支付过
                    if (SharedUtils.getBookStatus(UnitLessonActivity.this).equals("1") || position <= 0 || myuser.m_checkstatus) {
                        Intent intent = new Intent(getApplicationContext(), LessonListActivity.class);
                        intent.putExtra("book_id", thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name", thisunit.getName());
                        // The position is sent as a string, not an int, under p_index.
                        intent.putExtra("p_index", "" + position);
                        startActivity(intent);
                    } else {
                        // A locked cell opens the payment screen without passing any unit data.
                        Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
                        startActivity(intent);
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

    @Override
    protected void setListener() {
        super.setListener();
        // Hides the tbkt_in_rl layout; nothing in this class shows it again.
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tbkt_in_rl.setVisibility(View.GONE);
            }
        });
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnitLessonActivity.this.finish();
            }
        });
    }

    /**
     * View holder for one grid cell; linearLayout is the lock overlay shown or hidden per
     * position.
     */
    public static class TextViewTag {
        protected TextView hintView;
        protected TextView nameView;
        protected ImageView imageView;
        protected LinearLayout linearLayout;

        public TextViewTag(TextView hintView, TextView nameView, ImageView imageView, LinearLayout linearLayout) {
            this.hintView = hintView;
            this.nameView = nameView;
            this.imageView = imageView;
            this.linearLayout = linearLayout;
        }
    }

    /**
     * Every callback has an empty body, so load progress and errors are ignored and the cell
     * relies on the loading and failure drawables set in imageOptions.
     */
    public static class CustomBitmapLoadCallBack implements org.xutils.common.Callback.ProgressCallback<Drawable> {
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
        public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }

    /**
     * Runs on the main looper so handleMessage can set the grid adapter directly; it receives both
     * the units_ and gh_units replies.
     */
    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Code 21 carries a ready list; when its last unit is named "Review" it is dropped
                // before display, e.g. [A, B, Review] becomes [A, B], while a "Review" elsewhere
                // stays. An empty list leaves the grid unchanged.
                if (msg.what == 21) {
                    ArrayList<Unit> paramName = (ArrayList<Unit>) msg.obj;
                    if (paramName.size() > 0) {
                        String name = paramName.get(paramName.size() - 1).getName();
                        if (name.equals("Review")) {
                            paramName.remove(paramName.size() - 1);
                        }
                        gridView.setAdapter(new GridImgAdapter(getBaseContext(), paramName));
                    }
                } else if (msg.what == 155) {
                    // Code 155 carries rows read by position: 0 id, 1 name, 3 name_zh, 5 photo, 6
                    // photourl, with 0 or "" for missing entries. The book id comes from
                    // m_CurBookid rather than the row, and the sort order is the row index; a null
                    // array shows nothing.
                    JSONArray paramName = (JSONArray) msg.obj;
                    if (paramName != null) {
                        ArrayList<Unit> arrayList = new ArrayList<Unit>();
                        for (int i = 0; i < paramName.length(); i++) {
                            Unit thisunit = new Unit();
                            JSONArray thismedia = paramName.optJSONArray(i);
                            int id = thismedia.optInt(0, 0);
                            String sv_name = thismedia.optString(1, "");
                            String sv_name_photo = thismedia.optString(2, "");
                            String sv_name_zh = thismedia.optString(3, "");
                            int uid = thismedia.optInt(4, 0);
                            String photo = thismedia.optString(5, "");
                            String photourl = thismedia.optString(6, "");
                            thisunit.setId(String.valueOf(id));
                            thisunit.setBook_id(String.valueOf(myuser.m_CurBookid));
                            thisunit.setName(sv_name);
                            thisunit.setName_zh(sv_name_zh);
                            thisunit.setPhoto(photo);
                            thisunit.photourl = photourl;
                            thisunit.setSort_order(String.valueOf(i));
                            arrayList.add(thisunit);
                        }
                        gridView.setAdapter(new GridImgAdapter(getBaseContext(), arrayList));
                    }
                } else {
                    // Any code other than 21 or 155 shows the error toast.
                    ToastMaker.showShortToast("获取单词单元信息出错！");
                }

            }
        }
    };

    /**
     * Receives the tongbu_units reply that onCreate requests for book id "2"; its list handling
     * matches the code 21 branch of unitsHandler, including dropping a trailing "Review" unit.
     */
    Handler unitsHandler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Only code 35 carries units. Other codes show the same error toast that
                // unitsHandler shows.
                if (msg.what == 35) {
                    ArrayList<Unit> paramName = (ArrayList<Unit>) msg.obj;
                    if (paramName.size() > 0) {
                        String name = paramName.get(paramName.size() - 1).getName();
                        if (name.equals("Review")) {
                            paramName.remove(paramName.size() - 1);
                        }
                        gridView.setAdapter(new GridImgAdapter(getBaseContext(), paramName));
                    }
                } else {
                    ToastMaker.showShortToast("获取单词单元信息出错！");
                }

            }
        }
    };
}
