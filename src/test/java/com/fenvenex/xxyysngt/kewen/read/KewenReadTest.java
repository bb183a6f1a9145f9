/*
 * Robolectric tests for the textbook reading screens. A unit grid opens a unit's sentence list,
 * and that list plays a section with a moving highlight, records and scores the reader, and locks
 * later units until the book is paid. Each test starts from setUp's state: book 11, stored as
 * unpaid, with audio recording permitted. Tests build the screens with Robolectric and drive them
 * by clicks, by messages posted to their private handlers, or by calling their player's time
 * callback directly. The static helpers reach private fields by reflection and read view text and
 * visibility, so assertions can compare plain strings.
 */
package com.fenvenex.xxyysngt.kewen.read;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.kewen.KewenList4Activity;
import com.fenvenex.xxyysngt.kewen.KewenListActivity;
import com.fenvenex.xxyysngt.kewen.KewenText;
import com.fenvenex.xxyysngt.kewen.UnitKewen2Activity;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.fenvenex.xxyysngt.word.Stt;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KewenReadTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        MyApplication.m_User.m_CurBookid = 11;
        // Status "0" makes every test begin unpaid; tests that need a paid book store "1" and then
        // build a new screen before checking it.
        SharedUtils.putBookStatus(RuntimeEnvironment.getApplication(), "0");
        // Granting RECORD_AUDIO to the application lets the record button start recording without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (!Arrays.stream(c.getDeclaredFields()).anyMatch(x -> x.getName().equals(name))) c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static View gridCell(Activity grid, int i) {
        GridView g = grid.findViewById(R.id.gridView);
        // The grid's adapter is set only after the units load, so the test waits for it; getView
        // with a null convert view builds a new cell each call, reflecting the current lock state.
        assertTrue(Host.waitFor(() -> g.getAdapter() != null));
        return g.getAdapter().getView(i, null, g);
    }

    @Test
    public void unitListReadsPlaysRecordsAndScores() {
        UnitKewen2Activity grid = Robolectric.buildActivity(UnitKewen2Activity.class).setup().get();
        View unit1 = gridCell(grid, 0);
        assertEquals("Unit 1 Hello!", ((TextView) unit1.findViewById(R.id.tv2)).getText().toString());
        unit1.performClick();
        // The click must have started KewenList4Activity, or this cast fails.
        KewenList4Activity kl = (KewenList4Activity) Host.follow(grid);
        assertEquals("Unit 1 Hello!", text(kl, R.id.title_tv));
        assertTrue(Host.waitFor(() -> shown(kl, R.id.bt_rl)));
        ExpandableListView list = kl.findViewById(R.id.expandablelist);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // Group 1 is the second section; Host.texts joins the header's texts with " | " after each
        // one.
        assertEquals("第2节 | page 5 | ", Host.texts(a.getGroupView(1, false, null, list)));
        // study mode: the sentence's note and its word cards
        assertEquals("阅读模式", text(kl, R.id.bt5));
        View row = a.getChildView(0, 0, false, null, list);
        assertEquals("Hello! I'm Mike. | 你好！我是迈克。 | I'm = I am | ", Host.texts(row));
        ListView words = row.findViewById(R.id.listview);
        assertEquals("hello | 你好 |  ★★(推荐学习单词) | 新课标词汇 | 例句 | Hello, Mike!\nHi! | 同义词 | hi | ",
                Host.texts(words.getAdapter().getView(0, null, words)));
        // read the section: the highlight follows the track times and stops at the last one's end
        kl.findViewById(R.id.bt1).performClick();
        assertEquals("学习模式", text(kl, R.id.bt5));
        assertTrue(Host.waitFor(() -> text(kl, R.id.bt1).equals("暂停播放")));
        assertEquals("Hello! I'm Mike.", text(kl, R.id.texttv));
        // Three seconds into the section the second sentence is drawn red; four seconds later
        // playback has ended and bt1 shows its idle label again.
        Host.run(3000);
        TextView second = a.getChildView(0, 1, false, null, list).findViewById(R.id.tv);
        assertEquals(Color.RED, second.getCurrentTextColor());
        Host.run(4000);
        assertEquals("朗读模式", text(kl, R.id.bt1));
        // record "Goodbye!": 8/5+1 = 2 s, then it stops by itself and is scored
        kl.findViewById(R.id.bt3).performClick();
        assertTrue(shown(kl, R.id.rd_ll));
        kl.findViewById(R.id.record_ib).performClick();
        assertEquals("Recording", text(kl, R.id.textView));
        Host.run(1000);
        assertEquals("00:02", text(kl, R.id.recordingTime));
        Host.run(3000);
        assertFalse(shown(kl, R.id.textView));
        // The score row appears only after the recording is scored, so it is awaited rather than
        // checked at once.
        assertTrue(Host.waitFor(() -> shown(kl, R.id.score_ll)));
        assertTrue(shown(kl, R.id.iv_s4));
    }

    @Test
    public void locksOpenOnlyTheFirstUnitUntilPaid() {
        UnitKewen2Activity grid = Robolectric.buildActivity(UnitKewen2Activity.class).setup().get();
        View unit2 = gridCell(grid, 1);
        // Cell 1 is the second unit; with status "0" it shows the lock overlay, and a click goes
        // to payment instead of the unit.
        assertEquals(View.VISIBLE, unit2.findViewById(R.id.lock_ll).getVisibility());
        unit2.performClick();
        assertEquals(PayDemoActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        SharedUtils.putBookStatus(grid, "1");
        // After status "1" is stored, a new grid is built and checked; its second unit is unlocked
        // and opens the sentence list with unit_id "102".
        UnitKewen2Activity paid = Robolectric.buildActivity(UnitKewen2Activity.class).setup().get();
        unit2 = gridCell(paid, 1);
        assertEquals(View.GONE, unit2.findViewById(R.id.lock_ll).getVisibility());
        unit2.performClick();
        Intent next = shadowOf(paid).getNextStartedActivity();
        assertEquals(KewenList4Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("unit_id"));
    }

    @Test
    public void scoreGivesStarsByBand() throws Exception {
        Intent in = new Intent().putExtra("book_id", "11").putExtra("unit_id", "102");
        KewenList4Activity kl = Robolectric.buildActivity(KewenList4Activity.class, in).setup().get();
        // Recording is bypassed: scoring results are posted straight to the screen's private
        // handler sttHandler2.
        Handler h = (Handler) field(kl, "sttHandler2");
        Stt stt = new Stt();
        stt.setRate(80);
        // Each case is {message what, payload, visible star numbers}: what 500 carries a JSON
        // array holding the score string, 0x30 carries an Stt with rate 80, and -500 carries null.
        // So "85.5" and rate 80 show stars 4, 5 and 6, "79.9" shows 1, 4 and 5, and "12" and the
        // null case show 1, 2 and 4.
        Object[][] cases = {{500, "85.5", "456"}, {500, "79.9", "145"}, {500, "12", "124"}, {0x30, stt, "456"}, {-500, null, "124"}};
        // Index 0 is a placeholder, so stars[i] is the view id of star i for i from 1 to 6.
        int[] stars = {0, R.id.iv_s1, R.id.iv_s2, R.id.iv_s3, R.id.iv_s4, R.id.iv_s5, R.id.iv_s6};
        for (Object[] c : cases) {
            // Clicking bt3 before each case reopens the recording panel, as in the first test,
            // where bt3 shows rd_ll.
            kl.findViewById(R.id.bt3).performClick();
            // c[0].equals(500) compares boxed Integers by value; only the 500 cases wrap the score
            // string in a JSONArray.
            Object obj = c[0].equals(500) ? new JSONArray(Arrays.asList(c[1])) : c[1];
            h.obtainMessage((Integer) c[0], obj).sendToTarget();
            Host.run(100);
            StringBuilder on = new StringBuilder();
            for (int i = 1; i <= 6; i++) if (shown(kl, stars[i])) on.append(i);
            // The assertion message is the payload, so a failure names its case.
            assertEquals(String.valueOf(c[1]), c[2], on.toString());
            assertTrue(shown(kl, R.id.score_ll));
        }
    }

    /**
     * Builds a section from alternating start time (a Double, in seconds) and subtitle arguments;
     * an odd argument count throws ArrayIndexOutOfBoundsException on the last pair.
     */
    static KewenText.SectionsBean section(String name, Object... timesAndTexts) {
        KewenText.SectionsBean s = new KewenText.SectionsBean();
        s.setName(name);
        s.setDatalist(new ArrayList<>());
        for (int i = 0; i < timesAndTexts.length; i += 2) {
            KewenText.SectionsBean.DatalistBean d = new KewenText.SectionsBean.DatalistBean();
            d.setTime_start((Double) timesAndTexts[i]);
            d.setSubtitle((String) timesAndTexts[i + 1]);
            s.getDatalist().add(d);
        }
        return s;
    }

    @Test
    public void oldListHighlightsBySentenceWindowsUpToTheLastSentence() throws Exception {
        Intent in = new Intent().putExtra("book_id", "11").putExtra("unit_id", "101");
        KewenListActivity kl = Robolectric.buildActivity(KewenListActivity.class, in).setup().get();
        KewenText text = new KewenText();
        text.setMp3("k101.mp3");
        text.setSections(new ArrayList<>(Arrays.asList(section("Main text", 0.5, "A", 2.0, "B"), section("Fun", 4.0, "C", 6.0, "D"))));
        ((Handler) field(kl, "KewenTextHandler")).obtainMessage(25, new ArrayList<>(Arrays.asList(text))).sendToTarget();
        // The wait ends when the buttons are shown and the loading dialog exists and is closed;
        // reflection errors count as not ready yet.
        assertTrue(Host.waitFor(() -> {
            try {
                Dialog d = (Dialog) field(kl, "dialog");
                return shown(kl, R.id.bt_rl) && d != null && !d.isShowing();
            } catch (Exception e) {
                return false;
            }
        }));
        // The player's time callback is called by hand with position and duration in milliseconds,
        // so no audio has to play.
        Player.OnMediaPlayTimeUpdater at = (Player.OnMediaPlayTimeUpdater) field(field(kl, "player"), "onMediaPlayTimeUpdater");
        kl.findViewById(R.id.bt1).performClick();
        assertEquals("暂停播放", text(kl, R.id.bt1));
        at.timeUpdater(1000, 60000);
        assertEquals("A", text(kl, R.id.texttv));
        at.timeUpdater(3000, 60000);
        assertEquals("B", text(kl, R.id.texttv));
        // Positions are in ms and starts in s: 1000 is past A's 0.5 s and 3000 is past B's 2 s.
        // 4500 lies beyond the first section, whose last sentence is B, so reading stops instead
        // of moving on into section 2.
        at.timeUpdater(4500, 60000);
        assertEquals("开始播放", text(kl, R.id.bt1));
        ExpandableListView list = kl.findViewById(R.id.expandablelist);
        // Clicking group 1 selects the second section; its sentences C at 4 s and D at 6 s then
        // follow the 5000 and 7000 ms updates.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        at.timeUpdater(5000, 60000);
        assertEquals("C", text(kl, R.id.texttv));
        at.timeUpdater(7000, 60000);
        assertEquals("D", text(kl, R.id.texttv));
    }

    @Test
    public void oldListTrialDialogAfterThreeMinutesOnlyWhileUnpaid() throws Exception {
        // A sale_price of "1905" appears in the dialog as 19.05, the stored value divided by 100.
        SharedUtils.putBook(RuntimeEnvironment.getApplication(), "{\"sale_price\":\"1905\"}");
        Intent in = new Intent().putExtra("book_id", "11").putExtra("unit_id", "101");
        KewenListActivity kl = Robolectric.buildActivity(KewenListActivity.class, in).setup().get();
        Field first = KewenListActivity.class.getDeclaredField("firstTime");
        first.setAccessible(true);
        // Moving firstTime 181000 ms back puts the screen one second past three minutes of use, so
        // its timed check raises the trial dialog.
        first.set(kl, System.currentTimeMillis() - 181000);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith(" 19.05"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(PayDemoActivity.class.getName(), shadowOf(kl).getNextStartedActivity().getComponent().getClassName());
        // Resetting clears the latest dialog, so the final null check sees only dialogs raised by
        // the paid screen.
        ShadowAlertDialog.reset();
        SharedUtils.putBookStatus(kl, "1");
        KewenListActivity paid = Robolectric.buildActivity(KewenListActivity.class, in).setup().get();
        first.set(paid, System.currentTimeMillis() - 181000);
        // firstTime is compared with wall-clock time, so the sleep gives the paid screen's timed
        // check real time to run before the test asserts that no dialog appeared.
        Thread.sleep(1500);
        Host.run(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
