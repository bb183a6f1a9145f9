/*
 * Robolectric tests of the unit tests. They cover the unit grid with locked units sending the user
 * to payment, a six-exercise test answered, graded, submitted to the stub server and restarted,
 * and the history list with its empty case. The helpers act on views directly: clicking fresh
 * adapter item views, tapping flow-layout tiles, and building a drop DragEvent by reflection that
 * goes straight to a row's drag listener. Submitted results are read back from
 * Host.server.accounts for the current user.
 */
package com.fenvenex.xxyysngt.test;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Message;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.lesson.LessonRulesTest;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitTestJobsTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Opens the test screen for a unit, with unit name "Unit 1" whatever the id.
     */
    static TestMainActivity openTest(String unitId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TestMainActivity.class).putExtra("unit_id", unitId).putExtra("unit_name", "Unit 1");
        return Robolectric.buildActivity(TestMainActivity.class, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A fresh view of the adapter's item (its listeners act on the same data as the shown one). */
    static View item(Activity a, int id, int pos) {
        AdapterView<?> v = a.findViewById(id);
        return v.getAdapter().getView(pos, null, v);
    }

    /**
     * Clicks the item's tv child when it has one, otherwise the whole item, so one helper serves
     * the layouts of both list and grid exercises.
     */
    static void pick(Activity a, int id, int pos) {
        View v = item(a, id, pos);
        (v.findViewById(R.id.tv) == null ? v : v.findViewById(R.id.tv)).performClick();
    }

    /**
     * Scans only the direct children, each cast to TextView, and returns the first whose text
     * equals word. If none matches, it throws an AssertionError carrying the word.
     */
    static View tile(Activity a, int flow, String word) {
        ViewGroup g = a.findViewById(flow);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((TextView) g.getChildAt(i)).getText().toString().equals(word)) return g.getChildAt(i);
        }
        throw new AssertionError(word);
    }

    /** Type 3: taps the tiles in order. */
    static void build(Activity a, String... words) {
        for (String w : words) tile(a, R.id.flowlayout_e3, w).performClick();
    }

    /** Types 5/6: lays the screen out, long-presses the word's tile and drops it on the shown item at pos. */
    static void drag(Activity a, int flow, int list, String word, int pos) throws Exception {
        // getChildAt(pos) below only finds rows after layout, which a little Host time brings
        // about.
        Host.run(100);
        tile(a, flow, word).performLongClick();
        // The no-argument obtain is not public, so it is called by reflection to get an empty
        // event whose fields are then set.
        Method obtain = DragEvent.class.getDeclaredMethod("obtain");
        obtain.setAccessible(true);
        DragEvent e = (DragEvent) obtain.invoke(null);
        set(e, "mAction", DragEvent.ACTION_DROP);
        set(e, "mClipData", ClipData.newPlainText("", word));
        // pos indexes the laid-out children of the list, so it is a position on screen rather than
        // an adapter position.
        View row = ((ViewGroup) a.findViewById(list)).getChildAt(pos);
        // Reads the row's OnDragListener out of View's listener info and calls it directly,
        // bypassing framework drag dispatch.
        Object listeners = get(View.class, row, "mListenerInfo");
        ((View.OnDragListener) get(listeners.getClass(), listeners, "mOnDragListener")).onDrag(row, e);
    }

    /**
     * Looks the field up on the class c passed in, since getDeclaredField does not search
     * superclasses.
     */
    private static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Uses the runtime class of o, so the field must be declared on that exact class.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static void next(Activity a) {
        a.findViewById(R.id.continue_bt).performClick();
    }

    /** Submits and waits for the results panel. */
    static void submit(Activity a) {
        a.findViewById(R.id.result_bt).performClick();
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.scrollView_answer).getVisibility() == View.VISIBLE));
    }

    /** The stored results of a unit for this account, newest first (id, create_time, then the texts sent: time_long, score, accuracy, answers). */
    @SuppressWarnings("unchecked")
    static List<Object[]> stored(String unitId) {
        // The stub server keys accounts by the user id as a string. "tests" maps unit id to that
        // unit's stored rows, and the lookup yields null for a unit with none.
        Map<String, Object> account = Host.server.accounts.get(String.valueOf(MyApplication.m_User.m_ID));
        return ((Map<String, List<Object[]>>) account.get("tests")).get(unitId);
    }

    @Test
    public void unitsOpenTheFirstTestAndLockedOnesPay() {
        MyApplication.m_User.changebookid(11);
        // With book status "0", only the first unit is open; setting "1" later unlocks the second.
        SharedUtils.putBookStatus(RuntimeEnvironment.getApplication(), "0");
        Activity ut = Robolectric.buildActivity(UnitTestActivity.class).setup().get();
        AdapterView<?> grid = ut.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
        assertEquals("单元测验", text(ut, R.id.title_tv));
        assertEquals(3, grid.getAdapter().getCount());
        View first = item(ut, R.id.gridView, 0), second = item(ut, R.id.gridView, 1);
        assertEquals("Unit 1", ((TextView) first.findViewById(R.id.tv2)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.lock_ll).getVisibility());
        first.performClick();
        Intent open = shadowOf(ut).getNextStartedActivity();
        assertEquals(TestMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("unit_id"));
        assertEquals("Unit 1", open.getStringExtra("unit_name"));
        second.performClick();
        // Clicking a locked unit opens payment instead of the test.
        assertEquals(PayDemoActivity.class.getName(), shadowOf(ut).getNextStartedActivity().getComponent().getClassName());
        SharedUtils.putBookStatus(ut, "1");
        item(ut, R.id.gridView, 1).performClick();
        assertEquals("102", shadowOf(ut).getNextStartedActivity().getStringExtra("unit_id"));
    }

    @Test
    public void aTestIsAnsweredGradedSubmittedAndRestarted() throws Exception {
        // Each raw file descriptor is mapped to a string keyed by its offset, so every raw sound
        // played gets its own data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        TestMainActivity tm = openTest("101");
        assertTrue(Host.waitFor(() -> text(tm, R.id.title_tv).equals("测验1/6")));
        assertEquals("— Hello! — ___", text(tm, R.id.tv1_e1));
        // Item 0 is the right answer and plays the correct sound; grid item 2 below is wrong but
        // still fills the blank.
        pick(tm, R.id.listview_e1, 0);
        assertTrue(LessonRulesTest.played(tm, R.raw.correct));
        assertEquals(View.VISIBLE, tm.findViewById(R.id.tv2_e1).getVisibility());
        assertEquals(View.VISIBLE, tm.findViewById(R.id.note_ll1).getVisibility());
        next(tm);
        assertEquals("I have an _?_.", text(tm, R.id.tv2_e2));
        pick(tm, R.id.gridView_e2, 2);
        assertEquals("I have an apple.", text(tm, R.id.tv2_e2));
        assertTrue(LessonRulesTest.played(tm, R.raw.error));
        next(tm);
        build(tm, "I", "am", "Sarah");
        assertEquals(View.VISIBLE, tm.findViewById(R.id.tish_tv_e3).getVisibility());
        next(tm);
        assertEquals("听录音，选出你听到的单词。", text(tm, R.id.tv1_e4));
        pick(tm, R.id.listview_e4, 0);
        next(tm);
        drag(tm, R.id.flowlayout_e5, R.id.listview_e5, "This", 0);
        drag(tm, R.id.flowlayout_e5, R.id.listview_e5, "ruler", 1);
        tm.findViewById(R.id.sb_bt_e5).performClick();
        next(tm);
        assertEquals("测验6/6", text(tm, R.id.title_tv));
        drag(tm, R.id.flowlayout_e6, R.id.gridView_e6, "book", 0);
        drag(tm, R.id.flowlayout_e6, R.id.gridView_e6, "pen", 1);
        tm.findViewById(R.id.sb_bt_e6).performClick();
        // back_bt returns to exercise 5, and next moves on to 6 again before submitting.
        tm.findViewById(R.id.back_bt).performClick();
        assertEquals("测验5/6", text(tm, R.id.title_tv));
        next(tm);
        submit(tm);
        assertEquals("测验结果", text(tm, R.id.title_tv));
        assertEquals("67", text(tm, R.id.score_tv));
        assertTrue(text(tm, R.id.time_long_tv).matches("答题用时：\\d\\d:\\d\\d"));
        assertTrue(text(tm, R.id.create_time_tv).matches("完成时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(6, ((AdapterView<?>) tm.findViewById(R.id.gridView_answer)).getAdapter().getCount());
        // Rows come newest first, so row 0 is this submission. Answers are item positions, and the
        // tile orders are joined by "^": "0^1^2" is "I", "am", "Sarah".
        Object[] saved = stored("101").get(0);
        assertEquals("67.0", saved[3]);
        assertEquals("67.0", saved[4]);
        assertEquals("[{\"answer\":\"0\",\"id\":\"1001\"},{\"answer\":\"2\",\"id\":\"1002\"},{\"answer\":\"0^1^2\",\"id\":\"1003\"},"
                + "{\"answer\":\"0\",\"id\":\"1004\"},{\"answer\":\"0^1\",\"id\":\"1005\"},{\"answer\":\"1^0\",\"id\":\"1006\"}]", saved[5]);
        // Starting anew finishes this screen and opens a fresh test at exercise 1.
        tm.findViewById(R.id.new_bt).performClick();
        assertTrue(tm.isFinishing());
        Activity again = Host.follow(tm);
        assertTrue(Host.waitFor(() -> text(again, R.id.title_tv).equals("测验1/6")));
    }

    @Test
    public void historyListsTheUnitsResultsOrSaysThereAreNone() throws Exception {
        // Unit 103 has no stored results yet, so the history screen toasts and finishes itself.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TestHistoryActivity.class).putExtra("unit_id", "103");
        Activity none = Robolectric.buildActivity(TestHistoryActivity.class, i).setup().get();
        assertTrue(Host.waitFor(none::isFinishing));
        assertEquals("暂无记录！", ShadowToast.getTextOfLatestToast());
        TestMainActivity tm = null;
        // Row 1 is answered wrong first and row 0 right second, each in a new activity; tm keeps
        // the last one to open the history from.
        for (int wrongThenRight : new int[]{1, 0}) {
            // t is a final copy that the lambda below can capture.
            TestMainActivity t = tm = openTest("103");
            assertTrue(Host.waitFor(() -> text(t, R.id.title_tv).equals("测验1/1")));
            pick(t, R.id.listview_e1, wrongThenRight);
            submit(t);
        }
        tm.findViewById(R.id.title_rt_tv).performClick();
        Activity history = Host.follow(tm);
        AdapterView<?> list = history.findViewById(R.id.listview_result);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the right answer's 100, then the wrong answer's 0.
        assertEquals("100", ((TextView) item(history, R.id.listview_result, 0).findViewById(R.id.tv2)).getText().toString());
        assertEquals("0", ((TextView) item(history, R.id.listview_result, 1).findViewById(R.id.tv2)).getText().toString());
        // The stored score is the exact text the app sent.
        assertEquals("100.", stored("103").get(0)[3]);
        TestHistoryActivity h = (TestHistoryActivity) history;
        // handleMessage is called directly with what 137 and a one-row reply, after which item 0's
        // tv comes out empty.
        h.testHandler.handleMessage(Message.obtain(h.testHandler, 137, new JSONArray("[[1,\"\",60,80,\"80\"]]")));
        assertEquals("", ((TextView) item(h, R.id.listview_result, 0).findViewById(R.id.tv)).getText().toString());
    }
}
