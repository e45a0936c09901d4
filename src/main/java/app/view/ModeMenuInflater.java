/*
 * A MenuInflater bound to the given context, kept under its own type for action mode menus.
 */
package app.view;

import android.content.Context;
import android.view.MenuInflater;

/**
 * Inflates menu resources for an action mode's menu.
 */
public final class ModeMenuInflater extends MenuInflater {
    public ModeMenuInflater(Context context) {
        super(context);
    }
}
