/*
 * Installs either a single APK or a zip bundle of APKs, with optional expansion files, from a
 * content Uri through the platform PackageInstaller session API. Both entry points copy the Uri
 * into a timestamped cache directory and record it in workDir. They then check the package against
 * the device: Android version and ABI for a single APK, split choice for a bundle, signing unless
 * forceInstall is set, and free space in both cases. Finally they pass a list of ApkAnalysis to
 * installApks, which streams every file into one session and commits it. Progress and errors reach
 * the listener through UI-thread posts, with copy at 3–15%, extraction and analysis at 18–50%, OBB
 * copying at 55–65% and session writing at 70–100%. The public fields are shared state between the
 * installing call and whoever sets cancelled, which every long loop polls; reset clears the
 * per-install fields afterwards.
 */
package app.apk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import check.CheckResult;
import compat.SessionParamsCompat;
import app.install.FailureRunnable;
import app.install.MainTaskRunnable;
import storage.StorageChecker;
import app.install.ProgressUpdater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.Receivers.InstallResultReceiver;

public final class ApkInstaller {
   /**
    * Receives progress, error and task posts. Every use casts it to MainActivity, so in practice
    * it must be that activity or null; null silences all UI output.
    */
   public PermissionRetry listener;
   /**
    * Temporary directory of the current install (extract_* or apk_* under the cache dir), deleted
    * by reset.
    */
   public File workDir = null;
   public String appName = "";
   public String packageName = "";
   public boolean hasExpansions = false;
   /**
    * Polled by the copy loop, the analysis loop and the session-writing loop; once true,
    * updateProgress stops posting. The zip extraction loop polls archiveExtractor.cancelled
    * instead.
    */
   public boolean cancelled = false;
   /**
    * When true, skips the signature check for bundles, and the minSdk, ABI and signature checks
    * for single APKs; the storage check still runs.
    */
   public boolean forceInstall = false;
   public JSONArray expansions = null;
   /**
    * Id of the session being written, or -1 when none is open; abandonSession and every failure or
    * cancel path put it back to -1.
    */
   public int sessionId = -1;
   public final Context context;
   public final PackageChecker apkAnalyzer;
   public final DeviceCompat deviceCompat;
   public final SplitSelector splitSelector;
   public final ArchiveExtractor archiveExtractor;
   public final StorageChecker storageChecker;
   public final PackageChecker signatureChecker;
   public final ObbManager obbManager;

   public ApkInstaller(Context context) {
      // Only the application context is kept, so the installer does not hold on to whatever
      // activity created it.
      this.context = context.getApplicationContext();
      this.apkAnalyzer = new PackageChecker(context, 0);
      this.deviceCompat = new DeviceCompat(context);
      this.splitSelector = new SplitSelector(this.deviceCompat);
      ArchiveExtractor extractor = new ArchiveExtractor();
      // The extractor's cancel flag and byte counter start cleared; installXapk clears them again
      // before each extraction.
      extractor.cancelled = false;
      extractor.extractedBytes = 0L;
      this.archiveExtractor = extractor;
      this.storageChecker = new StorageChecker(21);
      this.signatureChecker = new PackageChecker(context, 1);
      this.obbManager = new ObbManager(context);
   }

   /**
    * Depth-first delete: children go first, because File.delete fails on a non-empty directory.
    * Null or missing input is a no-op, and delete results are not checked.
    */
   public static void deleteRecursively(File file) {
      if(file != null && file.exists()) {
         if(file.isDirectory()) {
            File[] children = file.listFiles();
            if(children != null) {
               for(File child : children) {
                  deleteRecursively(child);
               }
            }
         }
         file.delete();
      }
   }

   /**
    * Appends every *.apk file (case-insensitive) found under dir, recursing into subdirectories
    * except ones named meta-inf, res, assets, lib or manifest. This keeps the walk out of the
    * internals of an unpacked APK. The order follows listFiles and is not sorted.
    */
   public static void findApkFiles(File dir, ArrayList<File> apkFiles) {
      if(!dir.exists()) {
         return;
      }
      File[] children = dir.listFiles();
      if(children == null) {
         return;
      }
      for(File child : children) {
         if(child.isFile()) {
            if(child.getName().toLowerCase().endsWith(".apk")) {
               apkFiles.add(child);
            }
         } else if(child.isDirectory()) {
            String dirName = child.getName().toLowerCase();
            if(!dirName.equals("meta-inf") && !dirName.equals("res") && !dirName.equals("assets") && !dirName.equals("lib")
                    && !dirName.equals("manifest")) {
               findApkFiles(child, apkFiles);
            }
         }
      }
   }

