package app.install;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import e0.Y_2;

/**
 * Holder for one installed-app row. The view fields stay null until InstalledAppsAdapter.d fills
 * them.
 */
public final class AppViewHolder extends Y_2 {
    public TextView statusView;
    public TextView uninstallButton;
    public TextView versionView;
    public TextView packageView;
    public ImageView iconView;
    public TextView openButton;
    public TextView nameView;

    public AppViewHolder(View view) {
        super(view);
    }
}
