package com.fenvenex.xxyysngt.kewen.explain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.kewen.KewenList4Activity;
import com.fenvenex.xxyysngt.kewen.KwExpExMainActivity;
import com.fenvenex.xxyysngt.kewen.KwExplainListActivity;
import com.fenvenex.xxyysngt.kewen.KwExplainMainActivity;
import com.fenvenex.xxyysngt.kewen.KwExplainMainHPActivity;
import com.fenvenex.xxyysngt.kewen.UnitKewenActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KwExplainTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        ctx = RuntimeEnvironment.getApplication();
        MyApplication.m_User.changebookid(11);
        MyApplication.m_User.m_checkstatus = false;
        SharedUtils.putBookStatus(ctx, "0");
        SharedUtils.putBook(ctx, "{\"id\":\"11\",\"sale_price\":\"6805\"}");
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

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
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        row(grid, unit).performClick();
        Activity list = Host.follow(units);
        AdapterView<?> lessons = list.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> lessons.getAdapter() != null && lessons.getAdapter().getCount() > lesson));
        row(lessons, lesson).performClick();
        KwExplainMainActivity main = (KwExplainMainActivity) Host.follow(list);
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        return main;
    }

    @Test
    public void explainedLessonPlaysWithSlidesAndTabs() throws Exception {
        KwExplainMainActivity main = openLesson(0, 0);
        assertEquals("Unit 1 第1课", ((TextView) main.findViewById(R.id.title_tv)).getText().toString());
        View video = main.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        shadowOf((android.widget.VideoView) video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());
        Host.run(13000);
        assertEquals(1, field(main, "now_playing_index"));
        main.findViewById(R.id.right_iv).performClick();
        Host.run(1000);
        assertEquals(2, field(main, "now_playing_index"));
        main.findViewById(R.id.tab_tv2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_tv).getVisibility());
        main.findViewById(R.id.tab_tv3).performClick();
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(KewenList4Activity.class.getName(), read.getComponent().getClassName());
        assertEquals("11", read.getStringExtra("book_id"));
        main.findViewById(R.id.tab_tv4).performClick();
        assertEquals(KwExpExMainActivity.class.getName(), started(main));
        main.findViewById(R.id.qp_tv).performClick();
        KwExplainMainHPActivity hp = (KwExplainMainHPActivity) Host.follow(main);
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
        row(others, 1).performClick();
        assertTrue(main.isFinishing());
        KwExplainMainActivity next = (KwExplainMainActivity) Host.follow(main);
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        next.findViewById(R.id.tab_tv3).performClick();
        read = shadowOf(next).getNextStartedActivity();
        assertEquals("101", read.getStringExtra("unit_id"));
        assertEquals("Unit 1", read.getStringExtra("unit_name"));
    }
}
