package app.xapk;

import android.content.ClipDescription;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.PaintCompat;
import androidx.emoji2.text.EmojiProcessCallback;
import androidx.emoji2.text.EmojiProcessorState;
import androidx.emoji2.text.EmojiRasterizer;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.GlyphChecker;
import androidx.emoji2.text.MetadataNode;
import androidx.emoji2.text.MetadataTrie;
import androidx.emoji2.text.PaintGlyphChecker;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.apk.AppEntry;
import app.apk.ViewAnimationSet;

import app.appcompat.EmptyLocationHolder;

import app.clip.ClipSource;

import app.constraint.ConstraintChild;
import app.constraint.ConstraintLayoutRoot;

import app.install.InstalledAppsAdapter;

import app.loading.LoadExecutor;

import app.measure.MeasureState;

import app.measurer.ConstraintMeasurer;

import app.support.MetadataTable;

import app.tasks.ExclusionCallback;
import app.tasks.SortComparator;

import app.widget.FontCallback;
import app.widget.ResourceManagerHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * این کلاس چند کار مختلف داره که با فیلد kind از هم جدا میشن.
 * یکی از کارهاش خوندن فایل‌های XAPK هست:
 *   - manifest.json: اطلاعات بازی مثل نام، پکیج، ورژن
 *   - فایل APK اصلی: اسم فایلش تو manifest نوشته شده
 *   - آیکون بازی
 */
public final class XapkExtractor implements ClipSource {

    private static final String TAG = "XapkExtractor";

    public static XapkExtractor sharedInstance;

    /**
     * Which types primary, secondary and tertiary hold depends on kind, set by each constructor.
     * Calling a method meant for another kind ends in a ClassCastException.
     */
    public final int kind;
    public Object primary;
    public Object secondary;
    public Object tertiary;

    public XapkExtractor(int kind) {
        this.kind = kind;
    }

    /**
     * سازنده کلاس
     * @param context کانتکست برنامه
     */
    public XapkExtractor(Context context) {
        // Kind 7 is for XAPK reading: primary is the Context, secondary later holds the temp copy,
        // and tertiary is the PackageManager the archive lookups use.
        kind = 7;
        this.primary = context;
        this.tertiary = context.getPackageManager();
    }

    /**
     * بررسی می کنه که فایل ورودی آیکونه یا نه
     * از رو اینکه اسم فایل شبیه آیکون هست تشخیص میده
     *
     * @param fileName اسم فایلی که می خوایم بررسی کنیم
     * @return true = آره این فایل آیکونه
     */
    public static boolean isIconFileName(String fileName) {
        // Matching ignores case and needs a bare file name, not a path. The "_icon.png" suffix
        // catches names like "game_icon.png". A null name throws.
        fileName = fileName.toLowerCase();

        return fileName.equals("icon.png") ||
               fileName.equals("icon.jpg") ||
               fileName.equals("icon.jpeg") ||
               fileName.equals("ic_launcher.png") ||
               fileName.equals("ic_launcher.jpg") ||
               fileName.equals("app_icon.png") ||
               fileName.equals("logo.png") ||
               fileName.endsWith("_icon.png");
    }

