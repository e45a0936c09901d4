package app.common;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.viewcompat.KeyEventDispatcher;

/**
 * Base of the action bar's animation-end actions (finish runs once the animation is over), and
 * the key dispatch shared by the dialogs.
 */
public abstract class ColorResources {

    public ColorResources(int ignored) {
    }

    public abstract void finish();

    /**
     * Hands the key event to the dispatcher, which calls the owner's superclass dispatch; the
     * library's KeyEventDispatcher first gives the views under decor their unhandled-key listeners
     * on platforms that lack them.
     */
    public static boolean dispatchKeyEvent(KeyEventDispatcher dispatcher, View decor, Window.Callback callback,
            KeyEvent keyEvent) {
        return androidx.core.view.KeyEventDispatcher.dispatchKeyEvent(dispatcher::dispatchKeyEvent, decor, callback,
                keyEvent);
    }
}
