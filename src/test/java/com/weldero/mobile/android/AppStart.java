/*
 * Drives the app inside Robolectric for a fixed number of steps, following each activity the app
 * starts. Each step advances the main looper and reads the visible texts of the current screen and
 * any showing alert dialog. When they differ from the last dump, it prints them and renders the
 * screen to a numbered PNG. The counter field numbers the images across all activities.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test; surefire leaves it out unless named): Robolectric, the app's host here,
 * plays the phone. The gateway replacement runs from stubs/, AWContainerApp is created and the
 * manifest's MAIN/LAUNCHER activity is launched as a launcher would; each screen the app goes on to
 * is printed with the texts it shows and saved as target/screens/NN-Activity.png.
 * Run: mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends HostTestBase {
    /**
     * Counts screens saved so far; it is incremented before use, so the first file is numbered 01.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        AWContainerApp app = app();
        System.out.println("Gateway replacement at " + gateway.url());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String shown = null;
        // 40 steps of 250 ms of looper time give about 10 seconds of simulated time; the 50 ms
        // real sleep gives work on other threads time to finish between steps.
        for (int step = 0; step < 40; step++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(50);
            String now = describe(activity);
            // Comparing the text dump means a screen is saved only when what it shows has changed,
            // not on every step.
            if (!now.equals(shown)) {
                shown = now;
                show(activity, now);
            }
            // Robolectric records started activities instead of launching them, so the loop builds
            // the next one itself and resets the dump so its first state is always saved.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shown = null;
            }
        }
    }

    private String describe(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog is checked, and only while it is an AlertDialog that is showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            texts.append("  dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        return texts.toString();
    }

    private void collect(View view, StringBuilder texts) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void show(Activity activity, String texts) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Lays the window out at a fixed 480 by 800 pixels so every saved image has the same size,
        // for example 03-LibraryActivity.png for the third screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Path dir = Paths.get("target/screens");
        Files.createDirectories(dir);
        Path png = dir.resolve(String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screens + ": " + activity.getClass().getSimpleName() + " (" + png + ")\n" + texts);
    }
}
