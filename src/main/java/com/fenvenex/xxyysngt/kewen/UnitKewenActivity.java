/*
 * Shows the current book's units as a grid of pictures, as the entry point to text explanations.
 * onCreate builds one shared ImageOptions, sets the title and asks AsyncHttpPost for the unit
 * list, using one of two requests chosen by myuser.m_olduser. The reply comes back on unitsHandler
 * on the main thread, either as a ready Unit list or as a JSON array that is turned into Units,
 * and is placed into a GridImgAdapter. Each cell loads its picture through xUtils, shows or hides
 * a lock overlay from the book status and user flags, and on tap opens KwExplainListActivity for
 * that unit or PayDemoActivity when locked.
 */
package com.fenvenex.xxyysngt.kewen;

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
import com.fenvenex.xxyysngt.lesson.Unit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_unit_sentence)
public class UnitKewenActivity extends BaseActivity {



    @ViewInject(R.id.title_tv)   //相当于findViewById
    TextView title_tv;
    @ViewInject(R.id.gridView)
    GridView gridView;
    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.tbkt_in_rl)
    RelativeLayout tbkt_in_rl;
    /**
     * Tapping this image hides the tbkt_in_rl panel; nothing in this class shows it again.
     */
    @ViewInject(R.id.close_iv)
    ImageView close_iv;
    /**
     * Built once in onCreate and shared by every grid cell, so the adapter relies on onCreate
     * having run first.
     */
    ImageOptions imageOptions;
    /**
     * Holds whatever object MyApplication.m_User referred to when this activity was created; if
     * that static field is later reassigned, this activity keeps the old object.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageOptions.Builder builder = new ImageOptions.Builder();
        // Cells are decoded at 120 dp square with 5 dp rounded corners; dip2px scales by screen
        // density, so on a density of 2.0 this is 240 px.
        builder.setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120));
        builder.setRadius(DensityUtil.dip2px(5));
        builder.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // The launcher icon fills the cell both while loading and when loading fails.
        builder.setLoadingDrawableId(R.mipmap.ic_launcher);
        builder.setFailureDrawableId(R.mipmap.ic_launcher);
        imageOptions = builder.build();

        title_tv.setText("课文讲解");

        // The two request paths take different inputs: old users send the stored user id and book
        // id, other users send only the current book id. The handler accepts either reply shape.
        if(myuser.m_olduser){
            AsyncHttpPost.getInstance(unitsHandler).units(SharedUtils.getUserId(this),  SharedUtils.getDataBookId(UnitKewenActivity.this));
        }else
        {
            AsyncHttpPost.getInstance(unitsHandler).gh_units(String.valueOf(myuser.m_CurBookid));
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
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Bound to the main looper so the reply can set the grid adapter directly.
     */
    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message != null) {
                switch (message.what) {
                    // Code 2 carries an already built ArrayList<Unit>.
                    case 2:
                    {
                        ArrayList<Unit> unitlist = (ArrayList<Unit>) message.obj;
                        // An empty list leaves the grid as it was, with no adapter set.
                        if(unitlist.size()>0) {
                            Unit lastunit = unitlist.get(unitlist.size()-1);
                            // Only the last entry is checked, and only an exact "Review" name is
                            // removed; for example [U1, U2, Review] becomes [U1, U2], while a
                            // "Review" anywhere else stays.
                            if(lastunit.getName().equals("Review")){
                                unitlist.remove(unitlist.size()-1);
                            }
                            gridView.setAdapter(new GridImgAdapter(getBaseContext(), unitlist));
                        }
                    }
                    break;
                    case 155:
                    {
                        // Code 155 carries rows as positional arrays: 0 id, 1 name, 3 Chinese
                        // name, 5 photo file name, 6 photo URL; slots 2 and 4 are read and
                        // discarded. Missing slots become 0 or "".
                        JSONArray list = (JSONArray) message.obj;
                        if(list!= null){
                            ArrayList<Unit> unitlist = new ArrayList<Unit>();
                            for (int i = 0; i < list.length(); i++) {
                                Unit unit = new Unit();
                                JSONArray obj = list.optJSONArray(i);
                                int id = obj.optInt(0,0);
                                String  name = obj.optString(1,"");
                                obj.optString(2,"");
                                String  name_zh = obj.optString(3,"");
                                obj.optInt(4,0);
                                String photo= obj.optString(5,"");
                                String photourl= obj.optString(6,"");
                                unit.setId(String.valueOf(id));
                                // Rows carry no book id, so every unit is stamped with the user's
                                // current book id.
                                unit.setBook_id(String.valueOf(myuser.m_CurBookid));
                                unit.setName(name);
                                unit.setName_zh(name_zh);
                                unit.setPhoto(photo);
                                unit.photourl=photourl;
                                // Sort order is the row's position, so the third row gets "2".
                                unit.setSort_order(String.valueOf(i));
                                unitlist.add(unit);
                            }
                            // Unlike code 2, an empty array here still sets an adapter, which
                            // clears the grid.
                            gridView.setAdapter(new GridImgAdapter(getBaseContext(), unitlist));
                        }
                    }
                    break;
                    // Any other message code is treated as a failure and only shows a toast.
                    default:
                        ToastMaker.showShortToast("获取单词单元信息出错！");

                        break;
                }

            }
        }
    };


    /**
     * Binds one Unit per grid cell, using the list handed to it; item ids are simply positions.
     */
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
            TextViewTag textViewTag;
            // Views are inflated only for new cells and cached in a TextViewTag, so recycled cells
            // skip the findViewById lookups.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.unit_grid_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                TextView textView = (TextView) convertView.findViewById(R.id.tv);
                TextView textView2 = (TextView) convertView.findViewById(R.id.tv2);
                LinearLayout lock_ll = (LinearLayout) convertView.findViewById(R.id.lock_ll);
                textViewTag = new TextViewTag(textView, textView2, imageView, lock_ll);
                convertView.setTag(textViewTag);
            } else {
                textViewTag = (TextViewTag) convertView.getTag();
            }

            final Unit thisunit = datas.get(position);
            // Old users get a fixed base address plus the photo file name. Other users get
            // photourl + "&filename=" + photo routed through the app's proxy; for photourl
            // "u?id=7" and photo "a.jpg" the proxy is given "u?id=7&filename=a.jpg".
            if(myuser.m_olduser) {

                x.image().bind(textViewTag.imageView, "http://media.example/upload/unit/" + thisunit.getPhoto(), imageOptions, new CustomBitmapLoadCallBack());
            }
            else
            {
                String us = MyApplication.getProxy().getProxyUrl( thisunit.photourl+"&filename="+thisunit.getPhoto());
                x.image().bind(textViewTag.imageView,us, imageOptions, new CustomBitmapLoadCallBack());

            }
            // The first text view is always hidden; only the unit name in textView2 is shown.
            textViewTag.textView.setVisibility(View.GONE);
            textViewTag.textView2.setText(thisunit.getName());
            // Both branches set visibility, so a recycled cell never keeps the lock state of the
            // unit it showed before. Only position 0 is free when neither the book status nor
            // m_checkstatus unlocks everything.
            if (SharedUtils.getBookStatus(UnitKewenActivity.this).equals("1") || (position <= 0) || myuser.m_checkstatus ) { //vip和第一单元的lock图标隐藏
                textViewTag.linearLayout.setVisibility(View.GONE);
            } else {
                textViewTag.linearLayout.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unlock test is evaluated again at tap time, so a book status that
                    // changed after the cell was drawn decides where the tap goes.
                    if (SharedUtils.getBookStatus(UnitKewenActivity.this).equals("1") || (position <= 0) || myuser.m_checkstatus)  { //vip和第一单元可以点击
                        Intent intent = new Intent(getApplicationContext(), KwExplainListActivity.class);
                        intent.putExtra("book_id", thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name", thisunit.getName());
                        // The position is passed as a string, so the fourth cell sends "3".
                        intent.putExtra("p_index", "" + position);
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
     * Caches a cell's child views: the unused label, the name label, the picture and the lock
     * overlay.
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
     * Every callback is empty, so a finished or failed load changes nothing beyond the loading and
     * failure drawables set in imageOptions.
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


}
