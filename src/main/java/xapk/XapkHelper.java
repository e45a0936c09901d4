/*
 * Static-only helper. getConfirmIntent uses the typed getParcelableExtra overload added in API 33,
 * so callers must not reach it on older versions.
 */
package xapk;

import android.content.Intent;

public final class XapkHelper {
    private XapkHelper() {
    }

    /** API 33+: the system confirmation intent a PackageInstaller callback carries in EXTRA_INTENT. */
    public static Intent getConfirmIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