   /**
    * Looks in dir for the exact name manifest.json first, then for a case-insensitive match among
    * its files, then recurses into each subdirectory in turn. It returns the first hit, or null
    * when none exists or dir cannot be listed.
    */
   public static File findManifest(File dir) {
      File direct = new File(dir, "manifest.json");
      if(direct.exists()) {
         return direct;
      }
      File[] children = dir.listFiles();
      if(children != null) {
         for(File child : children) {
            if(child.isFile() && child.getName().equalsIgnoreCase("manifest.json")) {
               return child;
            }
         }
         for(File child : children) {
            if(child.isDirectory()) {
               File found = findManifest(child);
               if(found != null) {
                  return found;
               }
            }
         }
      }
      return null;
   }

   /**
    * Maps an install exception to three localized user lines by the first matching substring of
    * its message, checked in the order INSUFFICIENT_STORAGE, INCOMPATIBLE, CONFLICT, INVALID,
    * BLOCKED, SIGNATURE. A message containing both INCOMPATIBLE and SIGNATURE therefore gets the
    * compatibility text.
    */
   public static ArrayList<String> describeInstallError(Exception error) {
      ArrayList<String> lines = new ArrayList<>();
      String message = error.getMessage();
      if(message == null) {
         // A null message falls through to the generic branch below, with this fixed text as its
         // first line.
         message = "خطای ناشناخته در فرآیند نصب";
      } else if(message.contains("INSUFFICIENT_STORAGE")) {
         lines.add("فضای ذخیره\u200cسازی کافی نیست");
         lines.add("فضای خالی بیشتری آزاد کنید");
         lines.add("سپس دوباره تلاش کنید");
         return lines;
      } else if(message.contains("INCOMPATIBLE")) {
         lines.add("برنامه با دستگاه سازگار نیست");
         lines.add("معماری پردازنده یا نسخه اندروید پشتیبانی نمی\u200cشود");
         lines.add("نسخه مناسب دستگاه خود را دانلود کنید");
         return lines;
      } else if(message.contains("CONFLICT")) {
         lines.add("نسخه جدیدتری نصب است");
         lines.add("ابتدا نسخه قبلی را حذف کنید");
         lines.add("یا از دکمه نصب اجباری استفاده کنید");
         return lines;
      } else if(message.contains("INVALID")) {
         lines.add("فایل نصب نامعتبر است");
         lines.add("ممکن است فایل خراب یا ناقص باشد");
         lines.add("فایل را دوباره دانلود کنید");
         return lines;
      } else if(message.contains("BLOCKED")) {
         lines.add("نصب مسدود شده است");
         lines.add("مجوز نصب از منابع ناشناخته را فعال کنید");
         lines.add("تنظیمات امنیتی دستگاه را بررسی کنید");
         return lines;
      } else if(message.contains("SIGNATURE")) {
         lines.add("امضا متفاوت است");
         lines.add("نسخه نصب شده امضای متفاوتی دارد");
         lines.add("ابتدا نسخه قبلی را حذف کنید");
         return lines;
      }

      // No keyword matched: the raw message is shown first, followed by two generic hints.
      lines.add(message);
      lines.add("ممکن است فایل خراب یا ناقص باشد");
      lines.add("دوباره تلاش کنید یا فایل را دوباره دانلود کنید");
      return lines;
   }

   /**
    * Builds the entry name inside the install session. A split name wins ("config.xx" →
    * "config.xx.apk"). Otherwise a non-base APK after index 0 keeps its file name with .apk
    * ensured, and everything else becomes "base.apk".
    */
   public static String getSessionEntryName(ApkAnalysis apk, int index) {
      String name = apk.splitName;
      if(name != null && !name.isEmpty()) {
         name = apk.splitName + ".apk";
      } else if(index != 0 && !apk.isBase) {
         name = apk.file.getName();
         if(!name.endsWith(".apk")) {
            name = name + ".apk";
         }
      } else {
         name = "base.apk";
      }

      // Any character outside letters, digits, dot, underscore and hyphen becomes "_", e.g. "my
      // app.apk" → "my_app.apk".
      return name.replaceAll("[^a-zA-Z0-9._-]", "_");
   }

   /**
    * Drops only null values; empty strings are kept, so an empty detail still takes a line.
    */
   public static ArrayList<String> collectNonNull(String... values) {
      ArrayList<String> result = new ArrayList<>();
      for(String value : values) {
         if(value != null) {
            result.add(value);
         }
      }
      return result;
   }

