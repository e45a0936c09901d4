/*
 * Adapts an AppCompatDialog to KeyEventDispatcher.Component. The dispatcher's fallback then
 * reaches Dialog.dispatchKeyEvent instead of recursing into the dialog's own override.
 */
package app.appcompat;

import android.view.KeyEvent;

import androidx.core.view.KeyEventDispatcher;

public final class KeyEventForwarder implements KeyEventDispatcher.Component {
    public final AppCompatDialog dialog;

    public KeyEventForwarder(AppCompatDialog appCompatDialog) {
        this.dialog = appCompatDialog;
    }

    @Override
    public final boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        return this.dialog.superDispatchKeyEvent(keyEvent);
    }
}
