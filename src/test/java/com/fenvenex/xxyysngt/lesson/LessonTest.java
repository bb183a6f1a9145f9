/*
 * Robolectric tests of the lesson flow from login to the unit grid, the lesson list, and the
 * audio, video and full-screen lesson screens, plus the static helpers that the rule tests import.
 * setUp starts the stub host, selects book 11, and stores it as unpaid with sale price 6805; each
 * test then builds screens that load their data from Host.server. The helpers open unit 101's
 * lesson list, open a lesson from it, read private fields, report the next started screen and drag
 * the seek bar. One helper holds back a server answer with a latch, so a test can act before the
 * reply arrives.
 */
package com.fenvenex.xxyysngt.lesson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.host.Host;
import stub.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {
    /**
     * The application context, set in setUp; it is static so the static helpers can build intents
     * and store the book status.
     */
    static Context ctx;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ctx = RuntimeEnvironment.getApplication();
        MyApplication.m_User.changebookid(11);
        SharedUtils.putBookStatus(ctx, "0");
        Book book = new Book();
        // Stored as 6805; pay prompts show it as 68.05.
        book.setSale_price("6805");
        SharedUtils.putBook(ctx, JSON.toJSONString(book));
    }

    static View row(AdapterView<?> v, int i) {
        // Builds a new row view on each call, so it reflects the adapter's state at that moment.
        return v.getAdapter().getView(i, null, v);
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // When the activity recorded no start, starts made through the application are checked;
        // null means nothing was started.
        if (i == null) i = shadowOf(a.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static LessonListActivity list(String pIndex) {
        // p_index is passed through: the rule tests open the list with "0" for the guide-video
        // case and with "1" otherwise.
        Intent i = new Intent(ctx, LessonListActivity.class).putExtra("book_id", "11").putExtra("unit_id", "101")
                .putExtra("unit_name", "Unit 1").putExtra("p_index", pIndex);
        LessonListActivity a = Robolectric.buildActivity(LessonListActivity.class, i).setup().get();
        ListView lv = a.findViewById(R.id.listview);
        // The rows are filled only after the list loads, so the helper waits for the adapter.
        assertTrue(Host.waitFor(() -> lv.getAdapter() != null));
        return a;
    }

    /** Opens the lesson at the given row of unit 101's list. */
    static Activity lesson(int position) {
        LessonListActivity a = list("1");
        row((ListView) a.findViewById(R.id.listview), position).performClick();
        return Host.follow(a);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        // Reads the field by name through ReflectionHelpers; the cast is unchecked, so a wrong T
        // fails only where the value is used.
        return (T) ReflectionHelpers.getField(o, name);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Holds the server's first answer to the given call until the latch opens (five seconds at most). */
    public static CountDownLatch hold(String api) {
        // The current handler for the call is kept, so it can be restored and can produce the real
        // answer.
        Map<String, StubServer.Api> apis = ReflectionHelpers.getField(Host.server, "apis");
        StubServer.Api answer = apis.get(api);
        CountDownLatch open = new CountDownLatch(1);
        Host.server.on(api, p -> {
            // await's result is ignored, so after five seconds the answer goes out even if the
            // latch never opened.
            open.await(5, TimeUnit.SECONDS);
            // Restoring the kept handler before answering means calls made after this point are
            // answered at once.
            Host.server.on(api, answer);
            return answer.answer(p);
        });
        return open;
    }

    /** Drags the seek bar to the given percent and lets go. */
    static void seek(Activity a, int percent) {
        SeekBar bar = a.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser true stands for a drag by the user; calling onStopTrackingTouch afterwards
        // completes it as a release.
        l.onProgressChanged(bar, percent, true);
        l.onStopTrackingTouch(bar);
    }

    /** An audio lesson, loaded (p_index 1: without the guide video). */
    static LessonMainActivity audioLesson() {
        LessonMainActivity lm = (LessonMainActivity) lesson(0);
        assertTrue(Host.waitFor(() -> field(lm, "player1") != null));
        return lm;
    }

    @Test
    public void unitGridOpensTheFirstUnitAndAsksToPayForLaterOnes() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Host.run(3000) lets the login screen move on before the main screen is followed.
        Host.run(3000);
        Activity main = Host.follow(login);
        GridView tiles = main.findViewById(R.id.gridView);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View tile = row(tiles, i);
            // The tile whose texts contain 干货课堂 opens the unit grid.
            if (Host.texts(tile).contains("干货课堂")) tile.performClick();
        }
        Activity units = Host.follow(main);
        GridView grid = units.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
        // Three units; with the book unpaid, only the first is open.
        assertEquals(3, grid.getAdapter().getCount());
        View second = row(grid, 1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.lock_ll).getVisibility());
        second.performClick();
        assertEquals(PayDemoActivity.class.getName(), next(units));
        View first = row(grid, 0);
        assertEquals(View.GONE, first.findViewById(R.id.lock_ll).getVisibility());
        first.performClick();
        Activity lessons = Host.follow(units);
        assertTrue(lessons instanceof LessonListActivity);
        assertEquals("101", lessons.getIntent().getStringExtra("unit_id"));
        assertEquals("Unit 1", ((TextView) lessons.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void lessonListOpensAudioAndVideoLessonsAndLocksLaterOnes() {
        LessonListActivity a = list("1");
        ListView lv = a.findViewById(R.id.listview);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Hello 打招呼 | 认识新朋友 | ", Host.texts(row(lv, 0)));
        row(lv, 0).performClick();
        assertEquals(LessonMainActivity.class.getName(), next(a));
        row(lv, 1).performClick();
        assertEquals(LessonVideoMainActivity.class.getName(), next(a));
        View third = row(lv, 2);
        // Row 2 is locked while the book is unpaid and opens payment, whereas rows 0 and 1 opened
        // the audio and video lessons.
        assertEquals(View.VISIBLE, third.findViewById(R.id.lock_ll).getVisibility());
        third.performClick();
        assertEquals(PayDemoActivity.class.getName(), next(a));
    }

    @Test
    public void audioLessonFollowsTheTimeAndStopsForItsExercises() {
        LessonMainActivity lm = audioLesson();
        Player player = field(lm, "player1");
        // Lesson audio and slide images are cached under the book id prefix 11_.
        assertTrue(new File(MyApplication.m_cachepath + "11_l1001.mp3").exists());
        assertTrue(new File(MyApplication.m_cachepath + "11_s6.png").exists());
        assertEquals("Hello 打招呼", text(lm, R.id.title_tv));
        assertTrue(player.mediaPlayer.isPlaying());
        // Seeking to 7 percent passes the first exercise, which stops playback and shows lxll_iv;
        // the exercise panel ll_e1 appears 1500 ms later.
        seek(lm, 7);
        Host.run(500);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, shown(lm, R.id.lxll_iv));
        Host.run(1500);
        assertEquals(View.VISIBLE, shown(lm, R.id.ll_e1));
        assertEquals("What's this?", text(lm, R.id.tv1_e1));
        click(lm, R.id.continue_bt);
        assertEquals(View.GONE, shown(lm, R.id.ll_e1));
        Host.run(100);
        // Continuing resumes at the exercise's start of 5 s, so the position read after 100 ms
        // lies between 5000 and 5300.
        int at = player.mediaPlayer.getCurrentPosition();
        assertTrue(at + "", at > 5000 && at < 5300);
        Host.run(5500);
        // Another 5500 ms moves past the 10 s slide, which is merged index 2.
        assertEquals(2, (int) field(lm, "now_playing_index"));
        // left_iv steps back to the exercise, which shows again after 1600 ms with playback
        // paused; a second left_iv closes the exercise and resumes playback.
        click(lm, R.id.left_iv);
        Host.run(1600);
        assertEquals(View.VISIBLE, shown(lm, R.id.ll_e1));
        assertFalse(player.mediaPlayer.isPlaying());
        click(lm, R.id.left_iv);
        assertEquals(View.GONE, shown(lm, R.id.ll_e1));
        assertEquals(View.GONE, shown(lm, R.id.continue_rl));
        assertTrue(player.mediaPlayer.isPlaying());
        // Two forward steps from the exercise land at the 10 s slide.
        click(lm, R.id.right_iv);
        click(lm, R.id.right_iv);
        Host.run(100);
        at = player.mediaPlayer.getCurrentPosition();
        assertTrue(at + "", at >= 10000 && at < 10300);
        click(lm, R.id.tab_tv2);
        assertEquals("学会用 Hello 和 Hi 打招呼。", text(lm, R.id.info_tv));
        assertEquals(View.GONE, shown(lm, R.id.listview));
        click(lm, R.id.tab_tv3);
        assertEquals(View.VISIBLE, shown(lm, R.id.teacher_tv));
        // tab_tv4 opens payment while the book is unpaid.
        click(lm, R.id.tab_tv4);
        assertEquals(PayDemoActivity.class.getName(), next(lm));
        click(lm, R.id.tab_tv1);
        ListView others = lm.findViewById(R.id.listview);
        row(others, 2).performClick();
        assertEquals(PayDemoActivity.class.getName(), next(lm));
        // Choosing another unlocked lesson starts its screen and finishes this one.
        row(others, 1).performClick();
        assertEquals(LessonVideoMainActivity.class.getName(), next(lm));
        assertTrue(lm.isFinishing());
    }

    @Test
    public void aLessonWithoutSlidesIgnoresThePlayerButtons() {
        // Lesson 9999 has no stub slides, so both screens show the data-pending toast; the play
        // and forward clicks that follow must raise no error.
        Intent i = new Intent(ctx, LessonMainActivity.class).putExtra("lesson", "{\"id\":\"9999\"}").putExtra("p_index", "1").putExtra("s_index", "2");
        LessonMainActivity lm = Robolectric.buildActivity(LessonMainActivity.class, i).setup().get();
        LessonMainHPActivity hp = Robolectric.buildActivity(LessonMainHPActivity.class, i).setup().get();
        assertTrue(Host.waitFor(() -> "数据整理中...".equals(ShadowToast.getTextOfLatestToast())));
        click(hp, R.id.play_iv);
        click(hp, R.id.right_iv);
        click(lm, R.id.play_iv);
        click(lm, R.id.right_iv);
        // qp_tv still starts the full-screen screen when the lesson has no slides.
        click(lm, R.id.qp_tv);
        assertEquals(LessonMainHPActivity.class.getName(), next(lm));
    }

    @Test
    public void forwardLandsOnASlideThatStartsAtAFractionalSecond() {
        Object slide = JSON.parseArray("[1003, 99, \"12.5\", \"s99.png\"]");
        Host.server.table("lesson", "slides").add(7, slide); // between lesson 1003's slides at 0 and 30 s
        // Paid status unlocks row 2, which this test opens.
        SharedUtils.putBookStatus(ctx, "1");
        LessonMainActivity lm = (LessonMainActivity) lesson(2);
        assertTrue(Host.waitFor(() -> field(lm, "player1") != null));
        click(lm, R.id.right_iv);
        Host.run(300);
        // The extra slide is removed before the assertion, so the server table is restored
        // whatever the result.
        Host.server.table("lesson", "slides").remove(slide);
        // Index 1 is the 12.5 s slide, so one forward step from the start lands on it rather than
        // on the 30 s slide.
        assertEquals(1, (int) field(lm, "now_playing_index"));
    }

    @Test
    public void closingTheLessonBeforeItsSlidesArriveOpensNothing() {
        closeBeforeTheExercisesArrive(0, LessonMainActivity.class, LessonMainHPActivity.class);
    }

    /**
     * Opens both screens on the lesson at the given row of unit 101's list and closes them while the server holds
     * back the exercises; the late reply then opens no wait dialog.
     */
    static void closeBeforeTheExercisesArrive(int position, Class<? extends Activity> main, Class<? extends Activity> full) {
        LessonListActivity list = list("1");
        row((ListView) list.findViewById(R.id.listview), position).performClick();
        Intent i = shadowOf(list).getNextStartedActivity();
        // The hold is installed after the lesson's intent is taken and before either screen is
        // built, so their exercise requests wait on the latch.
        CountDownLatch exercises = hold("gh_slideexer");
        // Each screen goes through setup, pause, stop and destroy before the latch opens, so the
        // reply reaches a destroyed screen.
        Activity m = Robolectric.buildActivity(main, i).setup().pause().stop().destroy().get();
        Activity f = Robolectric.buildActivity(full, i).setup().pause().stop().destroy().get();
        exercises.countDown();
        // The exercise list is still stored after destroy; the real check is that neither screen
        // set its dialog field.
        assertTrue(Host.waitFor(() -> field(m, "lessonExerciseList") != null && field(f, "lessonExerciseList") != null));
        assertNull(field(m, "dialog"));
        assertNull(field(f, "dialog"));
    }
}
