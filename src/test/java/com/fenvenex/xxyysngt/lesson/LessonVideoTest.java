/*
 * Robolectric tests that drive the video and audio lesson screens through the stub Host. Each test
 * opens a lesson, waits for its media, seeks, and lets Host time pass. It then checks three
 * things: the video pauses at its exercises, answering and continuing resume play, and the
 * full-screen activity opens at the position the inline player reached. The helpers lesson, seek,
 * click, shown, row, text and field come statically from LessonTest, so setUp reuses that class's
 * setup to put Host and the user into the state those helpers expect.
 */
package com.fenvenex.xxyysngt.lesson;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvenex.xxyysngt.Player;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import stub.host.Host;

import static com.fenvenex.xxyysngt.lesson.LessonTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonVideoTest {
    @Before
    public void setUp() throws Exception {
        new LessonTest().setUp();
    }

    /**
     * Returns the shadow of the activity's VideoView once the activity has set a video path, which
     * happens asynchronously through Host. The assertion fails if no path appears in time.
     */
    static ShadowVideoView video(Activity a) {
        ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.video_view));
        assertTrue(Host.waitFor(() -> v.getVideoPath() != null));
        // The shadow reports only the duration it is given, so 60000 ms gives every lesson the
        // same fixed length to seek within.
        v.setDuration(60000);
        return v;
    }

    @Test
    public void videoLessonStopsForItsExercisesAndOpensFullScreenAtItsTime() {
        Activity lvm = lesson(1);
        assertTrue(lvm instanceof LessonVideoMainActivity);
        ShadowVideoView v = video(lvm);
        assertTrue(v.getVideoPath().endsWith("11_l1002.mp4"));
        seek(lvm, 9);
        // Three seconds of Host time let playback reach the first exercise, where the video pauses
        // and the ll_e1 panel shows.
        Host.run(3000);
        assertEquals(ShadowVideoView.PAUSE, v.getCurrentVideoState());
        assertEquals(View.VISIBLE, shown(lvm, R.id.ll_e1));
        // Picks answer row 1 by clicking its tv child, which is where the row's listener is
        // attached.
        row((AdapterView<?>) lvm.findViewById(R.id.listview_e1), 1).findViewById(R.id.tv).performClick();
        assertEquals("再见！", text(lvm, R.id.tv2_e1));
        click(lvm, R.id.continue_bt);
        assertEquals(View.GONE, shown(lvm, R.id.ll_e1));
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        seek(lvm, 40);
        Host.run(1500);
        click(lvm, R.id.qp_tv);
        // Host.follow builds and starts the activity that lvm launched.
        Activity hp = Host.follow(lvm);
        assertTrue(hp instanceof LessonVideoMainHPActivity);
        video(hp);
        // The full-screen copy starts at the 24000 ms the inline video had reached.
        assertEquals(24000, ((VideoView) hp.findViewById(R.id.video_view)).getCurrentPosition());
        click(hp, R.id.fh_tv);
        assertTrue(hp.isFinishing());
        // Leaving full screen stores the position as a string in SharedUtils.
        assertEquals("24000", SharedUtils.getLessonPosition(hp));
    }

    @Test
    public void audioLessonOpensFullScreenAtItsTime() {
        LessonMainActivity lm = audioLesson();
        seek(lm, 20);
        Host.run(300);
        click(lm, R.id.qp_tv);
        // The inline player must be paused before full screen takes over, and the field helper
        // reads it by reflection.
        assertFalse(((Player) field(lm, "player1")).mediaPlayer.isPlaying());
        int at = field(lm, "nowstime");
        Activity hp = Host.follow(lm);
        assertTrue(hp instanceof LessonMainHPActivity);
        assertTrue(Host.waitFor(() -> field(hp, "player1") != null));
        Host.run(100);
        int there = ((Player) field(hp, "player1")).mediaPlayer.getCurrentPosition();
        // Host.run(100) keeps playback running, so the full-screen position may pass at but stays
        // under at + 300. The message carries both values for diagnosis.
        assertTrue(at + " " + there, there >= at && there < at + 300);
        click(hp, R.id.fh_tv);
        assertTrue(hp.isFinishing());
    }

    @Test
    public void rewindHidesTheExerciseAndReturnFromFullScreenPlaysOn() {
        LessonListActivity list = list("1");
        row((ListView) list.findViewById(R.id.listview), 1).performClick();
        // The activity is built by hand so the test holds its controller and can pause and resume
        // it around the full-screen visit, as the system would.
        ActivityController<LessonVideoMainActivity> c = Robolectric.buildActivity(LessonVideoMainActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        Activity lvm = c.get();
        ShadowVideoView v = video(lvm);
        seek(lvm, 9);
        Host.run(3000);
        assertEquals(View.VISIBLE, shown(lvm, R.id.ll_e1));
        // left_iv rewinds, which closes both the exercise panel and the continue bar.
        click(lvm, R.id.left_iv);
        assertEquals(View.GONE, shown(lvm, R.id.ll_e1));
        assertEquals(View.GONE, shown(lvm, R.id.continue_rl));
        seek(lvm, 5);
        Host.run(300);
        click(lvm, R.id.qp_tv);
        // Pausing here mirrors the system pausing the inline screen while full screen is in front;
        // the resume below must restart its video.
        c.pause();
        Activity hp = Host.follow(lvm);
        video(hp);
        click(hp, R.id.fh_tv);
        c.resume();
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    @Test
    public void fullScreenTypeFiveItemEndingWithCaretBuilds() {
        Activity lvm = lesson(1);
        video(lvm);
        click(lvm, R.id.qp_tv);
        LessonVideoMainHPActivity hp = (LessonVideoMainHPActivity) Host.follow(lvm);
        // A hand-built type-5 exercise: the trailing "^" in items is dropped from the row text, so
        // "This is my ___.^" shows as "This is my ___.".
        LessonExercise e = new LessonExercise();
        e.setItems("This is my ___.^");
        e.setAnswer("bag");
        hp.initExercise5(e);
        View r = row((AdapterView<?>) hp.findViewById(R.id.listview_e5), 0);
        assertEquals("This is my ___.", ((TextView) r.findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void closingTheVideoLessonBeforeItsExercisesArriveOpensNothing() {
        // The shared helper runs the close-early case for lesson 1 with both the inline and
        // full-screen classes.
        closeBeforeTheExercisesArrive(1, LessonVideoMainActivity.class, LessonVideoMainHPActivity.class);
    }
}
