/*
 * The start: under Robolectric as the host, with the stub server running, creates the application, launches
 * LoginActivity (or -Dhost.activity=CLASS with -Dhost.extras=key=value,...; -Dhost.book=ID first chooses that
 * book from a fresh start), follows the activities it starts
 * until the screen settles, prints the activity reached with its visible texts and writes target/screen.png.
 */
package stub.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenvenex.xxyysngt.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host.start();
        if (!System.getProperty("host.book", "").isEmpty()) { // first choose the book, as a user does
            Host.chooseBook(System.getProperty("host.book"));
            while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // the screens that start asked for are done with
            }
        }
        String name = System.getProperty("host.activity", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                name.isEmpty() ? LoginActivity.class : Class.forName(name));
        for (String kv : System.getProperty("host.extras", "").split(",")) {
            if (kv.contains("=")) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        for (int i = 0; i < 10; i++) {
            Host.run(3000);
            Activity next = Host.follow(activity);
            if (next == null) break;
            activity = next;
        }
        Host.run(2000);
        View v = activity.getWindow().getDecorView();
        System.out.println("ACTIVITY: " + activity.getClass().getName());
        System.out.println("TEXTS: " + Host.texts(v));
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Host.server.stop();
        Host.server = null;
    }
}
