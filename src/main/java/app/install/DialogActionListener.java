/*
 * Routes dialog button clicks by a fixed action code. Code 0 applies the chosen sort to
 * InstalledActivity and dismisses the sort sheet. Code 1 hands MainActivity's game-details dialog
 * to postDialogAction and deletes the extractor's temporary file. Other codes dismiss the
 * permission dialog and then run an optional callback.
 */
package app.install;

import android.util.Log;
import android.view.View;

import app.xapk.XapkExtractor;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

/**
 * Click handler for dialog buttons. Action 0 expects target to be the sort dialog (BottomSheetDialog), action
 * 1 expects an XapkExtractor, and any other action expects a Runnable or null.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final int action;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final Object target;

    public DialogActionListener(androidx.appcompat.app.AppCompatActivity host, Object target, int action) {
        this.action = action;
        this.host = host;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int type = this.action;
        Object actionTarget = this.target;
        androidx.appcompat.app.AppCompatActivity activityHost = this.host;
        switch (type) {
            case 0: {
                int filter;
                InstalledActivity installedActivity = (InstalledActivity) activityHost;
                installedActivity.getClass();
                int id = view.getId();
                // Each sort option view maps to a filter code 1..6; a click from any other view id
                // returns without changing the sort or dismissing the sheet.
                if (id == R.id.sortNameAsc) {
                    filter = 1;
                } else if (id == R.id.sortNameDesc) {
                    filter = 2;
                } else if (id == R.id.sortSizeAsc) {
                    filter = 3;
                } else if (id == R.id.sortSizeDesc) {
                    filter = 4;
                } else if (id == R.id.sortTimeAsc) {
                    filter = 5;
                } else if (id != R.id.sortTimeDesc) {
                    return;
                } else {
                    filter = 6;
                }
                // selectedFilter is stored before sorting, so later searches in AppSearchWatcher
                // re-sort with the same choice.
                installedActivity.selectedFilter = filter;
                installedActivity.applySort(filter);
                installedActivity.updateList();
                ((com.google.android.material.bottomsheet.BottomSheetDialog) actionTarget).dismiss();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) activityHost;
                // Once the activity is finishing the click does nothing and the dialog state is kept.
                if (mainActivity.isUsable()) {
                    // The dialog reference is handed to postDialogAction and then cleared, so the
                    // field no longer points at this dialog.
                    mainActivity.postDialogAction(mainActivity.gameDetailsDialog);
                    mainActivity.gameDetailsDialog = null;
                    XapkExtractor xapkExtractor = (XapkExtractor) actionTarget;
                    xapkExtractor.deleteTempFile();
                }
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activityHost;
                if (mainActivity.isUsable()) {
                    // The permission dialog is dismissed before the callback runs, and exceptions
                    // from the callback are logged rather than thrown out of the click handler.
                    mainActivity.dismissPermissionDialog();
                    Runnable runnable = (Runnable) actionTarget;
                    if (runnable != null) {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error in onDeny", e);
                        }
                    }
                }
                return;
            }
        }
    }
}
