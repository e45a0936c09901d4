package compat;

import android.content.pm.PackageInstaller;
import android.os.Build;

public final class SessionParamsCompat {
    private SessionParamsCompat() {
    }

    /** From API 31 the session asks to install without user action where the system allows it. */
    public static void configure(PackageInstaller.SessionParams params) {
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
    }
}
