/*
 * Walks one lesson's six exercises in order, answering each one, checking the right or wrong
 * sound, colours and notes, and moving between them with continue and back. The six are picture
 * choice, picture pick, word ordering, audio choice, dragging words into sentences and dragging
 * words onto pictures. setUp opens the exercise screen for lesson 1001 and waits until the title
 * shows 1/6. Each sound check reads the screen's player by reflection and resets it, so it sees
 * only what played since the previous check. Drags are sent as a long click on the chip followed
 * by a built drop event.
 */
package com.fenvenex.xxyysngt.kewen.explain;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.BaseActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.kewen.KwExpExMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KwExerciseTest {
    /**
     * The screen under test; setUp fills it and one test replaces it with a screen built by create
     * alone.
     */
    private KwExpExMainActivity ex;

    /** The right/wrong sound the screen played since the last call: "right", "wrong" or "none". */
    private String sound() throws Exception {
        Field f = BaseActivity.class.getDeclaredField("mp"); // the screen's own player has the same name
        f.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) f.get(ex);
        // The data source last given to the player tells which raw sound played, and the reset
        // clears it so the next call starts from "none".
        DataSource played = mp == null ? null : shadowOf(mp).getDataSource();
        if (mp != null) mp.reset();
        // Any other source gives "other", which no assertion accepts.
        return played == null ? "none" : played.equals(raw(R.raw.correct)) ? "right" : played.equals(raw(R.raw.error)) ? "wrong" : "other";
    }

    private DataSource raw(int id) {
        // Describes a raw resource by descriptor, offset and length so it compares equal to what
        // the screen passed to the player.
        AssetFileDescriptor f = ex.getResources().openRawResourceFd(id);
        return DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset); // a sound is told by its place in the apk
        MyApplication.m_User.m_olduser = false;
        Intent intent = new Intent().putExtra("lesson", "{\"id\":\"1001\"}");
        ex = Robolectric.buildActivity(KwExpExMainActivity.class, intent).setup().get();
        // The title only changes once the exercises have loaded, so every test starts from a
        // filled first exercise.
        assertTrue(Host.waitFor(() -> text(R.id.title_tv).equals("练习1/6")));
    }

    String text(int id) {
        return ((TextView) ex.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return ex.findViewById(id).getVisibility();
    }

    View child(int list, int i) {
        // Rows are added after layout, so this waits until the container holds a child at index i
        // before returning it.
        Host.waitFor(() -> ((ViewGroup) ex.findViewById(list)).getChildCount() > i);
        return ((ViewGroup) ex.findViewById(list)).getChildAt(i);
    }

    void next() {
        ex.findViewById(R.id.continue_bt).performClick();
        // The 200 ms gives the next exercise time to show before the test reads it.
        Host.run(200);
    }

    /**
     * DragEvent has no public constructor, so the drop is built through its hidden static obtain.
     * The first obtain with at least five parameters is used, and the test fails if none exists.
     */
    static void drop(View target, String word) throws Exception {
        ClipData data = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(word));
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (!m.getName().equals("obtain") || m.getParameterCount() < 5) continue;
            Object[] args = new Object[m.getParameterCount()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                // Every int parameter gets ACTION_DROP, floats get 0, booleans false, and the clip
                // parameters get the plain-text clip holding the word; other types stay null.
                if (types[i] == int.class) args[i] = DragEvent.ACTION_DROP;
                else if (types[i] == float.class) args[i] = 0f;
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == ClipData.class) args[i] = data;
                else if (types[i] == ClipDescription.class) args[i] = data.getDescription();
            }
            m.setAccessible(true);
            // The event goes through View's hidden callDragEventHandler, so the target's drag
            // listener sees it without any real drag session.
            Method handler = View.class.getDeclaredMethod("callDragEventHandler", DragEvent.class);
            handler.setAccessible(true);
            handler.invoke(target, m.invoke(null, args));
            return;
        }
        fail("no DragEvent.obtain");
    }

    void drag(int chips, String word, View target) throws Exception {
        ViewGroup flow = ex.findViewById(chips);
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Long-clicks every chip tagged with the word, starting its drag before the drop
            // arrives.
            if (flow.getChildAt(i).getTag().equals(word)) flow.getChildAt(i).performLongClick();
        }
        drop(target, word);
    }

    @Test
    public void continueBeforeTheExercisesArriveDoesNothing() {
        // Built with create alone instead of setup, replacing the screen setUp opened.
        ex = Robolectric.buildActivity(KwExpExMainActivity.class, new Intent().putExtra("lesson", "{\"id\":\"1001\"}")).create().get();
        ex.findViewById(R.id.continue_bt).performClick(); // the reply is still on its way
        assertEquals("", text(R.id.title_tv));
    }

    @Test
    public void eachExerciseTypeIsAnsweredGradedAndMovesOn() throws Exception {
        // 1: single choice with a picture; only the first tap counts
        assertEquals("What's this?", text(R.id.tv1_e1));
        assertEquals(View.GONE, shown(R.id.tv2_e1));
        assertEquals(View.GONE, shown(R.id.back_bt));
        // Option 0 is the wrong answer, and the later tap on option 1 must not add a second sound,
        // so only "wrong" is reported.
        child(R.id.listview_e1, 0).findViewById(R.id.tv).performClick();
        child(R.id.listview_e1, 1).findViewById(R.id.tv).performClick();
        assertEquals("wrong", sound());
        assertEquals(View.VISIBLE, shown(R.id.tv2_e1));
        assertEquals(View.VISIBLE, shown(R.id.note_ll1));
        Host.run(200);
        // After 200 ms option 1 shows its image while option 2 keeps an invisible one.
        assertEquals(View.VISIBLE, child(R.id.listview_e1, 1).findViewById(R.id.img).getVisibility());
        assertEquals(View.INVISIBLE, child(R.id.listview_e1, 2).findViewById(R.id.img).getVisibility());

        // 2: pick a picture; the blank gets the answer word
        next();
        assertEquals(View.GONE, shown(R.id.ll_e1));
        // Back is shown from the second exercise on; it was gone on the first.
        assertEquals(View.VISIBLE, shown(R.id.back_bt));
        assertEquals("This is my _?_.", text(R.id.tv2_e2));
        child(R.id.gridView_e2, 0).performClick();
        assertEquals("This is my pen.", text(R.id.tv2_e2));
        assertEquals("right", sound());
        Host.run(200);
        assertEquals(Color.parseColor("#008000"), ((ColorDrawable) child(R.id.gridView_e2, 0).getBackground()).getColor());

        // 3: words fill the slots from the left; a full row is judged, wrong slots in red
        next();
        ViewGroup slots = ex.findViewById(R.id.iflowlayout_e3);
        ViewGroup words = ex.findViewById(R.id.flowlayout_e3);
        // Host.texts joins the chip texts with " | ", and replacing that shows the shuffled chip
        // order.
        assertEquals("I a have pencil ", Host.texts(words).replace(" | ", " "));
        for (int i : new int[]{0, 1, 2, 3}) words.getChildAt(i).performClick();
        assertEquals("wrong", sound());
        assertEquals(Color.RED, ((TextView) slots.getChildAt(1)).getCurrentTextColor());
        ex.findViewById(R.id.clear_bt_e3).performClick();
        for (int i : new int[]{0, 2, 1, 3}) words.getChildAt(i).performClick();
        assertEquals("right", sound());
        // The hint button shows the whole sentence, and 3100 ms later the hint is gone again.
        ex.findViewById(R.id.word_ts_bt_e3).performClick();
        assertEquals("I have a pencil", text(R.id.tish_tv_e3));
        Host.run(3100);
        assertEquals(View.GONE, shown(R.id.tish_tv_e3));

        // 4: single choice with audio
        next();
        assertEquals("Listen and choose.", text(R.id.tv1_e4));
        child(R.id.listview_e4, 0).findViewById(R.id.tv).performClick();
        assertEquals("right", sound());
        assertEquals(View.VISIBLE, shown(R.id.tv2_e4));
        Host.run(200);
        assertEquals(View.VISIBLE, shown(R.id.note_ll4));

        // 5: drag words into sentences; submit needs every row, wrong rows show the answer
        next();
        AdapterView<?> rows = ex.findViewById(R.id.listview_e5);
        // Submitting before every row holds a word must only raise this toast.
        ex.findViewById(R.id.sb_bt_e5).performClick();
        assertEquals("未作答完毕！", ShadowToast.getTextOfLatestToast());
        drag(R.id.flowlayout_e5, "pen", child(R.id.listview_e5, 0));
        assertEquals("I have a pen.", ((TextView) child(R.id.listview_e5, 0).findViewById(R.id.tv)).getText().toString());
        drag(R.id.flowlayout_e5, "ruler", child(R.id.listview_e5, 1));
        // Once both words are dropped the chip row is empty, so each drop removes its chip from
        // the pool.
        assertEquals("", Host.texts(ex.findViewById(R.id.flowlayout_e5)));
        ex.findViewById(R.id.sb_bt_e5).performClick();
        assertEquals("wrong", sound());
        Host.run(200);
        // Row 0 received pen but expects ruler, so after grading it shows the answer line.
        assertEquals("答案：ruler", ((TextView) child(R.id.listview_e5, 0).findViewById(R.id.tv3)).getText().toString());
        // After retry the same two words can be dragged again, now into the right rows.
        ex.findViewById(R.id.rt_bt_e5).performClick();
        Host.run(200);
        drag(R.id.flowlayout_e5, "ruler", child(R.id.listview_e5, 0));
        drag(R.id.flowlayout_e5, "pen", child(R.id.listview_e5, 1));
        ex.findViewById(R.id.sb_bt_e5).performClick();
        assertEquals("right", sound());
        assertEquals(2, rows.getCount());

        // 6: drag words onto pictures
        next();
        assertEquals("练习6/6", text(R.id.title_tv));
        // On the last exercise continue is hidden; going back to exercise 5 shows it again.
        assertEquals(View.GONE, shown(R.id.continue_bt));
        // dog on picture 0 and cat on picture 1 is the wrong pairing, so picture 0 turns red and
        // shows its second text view.
        drag(R.id.flowlayout_e6, "dog", child(R.id.gridView_e6, 0));
        drag(R.id.flowlayout_e6, "cat", child(R.id.gridView_e6, 1));
        ex.findViewById(R.id.sb_bt_e6).performClick();
        assertEquals("wrong", sound());
        Host.run(200);
        assertEquals(Color.RED, ((TextView) child(R.id.gridView_e6, 0).findViewById(R.id.tv)).getCurrentTextColor());
        assertEquals(View.VISIBLE, child(R.id.gridView_e6, 0).findViewById(R.id.tv2).getVisibility());
        ex.findViewById(R.id.back_bt).performClick();
        assertEquals("练习5/6", text(R.id.title_tv));
        assertEquals(View.VISIBLE, shown(R.id.continue_bt));
    }
}
