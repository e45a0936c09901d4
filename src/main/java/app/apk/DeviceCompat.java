/*
 * Answers what this device supports: the ABI checks are static and read Build directly, while the
 * held context serves the density and locale lookups.
 */
package app.apk;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device offers to an APK: its ABIs, and through context its screen density and locale.
 */
public final class DeviceCompat {
    public final Context context;

    public DeviceCompat(Context context) {
        // The application context is kept so that this object does not hold on to a short-lived
        // activity.
        this.context = context.getApplicationContext();
    }

    /** Whether the device supports any of the given ABIs. */
    public static boolean supportsAnyAbi(List<String> abis) {
        // An empty list, or one naming no device ABI, returns false.
        ArrayList<String> supported = supportedAbis();
        for (String abi : abis) {
            if (supported.contains(abi)) {
                return true;
            }
        }
        return false;
    }

    /** The device's ABIs, best first, as the system orders them. */
    public static ArrayList<String> supportedAbis() {
        ArrayList<String> abis = new ArrayList<>();
        if (Build.SUPPORTED_ABIS != null) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi != null && !abi.isEmpty()) {
                    abis.add(abi);
                }
            }
        }
        return abis;
    }
}
