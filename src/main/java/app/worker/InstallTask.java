/*
 * Runs one of several jobs, chosen by the integer kind, using target and payload whose types are
 * fixed per kind: applying a loaded typeface, showing a toast or dialog, reporting a scan failure
 * or result list, running the background file scan, starting an install from a URI, or running a
 * task and then releasing a runner. The scan job (kind 5) ends by posting a new InstallTask of
 * kind 4 with results, or kind 3 with an error, through the activity's postToUiThread, so work
 * moves from the scanning thread to the UI through this same class. Kinds 3 and 4 share activity
 * state: both hand searchingDialog to postDialogAction and then clear it, and kind 4 also stores
 * the new foundGamesDialog. Passing a target or payload of the wrong type for a kind fails with
 * ClassCastException inside run.
 */
package app.worker;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.install.FilterClick;
import app.install.MainClickListener;
import app.install.MainResultCallback;
import app.apk.ApkInstaller;
import app.apk.ApkListAdapter;
import app.apk.FileIconScanner;
import app.apk.FileItem;
import app.appcompat.AppDialog;
import app.appcompat.CleanupRunner;
import app.ui.DialogBuilder;
import app.ui.ProgressReporter;
import app.widget.FontCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

public final class InstallTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 6 each have their own case, and any other value, including
     * negatives, falls to the cleanup branch.
     */
    public final int kind;
    /**
     * The object the job acts on; its expected type depends on kind, for example a FileIconScanner
     * for 5 and an ApkInstaller for 6.
     */
    public final Object target;
    /**
     * Data for the job, such as a Typeface, a message, a result list, a ProgressReporter or a Uri,
     * again depending on kind.
     */
    public final Object payload;

    public InstallTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                FontCallback c = (FontCallback) target;
                c.onFontLoaded((Typeface) payload);
                break;
            }
            // Payload is the toast text; a failure while showing it is logged rather than thrown,
            // so a posted message cannot crash the caller.
            case 1: {
                String message = (String) payload;
                MainActivity activity = (MainActivity) target;
                try {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error showing toast", e);
                }
                break;
            }
            // Does nothing when the activity is no longer usable, and never calls show on a dialog
            // that is already showing.
            case 2: {
                AppDialog appDialog = (AppDialog) payload;
                MainActivity activity = (MainActivity) target;
                if (!activity.isUsable()) break;
                try {
                    if (!appDialog.isShowing()) appDialog.show();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error showing dialog", e);
                }
                break;
            }
            // Scan error path, posted by kind 5: the searching dialog is dismissed and cleared
            // before the payload message is shown.
            case 3: {
                ProgressReporter pr = (ProgressReporter) target;
                MainActivity activity = pr.activity;
                if (!activity.isUsable()) break;
                activity.postDialogAction(activity.searchingDialog);
                activity.searchingDialog = null;
                activity.showErrorMessage((String) payload);
                break;
            }
            // Scan result path, posted by kind 5 with the deduplicated list; a null or empty list
            // only produces a not-found error message.
            case 4: {
                ProgressReporter pr = (ProgressReporter) target;
                MainActivity activity = pr.activity;
                if (!activity.isUsable()) break;
                activity.postDialogAction(activity.searchingDialog);
                activity.searchingDialog = null;

                List<FileItem> files = (List<FileItem>) payload;
                if (files == null || files.isEmpty()) {
                    activity.showErrorMessage("هیچ فایل APK، XAPK یا APKS پیدا نشد");
                    break;
                }
                if (!activity.isUsable()) break;
                // If a found-games dialog is already on screen the new results are dropped, though
                // the searching dialog has already been dismissed above.
                if (activity.foundGamesDialog != null && activity.foundGamesDialog.isShowing()) break;

                DialogBuilder builder = new DialogBuilder(activity, R.style.MyDialogTheme);
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_found_games, null);
                builder.params.view = dialogView;
                // Not cancelable, so the dialog closes through the close button listener
                // (MainClickListener with code 9) rather than back or outside taps.
                builder.params.cancelable = false;

                activity.foundGamesDialog = builder.create();

                ListView gamesListView = dialogView.findViewById(R.id.foundGamesListView);
                TextView closeButton = dialogView.findViewById(R.id.closeFoundGamesButton);
                TextView fileCountText = dialogView.findViewById(R.id.foundGamesCount);
                TextView showAllTab = dialogView.findViewById(R.id.showAllTab);
                TextView showApkTab = dialogView.findViewById(R.id.showApkTab);
                TextView showXapkTab = dialogView.findViewById(R.id.showXapkTab);
                TextView showApksTab = dialogView.findViewById(R.id.showApksTab);

                fileCountText.setText(files.size() + " فایل");

                MainResultCallback finisher = new MainResultCallback(activity, 4);
                ApkListAdapter apkAdapter = new ApkListAdapter(activity, 0, files);
                apkAdapter.context = activity;
                // allItems and visibleItems get two separate copies of files, so changing one list
                // object leaves the other and the caller's list untouched.
                apkAdapter.allItems = new ArrayList<>(files);
                apkAdapter.visibleItems = new ArrayList<>(files);
                apkAdapter.listener = finisher;
                gamesListView.setAdapter(apkAdapter);

                // Each FilterClick gets its own tab first, the other three tabs next, the shared
                // count label, and a filter code 0 to 3 in the order all, APK, XAPK, APKS.
                showAllTab.setOnClickListener(new FilterClick(activity, apkAdapter, showAllTab, showApkTab, showXapkTab, showApksTab, fileCountText, 0));
                showApkTab.setOnClickListener(new FilterClick(activity, apkAdapter, showApkTab, showAllTab, showXapkTab, showApksTab, fileCountText, 1));
                showXapkTab.setOnClickListener(new FilterClick(activity, apkAdapter, showXapkTab, showAllTab, showApkTab, showApksTab, fileCountText, 2));
                showApksTab.setOnClickListener(new FilterClick(activity, apkAdapter, showApksTab, showAllTab, showApkTab, showXapkTab, fileCountText, 3));

                // The all tab starts selected, matching visibleItems being the full list.
                activity.setTabSelected(showAllTab, new TextView[]{showApkTab, showXapkTab, showApksTab});
                closeButton.setOnClickListener(new MainClickListener(activity, 9));

                activity.showDialogDeferred(activity.foundGamesDialog);
                
                // تنظیم اندازه و موقعیت دیالوگ - تمام عرض، پایین صفحه
                if (activity.foundGamesDialog.getWindow() != null) {
                    Window window = activity.foundGamesDialog.getWindow();
                    window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    );
                    window.setGravity(Gravity.BOTTOM);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.dimAmount = 0.9f;
                    window.setAttributes(lp);
                }
                break;
            }
            // Background scan, run off the UI thread: phases report progress 0, 10, 30, 50, 70,
            // 80, 90 and 95, and the cancelled flag is checked between phases so a cancel stops
            // the work at the next check.
            case 5: {
                FileIconScanner scanner = (FileIconScanner) target;
                ProgressReporter pr = (ProgressReporter) payload;
                try {
                    // The do/while(false) block lets each break jump straight past the remaining
                    // phases to the end of the case without posting anything.
                    do {
                        if (scanner.cancelled) break;
                        pr.onProgress("شروع جستجو...", 0);
                        if (scanner.cancelled) break;
                        pr.onProgress("جستجو با MediaStore...", 10);
                        scanner.scanMediaStore(pr);
                        if (scanner.cancelled) break;
                        pr.onProgress("جستجو در پوشه\u200cهای اصلی...", 30);
                        scanner.scanCommonFolders();
                        if (scanner.cancelled) break;
                        pr.onProgress("جستجوی عمیق در حافظه...", 50);
                        File root = Environment.getExternalStorageDirectory();
                        if (root != null && root.exists()) {
                            // The external storage root is scanned with progress from depth 0 with
                            // 8 as the last argument, and later deep-scanned again from depth 0;
                            // both steps are skipped when the root is null or missing.
                            scanner.scanWithProgress(root, pr, 0, 8);
                        }
                        if (scanner.cancelled) break;
                        pr.onProgress("جستجو در پوشه\u200cهای مخصوص...", 70);
                        scanner.scanStorageFolders();
                        if (scanner.cancelled) break;
                        pr.onProgress("جستجوی تکمیلی...", 80);
                        if (!scanner.cancelled) {
                            File root2 = Environment.getExternalStorageDirectory();
                            if (root2 != null && root2.exists()) {
                                scanner.deepScan(root2, 0);
                            }
                        }
                        if (scanner.cancelled) break;

                        // حذف موارد تکراری بر اساس مسیر فایل
                        HashSet<String> seen = new HashSet<>();
                        ArrayList<FileItem> deduped = new ArrayList<>();
                        // Keeps the first item seen for each path: for [a, b, c] where c has the
                        // same path as a, the result is [a, b], in original order.
                        for (FileItem fi : scanner.scannedFiles) {
                            if (seen.add(fi.path)) deduped.add(fi);
                        }
                        scanner.scannedFiles = deduped;

                        if (scanner.cancelled) break;
                        pr.onProgress("جستجو کامل شد...", 90);
                        pr.onProgress("در حال بارگذاری اطلاعات...", 95);
                        // Icons are loaded only for the deduplicated list, and a cancel during
                        // loading is logged and ends the scan without posting results.
                        scanner.loadIcons();
                        if (scanner.cancelled) {
                            Log.d("FileScanner", "Scan cancelled before complete");
                            break;
                        }
                        ArrayList<FileItem> results = scanner.scannedFiles;
                        InstallTask done = new InstallTask(pr, 4, results);
                        pr.activity.postToUiThread(done);
                    } while (false);
                } catch (Exception ex) {
                    Log.e("FileScanner", "Error scanning files", ex);
                    if (!scanner.cancelled) {
                        try {
                            InstallTask error = new InstallTask(pr, 3, "خطا در جستجو: " + ex.getMessage());
                            pr.activity.postToUiThread(error);
                        } catch (Exception e2) {
                            Log.e("FileScanner", "Error in onError callback", e2);
                        }
                    }
                }
                break;
            }
            // Install from a chosen Uri: the display name decides the route, and any exception
            // becomes an error dialog instead of escaping run.
            case 6: {
                Uri apkUri = (Uri) payload;
                ApkInstaller installer = (ApkInstaller) target;
                String title;
                List<String> lines;
                try {
                    String fileName = installer.queryFileName(apkUri);
                    if (fileName != null && !fileName.isEmpty()) {
                        Log.d("Installer", "Starting install: " + fileName);
                        installer.updateProgress(2, "بررسی فایل", "در حال بررسی: " + fileName);
                        // The extension check is case-insensitive: a name such as Game.APK lowers
                        // to game.apk and takes the APK route, while .xapk and .apks share the
                        // XAPK route.
                        String lower = fileName.toLowerCase();
                        if (lower.endsWith(".apk")) {
                            installer.installApk(apkUri, fileName);
                        } else if (lower.endsWith(".xapk") || lower.endsWith(".apks")) {
                            installer.installXapk(apkUri);
                        } else {
                            title = "فرمت فایل نامعتبر است";
                            lines = ApkInstaller.collectNonNull(
                                    "فقط APK، XAPK و APKS پشتیبانی می\u200cشوند",
                                    "فرمت فایل انتخابی: " + fileName,
                                    "لطفاً فایل صحیح را انتخاب کنید");
                            installer.showError(title, lines);
                        }
                    } else {
                        title = "نام فایل نامعتبر است";
                        lines = ApkInstaller.collectNonNull(
                                "نام فایل قابل شناسایی نیست",
                                "لطفاً فایل دیگری انتخاب کنید",
                                "از سالم بودن فایل اطمینان حاصل کنید");
                        installer.showError(title, lines);
                    }
                } catch (Exception e) {
                    Log.e("Installer", "Install error", e);
                    title = "خطا در نصب";
                    // The exception message is used when present, otherwise a fixed unknown-error
                    // text, so the error list always has a first line.
                    String msg = e.getMessage() != null ? e.getMessage() : "خطای ناشناخته";
                    lines = ApkInstaller.collectNonNull(
                            msg,
                            "ممکن است فایل خراب یا ناقص باشد",
                            "دوباره تلاش کنید یا فایل را دوباره دانلود کنید");
                    installer.showError(title, lines);
                }
                break;
            }
            // The finally block makes release run even when the task throws; the exception then
            // still propagates out of run.
            default: {
                CleanupRunner c = (CleanupRunner) target;
                Runnable task = (Runnable) payload;
                try {
                    task.run();
                } finally {
                    c.release();
                }
                break;
            }
        }
    }
}
