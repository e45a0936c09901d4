/*
 * Handles two controls of InstalledActivity by a fixed action code. Code 0 empties the search box
 * and hides its clear button. Any other code builds and shows a fresh sort bottom sheet. The sheet
 * dims all six options, highlights the one matching selectedFilter, and gives every option one
 * shared DialogActionListener that applies the choice and dismisses the sheet.
 */
package app.install;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.R;

public final class InstalledOptionsListener implements View.OnClickListener {
    public final int action;
    public final InstalledActivity activity;

    public InstalledOptionsListener(InstalledActivity installedActivity, int action) {
        this.action = action;
        this.activity = installedActivity;
    }

    @Override
    public final void onClick(View view) {
        InstalledActivity installedActivity = this.activity;
        switch (action) {
            case 0:
                // setText("") fires any TextWatcher on searchInput, so with AppSearchWatcher
                // attached the full list is restored and re-sorted too.
                installedActivity.searchInput.setText("");
                installedActivity.clearButton.setVisibility(View.GONE);
                break;
            default:
                // The sheet is inflated and built anew on every click, so no earlier highlight
                // carries over.
                View dialogView = installedActivity.getLayoutInflater().inflate(R.layout.sheet_sort, null);
                BottomSheetDialog dialog = new BottomSheetDialog(installedActivity, R.style.SortSheetTheme);
                dialog.setContentView(dialogView);
                dialog.setCancelable(true);
                if (dialog.getWindow() != null) {
                    // The transparent window background leaves only the sheet layout's own
                    // background visible.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                LinearLayout[] layouts = new LinearLayout[6];
                LinearLayout firstOption = (LinearLayout) dialogView.findViewById(R.id.sortNameAsc);
                LinearLayout secondOption = (LinearLayout) dialogView.findViewById(R.id.sortNameDesc);
                LinearLayout thirdOption = (LinearLayout) dialogView.findViewById(R.id.sortSizeAsc);
                LinearLayout fourthOption = (LinearLayout) dialogView.findViewById(R.id.sortSizeDesc);
                LinearLayout fifthOption = (LinearLayout) dialogView.findViewById(R.id.sortTimeAsc);
                LinearLayout sixthOption = (LinearLayout) dialogView.findViewById(R.id.sortTimeDesc);
                layouts[0] = firstOption;
                layouts[1] = secondOption;
                layouts[2] = thirdOption;
                layouts[3] = fourthOption;
                layouts[4] = fifthOption;
                layouts[5] = sixthOption;
                // All six options are first cleared and dimmed to 0.7 alpha, so at most one ends
                // up highlighted, and none when the position is out of range.
                for (int index = 0; index < 6; index++) {
                    View optionView = layouts[index];
                    if (optionView != null) {
                        optionView.setBackgroundResource(0);
                        optionView.setAlpha(0.7f);
                    }
                }
                // Highlight the option matching the current sort order
                View selected;
                // selectedFilter is stored as 1..6 by DialogActionListener, while these cases are
                // 0..5. They line up only through the value that SortOrder.position returns. Any other result
                // leaves every option dimmed.
                switch (SortOrder.position(installedActivity.selectedFilter)) {
                    // Case n picks layouts[n], in the order the ids were listed above: name
                    // ascending and descending, size ascending and descending, then install time
                    // ascending and descending.
                    case 0:
                        selected = layouts[0];
                        break;
                    case 1:
                        selected = layouts[1];
                        break;
                    case 2:
                        selected = layouts[2];
                        break;
                    case 3:
                        selected = layouts[3];
                        break;
                    case 4:
                        selected = layouts[4];
                        break;
                    case 5:
                        selected = layouts[5];
                        break;
                    default:
                        selected = null;
                        break;
                }
                // A null here means the position was out of range or that option view was missing
                // from the layout.
                if (selected != null) {
                    selected.setBackgroundResource(R.drawable.tab_background_selected);
                    selected.setAlpha(1.0f);
                }
                // One listener serves all six options because DialogActionListener tells them
                // apart by view id; passing the dialog lets it dismiss the sheet after sorting.
                DialogActionListener dialogActionListener = new DialogActionListener(installedActivity, dialog, 0);
                firstOption.setOnClickListener(dialogActionListener);
                secondOption.setOnClickListener(dialogActionListener);
                thirdOption.setOnClickListener(dialogActionListener);
                fourthOption.setOnClickListener(dialogActionListener);
                fifthOption.setOnClickListener(dialogActionListener);
                sixthOption.setOnClickListener(dialogActionListener);
                // show is called last, so the sheet appears with its highlight and listeners
                // already in place.
                dialog.show();
                break;
        }
    }
}
