/*
 * Drives the main screen's tip-card storage scan under Robolectric, against a fake external
 * storage root that is rebuilt for each test. Each test first calls storage() to wipe and repoint
 * the root, then writes fixture files. start() grants the install and all-files permissions before
 * building MainActivity, and scan() clicks the card and pumps the main looper until the activity
 * clears its searching dialog. The found-files dialog is then read through its decor view: row
 * names, type labels, sizes and the count text are compared with values worked out from the files
 * on disk.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.apk.FileIconScanner;
import app.appcompat.AppDialog;
import zx.coders.mginstaller.Activities.MainActivity;

/** Job 9: the tip card scans storage, lists the package files found, and opens the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class StorageScanTest {
    // External storage for these tests: under target, or in /srv when the project's own path holds
    // a word the scan ignores (such as "tmp").
    private static final File ROOT = storageRoot();

    /**
     * Runs once, for the static ROOT. The absolute path is checked against every ignored directory
     * name, ignoring case. If the project path itself held one of those names, the scanner would
     * skip the whole root and every test would find nothing. For example, a checkout under a tmp
     * folder falls back to /srv/scanstorage.
     */
    private static File storageRoot() {
        File root = new File("target/scanstorage").getAbsoluteFile();
        for (String ignored : FileIconScanner.IGNORED_DIRS) {
            if (root.getPath().toLowerCase().contains(ignored.toLowerCase())) {
                return new File("/srv/scanstorage");
            }
        }
        return root;
    }

    @Test
    public void tipCardScansListsAndOpensTheChosenFile() throws Exception {
        // This must come before any fixture is written, because storage() deletes the whole root.
        storage();
        // The base APK is built outside ROOT so the scan does not list it; its bytes are copied
        // into both archives below.
        File base = TestFiles.apk(new File("target/scanbase.apk"), "com.example.pack", "Pack", "2.0",
                21, null, null);
        TestFiles.zip(new File(ROOT, "Download/pack.xapk"), Map.of("manifest.json",
                "{\"package_name\":\"com.example.pack\"}".getBytes(), "base.apk", TestFiles.read(base)));
        TestFiles.zip(new File(ROOT, "Games/split.apks"), Map.of("base.apk", TestFiles.read(base)));
        // Of the six files written here, only pack.xapk, split.apks and game.apk should be listed.
        // The hidden-folder APK, the zero-byte APK and the .txt file are expected to be skipped,
        // which the count of 3 checks.
        TestFiles.apk(new File(ROOT, "Download/game.apk"), "com.example.game", "Game", "1.0", 21, null, null);
        TestFiles.apk(new File(ROOT, ".hidden/secret.apk"), "com.example.secret", "Secret", "1.0", 21, null, null);
        write("Download/empty.apk", "");
        write("Download/notes.txt", "x");
        MainActivity activity = start();

        // The searching dialog is already dismissed, but its views keep their last state, which
        // shows the scan stopped at 95% while details load.
        View searching = scan(activity);
        assertEquals(View.VISIBLE, searching.findViewById(R.id.progressContainer).getVisibility());
        assertEquals(95, ((ProgressBar) searching.findViewById(R.id.progressBar)).getProgress());
        assertEquals("95%", text(searching, R.id.searchPercentText));
        assertEquals("در حال بارگذاری اطلاعات...", text(searching, R.id.searchMessageText));

        View found = activity.foundGamesDialog.getWindow().getDecorView();
        assertTrue(activity.foundGamesDialog.isShowing());
        assertEquals("3 فایل", text(found, R.id.foundGamesCount));
        ListView list = found.findViewById(R.id.foundGamesListView);
        // A TreeMap sorts the rows by name, so the comparison does not depend on the order the
        // list shows them in.
        Map<String, String> rows = new TreeMap<>();
        View gameRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(text(row, R.id.name), text(row, R.id.type) + " " + text(row, R.id.size));
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
            gameRow = text(row, R.id.name).equals("game.apk") ? row : gameRow;
        }
        // Expected sizes are read from the files on disk and formatted with the same B/KB rule as
        // the rows, so the assert holds whatever size aapt produces.
        assertEquals("{game.apk=APK " + size("Download/game.apk") + ", pack.xapk=XAPK " + size("Download/pack.xapk")
                + ", split.apks=APKS " + size("Games/split.apks") + "}", rows.toString());

        // Choosing a row closes and clears the found dialog, keeps a file-provider content URI for
        // the path under external storage, and opens the details dialog.
        gameRow.performClick();
        idle();
        assertNull(activity.foundGamesDialog);
        assertFalse(found.isAttachedToWindow());
        assertEquals("content://MGInstaller.ModdingGame.ir.fileprovider/external/Download/game.apk",
                activity.pendingUri.toString());
        assertTrue(activity.gameDetailsDialog.isShowing());
        View details = activity.gameDetailsDialog.getWindow().getDecorView();
        // While details load on another thread, the name starts with an hourglass. The loop polls
        // up to 100 times, 50 ms apart, pumping the main looper so the result gets posted.
        for (int i = 0; i < 100 && text(details, R.id.nameText).startsWith("⏳"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("game", text(details, R.id.nameText).toLowerCase());
    }

    @Test
    public void scanSkipsEmptyHiddenTmpAndOtherFilesAndSaysNothingWasFound() throws Exception {
        // Every file here should be refused: a zero-byte APK, extensions that are not package
        // types (.txt, .apk.zip), a hidden folder, and a folder named with an ignored word
        // (tmpfiles).
        storage();
        write("Download/empty.apk", "");
        write("Download/notes.txt", "x");
        write("Download/game.apk.zip", "x");
        write(".hidden/secret.apk", "x");
        write("Download/tmpfiles/left.apk", "x");
        MainActivity activity = start();

        scan(activity);
        // When nothing is found, the scan shows a toast instead of the found dialog, so the
        // searching dialog is the only one ever shown.
        assertEquals("هیچ فایل APK، XAPK یا APKS پیدا نشد", ShadowToast.getTextOfLatestToast());
        assertNull(activity.foundGamesDialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tabsNarrowTheListAndTheCountByExtension() throws Exception {
        storage();
        // The contents are placeholder bytes, so this test checks only naming; GAME.APK shows that
        // extension matching ignores case.
        write("Download/GAME.APK", "x");
        write("Download/a.apk", "x");
        write("Download/b.xapk", "x");
        write("Games/c.apks", "x");
        MainActivity activity = start();
        scan(activity);
        View found = activity.foundGamesDialog.getWindow().getDecorView();
        ListView list = found.findViewById(R.id.foundGamesListView);

        // Sorted names expected for each tab, parallel to tabs. The all tab comes last, so the
        // loop also checks that the full list comes back after filtering.
        String[] expected = {"[GAME.APK, a.apk]", "[b.xapk]", "[c.apks]", "[GAME.APK, a.apk, b.xapk, c.apks]"};
        int[] tabs = {R.id.showApkTab, R.id.showXapkTab, R.id.showApksTab, R.id.showAllTab};
        for (int t = 0; t < tabs.length; t++) {
            found.findViewById(tabs[t]).performClick();
            idle();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(text(list.getChildAt(i), R.id.name));
            }
            names.sort(null);
            assertEquals(expected[t], names.toString());
            // The count text follows the filtered list, not the total found by the scan.
            assertEquals(names.size() + " فایل", text(found, R.id.foundGamesCount));
        }
    }

    /** Clicks the tip card and lets the scan thread run until the searching dialog is gone. */
    private static View scan(MainActivity activity) throws Exception {
        activity.findViewById(R.id.cardTip).performClick();
        // The reference is taken right after the click, before the scan thread nulls the field, so
        // the dialog can still be inspected afterwards.
        AppDialog searching = activity.searchingDialog;
        // Waits at most 200 rounds of 50 ms for the field to become null, idling the main looper
        // each round so posted UI updates run.
        for (int i = 0; i < 200 && activity.searchingDialog != null; i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        // The shown-dialog history proves the searching dialog really appeared, even though it is
        // closed by now.
        assertTrue(ShadowDialog.getShownDialogs().contains(searching));
        assertFalse(searching.isShowing());
        return searching.getWindow().getDecorView();
    }

    private static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before setup(), so the activity starts with them already in
        // place.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void storage() {
        // Deleting and recreating the root keeps files from an earlier test out of the scan. The
        // storage directory is then pointed at ROOT, which is the tree the scan walks.
        deleteAll(ROOT);
        ROOT.mkdirs();
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
    }

    private static void write(String path, String content) throws Exception {
        File file = new File(ROOT, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /**
     * Mirrors the row format. Anything above 1024 bytes is shown as KB with two decimals (2048
     * gives "2.00 KB", using the default locale's decimal sign); anything else is shown in whole
     * bytes, so exactly 1024 stays "1024 B".
     */
    private static String size(String path) {
        long size = new File(ROOT, path).length();
        return size > 1024 ? String.format("%.2f KB", size / 1024.0d) : size + " B";
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks that are already due; it does not advance the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, so children are removed before their folder. listFiles returns null for a plain
     * file or a missing path, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
