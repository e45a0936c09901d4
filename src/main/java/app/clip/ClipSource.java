/*
 * Exposes another app's shared content by Uri and description, plus an extra object and a release
 * call.
 */
package app.clip;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Content handed over by another app: its Uri, its description and a link Uri.
 */
public interface ClipSource {
    Uri getPrimaryUri();

    ClipDescription getDescription();

    Uri getTertiaryUri();

    Object getExtra();

    void release();
}
