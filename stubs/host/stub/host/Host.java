/*
 * The host's part under Robolectric (the stand-in for the device and the Android system): starts the stub server
 * once, gives the shadow MediaPlayer a duration for any data source, runs the main looper while the app's
 * requests come back, and follows the activities the app starts.
 */
package stub.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvenex.xxyysngt.LoginActivity;
import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.application.MyApplication;
import com.fenvenex.xxyysngt.book.Book;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

public class Host {
    public static StubServer server;

    public static StubServer start() throws Exception {
        if (server == null) server = new StubServer().start(Integer.getInteger("stub.port", 18080));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A device's cache path is short; xUtils locks each download under a hash of its path that the host's long
        // temporary paths make collide.
        MyApplication.m_cachepath = Files.createTempDirectory("m").toString() + File.separator;
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds, for thirty seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the app's clock run on (delayed posts fire) while replies come back. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The activity that the given one started last, created and resumed; null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) next = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh start up to MainActivity, as a user makes it: LoginActivity, the book chooser, the given book's group
     * and the book tapped, the restart at LoginActivity and its pause. Returns the activity reached.
     */
    public static Activity chooseBook(String bookId) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity chooser = follow(login);
        ListView groups = chooser.findViewById(R.id.listview);
        GridView grid = chooser.findViewById(R.id.gridView);
        waitFor(() -> groups.getAdapter() != null);
        for (int g = 0; g < groups.getAdapter().getCount(); g++) {
            groups.getAdapter().getView(g, null, groups).performClick();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((Book) grid.getAdapter().getItem(i)).getId().equals(bookId)) {
                    grid.getAdapter().getView(i, null, grid).performClick();
                    waitFor(() -> Shadows.shadowOf(chooser).peekNextStartedActivity() != null);
                    Activity restart = Robolectric.buildActivity(LoginActivity.class).setup().get();
                    waitFor(() -> restart.findViewById(R.id.book_ll).getVisibility() == View.VISIBLE);
                    run(2500);
                    return follow(restart);
                }
            }
        }
        throw new IllegalArgumentException("no book " + bookId);
    }

    /** The texts of the visible TextViews (buttons too) under the view, in layout order. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
