/*
 * Dialog base that routes content, titles, view lookup and menus through a lazily created
 * DialogDelegateImpl, which builds a sub-decor inside the window. The theme is resolved by the
 * same rule twice: once for the super constructor and once for the delegate. Content setters first
 * call initializeViewTreeOwners so the added views can find the dialog's owners. Key events go
 * through KeyEventDispatcher with a KeyEventForwarder, whose fallback reaches
 * Dialog.dispatchKeyEvent through superDispatchKeyEvent.
 */
package app.appcompat;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentDialog;
import androidx.core.view.KeyEventDispatcher;

import app.apk.ViewAnimationSet;

public abstract class AppCompatDialog extends ComponentDialog implements DialogCallback {
    public DialogDelegateImpl delegate;
    public final KeyEventForwarder keyEventForwarder;

    public AppCompatDialog(Context context, int i) {
        // A static helper is used because no instance code may run before super. For example,
        // theme 0 becomes the resource id of the context's dialogTheme attribute.
        super(context, resolveThemeResId(context, i));
        this.keyEventForwarder = new KeyEventForwarder(this);
        DialogDelegate delegate = getDelegate();
        int themeResId;
        if (i == 0) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(androidx.appcompat.R.attr.dialogTheme, typedValue, true);
            themeResId = typedValue.resourceId;
        } else {
            themeResId = i;
        }
        ((DialogDelegateImpl) delegate).themeResId = themeResId;
        // The delegate is created here at construction, and create runs again from onCreate after
        // onPreCreate.
        delegate.create();
    }

    // A theme of 0 means the dialog theme attribute of the context.
    private static int resolveThemeResId(Context context, int i) {
        if (i != 0) {
            return i;
        }
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.dialogTheme, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        initializeViewTreeOwners();
        DialogDelegateImpl impl = (DialogDelegateImpl) getDelegate();
        // The sub-decor must exist before its android.R.id.content container is looked up.
        // Afterwards the window callback is told that the content changed.
        impl.ensureSubDecor();
        ((ViewGroup) impl.subDecor.findViewById(android.R.id.content)).addView(view, layoutParams);
        impl.windowCallback.notifyContentChanged(impl.window.getCallback());
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // The delegate is destroyed only after the dialog window is dismissed.
        getDelegate().destroy();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        View decorView = getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(this.keyEventForwarder, decorView, this, keyEvent);
    }

    public final DialogDelegate getDelegate() {
        if (this.delegate == null) {
            // Created on the first call, which the constructor makes; later calls return the same
            // instance. The dialog itself is passed for two of its parameters.
            this.delegate = new DialogDelegateImpl(getContext(), getWindow(), this, this);
        }
        return this.delegate;
    }

    @Override
    public final View findViewById(int i) {
        DialogDelegateImpl impl = (DialogDelegateImpl) getDelegate();
        impl.ensureSubDecor();
        // Lookups go through the window after the sub-decor is built, so views inflated by the
        // delegate are found.
        return impl.window.findViewById(i);
    }

    public final boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final void invalidateOptionsMenu() {
        DialogDelegateImpl impl = (DialogDelegateImpl) getDelegate();
        // Nothing happens until the delegate has an action bar; once it does, the panel menu with
        // id 0 is invalidated.
        if (impl.actionBar != null) {
            impl.initActionBar();
            impl.actionBar.getClass();
            impl.invalidatePanelMenu(0);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // onPreCreate must run before the framework onCreate, and create after it.
        getDelegate().onPreCreate();
        super.onCreate(bundle);
        getDelegate().create();
    }

    @Override
    public final void onStop() {
        super.onStop();
        DialogDelegateImpl impl = (DialogDelegateImpl) getDelegate();
        impl.initActionBar();
        DecorActionBar actionBar = impl.actionBar;
        if (actionBar != null) {
            // On stop, show/hide animations are switched off and any running action bar animation
            // is cancelled.
            actionBar.showHideAnimationEnabled = false;
            ViewAnimationSet viewAnimationSet = actionBar.currentAnimation;
            if (viewAnimationSet != null) {
                viewAnimationSet.cancel();
            }
        }
    }

    @Override
    public void setContentView(int i) {
        initializeViewTreeOwners();
        getDelegate().setContentView(i);
    }

    @Override
    public final void setTitle(int i) {
        super.setTitle(i);
        // The title is set on both the Dialog window and the delegate; this resource form resolves
        // the string first.
        getDelegate().setTitle(getContext().getString(i));
    }

    @Override
    public void setContentView(View view) {
        initializeViewTreeOwners();
        getDelegate().setContentView(view);
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        getDelegate().setTitle(charSequence);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        initializeViewTreeOwners();
        getDelegate().setContentView(view, layoutParams);
    }
}
