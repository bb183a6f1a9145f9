/*
 * Lets the user pick a textbook: publishers appear as a list, tapping one swaps the list for a
 * grid of that publisher's books, and tapping a book stores it as the current book and asks the
 * server whether it is active. Requests go through AsyncHttpPost, and each reply arrives on one of
 * four main-thread handlers keyed by msg.what, which then sends the next request, so the screen
 * fills in a fixed chain. Old users (m_olduser) follow app, classroom_books, user_set_book and
 * book_status; others follow book_type, allbook_list and new_book_status. classListBooks is the
 * shared state that one reply builds and a later reply fills or shows.
 */
package com.fenvenex.xxyysngt.book;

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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.DataSave;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.MainActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.adpter.SimpleBaseAdapter;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.MyConstants;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.user.AppTuijian;
import com.fenvenex.xxyysngt.user.BookStatus;
import com.fenvenex.xxyysngt.user.UserInfo;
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

@ContentView(R.layout.activity_book_detail)
public class BookDetailActivity extends BaseActivity {

    @ViewInject(R.id.left_ll)
    LinearLayout left_ll;
    @ViewInject(R.id.title_tv)
    TextView title_tv;
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.gridView)
    GridView gridView;

    /**
     * Publisher groups shown in the list; rebuilt by the what 104 and what 1 replies, while the
     * what 105 reply appends books into the groups that 104 made.
     */
    private ArrayList<ClassListBook> classListBooks ;
    private UserInfo userInfo;
    /**
     * The chosen book, read from stored JSON in onCreate and replaced on each grid tap; it drives
     * the cell highlight and the old-user status request.
     */
    private Book nowbook;
    /**
     * Account record taken from MyApplication; its m_olduser and m_checkstatus fields choose the
     * request path and the filtering below.
     */
    private final NewUserInfo myuser =MyApplication.m_User;
    /**
     * Publisher-name fragments, null until a what 17 reply with content arrives; while it is null,
     * no publisher filtering happens.
     */
    private String offs[];

    ImageOptions imageOptions ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Covers load at 80 x 120 dp, stretched to fill the view, with the launcher icon shown
        // both while loading and on failure.
        imageOptions = new ImageOptions.Builder().setSize(DensityUtil.dip2px(80), DensityUtil.dip2px( 120))
                .setImageScaleType(ImageView.ScaleType.FIT_XY).setLoadingDrawableId(R.mipmap.ic_launcher)
                .setFailureDrawableId(R.mipmap.ic_launcher).build();
        title_tv.setText("请选择教材");
        userInfo = JSON.parseObject(SharedUtils.getUser(this), UserInfo.class);
        if (userInfo == null) { // new accounts have no stored user: start one with the account's id
            userInfo = new UserInfo();
            userInfo.setId(String.valueOf(myuser.m_ID));
        }
        // An empty stored book string leaves nowbook null, so no grid cell is highlighted.
        String sbook = SharedUtils.getBook(this);
        if(!sbook.equals(""))
            nowbook=JSON.parseObject(sbook,Book.class);
        // The first request depends on the account kind, and both possible replies come back to
        // appsHandler, which starts the rest of the chain.
        if(myuser.m_olduser)
            AsyncHttpPost.getInstance(appsHandler).app();
        else
            AsyncHttpPost.getInstance(appsHandler).book_type();
    }
    /**
     * Handles the reply to the first request of either path.
     */
    Handler appsHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // what 17: saves the off-list, then asks for the classroom book list, whose reply
                // goes to booksHandler; that request is sent even when the reply has no content.
                if(msg.what==17){
                    AppTuijian appTuijian = (AppTuijian) msg.obj;
                    if (appTuijian!=null && appTuijian.getContent()!=null){
                        DataSave.off_content = appTuijian.getContent();
                        // Example: content "A#B" gives offs {"A", "B"}, and publishers whose names
                        // contain either fragment are hidden later while the book is not active.
                        offs = DataSave.off_content.split("#");
                    }
                    AsyncHttpPost.getInstance(booksHandler).classroom_books(SharedUtils.getUserId(BookDetailActivity.this), "", "", "");
                }
                else if(msg.what==104){
                    JSONArray jsonArray=(JSONArray)msg.obj;
                    if(jsonArray !=null){
                        classListBooks = new ArrayList<>();
                        String fname="";
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            JSONArray onerow = jsonArray.optJSONArray(i);
                            // Rows with an empty or missing publisher are skipped and do not reset
                            // fname.
                            String publisher  = onerow.optString(1,"");
                            if(publisher.length()>0) {
                                // Only a change from the previous non-empty publisher starts a
                                // group, so the rows must arrive grouped: publishers A, A, B, A
                                // yield the groups A, B, A.
                                if(!publisher.equals(fname)) {

                                    ClassListBook classListBook = new ClassListBook();
                                    classListBook.setName(publisher);
                                    classListBook.setClassBooks(new ArrayList<Book>());
                                    classListBooks.add(classListBook);
                                }
                                fname=publisher;
                            }

                        }
                        // With no groups there is nothing to fill, so the book request is not sent
                        // and the list stays empty.
                        if(classListBooks.size()>0) {
                            AsyncHttpPost.getInstance(booksHandler).allbook_list();
                        }
                    }
                }
                else {
                    ToastMaker.showShortToast("获取书本信息出错！");
                }
            }
        }
    };
    /**
     * Handles book lists: what 1 carries Book objects and what 105 carries raw rows.
     */
    Handler booksHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg!=null){
                // what 1: groups the Book objects by publisher, creating a group the first time a
                // publisher is seen, so group order follows first appearance.
                if(msg.what==1){
                    classListBooks = new ArrayList<>();
                    ArrayList<Book> books = (ArrayList<Book>) msg.obj;
                    // A null or empty reply leaves classListBooks empty and keeps the list's
                    // existing adapter.
                    if(books!=null && books.size() > 0) {
                        for (int i = 0; i < books.size(); i++) {
                            if (classListBooks.size() == 0) {
                                ClassListBook classListBook = new ClassListBook();
                                classListBook.setName(books.get(i).getPublisher());
                                ArrayList<Book> books1 = new ArrayList<>();
                                books1.add(books.get(i));
                                classListBook.setClassBooks(books1);
                                classListBooks.add(classListBook);
                            } else {
                                // Group names are unique in this loop, so at most one match sets
                                // add. Example: publishers P, Q, P give the groups P with the
                                // first and third books and Q with the second.
                                boolean add = false;
                                for (int j = 0; j < classListBooks.size(); j++) {
                                    if (books.get(i).getPublisher().equals(classListBooks.get(j).getName())) {
                                        classListBooks.get(j).getClassBooks().add(books.get(i));
                                        add = true;
                                    }
                                }
                                if (!add) {
                                    ClassListBook classListBook = new ClassListBook();
                                    classListBook.setName(books.get(i).getPublisher());
                                    ArrayList<Book> books1 = new ArrayList<>();
                                    books1.add(books.get(i));
                                    classListBook.setClassBooks(books1);
                                    classListBooks.add(classListBook);
                                }
                            }

                        }
                        // Shows the full grouping unless the filter below applies; in that case a
                        // new filtered list is built and classListBooks itself stays whole.
                        ArrayList<ClassListBook> classListBooks1=classListBooks;
                        //未激活时过滤掉offs中列出的出版社
                        if (!SharedUtils.getBookStatus(BookDetailActivity.this).equals("1")||myuser.m_checkstatus) {
                            if (offs != null && offs.length > 0) {
                                classListBooks1 = new ArrayList<>();
                                if (classListBooks != null && classListBooks.size() > 0) {
                                    for (int i=0;i<classListBooks.size();i++) {
                                        boolean has_this = false;
                                        for (String s : offs) {
                                            // Uses a substring match, so an offs entry "X" hides a
                                            // group named "X Press"; a group with a null name is
                                            // kept.
                                            if (classListBooks.get(i).getName() != null && classListBooks.get(i).getName().contains(s)) {
                                                has_this = true;
                                                break;
                                            }
                                        }
                                        if (!has_this) {
                                            classListBooks1.add(classListBooks.get(i));
                                        }
                                    }
                                }
                            }
                        }
                        BookDetailActivity.ListViewAdapter gradeAdapter = new BookDetailActivity.ListViewAdapter(getBaseContext(), classListBooks1);
                        listview.setAdapter(gradeAdapter);
                    }
                }
                else if(msg.what==105){
                    JSONArray jsonArray=(JSONArray)msg.obj;
                    if(jsonArray !=null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONArray onerow = jsonArray.optJSONArray(i);
                            String publisher = onerow.optString(0, "");
                            int id = onerow.optInt(1, 0);
                            String grade = onerow.optString(2, "");
                            String semester = onerow.optString(3, "");
                            String photo = onerow.optString(4, "");
                            String imgurl = onerow.optString(5, "");
                            String description = onerow.optString(6, "");
                            int prize = onerow.optInt(7, 0);
                            String classid = onerow.optString(8, "");
                            String classname = onerow.optString(9, "");
                            Book book = new Book();
                            book.setPhoto(photo);
                            book.photourl = imgurl;
                            // The display name is the publisher, a space, then grade and semester
                            // with no space between them; publisher "P", grade "3" and semester
                            // "S" give "P 3S".
                            book.setName(publisher + " " + grade + semester);
                            book.setPublisher(publisher);
                            book.setGrade(grade);
                            book.setSemester(semester);
                            book.setId(String.valueOf(id));
                            // Books are matched to groups by class name (column 9), not by
                            // publisher. A book that matches no 104 group is dropped, and one that
                            // matches several equal-named groups is added to each. classListBooks
                            // already exists because the 104 reply built it before this request
                            // was sent.
                            for (int j = 0; j < classListBooks.size(); j++) {
                                if (classname.equals(classListBooks.get(j).getName())) {
                                    classListBooks.get(j).getClassBooks().add(book);
                                }
                            }
                        }
                        // Only a non-empty grouping replaces the adapter, and the grid is hidden
                        // so the publisher list shows again.
                        if (classListBooks.size() > 0) {
                            ListViewAdapter gradeAdapter = new ListViewAdapter(getBaseContext(), classListBooks);
                            listview.setAdapter(gradeAdapter);
                            gridView.setVisibility(View.GONE);
                            listview.setVisibility(View.VISIBLE);
                        }

                    }
                }
                else {
                    // Any other code also hides the publisher list along with the toast.
                    ToastMaker.showShortToast("获取书本信息出错！");
                    listview.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        // Pads the toolbar below the status bar and lets the layout adjust for the soft keyboard.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The back area closes the whole activity, even while the grid is open, instead of
        // returning to the publisher list.
        left_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookDetailActivity.this.finish();
            }
        });
    }

    /**
     * Row holder for the publisher list that caches its single text view, so recycled rows skip
     * findViewById.
     */
    public static class TextViewTag2 {

        protected TextView textView;

        public TextViewTag2(TextView textView){
            this.textView = textView;

        }
    }
    /**
     * Publisher list adapter; getItemId returns the position.
     */
    private class ListViewAdapter extends SimpleBaseAdapter<ClassListBook> {

        public ListViewAdapter(Context context, ArrayList<ClassListBook> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextViewTag2 textViewTag;
            // A new row is inflated and tagged once and a recycled row reuses its tag. The click
            // listener is replaced on every bind, so it always refers to the group now shown in
            // that row.
            if (view==null){
                view = layoutInflater.inflate(R.layout.book_listview_item,viewGroup,false);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                textViewTag = new TextViewTag2(textView);
                view.setTag(textViewTag);
            }else{
                textViewTag = (TextViewTag2) view.getTag();
            }

            final ClassListBook classListBook = datas.get(i);
            textViewTag.textView.setText(classListBook.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches in place from list to grid: the title becomes the publisher name
                    // and the grid shows that group's books.
                    listview.setVisibility(View.GONE);
                    title_tv.setText(classListBook.getName());
                    gridView.setVisibility(View.VISIBLE);
                    gridView.setAdapter(new GridImgAdapter(getBaseContext(), classListBook.getClassBooks()));

                }
            });
            return view;
        }
    }

    /**
     * Cover grid for the books of one publisher group.
     */
    private class GridImgAdapter extends SimpleBaseAdapter<Book> {

        public GridImgAdapter(Context context, ArrayList<Book> datas) {
            super(context, datas);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BookDetailActivity.TextViewTag textViewTag;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.book_grid_item2, viewGroup, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                TextView textView = (TextView) view.findViewById(R.id.tv);
                TextView textView2 = (TextView) view.findViewById(R.id.tv2);
                textViewTag = new BookDetailActivity.TextViewTag(textView, textView2,imageView);
                view.setTag(textViewTag);
            } else {
                textViewTag = (BookDetailActivity.TextViewTag) view.getTag();
            }
            final Book thisbook = datas.get(i);

            // Old users load the cover from the site's upload folder by the underscore photo name.
            // Others load the book's photo URL, with the photo name added as a filename parameter,
            // through the proxy's getProxyUrl.
            if(myuser.m_olduser) {
                x.image().bind(textViewTag.imageView,
                        MyConstants.siteUrl+"/upload/book/"+ thisbook.getPhoto_(),
                        imageOptions,
                        new CustomBitmapLoadCallBack(textViewTag));
            }
            else {
                String imguri = MyApplication.getProxy().getProxyUrl(thisbook.photourl + "&filename=" + thisbook.getPhoto());
                x.image().bind(textViewTag.imageView,
                        imguri,
                        imageOptions,
                        new CustomBitmapLoadCallBack(textViewTag));
            }
            // Old users' labels come from the underscore getters and other users' from grade and
            // semester, joined by one space.
            if(myuser.m_olduser)
                textViewTag.textView.setText(thisbook.getGrade_() + " " +thisbook.getSemester_());
            else
                textViewTag.textView.setText(thisbook.getGrade() + " " +thisbook.getSemester());

            // The cell whose id equals the chosen book's id gets the primary color on both texts;
            // every other cell is reset to black and the secondary color, so a recycled cell
            // doesn't keep a stale highlight.
            if (nowbook!=null && nowbook.getId().equals(thisbook.getId())){
                textViewTag.textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                textViewTag.textView2.setTextColor(getResources().getColor(R.color.colorPrimary));
            }else{
                textViewTag.textView.setTextColor(getResources().getColor(R.color.black));
                textViewTag.textView2.setTextColor(getResources().getColor(R.color.github_color));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the choice before any request is sent: the user with its new book id,
                    // the user id, the book JSON, both book ids and an empty ad-show value.
                    // nowbook is set first because usesetbookHandler reads it later.
                    nowbook = thisbook;
                    userInfo.setBook_id(thisbook.getId());
                    SharedUtils.putUser(BookDetailActivity.this, JSON.toJSONString(userInfo));
                    SharedUtils.putUserId(BookDetailActivity.this,""+userInfo.getId());
                    SharedUtils.putBook(BookDetailActivity.this, JSON.toJSONString(thisbook));
                    SharedUtils.putBookId(getBaseContext(),thisbook.getId());
                    SharedUtils.putDataBookId(getBaseContext(),thisbook.getId_());
                    SharedUtils.putAdShow(getBaseContext(),"");
                    // Old users report the choice to the server first, and the status check
                    // follows in usesetbookHandler. New users update the in-memory book id, which
                    // needs an id Integer.parseInt can read, then ask for the status directly.
                    if(myuser.m_olduser)
                        AsyncHttpPost.getInstance(usesetbookHandler).user_set_book(userInfo.getId(),userInfo.getBook_id());
                    else {
                        myuser.changebookid(Integer.parseInt(thisbook.getId()));
                        AsyncHttpPost.getInstance(bookStatusHander).new_book_status(thisbook.getId());
                    }
                }
            });
            return view;
        }
    }

    /**
     * Load listener passed with each cover. It keeps the cell holder, but every callback is empty,
     * so loading, success and failure show only the drawables set in imageOptions.
     */
    public static class CustomBitmapLoadCallBack implements Callback.ProgressCallback<Drawable> {

        private final BookDetailActivity.TextViewTag holder;

        public CustomBitmapLoadCallBack(BookDetailActivity.TextViewTag holder) {
            this.holder = holder;
        }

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
    /**
     * Grid cell holder for the two texts and the cover image, reused through the view tag.
     */
    public static class TextViewTag {

        protected TextView textView,textView2;
        protected ImageView imageView;

        public TextViewTag(TextView textView, TextView textView2,ImageView imageView){
            this.textView = textView;
            this.textView2 = textView2;
            this.imageView = imageView;
        }
    }
    /**
     * Handles the old-user reply to user_set_book.
     */
    Handler usesetbookHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg!=null) {
                // what 13: asks for the status of nowbook, which is the book tapped last, and the
                // reply goes to bookStatusHander; other codes are ignored.
                if (msg.what == 13) {
                    AsyncHttpPost.getInstance(bookStatusHander).book_status(userInfo.getId(), nowbook.getId());
                }
            }
        }
    };
    /**
     * Receives both status replies: what 14 from the old-user path and what 103 from the new-user
     * path.
     */
    Handler bookStatusHander = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg!=null){
                if(msg.what==14){
                    BookStatus bkdata = (BookStatus) msg.obj;
                    // Java binds && before ||, so m_checkstatus alone is enough: the book is
                    // marked active, MainActivity opens and finishAllActivity runs. An inactive
                    // book leaves this screen as it is.
                    if (bkdata!=null && bkdata.isActive() || myuser.m_checkstatus){
                        SharedUtils.putBookStatus(BookDetailActivity.this, "1");
                        startActivity(new Intent(BookDetailActivity.this, MainActivity.class));
                        MyApplication.getInstance().finishAllActivity();
                    }
                }
                else if(msg.what==103){
                    // what 103: column 2 of the reply holds the use status. Only "1" marks the
                    // book active, and any other value, a missing cell or a null reply stores "0".
                    JSONArray jsonArray=(JSONArray)msg.obj;
                    String usestatus = "0";
                    if(jsonArray !=null){
                        usestatus = jsonArray.optString(2,"0");
                        if (usestatus.equals("1")){
                            SharedUtils.putBookStatus(BookDetailActivity.this, "1");
                        }else{
                            SharedUtils.putBookStatus(BookDetailActivity.this, "0");
                        }
                    }else{
                        SharedUtils.putBookStatus(BookDetailActivity.this, "0");
                    }
                    // Whatever the status, the stored app ads are cleared, finishAllActivity runs
                    // and the login screen opens.
                    SharedUtils.putAppAds(BookDetailActivity.this,"");
                    MyApplication.getInstance().finishAllActivity();
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
                else {
                    // Any other code only shows the status error toast.
                    ToastMaker.showShortToast("获取书本状态出错。");
                }
            }
        }
    };
}
