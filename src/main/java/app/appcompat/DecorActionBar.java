/*
 * Gathers the action bar's views and its action-mode and animation state in public fields for
 * other code to read and set. animateToMode changes only the context view's visibility; it runs no
 * animation itself.
 */
package app.appcompat;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;

import app.apk.ViewAnimationSet;
import app.view.ActionModeCallback;

/**
 * The window's action bar, as far as its action mode and its show/hide animation use it.
 */
public final class DecorActionBar {
    public Context context;
    public ActionBarOverlayLayout overlayLayout;
    public ActionBarContainer container;
    public ActionBarContextView contextView;
    public View contentView;
    public ActionModeWrapper actionMode;
    public ActionModeWrapper deferredMode;
    public ActionModeCallback deferredCallback;
    public boolean deferDestroyMode;
    public boolean hideOnContentScroll;
    public boolean contentAnimations;
    public boolean showHideAnimationEnabled;
    public ViewAnimationSet currentAnimation;

    public void animateToMode(boolean toActionMode) {
        // The context view is shown for the action mode and gone once it ends.
        contextView.setVisibility(toActionMode ? View.VISIBLE : View.GONE);
    }
}
