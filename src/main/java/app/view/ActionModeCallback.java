/*
 * Callback an action mode calls to prepare its ModeMenu, to pass on item clicks, and when the mode
 * is destroyed.
 */
package app.view;

import android.view.MenuItem;

import app.menu.ModeMenu;

/**
 * Receives an action mode's menu events and its end.
 */
public interface ActionModeCallback {
    boolean onPrepare(ActionModeBase mode, ModeMenu menu);

    boolean onItemClicked(ActionModeBase mode, MenuItem item);

    void onDestroy(ActionModeBase mode);
}
