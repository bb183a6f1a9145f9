package com.fenvenex.xxyysngt.lesson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.LoginActivity;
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
import org.robolectric.util.ReflectionHelpers;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {
    static Context ctx;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ctx = RuntimeEnvironment.getApplication();
        MyApplication.m_User.changebookid(11);
        SharedUtils.putBookStatus(ctx, "0");
        Book book = new Book();
        book.setSale_price("6805");
        SharedUtils.putBook(ctx, JSON.toJSONString(book));
    }

    static View row(AdapterView<?> v, int i) {
        return v.getAdapter().getView(i, null, v);
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) i = shadowOf(a.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static LessonListActivity list() {
        Intent i = new Intent(ctx, LessonListActivity.class).putExtra("book_id", "11").putExtra("unit_id", "101")
                .putExtra("unit_name", "Unit 1").putExtra("p_index", "1");
        LessonListActivity a = Robolectric.buildActivity(LessonListActivity.class, i).setup().get();
        ListView lv = a.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> lv.getAdapter() != null));
        return a;
    }

    /** Opens the lesson at the given row of unit 101's list. */
    static Activity lesson(int position) {
        LessonListActivity a = list();
        row((ListView) a.findViewById(R.id.listview), position).performClick();
        return Host.follow(a);
    }

    @Test
    public void unitGridOpensTheFirstUnitAndAsksToPayForLaterOnes() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.run(3000);
        Activity main = Host.follow(login);
        GridView tiles = main.findViewById(R.id.gridView);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View tile = row(tiles, i);
            if (Host.texts(tile).contains("干货课堂")) tile.performClick();
        }
        Activity units = Host.follow(main);
        GridView grid = units.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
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
        LessonListActivity a = list();
        ListView lv = a.findViewById(R.id.listview);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Hello 打招呼 | 认识新朋友 | ", Host.texts(row(lv, 0)));
        row(lv, 0).performClick();
        assertEquals(LessonMainActivity.class.getName(), next(a));
        row(lv, 1).performClick();
        assertEquals(LessonVideoMainActivity.class.getName(), next(a));
        View third = row(lv, 2);
        assertEquals(View.VISIBLE, third.findViewById(R.id.lock_ll).getVisibility());
        third.performClick();
        assertEquals(PayDemoActivity.class.getName(), next(a));
    }
}
