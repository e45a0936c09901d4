/*
 * Installed-apps screen. onCreate styles the bottom navigation, wires the search field, the clear
 * and sort buttons, and builds a RecyclerView whose adapter shows filteredApps. loadApps reads
 * every package into allApps, then re-sets the search text. That makes AppSearchWatcher filter
 * allApps into filteredApps, sort them with applySort, and refresh the rows with updateList. When
 * an uninstall request returns with code 1001, the whole list is read again. loadApps needs
 * searchInput and adapter, so it must run after onCreate has set them.
 */
package zx.coders.mginstaller.Activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.install.AppEntry;
import app.install.AppSearchWatcher;
import app.install.AppSortComparator;
import app.install.InstalledAppsAdapter;
import app.install.InstalledOptionsListener;
import app.install.NavigationItemListener;
import androidx.core.content.res.ResourcesCompat;
import app.xapk.XapkExtractor;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import zx.coders.mginstaller.R;

/**
 * Installed-apps screen: every installed app with its version, size and icon, a live search, six
 * sort orders, and per row open, settings page and uninstall.
 */
public class InstalledActivity extends AppCompatActivity {

    /** Set while an uninstall request is open; onActivityResult clears it. */
    public boolean uninstalling = false;
    public EditText searchInput;
    public View clearButton;
    /**
     * Every installed package as last read. Only loadApps clears and refills it.
     */
    public final ArrayList<AppEntry> allApps = new ArrayList<>();
    /** What the list shows: allApps filtered by the search text, in the selected order. */
    public final ArrayList<AppEntry> filteredApps = new ArrayList<>();
    /** Sort order 1..6: name A–Z, name Z–A, size up, size down, install time up, install time down. */
    public int selectedFilter = 1;
    /**
     * Created in onCreate over filteredApps. updateList redraws through it.
     */
    public InstalledAppsAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installed);

        // The colors below are applied to both icons and labels, so the checked item's icon and
        // text change color together.
        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);

        // The checked state comes before the empty catch-all state, since the first match wins.
        int[][] states = {{android.R.attr.state_checked}, new int[]{}};
        // Index-aligned with states: success is used for the checked item and text_secondary for
        // every other item.
        int[] colors = {ContextCompat.getColor(this, R.color.success), ContextCompat.getColor(this, R.color.text_secondary)};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        bottomNav.setItemIconTintList(colorStateList);
        bottomNav.setItemTextColor(colorStateList);

        Typeface vazirmatn = ResourcesCompat.getFont(this, R.font.vazirmatn);
        // Assumes the menu view is bottomNav's first child and that each item's label TextViews
        // sit one level below the item. Deeper views are not reached.
        ViewGroup menuView = (ViewGroup) bottomNav.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View item = menuView.getChildAt(i);
            if (item instanceof ViewGroup) {
                ViewGroup itemGroup = (ViewGroup) item;
                for (int j = 0; j < itemGroup.getChildCount(); j++) {
                    View child = itemGroup.getChildAt(j);
                    // Each label gets Vazirmatn at 12 sp. A null font from getFont leaves the
                    // default typeface.
                    if (child instanceof TextView) {
                        ((TextView) child).setTypeface(vazirmatn);
                        ((TextView) child).setTextSize(12);
                    }
                }
            }
        }

        // The listener is set before the selection, so it also receives this initial selection.
        bottomNav.setOnItemSelectedListener(new NavigationItemListener(this, bottomNav, 0));
        bottomNav.setSelectedItemId(R.id.nav_installed);

        searchInput = findViewById(R.id.searchInput);
        clearButton = findViewById(R.id.clearButton);
        searchInput.addTextChangedListener(new AppSearchWatcher(this));
        // InstalledOptionsListener kind 0 serves the clear button and kind 1 the sort button.
        clearButton.setOnClickListener(new InstalledOptionsListener(this, 0));
        findViewById(R.id.sortButton).setOnClickListener(new InstalledOptionsListener(this, 1));

        RecyclerView recyclerView = findViewById(R.id.appsRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over filteredApps, so the rows follow whatever the search watcher
        // puts into that list before updateList is called.
        adapter = new InstalledAppsAdapter(this, filteredApps, 0);
        recyclerView.setAdapter(adapter);

        loadApps();
    }

    /**
     * Reads every installed app into allApps, then shows them through the search text and the
     * selected order.
     */
    public final void loadApps() {
        PackageManager pm = getPackageManager();
        // Cleared first, so a reload after an uninstall neither repeats rows nor keeps a removed
        // app.
        allApps.clear();
        // Flag 0 asks for the basic package fields only. Version name and first install time are
        // part of those fields.
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            ApplicationInfo info = packageInfo.applicationInfo;
            AppEntry entry = new AppEntry();
            entry.packageName = info.packageName;
            entry.label = pm.getApplicationLabel(info).toString();
            entry.versionName = packageInfo.versionName;
            entry.installTime = packageInfo.firstInstallTime;
            // Tests the FLAG_SYSTEM bit of the flags word, which marks apps that are part of the
            // system image.
            entry.isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            entry.icon = info.loadIcon(pm);
            // The size is the base APK plus its split APKs; a missing file counts as 0.
            entry.sizeBytes = info.sourceDir != null ? new File(info.sourceDir).length() : 0;
            // An app without splits has null splitSourceDirs, so only the base file counts. For
            // example, a 10 MB base with two 2 MB splits gives 14 MB.
            if (info.splitSourceDirs != null) {
                for (String splitPath : info.splitSourceDirs) {
                    entry.sizeBytes += new File(splitPath).length();
                }
            }
            // Formatted once here, so binding a row does not format the size again.
            entry.sizeText = XapkExtractor.formatFileSize(entry.sizeBytes);
            allApps.add(entry);
        }
        // Setting the search text again runs AppSearchWatcher, which refills filteredApps from
        // allApps for the current query, sorts them and updates the list.
        searchInput.setText(searchInput.getText());
    }

    /** Sorts filteredApps by a sort order 1..6 (see selectedFilter). */
    public final void applySort(int order) {
        // A new comparator carries the chosen order each time. Collections.sort is stable, so
        // entries with equal keys keep their previous relative order.
        Collections.sort(filteredApps, new AppSortComparator(order));
    }

    /** Shows the current filteredApps. */
    public final void updateList() {
        // Redraws every row. Nothing smaller is known, because filteredApps is refilled and sorted
        // as a whole.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is AppItemActionListener's uninstall request. Whatever its outcome, the next
        // uninstall is allowed again and the list is read again, so a removed app leaves it.
        if (requestCode == 1001) {
            uninstalling = false;
            loadApps();
        }
    }
}
