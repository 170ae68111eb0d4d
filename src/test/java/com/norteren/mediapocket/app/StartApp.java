/*
 * Plays out a cold launch under Robolectric and saves the last screen as a PNG. The launch intent
 * comes from the package manager, and each activity in the chain is built with setup. The main
 * looper is idled so its posted work runs, and whatever it started becomes the next activity until
 * none is started. The screen left at that point is drawn from its decor view into a bitmap.
 */
package com.norteren.mediapocket.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a launcher does and saves what is on screen to target/start-screen.png.
 * Not a test: run it with mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What installing does: the manifest's normal permissions are granted.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity; when none is
        // declared it returns null and the loop never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // The launcher starts the MAIN/LAUNCHER activity; each activity it starts is started next, as the system would.
        while (intent != null && intent.getComponent() != null) {
            // The intent's class name is loaded by reflection and narrowed with asSubclass, so any
            // activity in the chain can be built the same way.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Idling lets starts posted by the activity happen before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // mkdirs creates the target folder when it is missing, since FileOutputStream cannot
        // create folders.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + screen.getClass().getName() + " saved to " + png.getAbsolutePath());
    }
}
