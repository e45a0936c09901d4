/*
 * A mutable holder; cancelable starts true, so a builder must set it false explicitly.
 */
package app.appcompat;

import android.view.View;

/**
 * What a DialogBuilder is told before create(): the dialog's content view and whether back or an
 * outside tap may cancel it.
 */
public final class DialogParams {
    public View view;
    public boolean cancelable = true;
}
