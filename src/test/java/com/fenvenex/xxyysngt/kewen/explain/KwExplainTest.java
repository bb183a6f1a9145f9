/*
 * Covers the explained-lesson screens: the path from the unit grid through the lesson list into a
 * lesson, slides that follow the audio, the tabs, and the HP screen. It also covers lock and
 * payment rules, the three-minute trial prompt, failed downloads, playing before slides exist, and
 * cleanup on close. setUp makes every media source last 240 s and puts the user on book 11, unpaid
 * with check mode off, with a stored sale price that the trial message shows. Several checks read
 * private fields such as player1 and now_playing_index by reflection, and dialog state is judged
 * from the latest dialog shown.
 */
package com.fenvenex.xxyysngt.kewen.explain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.kewen.KewenList4Activity;
import com.fenvenex.xxyysngt.kewen.KwExpExMainActivity;
import com.fenvenex.xxyysngt.kewen.KwExplainListActivity;
import com.fenvenex.xxyysngt.kewen.KwExplainMainActivity;
import com.fenvenex.xxyysngt.kewen.KwExplainMainHPActivity;
import com.fenvenex.xxyysngt.kewen.UnitKewenActivity;
import com.fenvenex.xxyysngt.lesson.LessonTest;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KwExplainTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A 240 s length lets seeks reach past the three-minute trial limit.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        ctx = RuntimeEnvironment.getApplication();
        MyApplication.m_User.changebookid(11);
        MyApplication.m_User.m_checkstatus = false;
        SharedUtils.putBookStatus(ctx, "0");
        // The sale price is in hundredths: 6805 is shown as 68.05 in the trial message.
        SharedUtils.putBook(ctx, "{\"id\":\"11\",\"sale_price\":\"6805\"}");
    }

    /**
     * Looks only at fields declared on the object's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call sees the next started
     * activity.
     */
    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Units grid, lesson list, then the explained lesson with its slides following the audio. */
    static KwExplainMainActivity openLesson(int unit, int lesson) {
        Activity units = Robolectric.buildActivity(UnitKewenActivity.class).setup().get();
        AdapterView<?> grid = units.findViewById(R.id.gridView);
        // Book 11 has three units, so waiting for a count of 3 also ensures the grid holds its
        // full data.
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        row(grid, unit).performClick();
        Activity list = Host.follow(units);
        AdapterView<?> lessons = list.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> lessons.getAdapter() != null && lessons.getAdapter().getCount() > lesson));
        row(lessons, lesson).performClick();
        KwExplainMainActivity main = (KwExplainMainActivity) Host.follow(list);
        // The lesson is returned only after the latest dialog has closed.
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        return main;
    }

    @Test
    public void explainedLessonPlaysWithSlidesAndTabs() throws Exception {
        KwExplainMainActivity main = openLesson(0, 0);
        assertEquals("Unit 1 第1课", ((TextView) main.findViewById(R.id.title_tv)).getText().toString());
        View video = main.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Completing the intro video must hide the video view.
        shadowOf((android.widget.VideoView) video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());
        // After 13 s of audio the slide at index 1 is current. Right moves to index 2 after 1 s,
        // and left returns to index 1.
        Host.run(13000);
        assertEquals(1, field(main, "now_playing_index"));
        main.findViewById(R.id.right_iv).performClick();
        Host.run(1000);
        assertEquals(2, field(main, "now_playing_index"));
        main.findViewById(R.id.left_iv).performClick(); // back to the slide at 12.5 s, not to 12 s
        Host.run(300);
        assertEquals(1, field(main, "now_playing_index"));
        main.findViewById(R.id.tab_tv2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_tv).getVisibility());
        main.findViewById(R.id.tab_tv3).performClick();
        // The read-aloud tab passes the book id, and the next tab starts the exercise screen.
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(KewenList4Activity.class.getName(), read.getComponent().getClassName());
        assertEquals("11", read.getStringExtra("book_id"));
        main.findViewById(R.id.tab_tv4).performClick();
        assertEquals(KwExpExMainActivity.class.getName(), started(main));
        main.findViewById(R.id.qp_tv).performClick();
        KwExplainMainHPActivity hp = (KwExplainMainHPActivity) Host.follow(main);
        // The HP screen counts as ready once its player1 field is set; a reflection failure counts
        // as not ready.
        assertTrue(Host.waitFor(() -> {
            try {
                return field(hp, "player1") != null;
            } catch (Exception e) {
                return false;
            }
        }));
        hp.findViewById(R.id.fh_tv).performClick();
        assertTrue(hp.isFinishing());
        // switching lessons keeps the unit, so the read-aloud tab still has it
        AdapterView<?> others = main.findViewById(R.id.listview);
        // Tapping another lesson in the side list finishes this screen and opens the next. That
        // lesson must still carry unit 101 and its name to the read-aloud tab.
        row(others, 1).performClick();
        assertTrue(main.isFinishing());
        KwExplainMainActivity next = (KwExplainMainActivity) Host.follow(main);
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        next.findViewById(R.id.tab_tv3).performClick();
        read = shadowOf(next).getNextStartedActivity();
        assertEquals("101", read.getStringExtra("unit_id"));
        assertEquals("Unit 1", read.getStringExtra("unit_name"));
    }

    /**
     * Builds a lesson intent for the given id and audio fields, always with p_index 1 and s_index
     * 2.
     */
    static Intent lesson(String id, String audio, String audiourl) {
        return new Intent().putExtra("lesson", "{\"id\":\"" + id + "\",\"name\":\"Unit 1 第3课 Let's play\",\"audio\":\"" + audio
                + "\",\"audiourl\":\"" + audiourl + "\"}").putExtra("p_index", "1").putExtra("s_index", "2");
    }

    /**
     * Builds the screen, waits until player1 exists, then requires that the latest dialog has
     * closed.
     */
    static <T extends Activity> T playing(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        assertTrue(Host.waitFor(() -> {
            try {
                return field(a, "player1") != null;
            } catch (Exception e) {
                return false;
            }
        }));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    @Test
    public void locksFollowPaymentAndCheckMode() {
        Activity units = Robolectric.buildActivity(UnitKewenActivity.class).setup().get();
        AdapterView<?> grid = units.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.lock_ll).getVisibility());
        View locked = row(grid, 1);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_ll).getVisibility());
        locked.performClick();
        assertEquals(PayDemoActivity.class.getName(), started(units));
        // The lesson list is opened directly for unit 101. Its second lesson hides the lock with
        // INVISIBLE, which keeps the row layout unchanged, while the third stays locked.
        Intent unit = new Intent().putExtra("book_id", "11").putExtra("unit_id", "101").putExtra("unit_name", "Unit 1").putExtra("p_index", "1");
        Activity list = Robolectric.buildActivity(KwExplainListActivity.class, unit).setup().get();
        AdapterView<?> lessons = list.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> lessons.getAdapter() != null && lessons.getAdapter().getCount() == 3));
        assertEquals("第2课 Let's learn", ((TextView) row(lessons, 1).findViewById(R.id.tv2)).getText().toString());
        assertEquals(View.INVISIBLE, row(lessons, 1).findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, row(lessons, 2).findViewById(R.id.lock_ll).getVisibility());
        row(lessons, 2).performClick();
        assertEquals(PayDemoActivity.class.getName(), started(list));
        // While unpaid, lesson 1003 shows tab_tv5.
        Activity main = Robolectric.buildActivity(KwExplainMainActivity.class, lesson("1003", "", "")).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_tv5).getVisibility());

        // Check mode and payment each unlock unit 2 on their own, and each assertion rebuilds the
        // row under the current setting.
        MyApplication.m_User.m_checkstatus = true;
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.lock_ll).getVisibility());
        MyApplication.m_User.m_checkstatus = false;
        SharedUtils.putBookStatus(ctx, "1");
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.INVISIBLE, row(lessons, 2).findViewById(R.id.lock_ll).getVisibility());
        row(lessons, 2).performClick();
        assertEquals(KwExplainMainActivity.class.getName(), started(list));
        // Once paid, the same lesson hides tab_tv5.
        main = Robolectric.buildActivity(KwExplainMainActivity.class, lesson("1003", "", "")).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.tab_tv5).getVisibility());
    }

    /**
     * ProgressDialog is itself an AlertDialog, so a progress dialog is returned as null and null
     * means no trial prompt.
     */
    static AlertDialog trial() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d instanceof android.app.ProgressDialog ? null : d;
    }

    @Test
    public void trialDialogAfterThreeMinutesWhileUnpaid() throws Exception {
        String audio = "http://media.example/upload/kewen/kw1003.mp3?id=1003";
        KwExplainMainActivity main = playing(KwExplainMainActivity.class, lesson("1003", "kw1003.mp3", audio));
        SeekBar bar = main.findViewById(R.id.seekbar);
        // Taking the bar as a percentage of the 240 s audio, 70 is 168 s and 76 is 182.4 s, on
        // either side of the three-minute limit.
        bar.setProgress(70);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.run(300);
        assertNull(trial());
        bar.setProgress(76);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.run(300);
        AlertDialog trial = trial();
        assertTrue(shadowOf(trial).getMessage().toString().endsWith("只需支付 68.05"));
        // Confirming opens payment. After the reset, pressing play again must bring no new prompt.
        trial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(PayDemoActivity.class.getName(), started(main));
        ShadowAlertDialog.reset();
        main.findViewById(R.id.play_iv).performClick();
        Host.run(300);
        assertNull(trial());

        SharedUtils.putBookStatus(ctx, "1");
        // Once paid, the HP screen started at 181 s, past the limit, shows no prompt.
        Intent full = lesson("1003", "kw1003.mp3", audio).putExtra("stime", 181000);
        playing(KwExplainMainHPActivity.class, full);
        Host.run(300);
        assertNull(trial());
    }

    @Test
    public void failedDownloadsStillOpenTheLesson() {
        String none = "http://media.example/index.php/api/none?id=";
        // Adds a slide for lesson 9999 whose image URL, like the audio URL, points at the api path
        // named none. Both screens must still reach a player with no dialog left open.
        Host.server.table("kewen", "slides").add(com.alibaba.fastjson.JSONArray.parseArray("[9999, 1, \"0\", \"none.jpg\", \"" + none + "1\"]"));
        playing(KwExplainMainActivity.class, lesson("9999", "none.mp3", none + "2"));
        playing(KwExplainMainHPActivity.class, lesson("9999", "none.mp3", none + "2"));
    }

    @Test
    public void playWithoutSlidesDoesNothing() {
        Activity main = Robolectric.buildActivity(KwExplainMainActivity.class, lesson("9998", "x.mp3", "")).setup().get();
        Activity hp = Robolectric.buildActivity(KwExplainMainHPActivity.class, lesson("9998", "x.mp3", "")).setup().get();
        // Lesson 9998 has no slides, so the screens raise this toast, and the play presses below
        // must not throw.
        assertTrue(Host.waitFor(() -> "数据整理中...".equals(ShadowToast.getTextOfLatestToast())));
        main.findViewById(R.id.play_iv).performClick();
        hp.findViewById(R.id.play_iv).performClick();
    }

    @Test
    public void closingBeforeTheSlidesArriveOpensNothing() {
        String audio = "http://media.example/upload/kewen/kw1003.mp3?id=1003";
        // The slide reply is held on the returned latch while both screens are built and
        // destroyed. Releasing it afterwards lets the reply reach closed screens, which must store
        // the list but never create a dialog.
        CountDownLatch slides = LessonTest.hold("kw_slide");
        Activity main = Robolectric.buildActivity(KwExplainMainActivity.class, lesson("1003", "kw1003.mp3", audio)).setup().pause().stop().destroy().get();
        Activity hp = Robolectric.buildActivity(KwExplainMainHPActivity.class, lesson("1003", "kw1003.mp3", audio)).setup().pause().stop().destroy().get();
        slides.countDown();
        assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(main, "lessonCommonList") != null
                && ReflectionHelpers.getField(hp, "lessonCommonList") != null));
        assertNull(ReflectionHelpers.getField(main, "dialog"));
        assertNull(ReflectionHelpers.getField(hp, "dialog"));
    }

    @Test
    public void closingTheLessonReleasesItsPlayer() {
        String audio = "http://media.example/upload/kewen/kw1003.mp3?id=1003";
        ActivityController<KwExplainMainActivity> c = Robolectric.buildActivity(KwExplainMainActivity.class, lesson("1003", "kw1003.mp3", audio)).setup();
        // Once player1 exists, closing the activity must leave its MediaPlayer in the END state,
        // which MediaPlayer enters after release.
        assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(c.get(), "player1") != null));
        Player player = ReflectionHelpers.getField(c.get(), "player1");
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
    }
}
