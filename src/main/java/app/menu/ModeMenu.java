/*
 * Holds one action mode menu's shared state: its context, a default show-as-action value, the
 * callback that receives menu events, and the suspend flag. suspendUpdates and resumeUpdates only
 * toggle that flag.
 */
package app.menu;

import android.content.Context;

/**
 * An action mode's menu. While updates are suspended, item changes are not passed on.
 */
public final class ModeMenu {
    public final Context context;
    public int defaultShowAsAction;
    public MenuCallback callback;
    public boolean updatesSuspended;

    public ModeMenu(Context context) {
        this.context = context;
    }

    public void suspendUpdates() {
        this.updatesSuspended = true;
    }

    public void resumeUpdates() {
        this.updatesSuspended = false;
    }
}
