/*
 * Exercises opening and installing XAPK and APKS archives through MainActivity, and tests archive
 * entry resolution and split selection on their own. host() runs before every test: it grants the
 * install and all-files permissions, fakes data-partition space, fixes the device ABI to
 * armeabi-v7a, and clears the recorded session state. open() launches the activity with a VIEW
 * intent for a file and waits until the details dialog stops loading. The install tests then press
 * the files button, and waitFor() pumps the looper until a session is committed or the error
 * dialog shows. The game XAPK is built once and cached in a static field.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.apk.ApkAnalysis;
import app.apk.DeviceCompat;
import app.apk.SplitSelection;
import app.apk.SplitSelector;
import app.apk.ArchiveExtractor;
import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;

/** Jobs 5 (XAPK/APKS details) and 7 (XAPK/APKS install), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstallHost.SigningPackageManager.class, XapkInstallTest.NamedSession.class})
public class XapkInstallTest {
    private static final String PKG = "com.ex.game";
    // Expansion entry paths under Android/obb/<package>. The install test expects both files to be
    // copied into the game's own OBB folder.
    private static final String OBB = "Android/obb/" + PKG + "/main.3." + PKG + ".obb";
    private static final String PATCH = "Android/obb/" + PKG + "/patch.3." + PKG + ".obb";
    // Built by xapk() on first use and reused by later tests in the same JVM; the tests only read
    // it.
    private static File xapk;
    private final File dir = new File("target/xapk");
    private final Application app = RuntimeEnvironment.getApplication();

    /** The session as the host keeps it, with the names of the entries written, in order. */
    @Implements(PackageInstaller.Session.class)
    public static class NamedSession extends InstallHost.Session {
        /**
         * Static and shared by every session, which is why host() clears it. openWrite appends
         * each name in the order the app writes the entries.
         */
        static final List<String> names = new ArrayList<>();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            names.add(name);
            // Delegates to the host session, so the write still goes through it after the name is
            // recorded.
            return super.openWrite(name, offset, length);
        }
    }

    @Before
    public void host() {
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Reports 100000 total, free and available blocks for the data partition, plenty for these
        // small fixtures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Only armeabi-v7a is supported, so the x86_64 split has to be left out of the install.
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        // Both lists are static, so entries left by an earlier test are dropped here.
        NamedSession.names.clear();
        InstallHost.Session.committed.clear();
    }

    @Test
    public void detailsShowManifestOrBaseApk() throws Exception {
        // The name, package and version come from manifest.json. The icon is the 24×12 PNG it
        // names, recognised by its intrinsic size.
        MainActivity activity = open(xapk());
        List<String> texts = texts(activity.gameDetailsDialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Big Game", "\uD83D\uDCE6 " + PKG, "\uD83D\uDCCC 3.4")));
        Drawable icon = ((ImageView) activity.gameDetailsDialog.findViewById(R.id.iconView)).getDrawable();
        assertEquals(24, icon.getIntrinsicWidth());
        assertEquals(12, icon.getIntrinsicHeight());

        // An APKS has no manifest.json, so the details must come from base.apk; its label "Game
        // Label" shows instead of a manifest name.
        Map<String, byte[]> apks = new LinkedHashMap<>();
        apks.put("base.apk", TestFiles.read(base()));
        apks.put("split_config.armeabi_v7a.apk", split("config.armeabi_v7a", "lib/armeabi-v7a/libgame.so"));
        texts = texts(open(TestFiles.zip(new File(dir, "game.apks"), apks)).gameDetailsDialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Game Label", "\uD83D\uDCE6 " + PKG, "\uD83D\uDCCC 3.4")));
    }

    @Test
    public void installCommitsFittingSplitsCopiesObbAndCompletes() throws Exception {
        MainActivity activity = open(xapk());
        activity.gameDetailsDialog.findViewById(R.id.filesButton).performClick();
        // Waits until the installer's session is committed, by which time the splits are written
        // and the OBBs copied.
        waitFor(() -> InstallHost.Session.committed.containsKey(activity.installer.sessionId));

        // The base first; the other splits in the work folder's listing order, without the x86_64 one.
        assertEquals("base.apk", NamedSession.names.get(0));
        // A set checks the members, and the size check rules out duplicates. The base is written
        // as base.apk, although the archive stores it as <package>.apk.
        assertEquals(Set.of("base.apk", "config.armeabi_v7a.apk", "config.en.apk", "config.xxhdpi.apk"),
                new HashSet<>(NamedSession.names));
        assertEquals(4, NamedSession.names.size());
        // install_path naming the file itself, then only its folder: both land in the game's OBB folder.
        File obbDir = new File(app.getObbDir().getParentFile(), PKG);
        // The bytes match the archive's OBB entries exactly, so the copy is byte for byte.
        assertArrayEquals(new byte[]{7, 7, 7}, TestFiles.read(new File(obbDir, "main.3." + PKG + ".obb")));
        assertArrayEquals(new byte[]{8}, TestFiles.read(new File(obbDir, "patch.3." + PKG + ".obb")));

        // Simulates the system reporting success for the session. After two seconds of looper
        // time, the activity has started the installed screen.
        InstallHost.answer(activity.installer.sessionId, PackageInstaller.STATUS_SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstalledActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void archiveWithoutApkEndsInErrorAndClimbingEntryStaysIn() throws Exception {
        // The archive has only non-APK entries, one of them named to climb out of the extraction
        // folder.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("../escape.txt", new byte[]{1});
        entries.put("readme.txt", new byte[]{2});
        MainActivity activity = open(TestFiles.zip(new File(dir, "empty.xapk"), entries));
        activity.gameDetailsDialog.findViewById(R.id.filesButton).performClick();
        // With no APK found, the flow ends in the error dialog instead of opening a session.
        waitFor(() -> activity.installErrorDialog != null && activity.installErrorDialog.isShowing());

        assertEquals("APK پیدا نشد", ((TextView) activity.installErrorDialog.findViewById(R.id.titleText)).getText().toString());
        // The climbing entry must not appear beside the extraction folder in the cache, and no
        // install session may be left behind.
        assertFalse(new File(app.getCacheDir(), "escape.txt").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void unsafeEntriesAreRefused() throws Exception {
        File root = new File(dir, "root");
        // resolveEntry returns null for any entry with a .. segment, even a/../inside.txt, which
        // would stay inside, and for absolute paths. A plain relative path resolves under root.
        assertNull(ArchiveExtractor.resolveEntry(root, "../escape.txt"));
        assertNull(ArchiveExtractor.resolveEntry(root, "a/../../escape.txt"));
        assertNull(ArchiveExtractor.resolveEntry(root, "a/../inside.txt"));
        assertNull(ArchiveExtractor.resolveEntry(root, "/etc/passwd"));
        assertEquals(new File(root, "a/game.apk").getCanonicalPath(),
                ArchiveExtractor.resolveEntry(root, "a/game.apk").getCanonicalPath());
    }

    @Test
    public void splitSelectionRules() {
        // The device supports arm64-v8a first and armeabi-v7a second.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        SplitSelector selector = new SplitSelector(new DeviceCompat(app));
        ApkAnalysis base = apk(null, "base"), arm64 = apk("config.arm64_v8a", "abi"), v7 = apk("config.armeabi_v7a", "abi"),
                x86 = apk("config.x86", "abi"), ldpi = apk("config.ldpi", "density"), xhdpi = apk("config.xhdpi", "density"),
                en = apk("config.en", "language"), fr = apk("config.fr", "language"), feature = apk("split_extra", "feature");
        // The input is deliberately shuffled, so the expected order below comes from the selector
        // and not from the list.
        SplitSelection chosen = selector.selectSplits(Arrays.asList(x86, v7, ldpi, arm64, base, xhdpi, fr, en, feature));
        // Base first, then in the given order: the best device ABI, the nearest density (160 dpi here),
        // the device's language, features.
        assertEquals(Arrays.asList(base, ldpi, arm64, en, feature), chosen.apks);
        assertEquals(PKG, chosen.packageName);

        // Unnamed density splits, with the device at 160 dpi: 120 and 200 are both 40 dpi away.
        // The tie goes to 200, even though 120 comes first in the input.
        ApkAnalysis d200 = apk(null, "density"), d120 = apk(null, "density");
        d200.density = 200;
        d120.density = 120;
        assertEquals(Arrays.asList(base, d200), selector.selectSplits(Arrays.asList(base, d120, d200)).apks);

        // Selection fails, with an empty list and a failure set, both when there is no base and
        // when no ABI split fits the device.
        SplitSelection noBase = selector.selectSplits(Arrays.asList(v7, en));
        assertTrue(noBase.apks.isEmpty());
        assertNotNull(noBase.failure);
        SplitSelection noAbi = selector.selectSplits(Arrays.asList(base, x86));
        assertTrue(noAbi.apks.isEmpty());
        assertNotNull(noAbi.failure);
    }

    // A bare analysis with no file behind it: isBase is true only for type "base", and the ABI
    // list is empty.
    private static ApkAnalysis apk(String split, String type) {
        ApkAnalysis a = new ApkAnalysis();
        a.splitName = split;
        a.isBase = "base".equals(type);
        a.type = type;
        a.packageName = PKG;
        a.abis = new ArrayList<>();
        return a;
    }

    private File base() throws Exception {
        // The base is passed through InstallHost.sign before use; the archive builders and the
        // APKS test reuse this file.
        return InstallHost.sign(TestFiles.apk(new File(dir, "base.apk"), PKG, "Game Label", "3.4", 21, null, null));
    }

    // A split APK named after its split, carrying one extra two-byte entry; its bytes are returned
    // so it can be nested in an archive.
    private byte[] split(String name, String entry) throws Exception {
        return TestFiles.read(TestFiles.apk(new File(dir, name + ".apk"), PKG, "Game Label", "3.4", 21, name,
                Map.of(entry, new byte[]{1, 2})));
    }

    /** manifest.json first (its icon path counts for the entries after it), then icon, APKs, OBB. */
    private File xapk() throws Exception {
        // Returns the cached archive, so aapt runs only on the first call.
        if (xapk != null) {
            return xapk;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 24×12 ARGB PNG; the details test identifies it by width and height.
        ImageIO.write(new BufferedImage(24, 12, BufferedImage.TYPE_INT_ARGB), "png", png);
        Map<String, byte[]> e = new LinkedHashMap<>();
        // Lists five splits, including config.x86_64, and two expansions: the main OBB's
        // install_path names the file itself, and the patch's names only its folder.
        e.put("manifest.json", ("{\"name\":\"Big Game\",\"package_name\":\"" + PKG + "\",\"version_name\":\"3.4\","
                + "\"icon\":\"icon.png\",\"split_apks\":[{\"id\":\"base\",\"file\":\"" + PKG + ".apk\"},"
                + "{\"id\":\"config.armeabi_v7a\",\"file\":\"config.armeabi_v7a.apk\"},{\"id\":\"config.x86_64\","
                + "\"file\":\"config.x86_64.apk\"},{\"id\":\"config.xxhdpi\",\"file\":\"config.xxhdpi.apk\"},"
                + "{\"id\":\"config.en\",\"file\":\"config.en.apk\"}],\"expansions\":[{\"file\":\"" + OBB
                + "\",\"install_path\":\"" + OBB + "\"},{\"file\":\"" + PATCH
                + "\",\"install_path\":\"Android/obb/" + PKG + "\"}]}").getBytes());
        e.put("icon.png", png.toByteArray());
        // The base is stored as <package>.apk, the file the manifest's base entry points to.
        e.put(PKG + ".apk", TestFiles.read(base()));
        e.put("config.armeabi_v7a.apk", split("config.armeabi_v7a", "lib/armeabi-v7a/libgame.so"));
        e.put("config.x86_64.apk", split("config.x86_64", "lib/x86_64/libgame.so"));
        e.put("config.xxhdpi.apk", split("config.xxhdpi", "res/drawable-xxhdpi/logo.png"));
        e.put("config.en.apk", split("config.en", "res/values-en/strings.xml"));
        e.put(OBB, new byte[]{7, 7, 7});
        e.put(PATCH, new byte[]{8});
        return xapk = TestFiles.zip(new File(dir, "game.xapk"), e);
    }

    /** Opens the file from another app and waits for the details dialog to be filled. */
    private MainActivity open(File file) {
        // A file URI, as another app would send it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file.getAbsoluteFile()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // Done once the dialog exists and its name no longer starts with the loading hourglass.
        waitFor(() -> activity.gameDetailsDialog != null && !((TextView) activity.gameDetailsDialog
                .findViewById(R.id.nameText)).getText().toString().startsWith("⏳"));
        return activity;
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 100 rounds, each advancing the main looper by 100 ms and then sleeping 20 ms so
        // background threads can post results. The final assert fails with "timed out".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // Collects the text of every TextView under view, depth-first, in layout order.
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
