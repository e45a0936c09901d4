/*
 * AppCompatDialog forwards its content, title and lifecycle calls here; onPreCreate must come
 * before any inflation so that inflated views use the factory.
 */
package app.appcompat;

import android.view.View;
import android.view.ViewGroup;

/**
 * What AppCompatDialog hands its content, title and lifecycle to.
 */
public abstract class DialogDelegate {
    /** Before the dialog's onCreate: installs the view factory. */
    public abstract void onPreCreate();

    public abstract void create();

    public abstract void destroy();

    public abstract void setContentView(View view);

    public abstract void setContentView(int layoutResId);

    public abstract void setContentView(View view, ViewGroup.LayoutParams layoutParams);

    public abstract void setTitle(CharSequence title);
}
