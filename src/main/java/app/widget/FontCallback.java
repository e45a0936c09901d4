/*
 * Routes onFontLoaded to the library's abstract onFontRetrieved, so subclasses only implement the
 * ResourcesCompat callback.
 */
package app.widget;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Told when a font that loads later is ready or has failed.
 */
public abstract class FontCallback extends ResourcesCompat.FontCallback {
    public void onFontLoaded(Typeface typeface) {
        onFontRetrieved(typeface);
    }
}
