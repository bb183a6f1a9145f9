/*
 * Shows the units of the current book as an image grid for sentence-pattern practice, and opens
 * the sentence list for the tapped unit. onCreate sends one of two requests depending on the
 * user's old-user flag, and replies come back on unitsHandler, which dispatches on msg.what. One
 * reply builds the grid directly from a JSON array. The other trims a Unit list and sends a second
 * request, whose reply lands in unitsHandler2. Both lists are kept in fields because the item
 * click reads them later. Units after the first stay locked behind the payment screen unless the
 * book status or the user's check flag unlocks them.
 */
package com.fenvenex.xxyysngt.sentence;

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
public class UnitSentenceActivity extends BaseActivity {
	
	@ViewInject(R.id.title_tv)
	TextView title_tv;
	@ViewInject(R.id.left_ll)
	LinearLayout left_ll;
	
	@ViewInject(R.id.gridView)
    GridView gridView;

    ImageOptions imageOptions;


    private ArrayList<Unit> unitArrayList;
    private ArrayList<Unit> unitArrayList2;
    /**
     * Read once when the activity is constructed, so if MyApplication.m_User is later assigned a
     * new object, this field still refers to the old one.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Shared by every grid cell: 120dp square, 5dp rounded corners, center-cropped, with the
        // launcher icon shown while loading and on failure.
        imageOptions = new ImageOptions.Builder()
                .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
                .setRadius(DensityUtil.dip2px(5))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();

        title_tv.setText("句型训练");
        // Both requests report back through unitsHandler; old users are queried by the stored data
        // book id, others by the current book id.
        if (myuser.m_olduser) {
            AsyncHttpPost.getInstance(unitsHandler).units(SharedUtils.getUserId(this), SharedUtils.getDataBookId(this));
        }else{
            AsyncHttpPost.getInstance(unitsHandler).patternunit(String.valueOf(myuser.m_CurBookid));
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
	
	Handler unitsHandler=new Handler(Looper.getMainLooper()){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// A reply of 2 carries a ready-made Unit list. After trimming, a second units
				// request keyed by the regular book id (not the data book id) goes to
				// unitsHandler2, so this path fills the grid only after both replies arrive.
				if (msg.what == 2) {
					unitArrayList=(ArrayList<Unit>) msg.obj;
					// 去掉末尾的复习单元
					if(!unitArrayList.isEmpty()){
						// The empty check above keeps get(size - 1) from throwing; only the last
						// element is checked, so at most one trailing Review entry is dropped.
						Unit unit2=unitArrayList.get(unitArrayList.size() - 1);
	                	if(unit2.getName().equals("Review")){
							unitArrayList.remove(unitArrayList.size() - 1);
	                	}
					}
                    AsyncHttpPost.getInstance(unitsHandler2).units2(SharedUtils.getUserId(UnitSentenceActivity.this), SharedUtils.getBookId(UnitSentenceActivity.this));
				}else if(msg.what == 163){
					JSONArray jsonArray = (JSONArray)msg.obj;
					unitArrayList2 = new ArrayList<>();
					for (int i=0;i<jsonArray.length();i++) {
						Unit unit=new Unit();
						JSONArray array = jsonArray.optJSONArray(i);
						int id = array.optInt(0,0);
						String name = array.optString(1,"");
						array.optString(2,"");
						String title= array.optString(3,"");
						array.optInt(4,0);
						String photo = array.optString(5,"");
						String photoUrl = array.optString(6,"");
						unit.setId(String.valueOf(id));
						// The book id comes from the user's current book, not from the row.
						unit.setBook_id(String.valueOf(myuser.m_CurBookid));
						unit.setName(name);
						unit.setName_zh(title);
						unit.setPhoto(photo);
						unit.photourl = photoUrl;
						// The sort order is the row index, e.g. the third row gets "2".
						unit.setSort_order(String.valueOf(i));
						unitArrayList2.add(unit);
					}
					
					// With no rows the adapter is never set, so the grid keeps whatever it showed
					// before.
					if(unitArrayList2.size()>0){
    		        	gridView.setAdapter(new GridImgAdapter(getBaseContext(), unitArrayList2));
                    }

				}
			}
		}
	};
	
	Handler unitsHandler2=new Handler(Looper.getMainLooper()){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// The grid shows unitArrayList, while unitArrayList2 is kept for the ids read on
				// click; nothing is shown unless both lists are non-empty.
				if (msg.what == 32) {
					unitArrayList2=(ArrayList<Unit>)msg.obj;
                    if(unitArrayList.size()>0 && unitArrayList2.size()>0){
                    	gridView.setAdapter(new GridImgAdapter(getBaseContext(), unitArrayList));
                    }
				}
			}
		}
	};
	
	/**
	 * Binds each Unit to a cell holding an image, a name and a lock overlay, reusing inflated
	 * cells through the TextViewTag stored as the view tag.
	 */
	private class GridImgAdapter extends SimpleBaseAdapter<Unit>
    {

