/*
 * Runs the app under Robolectric without assertions, as a way to look at it. It resolves the
 * launcher activity from the package manager, builds it, dumps the visible views to standard
 * output and draws the window to a PNG. It then polls for an intent that starts MainActivity; if
 * one comes within the time limit, that screen is built, left to settle and dumped the same way.
 * show does the dumping and drawing, with print walking the view tree and safeName naming ids.
 */
package tordator.poc_lokly_appli_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;

/**
 * The start command (README): Robolectric plays the host. It starts the activity that the
 * manifest names as launcher, the way the launcher does, with the stand-ins of stubs/host in place
 * (the Lokly bonded, LeService bound, the key store), prints what the screen shows and writes
 * target/screen.png; once it has connected to the Lokly, the same for the main screen
 * (target/screen-main.png). Run with: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // Limiting the query to this package keeps other apps' launchers out of the resolution.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The intent names the resolved class, as a launcher would send it.
        launch.setClassName(app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Running the main looper lets work posted during setup finish before the first dump.
        shadowOf(Looper.getMainLooper()).idle();

        show(activity, "target/screen.png");

        // With one Lokly bonded, the launcher connects to it and opens the main screen.
        long end = System.currentTimeMillis() + 30000;
        // There is a 30-second wall-clock limit, checked every 50 ms. Each round runs the main
        // looper so work posted from other threads reaches the activity, and started intents for
        // other activities are taken from the queue and dropped. If nothing starts MainActivity in
        // time, the second screen is not written and the test still passes.
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                next = started;
            }
            Thread.sleep(50);
        }
        if (next != null) {
            // The main screen is built from the very intent that was sent, extras included.
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Forty rounds of 50 ms give the main screen about two seconds of looper runs before
            // its dump.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            show(main, "target/screen-main.png");
        }
    }

    private static void show(Activity activity, String file) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        // The decor view holds the whole window, not just the content.
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Only the latest dialog is printed, and only while it is still showing; after it comes
        // the text of the latest toast, if any.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap takes the root's laid-out size, and createBitmap throws if either size is
        // zero. The target directory must exist for the file to open, and the quality argument has
        // no effect on PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(file);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with a positive id get a name; View.NO_ID is -1.
        String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
        // TextViews with text print that text, and other views print only when named. Every group
        // is still walked, so unnamed containers only deepen the indent of their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // id that is no resource entry; the view is then printed without a name.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
