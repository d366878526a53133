/*
 * Starts the app as a user would: it finds the launcher activity from the manifest, fills in and
 * submits the sign-in form, and follows whichever activity that starts. It then waits for the
 * loading overlay to go and draws the window into a PNG under target. Native graphics mode is
 * needed so that drawing produces real pixels.
 */
package com.quavivia.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README: mvn -q test -Dtest=StartApp), not part of the test run: launches the
 * manifest's launcher activity against the API stand-in, signs in through the form, and saves a
 * screenshot of the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher is looked up through the package manager, not named, so the command starts
        // whatever activity the manifest marks as launcher.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        Activity login = launch(Class.forName(launcher).asSubclass(Activity.class), main);

        for (int field : new int[] {R.id.username_field, R.id.password_field}) {
            EditText editText = (EditText) login.findViewById(field);
            editText.requestFocus();
            // Each field is focused, and Robolectric's record of the current focus is set to
            // match, before its text is set, as typing would do.
            shadowOf(login).setCurrentFocus(editText);
            editText.setText(field == R.id.username_field ? "demo" : "Demo-pass1");
        }
        login.findViewById(R.id.login_button).performClick();
        // The sign-in result arrives only after the main looper idles. peek leaves the intent in
        // place, so follow can still take it with getNextStartedActivity.
        await("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).peekNextStartedActivity();
        Activity reached = follow(login, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
        View root = reached.getWindow().getDecorView().getRootView();
        await("its content", () -> {
            View overlay = root.findViewById(R.id.loading_overlay);
            // A screen with no loading overlay counts as ready at once.
            return overlay == null || !overlay.isShown();
        });

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false when it cannot write the image; the assertion turns that into
            // a failure instead of leaving a broken file.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        CharSequence title = ((AppCompatActivity) reached).getSupportActionBar().getTitle();
        System.out.println("Reached " + reached.getClass().getSimpleName() + " (" + title
                + "), screenshot " + png.getAbsolutePath());
    }
}
