package app.worker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import app.widget.FontCallback;

/**
 * Font resources (res/font) as Typefaces.
 */
public final class FontResources {
    public static Typeface getFont(Context context, int resId) {
        return ResourcesCompat.getFont(context, resId);
    }

    public static Typeface getTypeface(Context context, int resId) {
        return getFont(context, resId);
    }

    // fromXml is the layout-inflater request, the one ResourcesCompat's public getFont makes.
    public static Typeface load(Context context, int resId, TypedValue value, int style, FontCallback callback,
            boolean fromXml, boolean cachedOnly) {
        if (cachedOnly) {
            return ResourcesCompat.getCachedFont(context, resId);
        }
        return ResourcesCompat.getFont(context, resId, value, style, callback);
    }
}
