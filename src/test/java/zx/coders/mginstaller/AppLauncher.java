/*
 * Runs the app once on the host and records what it ends up showing. launch prepares storage and
 * the intent, drives the main looper until the screen settles, then passes the activity's decor
 * view and each dialog still open to show. show prints texts through the recursive printTexts
 * before forcing a fixed layout and rendering, so the printed text and the PNG describe the same
 * view tree.
 */
package zx.coders.mginstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowEnvironment;

import zx.coders.mginstaller.Activities.MainActivity;

/**
 * The host's start of the app (not a test of behaviour): launches MainActivity under Robolectric,
 * with an ACTION_VIEW intent when -Dapp.file=PATH is given, lets the main looper run, prints the
 * visible texts of the activity window and of each open dialog, and writes their PNGs into
 * target/screens/; -Dapp.grant=true plays a host where the permissions are granted. Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Registers an external storage directory so storage lookups made during startup find one.
        ShadowEnvironment.addExternalDir("storage");
        if (Boolean.getBoolean("app.grant")) {
            // The host's answer to the unknown-sources setting (all-files access is granted by default).
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String path = System.getProperty("app.file");
        // An unset or empty app.file keeps the plain ACTION_MAIN launch; a relative path is made
        // absolute before it becomes a file URI.
        if (path != null && !path.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Fifty rounds of 200 ms advance the simulated clock by 10 s, enough for delayed posts;
        // the 20 ms real sleep in each round lets work on other threads post back to the main
        // looper before the next idle.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(20);
        }
        new File("target/screens").mkdirs();
        show("activity", activity.getWindow().getDecorView());
        int n = 0;
        // The shown-dialog list can also hold dialogs that have since closed, so only those still
        // showing are dumped, and n counts only those, naming the files dialog1, dialog2 and so on
        // without gaps.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                show("dialog" + (++n), dialog.getWindow().getDecorView());
            }
        }
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name + " ==");
        printTexts(root);
        // The tree is measured and laid out at exactly 720 by 1280, matching the bitmap, so the
        // drawing fills the whole image whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the walk stops here without
        // visiting its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are printed;
        // empty texts are skipped, and output is depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
