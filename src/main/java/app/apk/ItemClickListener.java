/*
 * Click handler that hands its FileItem to the adapter's listener. The listener is read at click
 * time, so one set after binding still receives clicks and a null one turns the click into a
 * no-op. Modes 0 and 1 take the same action.
 */
package app.apk;

import android.view.View;

import app.install.MainResultCallback;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final FileItem item;
    public final ApkListAdapter adapter;

    public ItemClickListener(ApkListAdapter adapter, FileItem item, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainResultCallback mainResultCallback = this.adapter.listener;
                if (mainResultCallback != null) {
                    mainResultCallback.onFileSelected(this.item);
                    break;
                }
                break;
            default:
                MainResultCallback mainResultCallback2 = this.adapter.listener;
                if (mainResultCallback2 != null) {
                    mainResultCallback2.onFileSelected(this.item);
                    break;
                }
                break;
        }
    }
}
