/*
 * The start: runs MainActivity under Robolectric as Android would, with an optional open_tab extra
 * (-Dopen_tab=lessons), lets its start-up sync reach the school-server stand-in (by default on
 * 127.0.0.1:8080; -Driaziamoz.primaryBase and the other properties point elsewhere), then draws
 * the screen to target/screen.png and prints the texts on it. Left out of the plain test run; see
 * the README for its command.
 */
package ir.ralrovo.riaziamoz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    static {
        String base = System.getProperty("riaziamoz.primaryBase", "http://127.0.0.1:8080");
        System.setProperty("riaziamoz.primaryBase", base);
        System.setProperty("riaziamoz.fallbackBase", System.getProperty("riaziamoz.fallbackBase", base));
        System.setProperty("riaziamoz.voiceStateUrl", System.getProperty("riaziamoz.voiceStateUrl", base + "/api/live/state"));
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String tab = System.getProperty("open_tab");
        if (tab != null && !tab.isEmpty()) intent.putExtra("open_tab", tab);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The start-up sync runs on its own thread and posts back to the main looper.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        int w = 1080, h = 2340;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png; texts on it:");
        for (View v : AppTestBase.views(root)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        }
    }
}
