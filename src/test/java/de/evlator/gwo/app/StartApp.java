/*
 * Starts the app the way a user would: SplashActivity runs its delay, MainActivity is built from
 * the intent it starts, and after a further second of looper time the test prints the current
 * language and each dashboard entry's text and draws the window into target/start.png. It asserts
 * nothing and only logs and writes the image.
 */
package de.evlator.gwo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caltatec.gwo.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.os.Looper;

/**
 * The start example of the README (mvn -B -q test -Dtest=StartApp): starts the app from its splash
 * screen against the backend stand-in, prints what the main screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Running the looper for exactly the splash delay fires the splash's scheduled start of
        // the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY_MILLIS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // One more second of looper time lets the dashboard finish loading before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Language: " + Application.getApplication(main).getCurrentLanguage());
        // The dashboard texts are taken from the first child of the first child of content_frame,
        // and every child of that view is read as a TextView.
        ViewGroup grid = (ViewGroup) ((ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0);
        grid = (ViewGroup) grid.getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Dashboard entry: " + ((TextView) grid.getChildAt(i)).getText());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap matches the decor view's size, which is only known after setup has laid the
        // window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to target/start.png");
    }
}
