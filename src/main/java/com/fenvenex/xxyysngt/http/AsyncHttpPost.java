/*
 * Each public method names one server call, sets its what code and reply type, and lists its form
 * fields as key/value pairs. The post overloads add the user id, send the request through xUtils,
 * parse the reply and post a Message to the caller's handler. A success sends what with the parsed
 * object. A network failure or an unparsable reply sends -what with null. A cancelled request
 * sends nothing.
 */
package com.fenvenex.xxyysngt.http;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.alipay.PayMian;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.MyConstants;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.dialog.Dialogs;
import com.fenvenex.xxyysngt.entity.AppShare;
import com.fenvenex.xxyysngt.kewen.KewenText;
import com.fenvenex.xxyysngt.lesson.Lesson;
import com.fenvenex.xxyysngt.lesson.LessonExercise;
import com.fenvenex.xxyysngt.lesson.LessonImage;
import com.fenvenex.xxyysngt.lesson.Unit;
import com.fenvenex.xxyysngt.song.Songs;
import com.fenvenex.xxyysngt.test.TestExercise;
import com.fenvenex.xxyysngt.test.TestResult;
import com.fenvenex.xxyysngt.user.AppTuijian;
import com.fenvenex.xxyysngt.user.AppVersion;
import com.fenvenex.xxyysngt.user.BookStatus;
import com.fenvenex.xxyysngt.user.UserInfo;
import com.fenvenex.xxyysngt.user.UserOrder;
import com.fenvenex.xxyysngt.word.Stt;
import com.fenvenex.xxyysngt.word.Word;
import com.fenvenex.xxyysngt.wxapi.WxPay;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;

/**
 * Posts each call's arguments to the app's API (MyConstants.xxrootUrl + call name) and hands the reply to the
 * handler: new-API calls (codes 96 and up) give a positional JSONArray, old-API calls a fastjson bean or list;
 * a failed call gives the negative code.
 */
public class AsyncHttpPost {
    /**
     * May be null; replies are then dropped.
     */
    private final Handler handler;
    /**
     * Sent as the message's arg1; only audioscore2 sets it, so every other call sends 0.
     */
    private int arg1;

    private AsyncHttpPost(Handler handler) {
        this.handler = handler;
    }

    public static AsyncHttpPost getInstance(Handler handler) {
        // Returns a new object on every call, so one call's arg1 never carries over to another.
        return new AsyncHttpPost(handler);
    }

    /**
     * Fields only with no bean, so the reply is parsed as a JSONArray for the caller to read by
     * position.
     */
    private void post(String api, int what, String... params) {
        post(api, what, null, false, params);
    }

    private void post(String api, final int what, final Class<?> bean, final boolean list, String... params) {
        RequestParams request = new RequestParams(MyConstants.xxrootUrl + api);
        // Reads the params two at a time: an odd trailing key is dropped and a null value is sent
        // as empty. For example, ("bookid","7","type",null) posts bookid=7 and an empty type
        // field.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addBodyParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        post(request, what, bean, list);
    }

    private void post(RequestParams request, final int what, final Class<?> bean, final boolean list) {
        // Every request gets this field, including the multipart uploads and the requests built by
        // the caller for stt; with no saved user it is 0.
        request.addBodyParameter("userid", String.valueOf(MyApplication.m_User.m_ID));
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Object obj;
                try {
                    // With no bean, the reply must be a JSON array. With list set, fastjson parses
                    // a list that is copied into an ArrayList; otherwise it parses one bean. If
                    // the reply does not fit the expected shape, an exception is thrown.
                    if (bean == null) obj = new JSONArray(result);
                    else if (list) obj = new ArrayList<>(JSON.parseArray(result, bean));
                    else obj = JSON.parseObject(result, bean);
                } catch (Exception e) {
                    // A parse failure is reported the same way as a network error, so a handler
                    // must check the sign of what before casting obj.
                    send(-what, null);
                    return;
                }
                send(what, obj);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network and server errors both give -what with no detail.
                send(-what, null);
            }