		public GridImgAdapter(Context context, ArrayList<Unit> datas) {
			super(context, datas);
		} 

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextViewTag viewTag=null;
			if (convertView == null) {
				convertView=layoutInflater.inflate(R.layout.unit_grid_item, parent, false);
				ImageView iv=(ImageView) convertView.findViewById(R.id.iv);
				TextView tv=(TextView) convertView.findViewById(R.id.tv);
				TextView tv2=(TextView) convertView.findViewById(R.id.tv2);
				LinearLayout lock_ll=(LinearLayout) convertView.findViewById(R.id.lock_ll);
				viewTag=new TextViewTag(tv,tv2,iv,lock_ll);
				convertView.setTag(viewTag);
			} else {
				viewTag=(TextViewTag) convertView.getTag();
			}
			// datas is whichever list was passed in: unitArrayList on the old-user path,
			// unitArrayList2 on the other.
			final Unit thisunit=datas.get(position);

            // Old users load the photo by file name from a fixed upload path; others go through
            // the application proxy, given the unit's photo URL with the file name appended as a
            // filename query parameter.
            if(myuser.m_olduser){
                x.image().bind(viewTag.imageView, "http://media.example/upload/unit/"+thisunit.getPhoto(), imageOptions, new CustomBitmapLoadCallBack());
            }else{
                String url = MyApplication.getProxy().getProxyUrl(thisunit.photourl+"&filename="+thisunit.getPhoto());
                x.image().bind(viewTag.imageView, url, imageOptions, new CustomBitmapLoadCallBack());
            }
			// The first text view is always hidden; only the name line is shown.
			viewTag.textView.setVisibility(View.GONE);
			viewTag.textView2.setText(thisunit.getName());

			// Lock rule: position 0 is always open, and any later unit is locked unless the book
			// status is "1" or the user's check flag is set. The click handler repeats the same
			// test, so the overlay and the destination agree.
			if(!SharedUtils.getBookStatus(UnitSentenceActivity.this).equals("1")&&position>0&&!myuser.m_checkstatus){
				viewTag.linearLayout.setVisibility(View.VISIBLE);
			}else{
				viewTag.linearLayout.setVisibility(View.GONE);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					if(!SharedUtils.getBookStatus(UnitSentenceActivity.this).equals("1")&&position>0&&!myuser.m_checkstatus){
						Intent intent = new Intent(getApplicationContext(), PayDemoActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getApplicationContext(), SentenceListActivity.class);
						// On this path the ids are taken from unitArrayList2 at the displayed
						// position, so the two replies must list units in the same order and the
						// second list must be at least as long as the shown one.
						if(myuser.m_olduser) {
							intent.putExtra("book_id", unitArrayList2.get(position).getBook_id());
							intent.putExtra("unit_id", unitArrayList2.get(position).getId());
							intent.putExtra("unit_name", datas.get(position).getName());
						}else{
							intent.putExtra("book_id", thisunit.getBook_id());
							intent.putExtra("unit_id", thisunit.getId());
							intent.putExtra("unit_name", thisunit.getName());
						}
						startActivity(intent);
					}
				}
			});

			return convertView;
		}

		/**
		 * The id is the position itself, e.g. the item at position 3 has id 3.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

    }
	
	/**
	 * Holds a cell's views so recycled cells skip the findViewById lookups.
	 */
	public static class TextViewTag{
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
	 * Passed to each image bind; every callback is empty, so the only loading and failure feedback
	 * comes from the drawables set in imageOptions.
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
	
    

    @Override
	protected void initImmersionBar() {
    	// Applies the immersive status bar with the toolbar as title bar, and keeps the layout
    	// adjusting when the soft keyboard opens.
    	ImmersionBar.with(this)
				.titleBar(R.id.toolbar).keyboardEnable(true).init();
	}

}
