/*
 * Interface through which a ModeMenu's owner hears that the menu was prepared and that an item was
 * clicked.
 */
package app.menu;

import android.view.MenuItem;

/**
 * Told when a mode menu is prepared and when one of its items is clicked.
 */
public interface MenuCallback {
    void onMenuPrepared(ModeMenu menu);

    boolean onMenuItemClicked(ModeMenu menu, MenuItem item);
}
