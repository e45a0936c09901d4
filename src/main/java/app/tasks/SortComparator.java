/*
 * Comparator that puts AppEntry rows with a larger size value first.
 */
package app.tasks;

import java.util.Comparator;

import app.apk.AppEntry;

/**
 * Orders AppEntry rows newest install first; their size field holds the install time.
 */
public final class SortComparator implements Comparator<AppEntry> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(AppEntry first, AppEntry second) {
        // Comparing second against first gives descending order. For example, sizes 5 and 9 put
        // the row with 9 first. Long.compare avoids the overflow that subtracting two long values
        // could produce.
        return Long.compare(second.size, first.size);
    }
}
