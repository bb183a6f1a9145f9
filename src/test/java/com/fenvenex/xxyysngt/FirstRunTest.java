/*
 * Robolectric tests of the first-run path: choosing a book, landing on the main screen, the main
 * tiles a book's flags produce, and the book chooser's lists. setUp starts the test host before
 * each test. The helpers read a TextView's text or render every main tile to collect its label.
 * MyApplication.m_User and the host's server are shared, so the tests that switch on check mode or
 * mark a book paid undo it in a finally block.
 */
package com.fenvenex.xxyysngt;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.book.Book;
import com.fenvenex.xxyysngt.book.BookDetailActivity;
import com.fenvenex.xxyysngt.user.UserCenterActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.host.Host;
import stub.server.BookApi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void freshInstallChoosesABookAndReachesMain() {
        Activity main = Host.chooseBook("21");
        assertTrue(main instanceof MainActivity);
        // Choosing book "21" sets both the in-memory and the stored book id and leaves the stored
        // status at "0".
        assertEquals(21, MyApplication.m_User.m_CurBookid);
        assertEquals("21", SharedUtils.getBookId(main));
        assertEquals("0", SharedUtils.getBookStatus(main));
    }

    @Test
    public void mainShowsTheBooksModulesAndNavigates() {
        Activity main = Host.chooseBook("21");
        GridView tiles = main.findViewById(R.id.gridView);
        // Book 21 yields three tiles.
        assertEquals(3, tiles.getAdapter().getCount());
        main.findViewById(R.id.book_tvv).performClick();
        assertEquals(BookDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.title_ll).performClick();
        assertEquals(UserCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The first back press only shows a toast; the second finishes the screen.
        main.onBackPressed();
        assertEquals("再按一次退出客户端", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondStartGoesStraightToMain() {
        Host.chooseBook("11");
        // Clearing the current book and re-running the application's onCreate makes it read the
        // stored book again, as a new process would.
        MyApplication.m_User.m_CurBookid = 0;
        RuntimeEnvironment.getApplication().onCreate(); // a new process reads the stored book
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.run(3000);
        assertEquals("人教版(PEP)", text(login, R.id.book_tv));
        // The second line keeps its trailing space.
        assertEquals("三年级上册 ", text(login, R.id.book_tv2));
        assertTrue(Host.follow(login) instanceof MainActivity);
    }

    static List<String> tiles(Activity main) {
        GridView grid = main.findViewById(R.id.gridView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is drawn fresh with a null convertView, so labels do not depend on views
            // already on screen.
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tilesFollowTheBooksFlags() {
        Book book = new Book();
        // Textbook on, exercises off and the three int flags on give four tiles; with
        // m_checkstatus true only two remain.
        book.has_textbook = "1";
        book.has_exer = "0";
        book.has_gh = 1;
        book.has_kwjj = 1;
        book.has_song = 1;
        SharedUtils.putBook(RuntimeEnvironment.getApplication(), JSON.toJSONString(book));
        MyApplication.m_User.m_CurBookid = 11;
        assertEquals(Arrays.asList("干货课堂", "课文讲解", "课文朗读", "边学边唱"), tiles(Robolectric.buildActivity(MainActivity.class).setup().get()));
        MyApplication.m_User.m_checkstatus = true;
        try {
            assertEquals(Arrays.asList("课文朗读", "边学边唱"), tiles(Robolectric.buildActivity(MainActivity.class).setup().get()));
        } finally {
            // Switched back off even if the assertion fails, since m_User outlives this test.
            MyApplication.m_User.m_checkstatus = false;
        }
    }

    @Test
    public void positionalRepliesFillGroupsAndTheStoredBook() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        BookDetailActivity chooser = (BookDetailActivity) Host.follow(login);
        ListView groups = chooser.findViewById(R.id.listview);
        // Waits until the group list has both groups before reading them.
        assertTrue(Host.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2));
        assertEquals("外研版(三起)", ((TextView) groups.getAdapter().getView(1, null, groups).findViewById(R.id.tv)).getText().toString());
        groups.getAdapter().getView(0, null, groups).performClick();
        GridView grid = chooser.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("三年级 下册", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv)).getText().toString());

        // Marks book 11 bought for user "0", so choosing it stores status "1" and the main screen
        // shows eight tiles.
        BookApi.paidBooks(Host.server, Collections.singletonMap("userid", "0")).add("11");
        try {
            Activity main = Host.chooseBook("11");
            Book stored = JSON.parseObject(SharedUtils.getBook(main), Book.class);
            assertEquals("人教版(PEP)", stored.getName());
            assertEquals("6800", stored.getSale_price());
            assertEquals("1", SharedUtils.getBookStatus(main));
            assertEquals(8, tiles(main).size());
            GridView modules = main.findViewById(R.id.gridView);
            for (int i = 0; i < 8; i++) { // each tile opens its module's unit grid
                modules.getAdapter().getView(i, null, modules).performClick();
                // Every tile leads to an activity whose class name starts with Unit.
                assertTrue(Host.follow(main).getClass().getSimpleName().startsWith("Unit"));
            }
        } finally {
            BookApi.paidBooks(Host.server, Collections.singletonMap("userid", "0")).clear();
        }
    }
}