   /**
    * Returns the file as UTF-8 text, or null after logging if reading fails in any way; callers
    * treat null as no content.
    */
   public static String readFileToString(File file) {
      try {
         if(Build.VERSION.SDK_INT >= 26) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
         }
         try (FileInputStream stream = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            stream.read(bytes);
            return new String(bytes, "UTF-8");
         }
      } catch (Exception e) {
         Log.e("Installer", "Error reading file", e);
         return null;
      }
   }

   /**
    * Safe to call repeatedly: with no session (-1) it does nothing. The id is cleared even when
    * abandonSession throws.
    */
   public final void abandonSession() {
      if(sessionId != -1) {
         try {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            Log.d("Installer", "Session abandoned: " + sessionId);
         } catch (Exception e) {
            Log.w("Installer", "Could not abandon session: " + e.getMessage());
         }
         sessionId = -1;
      }
   }

   /**
    * Streams the Uri into out in 128 KiB chunks, mapping progress onto 3–15%. Cancelling throws,
    * which ends the caller's install.
    */
   public final void copyUriToFile(Uri uri, File out) throws Exception {
      long totalSize;
      try {
         // The total size comes from the asset descriptor only to drive progress. Any failure, or
         // a null descriptor, leaves it at 0, and the copy then runs without progress updates.
         AssetFileDescriptor afd =
                 context.getContentResolver().openAssetFileDescriptor(uri, "r");
         if (afd != null) {
            totalSize = afd.getLength();
            afd.close();
         } else {
            totalSize = 0L;
         }
      } catch (Exception e) {
         Log.e("Installer", "Error getting file size", e);
         totalSize = 0L;
      }

      try (InputStream in = context.getContentResolver().openInputStream(uri);
           OutputStream fos = new FileOutputStream(out)) {

         // openInputStream can return null for some providers; that case becomes an exception
         // instead of an NPE inside the loop.
         if (in == null) throw new Exception("امکان باز کردن فایل وجود ندارد");

         byte[] buf = new byte[131072];
         int len;
         long current = 0;
         int lastPct = -1;
         while ((len = in.read(buf)) > 0) {
            // Checked after each read and before its write, so the partial output file stays on
            // disk for reset to remove.
            if (cancelled) throw new Exception("لغو شد");
            fos.write(buf, 0, len);
            current += len;
            if (totalSize > 0) {
               // Maps bytes copied onto 3–15%. For a 100 MB file, 50 MB gives 3 + 12·50/100 = 9.
               // lastPct keeps it to at most one post per whole percent.
               int pct = 3 + (int) (12 * current / totalSize);
               if (pct != lastPct) {
                  updateProgress(Math.min(pct, 15), "کپی فایل", "کپی " + StorageChecker.formatSize(current) + " / " + StorageChecker.formatSize(totalSize));
                  lastPct = pct;
               }
            }
         }
         fos.flush();
      }
   }

   /**
    * Finds a display name: the path's last name for file: Uris, otherwise the provider's
    * _display_name column. Failing both, it uses the last path segment cut after its last '/',
    * since a decoded segment can still contain slashes. Returns null for a null Uri or when
    * nothing is found.
    */
   public final String queryFileName(Uri uri) {
      String name = null;
      if(uri == null) {
         return null;
      }
      if("file".equals(uri.getScheme())) {
         return new File(uri.getPath()).getName();
      }
      try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
         if(cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("_display_name");
            if(columnIndex != -1) {
               name = cursor.getString(columnIndex);
            }
         }
      } catch (Exception e) {
         Log.e("Installer", "Error getting file name", e);
      }

      if(name == null || name.isEmpty()) {
         String lastSegment = uri.getLastPathSegment();
         if(lastSegment != null) {
            int slash = lastSegment.lastIndexOf('/');
            if(slash != -1) {
               lastSegment = lastSegment.substring(slash + 1);
            }
            name = lastSegment;
         }
      }
      return name;
   }

   /**
    * Writes every given APK into one full-install session and commits it, with the result
    * delivered to InstallResultReceiver. Cancellation abandons the session and shows a cancel
    * message. Any exception abandons it and shows describeInstallError lines. The list order
    * decides entry names through getSessionEntryName.
    */
   public final void installApks(ArrayList<ApkAnalysis> apks) {
      Context appContext = context;
      PackageInstaller.Session session = null;
      try {
         PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();

         try {
            // Clears install results stored under this preferences name before a new session
            // starts; a failure here is ignored.
            appContext.getSharedPreferences("install_result_prefs", Context.MODE_PRIVATE).edit().clear().apply();
         } catch (Exception ignored) {
         }

         PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

         // The summed file sizes are passed to setSize as a hint for the system's space planning.
         long totalSize = 0L;
         for(ApkAnalysis apk : apks) {
            totalSize += apk.file.length();
         }

         if(Build.VERSION.SDK_INT >= 26) {
            params.setSize(totalSize);
         }

         if(Build.VERSION.SDK_INT >= 31) {
            try {
               // Extra session options for API 31+; a failure to apply them is ignored and the
               // install goes on without them.
               SessionParamsCompat.configure(params);
            } catch (Exception ignored) {
            }
         }

         sessionId = installer.createSession(params);
         session = installer.openSession(sessionId);
         Log.d("Installer", "Session created: " + sessionId);
         int count = apks.size();

         // index is incremented mid-body so that the progress text shows a 1-based position while
         // the percent uses the 0-based one.
         for(int index = 0; index < count; ) {
            if(cancelled) {
               session.abandon();
               sessionId = -1;
               showError("نصب لغو شد", collectNonNull("نصب توسط کاربر لغو شد", "می\u200cتوانید دوباره تلاش کنید", "هیچ تغییری در دستگاه اعمال نشد"));
               return;
            }

            ApkAnalysis apk = apks.get(index);
            String entryName = getSessionEntryName(apk, index);
            // Writing spans 70–92%. With 3 APKs the starts are 70, 70 + 22/3 = 77 and 70 + 44/3 =
            // 84. The max guards against a zero count.
            int progress = 70 + index * 22 / Math.max(count, 1);
            ++index;
            updateProgress(progress, "نصب APK", "نصب " + index + "/" + count + ": " + apk.file.getName());

            try (InputStream input = new FileInputStream(apk.file);
                 OutputStream output = session.openWrite(entryName, 0L, apk.file.length())) {
               byte[] buffer = new byte[131072];

               while(true) {
                  int read = input.read(buffer);
                  if(read <= 0) {
                     // Flushes the entry to disk before its stream is closed; the session needs
                     // the data persisted before commit.
                     session.fsync(output);
                     break;
                  }

                  if(cancelled) {
                     session.abandon();
                     sessionId = -1;
                     showError("نصب لغو شد", collectNonNull("نصب توسط کاربر لغو شد", "می\u200cتوانید دوباره تلاش کنید", "هیچ تغییری در دستگاه اعمال نشد"));
                     return;
                  }

                  output.write(buffer, 0, read);
               }
            }
         }

         // A cancel that arrives after the last chunk is still caught here, before anything is
         // committed.
         if(cancelled) {
            session.abandon();
            sessionId = -1;
            showError("نصب لغو شد", collectNonNull("نصب توسط کاربر لغو شد", "می\u200cتوانید دوباره تلاش کنید", "هیچ تغییری در دستگاه اعمال نشد"));
            return;
         }

         updateProgress(95, "تکمیل نصب", "در حال اتمام...");
         Intent intent = new Intent(appContext, InstallResultReceiver.class);
         intent.setPackage(appContext.getPackageName());
         // On API 31+ a PendingIntent must state its mutability, and the installer needs a mutable
         // one to add its status extras. Using sessionId as the request code gives each session
         // its own PendingIntent.
         int flags = Build.VERSION.SDK_INT >= 31
               ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
         PendingIntent broadcast = PendingIntent.getBroadcast(appContext, sessionId, intent, flags);
         PermissionRetry current = this.listener;
         if(current != null) {
            MainActivity activity = (MainActivity) current;
            // UI task 18 is posted before the commit; task 7 and task 17 follow once the commit
            // has been handed over.
            activity.postToUiThread(new MainTaskRunnable(activity, 18));
         }

         try {
            // A half-second pause between that UI post and the commit; an interrupt just shortens
            // it.
            Thread.sleep(500L);
         } catch (InterruptedException ignored) {
         }

         Log.d("Installer", "Committing session " + sessionId);
         session.commit(broadcast.getIntentSender());
         // the committed session is closed here and never abandoned from here on
         session.close();
         // Nulling the reference keeps the catch block from abandoning this session and the
         // finally block from closing it a second time.
         session = null;

         updateProgress(100, "تکمیل نصب", "در حال باز کردن پنجره نصب...");
         PermissionRetry after = this.listener;
         if(after != null) {
            MainActivity activity = (MainActivity) after;
            activity.postToUiThread(new MainTaskRunnable(activity, 7));
            MainActivity target = (MainActivity) this.listener;
            target.postToUiThread(new MainTaskRunnable(target, 17));
         }
      } catch (Exception e) {
         Log.e("Installer", "Install error", e);
         // A session opened but not committed is abandoned, so its staged files do not stay
         // behind.
         if(session != null) {
            try {
               session.abandon();
            } catch (Exception ignored) {
            }
         }

         sessionId = -1;
         showError("خطا در نصب", describeInstallError(e));
      } finally {
         if(session != null) {
            try {
               session.close();
            } catch (Exception ignored) {
            }
         }
      }
   }

   /**
    * Unpacks a zip bundle into a cache directory and reads its manifest.json for name, package and
    * expansions. It analyses every APK found, lets splitSelector pick the set for this device,
    * then checks signing and space. Any OBB expansion files are copied before installApks runs.
    * Copy errors propagate as exceptions; other failures are reported through showError, and
    * cancel paths return silently.
    */
   public final void installXapk(Uri uri) throws Exception {
      File outputDir = new File(context.getCacheDir(), "extract_" + System.currentTimeMillis());
      outputDir.mkdirs();
      workDir = outputDir;
      File archive = new File(outputDir, "archive.zip");
      updateProgress(3, "کپی فایل", "در حال کپی فایل...");
      copyUriToFile(uri, archive);
      if (cancelled) return;

      updateProgress(18, "استخراج", "در حال استخراج...");
      String[] extractError = new String[]{null};
      ArchiveExtractor extractor = this.archiveExtractor;
      // The reporter receives the one-slot array; after extraction, a non-null extractError[0] is
      // what marks the extraction as failed.
      ObbProgressReporter reporter = new ObbProgressReporter(this, extractError);
      extractor.cancelled = false;
      extractor.extractedBytes = 0L;
      if (!outputDir.exists()) {
         outputDir.mkdirs();
      }

      if (!archive.exists()) {
         reporter.setMessage("فایل archive وجود ندارد");
      } else {
         // Used as the progress total only when the entries declare no uncompressed sizes.
         long totalSize = archive.length();
         Log.d("ArchiveExtractor", "Extracting archive: " + archive.getAbsolutePath() + " (" + totalSize + " bytes)");
         ZipFile zipFile = null;
         try {
            zipFile = new ZipFile(archive);

            // progress is based on the uncompressed size when it is known
            Enumeration<? extends ZipEntry> sizeEntries = zipFile.entries();
            long uncompressed = 0L;
            while (sizeEntries.hasMoreElements()) {
               ZipEntry entry = sizeEntries.nextElement();
               if (!entry.isDirectory()) {
                  long size = entry.getSize();
                  // Entries with unknown size (-1) are left out of the total, so progress can run
                  // ahead when sizes are missing.
                  if (size > 0L) {
                     uncompressed += size;
                  }
               }
            }
            if (uncompressed > 0L) {
               totalSize = uncompressed;
            }

            Log.d("ArchiveExtractor", "Total uncompressed size: " + totalSize + " bytes");
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[131072];

            // Every failure inside the loop uses break extraction, which skips the completion log;
            // the outcome is read from extractError afterwards.
            extraction:
            {
               while (entries.hasMoreElements()) {
                  if (extractor.cancelled) {
                     reporter.setMessage("استخراج لغو شد");
                     break extraction;
                  }

                  ZipEntry entry = entries.nextElement();
                  String name = entry.getName();
                  // Entries for which resolveEntry returns null are skipped with a warning instead
                  // of being written.
                  File destFile = ArchiveExtractor.resolveEntry(outputDir, name);
                  if (destFile == null) {
                     Log.w("ArchiveExtractor", "Skipping unsafe entry: " + name);
                     continue;
                  }

                  if (entry.isDirectory()) {
                     destFile.mkdirs();
                     continue;
                  }

                  File parent = destFile.getParentFile();
                  if (parent != null && !parent.exists()) {
                     parent.mkdirs();
                  }

                  // stop once more than 10 GB has been extracted
                  if (extractor.extractedBytes > 10737418240L) {
                     reporter.setMessage("حجم استخراج بیش از حد مجاز است");
                     break extraction;
                  }

                  InputStream inputStream = null;
                  OutputStream bufferedFile = null;
                  boolean entryCancelled = false;
                  try {
                     inputStream = zipFile.getInputStream(entry);
                     bufferedFile = new BufferedOutputStream(new FileOutputStream(destFile), 131072);
                     while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                           bufferedFile.flush();
                           break;
                        }

                        // Cancelling mid-entry closes and deletes the half-written file, then ends
                        // the whole extraction.
                        if (extractor.cancelled) {
                           try {
                              bufferedFile.close();
                           } catch (Exception ignored) {
                           }
                           entryCancelled = true;
                           break;
                        }

                        bufferedFile.write(buffer, 0, read);
                        extractor.extractedBytes += read;
                     }

                     if (entryCancelled) {
                        destFile.delete();
                        reporter.setMessage("استخراج لغو شد");
                     }
                  } finally {
                     if (inputStream != null) {
                        try {
                           inputStream.close();
                        } catch (Exception ignored) {
                        }
                     }
                     if (bufferedFile != null) {
                        try {
                           bufferedFile.close();
                        } catch (Exception ignored) {
                        }
                     }
                  }

                  if (entryCancelled) {
                     break extraction;
                  }

                  long extractedLength = destFile.length();
                  long expectedSize = entry.getSize();
                  Log.d("ArchiveExtractor", "Extracted: " + name + " (" + extractedLength + "/" + expectedSize + " bytes)");
                  // A declared size that differs from the bytes on disk counts as a truncated
                  // entry; it is deleted and extraction stops.
                  if (expectedSize > 0L && extractedLength != expectedSize) {
                     Log.e("ArchiveExtractor", "\u26a0\ufe0f Size mismatch for " + name + ": got " + extractedLength + ", expected " + expectedSize);
                     destFile.delete();
                     reporter.setMessage("فایل " + name + " ناقص استخراج شد");
                     break extraction;
                  }

                  // A zero-length file also stops extraction, even when the entry declared size 0.
                  if (extractedLength == 0L) {
                     Log.e("ArchiveExtractor", "\u26a0\ufe0f Empty file extracted: " + name);
                     destFile.delete();
                     reporter.setMessage("فایل " + name + " خالی استخراج شد");
                     break extraction;
                  }

                  reporter.reportExtractProgress(extractor.extractedBytes, totalSize);
               }

               Log.d("ArchiveExtractor", "\u2705 Extraction complete: " + extractor.extractedBytes + " bytes");
            }
         } catch (Exception e) {
            Log.e("ArchiveExtractor", "Error extracting archive", e);
            reporter.setMessage("خطا در استخراج: " + e.getMessage());
         } finally {
            if (zipFile != null) {
               try {
                  zipFile.close();
               } catch (Exception ignored) {
               }
            }
         }
      }

      // The copied archive is deleted whether extraction succeeded or not; the extracted files
      // remain until reset.
      archive.delete();
      String error = extractError[0];
      if (error != null) {
         showError("خطا در استخراج", collectNonNull(error, "ممکن است فایل XAPK خراب باشد", "فایل را دوباره دانلود کنید"));
         return;
      }

      if (cancelled) return;

      updateProgress(30, "تحلیل", "در حال تحلیل فایل\u200cها...");
      File manifestFile = findManifest(outputDir);
      if (manifestFile != null && manifestFile.exists()) {
         try {
            String json = readFileToString(manifestFile);
            if (json != null) {
               JSONObject manifest = new JSONObject(json);
               // Name precedence: "name", then the locales_name "en" and "fa" values, then
               // whichever locale key comes first. Package precedence: "package_name", then
               // "package". Empty values leave the earlier fields unchanged.
               String name = manifest.optString("name", "");
               if (name.isEmpty()) {
                  JSONObject loc = manifest.optJSONObject("locales_name");
                  if (loc != null) {
                     name = loc.optString("en", "");
                     if (name.isEmpty()) name = loc.optString("fa", "");
                     if (name.isEmpty()) {
                        Iterator<String> it = loc.keys();
                        if (it.hasNext()) name = loc.optString(it.next(), "");
                     }
                  }
               }
               if (!name.isEmpty()) appName = name;
               String pkg = manifest.optString("package_name", "");
               if (pkg.isEmpty()) pkg = manifest.optString("package", "");
               if (!pkg.isEmpty()) packageName = pkg;
               JSONArray exps = manifest.optJSONArray("expansions");
               if (exps != null && exps.length() > 0) {
                  hasExpansions = true;
                  expansions = exps;
                  Log.d("Installer", "Found " + exps.length() + " expansion files");
               }
            }
         } catch (Exception e) {
            // A missing or malformed manifest is not fatal; names and packages then come from
            // split selection.
            Log.e("Installer", "Error parsing manifest", e);
         }
      }

      ArrayList<File> apkFiles = new ArrayList<>();
      findApkFiles(outputDir, apkFiles);
      Log.d("Installer", "Found " + apkFiles.size() + " APK files");

      if (apkFiles.isEmpty()) {
         showError("APK پیدا نشد", collectNonNull(
                 "هیچ فایل APK در archive یافت نشد",
                 "ممکن است فایل XAPK ناقص باشد",
                 "فایل را دوباره دانلود کنید"));
         return;
      }

      updateProgress(35, "تحلیل APK", "در حال تحلیل " + apkFiles.size() + " فایل...");
      ArrayList<ApkAnalysis> analyses = new ArrayList<>();
      int i = 0;
      while (i < apkFiles.size()) {
         if (cancelled) return;
         analyses.add(apkAnalyzer.analyzeApk(apkFiles.get(i)));
         i++;
         // Analysis spans 35–40%. With 2 files, the posts are 1·5/2 + 35 = 37 and 2·5/2 + 35 = 40.
         updateProgress(i * 5 / apkFiles.size() + 35, "تحلیل APK", "تحلیل " + i + "/" + apkFiles.size());
      }

      updateProgress(45, "انتخاب Split", "در حال انتخاب Splitهای مناسب...");
      SplitSelection split = splitSelector.selectSplits(analyses);
      String splitPackage = split.packageName;
      // The package chosen by split selection overrides any manifest value; appName falls back to
      // it only when still empty.
      if (splitPackage != null && !splitPackage.isEmpty()) {
         packageName = split.packageName;
         if (appName.isEmpty()) appName = packageName;
      }

      ArrayList<ApkAnalysis> selected = split.apks;
      if (selected.isEmpty()) {
         String reason = split.failure;
         showError("نصب امکان\u200cپذیر نیست", collectNonNull(
                 reason == null ? "هیچ Split مناسبی پیدا نشد" : reason,
                 "ممکن است فایل با دستگاه شما سازگار نباشد",
                 "نسخه مناسب دستگاه خود را دانلود کنید"));
         return;
      }

      if (!forceInstall) {
         ApkAnalysis first = selected.get(0);
         // Only the first selected APK is checked for signing, as the set is installed in one
         // session.
         CompatResult c = signatureChecker.checkCompatibility(first.file);
         if (!c.compatible) {
            String r = c.message;
            showError("امضا ناسازگار", collectNonNull(
                    r == null ? "امضا ناسازگار است" : r,
                    "ابتدا نسخه قبلی را حذف کنید",
                    "یا از دکمه نصب اجباری استفاده کنید"));
            return;
         }
      }

      updateProgress(50, "بررسی فضا", "در حال بررسی فضا...");
      long needed = 0L;
      if (selected != null) {
         for (ApkAnalysis a : selected) {
            // Only selected files that exist are counted toward the space needed.
            if (a != null && a.file != null && a.file.exists()) {
               needed += a.file.length();
            }
         }
      }

      CheckResult storageResult = StorageChecker.checkSpace(needed);
      if (!storageResult.passed) {
         String m = storageResult.detail;
         showError("فضای کافی نیست", collectNonNull(
                 m != null ? m.replace("\n", " - ") : "",
                 "فضای خالی بیشتری آزاد کنید",
                 "سپس دوباره تلاش کنید"));
         return;
      }

      if (hasExpansions) {
         JSONArray exps = this.expansions;
         if (exps != null && exps.length() > 0) {
            PermissionRetry current = this.listener;
            if (current != null) {
               MainActivity activity = (MainActivity) current;
               activity.postToUiThread(new MainTaskRunnable(activity, 16));
            }
            updateProgress(55, "کپی OBB", "در حال کپی فایل\u200cهای OBB...");
            String[] err = new String[]{null};
            // OBB copy problems are only logged; the APK install continues without them.
            obbManager.copyObbFiles(outputDir, packageName, expansions, new ObbProgressReporter(this, err));
            if (err[0] != null) {
               Log.w("Installer", "OBB copy error: " + err[0]);
            }
            updateProgress(65, "کپی OBB", "کپی OBB کامل شد");
         }
      }

      if (cancelled) return;

      updateProgress(70, "آماده\u200cسازی نصب", "در حال آماده\u200cسازی نصب...");
      // split.apks is the same list checked above as selected.
      installApks(split.apks);
   }

   /**
    * Installs one APK: copies it to base.apk in a fresh cache directory, analyses it and checks
    * minSdk, ABI, signing and free space. It then passes it to installApks as a one-element list.
    * forceInstall skips every check except free space.
    */
   public final void installApk(Uri uri, String fileName) throws Exception {
      File dir = new File(this.context.getCacheDir(), "apk_" + System.currentTimeMillis());
      dir.mkdirs();
      this.workDir = dir;
      File apkFile = new File(dir, "base.apk");
      this.copyUriToFile(uri, apkFile);
      if(this.cancelled) {
         return;
      }

      this.updateProgress(18, "تحلیل APK", "در حال تحلیل فایل...");
      ApkAnalysis analysis = this.apkAnalyzer.analyzeApk(apkFile);
      Log.d("Installer", "APK analyzed: " + analysis);
      String analyzedPackage = analysis.packageName;
      // Without an analysed package name, the caller's file name is shown as the app name.
      this.appName = analyzedPackage != null ? analyzedPackage : fileName;
      this.packageName = analyzedPackage;

      if(!this.forceInstall) {
         int minSdk = analysis.minSdk;
         int sdk = Build.VERSION.SDK_INT;
         // minSdk 0 or below means unknown and never blocks, e.g. minSdk 26 on an API 24 device
         // fails.
         if(minSdk > 0 && sdk < minSdk) {
            this.showError("ناسازگاری نسخه اندروید", collectNonNull(
                    "حداقل نسخه اندروید مورد نیاز: Android " + analysis.minSdk,
                    "نسخه اندروید دستگاه شما: Android " + sdk,
                    "لطفا\u064b نسخه سازگار با دستگاه خود را دانلود کنید"));
            return;
         }
      }

      if(!this.forceInstall && !analysis.abis.isEmpty()) {
         if(!DeviceCompat.supportsAnyAbi(analysis.abis)) {
            StringBuilder builder = new StringBuilder("معماری دستگاه شما: ");
            ArrayList<String> deviceAbis = DeviceCompat.supportedAbis();
            this.showError("ناسازگاری معماری پردازنده", collectNonNull(
                    builder.append(deviceAbis.isEmpty() ? "armeabi-v7a" : deviceAbis.get(0)).toString(),
                    "معماری برنامه: " + analysis.abis,
                    "فایل نصب برای دستگاه دیگری است"));
            return;
         }
      }

      if(!this.forceInstall) {
         this.updateProgress(25, "بررسی سازگاری", "در حال بررسی امضا...");
         if(!this.signatureChecker.checkCompatibility(apkFile).compatible) {
            this.showError("امضا ناسازگار", collectNonNull(
                    "نسخه نصب شده امضای متفاوتی دارد",
                    "ابتدا نسخه قبلی را حذف کنید",
                    "یا از دکمه نصب اجباری استفاده کنید"));
            return;
         }
      }

      this.updateProgress(30, "بررسی فضا", "در حال بررسی فضای ذخیره\u200cسازی...");
      long size = apkFile.length();
      CheckResult space = StorageChecker.checkSpace(size);
      if(!space.passed) {
         String detail = space.detail;
         this.showError("فضای کافی نیست", collectNonNull(
                 detail != null ? detail.replace("\n", " - ") : "",
                 "فضای خالی بیشتری آزاد کنید",
                 "سپس دوباره تلاش کنید"));
         return;
      }

      if(this.cancelled) {
         return;
      }

      this.updateProgress(40, "آماده\u200cسازی نصب", "در حال آماده\u200cسازی...");
      ArrayList<ApkAnalysis> apks = new ArrayList<>();
      apks.add(analysis);
      this.installApks(apks);
   }

   /**
    * Posts a FailureRunnable with the title and lines; without a listener the error is dropped
    * silently.
    */
   public final void showError(String title, List<String> lines) {
      PermissionRetry current = this.listener;
      if(current != null) {
         MainActivity activity = (MainActivity) current;
         activity.postToUiThread(new FailureRunnable(activity, title, lines, 2));
      }
   }

   /**
    * Posts nothing once cancelled or without a listener; the percent is clamped to 0–100, so 120
    * becomes 100 and -5 becomes 0.
    */
   public final void updateProgress(int percent, String step, String detail) {
      if(this.listener != null && !this.cancelled) {
         int clamped = Math.max(0, Math.min(100, percent));
         MainActivity activity = (MainActivity) this.listener;
         activity.postToUiThread(new ProgressUpdater(activity, clamped, step, detail));
      }
   }

   /**
    * The session id is forgotten, not abandoned. workDir keeps its old path after the directory is
    * deleted. cancelled is kept, so a worker still running sees the cancel; starting an install
    * clears it.
    */
   public final void reset() {
      this.forceInstall = false;
      this.appName = "";
      this.packageName = "";
      this.hasExpansions = false;
      this.expansions = null;
      this.sessionId = -1;
      // Only the directory is removed; the workDir field still points at the old path.
      File dir = this.workDir;
      if(dir != null && dir.exists()) {
         deleteRecursively(this.workDir);
      }
   }
}
