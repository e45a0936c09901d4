/*
 * Runs the app's main screen and its install flow around a file picked by the user or sent to the
 * app. onCreate checks and binds the layout, sets up the bottom navigation, the installed-apps
 * list, the ApkInstaller and the result launchers, then checks permissions and handles the
 * launching intent. An incoming .apk, .xapk or .apks URI is kept in pendingUri only after the
 * permission flags pass, and startInstall opens a details dialog whose data loads on a background
 * thread. An install result comes from the receiver that onResume registers, or from a result
 * saved in the "install_result_prefs" preferences while waitingForSystemDialog is set.
 * handleInstallStatus processes each result, guarded by handlingInstallResult and
 * installCompleted. Dialogs are built with DialogBuilder and shown through posts to the
 * main-looper handler, so their window settings are applied before they appear.
 */
package zx.coders.mginstaller.Activities;

import actions.DismissDialog;

import anim.ValueUpdateListener;

import androidx.core.content.ContextCompat;
import compat.ReceiverPermission;
import compat.ReceiverRegistrar26;
import compat.ReceiverRegistrar33;

import tasks.ScheduledTask;

import viewutil.ViewBindings;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.apk.ApkInstaller;
import app.apk.FileIconScanner;
import app.apk.PermissionRetry;
import app.apk.ViewAnimationSet;

import app.ui.DialogBuilder;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.appcompat.AppDialog;
import app.appcompat.DialogParams;

import androidx.appcompat.app.AppCompatActivity;

import app.install.AppInfoLoader;
import app.install.ApkItem;
import app.install.MainTaskRunnable;
import app.install.DialogActionListener;
import app.install.ErrorToast;
import app.install.InstalledAppsAdapter;
import app.install.LicenseStatusClick;
import app.install.MainClickListener;
import app.install.MainResultCallback;
import app.install.MainUiRunnable;
import app.install.NavigationItemListener;
import app.install.PermissionRequestClick;
import app.install.StatusReceiver;

import androidx.core.content.res.ResourcesCompat;
import app.worker.InstallTask;

import app.xapk.XapkExtractor;

import zx.coders.mginstaller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main activity: handles XAPK extraction, APK installation and UI navigation
 */
public class MainActivity extends AppCompatActivity implements PermissionRetry {

  /**
   * Built in onCreate from the checked layout: primary is read back as the bottom navigation,
   * secondary as the beta text view and tertiary as the installed-apps RecyclerView.
   */
  public XapkExtractor layoutBinding;
  /**
   * Created in onCreate. startResultPolling posts it after 800 ms and stopResultPolling removes
   * it. It is null before onCreate, which is why stopResultPolling checks it.
   */
  public ScheduledTask resultPollRunnable;
  /**
   * Only touched in onDestroy, which sets its cancelled flag and then drops the reference.
   */
  public FileIconScanner fileScanner = null;
  /**
   * All four launchers are registered in onCreate, which the AndroidX result API needs to happen
   * before the activity is started. Each routes to MainResultCallback with its own case number (0
   * to 3).
   */
  public ActivityResultLauncher storagePermissionLauncher;
  public ActivityResultLauncher filePickerLauncher;
  public ActivityResultLauncher settingsLauncher;
  public ActivityResultLauncher installPermissionLauncher;

  /**
   * Helper that owns the installed-apps list. loadInstalledApps is called on it in onCreate, on
   * every onResume and after a successful install.
   */
  public XapkExtractor installHelper;
  /**
   * Its listener is this activity (PermissionRetry). handleInstallStatus clears forceInstall and
   * resets it after every result. onDestroy abandons its session and deletes its workDir.
   */
  public ApkInstaller installer;
  /**
   * Registered at most once by onResume, tracked through receiverRegistered, and unregistered in
   * onDestroy.
   */
  public StatusReceiver installReceiver;

  /**
   * Set by handleIncomingIntent only once permissions are granted. startInstall refuses to
   * continue while it is null.
   */
  public Uri pendingUri;
  /**
   * While true, startInstall only shows a busy message, and checkSavedInstallResult ignores saved
   * results unless waitingForSystemDialog is also set. handleInstallStatus sets it back to false.
   */
  public boolean installing = false;
  /**
   * Cached result of refreshPermissionStatus (storage, install and all-files flags combined).
   * ensurePermissionsChecked returns at once while it is true.
   */
  public boolean permissionsGranted = false;

  // Dialogs
  public AppDialog searchingDialog;
  /**
   * Each dialog field holds at most one live dialog: the matching show method dismisses the old
   * one before replacing it, and onDestroy dismisses and nulls all of them.
   */
  public AppDialog foundGamesDialog;
  public AppDialog installErrorDialog;
  public AppDialog permissionDialog;
  public AppDialog progressDialog;
  public AppDialog gameDetailsDialog;

  // Installation Progress UI
  public View progressView;
  /**
   * These progress views are non-null only between showInstallProgressDialog and resetInstallUi,
   * so every reader such as animateCounterTo or cancelStepAnimation checks them for null first.
   */
  public ProgressBar progressBar;
  public TextView progressCounter;
  public TextView progressDetail;
  public TextView progressTitle;
  public TextView progressNameText;
  public TextView statusText;
  public ImageView statusIcon;
  public Button cancelButton;

  /**
   * Passed as the case index of the MainClickListener attached to the details dialog's files
   * button.
   */
  public static final int INITIAL_INDEX = 0;
  /**
   * Cancelled and cleared by cancelStepAnimation, which resetInstallUi and onDestroy both call.
   */
  public ObjectAnimator stepAnimator;

  /**
   * Six slots so that steps 1 to 5 can be indexed directly by step number.
   * showInstallProgressDialog never fills slot 0, and updateStepStatus rejects step 0.
   */
  public final ImageView[] stepIcons = new ImageView[6];
  public final TextView[] stepStatuses = new TextView[6];

  // Completion views
  public View stepsContainer;
  /**
   * Completion views taken from the progress dialog. showInstallProgressDialog hides
   * doneContainer, and resetInstallUi drops all four.
   */
  public ImageView doneIcon;
  public TextView doneText;
  public View doneContainer;

  // Permission status flags
  public boolean hasStoragePermission = false;
  /**
   * These three flags are written by refreshPermissionStatus. permissionsGranted is true only when
   * all three are true.
   */
  public boolean canInstallPackages = false;
  public boolean hasAllFilesAccess = false;
  /**
   * Set just before a permission dialog is shown so that requestStoragePermissions and onResume do
   * not stack another one. In this class only requestStoragePermissions sets it back to false,
   * when no dialog is needed.
   */
  public boolean permissionDialogShown = false;
  /**
   * Keeps onResume from registering installReceiver twice and tells onDestroy whether to
   * unregister it.
   */
  public boolean receiverRegistered = false;

  /**
   * Volatile because isUsable may be read off the main thread. onDestroy sets it to false and
   * onResume sets it back to true.
   */
  public volatile boolean activityActive = true;
  /**
   * Bound to the main looper, so anything posted here runs on the UI thread, whichever thread
   * posts it.
   */
  public final Handler uiHandler = new Handler(Looper.getMainLooper());

  /**
   * While true, onResume restarts polling and checkSavedInstallResult hands any fresh, non-pending
   * saved status to handleInstallStatus. It is cleared by handleInstallStatus and onDestroy.
   */
  public volatile boolean waitingForSystemDialog = false;
  /**
   * Re-entry guard for handleInstallStatus. Every failure branch sets it back to false, but the
   * success branch leaves it true until onDestroy, so later results are ignored after a success.
   */
  public volatile boolean handlingInstallResult = false;
  /**
   * Set on the first success. It stops checkSavedInstallResult and blocks the idle tasks onResume
   * posts.
   */
  public volatile boolean installCompleted = false;
  /**
   * -1 means no step is active. resetInstallUi and showInstallProgressDialog both restore it.
   */
  public int currentStep = -1;

