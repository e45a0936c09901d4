/*
 * Registers a receiver through the Context.registerReceiver overload that takes a permission, a
 * handler and flags. A null handler runs onReceive on the main thread.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Registers a receiver with flags (API 33+).
 */
public final class ReceiverRegistrar33 {
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        context.registerReceiver(receiver, filter, permission, handler, flags);
    }
}
