/*
 * Robolectric tests of the lesson rules: how a lesson's slides and its six exercise types are
 * merged and graded, how lock icons follow the stored paid status, the pay prompt after three
 * minutes of an unpaid book, and the guide video before the first lesson. The tests reuse
 * LessonTest's setup and helpers (unpaid book 11 priced 6805). They drive the screens by clicks,
 * seek bar calls, simulated drag and drop, and direct calls to the initExercise methods. Right and
 * wrong answers are recognized by the raw sound loaded into the screen's mp player and by the mark
 * images the options show.
 */
package com.fenvenex.xxyysngt.lesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stub.host.Host;

import static com.fenvenex.xxyysngt.lesson.LessonTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonRulesTest {
    @Before
    public void setUp() throws Exception {
        // Runs LessonTest's setup, so these tests start from the same unpaid book 11 and stored
        // price.
        new LessonTest().setUp();
        // Maps each file descriptor to "raw@" plus its offset, so data sources opened from raw
        // resources compare by offset and two different sounds do not look equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
    }

    /** Whether the screen's last right/wrong sound was the given raw file. */
    public static boolean played(Activity a, int raw) {
        MediaPlayer mp = field(a, "mp");
        AssetFileDescriptor f = a.getResources().openRawResourceFd(raw);
        // False when the screen has not yet created its mp player.
        boolean same = mp != null && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength()));
        try {
            f.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return same;
    }

    static int mark(AdapterView<?> options, int i) {
        ImageView img = row(options, i).findViewById(R.id.img);
        // Returns the resource id the option's mark image was made from, or 0 while the mark is
        // hidden, so a test can tell a correct mark, an error mark and no mark apart.
        return img.getVisibility() == View.VISIBLE ? shadowOf(img.getDrawable()).getCreatedFromResId() : 0;
    }

    static void drop(View target, String word) {
        // The event comes from DragEvent's hidden static obtain, called by reflection; its action
        // and clip data are then set so it is a drop carrying the word as plain text.
        DragEvent e = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(e, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(e, "mClipData", ClipData.newPlainText("", word));
        // The drop goes straight to the listener registered on the target, read from the view's
        // private listener info, rather than through drag dispatch.
        View.OnDragListener l = field(field(target, "mListenerInfo"), "mOnDragListener");
        l.onDrag(target, e);
    }

    /** Long-presses the chip with the word and drops it on the row or cell. */
    static void drag(ViewGroup chips, String word, AdapterView<?> rows, int i) {
        // Only the first visible chip whose tag equals the word is laid out at 80 by 40 and
        // long-pressed; hidden chips are skipped, and the drop on row i happens even if no chip
        // matched.
        for (int m = 0; m < chips.getChildCount(); m++) {
            if (chips.getChildAt(m).getTag().equals(word) && chips.getChildAt(m).getVisibility() == View.VISIBLE) {
                chips.getChildAt(m).layout(0, 0, 80, 40);
                chips.getChildAt(m).performLongClick();
                break;
            }
        }
        drop(row(rows, i), word);
    }

    static void tap(ViewGroup g, String word) {
        for (int m = 0; m < g.getChildCount(); m++) {
            // Every child whose text equals the word is clicked, not only the first one.
            if (((TextView) g.getChildAt(m)).getText().toString().equals(word)) g.getChildAt(m).performClick();
        }
    }

    @Test
    public void exercisesMergeByStartTimeAndEachTypeIsGraded() {
        LessonMainActivity lm = audioLesson();
        click(lm, R.id.play_iv);
        List<LessonCommon> list = field(lm, "lessonCommonList");
        List<String> order = new ArrayList<>();
        // Each entry joins start time, exercise type and slide type, so the list shows the merge
        // order by start time in one string.
        for (LessonCommon c : list) order.add(c.getTime_start() + c.getEx_type() + (c.getType() == null ? "" : c.getType()));
        // Slides at 0, 10 … 50 s alternate with exercises ex1 to ex6 at 5, 15 … 55 s, so exercise
        // k sits at index 2k-1; the initExercise calls below rely on this.
        assertEquals("[0image, 5ex1, 10image, 15ex2, 20image, 25ex3, 30image, 35ex4, 40image, 45ex5, 50image, 55ex6]", order.toString());

        lm.initExercise1(list.get(1));
        AdapterView<?> options = lm.findViewById(R.id.listview_e1);
        assertEquals(View.GONE, shown(lm, R.id.tv2_e1));
        // Row 0 is the wrong option: it plays the error sound, marks itself wrong, marks row 1
        // correct and reveals the question's note.
        row(options, 0).findViewById(R.id.tv).performClick();
        assertTrue(played(lm, R.raw.error));
        assertEquals(R.mipmap.error, mark(options, 0));
        assertEquals(R.mipmap.correct, mark(options, 1));
        assertEquals("这是什么？", text(lm, R.id.tv2_e1));
        assertEquals(View.VISIBLE, shown(lm, R.id.note_ll1));
        // A second pick after answering leaves row 0's mark unchanged.
        row(options, 1).findViewById(R.id.tv).performClick();
        assertEquals(R.mipmap.error, mark(options, 0));
        // Opening the same exercise again hides the revealed note.
        lm.initExercise1(list.get(1));
        assertEquals(View.GONE, shown(lm, R.id.tv2_e1));

        lm.initExercise2(list.get(3));
        AdapterView<?> pictures = lm.findViewById(R.id.gridView_e2);
        assertEquals(View.VISIBLE, shown(lm, R.id.iv_ll_e2));
        assertEquals("I have a _?_.", text(lm, R.id.tv2_e2));
        // Picture 1 is right: the blank in the sentence is filled and the cell gets an opaque
        // green background, 0xff008000.
        row(pictures, 1).performClick();
        assertTrue(played(lm, R.raw.correct));
        assertEquals("I have a dog.", text(lm, R.id.tv2_e2));
        assertEquals(0xff008000, ((ColorDrawable) row(pictures, 1).getBackground()).getColor());

        lm.initExercise3(list.get(5));
        ViewGroup slots = lm.findViewById(R.id.iflowlayout_e3);
        ViewGroup tiles = lm.findViewById(R.id.flowlayout_e3);
        assertEquals("I | a | am | boy | ", Host.texts(tiles));
        // Tiles tapped in a wrong order play the error sound and turn the first slot red
        // (0xffff0000); clear_bt_e3 empties the slots for a second try.
        for (String w : new String[]{"a", "I", "am", "boy"}) tap(tiles, w);
        assertTrue(played(lm, R.raw.error));
        assertEquals(0xffff0000, ((TextView) slots.getChildAt(0)).getCurrentTextColor());
        click(lm, R.id.clear_bt_e3);
        for (String w : new String[]{"I", "am", "a", "boy"}) tap(tiles, w);
        assertTrue(played(lm, R.raw.correct));
        assertEquals("I | am | a | boy | ", Host.texts(slots));

        lm.initExercise4(list.get(7));
        options = lm.findViewById(R.id.listview_e4);
        row(options, 2).findViewById(R.id.tv).performClick();
        assertTrue(played(lm, R.raw.correct));
        assertEquals(R.mipmap.correct, mark(options, 2));
        assertEquals("blue 是蓝色。", text(lm, R.id.tv2_e4));

        lm.initExercise5(list.get(9));
        ViewGroup chips = lm.findViewById(R.id.flowlayout_e5);
        AdapterView<?> sentences = lm.findViewById(R.id.listview_e5);
        // Submitting before every sentence has a word only shows a toast.
        click(lm, R.id.sb_bt_e5);
        assertEquals("未作答完毕！", ShadowToast.getTextOfLatestToast());
        drag(chips, "red", sentences, 0);
        // A dropped chip is hidden; child 1 is the red chip.
        assertEquals(View.GONE, chips.getChildAt(1).getVisibility());
        drag(chips, "bag", sentences, 1);
        click(lm, R.id.sb_bt_e5);
        assertTrue(played(lm, R.raw.error));
        // After a wrong submit, each sentence row shows its filled text and the right answer;
        // rt_bt_e5 then allows a new attempt.
        assertEquals("This is my red. | 答案：bag | ", Host.texts(row(sentences, 0)));
        click(lm, R.id.rt_bt_e5);
        drag(chips, "bag", sentences, 0);
        drag(chips, "red", sentences, 1);
        click(lm, R.id.sb_bt_e5);
        assertTrue(played(lm, R.raw.correct));

        lm.initExercise6(list.get(11));
        chips = lm.findViewById(R.id.flowlayout_e6);
        AdapterView<?> cells = lm.findViewById(R.id.gridView_e6);
        drag(chips, "cat", cells, 0);
        drag(chips, "dog", cells, 1);
        click(lm, R.id.sb_bt_e6);
        assertTrue(played(lm, R.raw.correct));
        // After a correct submit, cell 1's two texts both read dog.
        assertEquals("dog | dog | ", Host.texts(row(cells, 1)));
    }

    @Test
    public void locksFollowThePaidStatus() {
        LessonListActivity a = list("1");
        AdapterView<?> lessons = a.findViewById(R.id.listview);
        // Row 1 shows no lock while the book is unpaid; row 2 is checked after status "1" is
        // stored, and row() builds a new view, so it reads the new status.
        assertEquals(View.INVISIBLE, row(lessons, 1).findViewById(R.id.lock_ll).getVisibility());
        SharedUtils.putBookStatus(ctx, "1");
        assertEquals(View.INVISIBLE, row(lessons, 2).findViewById(R.id.lock_ll).getVisibility());
        row(lessons, 2).performClick();
        assertEquals(LessonMainActivity.class.getName(), next(a));
        LessonMainActivity lm = (LessonMainActivity) lesson(0);
        // A paid book hides tab_tv4, which in the unpaid audio lesson test leads to payment.
        assertEquals(View.GONE, shown(lm, R.id.tab_tv4));
    }

    @Test
    public void afterThreeMinutesAnUnpaidBookAsksOnceToPay() {
        // Every media source reports 600000 ms, so each seek percent is 6000 ms: 29 is 174000 ms,
        // under three minutes, and 30 is 180000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        LessonMainActivity lm = audioLesson();
        MediaPlayer player = ((com.fenvenex.xxyysngt.Player) field(lm, "player1")).mediaPlayer;
        // The dialog shown after loading; it staying the latest after the 29 percent seek proves
        // no pay dialog was raised.
        Object waitDialog = ShadowAlertDialog.getLatestAlertDialog();
        seek(lm, 29);
        Host.run(1000);
        assertSame(waitDialog, ShadowAlertDialog.getLatestAlertDialog());
        seek(lm, 30);
        Host.run(300);
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(player.isPlaying());
        // The price 6805 stored in setUp appears here as 68.05.
        assertTrue(shadowOf(pay).getMessage().toString().endsWith("只需支付 68.05"));
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(PayDemoActivity.class.getName(), next(lm));
        // Playing again after the prompt resumes playback without a second dialog, so this screen
        // asks only once.
        click(lm, R.id.play_iv);
        Host.run(500);
        assertTrue(player.isPlaying());
        assertSame(pay, ShadowAlertDialog.getLatestAlertDialog());
        // qp_tv opens the full-screen variant, which raises its own prompt once its player exists.
        click(lm, R.id.qp_tv);
        Activity hp = Host.follow(lm);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pay && field(hp, "player1") != null));
        Host.run(300);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("只需支付 68.05"));
        Activity lvm = lesson(1);
        ShadowVideoView v = shadowOf((VideoView) lvm.findViewById(R.id.video_view));
        assertTrue(Host.waitFor(() -> v.getVideoPath() != null));
        v.setDuration(600000);
        // In the video lesson, 31 percent of 600000 ms is 186000 ms; the video is paused and the
        // same prompt is shown.
        seek(lvm, 31);
        Host.run(1500);
        assertEquals(ShadowVideoView.PAUSE, v.getCurrentVideoState());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("只需支付 68.05"));
    }

    @Test
    public void theFirstUnitsFirstLessonsPlayTheGuideVideoFirst() {
        // A p_index of "0" opens the lesson list in the mode where the first lesson plays the
        // guide video before its audio.
        LessonListActivity a = list("0");
        row((AdapterView<?>) a.findViewById(R.id.listview), 0).performClick();
        LessonMainActivity lm = (LessonMainActivity) Host.follow(a);
        assertTrue(Host.waitFor(() -> field(lm, "player1") != null));
        MediaPlayer player = ((com.fenvenex.xxyysngt.Player) field(lm, "player1")).mediaPlayer;
        ShadowVideoView guide = shadowOf((VideoView) lm.findViewById(R.id.video_view));
        assertEquals(View.VISIBLE, shown(lm, R.id.video_view));
        // The video URI ends with the guide raw resource id.
        assertTrue(guide.getVideoURIString().endsWith("/" + R.raw.guide));
        assertFalse(player.isPlaying());
        // Completing the guide hides the video view and starts the lesson audio.
        guide.getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, shown(lm, R.id.video_view));
        assertTrue(player.isPlaying());
    }
}
