/*
 * Shows the current book's units as an image grid for text reading and opens a unit's lesson list,
 * or the payment screen for locked units. onCreate prepares shared image options, then requests
 * the units through the old-user or new-user call. The main-thread handler receives either a ready
 * Unit list (code 2) or a JSON array of rows (code 133) that it maps to Unit objects before
 * installing GridImgAdapter. The old-user flag is checked again in the adapter to pick how each
 * picture URL is built and which lesson-list screen a tap opens. Only the first unit is open
 * unless the book status is "1" or the check status is set.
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
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 显示单元图片
 */
@ContentView(value = R.layout.activity_unit_sentence)
public class UnitKewen2Activity extends BaseActivity {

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

    ImageOptions imageOptions;
    private final NewUserInfo myuser =MyApplication.m_User;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One options object is shared by every grid cell. Images are decoded at 120dp square with
        // 5dp rounded corners and center-cropped. The launcher icon shows while loading and on
        // failure.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();

        title_tv.setText("课文朗读");

        // Old users query by stored user id and data book id; others query only by the current
        // book id held on the user object.
        if(myuser.m_olduser){
            AsyncHttpPost.getInstance(unitsHandler).units(SharedUtils.getUserId(this),SharedUtils.getDataBookId(this));
        }else{
            AsyncHttpPost.getInstance(unitsHandler).textunits(String.valueOf(myuser.m_CurBookid));
        }
    }

    Handler unitsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                if (msg.what == 2) {

                    ArrayList<Unit> unitArrayList=(ArrayList<Unit>)msg.obj;
                    if(unitArrayList.size()>0){
                        // Only the last unit is checked; when its name is exactly "Review" it is
                        // dropped, so five units ending in Review show four cells.
                        if(unitArrayList.get(unitArrayList.size()-1).getName().equals("Review")){
                            unitArrayList.remove(unitArrayList.size()-1);
                        }
                        GridImgAdapter adapter = new GridImgAdapter(getBaseContext(), unitArrayList);
                        gridView.setAdapter(adapter);
                    }
                }else if (msg.what == 133) {

                    JSONArray jsonarray= (JSONArray)msg.obj;
                    if(jsonarray!=null){
                        ArrayList<Unit> unitArrayList=new ArrayList<>();
                        // Row arrays are read by position: 0 id, 1 and 2 the two name parts, 3 the
                        // Chinese name, 5 the photo file name, 6 the photo base URL; missing
                        // entries become 0 or the empty string.
                        for(int s=0;s<jsonarray.length();s++){
                            Unit unit=new Unit();
                            JSONArray v_jsonarray =  jsonarray.optJSONArray(s);

                            int ID=v_jsonarray.optInt(0, 0);
                            String mEnglish=v_jsonarray.optString(1, "");
                            String mSuffix=v_jsonarray.optString(2, "");
                            String mMaterial=v_jsonarray.optString(3, "");
                            v_jsonarray.optInt(4,0);
                            String mLink=v_jsonarray.optString(5, "");
                            String photourl=v_jsonarray.optString(6,"");

                            // The book id comes from the user's current book, not from the row,
                            // and is what a tap later passes on.
                            unit.setBook_id(String.valueOf(myuser.m_CurBookid));
                            unit.setId(String.valueOf(ID));
                            // The display name joins the two parts with a space, so "Unit" and "1"
                            // give "Unit 1".
                            unit.setName(mEnglish+" "+mSuffix);
                            unit.setName_zh(mMaterial);
                            unit.setPhoto(mLink);
                            unit.photourl=photourl;

                            unitArrayList.add(unit);
                        }
                        if(unitArrayList.size()>0){
                            GridImgAdapter adapter = new GridImgAdapter(getBaseContext(), unitArrayList);
                            gridView.setAdapter(adapter);
                        }else{
                            // An empty array and a null array both leave the grid without an
                            // adapter and show a short toast; the two toasts differ only in their
                            // dot count.
                            ToastMaker.showShortToast("数据整理中...");
                        }

                    }
                    else{
                        ToastMaker.showShortToast("数据整理中....");
                    }

                }else {
                    // Any other message code shows the unit-data error toast.
                    ToastMaker.showShortToast("读取单元数据出错。");
                }
            }
        }
    };

    /**
     * Cell view holder kept as the cell's tag; the constructor takes the two text views, then the
     * image view, then the lock layout.
     */
    public static class TextViewTag {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;
        protected LinearLayout linearLayout;

        public TextViewTag(TextView textView, TextView textView2, ImageView imageView,LinearLayout _llost){
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
            this.linearLayout =_llost;
        }
    }

    /**
     * Every callback is empty, so load progress and failures have no effect beyond the loading and
     * failure drawables set in imageOptions.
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

    private class GridImgAdapter extends SimpleBaseAdapter<Unit> {
        public GridImgAdapter(Context context, ArrayList<Unit> messages) {
            super(context, messages);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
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
                tag = new TextViewTag(tv,tv2,iv,lock_ll);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }

            final Unit thisunit = datas.get(position);

            // Old users load from a fixed upload path plus the photo name. Others append the photo
            // name to the unit's photourl as a filename parameter, so "P" and "a.jpg" give
            // "P&filename=a.jpg". That string is then loaded through the URL the app's proxy
            // returns for it.
            if(myuser.m_olduser){

                x.image().bind(tag.imageView,
                        "http://xx.example/upload/unit/" +thisunit.getPhoto() , imageOptions, new CustomBitmapLoadCallBack());
            }
            else{
                String filepath=thisunit.photourl+"&filename="+thisunit.getPhoto();
                String proxyUrl = MyApplication.getProxy().getProxyUrl(filepath);
                x.image().bind(tag.imageView,
                        proxyUrl , imageOptions, new CustomBitmapLoadCallBack());
            }

            // The first text line is always hidden; only the unit name in the second line is
            // shown.
            tag.textView.setVisibility(View.GONE);

            tag.textView2.setText(thisunit.getName());
            // Only position 0 is always open; any later cell shows the lock overlay unless the
            // book status is "1" or check status is set, and GONE removes the overlay's space when
            // open.
            if(!SharedUtils.getBookStatus(UnitKewen2Activity.this).equals("1")&&position>0&&!myuser.m_checkstatus){
                tag.linearLayout.setVisibility(View.VISIBLE);
            }else{
                tag.linearLayout.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Inverse of the overlay rule, so a cell showing the lock always leads to the
                    // payment screen.
                    if(SharedUtils.getBookStatus(UnitKewen2Activity.this).equals("1")||position<=0||myuser.m_checkstatus){
                        Intent intent = null;
                        // The lesson-list screen is chosen by the same old-user flag that chose
                        // the request format, and it receives the unit's book id, id and display
                        // name.
                        if(myuser.m_olduser){
                            intent = new Intent(getApplicationContext(), KewenListActivity.class);
                        }else{
                            intent = new Intent(getApplicationContext(), KewenList4Activity.class);
                        }

                        intent.putExtra("book_id", thisunit.getBook_id());
                        intent.putExtra("unit_id", thisunit.getId());
                        intent.putExtra("unit_name",thisunit.getName());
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

    @Override
    protected void initImmersionBar() {

        //设置共同沉浸式样式
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void setListener(){
        super.setListener();

        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button hides the whole panel, not just itself.
                tbkt_in_rl.setVisibility(View.GONE);
            }
        });

        //点击左上角返回键
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnitKewen2Activity.this.finish();
            }
        });
    }

}
