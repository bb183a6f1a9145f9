/*
 * Tests the word study screens: the unit grid, the word list, timed playback and its settings, the
 * spelling drill, the ten-page study pager and word-row parsing. setUp gives each test a new
 * account id on book 11. It also makes every media source report a length of 500 ms and records
 * each source's load order in played. idle advances the main looper in 100 ms steps, so delayed
 * playback, hint timers and recording steps run in a known order. Screens that open other screens
 * are followed with Host.follow. Pager pages are reached through page, which also waits for the
 * fragment's view.
 */
package com.fenvenex.xxyysngt.word;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.util.SharedUtils;
import com.zhy.view.flowlayout.FlowLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordTest {
    /**
     * Raised in setUp before use, so the first test runs as 901 and no two tests in this class
     * share an account.
     */
    static int account = 900;
    /**
     * Every data source the shadowed media players load, in load order; the playback test clears
     * it between rounds.
     */
    final List<Object> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each media file lasts 500 ms and prepares with no delay, which the playback timing
            // test counts on.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        MyApplication.m_User.m_ID = ++account;
        MyApplication.m_User.m_CurBookid = 11;
        // Book status 0 keeps later units locked; one test sets it to 1.
        SharedUtils.putBookStatus(RuntimeEnvironment.getApplication(), "0");
    }

    static void idle(long ms) {
        // Steps of 100 ms let each delayed post run before the next one is due. The total rounds
        // up, so idle(250) runs three steps.
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int stars(View v) {
        int n = 0;
        // A star counts as earned when its image is star_1.
        for (int id : new int[]{R.id.stiv1, R.id.stiv2, R.id.stiv3}) if (image(v, id) == R.mipmap.star_1) n++;
        return n;
    }

    static void tap(ViewGroup keys, String... texts) {
        for (String t : texts) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                // Only the first key with exactly this text is clicked, and a text with no
                // matching key is passed over.
                if (((TextView) keys.getChildAt(i)).getText().toString().equals(t)) {
                    keys.getChildAt(i).performClick();
                    break;
                }
            }
        }
    }

    static String[] chars(String word) {
        // Since Java 8, split("") gives one string per character with no leading empty string, so
        // "hello" becomes h, e, l, l, o.
        return word.split("");
    }

    static String texts(ViewGroup g) {
        StringBuilder sb = new StringBuilder();
        // Joins the child texts with no separator.
        for (int i = 0; i < g.getChildCount(); i++) sb.append(((TextView) g.getChildAt(i)).getText());
        return sb.toString();
    }

    static int color(ViewGroup g, int i) {
        return ((TextView) g.getChildAt(i)).getCurrentTextColor();
    }

    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Records on the reading page for the given time (stopped by a tap below 6 s) and waits for the score. */
    static int take(View read, long ms) {
        read.findViewById(R.id.record_ib).performClick();
        idle(ms);
        // Recordings of 6 s or more are not stopped by this tap.
        if (ms < 6000) read.findViewById(R.id.record_ib).performClick();
        TextView score = read.findViewById(R.id.score_tv);
        assertTrue(Host.waitFor(() -> !score.getText().toString().equals("得分？")));
        // substring(2) drops the two-character label before the number, so the text 得分95 gives 95.
        return Integer.parseInt(score.getText().toString().substring(2));
    }

    static WordListActivity list(String unit) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class)
                .putExtra("book_id", "11").putExtra("unit_id", unit).putExtra("unit_name", "Unit 1");
        WordListActivity a = Robolectric.buildActivity(WordListActivity.class, i).setup().get();
        // The rows load after setup, so this waits for the adapter.
        assertTrue(Host.waitFor(() -> a.listview.getAdapter() != null));
        return a;
    }

    static WordActivity pages() {
        WordListActivity l = list("101");
        l.bt3.performClick();
        return (WordActivity) Host.follow(l);
    }

    static View page(WordActivity a, int i) {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(i, false);
        // setCurrentItem without smooth scrolling jumps straight to page i; 600 ms of idling lets
        // the page build its view before it is read.
        idle(600);
        return a.fragments.get(i).getView();
    }

    @Test
    public void unitsOpenTheFirstAndSendLaterOnesToPayment() {
        UnitActivity a = Robolectric.buildActivity(UnitActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid), second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Unit 2", text(second, R.id.tv2));
        assertEquals(View.GONE, first.findViewById(R.id.lock_ll).getVisibility());
        // The first unit is open and the second shows its lock.
        assertEquals(View.VISIBLE, second.findViewById(R.id.lock_ll).getVisibility());
        first.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WordListActivity.class.getName(), i.getComponent().getClassName());
        // Unit 1 passes the book id, unit id and unit name on as extras.
        assertEquals("11/101/Unit 1", i.getStringExtra("book_id") + "/" + i.getStringExtra("unit_id") + "/" + i.getStringExtra("unit_name"));
        second.performClick();
        // With book status 0, a locked unit opens payment instead.
        assertEquals("com.fenvenex.xxyysngt.alipay.PayDemoActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedUtils.putBookStatus(a, "1");
        // With status 1 the view is fetched again, so it reflects the new status, and the unit
        // opens directly.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("102", shadowOf(a).getNextStartedActivity().getStringExtra("unit_id"));
    }

    @Test
    public void listShowsEachWordAndOpensThePagesAtTheRow() {
        WordListActivity l = list("101");
        assertEquals("Unit 1", l.title_tv.getText().toString());
        assertEquals(2, l.listview.getAdapter().getCount());
        View r = row(l.listview, 1);
        assertEquals("goodbye/ɡʊdˈbaɪ/再见", text(r, R.id.tv) + text(r, R.id.tv2) + text(r, R.id.tv3));
        r.performClick();
        WordActivity a = (WordActivity) Host.follow(l);
        // Each word has five pages, so row 1 opens at page 5.
        assertEquals(5, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("单词趣背2/2", text(a.fragments.get(5).getView(), R.id.title_tv));
    }

    @Test
    public void orderPlayReadsEachWordTheStoredTimesAndReplays() {
        // Each word plays twice, with 200 ms between plays.
        SharedUtils.putWordRdCs(RuntimeEnvironment.getApplication(), 2);
        SharedUtils.putWordRdJg(RuntimeEnvironment.getApplication(), 200);
        WordListActivity l = list("101");
        l.bt1.performClick();
        WordOrderPlayActivity p = (WordOrderPlayActivity) Host.follow(l);
        assertEquals("1/2", text(p.getWindow().getDecorView(), R.id.index_tv));
        List<Object> order = new ArrayList<>();
        // The expected order is hello twice, then goodbye twice, given as full source URLs.
        for (String w : new String[]{"1001&filename=hello_0", "1001&filename=hello_0", "1002&filename=goodbye_0", "1002&filename=goodbye_0"}) {
            order.add(DataSource.toDataSource("http://media.example/upload/word/?id=" + w + ".mp3"));
        }
        for (int round = 0; round < 2; round++) {
            long t = SystemClock.uptimeMillis();
            // Waits up to 40 × 300 ms for bt1 to read 重放, which marks the end of a run.
            for (int i = 0; i < 40 && !p.bt1.getText().toString().equals("重放"); i++) idle(300);
            // Four plays of 500 ms, each followed by a 200 ms gap, take at least 2800 ms.
            assertTrue(SystemClock.uptimeMillis() - t >= 4 * (500 + 200));
            assertEquals(order, played);
            played.clear();
            // Tapping 重放 starts the run again, and the label becomes 暂停.
            p.bt1.performClick();
            assertEquals("暂停", p.bt1.getText().toString());
        }
        p.bt1.performClick();
        assertEquals("播放", p.bt1.getText().toString());
        idle(2000);
        // After a pause, only the one file started before it has played.
        assertEquals(1, played.size());
        p.right_ll.performClick();
        assertEquals(WordRdSettingsActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAreStoredAndLitAgainOnReopen() {
        View v = Robolectric.buildActivity(WordRdSettingsActivity.class).setup().get().getWindow().getDecorView();
        // The defaults light iv1 and iv5.
        assertEquals(R.mipmap.radio2, image(v, R.id.iv1));
        assertEquals(R.mipmap.radio2, image(v, R.id.iv5));
        v.findViewById(R.id.jg2_ll).performClick();
        v.findViewById(R.id.cs3_ll).performClick();
        assertEquals(R.mipmap.radio, image(v, R.id.iv1));
        // jg2 stores 4000 and cs3 stores 4, and the earlier default's image goes dark.
        assertEquals(4000, SharedUtils.getWordRdJg(v.getContext()));
        assertEquals(4, SharedUtils.getWordRdCs(v.getContext()));
        v = Robolectric.buildActivity(WordRdSettingsActivity.class).setup().get().getWindow().getDecorView();
        // A fresh screen reads the stored values and lights iv2 and iv7.
        assertEquals(R.mipmap.radio2, image(v, R.id.iv2));
        assertEquals(R.mipmap.radio2, image(v, R.id.iv7));
        v.findViewById(R.id.jg4_ll).performClick();
        v = Robolectric.buildActivity(WordRdSettingsActivity.class).setup().get().getWindow().getDecorView();
        // jg4 stores 8000, seen after reopening the screen.
        assertEquals(8000, SharedUtils.getWordRdJg(v.getContext()));
        assertEquals(R.mipmap.radio2, image(v, R.id.iv4));
    }

    @Test
    public void spellingDrillGradesCountsAndListsResults() {
        WordListActivity l = list("101");
        l.bt2.performClick();
        View v = Host.follow(l).getWindow().getDecorView();
        ViewGroup keys = v.findViewById(R.id.flowlayout), slots = v.findViewById(R.id.iflowlayout);
        assertEquals("abcdefghlo", texts(keys));
        tap(keys, chars("hella"));
        // hella gets the last letter wrong: the error count reaches 1 and slot 4 turns red.
        assertEquals("错误1次", text(v, R.id.tv3));
        assertEquals(Color.RED, color(slots, 4));
        v.findViewById(R.id.clear_bt).performClick();
        // Clear blanks all ten slots.
        assertEquals("          ", texts(slots));
        tap(keys, chars("hello"));
        // After clearing, a correct spelling raises the correct count.
        assertEquals("正确1次", text(v, R.id.tv4));
        v.findViewById(R.id.word_ts_bt).performClick();
        assertEquals("hello", text(v, R.id.tish_tv));
        // The hint shows the word and counts one use, then hides itself within 3 s.
        assertEquals("提示1次", text(v, R.id.tv2));
        idle(3000);
        assertEquals(View.GONE, v.findViewById(R.id.tish_tv).getVisibility());
        // bt1 moves to word 2 of 2; on the last word, it opens the result list instead.
        v.findViewById(R.id.bt1).performClick();
        assertEquals("2/2再见", text(v, R.id.tv1) + text(v, R.id.zh_tv));
        v.findViewById(R.id.bt1).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.rs_sl).getVisibility());
        assertEquals("关闭结果", text(v, R.id.title_rt_tv));
        View r = row(v.findViewById(R.id.listview), 0);
        // Row 0 shows hello with its hint, error and correct counts, each 1.
        assertEquals("hello111", text(r, R.id.tv1) + text(r, R.id.tv2) + text(r, R.id.tv3) + text(r, R.id.tv4));
        // Tapping a result row returns the drill to that word.
        r.performClick();
        assertEquals("1/2", text(v, R.id.tv1));
        v.findViewById(R.id.bt1).performClick();
        assertEquals("2/2", text(v, R.id.tv1));
    }

    @Test
    public void wordPagesCountStarsScoreAndSendThem() {
        WordActivity a = pages();
        assertEquals(10, a.fragments.size());
        View detail = page(a, 0);
        assertEquals("单词趣背1/2", text(detail, R.id.title_tv));
        detail.findViewById(R.id.audio_iv_1).performClick();
        detail.findViewById(R.id.audio_iv_2).performClick();
        // Playing both audio icons on the detail page earns two stars.
        assertEquals(2, stars(detail));
        View read = page(a, 1);
        read.findViewById(R.id.record_ib).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denied recording permission gives a toast and no recording.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once permission is granted, a 2 s recording scores at least 95 and earns three stars.
        assertTrue(take(read, 2000) >= 95);
        assertEquals(3, stars(read));
        View spell = page(a, 2);
        assertEquals("单词拼写1/2", text(spell, R.id.title_tv));
        tap(spell.findViewById(R.id.flowlayout), chars("hello"));
        // A correct first spelling earns three stars.
        assertEquals(3, stars(spell));
        a.finish();
        // Closing the pager stores the stars, which are read back through a new list.
        Host.run(500);
        Word w = list("101").wordArrayList.get(0);
        // The task values 2, 3 and 3 come from the detail, reading and spelling pages.
        assertEquals("233", "" + w.getItask1() + w.getItask2() + w.getItask3());
    }

    @Test
    public void readingScoreGivesStars() {
        WordActivity a = pages();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View read = page(a, 1);
        // Each score is checked to within 1. 500 ms gives about 25 and no star, 6 s about 33 and
        // one star, 3 s about 65 and two stars, so the score does not rise with length.
        assertEquals(25, take(read, 500), 1);
        assertEquals(0, stars(read));
        assertEquals(33, take(read, 6000), 1);
        assertEquals(1, stars(read));
        assertEquals(65, take(read, 3000), 1);
        assertEquals(2, stars(read));
    }

    @Test
    public void spellingPageGradesLettersAndGivesStars() {
        // Page 7 is the second word's spelling page.
        View spell = page(pages(), 7);
        ViewGroup keys = spell.findViewById(R.id.flowlayout), slots = spell.findViewById(R.id.iflowlayout);
        assertEquals("bdegoy", texts(keys));
        tap(keys, chars("goodbyy"));
        // goodbyy has a wrong seventh letter, which is marked red, and no stars are earned yet.
        assertEquals(Color.RED, color(slots, 6));
        assertEquals(0, stars(spell));
        spell.findViewById(R.id.clear_bt).performClick();
        tap(keys, chars("goodbye"));
        assertEquals(Color.parseColor("#4c8e2b"), color(slots, 6));
        // A correct spelling after a wrong one turns the last slot green and earns two stars
        // instead of three.
        assertEquals(2, stars(spell));
    }

    @Test
    public void exercisesCheckTheirAnswers() {
        WordActivity a = pages();
        View t1 = page(a, 3);
        assertEquals("单词练习1/2Which one means 你好?", text(t1, R.id.title_tv) + text(t1, R.id.tv1));
        // Tapping iv reveals iv2.
        t1.findViewById(R.id.iv).performClick();
        assertEquals(View.VISIBLE, t1.findViewById(R.id.iv2).getVisibility());
        ListView lv = t1.findViewById(R.id.listview);
        row(lv, 0).findViewById(R.id.tv).performClick();
        row(lv, 1).findViewById(R.id.tv).performClick();
        assertEquals(View.VISIBLE, t1.findViewById(R.id.tv2).getVisibility());
        // The wrong first pick keeps its error mark and the right pick shows correct; unpicked
        // rows are INVISIBLE.
        assertEquals(R.mipmap.error, image(row(lv, 0), R.id.img));
        assertEquals(R.mipmap.correct, image(row(lv, 1), R.id.img));
        assertEquals(View.INVISIBLE, row(lv, 2).findViewById(R.id.img).getVisibility());

        View t2 = page(a, 4);
        // The blank shows as _?_ until a pick fills it with the right word.
        assertEquals("I say _?_ to my friend.", text(t2, R.id.tv2));
        GridView grid = t2.findViewById(R.id.gridView);
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("I say hello to my friend.", text(t2, R.id.tv2));
        assertEquals(View.VISIBLE, t2.findViewById(R.id.tv3).getVisibility());
        // The wrong pick gets #d83b36 and the right one #008000.
        assertEquals(Color.parseColor("#d83b36"), ((ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground()).getColor());
        assertEquals(Color.parseColor("#008000"), ((ColorDrawable) grid.getAdapter().getView(1, null, grid).getBackground()).getColor());

        View t3 = page(a, 8);
        ViewGroup keys = t3.findViewById(R.id.flowlayout), slots = t3.findViewById(R.id.iflowlayout);
        assertEquals("再见，萨拉。GoodbyeSarah", text(t3, R.id.zh_tv) + texts(keys));
        tap(keys, "Sarah", "Goodbye");
        // Words in the wrong order turn slot 0 red; after a clear, the right order turns slot 1
        // green.
        assertEquals(Color.RED, color(slots, 0));
        t3.findViewById(R.id.clear_bt).performClick();
        tap(keys, "Goodbye", "Sarah");
        assertEquals(Color.parseColor("#4c8e2b"), color(slots, 1));
        t3.findViewById(R.id.word_ts_bt).performClick();
        // The hint gives the whole sentence, with a space between the words.
        assertEquals("Goodbye Sarah", text(t3, R.id.tish_tv));

        View t4 = page(a, 9);
        assertEquals("Listen and choose.", text(t4, R.id.tv1));
        lv = t4.findViewById(R.id.listview);
        // A single right pick shows the explanation and the correct mark, and the other rows show
        // no icon.
        row(lv, 1).findViewById(R.id.tv).performClick();
        assertEquals(View.VISIBLE, t4.findViewById(R.id.tv2).getVisibility());
        assertEquals(R.mipmap.correct, image(row(lv, 1), R.id.img));
        assertEquals(View.INVISIBLE, row(lv, 0).findViewById(R.id.img).getVisibility());
    }

    @Test
    public void wordRowsAreParsed() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class)
                .putExtra("book_id", "11").putExtra("unit_id", "9").putExtra("unit_name", "");
        WordListActivity l = Robolectric.buildActivity(WordListActivity.class, i).setup().get();
        // An empty unit name leaves the default title.
        assertEquals("单词趣背", l.title_tv.getText().toString());
        JSONArray rows = new JSONArray();
        for (String[] w : new String[][]{{"Hi|de", "A cat.##一只猫。"}, {"ab", ""}}) {
            JSONArray r = new JSONArray();
            // Each row has 44 columns, the first 29 strings and the rest 0; the puts that follow
            // set only the columns under test.
            for (int c = 0; c < 44; c++) r.put(c < 29 ? "" : 0);
            // Column 42 holds the word's exercises: a type 4 exercise with red-marked text and a
            // type 5 exercise with ##-joined items.
            r.put(0, 7).put(1, "cat").put(2, "猫|小猫").put(18, w[0]).put(19, "e.mp3").put(22, w[1]).put(23, "t.mp3##u.mp3")
                    .put(33, 2).put(35, 1).put(41, 3).put(42, new JSONArray()
                            .put(new JSONArray("[9,4,\"\",\"Q\",\"<font color=\\\"red\\\">go</font>\",\"\",\"0\",\"\",\"\",\"<font color=\\\"red\\\">go</font>&nbsp;home\"]"))
                            .put(new JSONArray("[10,5,\"\",\"R\",\"a##b\"]")));
            rows.put(r);
        }
        JSONArray bare = new JSONArray();
        // A row of only 42 columns has no exercise column and gives a word with no exercises.
        for (int c = 0; c < 42; c++) bare.put(c < 29 ? "" : 0);
        rows.put(bare);
        // The message goes through the handler's queue, so idle lets it run.
        l.unitsHandler.obtainMessage(131, rows).sendToTarget();
        idle(100);
        assertEquals(0, l.wordArrayList.get(2).getExercises().size());
        Word w = l.wordArrayList.get(0);
        // A | in the meaning becomes a line break, while a | inside the example word is dropped.
        // The example joins word and sentence with a line break, and ## in the audio column
        // becomes one too. Book and unit come from the intent extras.
        assertEquals("猫\r\n小猫|Hide\r\nA cat.##一只猫。|e.mp3\r\nt.mp3\r\nu.mp3|3|11/9|3,2,1",
                w.getZh() + "|" + w.getExample() + "|" + w.getExample_audio() + "|" + w.exercount + "|" + w.getBook_id() + "/" + w.getUnit_id()
                        + "|" + w.getItask1() + "," + w.getItask2() + "," + w.getItask3());
        // Red font spans become @...$ and &nbsp; becomes #. That text is joined to the question
        // with ^, while the items keep only @go$; ## in the items becomes a line break.
        assertEquals("4 Q^@go$#home @go$ 5 a\r\nb", w.getExercises().get(0).getType() + " " + w.getExercises().get(0).getQuestion() + " "
                + w.getExercises().get(0).getItems() + " " + w.getExercises().get(1).getType() + " " + w.getExercises().get(1).getItems());
        // With an empty example sentence, the second word keeps an empty example and a count of 2.
        assertEquals("|2", l.wordArrayList.get(1).getExample() + "|" + l.wordArrayList.get(1).exercount);
        // A -131 message shows the no-words toast.
        l.unitsHandler.obtainMessage(-131).sendToTarget();
        idle(100);
        assertEquals("未获取到单词！", ShadowToast.getTextOfLatestToast());
    }
}
