/*
 * Runs the app from its launcher entry inside Robolectric and reports the first screen after the
 * splash. It resolves the package's launch intent and starts the splash activity with it. It waits
 * until another activity has taken over and gives the new screen time to settle. It then walks the
 * decor view tree, printing each visible view, and renders that tree into a PNG.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=LaunchApp` starts the replacement web-service server, opens the
 * launcher activity as a user's tap would, plays the host's part until the screen settles, then
 * prints the screen's views with their texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.launch(SplashActivity.class, launch);
        // Waits up to 15000 ms for any activity other than the splash to become current.
        host.runUntil(() -> !(host.current() instanceof SplashActivity), 15000);
        // Lets the new screen's pending work run for a further 1500 ms before it is read.
        host.run(1500);

        Activity screen = host.current();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size: a decor view covering the whole 360dp
        // by 640dp xhdpi (2x) screen gives 720 by 1280 pixels. NATIVE graphics mode is what lets
        // draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Prints depth-first, adding two spaces per level. An invisible or gone view is skipped
     * together with its whole subtree, so children under a hidden parent are never printed.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views without an id (View.NO_ID is -1) get no id part.
        String id = view.getId() > 0 ? " #" + idName(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Ids not backed by a resource make the entry-name lookup throw, and the raw number is printed
     * instead.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return String.valueOf(view.getId());
        }
    }
}
