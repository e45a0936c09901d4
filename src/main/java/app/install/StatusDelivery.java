/*
 * Posted to the UI thread by the receiver; run casts the receiver's target to MainActivity, so
 * that target must be one, and hands it the status and intent as received.
 */
package app.install;

import android.content.Intent;

import zx.coders.mginstaller.Activities.MainActivity;

/**
 * Hands an install status received by a StatusReceiver to its MainActivity on the UI thread.
 */
public final class StatusDelivery implements Runnable {
    public final StatusReceiver receiver;
    public final int status;
    public final Intent intent;
    public final int kind;

    public StatusDelivery(StatusReceiver receiver, int status, Intent intent, int kind) {
        this.receiver = receiver;
        this.status = status;
        this.intent = intent;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((MainActivity) receiver.target).handleInstallStatus(status, intent);
    }
}