  // Polling fallback
  public boolean pollingActive = false;

  /**
   * Strip any leading bullet-like symbols/spaces from messages
   */
  public static String stripBulletPrefix(String msg) {
    // A null message becomes an empty string, so callers can pass it straight to setText.
    if (msg == null) return "";
    String s = msg.trim();
    // Strips repeatedly, trimming after each symbol. "• - text" becomes "- text" and then "text".
    // A message that starts with "-5" loses its minus sign too.
    while (s.startsWith("•") || s.startsWith("-") || s.startsWith("*")) {
      s = s.substring(1).trim();
    }
    return s;
  }

  // ==================== File Size Formatting ====================

  /**
   * Format file size to human readable string
   */
  public static String formatFileSize(long size) {
    // The comparisons are strict, so a value exactly on a boundary falls to the smaller unit: 1024
    // gives "1024 B", 1536 gives "1.50 KB", and 1048576 gives "1024.00 KB". String.format uses the
    // default locale, so the decimal separator can vary by device.
    if (size > 1024L * 1024 * 1024) {
      return String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0));
    } else if (size > 1024L * 1024) {
      return String.format("%.2f MB", size / (1024.0 * 1024.0));
    } else if (size > 1024) {
      return String.format("%.2f KB", size / 1024.0);
    }
    return size + " B";
  }

  // ==================== Counter Animation ====================

  /**
   * Animate counter to target value
   */
  public final void animateCounterTo(final int target) {
    // Returns quietly when no progress dialog is bound.
    if (progressCounter == null) return;

    try {
      // Starts the animation from the number currently shown. Empty or non-numeric text counts as
      // 0.
      String currentText = progressCounter.getText().toString();
      int current = 0;
      try {
        current = Integer.parseInt(currentText);
      } catch (NumberFormatException ignored) {
      }

      // Skips building an animator when the counter already shows the target.
      if (current == target) return;

      final ValueAnimator animator = ValueAnimator.ofInt(current, target);
      animator.setDuration(300);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      // The intermediate values go to ValueUpdateListener, which receives this activity. The
      // animator itself does not write the counter text.
      animator.addUpdateListener(new ValueUpdateListener(2, this));
      animator.start();

    } catch (Exception e) {
      // If anything fails while setting up the animation, the final value is written directly so
      // the counter still ends on the target.
      progressCounter.setText(String.valueOf(target));
    }
  }

  // ==================== Permission Handling ====================

  public final void ensurePermissionsChecked() {
    // Once the cached flag is true, this returns without checking again. onResume and
    // requestStoragePermissions re-read the real status.
    if (permissionsGranted) return;
    refreshPermissionStatus();

    if (!permissionsGranted) {
      requestStoragePermissions();
    }
  }

  public final void requestStoragePermissions() {
    // Does nothing once the activity is finishing, destroyed or marked inactive.
    if (!isUsable()) return;
    refreshPermissionStatus();

    // Refreshes first, so a permission granted in system settings since the last check counts.
    // Returns if a dialog from an earlier call is still pending.
    if (permissionsGranted) return;
    if (permissionDialogShown) return;

    // Asks for one permission per call, in a fixed order: installing packages first, then
    // all-files access on API 30+, or the storage permission below that. Each branch marks the
    // dialog shown and returns. The next missing permission is requested on a later call, such as
    // from onResume. The paired MainTaskRunnable cases are the grant and cancel actions of that
    // dialog.
    if (!canInstallPackages) {
      permissionDialogShown = true;
      showPermissionDialog(
        "برای نصب برنامه\u200cها از منابع خارج از گوگل\u200cپلی نیاز به مجوز نصب از منابع ناشناخته داریم",
        new MainTaskRunnable(this, 0),
        new MainTaskRunnable(this, 1)
      );
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (hasAllFilesAccess) {
      } else {
        permissionDialogShown = true;
        showPermissionDialog(
          "برای نصب و مدیریت فایل\u200cهای بازی نیاز به دسترسی کامل به حافظه داریم",
          new MainTaskRunnable(this, 2),
          new MainTaskRunnable(this, 3)
        );
        return;
      }
    } else {
      if (hasStoragePermission) {
      } else {
        permissionDialogShown = true;
        showPermissionDialog(
          "برای نصب فایل\u200cهای APK، XAPK و APKS نیاز به دسترسی به حافظه دستگاه داریم",
          new MainTaskRunnable(this, 4),
          new MainTaskRunnable(this, 5)
        );
        return;
      }
    }

    // Reached when no dialog was needed. Marks everything granted and re-arms the dialog guard.
    permissionsGranted = true;
    permissionDialogShown = false;
  }

  /**
   * Checks the install result saved in preferences
   */
  public final void checkSavedInstallResult() {
    // Returns when the activity is not usable, when a result was already handled or is being
    // handled, or when an install is running without waiting on the system dialog.
    if (!isUsable()) return;
    if (this.installCompleted || this.handlingInstallResult) {
      return;
    }

    if (this.installing && !this.waitingForSystemDialog) {
      return;
    }

    try {
      SharedPreferences prefs = getSharedPreferences("install_result_prefs", Context.MODE_PRIVATE);

      // Integer.MIN_VALUE is the "nothing saved" sentinel, since no PackageInstaller status uses
      // it.
      int status = prefs.getInt("last_install_status", Integer.MIN_VALUE);

      prefs.getString("last_install_message", null);
      // A missing time reads as 0, which makes the age huge, so an entry without a time is always
      // discarded as stale.
      long timestamp = prefs.getLong("last_install_time", 0);

      if (status != Integer.MIN_VALUE) {
        long age = System.currentTimeMillis() - timestamp;

        // Results older than 15 seconds are dropped. For example, one saved 20000 ms ago is
        // cleared and ignored, while one saved 3000 ms ago goes on.
        if (age > 15000) {
          clearSavedInstallResult();
          Log.d("MainActivity", "Saved result too old, ignoring");
          return;
        }

        // A pending-user-action status is not final, so it is cleared and nothing else happens.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          clearSavedInstallResult();
          return;
        }

        // While waiting for the system dialog, any other status is handled. A null intent is
        // passed, so the default branch falls back to its generic message.
        if (this.waitingForSystemDialog) {
          Log.d("MainActivity", "✅ Polling found result: " + status);
          clearSavedInstallResult();
          handleInstallStatus(status, null);
          return;
        }

        // When not waiting, a saved success is only cleared. Failures go on to the error handling
        // below.
        if (status == PackageInstaller.STATUS_SUCCESS) {
          Log.d("MainActivity", "Found saved SUCCESS in MainActivity, clearing without navigation");
          clearSavedInstallResult();
          return;
        }

        Log.d("MainActivity", "✅ Found saved install result: status=" + status + ", elapsed=" + age + "ms");
        clearSavedInstallResult();
        handleInstallStatus(status, null);
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error checking saved install result", e);
    }
  }

  /**
   * clear() wipes the whole preferences file, not just the three keys read above. apply() writes
   * in the background.
   */
  public final void clearSavedInstallResult() {
    try {
      SharedPreferences prefs = getSharedPreferences("install_result_prefs", Context.MODE_PRIVATE);
      prefs.edit().clear().apply();
    } catch (Exception e) {
      Log.e("MainActivity", "Error clearing saved install result", e);
    }
  }

  /**
   * Null dialogs are ignored. Otherwise the DismissDialog action for this dialog runs later on the
   * UI thread through postToUiThread.
   */
  public final void postDialogAction(AppDialog dialog) {
    if (dialog == null) return;
    postToUiThread(new DismissDialog(12, dialog));
  }

  public final void resetInstallUi() {
    // The animation and polling stop before the fields are nulled, because cancelStepAnimation
    // still uses progressBar and polling would otherwise keep firing.
    cancelStepAnimation();
    stopResultPolling();

    if (progressDialog != null && progressDialog.isShowing()) {
      try {
        progressDialog.dismiss();
      } catch (Exception e) {
        Log.e("MainActivity", "Error dismissing install dialog", e);
      }
    }
    // Dropping the dialog and every bound view lets the next showInstallProgressDialog start
    // fresh, and makes the null checks in the updaters skip their work.
    progressDialog = null;

    progressView = null;
    progressBar = null;
    progressCounter = null;
    progressDetail = null;
    progressTitle = null;
    progressNameText = null;
    statusText = null;
    statusIcon = null;
    cancelButton = null;

    // Clears all six slots, including slot 0, which is never filled.
    for (int i = 0; i < stepIcons.length; i++) {
      stepIcons[i] = null;
      stepStatuses[i] = null;
    }

    stepsContainer = null;
    doneIcon = null;
    doneText = null;
    doneContainer = null;
    currentStep = -1;
  }

  /**
   * permissionDialogShown is left unchanged here.
   */
  public final void dismissPermissionDialog() {
    if (permissionDialog != null && permissionDialog.isShowing()) {
      permissionDialog.dismiss();
    }
    permissionDialog = null;
  }

  // ==================== File and Game Info ====================

  /**
   * Get file name from URI
   */
  public final String getFileName(Uri uri) {
    // For file: URIs the name comes from the path. For other schemes it comes from the
    // DISPLAY_NAME column, falling back to the last path segment, which can be null. Errors also
    // fall back to the last path segment.
    try {
      if ("file".equals(uri.getScheme())) {
        String path = uri.getPath();
        return new File(path).getName();
      } else {
        String fileName = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex != -1) {
              fileName = cursor.getString(nameIndex);
            }
          }
          cursor.close();
        }

        if (fileName == null) {
          fileName = uri.getLastPathSegment();
        }
        return fileName;
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error getting file name", e);
      return uri.getLastPathSegment();
    }
  }

  /**
   * Get game file information - reads file name and type
   */
  public final ApkItem getGameFileInfo(Uri uri) {
    // Placeholder values keep every field non-null. The name placeholder also serves as a marker
    // later on, to tell whether any reader found a real label.
    ApkItem info = new ApkItem();
    info.name = "نام ناشناخته";
    info.type = "APK";
    info.packageName = "نامشخص";
    info.version = "نامشخص";
    info.size = "نامشخص";
    info.installed = false;
    info.icon = null;

    try {
      String fileName = getFileName(uri);
      // Without a file name, the placeholders are returned unchanged.
      if (fileName == null) return info;

      // The extension test ignores case. A name with none of the three extensions keeps the
      // default type "APK" and is read as an APK.
      if (fileName.toLowerCase().endsWith(".xapk")) {
        info.type = "XAPK";
      } else if (fileName.toLowerCase().endsWith(".apks")) {
        info.type = "APKS";
      } else if (fileName.toLowerCase().endsWith(".apk")) {
        info.type = "APK";
      }

      // The size comes from the content resolver's descriptor length. If this step fails, the size
      // keeps its placeholder and reading goes on.
      try (AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r")) {
        if (fd != null) {
          long fileSize = fd.getLength();
          info.size = formatFileSize(fileSize);
        }
      } catch (Exception e) {
        Log.e("MainActivity", "Error getting file size", e);
      }

      // APKS files go through the XAPK reader as well, which sets type to "XAPK".
      if (info.type.equals("APK")) {
        readApkInfo(uri, info);
      } else if (info.type.equals("XAPK") || info.type.equals("APKS")) {
        readXapkInfo(uri, info);
      }

      // If no reader found a label, the file name is used without its last extension, so "My
      // Game.v2.xapk" becomes "My Game.v2".
      if (info.name.equals("نام ناشناخته")) {
        info.name = fileName.replaceFirst("\\.[^.]+$", "");
      }

    } catch (Exception e) {
      Log.e("MainActivity", "Error in getGameFileInfo", e);
    }

    return info;
  }

  /**
   * Read APK information
   */
  public final void readApkInfo(Uri uri, ApkItem info) {
    // getPackageArchiveInfo needs a file path, so the content is first copied into the cache
    // directory. The timestamp in the name keeps calls from colliding, and the finally block
    // deletes the copy whatever happens.
    File tempApk = null;
    try {
      tempApk = new File(getCacheDir(), "temp_info_" + System.currentTimeMillis() + ".apk");

      try (InputStream is = getContentResolver().openInputStream(uri);
           OutputStream os = new FileOutputStream(tempApk)) {
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at end of stream, which ends the loop. A null input stream throws and is
        // caught by the outer handler, leaving the placeholders.
        while ((len = is.read(buffer)) > 0) {
          os.write(buffer, 0, len);
        }
      }

      String apkPath = tempApk.getAbsolutePath();

      try {
        PackageManager pm = getPackageManager();
        // Only fields that come back non-empty overwrite the placeholders, so a partly readable
        // archive still fills what it can.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);

        if (packageInfo != null) {
          if (packageInfo.packageName != null && !packageInfo.packageName.isEmpty()) {
            info.packageName = packageInfo.packageName;
          }

          if (packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
            info.version = packageInfo.versionName;
          }

          if (packageInfo.applicationInfo != null) {
            try {
              // Pointing sourceDir and publicSourceDir at the copied archive is what lets
              // loadLabel and getApplicationIcon resolve resources from a package that is not
              // installed.
              packageInfo.applicationInfo.sourceDir = apkPath;
              packageInfo.applicationInfo.publicSourceDir = apkPath;

              CharSequence label = packageInfo.applicationInfo.loadLabel(pm);
              if (label != null && !label.toString().isEmpty()) {
                info.name = label.toString();
              }

              try {
                info.icon = pm.getApplicationIcon(packageInfo.applicationInfo);
              } catch (Exception e) {
                Log.w("MainActivity", "Could not load icon from APK: " + e.getMessage());
              }
            } catch (Exception e) {
              Log.w("MainActivity", "Error loading app info: " + e.getMessage());
            }
          }
        }
      } catch (Exception e) {
        Log.e("MainActivity", "Error reading APK info", e);
      }

    } catch (Exception e) {
      Log.e("MainActivity", "Error copying APK to cache", e);
    } finally {
      if (tempApk != null && tempApk.exists()) {
        tempApk.delete();
      }
    }
  }

  /**
   * Read XAPK information
   */
  public final void readXapkInfo(Uri uri, ApkItem info) {
    // Copies the extractor's result fields into the item: animators to name, interpolator to
    // packageName, animatorListener to version, started to installed and listenerHolder to icon.
    // Any exception, including a failed cast, leaves the item as it was.
    try {
      ViewAnimationSet xapkInfo = new XapkExtractor(this).extractXapkInfo(uri);
      info.name = (String) xapkInfo.animators;
      info.packageName = (String) xapkInfo.interpolator;
      info.version = (String) xapkInfo.animatorListener;
      info.installed = xapkInfo.started;
      info.icon = (Drawable) xapkInfo.listenerHolder;
      info.type = "XAPK";
    } catch (Exception e) {
      Log.e("MainActivity", "Error extracting XAPK info", e);
    }
  }

  /**
   * Handle incoming intent for file opening
   */
  public final void handleIncomingIntent(Intent intent) {
    // Only ACTION_VIEW and ACTION_SEND are handled. Any other action, or none, is ignored.
    if (intent == null) return;
    String action = intent.getAction();
    if (action == null) return;

    Log.d("MainActivity", "handleIncomingIntent - Action: " + action);

    if (Intent.ACTION_VIEW.equals(action)) {
      Uri uri = intent.getData();
      if (uri != null) {
        Log.d("MainActivity", "Received file URI: " + uri.toString());

        String fileName = getFileName(uri);
        if (fileName != null) {
          String fileNameLower = fileName.toLowerCase();
          // Files without one of the three extensions get an error message and are not stored.
          if (fileNameLower.endsWith(".apk") || fileNameLower.endsWith(".xapk") || fileNameLower.endsWith(".apks")) {

            // Permissions are checked before the URI is kept. If they are still missing, the URI
            // is dropped and the user must share or open the file again.
            ensurePermissionsChecked();

            if (!permissionsGranted) {
              showErrorMessage("لطفاً ابتدا مجوزها را تایید کنید");
              return;
            }

            pendingUri = uri;

            try {
              // Taking a persistable grant fails with SecurityException when the sender did not
              // offer one. This is logged and the flow goes on with the temporary grant.
              getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
              Log.w("MainActivity", "Could not take persistable URI permission", e);
            }

            showMessage("فایل دریافت شد: " + fileName);
            // The follow-up action runs 300 ms later on the UI thread, after the message has been
            // posted.
            uiHandler.postDelayed(new MainTaskRunnable(this, 14), 300);
          } else {
            showErrorMessage("فرمت فایل پشتیبانی نمی\u200cشود: " + fileName);
          }
        }
      }
    }

    if (Intent.ACTION_SEND.equals(action)) {
      // A shared stream is wrapped in a VIEW intent and passed back through this method, so the
      // same extension and permission checks apply.
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) {
        Log.d("MainActivity", "Received shared file URI: " + uri.toString());
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        handleIncomingIntent(viewIntent);
      }
    }
  }

  /**
   * Handle install status from broadcast or polling
   */
  public final void handleInstallStatus(int status, Intent intent) {
    if (!isUsable()) {
      Log.w("MainActivity", "Activity not usable, skipping install status handling");
      return;
    }

    // Only one result is processed at a time. Because the success branch leaves the flag set,
    // every later result is skipped after a success.
    if (this.handlingInstallResult) {
      Log.d("MainActivity", "Already handling install result, skipping");
      return;
    }

    this.handlingInstallResult = true;
    Log.d("MainActivity", "✅ handleInstallStatus: " + status);

    // Polling stops and the saved result is cleared first, so the same result cannot be picked up
    // and handled a second time.
    stopResultPolling();
    clearSavedInstallResult();

    this.waitingForSystemDialog = false;

    // The progress dialog is torn down and installing is cleared before any message, so a retry
    // can start at once.
    resetInstallUi();
    this.installing = false;

    if (this.installer != null) {
      this.installer.forceInstall = false;
      this.installer.reset();
    }

    switch (status) {
      case PackageInstaller.STATUS_SUCCESS:
        // The success text is shown through showErrorMessage. The installed-apps list is reloaded,
        // and installCompleted makes sure the follow-up task is posted only once, 1500 ms later.
        showErrorMessage("✅ نصب با موفقیت انجام شد!");

        if (this.installHelper != null) {
          this.installHelper.loadInstalledApps();
        }

        if (!this.installCompleted) {
          this.installCompleted = true;
          uiHandler.postDelayed(new MainTaskRunnable(this, 6), 1500);
        }
        break;

      case PackageInstaller.STATUS_FAILURE_BLOCKED:
        showInstallErrorDialog(
          "❌ نصب مسدود شده است",
          Arrays.asList(
            "نصب توسط تنظیمات امنیتی دستگاه مسدود شده است",
            "مجوز نصب از منابع ناشناخته را فعال کنید",
            "ممکن است برنامه توسط مدیر دستگاه محدود شده باشد"
          )
        );
        // Failure branches clear the guard so a later install result can be shown.
        this.handlingInstallResult = false;
        break;

      case PackageInstaller.STATUS_FAILURE_STORAGE:
        showInstallErrorDialog(
          "❌ فضای ذخیره\u200cسازی ناکافی",
          Arrays.asList(
            "فضای کافی برای نصب این برنامه وجود ندارد",
            "حداقل 500 مگابایت فضای خالی مورد نیاز است",
            "با پاک کردن فایل\u200cهای اضافی، فضا را آزاد کنید"
          )
        );
        this.handlingInstallResult = false;
        break;

      case PackageInstaller.STATUS_FAILURE_ABORTED:
        // A user abort gets only a short message, not the error dialog.
        showErrorMessage("⛔ نصب توسط کاربر لغو شد");
        this.handlingInstallResult = false;
        break;

      case PackageInstaller.STATUS_FAILURE_INVALID:
        showInstallErrorDialog(
          "❌ فایل نصب نامعتبر",
          Arrays.asList(
            "فایل APK خراب یا ناقص است",
            "ممکن است فایل به درستی دانلود نشده باشد",
            "فایل را دوباره دانلود کنید"
          )
        );
        this.handlingInstallResult = false;
        break;

      case PackageInstaller.STATUS_FAILURE_CONFLICT:
        showInstallErrorDialog(
          "❌ تضاد با نسخه موجود",
          Arrays.asList(
            "نسخه دیگری از این برنامه روی دستگاه نصب است",
            "امضای فایل با نسخه نصب شده متفاوت است",
            "ابتدا نسخه قبلی را حذف کنید"
          )
        );
        this.handlingInstallResult = false;
        break;

      case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        showInstallErrorDialog(
          "❌ ناسازگاری با دستگاه",
          Arrays.asList(
            "این برنامه با معماری پردازنده یا نسخه اندروید دستگاه شما سازگار نیست",
            "ممکن است فایل نصب مربوط به دستگاه دیگری باشد",
            "نسخه مناسب دستگاه خود را دانلود کنید"
          )
        );
        this.handlingInstallResult = false;
        break;

      default:
        // Uses the installer's status message when an intent is present. Results found by polling
        // have no intent, so they show the generic text.
        String msg = intent != null ? intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) : null;
        showInstallErrorDialog(
          "❌ خطا در نصب",
          Arrays.asList(
            msg != null && !msg.isEmpty() ? msg : "خطای ناشناخته در فرآیند نصب",
            "ممکن است فایل خراب یا ناقص باشد",
            "فضای کافی و مجوزها را بررسی کنید"
          )
        );
        this.handlingInstallResult = false;
        break;
    }
  }

  /**
   * Usable means not marked inactive, not finishing and not destroyed. Every dialog method and
   * result handler checks this first.
   */
  public final boolean isUsable() {
    if (!activityActive) return false;
    if (isFinishing()) return false;
    return !isDestroyed();
  }

  /**
   * Always posts, even from the UI thread, so the action runs after the current message, wrapped
   * in MainUiRunnable together with this activity.
   */
  public final void postToUiThread(Runnable action) {
    Handler handler = uiHandler;
    MainUiRunnable wrapper = new MainUiRunnable(this, action, 0);
    handler.post(wrapper);
  }

  /**
   * Because the show call is posted, the window layout, gravity and dim settings that callers
   * apply right after this call are in place before the dialog appears.
   */
  public final void showDialogDeferred(final AppDialog dialog) {
    if (dialog == null) return;
    postToUiThread(new InstallTask(this, 2, dialog));
  }

  /**
   * Builds a non-cancelable bottom sheet with a loading text, then starts AppInfoLoader on a new
   * thread with the URI and all the detail views. The same XapkExtractor instance goes to the
   * loader and to the install button's listener.
   */
  public final void showGameDetailsDialog(Uri uri) {
    if (!isUsable()) return;

    if (gameDetailsDialog != null && gameDetailsDialog.isShowing()) {
      gameDetailsDialog.dismiss();
    }

    DialogBuilder builder = new DialogBuilder(this, R.style.MyDialogTheme);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_game_details, null);
    DialogParams params = builder.params;
    params.view = dialogView;  // Set custom view
    params.cancelable = false;
    gameDetailsDialog = builder.create();

    ImageView iconView = dialogView.findViewById(R.id.iconView);
    TextView nameText = dialogView.findViewById(R.id.nameText);
    TextView typeText = dialogView.findViewById(R.id.typeText);
    TextView versionText = dialogView.findViewById(R.id.versionText);
    TextView sizeText = dialogView.findViewById(R.id.sizeText);
    TextView packageText = dialogView.findViewById(R.id.packageText);
    TextView statusText = dialogView.findViewById(R.id.statusText);
    TextView detailText = dialogView.findViewById(R.id.detailText);
    LinearLayout buttonsLayout = dialogView.findViewById(R.id.buttonsLayout);
    Button installButton = dialogView.findViewById(R.id.installButton);
    Button filesButton = dialogView.findViewById(R.id.filesButton);

    // Placeholder shown until the background loader fills in the real data.
    nameText.setText("⏳ در حال دریافت اطلاعات...");

    showDialogDeferred(gameDetailsDialog);

    Window window = gameDetailsDialog.getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.BOTTOM);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      WindowManager.LayoutParams layoutParams = window.getAttributes();
      // Dims the screen behind the dialog by 90%.
      layoutParams.dimAmount = 0.9f;
      window.setAttributes(layoutParams);
    }

    // Animation
    View decorView = gameDetailsDialog.getWindow() != null ?
      gameDetailsDialog.getWindow().getDecorView() : null;
    if (decorView != null) {
      // The dialog starts at 80% scale and fully transparent, then grows to full size over 400 ms.
      // The overshoot interpolator makes it briefly pass full size.
      decorView.setScaleX(0.8f);
      decorView.setScaleY(0.8f);
      decorView.setAlpha(0f);

      decorView.animate()
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .setDuration(400)
        .setInterpolator(new OvershootInterpolator())
        .start();
    }

    // Extract app info
    XapkExtractor extractor = new XapkExtractor(this);
    AppInfoLoader runnable =
      new AppInfoLoader(this, uri, extractor, iconView, nameText, typeText, versionText, sizeText,
        packageText, buttonsLayout, statusText, detailText);

    new Thread(runnable).start();

    installButton.setOnClickListener(new DialogActionListener(this, extractor, 1));

    filesButton.setOnClickListener(new MainClickListener(this, INITIAL_INDEX));
  }

  /**
   * Shows a title and up to three detail lines. Missing lines keep the generic defaults below, and
   * each given line has its leading bullets removed.
   */
  public final void showInstallErrorDialog(String title, List < String > errorMessages) {
    if (!isUsable()) return;

    if (installErrorDialog != null && installErrorDialog.isShowing()) {
      installErrorDialog.dismiss();
    }

    DialogBuilder builder = new DialogBuilder(this, R.style.MyDialogTheme);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_install_error, null);
    DialogParams params = builder.params;
    params.view = dialogView;  // Set custom view
    params.cancelable = false;
    installErrorDialog = builder.create();

    TextView titleText = dialogView.findViewById(R.id.titleText);
    TextView error1Text = dialogView.findViewById(R.id.error1Text);
    TextView error2Text = dialogView.findViewById(R.id.error2Text);
    TextView error3Text = dialogView.findViewById(R.id.error3Text);
    Button okButton = dialogView.findViewById(R.id.okButton);
    Button retryButton = dialogView.findViewById(R.id.retryButton);
    Button moreInfoButton = dialogView.findViewById(R.id.moreInfoButton);
    ImageButton closeButton = dialogView.findViewById(R.id.closeButton);

    titleText.setText(title);

    String msg1 = "خطای ناشناخته در فرآیند نصب";
    String msg2 = "لطفاً از صحت فایل نصب اطمینان حاصل کنید";
    String msg3 = "در صورت تکرار مشکل با پشتیبانی تماس بگیرید";

    if (errorMessages != null && !errorMessages.isEmpty()) {
      msg1 = stripBulletPrefix(errorMessages.get(0));
      if (errorMessages.size() > 1) msg2 = stripBulletPrefix(errorMessages.get(1));
      if (errorMessages.size() > 2) msg3 = stripBulletPrefix(errorMessages.get(2));
    }

    error1Text.setText(msg1);
    error2Text.setText(msg2);
    error3Text.setText(msg3);

    // The extra-info button is visible only when the title contains one of five keywords. Of the
    // titles handleInstallStatus passes, only those for STATUS_FAILURE_CONFLICT and
    // STATUS_FAILURE_INCOMPATIBLE match.
    moreInfoButton.setVisibility(
      (title.contains("ناسازگاری") || title.contains("امضا") ||
        title.contains("تضاد") || title.contains("نسخه") ||
        title.contains("معماری")) ? View.VISIBLE : View.GONE
    );

    // The close button is optional in the layout, so it is null-checked. The other buttons are
    // used directly.
    if (closeButton != null) {
      closeButton.setOnClickListener(new MainClickListener(this, 4));
    }

    okButton.setOnClickListener(new MainClickListener(this, 5));

    moreInfoButton.setOnClickListener(new MainClickListener(this, 6));
    retryButton.setOnClickListener(new MainClickListener(this, 7));

    showDialogDeferred(installErrorDialog);

    Window window = installErrorDialog.getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.BOTTOM);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.dimAmount = 0.9f;
      window.setAttributes(layoutParams);
    }

    View decorView = installErrorDialog.getWindow() != null ?
      installErrorDialog.getWindow().getDecorView() : null;
    if (decorView != null) {
      decorView.setScaleX(0.85f);
      decorView.setScaleY(0.85f);
      decorView.setAlpha(0f);

      decorView.animate()
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .setDuration(400)
        .setInterpolator(new OvershootInterpolator())
        .start();
    }
  }

  /**
   * Builds the install progress dialog and stores its views in fields, so updateStepStatus,
   * animateCounterTo and cancelStepAnimation can reach them until resetInstallUi clears them.
   */
  public final void showInstallProgressDialog() {
    if (!isUsable()) return;

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    DialogBuilder builder = new DialogBuilder(this, R.style.MyDialogTheme);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_install_progress, null);
    DialogParams params = builder.params;
    params.view = dialogView;  // Set custom view
    params.cancelable = false;
    progressDialog = builder.create();

    progressView = dialogView;
    progressBar = dialogView.findViewById(R.id.progressBar);
    progressCounter = dialogView.findViewById(R.id.progressCounter);
    progressDetail = dialogView.findViewById(R.id.progressDetail);
    progressTitle = dialogView.findViewById(R.id.progressTitle);
    progressNameText = dialogView.findViewById(R.id.nameText);
    statusText = dialogView.findViewById(R.id.progressStatus);
    statusIcon = dialogView.findViewById(R.id.statusIcon);
    cancelButton = dialogView.findViewById(R.id.installButton);
    dialogView.findViewById(R.id.fileCount);

    // Step views are looked up by the names step1Icon to step5Icon and step1Status to step5Status
    // and stored at the same index. A slot whose view is not found stays null, and
    // updateStepStatus skips it.
    for (int i = 1; i <= 5; i++) {
      int stepIconId = getResources().getIdentifier("step" + i + "Icon", "id", getPackageName());
      int stepStatusId = getResources().getIdentifier("step" + i + "Status", "id", getPackageName());
      stepIcons[i] = dialogView.findViewById(stepIconId);
      stepStatuses[i] = dialogView.findViewById(stepStatusId);
    }

    stepsContainer = dialogView.findViewById(R.id.stepsContainer);
    doneIcon = dialogView.findViewById(R.id.doneIcon);
    doneText = dialogView.findViewById(R.id.doneText);
    doneContainer = dialogView.findViewById(R.id.doneContainer);

    // Every dialog starts with no active step, the counter at "0", the bar at 0 in determinate
    // mode, the status icon hidden, and both steps and done sections hidden.
    currentStep = -1;

    if (progressCounter != null) {
      progressCounter.setText("0");
      progressCounter.setVisibility(View.VISIBLE);
    }

    if (progressDetail != null) {
      progressDetail.setVisibility(View.VISIBLE);
    }

    if (progressBar != null) {
      progressBar.setProgress(0);
      progressBar.setIndeterminate(false);
    }

    if (statusIcon != null) {
      statusIcon.setVisibility(View.GONE);
      statusIcon.setAlpha(0f);
    }

    if (statusText != null) {
      statusText.setText("در حال نصب");
    }

    if (cancelButton != null) {
      cancelButton.setEnabled(true);
      cancelButton.setAlpha(1f);
      cancelButton.setText("لغو نصب");
    }

    if (stepsContainer != null) {
      stepsContainer.setVisibility(View.GONE);
    }

    if (doneContainer != null) {
      doneContainer.setVisibility(View.GONE);
    }

    // Every step starts as a grey outline circle with the waiting label.
    for (int i = 1; i <= 5; i++) {
      if (stepIcons[i] != null) {
        stepIcons[i].setImageResource(R.drawable.ic_circle_outline);
        stepIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.text_secondary));
      }
      if (stepStatuses[i] != null) {
        stepStatuses[i].setText("در انتظار");
        stepStatuses[i].setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
      }
    }

    // Attaches the cancel handler to the button that showInstallProgressDialog took from the
    // installButton id.
    cancelButton.setOnClickListener(new MainClickListener(this, 3));

    showDialogDeferred(progressDialog);

    Window window = progressDialog.getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.BOTTOM);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.dimAmount = 0.9f;
      window.setAttributes(layoutParams);
    }
  }

  /**
   * onGrant runs through PermissionRequestClick on the grant button, and onCancel through
   * DialogActionListener on the exit button. The refresh button re-checks the three status rows.
   */
  public final void showPermissionDialog(String message, Runnable onGrant, Runnable onCancel) {
    if (!isUsable()) return;

    if (permissionDialog != null && permissionDialog.isShowing()) {
      permissionDialog.dismiss();
    }

    DialogBuilder builder = new DialogBuilder(this, R.style.MyDialogTheme);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
    DialogParams params = builder.params;
    params.view = dialogView;  // Set custom view
    params.cancelable = false;
    permissionDialog = builder.create();

    TextView messageText = dialogView.findViewById(R.id.messageText);
    TextView storageTitle = dialogView.findViewById(R.id.storageTitle);
    TextView installTitle = dialogView.findViewById(R.id.installTitle);
    TextView filesTitle = dialogView.findViewById(R.id.filesTitle);
    TextView progressText = dialogView.findViewById(R.id.progressText);
    ImageView mainIcon = dialogView.findViewById(R.id.mainIcon);
    ImageView storageStatusIcon = dialogView.findViewById(R.id.storageStatusIcon);
    ImageView installStatusIcon = dialogView.findViewById(R.id.installStatusIcon);
    ImageView filesStatusIcon = dialogView.findViewById(R.id.filesStatusIcon);
    ProgressBar progressBar = dialogView.findViewById(R.id.permissionProgress);
    Button okButton = dialogView.findViewById(R.id.grantButton);
    Button exitButton = dialogView.findViewById(R.id.exitButton);
    Button refreshButton = dialogView.findViewById(R.id.refreshButton);

    messageText.setText(message);

    // The rows reflect the current status when the dialog opens, because updatePermissionViews
    // refreshes the flags first.
    updatePermissionViews(storageTitle, installTitle, filesTitle,
      storageStatusIcon, installStatusIcon, filesStatusIcon);

    LicenseStatusClick statusRunnable =
      new LicenseStatusClick(this, storageTitle, installTitle, filesTitle,
        storageStatusIcon, installStatusIcon,
        filesStatusIcon, progressText,
        okButton, exitButton, refreshButton, mainIcon);

    refreshButton.setOnClickListener(statusRunnable);

    okButton.setOnClickListener(new PermissionRequestClick(this, mainIcon,
      progressBar, progressText,
      okButton, exitButton,
      refreshButton, onGrant));

    exitButton.setOnClickListener(new DialogActionListener(this, onCancel, 2));

    showDialogDeferred(permissionDialog);

    Window window = permissionDialog.getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.BOTTOM);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.dimAmount = 0.9f;
      window.setAttributes(layoutParams);
    }

    View decorView = permissionDialog.getWindow() != null ?
      permissionDialog.getWindow().getDecorView() : null;
    if (decorView != null) {
      decorView.setScaleX(0.8f);
      decorView.setScaleY(0.8f);
      decorView.setAlpha(0f);

      decorView.animate()
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .setDuration(400)
        .setInterpolator(new OvershootInterpolator())
        .start();
    }

    if (mainIcon != null) {
      // Spins the main icon once around its Y axis over one second.
      mainIcon.animate().rotationY(360f).setDuration(1000).start();
    }
  }

  /**
   * Posted through postToUiThread, so it can be called from any thread.
   */
  public final void showMessage(String message) {
    postToUiThread(new InstallTask(this, 1, message));
  }

  /**
   * Also posted, here through ErrorToast with this activity, so background code can call it.
   */
  public final void showErrorMessage(String error) {
    postToUiThread(new ErrorToast(this, error));
  }

  // ==================== Polling Fallback ====================

  public final void startResultPolling() {
    // The flag keeps a second chain of polls from starting. The first run comes 800 ms after the
    // call.
    if (this.pollingActive) return;
    this.pollingActive = true;
    Log.d("MainActivity", "\u25b6\ufe0f Starting install result polling");
    uiHandler.postDelayed(this.resultPollRunnable, 800);
  }

  /**
   * Refuses while an install is running or no file is pending, then checks permissions and opens
   * the details dialog for the pending file.
   */
  public final void startInstall() {
    if (!isUsable()) return;

    if (installing) {
      showMessage("در حال نصب است...");
      return;
    }

    if (pendingUri == null) {
      showMessage("لطفاً فایل را انتخاب کنید");
      return;
    }

    ensurePermissionsChecked();

    if (!permissionsGranted) {
      showMessage("لطفاً ابتدا مجوزها را تایید کنید");
      return;
    }

    showGameDetailsDialog(pendingUri);
  }

  public final void stopResultPolling() {
    // removeCallbacks drops any post of this runnable still in the queue. The flag is cleared even
    // when the runnable does not exist yet.
    if (this.resultPollRunnable != null) uiHandler.removeCallbacks(this.resultPollRunnable);
    this.pollingActive = false;
    Log.d("MainActivity", "\u23f9\ufe0f Stopped install result polling");
  }

  public final void cancelStepAnimation() {
    if (stepAnimator != null) {
      try {
        stepAnimator.cancel();
      } catch (Exception ignored) {
      }
      stepAnimator = null;
    }

    // Restores the progress bar to full opacity after the animation is stopped.
    if (progressBar != null) {
      progressBar.setAlpha(1f);
    }
  }

  /**
   * The selected tab gets the selected background and white text, and every other tab passed in
   * gets the unselected background and secondary text colour.
   */
  public final void setTabSelected(TextView selected, TextView... others) {
    selected.setBackgroundResource(R.drawable.tab_background_selected);
    selected.setTextColor(ContextCompat.getColor(this, R.color.white));

    for (TextView tab : others) {
      tab.setBackgroundResource(R.drawable.tab_background_unselected);
      tab.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
    }
  }

  // ==================== Permission Status ====================

  public final void refreshPermissionStatus() {
    // On API 30+ the storage flag and the all-files flag both come from isExternalStorageManager,
    // so they always agree. Below that, both come from WRITE_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      hasStoragePermission = Environment.isExternalStorageManager();
    } else {
      hasStoragePermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Below API 26 there is no per-app install permission to check, so it counts as granted.
      canInstallPackages = getPackageManager().canRequestPackageInstalls();
    } else {
      canInstallPackages = true;
    }

    // مدیریت فایل‌ها - دسترسی به فایل‌های دستگاه
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      hasAllFilesAccess = Environment.isExternalStorageManager();
    } else if (Build.VERSION.SDK_INT >= 30) {
      hasAllFilesAccess = Environment.isExternalStorageManager();
    } else {
      hasAllFilesAccess = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    // All three must hold. A single missing permission keeps permissionsGranted false.
    permissionsGranted = hasStoragePermission && canInstallPackages && hasAllFilesAccess;
  }

  /**
   * Refreshes the flags, then gives each row a green check and the approved label, or a blue
   * "needed" label with a grey tint. The drawable is the same in both states; only the tint and
   * text change.
   */
  public final void updatePermissionViews(TextView storageTitle, TextView installTitle, TextView filesTitle,
    ImageView storageIcon, ImageView installIcon, ImageView filesIcon) {
    refreshPermissionStatus();

    if (hasStoragePermission) {
      storageTitle.setText("✓ تایید شد");
      storageTitle.setTextColor(ContextCompat.getColor(this, R.color.success));
      storageIcon.setImageResource(R.drawable.upcheck);
      storageIcon.setColorFilter(ContextCompat.getColor(this, R.color.success));
    } else {
      storageTitle.setText("نیاز است");
      storageTitle.setTextColor(ContextCompat.getColor(this, R.color.blue));
      storageIcon.setImageResource(R.drawable.upcheck);
      storageIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_secondary));
    }

    if (canInstallPackages) {
      installTitle.setText("✓ تایید شد");
      installTitle.setTextColor(ContextCompat.getColor(this, R.color.success));
      installIcon.setImageResource(R.drawable.upcheck);
      installIcon.setColorFilter(ContextCompat.getColor(this, R.color.success));
    } else {
      installTitle.setText("نیاز است");
      installTitle.setTextColor(ContextCompat.getColor(this, R.color.blue));
      installIcon.setImageResource(R.drawable.upcheck);
      installIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_secondary));
    }

    if (hasAllFilesAccess) {
      filesTitle.setText("✓ تایید شد");
      filesTitle.setTextColor(ContextCompat.getColor(this, R.color.success));
      filesIcon.setImageResource(R.drawable.upcheck);
      filesIcon.setColorFilter(ContextCompat.getColor(this, R.color.success));
    } else {
      filesTitle.setText("نیاز است");
      filesTitle.setTextColor(ContextCompat.getColor(this, R.color.blue));
      filesIcon.setImageResource(R.drawable.upcheck);
      filesIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_secondary));
    }
  }

  public final void updateStepStatus(int step, int progress, int max) {
    // Only steps 1 to 5 exist. Other step numbers, and steps whose views were not found, are
    // ignored.
    if (step < 1 || step > 5) return;

    try {
      ImageView icon = stepIcons[step];
      TextView status = stepStatuses[step];

      if (icon == null || status == null) return;

      // Three bands: done when progress reaches max, in progress within 15 below max, otherwise
      // waiting. With max 100, progress 100 is done, 85 to 99 is in progress and 84 is waiting.
      // With max 10, any progress from -5 to 9 counts as in progress.
      if (progress >= max) {
        icon.setImageResource(R.drawable.ic_check_circle);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.success));
        status.setText("✓ انجام شد");
        status.setTextColor(ContextCompat.getColor(this, R.color.success));
      } else if (progress >= max - 15) {
        icon.setImageResource(R.drawable.ic_circle_outline);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.success));
        status.setText("در حال انجام...");
        status.setTextColor(ContextCompat.getColor(this, R.color.success));
      } else {
        icon.setImageResource(R.drawable.ic_circle_outline);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.text_secondary));
        status.setText("در انتظار");
        status.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error updating step " + step, e);
    }
  }

  // ==================== Activity Lifecycle ====================

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set fullscreen
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    );

    // Inflate layout and check that every required view is present
    View rootView = getLayoutInflater().inflate(R.layout.activity_main, null, false);
    // Checks the required views one by one in a fixed order. The first one missing is named in the
    // NullPointerException, so a broken layout fails at startup instead of later.
    int missingId = 0;
    BottomNavigationView bottomNavView = null;
    TextView betaView = null;
    RecyclerView recyclerView = null;
    if ((CardView) ViewBindings.findChildViewById(rootView, R.id.cardInstall) == null) {
      missingId = R.id.cardInstall;
    } else if ((CardView) ViewBindings.findChildViewById(rootView, R.id.cardGame) == null) {
      missingId = R.id.cardGame;
    } else if ((CardView) ViewBindings.findChildViewById(rootView, R.id.cardNms) == null) {
      missingId = R.id.cardNms;
    } else if ((CardView) ViewBindings.findChildViewById(rootView, R.id.cardSettings) == null) {
      missingId = R.id.cardSettings;
    } else if ((bottomNavView = (BottomNavigationView) ViewBindings.findChildViewById(rootView, R.id.bottomNav)) == null) {
      missingId = R.id.bottomNav;
    } else if ((betaView = (TextView) ViewBindings.findChildViewById(rootView, R.id.betaText)) == null) {
      missingId = R.id.betaText;
    } else if ((CardView) ViewBindings.findChildViewById(rootView, R.id.cardTip) == null) {
      missingId = R.id.cardTip;
    } else if ((CardView) ViewBindings.findChildViewById(rootView, R.id.cardServer) == null) {
      missingId = R.id.cardServer;
    } else if ((recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.installedRecycler)) == null) {
      missingId = R.id.installedRecycler;
    }
    if (missingId != 0) {
      String resourceName = rootView.getResources().getResourceName(missingId);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
    // The root of activity_main must be a LinearLayout, or this cast throws.
    LinearLayout rootLayout = (LinearLayout) rootView;
    layoutBinding = new XapkExtractor(rootLayout, bottomNavView, betaView, recyclerView);
    setContentView(rootLayout);

    // Setup BottomNavigationView
    BottomNavigationView bottomNav = (BottomNavigationView) layoutBinding.primary;

    int selectedColor = ContextCompat.getColor(this, R.color.success);
    int unselectedColor = ContextCompat.getColor(this, R.color.text_secondary);

    // The checked state comes first because the empty state set matches every state. If it came
    // first, the selected colour would never be used.
    ColorStateList colorStateList = new ColorStateList(
      new int[][]{
        new int[]{android.R.attr.state_checked},
        new int[]{}
      },
      new int[]{
        selectedColor,
        unselectedColor
      }
    );

    bottomNav.setItemIconTintList(colorStateList);
    bottomNav.setItemTextColor(colorStateList);

    // Load custom font
    Typeface vazirmatn = ResourcesCompat.getFont(this, R.font.vazirmatn);

    // Set font for each menu item
    ViewGroup menuView = (ViewGroup) bottomNav.getChildAt(0);
    for (int i = 0; i < menuView.getChildCount(); i++) {
      View item = menuView.getChildAt(i);
      if (item instanceof ViewGroup) {
        ViewGroup itemGroup = (ViewGroup) item;
        for (int j = 0; j < itemGroup.getChildCount(); j++) {
          View child = itemGroup.getChildAt(j);
          if (child instanceof TextView) {
            TextView textView = (TextView) child;
            textView.setTypeface(vazirmatn);
            textView.setTextSize(12);
          }
        }
      }
    }

    // Handle navigation item selection
    bottomNav.setOnItemSelectedListener(new NavigationItemListener(this, bottomNav, 1));

    // Set default selection
    bottomNav.setSelectedItemId(R.id.nav_tools);

    RecyclerView installedAppsRecycler = (RecyclerView) layoutBinding.tertiary;
    // The same list instance goes to the helper (as tertiary) and to the adapter, and the helper
    // keeps the activity as primary and the adapter as secondary. It is only stored in
    // installHelper after the first loadInstalledApps call.
    XapkExtractor appsHelper = new XapkExtractor(6);
    appsHelper.primary = this;
    ArrayList installedApps = new ArrayList<>();
    appsHelper.tertiary = installedApps;
    installedAppsRecycler.setLayoutManager(new LinearLayoutManager(this));
    InstalledAppsAdapter appsAdapter = new InstalledAppsAdapter(appsHelper, installedApps, 1);
    appsHelper.secondary = appsAdapter;
    installedAppsRecycler.setAdapter(appsAdapter);
    appsHelper.loadInstalledApps();
    installHelper = appsHelper;

    installer = new ApkInstaller(this);
    // The installer reports back through this activity's PermissionRetry implementation.
    installer.listener = this;

    // Initialize activity result launchers
    storagePermissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      new MainResultCallback(this, 0)
    );

    filePickerLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new MainResultCallback(this, 1)
    );

    settingsLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new MainResultCallback(this, 2)
    );

    installPermissionLauncher = registerForActivityResult(
      new ActivityResultContracts.OpenDocument(),
      new MainResultCallback(this, 3)
    );

    // Setup click listeners for each card
    View cardServer = findViewById(R.id.cardServer);
    if (cardServer != null) {
      cardServer.setOnClickListener(new MainClickListener(this, 1));
    }

    View cardTip = findViewById(R.id.cardTip);
    if (cardTip != null) {
      cardTip.setOnClickListener(new MainClickListener(this, 2));
    }

    // The receiver and the poll runnable are only created here. onResume registers the receiver,
    // and polling starts when needed.
    installReceiver = new StatusReceiver(0, this);
    resultPollRunnable = new ScheduledTask(7, this);

    // Permissions are checked only after the launchers are registered, since the permission flow
    // may need them.
    ensurePermissionsChecked();
    TextView beta = (TextView) layoutBinding.secondary;
    beta.setOnClickListener(new MainClickListener(this, 8));

    findViewById(R.id.cardGame).setOnClickListener(new MainClickListener(this, 10));

    findViewById(R.id.cardNms).setOnClickListener(new MainClickListener(this, 11));

    findViewById(R.id.cardSettings).setOnClickListener(new MainClickListener(this, 12));

    findViewById(R.id.cardInstall).setOnClickListener(new MainClickListener(this, 13));
    // The launching intent is handled last, once every field it may use has been set up.
    handleIncomingIntent(getIntent());
  }

  @Override
  public final void onDestroy() {
    // isUsable returns false from here on, so posted tasks and background results that check it
    // stop touching the UI.
    this.activityActive = false;
    this.waitingForSystemDialog = false;
    this.handlingInstallResult = false;
    this.installCompleted = false;
    this.currentStep = -1;

    stopResultPolling();
    cancelStepAnimation();

    // Tells a running file scan to stop by setting its cancelled flag.
    if (fileScanner != null) {
      try {
        fileScanner.cancelled = true;
        Log.d("FileScanner", "Scan cancelled by user");
      } catch (Exception e) {
        Log.e("MainActivity", "Error cancelling scanner", e);
      }
      fileScanner = null;
    }

    try {
      if (searchingDialog != null && searchingDialog.isShowing()) {
        searchingDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error dismissing searching dialog", e);
    }
    searchingDialog = null;

    try {
      if (foundGamesDialog != null && foundGamesDialog.isShowing()) {
        foundGamesDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error dismissing found games dialog", e);
    }
    foundGamesDialog = null;

    try {
      if (installErrorDialog != null && installErrorDialog.isShowing()) {
        installErrorDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error dismissing install error dialog", e);
    }
    installErrorDialog = null;

    try {
      if (permissionDialog != null && permissionDialog.isShowing()) {
        permissionDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error dismissing permission dialog", e);
    }
    permissionDialog = null;

    try {
      if (gameDetailsDialog != null && gameDetailsDialog.isShowing()) {
        gameDetailsDialog.dismiss();
      }
    } catch (Exception e) {
      Log.e("MainActivity", "Error dismissing game details dialog", e);
    }
    gameDetailsDialog = null;

    // Tears down the progress dialog and its views last among the dialogs. It stops polling and
    // the step animation again, which does no harm.
    resetInstallUi();

    // Unregisters only if onResume registered the receiver. receiverRegistered ends up false
    // however the attempt goes.
    if (this.receiverRegistered) {
      if (this.installReceiver != null) {
        try {
          unregisterReceiver(this.installReceiver);
          Log.d("MainActivity", "Install receiver unregistered");
        } catch (IllegalArgumentException e) {
          Log.w("MainActivity", "Receiver not registered: " + e.getMessage());
        } catch (Exception e) {
          Log.e("MainActivity", "Error unregistering receiver", e);
        } finally {
          this.receiverRegistered = false;
        }
      }
      this.receiverRegistered = false;
    }

    // Abandons any open install session, deletes the installer's work directory and resets it.
    // Errors are logged so super.onDestroy still runs.
    if (installer != null) {
      try {
        installer.abandonSession();
        if (installer.workDir != null && installer.workDir.exists()) {
          ApkInstaller.deleteRecursively(installer.workDir);
        }
        installer.reset();
      } catch (Exception e) {
        Log.e("MainActivity", "Error cleaning installer", e);
      }
    }

    super.onDestroy();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Marks the activity active before the usability check, so a resumed activity is treated as
    // usable again.
    this.activityActive = true;
    if (!isUsable()) return;

    Log.d("MainActivity", "onResume - isWaitingForSystemDialog=" + waitingForSystemDialog + ", isPollingActive=" + pollingActive);

    // Flags are refreshed on every resume, so a permission granted in system settings takes
    // effect, and a missing one brings back the dialog unless one is already pending.
    refreshPermissionStatus();

    if (!permissionsGranted && !permissionDialogShown) {
      requestStoragePermissions();
    }

    if (installHelper != null) {
      installHelper.loadInstalledApps();
    }

    // Registers the receiver for the INSTALL_COMPLETE action once. onDestroy reverses it.
    if (!receiverRegistered && installReceiver != null) {
      try {
        IntentFilter filter = new IntentFilter("zx.coders.mginstaller.INSTALL_COMPLETE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          StatusReceiver receiver = installReceiver;
          int sdkInt = Build.VERSION.SDK_INT;
          // Flag 4 registers the receiver as not exported
          if (sdkInt >= 33) {
            // The value 4 matches Context.RECEIVER_NOT_EXPORTED, so only this app can deliver to
            // the receiver on API 33+.
            ReceiverRegistrar33.register(this, receiver, filter, null, null, 4);
          } else if (sdkInt >= 26) {
            ReceiverRegistrar26.register(this, receiver, filter, null, null, 4);
          } else {
            registerReceiver(receiver, filter, ReceiverPermission.name(this), null);
          }
        } else {
          registerReceiver(installReceiver, filter);
        }
        receiverRegistered = true;
        Log.d("MainActivity", "Install receiver registered");
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException is treated as already registered. Any other failure leaves
        // the flag false, so the next resume tries again.
        receiverRegistered = true;
      } catch (Exception e) {
        Log.e("MainActivity", "Error registering receiver", e);
        receiverRegistered = false;
      }
    }

    // Returning from the system install dialog restarts polling if it had stopped, so a result
    // saved in the meantime is still picked up.
    if (waitingForSystemDialog && !pollingActive) {
      Log.d("MainActivity", "\u25b6\ufe0f Resuming polling in onResume");
      startResultPolling();
    }

    // Only when idle (no install running, not waiting and no completed install) does it post one
    // task at once and another 500 ms later.
    if (!installing && !waitingForSystemDialog && !installCompleted) {
      uiHandler.post(new MainTaskRunnable(this, 7));

      uiHandler.postDelayed(new MainTaskRunnable(this, 13), 500);
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the one that started the
    // activity.
    setIntent(intent);
    handleIncomingIntent(intent);
  }
}
