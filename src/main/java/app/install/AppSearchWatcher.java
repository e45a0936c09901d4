/*
 * Filters the installed-apps list as the user types, rebuilding filteredApps from allApps, then
 * re-sorting and redrawing it on every text change.
 */
package app.install;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import zx.coders.mginstaller.Activities.InstalledActivity;

public final class AppSearchWatcher implements TextWatcher {
    public final InstalledActivity activity;

    public AppSearchWatcher(InstalledActivity installedActivity) {
        this.activity = installedActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Trimming and lowercasing make the match ignore case and surrounding spaces, so "  Cal "
        // matches the label "Calculator".
        String lowerCase = charSequence.toString().trim().toLowerCase();
        InstalledActivity installedActivity = this.activity;
        if (lowerCase.isEmpty()) {
            installedActivity.clearButton.setVisibility(View.GONE);
            installedActivity.filteredApps.clear();
            installedActivity.filteredApps.addAll(installedActivity.allApps);
        } else {
            installedActivity.clearButton.setVisibility(View.VISIBLE);
            installedActivity.filteredApps.clear();
            for (AppEntry appEntry : installedActivity.allApps) {
                if (appEntry.label.toLowerCase().contains(lowerCase)) {
                    installedActivity.filteredApps.add(appEntry);
                }
            }
        }
        // Sorting runs after the rebuild because the rebuilt list is in allApps order;
        // selectedFilter keeps the sort the user last chose.
        installedActivity.applySort(installedActivity.selectedFilter);
        installedActivity.updateList();
    }
}
