/*
 * Maps stored sort orders to positions by subtracting one.
 */
package app.install;

/**
 * Sort-order positions: the installed-apps screen stores its sort order as 1..6, and the sort
 * comparator and the sort sheet work with the positions 0..5.
 */
public final class SortOrder {

    /** The position (0..5) of a stored sort order (1..6); other values give a position outside it. */
    public static int position(int order) {
        // Stored order 3 gives position 2, while 0 gives -1.
        return order - 1;
    }
}