            // A cancelled call sends the handler no message at all.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void send(int what, Object obj) {
        // Example: if audioscore2(file, text, 3) succeeds, the handler gets what 500, arg1 3 and
        // the reply array.
        if (handler != null) handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    // ---- start-up, book choice (old API) ----
    public void getUser(String unionid) {
        // Replies with a UserInfo bean under 11; unionid is posted unchanged.
        post("getUser", 11, UserInfo.class, false, "unionid", unionid);
    }

    public void user_register(String unionid, String appid) {
        // Posts unionid and appid, and replies with a UserInfo bean under 12.
        post("user_register", 12, UserInfo.class, false, "unionid", unionid, "appid", appid);
    }

    public void classroom_books(String userId, String grade, String semester, String bookId) {
        // Replies with a list of Book under 1; the user_id field is sent in addition to the
        // automatic userid.
        post("classroom_books", 1, Book.class, true, "user_id", userId, "grade", grade, "semester", semester, "book_id", bookId);
    }

    public void book_status(String userId, String bookId) {
        // Replies with a BookStatus bean under 14.
        post("book_status", 14, BookStatus.class, false, "user_id", userId, "book_id", bookId);
    }

    public void version() {
        // Posts only the automatic userid; the reply is an AppVersion bean under 16.
        post("version", 16, AppVersion.class, false);
    }

    public void app() {
        post("app", 17, AppTuijian.class, false);
    }

    public void user_set_book(String userId, String bookId) {
        // Replies with the UserInfo bean under 13.
        post("user_set_book", 13, UserInfo.class, false, "user_id", userId, "book_id", bookId);
    }

    // ---- start-up, book choice (new API) ----
    public void new_books(int bookId) {
        // The int id goes out as text; the reply array arrives under 102.
        post("new_books", 102, "bookid", String.valueOf(bookId));
    }

    public void book_type() {
        // Posts only userid; the array arrives under 104.
        post("book_type", 104);
    }

    public void allbook_list() {
        post("allbook_list", 105);
    }

    public void new_book_status(String bookId) {
        post("new_book_status", 103, "bookid", bookId);
    }

