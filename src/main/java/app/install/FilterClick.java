/*
 * Click handler for one filter tab: it refilters the list adapter by file type, refreshes the tab
 * styling and rewrites the count label. The filterIndex given at construction picks the type
 * string passed to filterByExtension. All four tabs are passed to setTabSelected in the same order
 * on every click. The count is read after filtering, so it reflects the new filter.
 */
package app.install;

import android.view.View;
import android.widget.TextView;

import app.apk.ApkListAdapter;
import zx.coders.mginstaller.Activities.MainActivity;

public final class FilterClick implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * countLabel shows the adapter's item count after each filter change.
     */
    public final TextView allTab, apkTab, xapkTab, apksTab, countLabel;

    public final ApkListAdapter adapter;
    /**
     * 0 is "all", 1 "apk", 2 "xapk"; any other value, negative included, falls to the "apks"
     * branch.
     */
    public final int filterIndex;

    public FilterClick(MainActivity activity, ApkListAdapter adapter,
                       TextView allTab, TextView apkTab, TextView xapkTab,
                       TextView apksTab, TextView countLabel, int filterIndex) {
        this.filterIndex = filterIndex;
        this.activity = activity;
        this.adapter = adapter;
        this.allTab = allTab;
        this.apkTab = apkTab;
        this.xapkTab = xapkTab;
        this.apksTab = apksTab;
        this.countLabel = countLabel;
    }

    @Override
    public final void onClick(View view) {
        TextView countLabel = this.countLabel;
        TextView allTab = this.allTab;
        TextView apksTab = this.apksTab;
        TextView xapkTab = this.xapkTab;
        TextView apkTab = this.apkTab;
        ApkListAdapter adapter = this.adapter;
        MainActivity activity = this.activity;
        // In each case the inner break and the outer break both leave the switch, so an unusable
        // activity simply skips the update.
        switch (filterIndex) {
            case 0x0:
                if (activity.isUsable()) {
                    adapter.filterByExtension("all");
                    activity.setTabSelected(allTab, apkTab, xapkTab, apksTab);
                    // Must follow filterByExtension: getCount is read after filtering, e.g. 12
                    // files of which 3 are xapk shows "3 فایل" on the xapk tab.
                    countLabel.setText(adapter.getCount() + " فایل");
                    break;
                }
                break;
            case 0x1:
                if (activity.isUsable()) {
                    adapter.filterByExtension("apk");
                    activity.setTabSelected(allTab, apkTab, xapkTab, apksTab);
                    countLabel.setText(adapter.getCount() + " فایل");
                    break;
                }
                break;
            case 0x2:
                if (activity.isUsable()) {
                    adapter.filterByExtension("xapk");
                    activity.setTabSelected(allTab, apkTab, xapkTab, apksTab);
                    countLabel.setText(adapter.getCount() + " فایل");
                    break;
                }
                break;
            default:
                if (activity.isUsable()) {
                    // Reached for filterIndex 3 and for any value outside 0..2.
                    adapter.filterByExtension("apks");
                    activity.setTabSelected(allTab, apkTab, xapkTab, apksTab);
                    countLabel.setText(adapter.getCount() + " فایل");
                    break;
                }
                break;
        }
    }
}
