package io.valvito.slimtv2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host: `mvn -q test -Dtest=Start [-Durl=<link>]`. It launches MainActivity
 * (with a VIEW intent of the link when one is given), runs it for a few seconds, prints the texts
 * on screen and saves a picture of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.prepare();
        String url = System.getProperty("url");
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity a = Host.launch(MainActivity.class, intent).get();
        Host.run(Long.getLong("seconds", 5) * 1000);
        for (String t : Host.texts(a.getWindow().getDecorView()))
            System.out.println(t);
        System.out.println("Screenshot: " + Host.screenshot(a, new File("target/start.png")).getAbsolutePath());
    }
}
