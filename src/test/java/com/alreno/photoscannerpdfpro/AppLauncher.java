/*
 * Runs the launch test from a plain main method, so the app can be started outside a test run.
 * launch() resolves the manifest's launch intent and builds each activity with Robolectric. It
 * then drains the main looper, prints the view tree through printTree, and follows the next
 * started activity, for at most ten screens. The optional screenshot path goes from main to the
 * test through a system property, because JUnitCore creates the test instance itself and passes it
 * no arguments.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: builds the manifest's launcher activity, follows every activity
 * it starts, prints each screen's class and view tree, and saves a PNG of the last screen when a
 * path is given. Run: mvn -B -q test-compile exec:java [-Dexec.args=/tmp/shot.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The process exits with 0 only when the test passed, so a script can check the exit status.
     */
    public static void main(String[] args) {
        // Set before JUnitCore.run, which creates the Robolectric runner and its sandbox from this
        // configuration.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The test method takes no arguments, so the path travels through this property and is
        // read back after the screens are walked.
        if (args.length > 0) System.setProperty("launcher.shot", args[0]);
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone with storage, a back camera and OpenGL ES 2.0, whose user has granted the
        // permissions the app asks for.
        TestDevice.prepare(app, true);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop ends when a screen starts no further activity, or after ten screens. A launcher
        // that starts a main screen takes two passes, and the third pass sees a null intent.
        for (int step = 0; intent != null && step < 10; step++) {
            // The intent must name an explicit component, and asSubclass throws ClassCastException
            // if that class is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, resume and visible before get()
            // returns it.
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the tasks posted to the main looper, so work queued during startup, such as
            // starting the next screen, happens before the tree is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("=== Screen " + (step + 1) + ": " + screen.getName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            printTree(activity.getWindow().getDecorView(), "  ");
            // Takes the queued intent off the shadow application; null stops the walk.
            intent = shadowOf(app).getNextStartedActivity();
        }

        String shot = System.getProperty("launcher.shot");
        if (shot != null && activity != null) {
            View root = activity.getWindow().getDecorView();
            // A window that was never laid out reports width 0. createBitmap rejects a zero size,
            // so the root is measured and laid out exactly at the display size first.
            if (root.getWidth() == 0) {
                int w = Resources.getSystem().getDisplayMetrics().widthPixels, h = Resources.getSystem().getDisplayMetrics().heightPixels;
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot of " + activity.getClass().getName() + " saved to " + shot);
        }
    }

    /**
     * Prints one line per view, depth first, and the indent grows by two spaces per level. A child
     * might print as "    Button #ok "OK" 200x48".
     */
    private static void printTree(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry, such as one made at runtime, throws
                // NotFoundException, so the raw number is printed instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) line.append(view.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) line.append(" \"").append(((TextView) view).getText()).append('"');
        line.append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }
}
