/*
 * Static-only helper for install session params; the private constructor prevents instances.
 * configure calls setRequireUserAction, which exists only from API 31, so callers must check the
 * SDK level first.
 */
package compat;

import android.content.pm.PackageInstaller;

public final class SessionParamsCompat {
    private SessionParamsCompat() {
    }

    /** API 31+: the session asks to install without user action where the system allows it. */
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