    /**
     * فایل XAPK رو باز می کنه و اطلاعاتش رو می خونه
     *
     * مراحل کار:
     *   1. فایل XAPK رو کپی می کنه تو پوشه موقت
     *   2. فایل manifest.json رو پیدا و می خونه
     *   3. اسم فایل APK رو از manifest می گیره
     *   4. اگه manifest نداره، APK رو extract می کنه و اطلاعاتش رو از PackageManager میگیره
     *   5. آیکون رو از فایل XAPK هم پیدا و می ذاره
     *
     * @param xapkUri آدرس فایل XAPK که از انتخابگر فایل گرفتیم
     * @return یک ViewAnimationSet که شامل اطلاعات بازی هست (نام، ورژن، آیکون و ...)
     */
    public ViewAnimationSet extractXapkInfo(Uri xapkUri) {
        // Always returns a filled object. On any failure the defaults, or whatever was read before
        // the failure, are kept and the exception is only logged.
        Context context = (Context) primary;
        ViewAnimationSet gameInfo = new ViewAnimationSet(0);

        // تنظیم مقادیر پیش فرض تا اگه چیزی پیدا نشد "نامعلوم" بمونه
        gameInfo.animators = "نام ناشناخته"; // اسم بازی
        gameInfo.interpolator = "نامشخص"; // پکیج
        gameInfo.animatorListener = "نامشخص"; // ورژن
        gameInfo.started = false; // آیا OBB داره
        gameInfo.listenerHolder = null; // آیکون
        gameInfo.duration = 0; // حجم فایل

        try {
            // مرحله 1: کپی فایل XAPK به پوشه موقت
            secondary = new File(context.getCacheDir(), "temp_xapk_" + System.currentTimeMillis() + ".zip");
            // The content Uri is copied to a real file because ZipFile needs a File. The copy
            // stays in the cache dir until deleteTempFile runs, and a second call replaces the
            // reference in secondary.
            File tempXapkFile = (File) secondary;
            Log.d(TAG, "Copying XAPK to: " + tempXapkFile.getAbsolutePath());

            // باز کردن stream ورودی و کپی کردن محتوای فایل
            try (InputStream inputStream = context.getContentResolver().openInputStream(xapkUri);
                 OutputStream outputStream = new FileOutputStream(tempXapkFile)) {

                byte[] buffer = new byte[8192]; // بافر 8 کیلوبایت
                int bytesRead;
                // خوندن از فایل اصلی و نوشتن تو فایل موقت
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            Log.d(TAG, "XAPK copied successfully, size: " + tempXapkFile.length() + " bytes");
            // duration receives the size of the copy in bytes.
            gameInfo.duration = tempXapkFile.length();

            // مرحله 2: استخراج اطلاعات از فایل ZIP
            readXapkManifest(tempXapkFile, gameInfo);

        } catch (Exception e) {
            Log.e(TAG, "Error extracting XAPK info", e);
        }

        return gameInfo;
    }

    /**
     * فایل manifest.json داخل XAPK رو می خونه و اطلاعات بازی رو استخراج می کنه
     *
     * ساختار manifest.json نمونه:
     * {
     *   "name": "Game Name",
     *   "version_name": "1.0.0",
     *   "package_name": "com.example.game",
     *   "split_apks": [
     *     { "id": "base", "file": "base.apk" },
     *     { "id": "config", "file": "config.arm64_v8a.apk" }
     *   ]
     * }
     *
     * @param xapkFile فایل XAPK که تو پوشه موقت کپی کردیم
     * @param gameInfo شیء ViewAnimationSet که باید با اطلاعات بازی پر بشه
     */
    public void readXapkManifest(File xapkFile, ViewAnimationSet gameInfo) {
        // متغیرها رو خارج از try تعریف می کنیم تا بعداً در دسترس باشند
        byte[] iconData = null;
        // Rules for the zip walk: the manifest's base split beats the first .apk entry, and icon
        // entries found later replace ones found earlier.
        String baseApkName = null;        // اسم فایل APK اصلی
        boolean manifestFound = false;   // آیا manifest.json پیدا شد؟
        String iconPathInManifest = null; // مسیر آیکون تو manifest

        // باز کردن فایل ZIP برای خوندن محتویاتش
        try (ZipFile zipFile = new ZipFile(xapkFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // مرحله 1: خواندن manifest و جمع آوری اطلاعات
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                Log.d(TAG, "Entry: " + entryName);

                // ✅ پیدا کردن manifest.json
                // ممکنه تو ریشه باشه یا داخل یه پوشه
                if (entryName.equals("manifest.json") ||
                    entryName.endsWith("/manifest.json")) {

                    Log.d(TAG, "Found manifest.json");

                    // خوندن محتویات فایل
                    try (InputStream is = zipFile.getInputStream(entry);
                         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }

                        // تبدیل به متن JSON
                        String jsonStr = baos.toString("UTF-8");

                        try {
                            JSONObject manifest = new JSONObject(jsonStr);
                            // Set only once the JSON parses, so a malformed manifest still gets
                            // the APK fallback in step 2.
                            manifestFound = true;

                            // 📛 استخراج نام بازی
                            // اول فیلد "name" رو بررسی کن
                            String name = manifest.optString("name", "");
                            // Name order: "name", then locales_name.en, then locales_name.fa. If
                            // all are empty, the default name stays.
                            if (name.isEmpty()) {
                                // اگه خالی بود، از locales_name استفاده کن
                                JSONObject locales = manifest.optJSONObject("locales_name");
                                if (locales != null) {
                                    name = locales.optString("en", ""); // اول انگلیسی
                                    if (name.isEmpty()) {
                                        name = locales.optString("fa", ""); // بعد فارسی
                                    }
                                }
                            }
                            if (!name.isEmpty()) {
                                gameInfo.animators = name;
                            }

                            // 📦 استخراج package_name (اسم منحصربفرد بازی)
                            String packageName = manifest.optString("package_name", "");
                            if (!packageName.isEmpty()) {
                                gameInfo.interpolator = packageName;
                            }

                            // 🔢 استخراج ورژن بازی
                            String versionName = manifest.optString("version_name", "");
                            if (!versionName.isEmpty()) {
                                gameInfo.animatorListener = versionName;
                            }

                            // version_code هم هست ولی استفاده نمی کنیم

                            // 🎓 چک می کنم آیا OBB (حجم اضافی) داره یا نه
                            JSONArray expansions = manifest.optJSONArray("expansions");
                            // started is true only when "expansions" is a non-empty array.
                            gameInfo.started = (expansions != null && expansions.length() > 0);

                            // ذخیره مسیر آیکون تو manifest (ممکنه خالی باشه)
                            iconPathInManifest = manifest.optString("icon", "");

                            // 🔍 پیدا کردن فایل APK اصلی از آرایه split_apks
                            JSONArray splitApks = manifest.optJSONArray("split_apks");
                            if (splitApks != null) {
                                // داخل split_apks دنبال id=base می گردیم
                                for (int i = 0; i < splitApks.length(); i++) {
                                    JSONObject apk = splitApks.getJSONObject(i);
                                    String id = apk.optString("id", "");
                                    // Only the first split with id "base" is taken. Its "file"
                                    // value may be empty.
                                    if ("base".equals(id)) {
                                        baseApkName = apk.optString("file", "");
                                        Log.d(TAG, "Found base APK: " + baseApkName);
                                        break; // پیدا شد، دیگه ادامه نمی دیم
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing manifest", e);
                        }
                    }
                }

                // ✅ پیدا کردن فایل APK اصلی
                // اگه هنوز پیدا نشده و نام فایلش به .apk ختم می شه
                if (baseApkName == null && entryName.toLowerCase().endsWith(".apk")) {
                    Log.d(TAG, "Found APK: " + entryName);
                    // Without a manifest base, the first .apk entry in zip order is used. A
                    // manifest found later overwrites it.
                    baseApkName = entryName;
                }

                // ✅ پیدا کردن آیکون
                // اگه فایل manifest گفته مسیر آیکون چیه، دقیقاً همونو بخون
                if (iconPathInManifest != null && !iconPathInManifest.isEmpty()) {
                    // The icon path counts only after manifest.json has been read. Entries before
                    // it were already matched against the standard names.
                    if (entryName.equals(iconPathInManifest) ||
                        entryName.endsWith("/" + iconPathInManifest)) {
                        Log.d(TAG, "Found icon from manifest path: " + entryName);
                        // A later match overwrites iconData. An oversized match reads back as null
                        // and wipes earlier bytes.
                        iconData = readEntryData(zipFile, entry);
                    }
                } else {
                    // وگرنه از اسم های استاندارد استفاده کن
                    String fileName = entryName.contains("/") ?
                            entryName.substring(entryName.lastIndexOf('/') + 1) : entryName;

                    // Matches on the bare file name, whatever folder it sits in.
                    if (isIconFileName(fileName)) {
                        Log.d(TAG, "Found icon file: " + entryName);
                        iconData = readEntryData(zipFile, entry);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error reading ZIP", e);
        }

        Context context = (Context) primary;

        // مرحله 2: اگه manifest پیدا نشد،
        //          باید APK اصلی رو extract کنیم و اطلاعات رو ازش بخونیم
        if (!manifestFound && baseApkName != null) {
            // This runs only when there is no readable manifest and some APK name is known.
            Log.d(TAG, "No manifest.json found, extracting info from APK: " + baseApkName);

            File tempApkFile = null;
            try {
                tempApkFile = new File(context.getCacheDir(), "temp_apk_" + System.currentTimeMillis() + ".apk");
                Log.d(TAG, "Extracting APK: " + baseApkName + " to " + tempApkFile.getAbsolutePath());

                boolean extractSuccess = false;

                // ✅ روش 1: استفاده از ZipFile مستقیم
                try (ZipFile apkZipFile = new ZipFile(xapkFile)) {
                    ZipEntry apkEntry = apkZipFile.getEntry(baseApkName);

                    // اگه پیدا نشد، با اسم فایل بدون مسیر امتحان کن
                    if (apkEntry == null) {
                        // Falls back to matching the full entry path or its bare file name, for
                        // when the name isn't an exact entry path.
                        Enumeration<? extends ZipEntry> entries = apkZipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            String entryName = entry.getName();
                            String fileName = entryName.contains("/") ?
                                    entryName.substring(entryName.lastIndexOf('/') + 1) : entryName;

                            if (entryName.equals(baseApkName) || fileName.equals(baseApkName)) {
                                apkEntry = entry;
                                break;
                            }
                        }
                    }

                    if (apkEntry != null) {
                        Log.d(TAG, "Extracting entry: " + apkEntry.getName());
                        try (InputStream is = apkZipFile.getInputStream(apkEntry);
                             FileOutputStream fos = new FileOutputStream(tempApkFile)) {

                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        // An empty output file counts as a failed extraction.
                        extractSuccess = tempApkFile.exists() && tempApkFile.length() > 0;
                        Log.d(TAG, "APK extracted, size: " + tempApkFile.length() + " bytes");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error extracting APK using ZipFile", e);
                }

                // اگه روش اول کار نکرد، روش 2 رو امتحان کن
                if (!extractSuccess) {
                    // The second try walks a fixed list of candidate names.
                    Log.w(TAG, "First extraction failed, trying alternative method");
                    extractSuccess = extractApkFallback(xapkFile, baseApkName, tempApkFile);
                }

                if (extractSuccess && tempApkFile.exists() && tempApkFile.length() > 0) {
                    Log.d(TAG, "APK successfully extracted, size: " + tempApkFile.length());

                    // استخراج اطلاعات از APK
                    fillInfoFromApk(tempApkFile, gameInfo);

                    // استخراج آیکون از APK اگه هنوز ست نشده
                    if ((Drawable) gameInfo.listenerHolder == null) {
                        // An icon taken from the APK wins over any icon bytes read from the XAPK
                        // in step 1.
                        Drawable drawable = extractIconFromApk(tempApkFile);
                        if (drawable != null) {
                            gameInfo.listenerHolder = drawable;
                            Log.d(TAG, "Icon extracted from APK");
                        }
                    }

                    // پاک کردن فایل APK موقت
                    tempApkFile.delete();
                    Log.d(TAG, "Temp APK deleted");
                } else {
                    Log.e(TAG, "Failed to extract APK, trying to read info directly from ZIP");

                    // روش جایگزین: حدس زدن اسم بازی از اسم فایل
                    fillNameFromFileName(xapkFile, gameInfo);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error in extractApkAndGetInfo", e);
            } finally {
                // همیشه فایل APK موقت رو پاک کن
                if (tempApkFile != null && tempApkFile.exists()) {
                    // Covers the paths where the delete above was never reached.
                    tempApkFile.delete();
                }
            }
        }

        // مرحله 3: اگه آیکون هنوز پیدا نشده،
        //          از داده های خوانده شده تو مرحله 1 استفاده کن
        if ((Drawable) gameInfo.listenerHolder == null && iconData != null && iconData.length > 0) {
            // Runs when step 2 was skipped or gave no icon. Bytes that don't decode leave the icon
            // null.
            try {
                Bitmap icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                if (icon != null) {
                    Log.d(TAG, "Icon decoded successfully, size: " + icon.getWidth() + "x" + icon.getHeight());
                    Drawable drawable = new BitmapDrawable(context.getResources(), icon);
                    gameInfo.listenerHolder = drawable;
                } else {
                    gameInfo.listenerHolder = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error decoding icon", e);
                gameInfo.listenerHolder = null;
            }
            Log.d(TAG, "Icon set from extracted data");
        }

        Log.d(TAG, "Info extraction complete");
    }

    /**
     * محتویات یه entry از ZIP رو تو یه آرایه بایت می خونه
     *
     * @param zipFile فایل ZIP
     * @param entry   entry مورد نظر که داده هاش رو می خوایم
     * @return آرایه محتویات فایل یا null اگه خطا باشه
     */
    public static byte[] readEntryData(ZipFile zipFile, ZipEntry entry) {
        // Entries over 2 MiB (2,097,152 bytes) are refused up front. An unknown size (-1) passes
        // and relies on the cap in readStreamBytes.
        try {
            // چک کردن سایز (از 2 مگابایت بزرگتر نباشه)
            if (entry.getSize() > 2_097_152L) {
                Log.w(TAG, "Entry too large: " + entry.getSize() + " bytes, skipping");
                return null;
            }
            try (InputStream is = zipFile.getInputStream(entry)) {
                return readStreamBytes(is);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading entry data", e);
            return null;
        }
    }

    /**
     * محتویات یه stream ورودی رو می خونه و تو آرایه بایت ذخیره می کنه
     *
     * @param is stream ورودی
     * @return آرایه محتویات یا null اگه خطا باشه
     */
    public static byte[] readStreamBytes(InputStream is) {
        // The cap is checked after each write, so the output can reach 2,097,152 + 8,192 =
        // 2,105,344 bytes. Cut-off data is returned rather than null, and the stream is left open
        // for the caller to close.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            long totalRead = 0;

            // بعد از رد شدن از 2 مگابایت خوندن متوقف میشه
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
                totalRead += len;
                if (totalRead > 2_097_152L) {
                    Log.w(TAG, "Exceeded max size, stopping read");
                    break;
                }
            }
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Error reading stream data", e);
            return null;
        }
    }

    /**
     * فایل APK رو به PackageManager می ده تا اطلاعاتش رو بخونه
     */
    public void fillInfoFromApk(File apkFile, ViewAnimationSet gameInfo) {
        // Package and version are replaced only when the archive has non-empty values. The label,
        // when present, replaces any name from the manifest.
        PackageManager packageManager = (PackageManager) tertiary;
        try {
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES
            );

            if (packageInfo != null) {
                Log.d(TAG, "PackageInfo obtained");

                if (packageInfo.packageName != null && !packageInfo.packageName.isEmpty()) {
                    gameInfo.interpolator = packageInfo.packageName;
                    Log.d(TAG, "Package: " + (String) gameInfo.interpolator);
                }

                if (packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
                    gameInfo.animatorListener = packageInfo.versionName;
                    Log.d(TAG, "Version: " + (String) gameInfo.animatorListener);
                }

                // The archive's ApplicationInfo has no file paths. loadLabel needs sourceDir and
                // publicSourceDir to read resources from the APK.
                if (packageInfo.applicationInfo != null) {
                    try {
                        // مسیر فایل رو به ApplicationInfo می دیم تا بشه لیبل رو خوند
                        packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
                        packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();

                        CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
                        if (label != null && !label.toString().isEmpty()) {
                            gameInfo.animators = label.toString();
                            Log.d(TAG, "Game name from APK: " + (String) gameInfo.animators);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading label", e);
                    }
                }
            } else {
                Log.w(TAG, "PackageInfo is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting info from APK", e);
        }
    }

    /**
     * وقتی بقیه روش ها شکست خورد، اسم بازی رو از اسم فایل حدس می زنه
     */
    public static void fillNameFromFileName(File xapkFile, ViewAnimationSet gameInfo) {
        // The AndroidManifest.xml lookup only logs. It changes nothing in gameInfo.
        try (ZipFile zipFile = new ZipFile(xapkFile)) {
            ZipEntry manifestEntry = zipFile.getEntry("AndroidManifest.xml");
            if (manifestEntry != null) {
                Log.d(TAG, "Found AndroidManifest.xml");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading AndroidManifest.xml", e);
        }

        // حدس زدن اسم بازی از اسم فایل
        if (((String) gameInfo.animators).equals("نام ناشناخته")) {
            // Only replaces the default placeholder name. The temp copy's name is what gets used,
            // so "temp_xapk_123.zip" becomes "123".
            String fileName = new File(xapkFile.getName()).getName();
            // حذف پسوند .zip
            if (fileName.endsWith(".zip")) {
                fileName = fileName.substring(0, fileName.length() - 4);
            }
            fileName = fileName.replace("temp_xapk_", "");
            fileName = fileName.replace("_", " ");
            gameInfo.animators = fileName;
            Log.d(TAG, "Game name from file name: " + (String) gameInfo.animators);
        }
    }

    /**
     * روش جایگزین اگه اون يکی کار نکرد
     * فایل APK رو از داخل XAPK پیدا می کنه و کپی می کنه
     */
    public static boolean extractApkFallback(File xapkFile, String finalBaseApkName, File tempApkFile) {
        // Candidate names are tried in order, and the first entry matching any one wins. The
        // caller guarantees finalBaseApkName is non-null.
        try (ZipFile zipFile = new ZipFile(xapkFile)) {
            // اسم های ممکن
            String[] possibleNames = {
                    finalBaseApkName,
                    finalBaseApkName.replace("com.square_enix.", ""), // حذف پیشوند
                    "base.apk",
                    "main.apk"
            };

            // Each candidate rescans every entry, comparing the full path and the bare file name.
            for (String name : possibleNames) {
                Log.d(TAG, "Trying to extract: " + name);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    String fileName = entryName.contains("/") ?
                            entryName.substring(entryName.lastIndexOf('/') + 1) : entryName;

                    if (entryName.equals(name) || fileName.equals(name)) {
                        Log.d(TAG, "Found APK: " + entryName);
                        try (InputStream is = zipFile.getInputStream(entry);
                             FileOutputStream fos = new FileOutputStream(tempApkFile)) {

                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        return tempApkFile.exists() && tempApkFile.length() > 0;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in alternative extraction", e);
        }
        return false;
    }

    /**
     * یه فرمت خوانا برای حجم فایل می سازه
     * مثلاً 1024 بایت میشه 1 KB
     *
     * @param size حجم فایل بر حسب بایت
     * @return رشته فرمت شده مثل "1.5 MB"
     */
    public static String formatFileSize(long size) {
        // Zero or negative sizes give the "unknown" text rather than "0 B".
        if (size <= 0) {
            return "نامشخص";
        }

        // "#.#" keeps at most one decimal: 1536 gives "1.5 KB", and 1,500,000 gives "1.4 MB".
        DecimalFormat formatter = new DecimalFormat("#.#");

        if (size < 1024) {
            return formatter.format(size) + " B";           // کمتر از 1 کیلوبایت
        } else if (size < 1024 * 1024) {
            return formatter.format(size / 1024.0) + " KB"; // کمتر از 1 مگابایت
        } else if (size < 1024 * 1024 * 1024) {
            return formatter.format(size / (1024.0 * 1024.0)) + " MB"; // کمتر از 1 گیگ
        } else {
            return formatter.format(size / (1024.0 * 1024.0 * 1024.0)) + " GB"; // گیگی
        }
    }

    /**
     * تبدیل timestamp به زمان نسبی
     * مثلاً "2 ساعت پیش" یا "3 روز پیش"
     *
     * @param timeInMillis زمان تو میلی ثانیه
     * @return رشته زمان نسبی
     */
    public static String formatTimeAgo(long timeInMillis)
{
    // Future times give the "moments ago" text instead of a negative count.
    long now = System.currentTimeMillis();
    long diff = now - timeInMillis;
    
    // اگه زمان در آینده باشه
    if (diff < 0) {
        return "چند لحظه پیش";
    }
    
    // اختلاف زمانی رو به واحدهای مختلف تبدیل می کنیم
    long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
    long hours = TimeUnit.MILLISECONDS.toHours(diff);
    long days = TimeUnit.MILLISECONDS.toDays(diff);
    
    // فرمت کردن بر اساس بزرگی اختلاف زمانی
    if (seconds < 60) {
        return seconds + " ثانیه پیش";
    } else if (minutes < 60) {
    	return minutes + " دقیقه پیش";
    } else if (hours < 24) {
		return hours + " ساعت پیش";
    } else if (days < 7) {
        return days + " روز پیش";
    } else if (days < 30) {
        // Weeks and months are whole divisions: 13 days is 1 week, 45 days is 1 month, 400 days is
        // 1 year.
        return (days / 7) + " هفته پیش";
    } else if (days < 365) {
    	return (days / 30) + " ماه پیش";
    } else {
        long years = days / 365;
        return (years == 1) ? "۱ سال پیش" : years + " سال پیش";
    }
}

	public void loadInstalledApps() {
		// Needs a Context in primary, an InstalledAppsAdapter in secondary and a list in tertiary.
		// The list is cleared and refilled each call.
		ArrayList installedAppsList = (ArrayList) tertiary;
		installedAppsList.clear();
		PackageManager pm = ((Context) primary).getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<AppEntry> tempList = new ArrayList<>();

        for (ApplicationInfo packageInfo : packages) {
		try {	
				String packageName = packageInfo.packageName;

                String installerPackageName = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            installerPackageName = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        installerPackageName = pm.getInstallerPackageName(packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

					// فقط برنامه‌هایی که با همین نصب‌کننده نصب شدن
					if (installerPackageName == null || !installerPackageName.equals("MGInstaller.ModdingGame.ir")) {
						// Apps with an unknown installer are skipped too, since any lookup failure
						// leaves installerPackageName null.
						continue;
					}
						// NameNotFoundException from here skips only this app.
						PackageInfo packageManag = pm.getPackageInfo(packageName, 0);
		
							// گرفتن اطلاعات
							String name = pm.getApplicationLabel(packageInfo).toString();
							Drawable icon = packageInfo.loadIcon(pm);
							long time = packageManag.firstInstallTime;
							String date = formatTimeAgo(time);
							// Size is the base APK plus all split APKs that exist. Unreadable
							// paths leave it at the sum so far, or 0.
							long apkSize = 0;
							
              try {
					File apk = new File(packageInfo.sourceDir);
                    if (apk.exists()) {
                        apkSize = apk.length();
                    }
					// منابع باندل/اسپلیت
                    if (packageInfo.splitSourceDirs != null) {
                        for (String splitPath : packageInfo.splitSourceDirs) {
                            File splitFile = new File(splitPath);
                            if (splitFile.exists()) {
                                apkSize += splitFile.length();
                            }
                        }
                    }
					} catch (Exception e) {
                    e.printStackTrace();
                }
                    String size = formatFileSize(apkSize);

						String installSource = getInstallSource(packageInfo);
					// Apps whose install source can't be classed are left out.
					if (installSource != null && !installSource.isEmpty()) {	
                    // ساخت آبجکت AppEntry
						AppEntry entry = new AppEntry();
						entry.name      = name;           // نام برنامه
						entry.packageName      = packageName;    // نام پکیج
						entry.icon      = icon;           // آیکون
						entry.versionName  = date;           // زمان (فرمت شده)
						entry.path      = size;           // حجم (فرمت شده)
						entry.size      = time;           // زمان (برای سورت یا مقایسه)
						entry.checksum  = installSource;  // منبع نصب
					
					tempList.add(entry);
					}
			} catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
		
		// The sort happens before the cut, so the kept five are the first five by that order.
		Collections.sort(tempList, new SortComparator(2));
		
    int limit = Math.min(tempList.size(), 5);
    for (int i = 0; i < limit; i++) {
        installedAppsList.add(tempList.get(i));
    }		
		
		if (installedAppsList.isEmpty()) {}
		((InstalledAppsAdapter) secondary).notifyDataSetChanged();
	}
	
	public String getInstallSource(ApplicationInfo apkFile) {
		// Checks in order: an .xapk source file, then any split dirs (giving APKS), then an .apk
		// source file. Anything else, or any failure, gives null.
		try {
		PackageManager packageManager = ((Context) primary).getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageInfo(apkFile.packageName, 0);
        String sourceDir = apkFile.sourceDir;
            
        if (sourceDir != null) {
			// چک XAPK
			String fileName = new File(sourceDir).getName().toLowerCase();
			if (fileName.endsWith(".xapk")) {
				return "XAPK";
			}
        }
		
		// چک APKS/باندل
		String[] splitDirs = packageInfo.applicationInfo.splitSourceDirs;
		if (splitDirs != null && splitDirs.length > 0) {
			if (sourceDir != null) {
				sourceDir.endsWith("base.apk");
			}
			for (String split : splitDirs) {
				if (split != null && split.contains("split_config")) {
					break;
				}
			}
			return "APKS";
		}
		
		// چک APK تکی
		if (sourceDir != null && sourceDir.endsWith(".apk")) {
			if (splitDirs == null || splitDirs.length == 0) {
                    return "APK";
                }
            }
			
		if (sourceDir != null && sourceDir.endsWith(".apk")) {
			return "APK";
		}
		} catch (Exception e) {
            e.printStackTrace();
            return null;
        }
		
        return null;
    }

    /**
     * آیکون رو از APK اکسترکت می کنه
     * اول با PackageManager و اگه نشد با خواندن مستقیم ZIP
     */
    public Drawable extractIconFromApk(File apkFile) {
        // PackageManager is asked first. Failing that, fixed paths are tried from the highest
        // density down.
        PackageManager packageManager = (PackageManager) tertiary;
        try {
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES
            );

            if (packageInfo != null && packageInfo.applicationInfo != null) {
                packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
                packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();

                try {
                    Drawable applicationIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                    if (applicationIcon != null) {
                        Log.d(TAG, "Icon from PackageManager");
                        return applicationIcon;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting icon from PackageManager", e);
                }
            }

            // The first path that exists and decodes wins. A path whose bytes don't decode falls
            // through to the next one.
            String[] iconPaths = {
                    "res/mipmap-xxxhdpi/ic_launcher.png",
                    "res/mipmap-xxhdpi/ic_launcher.png",
                    "res/mipmap-xhdpi/ic_launcher.png",
                    "res/mipmap-hdpi/ic_launcher.png",
                    "res/drawable-xxxhdpi/ic_launcher.png",
                    "res/drawable-xxhdpi/ic_launcher.png",
                    "res/drawable-xhdpi/ic_launcher.png",
                    "res/drawable-hdpi/ic_launcher.png",
                    "res/drawable/icon.png",
                    "res/drawable/app_icon.png",
                    "res/drawable/ic_launcher.png"
            };

            try (ZipFile zipFile = new ZipFile(apkFile)) {
                for (String path : iconPaths) {
                    ZipEntry iconEntry = zipFile.getEntry(path);
                    if (iconEntry != null) {
                        Log.d(TAG, "Found icon in APK: " + path);
                        try (InputStream is = zipFile.getInputStream(iconEntry)) {
                            byte[] iconData = readStreamBytes(is);
                            if (iconData != null) {
                                Bitmap icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                                if (icon != null) {
                                    return new BitmapDrawable(((Context) primary).getResources(), icon);
                                }
                            }
                        }
                    }
                }
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting icon from APK", e);
            return null;
        }
    }

    /**
     * پاک کردن فایل موقت ایجاد شده
     */
    public void deleteTempFile() {
        // The reference in secondary is kept after the delete, so the logged path still resolves.
        File tempXapkFile = (File) secondary;
        if (tempXapkFile != null && tempXapkFile.exists()) {
            ((File) secondary).delete();
            Log.d(TAG, "Temp file deleted: " + ((File) secondary).getAbsolutePath());
        }
    }

	@Override
	public ClipDescription getDescription()
	{
		// Each ClipSource getter is valid only for kind 2. Any other layout throws a
		// ClassCastException.
		return (ClipDescription) secondary;
	}

	@Override
	public Uri getTertiaryUri()
	{
		return (Uri) tertiary;
	}

	@Override
	public void release()
	{
	}

	@Override
	public Object getExtra()
	{
		return null;
	}

	@Override
	public Uri getPrimaryUri()
	{
		return (Uri) primary;
	}

	public XapkExtractor(Uri uri, ClipDescription description, Uri tertiaryUri)
	{
		// Kind 2 is the only layout where the ClipSource getters below find a Uri, a
		// ClipDescription and a Uri.
		kind = 2;
		this.primary = uri;
		this.secondary = description;
		this.tertiary = tertiaryUri;
	}

	public XapkExtractor(ReceiverCallback callback, View view)
	{
		kind = 0;
		int currentSdk = Build.VERSION.SDK_INT;
		// Picks a helper for API 34 and up or for API 33. Below 33, primary stays null.
		if (currentSdk >= 34) {
			primary = new Api34Helper();
		} else {
			if (currentSdk >= 33) {
				primary = new Api33Helper();
			} else {
				primary = null;
			}
		}
		this.secondary = callback;
		this.tertiary = view;
	}

	public XapkExtractor(Runnable runnable)
	{
		// Kind 1: a Runnable with a copy-on-write list and a map.
		kind = 1;
		this.secondary = new CopyOnWriteArrayList<>();
		this.tertiary = new HashMap<>();
		this.primary = runnable;
	}

	// حذف کل اسپن ایموجی وقتی مکان‌نما کنار یا داخل اون باشه
	public static boolean deleteEmojiSpan(Editable editable, KeyEvent event, boolean forwardDelete)
	{
		// Only a plain key press with a collapsed cursor can remove a span.
		if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
			return false;
		}
		int selectionStart = Selection.getSelectionStart(editable);
		int selectionEnd = Selection.getSelectionEnd(editable);
		if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
			EmojiSpan[] spans = editable.getSpans(selectionStart, selectionEnd, EmojiSpan.class);
			if (spans != null && spans.length > 0) {
				for (EmojiSpan span : spans) {
					int spanStart = editable.getSpanStart(span);
					int spanEnd = editable.getSpanEnd(span);
					// Forward delete takes a span that starts at the cursor, backspace takes one
					// that ends there, and a cursor inside a span takes it either way. The whole
					// span goes in one edit.
					if (forwardDelete && spanStart == selectionStart
							|| !forwardDelete && spanEnd == selectionStart
							|| selectionStart > spanStart && selectionStart < spanEnd) {
						editable.delete(spanStart, spanEnd);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isEmojiRenderable(CharSequence input, int start, int end, EmojiRasterizer rasterizer)
	{
		// Caches glyph support in the low two bits of rasterizer.glyphState: 0 means not checked
		// yet, 1 means no glyph, 2 means the glyph is there. The paint check runs only once per
		// rasterizer, and bit 4 is kept across the update.
		if ((rasterizer.glyphState & 3) == 0) {
			MetadataTable metadata = rasterizer.getMetadata();
			int offset = metadata.offsetOf(8);
			if (offset != 0) {
				metadata.buffer.getShort(offset + metadata.position);
			}
			PaintGlyphChecker defaultChecker = (PaintGlyphChecker) this.tertiary;
			ThreadLocal<StringBuilder> threadLocal = PaintGlyphChecker.textBuffers;
			// One StringBuilder per thread is reused for the text under test and cleared before
			// each use.
			if (threadLocal.get() == null) {
				threadLocal.set(new StringBuilder());
			}
			StringBuilder sb = threadLocal.get();
			sb.setLength(0);
			for (int i = start; i < end; i++) {
				sb.append(input.charAt(i));
			}
			TextPaint textPaint = defaultChecker.paint;
			String textToPaint = sb.toString();
			boolean hasGlyph = PaintCompat.hasGlyph(textPaint, textToPaint);
			int cleanedOldFlags = rasterizer.glyphState & 4;
			rasterizer.glyphState = hasGlyph ? cleanedOldFlags | 2 : cleanedOldFlags | 1;
		}
		return (rasterizer.glyphState & 3) == 2;
	}

	// --- ⚙️ متدهای مدیریت Constraint ---
	public boolean measureConstraintChild(int measureStrategy, ConstraintChild child, ConstraintMeasurer measurer)
	{
		// The shared MeasureState is overwritten on every call, so results must be read before the
		// next one.
		MeasureState measureState = (MeasureState) this.secondary;
		int[] dimensions = child.dimensionBehaviors;
		measureState.horizontalBehavior = dimensions[0];
		measureState.verticalBehavior = dimensions[1];
		measureState.horizontalDimension = child.getWidth();
		measureState.verticalDimension = child.getHeight();
		measureState.measuredNeedsSolverPass = false;
		measureState.measureStrategy = measureStrategy;
		boolean isMatchParentWidth = measureState.horizontalBehavior == 3;
		boolean isMatchParentHeight = measureState.verticalBehavior == 3;
		boolean isMatchConstraintWidth = isMatchParentWidth && child.dimensionRatio > 0.0f;
		boolean isMatchConstraintHeight = isMatchParentHeight && child.dimensionRatio > 0.0f;
		int[] typeRefs = child.resolvedMatchConstraintDefaults;
		// Behavior 3 with a positive ratio and default 4 is switched to behavior 1 before
		// measuring.
		if (isMatchConstraintWidth && typeRefs[0] == 4) {
			measureState.horizontalBehavior = 1;
		}
		if (isMatchConstraintHeight && typeRefs[1] == 4) {
			measureState.verticalBehavior = 1;
		}
		measurer.measure(child, measureState);
		child.setWidth(measureState.measuredWidth);
		child.setHeight(measureState.measuredHeight);
		child.hasBaseline = measureState.measuredHasBaseline;
		child.setBaselineDistance(measureState.measuredBaseline);
		// measureStrategy is reset so a leftover value doesn't reach the next call.
		measureState.measureStrategy = 0;
		return measureState.measuredNeedsSolverPass;
	}

	public void collectVisibleChildren(ConstraintLayoutRoot root)
	{
		// Refills the list in primary with children whose behavior is 3 on either axis. The graph
		// is then flagged for rebuild.
		ArrayList container = (ArrayList) this.primary;
		container.clear();
		int size = root.children.size();
		for (int i = 0; i < size; i++) {
			ConstraintChild child = (ConstraintChild) root.children.get(i);
			int[] dimensions = child.dimensionBehaviors;
			boolean isWrapWidth = dimensions[0] == 3;
			boolean isWrapHeight = dimensions[1] == 3;
			if ((isWrapWidth || isWrapHeight)) {
				container.add(child);
			}
		}
		root.dependencyGraph.needsRebuild = true;
	}

	public void layoutConstraintChild(ConstraintLayoutRoot layout, int pass, int width, int height)
	{
		layout.getClass();
		// Min sizes are zeroed while the new size is set, then put back. A negative old value
		// comes back as 0.
		int oldX = layout.minWidth;
		int oldY = layout.minHeight;
		layout.minWidth = 0;
		layout.minHeight = 0;
		layout.setWidth(width);
		layout.setHeight(height);
		if (oldX < 0) {
			layout.minWidth = 0;
		} else {
			layout.minWidth = oldX;
		}
		if (oldY < 0) {
			layout.minHeight = 0;
		} else {
			layout.minHeight = oldY;
		}
		// The pass and layout go to the root held in tertiary, which need not be the layout passed
		// in.
		ConstraintLayoutRoot rootLayout = (ConstraintLayoutRoot) this.tertiary;
		rootLayout.pass = pass;
		rootLayout.layout();
	}

	// --- ✏️ متدهای مدیریت TypedArray (R.styleable) ---
	public void recycleTypedArray()
	{
		((TypedArray) secondary).recycle();
	}

	public Drawable getCachedDrawableAttr(int attrId)
	{
		// A missing attribute and a resource id of 0 both give null. There is no TypedArray
		// fallback here.
		TypedArray typedArray = (TypedArray) secondary;
		if (typedArray.hasValue(attrId)) {
			int resId = ((TypedArray) secondary).getResourceId(attrId, 0);
			if (resId == 0) {
				return null;
			}
			ResourceManagerHolder instanceHolder = ResourceManagerHolder.getInstance();
			Context context = (Context) primary;
			// Drawable lookups are serialized on the shared holder instance.
			synchronized (instanceHolder) {
				Drawable installedDrawable = instanceHolder.resourceManager.getDrawable(context, resId, true);
				return installedDrawable;
			}
		}
		return null;
	}

	public ColorStateList getColorStateListAttr(int attrId)
	{
		TypedArray typedArray = (TypedArray) this.secondary;
		if (typedArray.hasValue(attrId)) {
			int resId = typedArray.getResourceId(attrId, 0);
			if (resId != 0) {
				ColorStateList primaryCache = AppCompatResources.getColorStateList((Context) primary, resId);
				if (primaryCache != null) {
					return primaryCache;
				}
			}
		}
		// Used when there's no resource id, or when loading one gave null.
		return typedArray.getColorStateList(attrId);
	}

	public Drawable getDrawableAttr(int attrId)
	{
		TypedArray typedArray = (TypedArray) this.secondary;
		if (typedArray.hasValue(attrId)) {
			int resId = typedArray.getResourceId(attrId, 0);
			if (resId != 0) {
				return AppCompatResources.getDrawable((Context) primary, resId);
			}
		}
		// Used when the attribute has no resource id.
		return typedArray.getDrawable(attrId);
	}

	public Typeface getFontAttr(int attrId, int attrDefault, FontCallback callback)
	{
		// A missing font id gives null before the TypedValue is ever created.
		int resId = ((TypedArray) secondary).getResourceId(attrId, 0);
		if (resId == 0) {
			return null;
		}
		// One TypedValue is created lazily and reused by later calls on this instance.
		if ((TypedValue) tertiary == null) {
			tertiary = new TypedValue();
		}
		TypedValue typedValue = (TypedValue) tertiary;
		Context context = (Context) primary;
		// A restricted context gives null instead of loading the font.
		if (context.isRestricted()) {
			return null;
		}
		return ResourcesCompat.getFont(context, resId, typedValue, attrDefault, callback);
	}

	public XapkExtractor(Context context, TypedArray typedArray)
	{
		// Kind 9 wraps a TypedArray. The caller owns it and has to call recycleTypedArray once
		// done.
		kind = 9;
		this.primary = context;
		this.secondary = typedArray;
	}

	public static XapkExtractor obtainStyles(int defStyleAttr, int resId, Context context, AttributeSet attrs, int[] attrIds)
	{
		// defStyleAttr and resId go to obtainStyledAttributes as defStyleAttr and defStyleRes. The
		// caller recycles through recycleTypedArray.
		return new XapkExtractor(context, context.obtainStyledAttributes(attrs, attrIds, defStyleAttr, resId));
	}

	public XapkExtractor(Context context, LocationManager locationManager)
	{
		// Kind 8: tertiary starts as an empty location holder.
		kind = 8;
		this.tertiary = new EmptyLocationHolder();
		this.primary = context;
		this.secondary = locationManager;
	}

	public XapkExtractor(ConstraintLayoutRoot constraintLayoutRoot)
	{
		// Kind 11 keeps one MeasureState that every measureConstraintChild call reuses.
		kind = 11;
		this.primary = new ArrayList<>();
		this.secondary = new MeasureState();
		this.tertiary = constraintLayoutRoot;
	}

	public XapkExtractor(LinearLayout linearLayout, BottomNavigationView bottomNavigationView, TextView textView, RecyclerView recyclerView)
	{
		// Kind 3 keeps the navigation view, text view and list. The LinearLayout isn't stored.
		kind = 3;
		this.primary = bottomNavigationView;
		this.secondary = textView;
		this.tertiary = recyclerView;
	}

	public XapkExtractor(MetadataTrie emojiConfig, LoadExecutor loadExecutor, GlyphChecker glyphChecker, Set set)
	{
		// secondary has to be set before the loop, because processEmojiText reads the trie root
		// from it.
		kind = 4;
		this.primary = loadExecutor;
		this.secondary = emojiConfig;
		this.tertiary = glyphChecker;
		// Each int[] in the set is a code point sequence. Each is run once with a limit of 1 match
		// and every match reported. An empty set skips this.
		if (!(set.isEmpty())) {
			for (int[] codePoints : (Set<int[]>) set) {
				String sequenceString = new String(codePoints, 0, codePoints.length);
				ExclusionCallback textTask = new ExclusionCallback(sequenceString);
				processEmojiText(sequenceString, 0, sequenceString.length(), 1, true, textTask);
			}
		}
	}

	/**
	 * Walks the emoji trie from start to end. Each step ends as 1 (no match, so move one code
	 * point past cursorPos), 2 (still inside a candidate, so advance) or 3 (a full sequence from
	 * cursorPos to currentPosition). start must be a valid index into input, because codePointAt
	 * runs before the loop checks start < end.
	 */
	public Object processEmojiText(CharSequence input, int start, int end, int maxEmojiCount, boolean processAll, EmojiProcessCallback callback)
	{
		// A fresh walker is built on every call from the root node held by the kind-4 config in
		// secondary, so no match state carries over between calls.
		EmojiProcessorState currentState = new EmojiProcessorState(((MetadataTrie) secondary).root, false, null);
		int codePoint = Character.codePointAt(input, start);
		int currentPosition = start;
		int cursorPos = start;
		int matchedEmojiCount = 0;
		boolean shouldContinue = true;

		// maxEmojiCount limits how many sequences reach the callback. The callback returning false
		// also stops the walk early.
		while (currentPosition < end && matchedEmojiCount < maxEmojiCount && shouldContinue) {
			SparseArray<MetadataNode> childrenMap = currentState.current.children;
			MetadataNode nextMatchedNode = (childrenMap == null) ? null : childrenMap.get(codePoint);
			int newState;
			if (currentState.state != 2) {
				if (nextMatchedNode == null) {
					currentState.reset();
					newState = 1;
				} else {
					currentState.state = 2;
					currentState.current = nextMatchedNode;
					currentState.length = 1;
					newState = 2;
				}
			} else if (nextMatchedNode == null) {
				// While inside a candidate, code point 65038 drops the candidate and 65039 is
				// absorbed into it, even though neither has a child node here.
				if (codePoint == 65038) {
					currentState.reset();
					newState = 1;
				} else if (codePoint == 65039) {
					newState = 2;
				} else {
					MetadataNode currentNode = currentState.current;
					if (currentNode.emoji != null) {
						// A node reached after only one code point counts as a match only if
						// currentState.singleCodePointIsEmoji() agrees. Longer paths that reach a node
						// with data always count.
						if (currentState.length == 1) {
							if (currentState.singleCodePointIsEmoji()) {
								currentNode = currentState.current;
								currentState.lastMatch = currentNode;
								currentState.reset();
								newState = 3;
							} else {
								currentState.reset();
								newState = 1;
							}
						} else {
							currentState.lastMatch = currentNode;
							currentState.reset();
							newState = 3;
						}
					} else {
						currentState.reset();
						newState = 1;
					}
				}
			} else {
				currentState.current = nextMatchedNode;
				currentState.length++;
				newState = 2;
			}
			currentState.lastCodePoint = codePoint;
			// State 2 moves currentPosition but leaves cursorPos in place, so the candidate keeps
			// growing from the same start.
			if (newState != 1) {
				if (newState == 2) {
					currentPosition = Character.charCount(codePoint) + currentPosition;
					if (currentPosition < end) {
						codePoint = Character.codePointAt(input, currentPosition);
					}
					continue;
				}
				if (newState != 3) {
					continue;
				}
				// Matches go to the callback either when every match is wanted, or only when the
				// sequence can't be drawn with the current paint.
				if (processAll || !isEmojiRenderable(input, cursorPos, currentPosition, currentState.lastMatch.emoji)) {
					shouldContinue = callback.handleEmoji(input, cursorPos, currentPosition, currentState.lastMatch.emoji);
					matchedEmojiCount++;
				}
			} else {
				// On a miss, the scan restarts one code point after where the failed candidate
				// began, not after where it failed.
				currentPosition = Character.charCount(Character.codePointAt(input, cursorPos)) + cursorPos;
				if (currentPosition < end) {
					codePoint = Character.codePointAt(input, currentPosition);
				}
			}
			cursorPos = currentPosition;
		}

		// A candidate that was still open when the range ran out is flushed here, under the same
		// count, continue and renderability rules as in the loop.
		if (currentState.state == 2 && currentState.current.emoji != null
				&& (currentState.length > 1 || currentState.singleCodePointIsEmoji())
				&& matchedEmojiCount < maxEmojiCount && shouldContinue
				&& (processAll || !isEmojiRenderable(input, cursorPos, currentPosition, currentState.current.emoji))) {
			callback.handleEmoji(input, cursorPos, currentPosition, currentState.current.emoji);
		}
		// The result is whatever the callback has built up. This method keeps no result of its
		// own.
		return callback.getResult();
	}
	
}
