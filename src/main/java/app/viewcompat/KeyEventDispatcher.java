package app.viewcompat;

import android.view.KeyEvent;

/**
 * Dispatches a key event past the owner's own override, to the platform's handling.
 */
public interface KeyEventDispatcher {
    boolean dispatchKeyEvent(KeyEvent keyEvent);
}
