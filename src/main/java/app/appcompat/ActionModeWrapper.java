/*
 * Action mode shown in a DecorActionBar's context view. Title, subtitle, custom view and the
 * title-optional flag are forwarded to that view, while menu events go to the ActionModeCallback.
 * A mode is live only while the action bar's actionMode field points at it; finish and invalidate
 * do nothing otherwise. finish hands the mode to the callback's onDestroy, either at once or
 * deferred to the end of the hide animation. It then drops the callback, so later menu clicks
 * return false.
 */
package app.appcompat;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

import app.menu.MenuCallback;
import app.menu.ModeMenu;
import app.ui.WindowModeCallback;
import app.view.ActionModeBase;
import app.view.ActionModeCallback;
import app.view.ModeMenuInflater;

public final class ActionModeWrapper extends ActionModeBase implements MenuCallback {
    /**
     * Set to null by finish; both menu callbacks check it before use.
     */
    public ActionModeCallback callback;
    public final Context context;
    /**
     * Weak so the wrapper does not keep a removed custom view alive. getCustomView returns null
     * when no view was set or the view was collected.
     */
    public WeakReference customViewRef;
    public final DecorActionBar host;
    public final ModeMenu menu;

    public ActionModeWrapper(DecorActionBar decorActionBar, Context context, WindowModeCallback windowModeCallback) {
        this.host = decorActionBar;
        this.context = context;
        this.callback = windowModeCallback;
        ModeMenu modeMenu = new ModeMenu(context);
        modeMenu.defaultShowAsAction = 1;
        this.menu = modeMenu;
        // The menu reports prepare events and item clicks back to this wrapper through
        // MenuCallback.
        modeMenu.callback = this;
    }

    @Override
    public final void finish() {
        DecorActionBar actionBar = this.host;
        if (actionBar.actionMode != this) {
            return;
        }
        // With deferDestroyMode set, the mode and callback are parked on the action bar, and
        // ActionModeFinisher calls onDestroy when the hide animation ends.
        if (actionBar.deferDestroyMode) {
            actionBar.deferredMode = this;
            actionBar.deferredCallback = this.callback;
        } else {
            this.callback.onDestroy(this);
        }
        this.callback = null;
        // Hides the mode bar, closes the context view and restores the overlay's hide-on-scroll
        // setting. Only after that is actionMode released, which makes further finish and
        // invalidate calls no-ops.
        actionBar.animateToMode(false);
        ActionBarContextView actionBarContextView = actionBar.contextView;
        actionBarContextView.closeMode();
        actionBar.overlayLayout.setHideOnContentScrollEnabled(actionBar.hideOnContentScroll);
        actionBar.actionMode = null;
    }

    @Override
    public final View getCustomView() {
        WeakReference weakReference = this.customViewRef;
        if (weakReference != null) {
            return (View) weakReference.get();
        }
        return null;
    }

    @Override
    public final ModeMenu getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        return new ModeMenuInflater(this.context);
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.host.contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.host.contextView.getTitle();
    }

    @Override
    public final void invalidate() {
        if (this.host.actionMode != this) {
            return;
        }
        ModeMenu modeMenu = this.menu;
        // Menu updates are suspended while the callback prepares items and resumed in finally, so
        // an exception from onPrepare cannot leave the menu suspended.
        modeMenu.suspendUpdates();
        try {
            this.callback.onPrepare(this, modeMenu);
        } finally {
            modeMenu.resumeUpdates();
        }
    }

    @Override
    public final boolean isTitleOptional() {
        return this.host.contextView.isTitleOptional();
    }

    @Override
    public final void setCustomView(View view) {
        this.host.contextView.setCustomView(view);
        this.customViewRef = new WeakReference(view);
    }

    @Override
    public final void setSubtitle(int i) {
        setSubtitle(this.host.context.getResources().getString(i));
    }

    @Override
    public final void onMenuPrepared(ModeMenu modeMenu) {
        // After finish the callback is null and late prepare events are ignored. Otherwise the
        // menu is prepared again and the overflow menu is opened.
        if (this.callback == null) {
            return;
        }
        invalidate();
        this.host.contextView.showOverflowMenu();
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        this.host.contextView.setSubtitle(charSequence);
    }

    @Override
    public final boolean onMenuItemClicked(ModeMenu modeMenu, MenuItem menuItem) {
        ActionModeCallback modeCallback = this.callback;
        if (modeCallback != null) {
            return modeCallback.onItemClicked(this, menuItem);
        }
        return false;
    }

    @Override
    public final void setTitle(int i) {
        setTitle(this.host.context.getResources().getString(i));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        this.host.contextView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptional(boolean titleOptional) {
        // titleOptional is inherited from ActionModeBase and is kept in step with the context
        // view.
        this.titleOptional = titleOptional;
        this.host.contextView.setTitleOptional(titleOptional);
    }
}
