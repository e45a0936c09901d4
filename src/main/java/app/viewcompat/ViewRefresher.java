/*
 * Static wrapper around ViewCompat.requestApplyInsets, so the view's window insets are dispatched
 * to it again.
 */
package app.viewcompat;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Asks a view for a new pass of window insets.
 */
public final class ViewRefresher {
    public static void refresh(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
