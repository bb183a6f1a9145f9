/*
 * Drives the dialog, song and unit-grid screens through their real click paths. Tests open a unit
 * from a grid and follow each started activity into its list and detail screens, then fake video
 * preparation and recording. They check line highlighting, scores, star rows, the recording
 * countdown, the full-screen hand-off and the lock rules. setUp resets shared state before every
 * test (book 11, check mode off, stored status "0", microphone permission granted), and the lock
 * and recording checks depend on it. For a detail screen the helpers run in order: open, then
 * prepared, then tapRecord.
 */
package com.fenvenex.xxyysngt.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.fenvenex.xxyysngt.FilmPlayOnActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.alipay.PayDemoActivity;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.sentence.UnitSentenceActivity;
import com.fenvenex.xxyysngt.song.Songs;
import com.fenvenex.xxyysngt.song.SongsListActivity;
import com.fenvenex.xxyysngt.song.UnitSongActivity;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stub.host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogSongTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        // Book 11 with check mode off and status "0" is the unpaid state, in which only the first
        // unit of a grid is open.
        MyApplication.m_User.changebookid(11);
        MyApplication.m_User.m_checkstatus = false;
        SharedUtils.putBookStatus(RuntimeEnvironment.getApplication(), "0");
        // Granted once for the whole run because several tests press the record button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Asks the adapter for the row with no view to reuse, so the row reflects the data at the
     * moment of the call and needs no layout pass.
     */
    static View cell(Activity a, int id, int position) {
        ListView l = a.findViewById(id);
        return l.getAdapter().getView(position, null, l);
    }

    static Activity openRow(Activity list, int row) {
        ListView l = list.findViewById(R.id.listview);
        // The adapter is set only after the list data arrives, so clicking before this wait would
        // find no rows.
        assertTrue(Host.waitFor(() -> l.getAdapter() != null));
        cell(list, R.id.listview, row).performClick();
        return Host.follow(list);
    }

    /** The unit grid of the screen, its first unit opened, then the row of its list. */
    static Activity open(Class<? extends Activity> units, int row) {
        Activity grid = Robolectric.buildActivity(units).setup().get();
        GridView g = grid.findViewById(R.id.gridView);
        assertTrue(Host.waitFor(() -> g.getAdapter() != null));
        // Only unit 0 is tapped, since setUp leaves every later unit locked.
        g.getAdapter().getView(0, null, g).performClick();
        return openRow(Host.follow(grid), row);
    }

    /** Prepares the screen's video as a device would, attaching its controller to the player. */
    static ShadowVideoView prepared(Activity a) {
        VideoView view = a.findViewById(R.id.video_view);
        ShadowVideoView v = shadowOf(view);
        // The screen sets its video path once its data is in, and preparing before that would have
        // nothing to hand over.
        assertTrue(Host.waitFor(() -> v.getVideoPath() != null));
        v.setDuration(8000);
        // Reads the VideoView's private controller by reflection; it may be null, and attaching it
        // here copies what a real player does on prepare.
        MediaController c = ReflectionHelpers.getField(view, "mMediaController");
        if (c != null) c.setMediaPlayer(view);
        // The screen's own prepared listener is called directly with a null player, which starts
        // the screen's playback logic.
        v.getOnPreparedListener().onPrepared(null);
        return v;
    }

    /** The stars a dialog line shows, full (s4-s6) then empty (s1, s2). */
    static String stars(View row) {
        StringBuilder sb = new StringBuilder();
        int[] ids = {R.id.iv_s4, R.id.iv_s5, R.id.iv_s6, R.id.iv_s1, R.id.iv_s2};
        // Each visible star appends its digit in this order, so visible iv_s4, iv_s5 and iv_s1
        // give "451". An empty string means no star shows.
        for (int i = 0; i < ids.length; i++) if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) sb.append("45612".charAt(i));
        return sb.toString();
    }

    /**
     * The first tap starts recording and the second, one second later, stops it, leaving about one
     * second of audio for scoring.
     */
    static void tapRecord(Activity a) {
        a.findViewById(R.id.record_ib).performClick();
        Host.run(1000);
        a.findViewById(R.id.record_ib).performClick();
    }

    @Test
    public void dialogPlaysHighlightsRecordsScoresAndGoesFullScreen() {
        DialogDetailActivity d = (DialogDetailActivity) open(UnitDialogActivity.class, 0);
        assertEquals("Let's talk", ((TextView) d.findViewById(R.id.title_tv)).getText().toString());
        ShadowVideoView v = prepared(d);
        assertTrue(new File(v.getVideoPath()).exists());
        d.videoView.seekTo(3000);
        Host.run(1100);
        assertTrue(d.dialogbean.getDatalist().get(1).isClicks());
        assertEquals(Color.parseColor("#FE825A"), ((TextView) cell(d, R.id.listview, 1).findViewById(R.id.tv1)).getCurrentTextColor());
        tapRecord(d);
        // The score arrives only after recording stops and is scored, so the test waits for it
        // before checking the value.
        assertTrue(Host.waitFor(() -> d.dialogbean.getDatalist().get(1).getScore() != null));
        assertEquals(Integer.valueOf(26), d.dialogbean.getDatalist().get(1).getScore()); // 1 s said of 3.8 s
        // The saved recording must be longer than 6 bytes, so an empty file fails the check.
        assertTrue(new File(d.dialogbean.getDatalist().get(1).getAudiopath()).length() > 6);
        assertEquals(View.VISIBLE, cell(d, R.id.listview, 1).findViewById(R.id.score_ll).getVisibility());
        // The full-screen button must pass the same video path and the current 3000 ms position to
        // the film screen, which must already be playing.
        d.findViewById(R.id.btn_qp).performClick();
        FilmPlayOnActivity f = (FilmPlayOnActivity) Host.follow(d);
        assertEquals("Let's talk", ((TextView) f.findViewById(R.id.title_tv)).getText().toString());
        ShadowVideoView full = prepared(f);
        assertEquals(v.getVideoPath(), full.getVideoPath());
        assertEquals(3000, ((VideoView) f.findViewById(R.id.video_view)).getCurrentPosition());
        assertTrue(((VideoView) f.findViewById(R.id.video_view)).isPlaying());
        // completion clears the selection; a second one, with none selected, only resets
        v.getOnCompletionListener().onCompletion(null);
        v.getOnCompletionListener().onCompletion(null);
        assertFalse(d.dialogbean.getDatalist().get(1).isClicks());
    }

    @Test
    public void songPlaysWithScriptCountsDownTheRecordingAndGoesFullScreen() {
        // Every media source reports 3000 ms. The song screen shows this as "/00:03" and counts
        // the recording down from it: 00:03 after 1 s, 00:00 after 3 more, and one further second
        // hides the label.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Row 1 of the first unit is an audio song with a script, so the mp3 panel shows and the
        // video panel stays gone.
        Activity s = open(UnitSongActivity.class, 1);
        TextView time = s.findViewById(R.id.recordingTime), label = s.findViewById(R.id.textView);
        assertTrue(Host.waitFor(() -> ((TextView) s.findViewById(R.id.play_time)).getText().toString().endsWith("/00:03")));
        assertEquals(View.VISIBLE, s.findViewById(R.id.mp3_ll).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.video_ll).getVisibility());
        assertTrue(Host.texts(s.findViewById(R.id.mp3_script)).startsWith("A B C D E F G"));
        s.findViewById(R.id.record_ib).performClick();
        assertEquals("Recording", label.getText().toString());
        Host.run(1000);
        assertEquals("00:03", time.getText().toString());
        Host.run(3000);
        assertEquals("00:00", time.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        Host.run(1000);
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.play_ib).getVisibility());
        // Exactly one file in the tbkt_song folder shows that the finished countdown saved its
        // recording once.
        assertEquals(1, new File(s.getFilesDir(), "tbkt_song").list().length);

        // full screen drops a running recording with its countdown
        Activity v = open(UnitSongActivity.class, 0);
        // Row 0 is a video song, so it must be prepared before recording.
        prepared(v);
        v.findViewById(R.id.record_ib).performClick();
        Host.run(1000);
        v.findViewById(R.id.btn_qp).performClick();
        Intent full = shadowOf(v).getNextStartedActivity();
        assertEquals(FilmPlayOnActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("Hello song", full.getStringExtra("title"));
        // Ten seconds is far past the three-second countdown. The hidden timer and label show that
        // leaving for full screen dropped the recording instead of letting it count on.
        Host.run(10000);
        assertEquals(View.GONE, v.findViewById(R.id.recordingTime).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void replyGivesTheRecordedLineItsScoreAndStars() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDetailActivity.class);
        // A two-line dialog built straight from the intent, with lines at 0–2 s and 2–4 s, so
        // scores can be driven through the handler without opening a unit.
        intent.putExtra("dialog", "{name:'T',mp4:'',mp3:'',datalist:[{time_start:'0',time_end:'2',subtitle:'Hi.'},{time_start:'2',time_end:'4',subtitle:'Bye.'}]}");
        DialogDetailActivity d = Robolectric.buildActivity(DialogDetailActivity.class, intent).setup().get();
        d.findViewById(R.id.plays_all_iv).performClick();
        d.findViewById(R.id.record_ib).performClick();
        // Pressing record before any line is selected must only raise this toast.
        assertEquals("请选择要复读的句子！", ShadowToast.getTextOfLatestToast());
        cell(d, R.id.listview, 0).findViewById(R.id.ll1).performClick();
        tapRecord(d);
        Dialogs.DatalistBeanX.DatalistBean line = d.dialogbean.getDatalist().get(0);
        assertTrue(Host.waitFor(() -> line.getScore() != null));
        cell(d, R.id.listview, 1).findViewById(R.id.ll1).performClick();
        Object[][] replies = {{500, "[\"87.9\"]", 87, "456"}, {500, "[\"65\"]", 65, "451"}, {500, "[\"15.2\"]", 21, "412"},
                {500, "[]", 21, "412"}, {-500, null, 19, "412"}};
        for (Object[] r : replies) {
            Object obj = r[1] == null ? null : new JSONArray((String) r[1]);
            d.sttHandler.handleMessage(Message.obtain(d.sttHandler, (Integer) r[0], obj));
            assertEquals(r[2], line.getScore());
            assertEquals(r[3], stars(cell(d, R.id.listview, 0)));
        }
        assertNull(d.dialogbean.getDatalist().get(1).getScore());
        assertEquals("", stars(cell(d, R.id.listview, 1)));
    }

    @Test
    public void listsReadTheirRows() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogListActivity.class);
        // With an empty unit_name the dialog list shows its fixed caption. The song list below,
        // given "Unit 1", shows that name instead.
        intent.putExtra("book_id", "11").putExtra("unit_id", "101").putExtra("unit_name", "");
        DialogListActivity dl = Robolectric.buildActivity(DialogListActivity.class, intent).setup().get();
        assertEquals("视频对话列表", ((TextView) dl.findViewById(R.id.title_tv)).getText().toString());
        Activity detail = openRow(dl, 1);
        assertEquals("Part 1.Let's talk | ", Host.texts(cell(dl, R.id.listview, 0)));
        assertEquals("Let's learn | ", Host.texts(cell(dl, R.id.listview, 1)));
        Dialogs.DatalistBeanX audio = JSON.parseObject(detail.getIntent().getStringExtra("dialog"), Dialogs.DatalistBeanX.class);
        // Row 1 has an empty mp4 and an mp3, so the detail screen shows the audio panel rather
        // than the video one.
        assertEquals("|d2.mp3|http://media.example/upload/dialog/?id=2", audio.getMp4() + "|" + audio.getMp3() + "|" + audio.mediaurl);
        assertEquals("ruler, pencil, eraser", audio.getDatalist().get(0).getSubtitle());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mp3_ll).getVisibility());
        // sub rows count only when the row says it has some
        dl.dialogsHandler.handleMessage(Message.obtain(dl.dialogsHandler, 162, new JSONArray("[[5,'X','x.mp4',0,2,0,'u',[[1,'0','1','a','b']]]]")));
        cell(dl, R.id.listview, 0).performClick();
        Dialogs.DatalistBeanX x = JSON.parseObject(shadowOf(dl).getNextStartedActivity().getStringExtra("dialog"), Dialogs.DatalistBeanX.class);
        // The expected datalist is empty even though the array carries one sub-row, and the mp3
        // stays empty.
        assertEquals("Part 2|x.mp4||0", x.getPart() + "|" + x.getMp4() + "|" + x.getMp3() + "|" + x.getDatalist().size());

        intent = new Intent(RuntimeEnvironment.getApplication(), SongsListActivity.class);
        intent.putExtra("book_id", "11").putExtra("unit_id", "101").putExtra("unit_name", "Unit 1");
        SongsListActivity gl = Robolectric.buildActivity(SongsListActivity.class, intent).setup().get();
        assertEquals("Unit 1", ((TextView) gl.findViewById(R.id.title_tv)).getText().toString());
        ListView l = gl.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> l.getAdapter() != null));
        assertEquals("Part 1.Hello song | ", Host.texts(cell(gl, R.id.listview, 0)));
        cell(gl, R.id.listview, 1).performClick();
        Songs.SongsBean song = JSON.parseObject(shadowOf(gl).getNextStartedActivity().getStringExtra("song"), Songs.SongsBean.class);
        assertEquals("ABC song||s2.mp3|http://media.example/upload/song/?id=2", song.getName() + "|" + song.getMp4() + "|" + song.getMp3() + "|" + song.mediaurl);
        // The script keeps CRLF line breaks, so splitting on them yields its lines; the third is
        // checked.
        assertEquals("Now I know my ABC.", song.getScript().split("\r\n")[2]);
    }

    @Test
    public void onlyTheFirstUnitIsOpenUntilTheBookIsPaidOrChecked() {
        // The same lock rules are checked on the dialog, song and sentence unit grids.
        for (Class<? extends Activity> units : new Class[]{UnitDialogActivity.class, UnitSongActivity.class, UnitSentenceActivity.class}) {
            Activity grid = Robolectric.buildActivity(units).setup().get();
            GridView g = grid.findViewById(R.id.gridView);
            assertTrue(Host.waitFor(() -> g.getAdapter() != null));
            int last = g.getAdapter().getCount() - 1; // units 101..103 of book 11 (patterns only in 101, 102)
            assertEquals(View.GONE, g.getAdapter().getView(0, null, g).findViewById(R.id.lock_ll).getVisibility());
            View locked = g.getAdapter().getView(1, null, g);
            assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_ll).getVisibility());
            // The same row view is clicked twice, first unpaid and then with check mode on. The
            // second click must not open payment, so the lock is decided when clicked, not when
            // the row was built.
            locked.performClick();
            assertEquals(PayDemoActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
            MyApplication.m_User.m_checkstatus = true;
            locked.performClick();
            assertNotEquals(PayDemoActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
            MyApplication.m_User.m_checkstatus = false;
            // Status "1" unlocks every unit. The last unit's intent carries 101 plus its position,
            // for example "103" when last is 2.
            SharedUtils.putBookStatus(grid, "1");
            View open = g.getAdapter().getView(last, null, g);
            assertEquals(View.GONE, open.findViewById(R.id.lock_ll).getVisibility());
            open.performClick();
            assertEquals(String.valueOf(101 + last), shadowOf(grid).getNextStartedActivity().getStringExtra("unit_id"));
            // Restores the unpaid status so the next grid in the loop starts from the same state.
            SharedUtils.putBookStatus(grid, "0");
        }
    }
}
