/*
 * Resolves drawable ids through AppCompatResources. The shared instance lives in
 * ResourceManagerHolder.
 */
package app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads drawables, vector drawables included.
 */
public final class ResourceManager {
    // An unknown id throws Resources.NotFoundException whatever failIfNotKnown says.
    public Drawable getDrawable(Context context, int resId, boolean failIfNotKnown) {
        // AppCompatResources can inflate vector drawables on older API levels too, unlike a plain
        // Resources lookup.
        return AppCompatResources.getDrawable(context, resId);
    }
}
