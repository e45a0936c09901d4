package app.viewcompat;

import java.util.WeakHashMap;

/**
 * Per-view state kept without holding the views alive.
 */
public final class ViewStateHelper {
    public static final WeakHashMap cache = new WeakHashMap();
}
