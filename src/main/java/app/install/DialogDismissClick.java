/*
 * Click listener that closes the dialog it was built with. Every action value, including the 0 and
 * 1 passed by ToolsClickListener, ends in dismiss().
 */
package app.install;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissClick implements View.OnClickListener {
    public final Dialog dialog;

    public final int action;

    public DialogDismissClick(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (action) {
            case 0x0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
