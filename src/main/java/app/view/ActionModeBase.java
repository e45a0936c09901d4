/*
 * Abstract action mode base. Subclasses supply the title, subtitle, custom view, menu and
 * inflater, and they implement invalidate and finish. The only state held here is the
 * title-optional flag.
 */
package app.view;

import android.view.MenuInflater;
import android.view.View;

import app.menu.ModeMenu;

/**
 * A contextual mode that replaces the action bar while it is active.
 */
public abstract class ActionModeBase {
    /**
     * Written by setTitleOptional. isTitleOptional is abstract, so each subclass decides whether
     * it reads this field.
     */
    public boolean titleOptional;

    public abstract void finish();

    public abstract View getCustomView();

    public abstract ModeMenu getMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract void invalidate();

    public abstract boolean isTitleOptional();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setTitle(int resId);

    public abstract void setTitle(CharSequence title);

    public void setTitleOptional(boolean titleOptional) {
        this.titleOptional = titleOptional;
    }
}
