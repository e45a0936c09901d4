/*
 * Orders AppEntry objects for the installed-apps list by label, size or install time, ascending or
 * descending, as chosen by the sortOrder fixed at construction.
 */
package app.install;

import java.util.Comparator;

public final class AppSortComparator implements Comparator {
    public final int sortOrder;

    public AppSortComparator(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public final int compare(Object first, Object second) {
        AppEntry appEntry = (AppEntry) first;
        AppEntry otherEntry = (AppEntry) second;
        // SortOrder.position turns the stored order into a case 0..5; any other result leaves
        // result at 0, so every pair compares equal.
        int order = SortOrder.position(sortOrder);
        int result = 0;
        switch (order) {
            case 0:
                result = appEntry.label.compareToIgnoreCase(otherEntry.label);
                break;
            case 1:
                result = otherEntry.label.compareToIgnoreCase(appEntry.label);
                break;
            case 2:
                result = Long.compare(appEntry.sizeBytes, otherEntry.sizeBytes);
                break;
            case 3:
                // Descending cases swap the operands instead of negating the result; for example,
                // sizes 10 and 20 give Long.compare(20, 10) = 1, which puts the larger first.
                result = Long.compare(otherEntry.sizeBytes, appEntry.sizeBytes);
                break;
            case 4:
                result = Long.compare(appEntry.installTime, otherEntry.installTime);
                break;
            case 5:
                result = Long.compare(otherEntry.installTime, appEntry.installTime);
                break;
            default:
                return result;
        }
        return result;
    }
}
