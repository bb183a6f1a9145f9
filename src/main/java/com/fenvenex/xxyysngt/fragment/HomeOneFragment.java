/*
 * Builds a home screen fragment whose grid of study-module tiles comes from a book record stored
 * as JSON through SharedUtils, then chains two network checks. initData fills homeOneItems and
 * hands them to GridImgAdapter. Each tile picks an icon by its title and starts the activity whose
 * class name the item carries. After that, initData asks AsyncHttpPost for the book status through
 * bookStatus, which stores the result and then requests the app version through versionHandler,
 * which may show an update prompt. adsHandler turns an ad list into image URLs in mImages, and
 * tapping the title row opens the user center.
 */
package com.fenvenex.xxyysngt.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.book.ClassBook;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.user.Ads;
import com.fenvenex.xxyysngt.user.AppVersion;
import com.fenvenex.xxyysngt.user.UserCenterActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog;
import com.fenvenex.xxyysngt.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_one_home)
public class HomeOneFragment extends BaseFragment {
    @ViewInject(R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(R.id.gridView)
    MyGridView gridView;
    private GridImgAdapter gridImgAdapter;
    private ArrayList<HomeOneItem> homeOneItems;
    /**
     * Installed package version name, read in initData; versionHandler compares the server's
     * version string against it.
     */
    private String versionName;
    private ClassBook book;
    private ImageOptions imageOptions;
    List<Ads> adss;
    List<Ads> adss2;
    /**
     * Banner image URLs built by adsHandler and kept index-aligned with adss2. The list is cleared
     * before each rebuild, so repeated messages do not pile up entries.
     */
    private List<String> mImages = new ArrayList<String>();
    @ViewInject(R.id.title_ll)
    private LinearLayout title_ll;
    /**
     * Created on the thread that initializes the fragment, so messages posted by AsyncHttpPost are
     * handled on that thread's looper. Only code 16 is acted on, but every message that arrives
     * still ends with initHeaderView.
     */
    Handler versionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null != msg) {
                switch (msg.what) {
                    case 16:
                        final AppVersion appVersion = (AppVersion) msg.obj;
                        // getActivity() is null once the fragment is detached, so a late reply
                        // cannot build a dialog without a context.
                        if (appVersion != null && getActivity() != null) {
                            // Plain string inequality, not an ordering: any server version that
                            // differs from versionName, older or newer, shows the prompt.
                            if (!appVersion.getVersion().equals(versionName)) {
                                BaseDialog.getDialog(getActivity(), "新版本更新内容", appVersion.getInfo(), "马上更新", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button opens whatever URL the server returned in an
                                        // ACTION_VIEW intent, and the system chooses which app
                                        // handles it.
                                        Uri uri = Uri.parse(appVersion.getOpen_qq_url());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }, null, false, false).show();
                            }
                        }


                        break;
                }
                initHeaderView();
            }
        }
    };
    /**
     * Second step of the chain started in initData: it stores the book status and then starts the
     * version check. versionHandler therefore runs only after a status reply has arrived while the
     * fragment is attached.
     */
    Handler bookStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null != msg && getActivity() != null) {
                // Code 14 stores "1"; every other code, including failures, overwrites the status
                // with an empty string, so an earlier "1" is not kept after a different reply.
                if (msg.what == 14) {
                    SharedUtils.putBookStatus(getActivity(), "1");
                } else {
                    SharedUtils.putBookStatus(getActivity(), "");
                }
                // Issuing the version request here rather than in initData keeps the two requests
                // strictly ordered.
                AsyncHttpPost.getInstance(versionHandler).version();
            }
        }
    };
    /**
     * Builds banner URLs from an ad list. Code -20, and a null or empty list under code 20, both
     * fall back to one fixed default image, so mImages is never empty after either handled code.
     */
    Handler adsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null != msg) {
                switch (msg.what) {
                    case -20:
                        mImages.clear();
                        mImages.add("http://media.example/upload/ad/ktt2.jpg");
                        initHeaderView();
                        break;
                    case 20:
                        adss = (List<Ads>) msg.obj;
                        adss2 = new ArrayList<Ads>();
                        mImages.clear();
                        if (adss != null && adss.size() > 0) {
                            for (int i = 0; i < adss.size(); i++) {
                                // Ads with null or empty info are dropped from both lists
                                // together. For example, three ads whose second has empty info
                                // yield two URLs, and adss2 holds the first and third ad at
                                // matching indices.
                                if (adss.get(i).getInfo() != null && !adss.get(i).getInfo().equals("")) {
                                    mImages.add("http://media.example/upload/ad/" + adss.get(i).getPhoto());
                                    adss2.add(adss.get(i));
                                }

                            }
                            // Reached when every ad was filtered out above.
                            if (mImages.size() == 0) {
                                mImages.add("http://media.example/upload/ad/ktt2.jpg");
                            }
                            initHeaderView();


                        } else {
                            mImages.add("http://media.example/upload/ad/ktt2.jpg");
                            initHeaderView();
                        }


                        break;
                }

            }
        }
    };

    @Override
    protected void setListener() {
        // The title row opens the user center; mActivity comes from BaseFragment.
        title_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity,UserCenterActivity.class));
            }
        });
    }

    @Override
    protected void initView() {


    }

    @Override
    protected void initData() {
        try {
            // getPackageInfo is the only call here that throws NameNotFoundException. If it does,
            // the grid is never built, but the book_status request after the catch still goes out.
            versionName = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            String b = SharedUtils.getBook(getActivity());
            homeOneItems = new ArrayList<HomeOneItem>();
            // With no stored book, the adapter is never set and the grid stays empty.
            if (!b.equals("")) {
                book = JSON.parseObject(b, ClassBook.class);
                // Without a module list, all eight tiles appear in this fixed order.
                if (book.getTongbu_modules() == null) {
                    HomeOneItem homeOneItem1 = new HomeOneItem();
                    homeOneItem1.setTitle("干货课堂");
                    homeOneItem1.setClass_name("com.fenvenex.xxyysngt.lesson.UnitLessonActivity");
                    homeOneItems.add(homeOneItem1);
                    HomeOneItem homeOneItem2 = new HomeOneItem();
                    homeOneItem2.setTitle("课文讲解");
                    homeOneItem2.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewenActivity");
                    homeOneItems.add(homeOneItem2);
                    HomeOneItem homeOneItem3 = new HomeOneItem();
                    homeOneItem3.setTitle("单词趣背");
                    homeOneItem3.setClass_name("com.fenvenex.xxyysngt.word.UnitActivity");
                    homeOneItems.add(homeOneItem3);
                    HomeOneItem homeOneItem4 = new HomeOneItem();
                    homeOneItem4.setTitle("课文朗读");
                    homeOneItem4.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewen2Activity");
                    homeOneItems.add(homeOneItem4);
                    HomeOneItem homeOneItem5 = new HomeOneItem();
                    homeOneItem5.setTitle("视频对话");
                    homeOneItem5.setClass_name("com.fenvenex.xxyysngt.dialog.UnitDialogActivity");
                    homeOneItems.add(homeOneItem5);
                    HomeOneItem homeOneItem6 = new HomeOneItem();
                    homeOneItem6.setTitle("重点句型");
                    homeOneItem6.setClass_name("com.fenvenex.xxyysngt.sentence.UnitSentenceActivity");
                    homeOneItems.add(homeOneItem6);
                    HomeOneItem homeOneItem7 = new HomeOneItem();
                    homeOneItem7.setTitle("边学边唱");
                    homeOneItem7.setClass_name("com.fenvenex.xxyysngt.song.UnitSongActivity");
                    homeOneItems.add(homeOneItem7);
                    HomeOneItem homeOneItem8 = new HomeOneItem();
                    homeOneItem8.setTitle("单元测验");
                    homeOneItem8.setClass_name("com.fenvenex.xxyysngt.test.UnitTestActivity");
                    homeOneItems.add(homeOneItem8);
                } else {
                    // With a module list, the lesson tile always comes first, followed by one tile
                    // per recognized token in the order the tokens appear.
                    HomeOneItem homeOneItem = new HomeOneItem();
                    homeOneItem.setTitle("干货课堂");
                    homeOneItem.setClass_name("com.fenvenex.xxyysngt.lesson.UnitLessonActivity");
                    homeOneItems.add(homeOneItem);
                    // The pipe is escaped because split takes a regex, where a bare | would split
                    // between every character. Example: "word|quiz|song" gives three tokens and
                    // four tiles in all. An unknown token adds nothing, and a repeated token adds
                    // a repeated tile.
                    String[] s = book.getTongbu_modules().split("\\|");
                    for (int i = 0; i < s.length; i++) {
                        if (s[i].equals("word")) {
                            HomeOneItem homeOneItem1 = new HomeOneItem();
                            homeOneItem1.setTitle("单词趣背");
                            homeOneItem1.setClass_name("com.fenvenex.xxyysngt.word.UnitActivity");
                            homeOneItems.add(homeOneItem1);
                        } else if (s[i].equals("kewen")) {
                            HomeOneItem homeOneItem2 = new HomeOneItem();
                            homeOneItem2.setTitle("课文讲解");
                            homeOneItem2.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewenActivity");
                            homeOneItems.add(homeOneItem2);
                        } else if (s[i].equals("text")) {
                            HomeOneItem homeOneItem3 = new HomeOneItem();
                            homeOneItem3.setTitle("课文朗读");
                            homeOneItem3.setClass_name("com.fenvenex.xxyysngt.kewen.UnitKewen2Activity");
                            homeOneItems.add(homeOneItem3);
                        } else if (s[i].equals("sentence")) {
                            HomeOneItem homeOneItem4 = new HomeOneItem();
                            homeOneItem4.setTitle("重点句型");
                            homeOneItem4.setClass_name("com.fenvenex.xxyysngt.sentence.UnitSentenceActivity");
                            homeOneItems.add(homeOneItem4);
                        } else if (s[i].equals("song")) {
                            HomeOneItem homeOneItem5 = new HomeOneItem();
                            homeOneItem5.setTitle("边学边唱");
                            homeOneItem5.setClass_name("com.fenvenex.xxyysngt.song.UnitSongActivity");
                            homeOneItems.add(homeOneItem5);
                        } else if (s[i].equals("dialog")) {
                            HomeOneItem homeOneItem6 = new HomeOneItem();
                            homeOneItem6.setTitle("视频对话");
                            homeOneItem6.setClass_name("com.fenvenex.xxyysngt.dialog.UnitDialogActivity");
                            homeOneItems.add(homeOneItem6);
                        } else if (s[i].equals("quiz")) {
                            HomeOneItem homeOneItem7 = new HomeOneItem();
                            homeOneItem7.setTitle("单元测验");
                            homeOneItem7.setClass_name("com.fenvenex.xxyysngt.test.UnitTestActivity");
                            homeOneItems.add(homeOneItem7);
                        }
                    }
                }
                // The titles set above must match the strings compared in GridImgAdapter.getView,
                // since the icon is chosen by title.
                gridImgAdapter = new GridImgAdapter(getContext(), homeOneItems);
                gridView.setAdapter(gridImgAdapter);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Starts the status-then-version chain with the stored user and book ids. It runs whether
        // or not a book was found.
        AsyncHttpPost.getInstance(bookStatus).book_status(SharedUtils.getUserId(getActivity()), SharedUtils.getBookId(getActivity()));
    }

    private void initHeaderView() {

    }

    /**
     * Rounds to nearest by adding 0.5 before truncating: at density 2.0, 10.3dp gives 20.6 + 0.5 =
     * 21.1, so 21 px. This rounding holds only for non-negative values, since the cast truncates
     * toward zero.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: at density 3.0, 35px gives 11.67 + 0.5 = 12.17, so
     * 12 dp.
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    @Override
    public void initImmersionBar() {
        // Configures ImmersionBar for this fragment with status bar color transformation and
        // keyboard adjustment both turned off.
        ImmersionBar.with(this).statusBarColorTransformEnable(false).keyboardEnable(false).init();
    }

    /**
     * Item views are recycled, so getView rebinds the text, icon, background and click handler on
     * every call; a reused view never keeps the previous item's title or target.
     */
    private class GridImgAdapter extends SimpleBaseAdapter {

        public GridImgAdapter(Context context, ArrayList<HomeOneItem> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids stay stable only while homeOneItems is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewTag tag;

            // Only fresh views are inflated and get their child views cached in a TextViewTag;
            // recycled views reuse the tag and skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.home_one_item, null);
                LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
                TextView tv = (TextView) convertView.findViewById(R.id.tv);
                tag = new TextViewTag(linearLayout, tv, imageView);
                convertView.setTag(tag);
            } else {
                tag = (TextViewTag) convertView.getTag();
            }
            HomeOneItem homeOneItem = (HomeOneItem) datas.get(position);
            tag.textView.setText(homeOneItem.getTitle());
            // A title that matches none of these branches keeps whatever icon and background the
            // recycled view had before.
            if (homeOneItem.getTitle().equals("干货课堂")) {
                tag.imageView.setImageResource(R.mipmap.ganhuo);
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg);
            } else if (homeOneItem.getTitle().equals("课文讲解")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg2);
                tag.imageView.setImageResource(R.mipmap.kewen);
            } else if (homeOneItem.getTitle().equals("单词趣背")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg3);
                tag.imageView.setImageResource(R.mipmap.dc);
            } else if (homeOneItem.getTitle().equals("课文朗读")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg4);
                tag.imageView.setImageResource(R.mipmap.langdu);
            } else if (homeOneItem.getTitle().equals("视频对话")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg5);
                tag.imageView.setImageResource(R.mipmap.dialog);
            } else if (homeOneItem.getTitle().equals("重点句型")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg6);
                tag.imageView.setImageResource(R.mipmap.juzi);
            } else if (homeOneItem.getTitle().equals("边学边唱")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg7);
                tag.imageView.setImageResource(R.mipmap.song);
            } else if (homeOneItem.getTitle().equals("单元测验")) {
                tag.imageView.setBackgroundResource(R.drawable.home_circle_bg8);
                tag.imageView.setImageResource(R.mipmap.ceyan);
            }
            // The listener is replaced on each bind so it captures this position's item rather
            // than the item the recycled view showed earlier.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // the item stores the target activity by class name
                        Class<?> cl = Class.forName(homeOneItem.getClass_name());
                        startActivity(new Intent(getContext(), cl));
                    } catch (ClassNotFoundException e) {
                        // If the stored name does not resolve to a class, the stack trace is
                        // printed and the tap opens nothing.
                        e.printStackTrace();
                    }


                }
            });

            return convertView;
        }

    }

    /**
     * Holder stored as the tag of a grid cell, so getView can reach the cell's text and icon views
     * without searching the layout again.
     */
    public class TextViewTag {
        LinearLayout ll;
        protected TextView textView;
        protected ImageView imageView;

        public TextViewTag(LinearLayout ll, TextView textView, ImageView imageView) {
            this.ll = ll;
            this.textView = textView;
            this.imageView = imageView;
        }
    }


}
