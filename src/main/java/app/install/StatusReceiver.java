/*
 * Broadcast receiver that serves two roles, chosen by kind. For kind 0 it reads a package-install
 * status and forwards it to the MainActivity target on its UI thread. Any other kind only calls
 * the target's onBroadcast callback.
 */
package app.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import zx.coders.mginstaller.Activities.MainActivity;

public final class StatusReceiver extends BroadcastReceiver {
    
    /**
     * Its type must match kind: a MainActivity for kind 0, a BroadcastCallback otherwise, or the
     * cast in onReceive throws ClassCastException.
     */
    public final Object target;

    /**
     * 0 selects install-status handling; every other value selects the callback.
     */
    public final int kind;

    public StatusReceiver(
            int kind, Object target) {

        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object target = this.target;
        switch (kind) {
            case 0x0:
                // A null intent is ignored, with nothing posted.
                if (intent != null) {
                    // A broadcast without a status extra is treated as STATUS_FAILURE.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE);
                    Log.d("MainActivity", "📢 Install receiver - Status: " + status);

                    // The pending-user-action status is dropped. Only the other statuses are
                    // forwarded to the UI thread as a StatusDelivery.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Log.d("MainActivity", "STATUS_PENDING_USER_ACTION - ignoring");
                    } else {
                        // The delivery keeps the receiver, status and full intent so the UI side
                        // can read further extras; 0x2 is the delivery kind.
                        StatusDelivery result = new StatusDelivery(this, status, intent, 0x2);
                        ((MainActivity) target).postToUiThread(result);
                    }
                }
                return;
            default:
                ((androidx.fragment.app.BroadcastCallback) target).onBroadcast();
                return;
        }
    }
}