    // ---- shared by several modules ----
    public void units(String userId, String bookId) {
        // Posts the same fields as units_ and units2, but replies under 2, so one handler can tell
        // the three apart.
        post("units", 2, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    public void units_(String userId, String bookId) {
        post("units_", 21, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    public void gh_units(String bookId) {
        // The reply array arrives under 155.
        post("gh_units", 155, "bookid", bookId);
    }

    public void videounit(String bookId, int type) {
        // type is sent as text; the reply arrives under 148.
        post("videounit", 148, "bookid", bookId, "type", String.valueOf(type));
    }

    public void words(String userId, String bookId, String unitId) {
        // Replies with a list of Word under 3.
        post("words", 3, Word.class, true, "user_id", userId, "book_id", bookId, "unit_id", unitId);
    }

    /** Old API: posts the caller's multipart request (audio, text, format) to the scoring service. */
    public void stt(Context context, RequestParams params) {
        // Posts the caller's own RequestParams, adding userid to it; the reply is one Stt bean
        // under 4.
        post(params, 4, Stt.class, false);
    }

    /** New API: uploads the recording with the text it should say; the reply's [0] is the score. */
    public void audioscore(File audio, String text) {
        // Replies under 500 with the reply array.
        upload("audioscore", audio, text);
    }

    private void upload(String api, File audio, String text) {
        RequestParams request = new RequestParams(MyConstants.xxrootUrl + api);
        // Multipart, so the File is sent as a file part beside the text field.
        request.setMultipart(true);
        request.addBodyParameter("audio", audio);
        request.addBodyParameter("text", text);
        // Code 500 is used by both audioscore and audioscore2; their messages differ only in arg1.
        post(request, 500, null, false);
    }

    // ---- account (user centre, orders, contact us, WeChat) ----
    public void app_share() {
        // Posts only userid and parses the reply as a list.
        post("app_share", 38, AppShare.class, true);
    }

    public void user_off(String unionid) {
        post("user_off", 39, UserInfo.class, false, "unionid", unionid);
    }

    public void myorder(String userId) {
        // Replies with a list of UserOrder under 18.
        post("myorder", 18, UserOrder.class, true, "user_id", userId);
    }

    public void new_myorder() {
        // Posts only userid; the array arrives under 120.
        post("new_myorder", 120);
    }

    public void service_qcode() {
        post("service_qcode", 165);
    }

    public void servicecode() {
        post("servicecode", 126);
    }

    public void gethtml(String name) {
        // Code 96 is the lowest of the JSONArray codes; the name is posted unchanged.
        post("gethtml", 96, "name", name);
    }

    public void wxfindpay(String wxCode) {
        // The code is sent as the field "code"; the array arrives under 122.
        post("wxfindpay", 122, "code", wxCode);
    }

    // ---- payment ----
    public void unifiedorder3(String userId, String bookId, String appid) {
        // The order calls reply with a PayMian bean (unifiedorder3, alifdorder) or a WxPay bean
        // (unifiedorder, wxfindorder). The query calls post the same three fields plus
        // out_trade_no and reply with UserInfo.
        post("unifiedorder3", 9, PayMian.class, false, "user_id", userId, "book_id", bookId, "appid", appid);
    }

    public void unifiedorder(String userId, String bookId, String appid) {
        post("unifiedorder", 24, WxPay.class, false, "user_id", userId, "book_id", bookId, "appid", appid);
    }

    public void queryorder3(String userId, String bookId, String appid, String outTradeNo) {
        // The query pairs are unifiedorder3 with queryorder3 (9 and 10), unifiedorder with
        // queryorder (24 and 37), alifdorder with alifdqueryorder (70 and 71), and wxfindorder
        // with wfdqueryorder (68 and 69).
        post("queryorder3", 10, UserInfo.class, false, "user_id", userId, "book_id", bookId, "appid", appid, "out_trade_no", outTradeNo);
    }

    public void queryorder(String userId, String bookId, String appid, String outTradeNo) {
        post("queryorder", 37, UserInfo.class, false, "user_id", userId, "book_id", bookId, "appid", appid, "out_trade_no", outTradeNo);
    }

    public void alifdorder(String userId, String bookId, String appid) {
        post("alifdorder", 70, PayMian.class, false, "user_id", userId, "book_id", bookId, "appid", appid);
    }

    public void wxfindorder(String userId, String bookId, String appid) {
        post("wxfindorder", 68, WxPay.class, false, "user_id", userId, "book_id", bookId, "appid", appid);
    }

    public void alifdqueryorder(String userId, String bookId, String appid, String outTradeNo) {
        post("alifdqueryorder", 71, UserInfo.class, false, "user_id", userId, "book_id", bookId, "appid", appid, "out_trade_no", outTradeNo);
    }

    public void wfdqueryorder(String userId, String bookId, String appid, String outTradeNo) {
        post("wfdqueryorder", 69, UserInfo.class, false, "user_id", userId, "book_id", bookId, "appid", appid, "out_trade_no", outTradeNo);
    }

    public void bookdetail(String bookId) {
        // The reply array arrives under 106.
        post("bookdetail", 106, "bookid", bookId);
    }

    /** Kind 0 WeChat app pay, 1 Alipay app pay, 2 WeChat QR, 3 Alipay QR: WeChat replies 109, Alipay 110. */
    public void payorder(int kind, String bookId, String price) {
        // kind % 2 picks the code: kinds 0 and 2 give 109, and kinds 1 and 3 give 110. For
        // example, kind 3 posts kind=3 and replies under 110.
        post("payorder", kind % 2 == 0 ? 109 : 110, "kind", String.valueOf(kind), "bookid", bookId, "price", price);
    }

    public void new_wxqueryorder(int bookId) {
        // The int id goes out as text; the replies arrive under 107 and 108, and queryHandler
        // reads [0] of each as the trade state.
        post("new_wxqueryorder", 107, "bookid", String.valueOf(bookId));
    }

    public void new_aliqueryorder(int bookId) {
        post("new_aliqueryorder", 108, "bookid", String.valueOf(bookId));
    }

    // ---- words ----
    public void wordunit(String bookId) {
        post("wordunit", 130, "bookid", bookId);
    }

    public void wordlist(String unitId, int type) {
        // type is sent as text; the reply arrives under 131.
        post("wordlist", 131, "unitid", unitId, "type", String.valueOf(type));
    }

    public void completed_task1(String unitId, String wordId, String exercount, String task) {
        // The three completed_task calls differ only in endpoint and code, 127 to 129; every
        // field, including exercount, is a string sent unchanged.
        post("completed_task1", 127, "unitid", unitId, "wordid", wordId, "exercount", exercount, "task", task);
    }

    public void completed_task2(String unitId, String wordId, String exercount, String task) {
        post("completed_task2", 128, "unitid", unitId, "wordid", wordId, "exercount", exercount, "task", task);
    }

    public void completed_task3(String unitId, String wordId, String exercount, String task) {
        post("completed_task3", 129, "unitid", unitId, "wordid", wordId, "exercount", exercount, "task", task);
    }

    public void user_completed_task1(String userId, String bookId, String unitId, String wordId, String task) {
        // user_completed_task1 to 3 use codes 41 to 43, but since they pass no bean, their replies
        // are also JSONArrays.
        post("user_completed_task1", 41, "user_id", userId, "book_id", bookId, "unit_id", unitId, "word_id", wordId, "task", task);
    }

    public void user_completed_task2(String userId, String bookId, String unitId, String wordId, String task) {
        post("user_completed_task2", 42, "user_id", userId, "book_id", bookId, "unit_id", unitId, "word_id", wordId, "task", task);
    }

    public void user_completed_task3(String userId, String bookId, String unitId, String wordId, String task) {
        post("user_completed_task3", 43, "user_id", userId, "book_id", bookId, "unit_id", unitId, "word_id", wordId, "task", task);
    }

    // ---- lessons ----
    public void tongbu_units(String userId, String bookId) {
        // Uses code 35, the same code as user_quiz, whose reply is a TestResult list rather than a
        // Unit list.
        post("tongbu_units", 35, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    public void audio_image(String userId, String lessonId) {
        // Replies with a list of LessonImage under 6.
        post("audio_image", 6, LessonImage.class, true, "user_id", userId, "lesson_id", lessonId);
    }

    public void audio_exercise(String userId, String lessonId) {
        // Replies with a list of LessonExercise under 7.
        post("audio_exercise", 7, LessonExercise.class, true, "user_id", userId, "lesson_id", lessonId);
    }

    public void lessonlist(String bookId, String unitId) {
        // lessonlist and kwlessonlist post the same fields and both reply under 156.
        post("lessonlist", 156, "bookid", bookId, "unitid", unitId);
    }

    public void gh_slide(String lessonId) {
        // gh_slide and gh_slideexer reply under 157 and 158; kw_slide and kw_slideexer reply under
        // 159 and 160.
        post("gh_slide", 157, "lessonid", lessonId);
    }

    public void gh_slideexer(String lessonId) {
        post("gh_slideexer", 158, "lessonid", lessonId);
    }

    // ---- texts ----
    // read-aloud
    public void textunits(String bookId) {
        // The reply array arrives under 133.
        post("textunits", 133, "bookid", bookId);
    }

    public void sentancelist(String unitId) {
        // The reply array arrives under 134.
        post("sentancelist", 134, "unitid", unitId);
    }

    public void getKewenSections(String bookId, String unitId) {
        // Replies with a list of KewenText under 25.
        post("getKewenSections", 25, KewenText.class, true, "book_id", bookId, "unit_id", unitId);
    }

    /** Old API: posts the caller's multipart request (audio, text, format) to the scoring service. */
    public void stt4(Context context, RequestParams params) {
        // Like stt, but the Stt bean comes back under 27.
        post(params, 27, Stt.class, false);
    }

    // explained lessons
    public void tongbu_lesson(String userId, String unitId) {
        // Replies with a list of Lesson under 28.
        post("tongbu_lesson", 28, Lesson.class, true, "user_id", userId, "unit_id", unitId);
    }

    public void kwlessonlist(String bookId, String unitId) {
        post("kwlessonlist", 156, "bookid", bookId, "unitid", unitId);
    }

    public void tongbu_image(String userId, String lessonId) {
        // Replies with a list of LessonImage under 29, the same bean type audio_image uses under
        // 6.
        post("tongbu_image", 29, LessonImage.class, true, "user_id", userId, "lesson_id", lessonId);
    }

    public void kw_slide(String lessonId) {
        post("kw_slide", 159, "lessonid", lessonId);
    }

    public void tongbu_exercise(String userId, String lessonId) {
        // Replies with a list of LessonExercise under 30.
        post("tongbu_exercise", 30, LessonExercise.class, true, "user_id", userId, "lesson_id", lessonId);
    }

    public void kw_slideexer(String lessonId) {
        post("kw_slideexer", 160, "lessonid", lessonId);
    }

    // ---- dialogs, sentences, songs ----
    // dialogs and songs
    public void getDailogSections(String bookId, String unitId) {
        // Replies with a list of Dialogs, each filled with its nested datalist levels, under 23.
        post("getDailogSections", 23, Dialogs.class, true, "book_id", bookId, "unit_id", unitId);
    }

    public void videotrack(String unitId, int type) {
        // type is sent as text; the reply arrives under 162.
        post("videotrack", 162, "unitid", unitId, "type", String.valueOf(type));
    }

    public void getSongSections(String bookId, String unitId) {
        // Replies with a list of Songs under 22.
        post("getSongSections", 22, Songs.class, true, "book_id", bookId, "unit_id", unitId);
    }

    public void songlist(String bookId, String unitId) {
        // The reply array arrives under 149.
        post("songlist", 149, "bookid", bookId, "unitid", unitId);
    }

    /** Old API: posts the caller's multipart request (audio, text, format) to the scoring service. */
    public void stt3(Context context, RequestParams params) {
        // Like stt, but the Stt bean comes back under 26.
        post(params, 26, Stt.class, false);
    }

    // sentences
    public void patternunit(String bookId) {
        // The reply array arrives under 163.
        post("patternunit", 163, "bookid", bookId);
    }

    public void patternlist(String unitId) {
        // The reply array arrives under 164.
        post("patternlist", 164, "unitid", unitId);
    }

    public void units2(String userId, String bookId) {
        // Posts the same fields as units, but replies under 32.
        post("units2", 32, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    /** Old API: like stt, for the sentence at index (the reply's index_). */
    public void stt2(Context context, RequestParams params, int index) {
        // The index is sent as a form field, and both it and the userid added later are written
        // into the caller's own params object.
        params.addBodyParameter("index", String.valueOf(index));
        post(params, 8, Stt.class, false);
    }

    /** Like audioscore, for the sentence at index (the reply's arg1). */
    public void audioscore2(File audio, String text, int index) {
        // Set before the upload so the index comes back as arg1 of the 500 message, and also of
        // -500 on failure.
        arg1 = index;
        upload("audioscore2", audio, text);
    }

    // ---- unit tests ----
    public void testunits(String bookId) {
        // The reply array arrives under 135.
        post("testunits", 135, "bookid", bookId);
    }

    public void get_testlist(String unitId) {
        // The reply array arrives under 136.
        post("get_testlist", 136, "unitid", unitId);
    }

    public void submittest(String unitId, String answers, String score, String timelong, String accuracy) {
        // Sends the time as timelong, while add_user_test sends the same value under time_long.
        post("submittest", 138, "unitid", unitId, "answers", answers, "score", score, "timelong", timelong, "accuracy", accuracy);
    }

    public void testhistory(String unitId) {
        // The reply array arrives under 137.
        post("testhistory", 137, "unitid", unitId);
    }

    public void get_quiz_list(String userId, String unitId) {
        // Replies with a list of TestExercise under 33.
        post("get_quiz_list", 33, TestExercise.class, true, "user_id", userId, "unit_id", unitId);
    }

    public void add_user_test(String userId, String unitId, String answers, String score, String timelong, String accuracy) {
        // Replies with a list of TestResult under 34.
        post("add_user_test", 34, TestResult.class, true, "user_id", userId, "unit_id", unitId, "answers", answers, "score", score, "time_long", timelong, "accuracy", accuracy);
    }

    public void user_quiz(String userId, String unitId) {
        // Replies with a list of TestResult under 35.
        post("user_quiz", 35, TestResult.class, true, "user_id", userId, "unit_id", unitId);
    }
}
