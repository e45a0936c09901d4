/*
 * Exercises the installed-apps screen and the main screen's recent list against four packages
 * registered before each test: two from the installer in ME, one from another store and one system
 * app, with sizes and install times set so every sort gives a different order. Helpers lay a list
 * out at a fixed size and read its rows back; labels keeps only apps the test registered, through
 * the per-instance mine list, so any other listed package does not disturb expected orders.
 * started drains the recorded starts so each check sees the latest one.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
    /**
     * Installer name given to the apps the main screen counts as this installer's own.
     */
    private static final String ME = "MGInstaller.ModdingGame.ir";
    /**
     * Labels registered in this test; JUnit makes a new instance per test, so the list starts
     * empty each time.
     */
    private final List<String> mine = new ArrayList<>();
    private ShadowPackageManager pm;

    @Before
    public void register() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Sizes and times make name, size and time orders all differ: by size Core Services 500,
        // Chess 1000, Radio 2000, Notes 3000; by time Core Services 500, Notes 1000, Radio 2000,
        // Chess 3000.
        app("Notes", 3000, 1000, ME, 0);
        app("Chess", 1000, 3000, ME, 0);
        app("Radio", 2000, 2000, "com.android.vending", 0);
        app("Core Services", 500, 500, null, ApplicationInfo.FLAG_SYSTEM);
    }

    /** Registers package "test.<label>" with a base APK of size bytes, installed at time, with a launcher activity. */
    private void app(String label, int size, long time, String installer, int flags) throws Exception {
        // For example "Core Services" becomes test.coreservices: spaces dropped, lower-cased.
        String pkg = "test." + label.replace(" ", "").toLowerCase();
        File apk = new File("target/installed-apps/" + pkg + "/base.apk");
        apk.getParentFile().mkdirs();
        // The file's length is the size the screen shows, so exactly size zero bytes are written.
        Files.write(apk.toPath(), new byte[size]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Version and icon color both derive from size, so a row's version text and icon color
        // identify its app, e.g. Notes is v3000 with color 3000.
        info.versionName = "v" + size;
        info.firstInstallTime = time;
        info.lastUpdateTime = time;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        pm.installPackage(info);
        pm.setInstallSourceInfo(pkg, installer, installer);
        pm.setUnbadgedApplicationIcon(pkg, new ColorDrawable(size));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The launcher activity lets the screen's open button resolve a launch intent to the
        // package's .Main component.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        mine.add(label);
    }

    /** The rows of a screen's list, laid out; with labels, their registered apps' labels in order. */
    private static List<View> rows(Activity activity, int listId) {
        // Posted work such as adapter updates runs before measuring; 5000 px of height leaves room
        // to lay out every row, since a RecyclerView only creates children for rows that fit.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> labels(Activity activity, int listId) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(activity, listId)) {
            String label = text(row, R.id.nameText);
            // Rows of packages the test did not register are left out.
            if (mine.contains(label)) {
                labels.add(label);
            }
        }
        return labels;
    }

    private static View row(Activity activity, String label) {
        for (View row : rows(activity, R.id.appsRecycler)) {
            if (label.equals(text(row, R.id.nameText))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The activity last started; the host records each start twice, both records are taken. */
    private static Intent started(Activity activity) {
        // Dropping the for-result record keeps it from being taken for a later start by
        // getNextStartedActivityForResult, which the delete checks read.
        shadowOf(activity).getNextStartedActivityForResult();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static InstalledActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // betaText is the main screen's way into InstalledActivity; the screen is then built from
        // the intent that click recorded.
        main.findViewById(R.id.betaText).performClick();
        Intent intent = started(main);
        assertEquals(InstalledActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InstalledActivity.class, intent).setup().get();
    }

    @Test
    public void installedScreenListsAppsAndActsOnEachRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_installed);
        // Selecting the installed tab starts the same screen as betaText.
        assertEquals(InstalledActivity.class.getName(), started(main).getComponent().getClassName());
        InstalledActivity screen = openFromMain();
        ShadowActivity shadow = shadowOf(screen);

        View notes = row(screen, "Notes");
        assertEquals("v3000", text(notes, R.id.versionText));
        // 3000 bytes is 3000/1024 ≈ 2.93, shown as 2.9 KB; 1000 bytes is below 1024 and stays in
        // bytes.
        assertEquals("2.9 KB", text(notes, R.id.sizeText));
        assertEquals(3000, ((ColorDrawable) ((ImageView) notes.findViewById(R.id.iconView)).getDrawable()).getColor());
        assertEquals("1000 B", text(row(screen, "Chess"), R.id.sizeText));

        View core = row(screen, "Core Services");
        assertEquals("سیستمی", text(core, R.id.deleteButton));
        // A system app's delete button is disabled and relabelled, yet performClick still reaches
        // its listener, which only raises a toast and starts no uninstall.
        assertFalse(core.findViewById(R.id.deleteButton).isEnabled());
        core.findViewById(R.id.deleteButton).performClick();
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals("این برنامه سیستمی است", ShadowToast.getTextOfLatestToast());

        notes.findViewById(R.id.openButton).performClick();
        Intent launch = started(screen);
        assertEquals(new ComponentName("test.notes", "test.notes.Main"), launch.getComponent());
        notes.findViewById(R.id.infoButton).performClick();
        Intent details = started(screen);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:test.notes", details.getDataString());

        // The uninstall is started for a result with request code 1001; until that result comes
        // back, a second delete only raises a toast.
        notes.findViewById(R.id.deleteButton).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.intent.getAction());
        assertEquals("package:test.notes", request.intent.getDataString());
        row(screen, "Chess").findViewById(R.id.deleteButton).performClick();
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals("لطفاً ابتدا حذف فعلی را کامل کنید", ShadowToast.getTextOfLatestToast());

        // The package is removed before the OK result arrives, so the reload that follows no
        // longer lists Notes and deletes are accepted again.
        pm.deletePackage("test.notes");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Chess", "Core Services", "Radio"), labels(screen, R.id.appsRecycler));
        row(screen, "Chess").findViewById(R.id.deleteButton).performClick();
        assertEquals("package:test.chess", shadow.getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void eachSortOptionReordersAndIsMarkedNextTime() {
        InstalledActivity screen = openFromMain();
        // options and orders line up by index; orders follow the sizes and times given in
        // register.
        int[] options = {R.id.sortNameAsc, R.id.sortNameDesc, R.id.sortSizeAsc, R.id.sortSizeDesc, R.id.sortTimeAsc, R.id.sortTimeDesc};
        List<List<String>> orders = Arrays.asList(
                Arrays.asList("Chess", "Core Services", "Notes", "Radio"),
                Arrays.asList("Radio", "Notes", "Core Services", "Chess"),
                Arrays.asList("Core Services", "Chess", "Radio", "Notes"),
                Arrays.asList("Notes", "Radio", "Chess", "Core Services"),
                Arrays.asList("Core Services", "Notes", "Radio", "Chess"),
                Arrays.asList("Chess", "Radio", "Notes", "Core Services"));
        assertEquals(orders.get(0), labels(screen, R.id.appsRecycler));
        int current = 0;
        // The walk visits each option once and ends back on name ascending, the starting order, so
        // the default is also checked as a choice.
        for (int i : new int[]{1, 2, 3, 4, 5, 0}) {
            screen.findViewById(R.id.sortButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            for (int o = 0; o < 6; o++) {
                // In each opened sheet the current option has alpha 1 and the others 0.7, so the
                // choice is remembered between openings.
                assertEquals(o == current ? 1f : 0.7f, sheet.findViewById(options[o]).getAlpha(), 0f);
            }
            sheet.findViewById(options[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Choosing an option closes the sheet and reorders the list.
            assertFalse(sheet.isShowing());
            assertEquals(orders.get(i), labels(screen, R.id.appsRecycler));
            current = i;
        }
    }

    @Test
    public void searchNarrowsInTheSelectedOrderAndClearRestores() {
        InstalledActivity screen = openFromMain();
        screen.findViewById(R.id.sortButton).performClick();
        // Name descending is chosen first, so every filtered list below must keep that order:
        // Radio, Notes, Core Services, Chess.
        ShadowDialog.getLatestDialog().findViewById(R.id.sortNameDesc).performClick();
        TextView search = screen.findViewById(R.id.searchInput);
        View clear = screen.findViewById(R.id.clearButton);
        assertEquals(View.GONE, clear.getVisibility());

        search.setText("S");
        // Matching ignores case: "S" matches the s in Notes, Core Services and Chess but nothing
        // in Radio.
        assertEquals(Arrays.asList("Notes", "Core Services", "Chess"), labels(screen, R.id.appsRecycler));
        assertEquals(View.VISIBLE, clear.getVisibility());
        search.setText("ches");
        assertEquals(Arrays.asList("Chess"), labels(screen, R.id.appsRecycler));
        // A blank query counts as empty and shows all four apps.
        search.setText("  ");
        assertEquals(4, labels(screen, R.id.appsRecycler).size());
        search.setText("zzz");
        assertTrue(labels(screen, R.id.appsRecycler).isEmpty());

        clear.performClick();
        // Clear empties the field and hides itself, and the list returns in the chosen order, not
        // the default.
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(Arrays.asList("Radio", "Notes", "Core Services", "Chess"), labels(screen, R.id.appsRecycler));
    }

    @Test
    public void mainScreenListsFiveNewestOfThisInstallersAppsAndOpensOne() throws Exception {
        for (int i = 4; i <= 7; i++) {
            // Game4 to Game7 get times 4000 to 7000 and sizes 400 to 700 bytes.
            app("Game" + i, 100 * i, 1000L * i, ME, 0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only ME's apps count, so Radio and Core Services are excluded; of the six left the five
        // newest are kept, newest first, so Notes at time 1000 drops out.
        assertEquals(Arrays.asList("Game7", "Game6", "Game5", "Game4", "Chess"), labels(main, R.id.installedRecycler));
        View first = rows(main, R.id.installedRecycler).get(0);
        // Rows here show APK as source, and the install button starts the app's launcher activity.
        assertEquals("APK", text(first, R.id.sourceText));
        assertEquals("700 B", text(first, R.id.sizeText));
        first.findViewById(R.id.installButton).performClick();
        assertEquals(new ComponentName("test.game7", "test.game7.Main"), started(main).getComponent());
    }
}
