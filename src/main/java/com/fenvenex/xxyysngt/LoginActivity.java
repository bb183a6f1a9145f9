/*
 * Runs the startup sequence that signs the user in and chooses the next screen. initData picks the
 * first request: a returning user is fetched by unionid or registered anew, and a new user with a
 * current book id fetches that book. Any other case opens BookDetailActivity at once. Each reply
 * arrives on a main-looper Handler that writes results through SharedUtils and often starts the
 * next request, so one path runs user, then book list, then book status, then app version, and
 * another runs book details, then an update prompt. The book and userInfo fields carry state from
 * one handler to the next. Every path ends by finishing this activity after starting
 * BookDetailActivity or MainActivity, except the update buttons that open an external link.
 */
package com.fenvenex.xxyysngt;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.NewUserInfo;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.book.BookDetailActivity;
import com.fenvenex.xxyysngt.http.AsyncHttpPost;
import com.fenvenex.xxyysngt.user.AppVersion;
import com.fenvenex.xxyysngt.user.BookStatus;
import com.fenvenex.xxyysngt.user.UserInfo;
import com.fenvenex.xxyysngt.util.AppUtils;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.view.BaseDialog;
import com.fenvenex.xxyysngt.view.ToastMaker;

import java.util.List;

import org.json.JSONArray;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Screen that shows a card for the current book (book_ll, book_img, book_tv, book_tv2) while the
 * startup replies are handled; the card is made visible by the book detail and book status
 * handlers.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.book_ll)
    private LinearLayout book_ll;
    @ViewInject(R.id.book_tv)
    private TextView book_tv;
    @ViewInject(R.id.book_tv2)
    private TextView book_tv2;
    @ViewInject(R.id.book_img)
    private ImageView book_img;

    /**
     * Reads MyApplication.m_User once, when the activity is constructed; if that static is later
     * pointed at another object, this screen keeps the old one.
     */
    private final NewUserInfo myuser = MyApplication.m_User;

    /**
     * Written by initData and by bookHandler; bookHandler reparses it from storage before use, not
     * trusting this in-memory copy.
     */
    private UserInfo userInfo;
    /**
     * Set by the user handlers from the saved book, or by bookHandler from the server reply, and
     * read later by bookStatusHander for the card's image and texts.
     */
    private Book book;

    private ImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared by every image bind on this screen: images are aligned to the top-left, and the
        // launcher icon is shown if loading fails.
        imageOptions = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_START)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
    }

    @Override
    protected void initImmersionBar() {
        // Lays the toolbar out below the status bar and lets the layout move up when the soft
        // keyboard opens.
        ImmersionBar.with(this)
                .titleBar(R.id.toolbar)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void initData() {
        // A returning user is resolved from the stored profile, and a new user from the book id
        // held on the application user object.
        if (myuser.m_olduser)
        {
            String userstr = SharedUtils.getUser(LoginActivity.this);
            // An empty string or an empty JSON object both count as no stored user and lead to a
            // fresh registration.
            if (!userstr.equals("") && !userstr.equals("{}"))
            {
                userInfo = JSON.parseObject(userstr, UserInfo.class);
                // The unionid is the only key used to fetch an existing account; a parse that
                // yields null or no unionid falls back to registering.
                if (userInfo != null && userInfo.getUnionid() != null)
                    AsyncHttpPost.getInstance(userHandler).getUser(userInfo.getUnionid());
                else
                    AsyncHttpPost.getInstance(regHandler).user_register(null, null);
            }
            else
                AsyncHttpPost.getInstance(regHandler).user_register(null, null);
        }
        else
        {
            // A zero or negative current book id means there is no book to show, so the user picks
            // one on the detail screen.
            if (myuser.m_CurBookid > 0)
                AsyncHttpPost.getInstance(bookHandler).new_books(myuser.m_CurBookid);
            else
            {
                Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on every pause, whether showing or not, so a dialog window is not left
        // attached to an activity that is going away.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Called when activity stops for some reason */
    @Override
    protected void onStop() {
        super.onStop();
        // Guarded by isShowing, so a dialog already dismissed in onPause is not dismissed a second
        // time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Handles the registration reply: what 12 carries the new UserInfo and -12 only shows an error
     * toast. A success with a null payload, or any other code, leaves the screen unchanged.
     */
    Handler regHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg != null ) {
                if ( msg.what == 12 ) {
                    UserInfo userinfo = (UserInfo) msg.obj;
                    if (userinfo != null) {
                        // The profile JSON and the id are both saved here because the next
                        // handlers read them back from storage, not from this message.
                        SharedUtils.putUser(LoginActivity.this, JSON.toJSONString(userinfo));
                        SharedUtils.putUserId(LoginActivity.this, userinfo.getId());

                        String bookstr = SharedUtils.getBook(LoginActivity.this);
                        // A saved book means the user already chose one, so its classroom entry is
                        // looked up for this user; the two empty strings are passed through as
                        // given.
                        if (bookstr.equals("") == false)
                        {
                            book = JSON.parseObject(bookstr, Book.class);
                            // The reply goes to bookHandler, whose what-1 branch expects a list of
                            // books.
                            AsyncHttpPost.getInstance(bookHandler).classroom_books("" + userinfo.getId(), "", "", book.getId());
                        }
                        else
                        {
                            // With no saved book the flow stops here and the user chooses a book.
                            Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                else if (msg.what == -12) {
                    ToastMaker.showLongToast("err");
                }
            }
        }
    };
    /**
     * Same steps as regHandler for the reply to the existing-user lookup, using what 11 for
     * success and -11 for failure.
     */
    Handler userHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg != null ) {
                if (msg.what == 11) {
                    UserInfo userinfo = (UserInfo) msg.obj;
                    if (userinfo != null) {
                        SharedUtils.putUser(LoginActivity.this, JSON.toJSONString(userinfo));
                        SharedUtils.putUserId(LoginActivity.this, userinfo.getId());

                        String bookstr = SharedUtils.getBook(LoginActivity.this);
                        if (bookstr.equals("") == false)
                        {
                            book = JSON.parseObject(bookstr, Book.class);
                            // Uses the same bookHandler chain as after registration, so both
                            // sign-in routes meet in the book-list step.
                            AsyncHttpPost.getInstance(bookHandler).classroom_books("" + userinfo.getId(), "", "", book.getId());
                        }
                        else
                        {
                            Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                else if (msg.what == -11) {
                    ToastMaker.showLongToast("err");
                }
            }
        }
    };

    /**
     * Handles two kinds of book reply. What 1 is the classroom book list from the user handlers,
     * and what 102 is the book detail array requested by initData for a new user. Every other code
     * opens BookDetailActivity.
     */
    Handler bookHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg != null ) {
                if (msg.what == 1) {
                    List<Book> book_list = (List<Book>) msg.obj;
                    // Only a list of exactly one book is taken as the user's book; an empty list
                    // or several books send the user to choose on the detail screen.
                    if (book_list.size() == 1)
                    {
                        book = book_list.get(0);
                        SharedUtils.putBook(LoginActivity.this, JSON.toJSONString(book));
                        // Saves the book id and the classroom book id separately, next to the full
                        // book JSON.
                        SharedUtils.putBookId(getBaseContext(), book.getId());
                        SharedUtils.putDataBookId(getBaseContext(), book.getClassroom_book_id());
                        // The user is reparsed from storage, where the user handler wrote it just
                        // before this request, so the id matches the profile that was saved.
                        userInfo = JSON.parseObject(SharedUtils.getUser(LoginActivity.this), UserInfo.class);
                        // Next step is the status check, answered on bookStatusHander.
                        AsyncHttpPost.getInstance(bookStatusHander).book_status(userInfo.getId(), book.getId());
                    }
                    else
                    {
                        Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                else if (msg.what == 102) {
                    JSONArray jsonArr = (JSONArray) msg.obj;
                    if (jsonArr != null)
                    {
                        // The detail reply is a positional array; optInt and optString return 0 or
                        // "" for any index that is missing or cannot be converted, so a short
                        // array still builds a book with default values.
                        Integer jsonArr0 = jsonArr.optInt(0, 0);
                        Integer jsonArr1 = jsonArr.optInt(1, 0);	//1	has_diandu
                        Integer jsonArr2 = jsonArr.optInt(2, 0);    //2	has_spoken	口语
                        Integer jsonArr3 = jsonArr.optInt(3, 0);	//3	has_textbook	电子课本
                        Integer jsonArr4 = jsonArr.optInt(4, 0);
                        Integer jsonArr5 = jsonArr.optInt(5, 0);	//5	has_notes	笔记
                        Integer jsonArr6 = jsonArr.optInt(6, 0);	//6	has_gh	       五步
                        Integer jsonArr7 = jsonArr.optInt(7, 0);	//7	has_kwjj	课文解读
                        Integer jsonArr8 = jsonArr.optInt(8, 0);	//8	has_jx	金句
                        Integer jsonArr9 = jsonArr.optInt(9, 0);	//9	has_song	点歌
                        Integer jsonArr10 = jsonArr.optInt(10, 0);	//10	has_video	微课
                        Integer jsonArr11 = jsonArr.optInt(11, 0);	//11	has_exer	测验
                        Integer jsonArr12 = jsonArr.optInt(12, 0);
                        Integer jsonArr13 = jsonArr.optInt(13, 0);
                        Integer jsonArr14 = jsonArr.optInt(14, 0);
                        Integer jsonArr15 = jsonArr.optInt(15, 0);
                        Integer jsonArr16 = jsonArr.optInt(16, 0);
                        Integer jsonArr17 = jsonArr.optInt(17, 0);
                        Integer jsonArr18 = jsonArr.optInt(18, 0);
                        Integer jsonArr19 = jsonArr.optInt(19, 0);
                        Integer jsonArr20 = jsonArr.optInt(20, 0);
                        String strArr22 = jsonArr.optString(22,"");		//name
                        String strArr23 = jsonArr.optString(23,"");		//grade
                        String strArr24 = jsonArr.optString(24,"");		//photo
                        String strArr25 = jsonArr.optString(25,"");		//photourl
                        Integer jsonArr26_ = jsonArr.optInt(26, 0);    	//价格
                        Integer jsonArr27_ = jsonArr.optInt(27, 0);    	//售价
                        String strArr28 = jsonArr.optString(28,"");		//ad_info
                        String strArr29 = jsonArr.optString(29,"");		//detail
                        Integer jsonArr33_ = jsonArr.optInt(33, 0);    //status

                        // A fresh Book is built from the array, with its id taken from the
                        // application user rather than from the reply.
                        book = new Book();
                        book.setId("" + myuser.m_CurBookid);
                        book.setGrade(strArr23);
                        book.setSemester("");
                        book.setName(strArr22);
                        book.setPhoto(strArr24);
                        book.setPrice("" + jsonArr26_);
                        book.setSale_price("" + jsonArr27_);	//售价
                        book.setAd_info(strArr28);
                        book.setDetail(strArr29);
                        // Flags and status are squashed so any positive value becomes 1 while zero
                        // and negatives pass through: 5 gives "1", 0 gives "0", and -2 gives "-2".
                        book.setStatus("" + (jsonArr33_ > 0?1:jsonArr33_));	//status
                        book.has_textbook = "" + (jsonArr3 > 0?1:jsonArr3);	//has_textbook（电子课本）
                        book.has_diandu = "" + (jsonArr1 > 0?1:jsonArr1);	 	//has_diandu
                        book.has_exer = "" + (jsonArr11 > 0?1:jsonArr11);	    //has_exer
                        book.photourl = strArr25;
                        book.setActive(jsonArr33_ > 0);
                        book.has_spoken = "" + (jsonArr2 > 0?1:jsonArr2);	 	//has_spoken（口语）
                        book.has_notes = "" + (jsonArr5 > 0?1:jsonArr5);	    //has_notes（笔记）
                        // These five flags and has_word are stored as ints, while the flags above
                        // them are stored as strings.
                        book.has_video = jsonArr10 > 0?1:jsonArr10;		        //has_video（微课）
                        book.has_song = jsonArr9 > 0?1:jsonArr9;		        //has_song（点歌）
                        book.has_gh = jsonArr6 > 0?1:jsonArr6;		            //has_gh（五步课堂）
                        book.has_kwjj = jsonArr7 > 0?1:jsonArr7;		        //has_kwjj（课文解读）
                        book.has_jx = jsonArr8 > 0?1:jsonArr8;		            //has_jx（金句）
                        book.has_word = jsonArr0 > 0?1:jsonArr0;		        //has_word

                        // Saved so later screens can read the book, its id and its active state
                        // ("1" only when index 33 was positive) without another request.
                        SharedUtils.putBookId(LoginActivity.this, book.getId());
                        SharedUtils.putBook(LoginActivity.this, JSON.toJSONString(book));
                        SharedUtils.putBookStatus(LoginActivity.this, book.isActive()? "1":"0");

                        book_ll.setVisibility(View.VISIBLE);

                        // The photo address is photourl with "&filename=" and the photo name
                        // appended, then passed through the application's proxy before loading.
                        String photo = MyApplication.getProxy().getProxyUrl(book.photourl + "&filename=" + book.getPhoto());
                        x.image().bind(book_img, photo, imageOptions, null);

                        book_tv.setText(book.getName());
                        book_tv2.setText(book.getGrade() + " " + book.getSemester());

                        // This path skips the status and version requests and goes straight to the
                        // update prompt.
                        popUpdateDlg();
                    }
                    else
                        ToastMaker.showShortToast("获取book信息失败！");
                }
                else {
                    // Covers failure codes and any code other than 1 and 102.
                    Intent intent = new Intent(getApplicationContext(), BookDetailActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Handles the status reply for the book chosen in bookHandler, and reads the book field set
     * there. What 14 and -14 both end with the version request, and any other code does nothing.
     */
    Handler bookStatusHander = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg != null ) {
                if ( msg.what == 14 ) {
                    BookStatus bookStatus = (BookStatus) msg.obj;
                    // A success reply with a missing or inactive status marks the book inactive
                    // and, like the -14 reply, still continues to the version check.
                    if (bookStatus != null && bookStatus.isActive())
                    {
                        // Only an active status fills the card from the book's underscore getters
                        // and stores "1" as the status.
                        book_ll.setVisibility(View.VISIBLE);

                        SharedUtils.putBookStatus(LoginActivity.this, "1");

                        // Builds the image address by appending the book's photo name to a fixed
                        // upload path.
                        x.image().bind(book_img, "http://books.example/upload/book/" + book.getPhoto_(), imageOptions, null);
                        book_tv.setText(book.getGrade_() + " " + book.getSemester_());
                        book_tv2.setText(book.getPublisher_());

                        AsyncHttpPost.getInstance(versionHandler).version();
                    }
                    else
                    {
                        SharedUtils.putBookStatus(LoginActivity.this, "0");
                        // An inactive book keeps the card as it was and moves on to the version
                        // check.
                        AsyncHttpPost.getInstance(versionHandler).version();
                    }
                }
                else if (msg.what == -14) {
                    // A failed status request still shows the card, but records the book as
                    // inactive.
                    SharedUtils.putBookStatus(LoginActivity.this, "0");

                    book_ll.setVisibility(View.VISIBLE);
                    x.image().bind(book_img, "http://books.example/upload/book/" + book.getPhoto_(), imageOptions, null);
                    book_tv.setText(book.getGrade_() + " " + book.getSemester_());
                    book_tv2.setText(book.getPublisher_());

                    AsyncHttpPost.getInstance(versionHandler).version();
                }
            }
        }
    };

    /**
     * Handles the app version reply. The update prompt appears only when a version code is present
     * and greater than the installed one; every other case reaches MainActivity after one second.
     */
    Handler versionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg != null ) {
                if ( msg.what == 16 ) {
                    AppVersion appVersion = (AppVersion) msg.obj;
                    // The null check on getVersion_code runs before the comparison, so a missing
                    // code never gets unboxed.
                    if (appVersion != null && appVersion.getVersion_code() != null && appVersion.getVersion_code() > AppUtils.getVersionCode(LoginActivity.this.getBaseContext()))
                    {
                        BaseDialog.getDialog(LoginActivity.this, "新版本更新内容", appVersion.getInfo(), null,"马上更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // With a non-empty link the user is sent to it and this activity
                                // stays open; with no link the update button acts like cancel and
                                // goes on to MainActivity.
                                if (appVersion.getOpen_qq_url() != null && !appVersion.getOpen_qq_url().equals("")) {
                                    Uri uri = Uri.parse(appVersion.getOpen_qq_url());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } else {
                                    // This Handler binds to the looper of the click's thread, the
                                    // main thread, and the one-second delay runs before
                                    // MainActivity starts and this activity finishes.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 1000);
                                }
                                dlg.dismiss();
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();

                                // Dismisses first, then waits one second before leaving, like
                                // every other non-update outcome of the version check.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 1000);
                            }
                        }).show();
                    }
                    else
                    {
                        // Covers a missing reply object, a missing version code, or a version that
                        // is not newer.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, 1000);
                    }
                }
                else if (msg.what == -16) {
                    // A failed version request does not block startup; the user still reaches
                    // MainActivity.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 1000);
                }
            }
        }
    };

    /**
     * Ends the new-user path: when m_apkType is positive it shows an update dialog with
     * m_apkDetail, and otherwise it waits two seconds and opens MainActivity.
     */
    private void popUpdateDlg()
    {
        // Zero or negative m_apkType means no update to offer.
        if (myuser.m_apkType > 0)
        {
            BaseDialog.getDialog(this, "新版本更新内容", myuser.m_apkDetail, null,"马上更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // The update button opens a fixed download page in an external viewer and does
                    // not start MainActivity, so this activity stays underneath.
                    Uri uri = Uri.parse("https://app.example/Ufiles/wxlink?appid=com.fenvenex.xxyysngt&source=com.fenvenex.xxyysngt");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    dlg.dismiss();
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();

                    // Cancel waits two seconds, not the one second used by versionHandler, before
                    // opening MainActivity and finishing.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                }
            }).show();
        }
        else
        {
            // The two-second wait leaves the book card that was just filled in on screen before
            // MainActivity opens.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }
}
