/*
 * API 26 to 32 entry point for registering a receiver with flags.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Registers a receiver with flags (API 26 to 32).
 */
public final class ReceiverRegistrar26 {
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        // Passes every argument unchanged to ReceiverRegistrar33. The flags overload of
        // registerReceiver it ends up calling exists from API 26, so both entry points share the
        // same call.
        ReceiverRegistrar33.register(context, receiver, filter, permission, handler, flags);
    }
}
