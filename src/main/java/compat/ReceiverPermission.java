/*
 * Derives the permission name from the package name, so the name differs for every application id.
 */
package compat;

import android.content.Context;

/**
 * The permission that guards the app's own broadcasts when receiver flags are not available.
 */
public final class ReceiverPermission {
    public static String name(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
