/*
 * Robolectric tests of the APK install flow, driven through MainActivity. The shadows
 * SigningPackageManager and Session record the bytes written to each install session and every
 * commit. InstallHost.answer then plays the system's status reply. Helpers open MainActivity with
 * an intent, wait for its dialogs, and advance the main looper's fake clock, so delayed steps such
 * as polling and the jump to InstalledActivity run on demand. Background work is awaited by mixing
 * looper idling with short real sleeps.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.Receivers.InstallResultReceiver;

/** Installing an APK from its start (picker, another app) to its result (jobs 3 to 6, 8, 14). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstallHost.SigningPackageManager.class, InstallHost.Session.class})
public class ApkInstallTest {
    // Action of the broadcast the receiver sends to the app's own package after a final install
    // status.
    private static final String COMPLETE = "zx.coders.mginstaller.INSTALL_COMPLETE";
    private Application app;
    private PackageInstaller packageInstaller;

    @Before
    public void grantAndFreeSpace() {
        app = RuntimeEnvironment.getApplication();
        // Adds an external storage directory for the app's file handling.
        ShadowEnvironment.addExternalDir("storage");
        // Grants install requests and all-files access before each test, so every flow starts with
        // both held.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Registers 1000 total, free and available blocks for the data directory, so the space
        // check passes for the small test APKs. tooLittleFreeSpaceIsRefusedBeforeAnySession
        // overrides this with zero free blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        // The device reports only arm64-v8a, so an APK carrying only x86 libraries fails the ABI
        // check.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        packageInstaller = app.getPackageManager().getPackageInstaller();
        // The recorded session maps are static and outlive a single test, so they are emptied
        // before each test.
        InstallHost.Session.written.clear();
        InstallHost.Session.committed.clear();
    }

    @Test
    public void pickingAFileShowsItsDetailsAndAnEmptyPickSaysSo() throws Exception {
        File apk = apk("picked.apk", 21, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server card starts the document picker for a result.
        activity.findViewById(R.id.cardServer).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A cancelled pick comes back with no data and should only raise a toast.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        assertEquals("فایلی انتخاب نشد", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.cardServer).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A successful pick returns the file's uri as the result data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
        Dialog details = details(activity);
        assertEquals("APK", text(details, R.id.typeText));
        // The expected version and package are the values apk() builds into the file.
        assertEquals("📌 1.2.3", text(details, R.id.versionText));
        assertEquals("💾 " + MainActivity.formatFileSize(apk.length()), text(details, R.id.sizeText));
        assertEquals("📦 com.example.game", text(details, R.id.packageText));
    }

    @Test
    public void sharedApkOpensItsDetailsAndAnotherExtensionIsRefused() throws Exception {
        File apk = apk("shared.apk", 21, null);
        // A share intent carries the file in EXTRA_STREAM rather than in its data uri.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apk));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, send).setup();
        MainActivity activity = controller.get();
        Dialog details = details(activity);
        // The details dialog must close once install is pressed.
        details.findViewById(R.id.installButton).performClick();
        idle(100);
        assertFalse(details.isShowing());

        // newIntent reaches the already running activity. A .txt name must be refused by its
        // extension, with a toast and no details dialog.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("target/apk-install/notes.txt"))));
        idle(100);
        assertEquals("فرمت فایل پشتیبانی نمی\u200cشود: notes.txt", ShadowToast.getTextOfLatestToast());
        assertNull(activity.gameDetailsDialog);
    }

    @Test
    public void confirmWritesAndCommitsTheSessionAndSuccessOpensInstalledApps() throws Exception {
        File apk = apk("game.apk", 21, null);
        MainActivity activity = confirm(apk);
        // Waits until the session has been committed and the app has handled the commit.
        int session = committed();
        assertTrue(activity.progressDialog.isShowing());
        // Steps 1 to 4 must all be marked done, and the counter must read 100.
        for (int step = 1; step <= 4; step++) {
            assertEquals("✓ انجام شد", activity.stepStatuses[step].getText().toString());
        }
        assertEquals("100", activity.progressCounter.getText().toString());
        // The session must hold the file's exact bytes.
        assertTrue(Arrays.equals(TestFiles.read(apk), InstallHost.Session.written.get(session).toByteArray()));

        InstallHost.answer(session, PackageInstaller.STATUS_SUCCESS);
        idle(100);
        // The rebroadcast is expected at index 1 of the recorded broadcasts, after the broadcast
        // that carried the status.
        Intent rebroadcast = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(COMPLETE, rebroadcast.getAction());
        assertEquals(PackageInstaller.STATUS_SUCCESS, rebroadcast.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
        assertEquals("✅ نصب با موفقیت انجام شد!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
        // The jump to InstalledActivity is delayed, so the clock is advanced 1.5 s before the
        // started activity is checked.
        idle(1500);
        assertEquals(InstalledActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureAnswerShowsItsErrorDialog() throws Exception {
        MainActivity activity = confirm(apk("game.apk", 21, null));
        InstallHost.answer(committed(), PackageInstaller.STATUS_FAILURE_CONFLICT);
        idle(100);
        assertEquals("❌ تضاد با نسخه موجود", text(activity.installErrorDialog, R.id.titleText));
        // After the failure, installing is false again, so a new install can start.
        assertFalse(activity.installing);
    }

    @Test
    public void pollingFindsTheSavedResultWhenTheBroadcastIsMissed() throws Exception {
        MainActivity activity = confirm(apk("game.apk", 21, null));
        int session = committed();
        // With the activity's receiver gone, only the saved result can tell it the outcome.
        activity.unregisterReceiver(activity.installReceiver);
        InstallHost.answer(session, PackageInstaller.STATUS_SUCCESS);
        // Two seconds of looper time lets the one-second polling task run at least once and read
        // the saved result.
        idle(2000);
        assertEquals("✅ نصب با موفقیت انجام شد!", ShadowToast.getTextOfLatestToast());
        idle(1500);
        assertEquals(InstalledActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void abiFileIsRefusedBeforeAnySessionAndForceInstallSkipsTheChecks() throws Exception {
        // An extra lib/x86 entry makes the APK's only ABI x86, which does not match the device's
        // arm64-v8a.
        File apk = apk("x86.apk", 21, Map.of("lib/x86/libgame.so", new byte[]{1, 2, 3}));
        MainActivity activity = confirm(apk);
        Dialog error = errorDialog(activity);
        assertEquals("ناسازگاری معماری پردازنده", text(error, R.id.titleText));
        assertEquals("معماری دستگاه شما: arm64-v8a", text(error, R.id.error1Text));
        assertEquals("معماری برنامه: [x86]", text(error, R.id.error2Text));
        // No session is created before the checks pass.
        assertTrue(packageInstaller.getAllSessions().isEmpty());

        // The more-info button installs anyway. The session then receives the full file despite
        // the ABI mismatch.
        error.findViewById(R.id.moreInfoButton).performClick();
        int session = committed();
        assertTrue(Arrays.equals(TestFiles.read(apk), InstallHost.Session.written.get(session).toByteArray()));
    }

    @Test
    public void minSdkFileIsRefusedAndRetryAndCloseDoWhatTheySay() throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk("new.apk", 35, null))));
        details(activity);
        // The platform's parser refuses an APK whose minSdk is above its own SDK, so the device
        // reports one SDK below the parser's, whose value was taken when the details were read.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        // The finally block restores SDK_INT even when an assertion fails, so later tests see the
        // normal level.
        try {
            activity.gameDetailsDialog.findViewById(R.id.filesButton).performClick();
            Dialog error = errorDialog(activity);
            assertEquals("ناسازگاری نسخه اندروید", text(error, R.id.titleText));
            assertEquals("حداقل نسخه اندروید مورد نیاز: Android 35", text(error, R.id.error1Text));
            assertEquals("نسخه اندروید دستگاه شما: Android 34", text(error, R.id.error2Text));
            assertTrue(packageInstaller.getAllSessions().isEmpty());

            // OK closes the error, after which the details dialog is shown again and install can
            // be pressed once more.
            error.findViewById(R.id.okButton).performClick();
            details(activity).findViewById(R.id.filesButton).performClick();
            error = errorDialog(activity);
            // Retry with the SDK still too low closes the error and clears the install state, and
            // still creates no session.
            error.findViewById(R.id.retryButton).performClick();
            idle(100);
            assertFalse(error.isShowing());
            assertNull(activity.installErrorDialog);
            assertFalse(activity.installing);
            assertTrue(packageInstaller.getAllSessions().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void tooLittleFreeSpaceIsRefusedBeforeAnySession() throws Exception {
        // Zero free and available blocks make the available size 0 B.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0);
        File apk = apk("game.apk", 21, null);
        Dialog error = errorDialog(confirm(apk));
        assertEquals("فضای کافی نیست", text(error, R.id.titleText));
        // The dialog line joins the needed and available sizes with a dash.
        assertEquals("فضای مورد نیاز: " + MainActivity.formatFileSize(apk.length()) + " - فضای خالی: 0 B",
                text(error, R.id.error1Text));
        assertTrue(packageInstaller.getAllSessions().isEmpty());
    }

    @Test
    public void cancelAbandonsTheSessionAndDeletesTheWorkFolder() throws Exception {
        MainActivity activity = confirm(apk("game.apk", 21, null));
        // Waits without running the UI queue, so the cancel comes before the commit.
        for (int i = 0; i < 2000 && packageInstaller.getAllSessions().isEmpty(); i++) {
            Thread.sleep(5);
        }
        // The first and only session created by this install.
        int session = packageInstaller.getAllSessions().get(0).getSessionId();
        File workDir = activity.installer.workDir;
        // The session must already be abandoned and the work folder deleted before the looper
        // runs, so cancel does both synchronously.
        activity.cancelButton.performClick();
        assertNull(packageInstaller.getSessionInfo(session));
        assertFalse(workDir.exists());
        idle(100);
        assertEquals("نصب لغو شد", ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
        // Real time for the worker to reach its commit if cancel had not stopped it. The committed
        // map must still be empty.
        Thread.sleep(700);
        idle(100);
        assertTrue(InstallHost.Session.committed.isEmpty());
    }

    @Test
    public void receiverStartsTheConfirmationAndSavesAndRebroadcastsAFinalStatus() {
        // The confirmation intent the system would hand over with a pending-user-action status.
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        idle(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirmation.getAction(), started.getAction());
        // A receiver is not an activity, so starting the confirmation needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only the broadcast sent by the test is recorded. A pending status is neither saved nor
        // rebroadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        app.sendBroadcast(new Intent(app, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        idle(100);
        SharedPreferences saved = app.getSharedPreferences("install_result_prefs", Context.MODE_PRIVATE);
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, saved.getInt("last_install_status", -1));
        assertEquals("no space", saved.getString("last_install_message", null));
        // The saved time must fall within 5 s of now.
        assertEquals(System.currentTimeMillis(), saved.getLong("last_install_time", 0), 5000);
        // Index 2 follows the two broadcasts the test sent itself.
        Intent rebroadcast = shadowOf(app).getBroadcastIntents().get(2);
        assertEquals(COMPLETE, rebroadcast.getAction());
        assertEquals(app.getPackageName(), rebroadcast.getPackage());
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, rebroadcast.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
        assertEquals("no space", rebroadcast.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }

    @Test
    public void eachFinalStatusShowsItsDialog() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        Object[][] cases = {
                {PackageInstaller.STATUS_FAILURE_BLOCKED, "❌ نصب مسدود شده است", "نصب توسط تنظیمات امنیتی دستگاه مسدود شده است"},
                {PackageInstaller.STATUS_FAILURE_STORAGE, "❌ فضای ذخیره\u200cسازی ناکافی", "فضای کافی برای نصب این برنامه وجود ندارد"},
                {PackageInstaller.STATUS_FAILURE_INVALID, "❌ فایل نصب نامعتبر", "فایل APK خراب یا ناقص است"},
                {PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "❌ ناسازگاری با دستگاه", "این برنامه با معماری پردازنده یا نسخه اندروید دستگاه شما سازگار نیست"},
                {PackageInstaller.STATUS_FAILURE, "❌ خطا در نصب", "system says no"}};
        // Every final failure status has its own title and detail. Plain STATUS_FAILURE shows the
        // system's message as its detail.
        for (Object[] c : cases) {
            app.sendBroadcast(new Intent(COMPLETE).setPackage(app.getPackageName())
                    .putExtra(PackageInstaller.EXTRA_STATUS, (int) c[0])
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "system says no"));
            idle(100);
            assertEquals(c[1], text(activity.installErrorDialog, R.id.titleText));
            assertEquals(c[2], text(activity.installErrorDialog, R.id.error1Text));
        }
        // An aborted install raises a toast instead of an error dialog.
        app.sendBroadcast(new Intent(COMPLETE).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        idle(100);
        assertEquals("⛔ نصب توسط کاربر لغو شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedResultIsShownWhenFreshAndDroppedWhenTooOld() {
        Intent conflict = new Intent(app, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT);
        app.sendBroadcast(conflict);
        idle(100);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // After setup, 600 ms of looper time lets the new activity read the fresh saved result and
        // show its dialog.
        idle(600);
        assertEquals("❌ تضاد با نسخه موجود", text(first.get().installErrorDialog, R.id.titleText));
        first.pause().stop().destroy();

        app.sendBroadcast(conflict);
        idle(100);
        SharedPreferences saved = app.getSharedPreferences("install_result_prefs", Context.MODE_PRIVATE);
        // Backdates the saved time by 20 s, which must count as too old.
        saved.edit().putLong("last_install_time", System.currentTimeMillis() - 20000).commit();
        MainActivity second = open(new Intent(Intent.ACTION_MAIN));
        idle(600);
        assertNull(second.installErrorDialog);
        // A stale result is removed from the preferences, not only skipped.
        assertFalse(saved.contains("last_install_status"));
    }

    // Every test APK is written under target/apk-install with the same package, label and version,
    // then signed through InstallHost.sign. Only minSdk and the extra entries differ between
    // tests.
    private File apk(String name, int minSdk, Map<String, byte[]> extra) throws Exception {
        return InstallHost.sign(TestFiles.apk(new File("target/apk-install/" + name).getAbsoluteFile(),
                "com.example.game", "Game One", "1.2.3", minSdk, null, extra));
    }

    private MainActivity open(Intent intent) {
        // setup runs create, start and resume. The short idle then runs work the activity posted
        // during startup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Opens the APK from another app and presses the details dialog's install button. */
    private MainActivity confirm(File apk) throws Exception {
        MainActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk)));
        details(activity).findViewById(R.id.filesButton).performClick();
        return activity;
    }

    /** The details dialog once the file's details are in it. */
    private Dialog details(MainActivity activity) throws Exception {
        // Waits for the name text as well, because the dialog can be showing before the file's
        // details have been filled in.
        until(() -> activity.gameDetailsDialog != null && activity.gameDetailsDialog.isShowing()
                && "Game One".equals(text(activity.gameDetailsDialog, R.id.nameText)));
        return activity.gameDetailsDialog;
    }

    private Dialog errorDialog(MainActivity activity) throws Exception {
        until(() -> activity.installErrorDialog != null && activity.installErrorDialog.isShowing());
        return activity.installErrorDialog;
    }

    /** The id of the committed session, once the app has taken the step after the commit. */
    private int committed() throws Exception {
        until(() -> !InstallHost.Session.committed.isEmpty());
        idle(100);
        // Each test commits at most one session, so the first key is the one wanted.
        return InstallHost.Session.committed.keySet().iterator().next();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's fake clock, running every task that comes due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Each round advances the looper 50 ms and sleeps 10 ms of real time, so background
        // threads can move on. 200 rounds give about 10 s of looper time and 2 s of real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
