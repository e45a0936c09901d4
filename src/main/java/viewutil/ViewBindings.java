/*
 * Null-safe lookup: a null root gives null instead of throwing, so callers must check the result
 * either way.
 */
package viewutil;

import android.view.View;

/**
 * Looks a view up by id inside the given root (the view-binding check of MainActivity).
 */
public final class ViewBindings {
    public static View findChildViewById(View rootView, int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }
}
