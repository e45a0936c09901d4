package xapk;

import android.content.Intent;
import android.os.Build;

public final class XapkHelper {
    private XapkHelper() {
    }

    /** The system confirmation intent a PackageInstaller callback carries in EXTRA_INTENT. */
    public static Intent getConfirmIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
