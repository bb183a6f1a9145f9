/*
 * Builds the home screen from a book kept as JSON in shared preferences. initData chooses which
 * study-module tiles to show and hands them to a grid adapter, which starts each tile's activity
 * by reflection on its stored class name. When the stored ad data qualifies, initData also fills a
 * ViewPager of banner pages that a self-reposting handler task advances every five seconds. The
 * flags on MyApplication.m_User decide both where the module list comes from and which ad format
 * is parsed. A book-status reply from the server arrives on the bookStatus handler and is stored
 * for the ad check on a later initData run.
 */
package com.fenvenex.xxyysngt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.book.BookDetailActivity;
import com.fenvenex.xxyysngt.fragment.HomeOneItem;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.user.Ads;
import com.fenvenex.xxyysngt.user.UserCenterActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.MyGridView;
import com.fenvenex.xxyysngt.view.ToastMaker;
import com.fenvenex.xxyysngt.view.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 首页
 * */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
	
	@ViewInject(R.id.book_tvv)TextView book_tvv;
	@ViewInject(R.id.gridView)MyGridView gridView;
	@ViewInject(R.id.title_ll)private LinearLayout title_ll;
	@ViewInject(R.id.viewPager)ViewPager viewPager;
	/**
	 * Built at the start of initData and read by MyPagerAdapter when it binds banner images, so it
	 * exists before any page is instantiated.
	 */
	private ImageOptions imageOptions2;
	/**
	 * Created only when the ad condition in initData passes; task and the pager adapter read it,
	 * and task is posted only after this list is known to be non-empty.
	 */
	private List<Ads> adsList;
	/**
	 * Time of the last back press in milliseconds; starting at 0 makes the first press always show
	 * the toast, since the current time minus 0 exceeds 1000.
	 */
	private long firstTime = 0;
	/**
	 * Index of the banner page on screen, written by both the delayed start runnable in initData
	 * and task.
	 */
	private int now_ad_num=0;
	/**
	 * One inflated page per ad, appended by createPageItems; index i here pairs with index i in
	 * adsList inside MyPagerAdapter.
	 */
	private final List<View> viewList = new ArrayList<View>();
	/**
	 * Captured when the activity is constructed; its m_olduser and m_checkstatus flags steer the
	 * module, ad and image-URL branches below.
	 */
	private final NewUserInfo myuser=MyApplication.m_User;
	private final Handler handler = new Handler();
    /**
     * Reposts itself before doing anything else so the cycle keeps running every 5000 ms, then
     * wraps the index: with 3 ads it goes 0, 1, 2, 0. onDestroy removes it.
     */
    private final Runnable task = new Runnable() {
        public void run() {
            // handler自带方法实现定时器
        	handler.postDelayed(this, 5000);
        	
        	if(now_ad_num<adsList.size()-1){
        		now_ad_num++;
        	}else{
        		now_ad_num=0;
        	}
        	viewPager.setCurrentItem(now_ad_num, false);
        }
    };
    // 14 = book status on, -14 = book status off
    Handler bookStatus = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message != null) {
                if (message.what == 14) {
                    SharedUtils.putBookStatus(MainActivity.this, "1");
                } else if (message.what == -14) {
                    SharedUtils.putBookStatus(MainActivity.this, "0");
                }
            }
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	protected void onDestroy() {
		// Removes the self-reposting task so the handler stops running it after the activity is
		// destroyed.
		handler.removeCallbacks(task);
		super.onDestroy();
	}
	@Override
	protected void initImmersionBar() {
		ImmersionBar.with(this)
		.titleBar(R.id.toolbar)
		.keyboardEnable(true)
		.init();
	}

	@Override
	protected void initData() {
		 // 120dp square, stretched to fit, with the launcher icon shown while loading and on
		 // failure.
		 imageOptions2 = new ImageOptions.Builder()
         .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
         .setImageScaleType(ImageView.ScaleType.FIT_XY)
         .setLoadingDrawableId(R.mipmap.ic_launcher)
         .setFailureDrawableId(R.mipmap.ic_launcher)
         .build();
		
		ArrayList<HomeOneItem> every_item=new ArrayList<HomeOneItem>();
		// When the stored string is empty, the else branch at the end of this method opens
		// BookDetailActivity instead of building the screen.
		String bookjson=SharedUtils.getBook(this);
		
		if(!bookjson.equals("")){
			Book mybook=JSON.parseObject(bookjson, Book.class);
			// For m_olduser the tiles come from the book's tongbu_modules string; when that is
			// null a fixed list of eight tiles is added in this order.
			if( myuser.m_olduser ){
				if(mybook.getTongbu_modules()==null){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("干货课堂");
					one_item.setClass_name("com.fenvenex.xxyysngt.lesson.UnitLessonActivity");
					every_item.add(one_item);
					one_item = new HomeOneItem();
					one_item.setTitle("课文讲解");
					one_item.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewenActivity");
					every_item.add(one_item);
					one_item = new HomeOneItem();
					one_item.setTitle("单词趣背");
					one_item.setClass_name("com.fenvenex.xxyysngt.word.UnitActivity");
					every_item.add(one_item);
					one_item = new HomeOneItem();
					one_item.setTitle("课文朗读");
					one_item.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewen2Activity");
					every_item.add(one_item);
					one_item = new HomeOneItem();
					one_item.setTitle("视频对话");
					one_item.setClass_name("com.fenvenex.xxyysngt.dialog.UnitDialogActivity");
					every_item.add(one_item);
				
					one_item = new HomeOneItem();
					one_item.setTitle("重点句型");
					one_item.setClass_name("com.fenvenex.xxyysngt.sentence.UnitSentenceActivity");
					every_item.add(one_item);
					one_item = new HomeOneItem();
					one_item.setTitle("边学边唱");
					one_item.setClass_name("com.fenvenex.xxyysngt.song.UnitSongActivity");
					every_item.add(one_item);
					one_item = new HomeOneItem();
					one_item.setTitle("单元测验");
					one_item.setClass_name("com.fenvenex.xxyysngt.test.UnitTestActivity");
					every_item.add(one_item);
				}else{
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("干货课堂");
					one_item.setClass_name("com.fenvenex.xxyysngt.lesson.UnitLessonActivity");
					every_item.add(one_item);
					// Splits on a literal pipe (escaped because split takes a regex). The first
					// tile added is always the UnitLessonActivity one, then one tile per known
					// token in token order; unknown tokens add nothing and repeated tokens add
					// repeated tiles. Example: "word|quiz" yields three tiles: lesson, word, test.
					String[] mysubstr=mybook.getTongbu_modules().split("\\|");
					for(int i=0;i<mysubstr.length;i++){
						switch(mysubstr[i]){
							case "word":
								one_item = new HomeOneItem();
								one_item.setTitle("单词趣背");
								one_item.setClass_name("com.fenvenex.xxyysngt.word.UnitActivity");
								every_item.add(one_item);
							break;
							case "text":
								one_item = new HomeOneItem();
								one_item.setTitle("课文朗读");
								one_item.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewen2Activity");
								every_item.add(one_item);
							break;
							case "dialog":
								one_item = new HomeOneItem();
								one_item.setTitle("视频对话");
								one_item.setClass_name("com.fenvenex.xxyysngt.dialog.UnitDialogActivity");
								every_item.add(one_item);
							break;
							case "kewen":
								one_item = new HomeOneItem();
								one_item.setTitle("课文讲解");
								one_item.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewenActivity");
								every_item.add(one_item);
							break;
							case "song":
								one_item = new HomeOneItem();
								one_item.setTitle("边学边唱");
								one_item.setClass_name("com.fenvenex.xxyysngt.song.UnitSongActivity");
								every_item.add(one_item);
							break;
							case "sentence":
								one_item = new HomeOneItem();
								one_item.setTitle("重点句型");
								one_item.setClass_name("com.fenvenex.xxyysngt.sentence.UnitSentenceActivity");
								every_item.add(one_item);
							break;	
							case "quiz":
								one_item = new HomeOneItem();
								one_item.setTitle("单元测验");
								one_item.setClass_name("com.fenvenex.xxyysngt.test.UnitTestActivity");
								every_item.add(one_item);
							break;	
							default:
						}
					}
				}
			}else{
				// Other users get one tile per feature whose count is above 0; the first two are
				// added only when m_checkstatus is false. has_textbook and has_exer are strings,
				// so Integer.parseInt throws NumberFormatException if either is null or not
				// numeric.
				if(!myuser.m_checkstatus){
					if(mybook.has_gh>0){
						HomeOneItem one_item = new HomeOneItem();
						one_item.setTitle("干货课堂");
						one_item.setClass_name("com.fenvenex.xxyysngt.lesson.UnitLessonActivity");
						every_item.add(one_item);
					}
					if(mybook.has_kwjj>0){
						HomeOneItem one_item = new HomeOneItem();
						one_item.setTitle("课文讲解");
						one_item.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewenActivity");
						every_item.add(one_item);
					}
				}
				if(mybook.has_word>0){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("单词趣背");
					one_item.setClass_name("com.fenvenex.xxyysngt.word.UnitActivity");
					every_item.add(one_item);
				}
				if(Integer.parseInt(mybook.has_textbook)>0){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("课文朗读");
					one_item.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewen2Activity");
					every_item.add(one_item);
				}
				if(mybook.has_video>0){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("视频对话");
					one_item.setClass_name("com.fenvenex.xxyysngt.dialog.UnitDialogActivity");
					every_item.add(one_item);
				}
				if(mybook.has_jx>0){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("重点句型");
					one_item.setClass_name("com.fenvenex.xxyysngt.sentence.UnitSentenceActivity");
					every_item.add(one_item);
				}
				if(mybook.has_song>0){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("边学边唱");
					one_item.setClass_name("com.fenvenex.xxyysngt.song.UnitSongActivity");
					every_item.add(one_item);
				}
				if(Integer.parseInt(mybook.has_exer)>0){
					HomeOneItem one_item = new HomeOneItem();
					one_item.setTitle("单元测验");
					one_item.setClass_name("com.fenvenex.xxyysngt.test.UnitTestActivity");
					every_item.add(one_item);
				}
				
			}
			GridImgAdapter adapter = new GridImgAdapter(this,every_item);
			gridView.setAdapter(adapter);
			String adstr=SharedUtils.getAppAds(this);
			String bookstatus=SharedUtils.getBookStatus(this);
			boolean has_ad=false;
			
			// Ads appear only when the stored ad string is longer than 10 characters, the stored
			// book status is "1" and m_checkstatus is false.
			if(adstr.length()>10&& "1".equals(bookstatus) && !myuser.m_checkstatus){
				has_ad=true;
				adsList=new ArrayList<Ads>();
				if(myuser.m_olduser){
					// m_olduser format: a JSON array of Ads objects, of which only those whose
					// info equals "b" are kept.
					List<Ads> ad_arr0 = JSON.parseArray(adstr, Ads.class);
					if(ad_arr0!=null&&ad_arr0.size()>0){
						for(int i=0;i<ad_arr0.size();i++){
							if(ad_arr0.get(i).getInfo()!=null&&ad_arr0.get(i).getInfo().equals("b")){
								adsList.add(ad_arr0.get(i));
							}
						}
					}
				}else{
					// Other format: an array of arrays laid out as photo, link, type, order,
					// photourl. An entry is kept only if type is in [100, 200) and order is 0, so
					// type 150 with order 0 is kept and type 200 is dropped. The defaults 1 and -1
					// mean entries missing those fields are never kept. A parse failure leaves
					// ad_arr null, so adsList stays empty and the pager is hidden.
					JSONArray ad_arr = null;
					try {
						ad_arr = new JSONArray(adstr);
					} catch (JSONException e) {
						ad_arr=null;
					}
					if(ad_arr!=null){
						for(int i=0;i<ad_arr.length();i++){
							JSONArray ad_arr0 = ad_arr.optJSONArray(i);
							String photo = ad_arr0.optString(0,"");
							String link = ad_arr0.optString(1,"");
							int type = ad_arr0.optInt(2,1);
							int order = ad_arr0.optInt(3,-1);
							String photourl = ad_arr0.optString(4,"");
							if(type>=100&&type<200&&order==0){
								Ads ad_one = new Ads();
								ad_one.setPhoto(photo);
								ad_one.setLink(link);
								ad_one.setInfo("b");
								ad_one.photourl=photourl;
								adsList.add(ad_one);						
							}
						}
					}
				}
				
				// The pager is hidden and shown 500 ms later, once the saved start index has been
				// applied.
				if(adsList.size()>0){
					createPageItems(adsList);
					MyPagerAdapter mypageradapter=new MyPagerAdapter(viewList,adsList);
					viewPager.setAdapter(mypageradapter);
					viewPager.setVisibility(View.INVISIBLE);
					viewPager.postDelayed(new Runnable(){
		                public void run(){
		                	viewPager.setVisibility(View.VISIBLE);
		                	// Rotates the first banner across runs: the saved index is advanced by
		                	// one and saved again. With 3 ads, a saved 1 shows page 2 and saves 2;
		                	// a saved 2 gives 3-2=1, which is not above 1, so page 0 is shown and
		                	// 0 is saved.
		                	now_ad_num=SharedUtils.getHomeAd(MainActivity.this);
		                	if(adsList.size()-now_ad_num>1){
		                		SharedUtils.putHomeAd(MainActivity.this, now_ad_num+1);
		                		viewPager.setCurrentItem(now_ad_num+1, false);
		                	}else{
		                		SharedUtils.putHomeAd(MainActivity.this, 0);
		                		viewPager.setCurrentItem(0, false);
		                	}
		                }
		            }, 500); 
					viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
					// task's first run happens at once and moves to page 1 (or 0 with a single
					// ad). The 500 ms runnable then overwrites now_ad_num with the rotation index,
					// and the next tick 5 s later continues from there.
					handler.post(task);
				}else{
					has_ad=false;
				}
			}
			// Reached when the ad condition fails or no entry survived filtering; GONE keeps the
			// pager from taking layout space.
			if(!has_ad){
				viewPager.setVisibility(View.GONE);
			}
			
			// Only m_olduser asks the server for book status; the reply goes to bookStatus and
			// only affects the ad check on a later initData run.
			if(myuser.m_olduser){
				AsyncHttpPost.getInstance(bookStatus).book_status(SharedUtils.getUserId(this),SharedUtils.getBookId(this));
			}
			
		}else{
			startActivity(new Intent(this, BookDetailActivity.class));
		}	
	}

	@Override
	protected void setListener() {
		book_tvv.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, BookDetailActivity.class));
			}
		});
		
		title_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
			}
		});
		
	}
	
	
	
	/**
	 * Uses the inherited datas list and layoutInflater; each cell shows one HomeOneItem and
	 * launches its class when tapped.
	 */
	private class GridImgAdapter extends SimpleBaseAdapter<HomeOneItem>{

		public GridImgAdapter(Context context, ArrayList<HomeOneItem> data) {
			super(context, data);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder reuse: child views are looked up once per inflated cell and cached in
			// its tag.
			TextViewTag tvt = null;
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.home_one_item, parent,false);
				LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.ll);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.iv);
				TextView textView = (TextView)convertView.findViewById(R.id.tv);
				
				tvt = new TextViewTag(ll, textView,imageView);
				convertView.setTag(tvt);  
			} else 
				tvt = (TextViewTag)convertView.getTag();
			
			final HomeOneItem homeOneItem = datas.get(position);
			
			tvt.textView.setText(homeOneItem.getTitle());
			// The icon is chosen by matching the title text, so these cases must use the same
			// titles initData sets. A title with no case keeps whatever icon the recycled view
			// showed before.
			switch (homeOneItem.getTitle()){
				case "单元测验":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg8);
					tvt.imageView.setImageResource(R.mipmap.ceyan);		
				break;	
				case "单词趣背":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg3);
					tvt.imageView.setImageResource(R.mipmap.dc);		
				break;
				case "干货课堂":
					tvt.imageView.setImageResource(R.mipmap.ganhuo);
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg);
				break;
				case "视频对话":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg5);
					tvt.imageView.setImageResource(R.mipmap.dialog);		
				break;
				case "课文朗读":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg4);
					tvt.imageView.setImageResource(R.mipmap.langdu);		
				break;
				case "课文讲解":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg2);
					tvt.imageView.setImageResource(R.mipmap.kewen);		
				break;
				case "边学边唱":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg7);
					tvt.imageView.setImageResource(R.mipmap.song);		
				break;
				case "重点句型":
					tvt.imageView.setBackgroundResource(R.drawable.home_circle_bg6);
					tvt.imageView.setImageResource(R.mipmap.juzi);		
				break;
				default:
			}
			// The listener is reset on every bind so a recycled cell launches its current item. An
			// unknown class name is only logged and nothing opens.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Class<?> cls;
					try {
						cls = Class.forName(homeOneItem.getClass_name());  
						startActivity(new Intent(MainActivity.this, cls));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}  
				}
			});
			
			return convertView;
		}
		
	}
	/**
	 * Holder stored in each grid cell's tag by GridImgAdapter.getView.
	 */
	public static class TextViewTag {  
        LinearLayout ll;  
		protected TextView textView;  
		protected ImageView imageView;  
          
        public TextViewTag(LinearLayout ll,TextView textView, ImageView imageView) {   
            this.ll=ll;  
            this.textView = textView;  
            this.imageView = imageView; 
        }  
    }  
	
	/**
	 * Appends one page per ad to viewList without clearing it first, inflating with no parent
	 * because ViewPager adds each page itself in instantiateItem.
	 */
	public void createPageItems(List<Ads> adsList) {
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < adsList.size(); i++) {

			View view = inflater.inflate(R.layout.viewpage_item, null);

			viewList.add(view);
		}
	}
	
	/**
	 * Works on pre-inflated views: instantiateItem binds and adds the view at a position and
	 * returns that same view, destroyItem removes it, and isViewFromObject therefore compares by
	 * identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
	    private final List<View> viewList;
	    private final List<Ads> datas;

	    public MyPagerAdapter(List<View> viewList, List<Ads> dataslist) {
	        this.viewList = viewList;
	        this.datas=dataslist;
	    }

	    // 获取当前窗体界面数
	    @Override
	    public int getCount() {
	        return viewList.size();
	    }

	    // 判断是否由对象生成界面
	    @Override
	    public boolean isViewFromObject(View arg0, Object arg1) {
	        return arg0 == arg1;
	    }

	    // 是从ViewGroup中移出当前View
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView(viewList.get(position));
	    }

	    // 返回一个对象，这个对象表明了PagerAdapter适配器选择哪个对象放在当前的ViewPager中
	    @Override
	    public Object instantiateItem(ViewGroup container, final int position) {
	        View view = viewList.get(position);
	        ImageView imageView=view.findViewById(R.id.image_view);
	        // m_olduser images load from a fixed ad path plus the photo name; other users load
	        // through MyApplication's proxy, built from photourl with the photo passed as a
	        // filename parameter.
	        if(myuser.m_olduser){
	        	x.image().bind(imageView, "http://ads.example/upload/ad/"+datas.get(position).getPhoto(),imageOptions2,null);
	        }else{
	        	String proxyUrl = MyApplication.getProxy().getProxyUrl(datas.get(position).photourl+"&filename="+datas.get(position).getPhoto());
	        	x.image().bind(imageView, proxyUrl,imageOptions2,null);
	        }
	        TextView text_view=view.findViewById(R.id.text_view);
	        // Page counter, e.g. position 1 of 5 ads shows "2/5".
	        text_view.setText(String.valueOf(position+1)+"/"+datas.size());
	        container.addView(view);
	        
	        imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opens the ad's link with ACTION_VIEW; if no app can handle it, the exception
					// is only logged.
					Uri uri = Uri.parse(datas.get(position).getLink());
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				
			});
	        return view;
	    }
	}
	/**
     * 双击返回退出
     */
    @Override
    public void onBackPressed() {
        // A press more than 1000 ms after the last one only shows the toast and records the time.
        // For example, a press at 10000 ms shows the toast, and a second press at 10600 ms exits
        // because 600 is not above 1000.
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 1000) {
            ToastMaker.showShortToast("再按一次退出客户端");
            firstTime=secondTime;
        } else {
            MyApplication.getInstance().AppExit();
        }
    }
	
}
