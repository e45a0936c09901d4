package app.ui;

import app.view.ActionModeCallback;

/**
 * The window's callback for the action modes it starts.
 */
public interface WindowModeCallback extends ActionModeCallback {
}
