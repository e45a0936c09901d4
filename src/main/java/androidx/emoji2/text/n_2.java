package androidx.emoji2.text;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device offers to an APK: its ABIs, and through context its screen density and locale.
 */
public final class n_2 {
    public final Context context;
    public final int kind;

    public n_2(Context context, int kind) {
        this.context = context.getApplicationContext();
        this.kind = kind;
    }

    /** Whether the device supports any of the given ABIs. */
    public static boolean c(List<String> abis) {
        ArrayList<String> supported = b();
        for (String abi : abis) {
            if (supported.contains(abi)) {
                return true;
            }
        }
        return false;
    }

    /** The device's ABIs, best first, as the system orders them. */
    public static ArrayList<String> b() {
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
