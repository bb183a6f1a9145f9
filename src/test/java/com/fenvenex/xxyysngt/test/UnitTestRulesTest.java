/*
 * Drives the test screen with exercise rows handed straight to its handler, then checks grading,
 * stored answers and how finished work is locked. The helpers here build the screen and read
 * icons, colours and blanks. pick, next, build, drag, submit, item, text and stored come from the
 * static import of UnitTestJobsTest. A test answers the current question, steps on with next and,
 * once all questions are done, submits. The score view and the first stored record then hold the
 * result.
 */
package com.fenvenex.xxyysngt.test;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stub.host.Host;

import static com.fenvenex.xxyysngt.test.UnitTestJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitTestRulesTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** A test screen given the exercises as the server's 136 rows (id, type, question, items, itemsurl, answer); no unit id, so nothing is fetched. */
    static TestMainActivity exercises(Object[]... rows) {
        TestMainActivity tm = openTest("");
        JSONArray a = new JSONArray();
        // Each row is padded with five empty strings, so it has eleven columns, the first six
        // taken from the test's row.
        for (Object[] r : rows) a.put(new JSONArray(Arrays.asList(r[0], r[1], r[2], r[3], r[4], r[5], "", "", "", "", "")));
        // handleMessage runs the message at once on this thread instead of queueing it, so the
        // screen already shows the first question when this returns.
        tm.exersHandler.handleMessage(Message.obtain(tm.exersHandler, 136, a));
        return tm;
    }

    static int icon(TestMainActivity tm, int list, int pos) {
        View img = item(tm, list, pos).findViewById(R.id.img);
        // Gives 0 for a hidden icon and otherwise the resource id its drawable was made from, so
        // tests can compare it against R.mipmap values.
        return img.getVisibility() != View.VISIBLE ? 0 : shadowOf(((ImageView) img).getDrawable()).getCreatedFromResId();
    }

    static int colour(TestMainActivity tm, int pos) {
        // The cast needs the item's background to be a plain ColorDrawable; the tests compare it
        // with the grid's right and wrong colours.
        return ((ColorDrawable) item(tm, R.id.gridView_e2, pos).getBackground()).getColor();
    }

    static String blanks(TestMainActivity tm) {
        return Host.texts(tm.findViewById(R.id.iflowlayout_e3));
    }

    static boolean red(TestMainActivity tm, int blank) {
        // The blank number is the child index in the blank row; a blank counts as marked wrong
        // only when its text colour is exactly Color.RED.
        return ((TextView) ((ViewGroup) tm.findViewById(R.id.iflowlayout_e3)).getChildAt(blank)).getCurrentTextColor() == Color.RED;
    }

    @Test
    public void choicesAndPicturesGradeTheFirstPickAndSubmitIt() {
        // Answers are 1, 0 and 0^cat. Question one gets pick 0 then 1, question two pick 0, and
        // question three pick 1 then 0, so only question two is right on its first pick.
        TestMainActivity tm = exercises(new Object[]{1, 1, "Q^问", "a\r\nb\r\nc", "", "1"}, new Object[]{2, 4, "Q", "a\r\nb", "", "0"},
                new Object[]{3, 2, "It is a ___.^这是一只猫。", "x.jpg\r\ny.jpg", "http://media.example/x\r\nhttp://media.example/y", "0^cat"});
        pick(tm, R.id.listview_e1, 0);
        pick(tm, R.id.listview_e1, 1);
        // The wrong first pick keeps its error mark, the later right pick shows correct, and an
        // unpicked row shows no icon.
        assertEquals(R.mipmap.error, icon(tm, R.id.listview_e1, 0));
        assertEquals(R.mipmap.correct, icon(tm, R.id.listview_e1, 1));
        assertEquals(0, icon(tm, R.id.listview_e1, 2));
        next(tm);
        pick(tm, R.id.listview_e4, 0);
        assertEquals(R.mipmap.correct, icon(tm, R.id.listview_e4, 0));
        assertEquals(0, icon(tm, R.id.listview_e4, 1));
        next(tm);
        // Until a pick is made, the blank in the question part before ^ shows as _?_; the word
        // after ^ in the answer later fills it.
        assertEquals("It is a _?_.", text(tm, R.id.tv2_e2));
        pick(tm, R.id.gridView_e2, 1);
        pick(tm, R.id.gridView_e2, 0);
        assertEquals("It is a cat.", text(tm, R.id.tv2_e2));
        assertEquals(Color.parseColor("#d83b36"), colour(tm, 1));
        assertEquals(Color.parseColor("#008000"), colour(tm, 0));
        submit(tm);
        // One right out of three is 33.33, shown as 33 and stored as 33.0.
        assertEquals("33", text(tm, R.id.score_tv));
        Object[] sent = stored("").get(0);
        // The stored answers are the first picks, 0, 0 and 1, not the later ones.
        assertEquals("[{\"answer\":\"0\",\"id\":\"1\"},{\"answer\":\"0\",\"id\":\"2\"},{\"answer\":\"1\",\"id\":\"3\"}]", sent[5]);
        assertEquals("33.0", sent[3]);
    }

    @Test
    public void wordTypesAreAllOrNothingAndReopenAsAnswered() throws Exception {
        TestMainActivity tm = exercises(new Object[]{1, 3, "一", "", "", "a^b^a"}, new Object[]{2, 3, "二", "", "", "x^a^y^a"},
                new Object[]{3, 5, "", "It is ___ the desk.##It is ___ the box.", "", "on^in"},
                new Object[]{4, 6, "", "1.jpg\r\n2.jpg\r\n3.jpg", "u1\r\nu2\r\nu3", "cat^dog^cat"});
        // The keys show each distinct word of a^b^a only once.
        assertEquals("a | b | ", Host.texts(tm.findViewById(R.id.flowlayout_e3)));
        build(tm, "a", "b", "a");
        next(tm);
        build(tm, "x", "y", "y", "a");
        // Checked against x^a^y^a, the built x y y a is wrong at blank 1 only; blank 2 matches.
        assertTrue(red(tm, 1) && !red(tm, 2));
        next(tm);
        drag(tm, R.id.flowlayout_e5, R.id.listview_e5, "in", 0);
        drag(tm, R.id.flowlayout_e5, R.id.listview_e5, "on", 1);
        tm.findViewById(R.id.sb_bt_e5).performClick();
        // After sb_bt, the sentence shows the dragged word together with the expected one.
        assertEquals("It is in the desk. | 答案：on | ", Host.texts(item(tm, R.id.listview_e5, 0)));
        next(tm);
        for (int i = 0; i < 3; i++) drag(tm, R.id.flowlayout_e6, R.id.gridView_e6, i == 1 ? "dog" : "cat", i);
        tm.findViewById(R.id.sb_bt_e6).performClick();
        submit(tm);
        // Questions one and four are wholly right. Question two has three of four words right and
        // question three none, so both count as wrong: 2 of 4 gives 50.
        assertEquals("50", text(tm, R.id.score_tv));
        // Answers are stored as key indexes, not words. Keys x, a, y give 0^2^2^1 for x y y a, and
        // keys on, in give 1^0 for in then on.
        assertEquals("[{\"answer\":\"0^1^0\",\"id\":\"1\"},{\"answer\":\"0^2^2^1\",\"id\":\"2\"},{\"answer\":\"1^0\",\"id\":\"3\"},"
                + "{\"answer\":\"0^1^0\",\"id\":\"4\"}]", stored("").get(0)[5]);
        AdapterView<?> results = tm.findViewById(R.id.gridView_answer);
        // Tapping a result reopens that question with its stored answer, and a later key tap
        // changes nothing.
        item(tm, R.id.gridView_answer, 0).performClick();
        assertEquals("a | b | a | ", blanks(tm));
        assertFalse(red(tm, 0) || red(tm, 1) || red(tm, 2));
        build(tm, "b");
        assertEquals("a | b | a | ", blanks(tm));
        item(tm, R.id.gridView_answer, 1).performClick();
        assertEquals("x | y | y | a | ", blanks(tm));
        assertTrue(red(tm, 1) && !red(tm, 2));
        item(tm, R.id.gridView_answer, 2).performClick();
        assertEquals("It is on the box. | ", Host.texts(item(tm, R.id.listview_e5, 1)).replace("答案：in | ", ""));
        item(tm, R.id.gridView_answer, 3).performClick();
        assertEquals("cat | cat | ", Host.texts(item(tm, R.id.gridView_e6, 2)));
        assertEquals(4, results.getAdapter().getCount());
    }

    @Test
    public void scoreAndTimeKeepTheCodesFormats() {
        // 0 s gives 00:00 and 75 s gives 01:15. Hours appear from 3600 s up, so 3725 s is
        // 01:02:05, and 360000 s is capped at 99:59:59.
        assertEquals("00:00", TestMainActivity.secToTime(0));
        assertEquals("01:15", TestMainActivity.secToTime(75));
        assertEquals("01:02:05", TestMainActivity.secToTime(3725));
        assertEquals("99:59:59", TestMainActivity.secToTime(100 * 3600));
        // 1 of 8 is 0.125, kept to two places as 0.12.
        assertEquals("0.12", TestMainActivity.txfloat(1, 8));
        Object[][] rows = new Object[7][];
        for (int i = 0; i < 7; i++) rows[i] = new Object[]{i, 1, "Q", "a\r\nb", "", "0"};
        TestMainActivity tm = exercises(rows);
        for (int i = 0; i < 7; i++) {
            // The answer is 0, so only the first two of the seven questions are right.
            pick(tm, R.id.listview_e1, i < 2 ? 0 : 1);
            if (i < 6) next(tm);
        }
        submit(tm);
        // 2 of 7 is 28.57. The shown and stored score is 29, and the next stored column holds
        // 28.999999999999996 exactly.
        assertEquals("29", text(tm, R.id.score_tv));
        assertEquals("29.0", stored("").get(0)[3]);
        assertEquals("28.999999999999996", stored("").get(0)[4]);
    }

    @Test
    public void unfinishedOrGradedWorkIsRefused() throws Exception {
        TestMainActivity tm = exercises(new Object[]{1, 3, "一", "", "", "I^am"}, new Object[]{2, 5, "", "___ a.##___ b.", "", "x^y"});
        // Stepping on while the first question is still empty is refused.
        next(tm);
        assertEquals("题目还未完成！", ShadowToast.getTextOfLatestToast());
        build(tm, "I");
        // Clear on a part-built answer resets both blanks to spaces.
        tm.findViewById(R.id.clear_bt_e3).performClick();
        assertEquals("   |    | ", blanks(tm));
        build(tm, "I", "am");
        // Once every blank is filled, the answer counts as submitted and clear is refused.
        tm.findViewById(R.id.clear_bt_e3).performClick();
        assertEquals("已经提交不能修改！", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) tm.findViewById(R.id.iflowlayout_e3)).getChildAt(0).performClick();
        build(tm, "am");
        // Tapping a filled blank and then a key leaves the built words as they were.
        assertEquals("I | am | ", blanks(tm));
        next(tm);
        drag(tm, R.id.flowlayout_e5, R.id.listview_e5, "x", 0);
        // With only one of two blanks filled, sb_bt is refused.
        tm.findViewById(R.id.sb_bt_e5).performClick();
        assertEquals("未作答完毕！", ShadowToast.getTextOfLatestToast());
        // rt_bt puts the dragged word back, so the pool again shows x and y.
        tm.findViewById(R.id.rt_bt_e5).performClick();
        assertEquals("x | y | ", Host.texts(tm.findViewById(R.id.flowlayout_e5)));
        // Results stay closed while any question is unfinished.
        tm.findViewById(R.id.result_bt).performClick();
        assertEquals("题目还未完成！", ShadowToast.getTextOfLatestToast());
    }
}
