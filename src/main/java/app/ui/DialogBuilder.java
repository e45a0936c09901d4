/*
 * Builder that holds a context, a theme and a DialogParams until create() turns them into an
 * AppDialog.
 */
package app.ui;

import android.content.Context;

import app.appcompat.AppDialog;
import app.appcompat.DialogParams;

/**
 * Collects the dialog's params, then create() builds the AppDialog with this builder's theme.
 */
public final class DialogBuilder {
    public final Context context;
    public final int theme;
    /**
     * One params object exists per builder. Callers fill it before create(), which passes it to
     * AppDialog together with the context and the theme.
     */
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public AppDialog create() {
        return new AppDialog(context, theme, params);
    }
}
