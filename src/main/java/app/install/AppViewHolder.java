package app.install;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for one installed-app row. The view fields stay null until
 * InstalledAppsAdapter.onCreateViewHolder fills them.
 */
public final class AppViewHolder extends RecyclerView.ViewHolder {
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
