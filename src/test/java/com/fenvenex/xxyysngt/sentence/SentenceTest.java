/*
 * Robolectric tests of the sentence-pattern screens. They cover the unit list, the detail screen
 * with playback, recording and scoring, the role play that takes turns through its sentences, and
 * how score replies are turned into text and colour by posting messages straight to sttHandler.
 * setUp starts the Host stub, selects book 11 and grants RECORD_AUDIO so recording runs without a
 * permission prompt. The helpers build activities from the same intent extras the screens pass
 * each other, and follow each started activity through Host.
 */
package com.fenvenex.xxyysngt.sentence;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.word.Word;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SentenceTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        MyApplication.m_User.changebookid(11);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the list for one unit of book 11 and waits until the data from Host has set its
     * adapter.
     */
    static ListView list(String unitId) {
        Intent it = new Intent().putExtra("book_id", "11").putExtra("unit_id", unitId).putExtra("unit_name", "Unit");
        Activity sl = Robolectric.buildActivity(SentenceListActivity.class, it).setup().get();
        ListView lv = sl.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> lv.getAdapter() != null));
        return lv;
    }

    static Activity open(ListView lv, int row) {
        // A fresh row view from the adapter carries the same click handling as the shown one. The
        // ListView's context is the list activity, whose started intent Host.follow then opens.
        lv.getAdapter().getView(row, null, lv).performClick();
        return Host.follow((Activity) lv.getContext());
    }

    /**
     * Each role's time is en.length() / 5 by integer division: "Hello!" gives 1, "Look at me!"
     * gives 2 and "Bye!" gives 0. These are the tick counts the turn-taking test relies on.
     */
    static SentenceRoleActivity rolePlay(String... en) {
        List<SentenceRole> roles = new ArrayList<>();
        for (String s : en) {
            SentenceRole r = new SentenceRole();
            r.setEn(s);
            r.setTime(s.length() / 5);
            roles.add(r);
        }
        Intent it = new Intent().putExtra("sentences", JSON.toJSONString(roles));
        return Robolectric.buildActivity(SentenceRoleActivity.class, it).setup().get();
    }

    @Test
    public void patternToDetailRecordAndRolePlay() {
        ListView lv = list("101");
        assertEquals(2, lv.getAdapter().getCount());
        Activity sd = open(lv, 0);
        assertEquals("Hello! I'm Mike.", text(sd, R.id.tv1));
        assertEquals(View.VISIBLE, sd.findViewById(R.id.video_ll).getVisibility());
        assertEquals(3, ((ListView) sd.findViewById(R.id.listview)).getAdapter().getCount());
        ImageView sample = sd.findViewById(R.id.plays_iv);
        assertTrue(Host.waitFor(() -> shadowOf(sample.getDrawable()).getCreatedFromResId() == R.mipmap.icon_play));
        sd.findViewById(R.id.record_ib).performClick();
        assertEquals("Recording", text(sd, R.id.textView));
        Host.run(5000); // 16 letters: 3 s shown, stops on the 5th tick and is scored
        // Scoring answers asynchronously, so the test waits for the score text before asserting on
        // it.
        assertTrue(Host.waitFor(() -> text(sd, R.id.tv3).startsWith("得分")));
        assertEquals("得分82", text(sd, R.id.tv3)); // 5.1 s said of 4.2 s
        assertEquals(View.VISIBLE, sd.findViewById(R.id.play_ib).getVisibility());

        sd.findViewById(R.id.bt1).performClick();
        Activity sr = Host.follow(sd);
        assertEquals("3", text(sr, R.id.ttv2));
        sr.findViewById(R.id.bt1).performClick();
        Host.run(8000); // 2 + 3 + 3 ticks
        assertEquals(View.VISIBLE, sr.findViewById(R.id.role_result_ll).getVisibility());
        // The wait's result is not checked here; the assertEquals below reports the actual text if
        // the wait timed out.
        Host.waitFor(() -> text(sr, R.id.role_result_tv).equals("83"));
        assertEquals("83", text(sr, R.id.role_result_tv)); // (91 + 79 + 79) / 3
        assertEquals(sr.getResources().getColor(R.color.green), ((TextView) sr.findViewById(R.id.role_result_tv)).getCurrentTextColor());
    }

    @Test
    public void rolePlayTakesTurnsAndAPauseRedoesTheSentence() {
        SentenceRoleActivity sr = rolePlay("Hello!", "Look at me!", "Bye!");
        // Before starting, ttv1 shows the turn number 1 and tv3 shows the sentence after the
        // current one.
        assertEquals("1", text(sr, R.id.ttv1));
        assertEquals("Look at me!", text(sr, R.id.tv3));
        sr.findViewById(R.id.bt1).performClick();
        Host.run(1500);
        // A second click mid-turn pauses the play and the button switches to its continue text.
        // After the next second, tv1 still holds "Hello!" because the paused sentence is redone.
        sr.findViewById(R.id.bt1).performClick();
        assertEquals("继    续", text(sr, R.id.bt1));
        Host.run(1000);
        assertEquals("Hello!", text(sr, R.id.tv1));
        sr.findViewById(R.id.bt1).performClick(); // time 1: two ticks
        Host.run(2500);
        assertEquals("2", text(sr, R.id.ttv1));
        assertEquals("Look at me!", text(sr, R.id.tv1));
        assertEquals("Bye!", text(sr, R.id.tv3));
        Host.run(3000); // time 2: three ticks, then "Bye!" (time 0) has one
        assertEquals("3", text(sr, R.id.ttv1));
        // The last turn has no following sentence, so tv3 is empty.
        assertEquals("", text(sr, R.id.tv3));
        Host.run(1000);
        // Once every turn ends, the role panel hides and the result list holds one row per
        // sentence.
        assertEquals(View.GONE, sr.findViewById(R.id.role_ll).getVisibility());
        assertEquals(3, ((ListView) sr.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void repliesGiveScoresAndTheAverageOnceAllAreIn() throws Exception {
        SentenceRoleActivity sr = rolePlay("One", "Two", "Three");
        // arg1 is the sentence index and obj the reply array. The 10 sent with index 7, outside
        // the three sentences, plays no part in the final 60.
        sr.sttHandler.obtainMessage(500, 0, 0, new JSONArray("[\"90\"]")).sendToTarget();
        sr.sttHandler.obtainMessage(500, 7, 0, new JSONArray("[\"10\"]")).sendToTarget();
        sr.sttHandler.obtainMessage(500, 2, 0, new JSONArray("[\"0.5\"]")).sendToTarget();
        // Idling the main looper delivers the first three messages; with index 1 still unanswered,
        // the result stays at the computing text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("计算中...", text(sr, R.id.role_result_tv));
        sr.sttHandler.obtainMessage(500, 1, 0, new JSONArray("[\"70.9\"]")).sendToTarget();
        assertTrue(Host.waitFor(() -> text(sr, R.id.role_result_tv).equals("60"))); // (90 + 70 + 20) / 3
        assertEquals(Color.MAGENTA, ((TextView) sr.findViewById(R.id.role_result_tv)).getCurrentTextColor());

        Word w = new Word();
        w.setEn("What's your name?");
        SentenceDetailActivity sd = Robolectric.buildActivity(SentenceDetailActivity.class,
                new Intent().putExtra("word", JSON.toJSONString(w))).setup().get();
        TextView tv3 = sd.findViewById(R.id.tv3);
        // These are parallel arrays by index: each reply, the text it must produce and its colour.
        // A null entry sends what -500 instead of a reply, and it yields the same text and colour
        // as the first reply.
        String[] replies = {"19.7", "65.4", "80", null};
        String[] shown = {"得分21", "得分65", "得分80", "得分21"};
        int[] colours = {Color.RED, Color.MAGENTA, sd.getResources().getColor(R.color.green), Color.RED};
        for (int i = 0; i < replies.length; i++) {
            // A wait dialog is shown before each reply, as it is during real scoring.
            sd.showWaitDialog("评分中...", true, null);
            if (replies[i] == null) sd.sttHandler.obtainMessage(-500).sendToTarget();
            else sd.sttHandler.obtainMessage(500, new JSONArray("[\"" + replies[i] + "\"]")).sendToTarget();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], tv3.getText().toString());
            assertEquals(colours[i], tv3.getCurrentTextColor());
        }
    }

    @Test
    public void patternRowsFillTheWordAndItsLines() {
        ListView lv = list("102");
        lv.getAdapter().getView(0, null, lv).performClick();
        // peek leaves the started intent queued, so Host.follow below can still open the detail
        // screen from it.
        Word w = JSON.parseObject(shadowOf((Activity) lv.getContext()).peekNextStartedActivity().getStringExtra("word"), Word.class);
        assertEquals("3", w.getWord_id());
        assertEquals("11", w.getBook_id());
        assertEquals("u102.mp3", w.getAudio_long());
        assertNull(w.getVideo_long());
        // Both URLs are built from the same media base plus the pattern file names.
        assertEquals("http://media.example/upload/pattern/u102.mp3", w.mediaurl);
        assertEquals("http://media.example/upload/pattern/p3.mp3", w.audio0url);
        Activity sd = Host.follow((Activity) lv.getContext());
        assertEquals(View.VISIBLE, sd.findViewById(R.id.audio_lang_ll).getVisibility());
        assertEquals(View.GONE, sd.findViewById(R.id.video_ll).getVisibility());
        assertEquals(2, ((ListView) sd.findViewById(R.id.listview)).getAdapter().getCount()); // 3 en, 2 zh lines

        Activity plain = open(list("101"), 1); // no long media: no role play to start
        assertEquals(View.GONE, plain.findViewById(R.id.qwlx_ll).getVisibility());
        // bt1 still starts an activity, and the error toast below is shown.
        plain.findViewById(R.id.bt1).performClick();
        assertNotNull(Host.follow(plain));
        assertEquals("数据错误！", ShadowToast.getTextOfLatestToast());
    }
}
