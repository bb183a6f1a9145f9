package com.fenvenex.xxyysngt.http;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.application.MyConstants;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.entity.AppShare;
import com.fenvenex.xxyysngt.lesson.LessonExercise;
import com.fenvenex.xxyysngt.lesson.LessonImage;
import com.fenvenex.xxyysngt.lesson.Unit;
import com.fenvenex.xxyysngt.user.AppTuijian;
import com.fenvenex.xxyysngt.user.AppVersion;
import com.fenvenex.xxyysngt.user.BookStatus;
import com.fenvenex.xxyysngt.user.UserInfo;
import com.fenvenex.xxyysngt.word.Stt;
import com.fenvenex.xxyysngt.word.Word;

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
    private final Handler handler;

    private AsyncHttpPost(Handler handler) {
        this.handler = handler;
    }

    public static AsyncHttpPost getInstance(Handler handler) {
        return new AsyncHttpPost(handler);
    }

    private void post(String api, int what, String... params) {
        post(api, what, null, false, params);
    }

    private void post(String api, final int what, final Class<?> bean, final boolean list, String... params) {
        RequestParams request = new RequestParams(MyConstants.xxrootUrl + api);
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addBodyParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        post(request, what, bean, list);
    }

    private void post(RequestParams request, final int what, final Class<?> bean, final boolean list) {
        request.addBodyParameter("userid", String.valueOf(MyApplication.m_User.m_ID));
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Object obj;
                try {
                    if (bean == null) obj = new JSONArray(result);
                    else if (list) obj = new ArrayList<>(JSON.parseArray(result, bean));
                    else obj = JSON.parseObject(result, bean);
                } catch (Exception e) {
                    send(-what, null);
                    return;
                }
                send(what, obj);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                send(-what, null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void send(int what, Object obj) {
        if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    // ---- start-up, book choice (old API) ----
    public void getUser(String unionid) {
        post("getUser", 11, UserInfo.class, false, "unionid", unionid);
    }

    public void user_register(String unionid, String appid) {
        post("user_register", 12, UserInfo.class, false, "unionid", unionid, "appid", appid);
    }

    public void classroom_books(String userId, String grade, String semester, String bookId) {
        post("classroom_books", 1, Book.class, true, "user_id", userId, "grade", grade, "semester", semester, "book_id", bookId);
    }

    public void book_status(String userId, String bookId) {
        post("book_status", 14, BookStatus.class, false, "user_id", userId, "book_id", bookId);
    }

    public void version() {
        post("version", 16, AppVersion.class, false);
    }

    public void app() {
        post("app", 17, AppTuijian.class, false);
    }

    public void user_set_book(String userId, String bookId) {
        post("user_set_book", 13, UserInfo.class, false, "user_id", userId, "book_id", bookId);
    }

    // ---- start-up, book choice (new API) ----
    public void new_books(int bookId) {
        post("new_books", 102, "bookid", String.valueOf(bookId));
    }

    public void book_type() {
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
        post("units", 2, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    public void units_(String userId, String bookId) {
        post("units_", 21, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    public void gh_units(String bookId) {
        post("gh_units", 155, "bookid", bookId);
    }

    public void videounit(String bookId, int type) {
        post("videounit", 148, "bookid", bookId, "type", String.valueOf(type));
    }

    public void words(String userId, String bookId, String unitId) {
        post("words", 3, Word.class, true, "user_id", userId, "book_id", bookId, "unit_id", unitId);
    }

    /** Old API: posts the caller's multipart request (audio, text, format) to the scoring service. */
    public void stt(Context context, RequestParams params) {
        post(params, 4, Stt.class, false);
    }

    /** New API: uploads the recording with the text it should say; the reply's [0] is the score. */
    public void audioscore(File audio, String text) {
        RequestParams request = new RequestParams(MyConstants.xxrootUrl + "audioscore");
        request.setMultipart(true);
        request.addBodyParameter("audio", audio);
        request.addBodyParameter("text", text);
        post(request, 500, null, false);
    }

    // ---- account (user centre, orders, contact us, WeChat) ----
    public void app_share() {
        post("app_share", 38, AppShare.class, true);
    }

    public void user_off(String unionid) {
        post("user_off", 39, UserInfo.class, false, "unionid", unionid);
    }

    // ---- payment ----

    // ---- words ----

    // ---- lessons ----
    public void tongbu_units(String userId, String bookId) {
        post("tongbu_units", 35, Unit.class, true, "user_id", userId, "book_id", bookId);
    }

    public void audio_image(String userId, String lessonId) {
        post("audio_image", 6, LessonImage.class, true, "user_id", userId, "lesson_id", lessonId);
    }

    public void audio_exercise(String userId, String lessonId) {
        post("audio_exercise", 7, LessonExercise.class, true, "user_id", userId, "lesson_id", lessonId);
    }

    public void lessonlist(String bookId, String unitId) {
        post("lessonlist", 156, "bookid", bookId, "unitid", unitId);
    }

    public void gh_slide(String lessonId) {
        post("gh_slide", 157, "lessonid", lessonId);
    }

    public void gh_slideexer(String lessonId) {
        post("gh_slideexer", 158, "lessonid", lessonId);
    }

    // ---- texts ----

    // ---- dialogs, sentences, songs ----

    // ---- unit tests ----
}
