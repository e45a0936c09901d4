/*
 * RecyclerView row holder whose button, image and text fields start null; the constructor only
 * hands the row view to the superclass, so whoever builds it must assign them.
 */
package app.apk;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class AppViewHolder extends RecyclerView.ViewHolder {
    public Button actionButton;
    public ImageView icon;
    public TextView infoView;
    public TextView nameView;
    public TextView sizeView;
    public TextView typeView;

    public AppViewHolder(View view) {
        super(view);
    }
}
