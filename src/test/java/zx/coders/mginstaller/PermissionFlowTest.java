/*
 * Drives MainActivity's permission dialog with the host's answers set beforehand: start clears
 * earlier dialogs, sets whether package installs may be requested and the all-files app-op, then
 * sets the activity up. Each test clicks the dialog's buttons, reads the settings intents started
 * for a result, changes the host state as a user would, feeds the result back and checks toasts,
 * dialog text and permissionsGranted. Missing permissions are asked one at a time, unknown sources
 * before all-files access.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.install.MainTaskRunnable;
import zx.coders.mginstaller.Activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    /**
     * Texts found in the dialog message when unknown sources or all-files access is asked for;
     * matched by containment since the message holds more.
     */
    private static final String ASK_INSTALL = "نیاز به مجوز نصب از منابع ناشناخته";
    private static final String ASK_FILES = "نیاز به دسترسی کامل به حافظه";

    @Test
    public void grantsUnknownSourcesThenAllFilesThenPicksAFile() {
        ActivityController<MainActivity> controller = start(false, false);
        MainActivity activity = controller.get();
        assertTrue(message(activity).contains(ASK_INSTALL));

        // Grant opens the unknown-sources screen; the activity stops while it is on top.
        activity.permissionDialog.findViewById(R.id.grantButton).performClick();
        // The dialog closes as the settings screen starts; idling lets posted steps run first.
        idle(500);
        assertNull(activity.permissionDialog);
        Intent settings = nextStarted(activity, "android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The grant is set while the activity is stopped, and the result is delivered before
        // restart and resume, as when a settings screen covers the activity.
        controller.pause().stop();
        setCanInstall(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        controller.restart().resume();
        idle(500);
        assertEquals("مجوز نصب از منابع ناشناخته تایید شد", ShadowToast.getTextOfLatestToast());
        // After the first grant the next missing permission is asked for at once.
        assertTrue(message(activity).contains(ASK_FILES));

        activity.permissionDialog.findViewById(R.id.grantButton).performClick();
        idle(500);
        Intent allFiles = nextStarted(activity, "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
        controller.pause().stop();
        setAllFiles(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(allFiles, Activity.RESULT_OK, null);
        controller.restart().resume();
        idle(500);
        assertEquals("مدیریت حافظه خارجی تایید شد", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.permissionsGranted);
        assertEquals(0, showingDialogs());

        // Once everything is granted, the server card opens the document picker for any file type.
        activity.findViewById(R.id.cardServer).performClick();
        Intent picker = nextStarted(activity, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("*/*", picker.getType());
    }

    @Test
    public void startAsksForOneMissingPermissionInOrder() {
        // Both missing: unknown sources first, in one dialog only.
        MainActivity activity = start(false, false).get();
        assertTrue(message(activity).contains(ASK_INSTALL));
        assertEquals(1, showingDialogs());
        // Unknown sources held: all-files access.
        activity = start(true, false).get();
        assertTrue(message(activity).contains(ASK_FILES));
        assertEquals(1, showingDialogs());
        // Everything held: no dialog.
        activity = start(true, true).get();
        assertNull(activity.permissionDialog);
        assertTrue(activity.permissionsGranted);
    }

    @Test
    public void deniedAnswersSayNoAndAskAgain() {
        MainActivity activity = start(false, false).get();
        activity.permissionDialog.findViewById(R.id.grantButton).performClick();
        idle(500);
        Intent settings = nextStarted(activity, "android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        // A cancelled result, with the host state unchanged, gives the denied toast and the same
        // permission is asked again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle(500);
        assertEquals("مجوز نصب از منابع ناشناخته رد شد", ShadowToast.getTextOfLatestToast());
        assertTrue(message(activity).contains(ASK_INSTALL));

        // Unknown sources is granted first so the new activity goes straight to all-files access.
        setCanInstall(true);
        activity = start(true, false).get();
        activity.permissionDialog.findViewById(R.id.grantButton).performClick();
        idle(500);
        Intent allFiles = nextStarted(activity, "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
        shadowOf(activity).receiveResult(allFiles, Activity.RESULT_CANCELED, null);
        idle(500);
        assertEquals("مدیریت حافظه خارجی رد شد", ShadowToast.getTextOfLatestToast());
        assertTrue(message(activity).contains(ASK_FILES));
        assertEquals(1, showingDialogs());
    }

    @Test
    public void storageRequestAnswersComeBackWithTheirMessages() {
        // The dialog's grant for storage below R (task 4) asks for the runtime permission.
        MainActivity activity = start(true, true).get();
        for (boolean granted : new boolean[]{true, false}) {
            // MainTaskRunnable with 4 is run directly, and each round answers the request it just
            // made, first granted then denied, each with its own toast.
            new MainTaskRunnable(activity, 4).run();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            idle(500);
            assertEquals(granted ? "مجوز ذخیره سازی تایید شد" : "مجوز ذخیره سازی رد شد",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshListsWhatIsMissingConfirmsAllAndExitCloses() {
        MainActivity activity = start(false, true).get();
        // Only unknown sources is missing, so the list has one bullet line.
        assertEquals("❌ مجوزهای زیر داده نشده:\n• مجوز نصب از منابع ناشناخته\n", refresh(activity));
        activity.permissionDialog.findViewById(R.id.exitButton).performClick();
        idle(100);
        assertNull(activity.permissionDialog);
        assertEquals("بدون مجوز نصب نمی‌توانید نصب کنید", ShadowToast.getTextOfLatestToast());

        activity = start(true, false).get();
        // With only all-files access refused, the list still has two lines.
        assertEquals("❌ مجوزهای زیر داده نشده:\n• مجوز ذخیره\u200cسازی\n• مجوز مدیریت فایل\u200cها\n",
                refresh(activity));
        setAllFiles(AppOpsManager.MODE_ALLOWED);
        // Refresh re-reads the host state; once all is granted the dialog closes on its own within
        // the 1.5 s idled next and permissionsGranted becomes true.
        assertEquals("✅ همه مجوزها تایید شده است!", refresh(activity));
        idle(1500);
        assertNull(activity.permissionDialog);
        assertTrue(activity.permissionsGranted);

        activity = start(true, false).get();
        // Exit closes the dialog with a toast naming the permission still missing, and clears
        // permissionDialogShown.
        activity.permissionDialog.findViewById(R.id.exitButton).performClick();
        idle(100);
        assertEquals(0, showingDialogs());
        assertEquals("بدون مجوز حافظه نمی‌توانید نصب کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.permissionDialogShown);
    }

    private static ActivityController<MainActivity> start(boolean canInstall, boolean allFiles) {
        ShadowEnvironment.addExternalDir("storage");
        // Dialogs of earlier activities in the same test are closed so showingDialogs counts only
        // the new activity's.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        setCanInstall(canInstall);
        // All-files access is granted by MODE_ALLOWED and refused by MODE_ERRORED on the app-op
        // for this uid and package.
        setAllFiles(allFiles ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling 100 ms runs work posted during setup before the dialog is inspected.
        idle(100);
        return controller;
    }

    private static void setCanInstall(boolean canInstall) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(canInstall);
    }

    private static void setAllFiles(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    private static String message(MainActivity activity) {
        // The dialog must be showing, not just created, for its message to count.
        assertTrue(activity.permissionDialog.isShowing());
        return ((TextView) activity.permissionDialog.findViewById(R.id.messageText)).getText().toString();
    }

    private static String refresh(MainActivity activity) {
        activity.permissionDialog.findViewById(R.id.refreshButton).performClick();
        // progressText is read right after the click, so refresh must set it during the click
        // itself.
        return ((TextView) activity.permissionDialog.findViewById(R.id.progressText)).getText().toString();
    }

    private static Intent nextStarted(MainActivity activity, String action) {
        // Settings screens are started for a result, so they are read from the for-result records.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(action, started.intent.getAction());
        return started.intent;
    }

    private static long showingDialogs() {
        // Dismissed dialogs stay in the shown list, so only those still showing are counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running posted and delayed work that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
