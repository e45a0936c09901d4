package A0;

import android.content.Context;

/**
 * The permission that guards the app's own broadcasts when receiver flags are not available.
 */
public final class e_2 {
    public static String i0(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
