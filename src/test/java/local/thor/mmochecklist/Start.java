/*
 * The app's start here, where Robolectric is its host: launches MainActivity with a launch intent
 * as Android does, lets the main looper run, writes the screen to target/start.png and prints the
 * texts on it. The feeds are the stand-in's (stubs/PackServer.java) unless -DpacksFeed and
 * -DupdateFeed name others. Run: mvn test -Dtest=Start
 */
package local.thor.mmochecklist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        PackServer feeds = new PackServer(new java.io.File("stubs/feed"), new java.io.File("src/main/AndroidManifest.xml"), 0, null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("packsFeed", System.getProperty("packsFeed", feeds.packsFeed()))
                .putExtra("updateFeed", System.getProperty("updateFeed", feeds.updateFeed()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the feeds answer on other threads
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View screen = main.getWindow().getDecorView();
        shoot(screen, "target/start.png");
        print(screen);
        // What the launch chain asks, in the dialogs it left open.
        for (android.app.Dialog d : main.dialogs)
            if (d.isShowing()) print(d.getWindow().getDecorView());
    }

    static void shoot(View v, String file) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
