/*
 * Applies the params when built: cancelable always, and the view as content only when one was
 * given, leaving the content empty otherwise.
 */
package app.appcompat;

import android.content.Context;

/**
 * The dialog a DialogBuilder creates: shows the params' view as its content, cancelable as the
 * params say.
 */
public final class AppDialog extends AppCompatDialog {
    public AppDialog(Context context, int theme, DialogParams params) {
        super(context, theme);
        setCancelable(params.cancelable);
        if (params.view != null) {
            setContentView(params.view);
        }
    }
}
