/*
 * Caches one list row's views as that row's tag so ApkListAdapter skips repeated lookups.
 */
package app.apk;

import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder {
    public ImageView icon;

    public ImageView menuButton;

    public TextView nameView;

    public TextView sizeView;

    public TextView typeView;
}
