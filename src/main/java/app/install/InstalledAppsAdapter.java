/*
 * Serves two lists from one RecyclerView adapter, chosen by mode. In mode 0 the host is
 * InstalledActivity and items are AppEntry rows whose three buttons are wired to
 * AppItemActionListener. In any other mode the host is an XapkExtractor and items are
 * app.apk.AppEntry rows whose single action button is wired to AppLaunchClickListener.
 * onCreateViewHolder and onBindViewHolder must agree on the mode, since each casts the holder,
 * host and items to that mode's types.
 */
package app.install;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.apk.AppLaunchClickListener;
import app.xapk.XapkExtractor;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.R;

public final class InstalledAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 0 selects the installed-apps layout and types; every other value selects the item_recent_app
     * layout and its types.
     */
    public final int mode;
    public final Object host;
    /**
     * The caller's list is kept, not copied, so rows show its contents as they are at the moment
     * they are bound.
     */
    public final List items;

    public InstalledAppsAdapter(Object host, ArrayList items, int mode) {
        this.mode = mode;
        this.host = host;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        switch (mode) {
            case 0:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String color;
        switch (this.mode) {
            case 0:
                AppViewHolder appViewHolder = (AppViewHolder) holder;
                AppEntry appEntry = (AppEntry) this.items.get(position);
                appViewHolder.nameView.setText(appEntry.label);
                appViewHolder.packageView.setText(appEntry.versionName);
                // packageView shows the version text and versionView shows the size text, matching
                // the layout ids they were found by.
                appViewHolder.versionView.setText(appEntry.sizeText);
                ImageView imageView = appViewHolder.iconView;
                // The fallback image is set explicitly because a recycled row would otherwise keep
                // the previous app's icon.
                if (appEntry.icon != null) {
                    imageView.setImageDrawable(appEntry.icon);
                } else {
                    imageView.setImageResource(R.drawable.app_bg);
                }
                // Both branches set enabled state, alpha, text and color, so a recycled row never
                // carries over another app's status look.
                if (appEntry.isSystem) {
                    color = "#666666";
                    // A disabled view does not deliver clicks, so a system app's delete button
                    // stays inert; AppItemActionListener repeats the system check anyway.
                    appViewHolder.statusView.setEnabled(false);
                    appViewHolder.statusView.setAlpha(0.5f);
                    appViewHolder.statusView.setText("سیستمی");
                } else {
                    color = "#FF7070";
                    appViewHolder.statusView.setEnabled(true);
                    appViewHolder.statusView.setAlpha(1.0f);
                    appViewHolder.statusView.setText("حذف");
                }
                appViewHolder.statusView.setTextColor(Color.parseColor(color));
                // Listeners are rebuilt on each bind so they always refer to the entry now shown
                // in this row; codes 0, 1 and 2 pick launch, details settings and uninstall.
                appViewHolder.openButton.setOnClickListener(new AppItemActionListener(this, appEntry, 0));
                appViewHolder.uninstallButton.setOnClickListener(new AppItemActionListener(this, appEntry, 1));
                appViewHolder.statusView.setOnClickListener(new AppItemActionListener(this, appEntry, 2));
                return;
            default:
                app.apk.AppViewHolder apkViewHolder = (app.apk.AppViewHolder) holder;
                app.apk.AppEntry apkEntry = (app.apk.AppEntry) items.get(position);
                String name = apkEntry.name;
                // The cast throws if the host is not an XapkExtractor, and getClass() throws if it
                // is null.
                XapkExtractor helper = (XapkExtractor) this.host;
                helper.getClass();
                // Names starting with an Arabic-script character are aligned to the view start, others
                // keep the default alignment
                apkViewHolder.nameView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                // Alignment is reset just above because a recycled view may still hold VIEW_START
                // from an earlier Arabic-script name.
                if (name != null && !name.isEmpty()) {
                    char charAt = name.charAt(0);
                    // The ranges are U+0600..U+06FF, U+FB50..U+FDFF and U+FE70..U+FEFF; a name
                    // starting with 'A' (65) misses all of them and keeps gravity alignment.
                    if ((charAt >= 1536 && charAt <= 1791) || ((charAt >= 64336 && charAt <= 65023) || (charAt >= 65136 && charAt <= 65279))) {
                        apkViewHolder.nameView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                }
                apkViewHolder.nameView.setText(apkEntry.name);
                // The type line is hidden when checksum is null or empty, and GONE makes it take
                // no space in the row.
                if (apkEntry.checksum != null && !apkEntry.checksum.isEmpty()) {
                    apkViewHolder.typeView.setText(apkEntry.checksum);
                    apkViewHolder.typeView.setVisibility(View.VISIBLE);
                } else {
                    apkViewHolder.typeView.setVisibility(View.GONE);
                }
                apkViewHolder.infoView.setText(apkEntry.versionName);
                apkViewHolder.sizeView.setText(apkEntry.path);
                ImageView apkIconView = apkViewHolder.icon;
                if (apkEntry.icon != null) {
                    apkIconView.setImageDrawable(apkEntry.icon);
                } else {
                    apkIconView.setImageResource(R.drawable.app_bg);
                }
                AppLaunchClickListener appLaunchClickListener = new AppLaunchClickListener(this, apkEntry);
                apkViewHolder.actionButton.setOnClickListener(appLaunchClickListener);
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is ignored; the layout and holder type depend only on mode.
        switch (this.mode) {
            case 0:
                View itemView = ((InstalledActivity) this.host).getLayoutInflater().inflate(R.layout.item_installed_app, viewGroup, false);
                AppViewHolder appViewHolder = new AppViewHolder(itemView);
                appViewHolder.iconView = (ImageView) itemView.findViewById(R.id.iconView);
                appViewHolder.nameView = (TextView) itemView.findViewById(R.id.nameText);
                appViewHolder.packageView = (TextView) itemView.findViewById(R.id.versionText);
                appViewHolder.versionView = (TextView) itemView.findViewById(R.id.sizeText);
                appViewHolder.openButton = (TextView) itemView.findViewById(R.id.openButton);
                // uninstallButton is bound to R.id.infoButton and statusView to R.id.deleteButton;
                // onBindViewHolder relies on these pairings.
                appViewHolder.uninstallButton = (TextView) itemView.findViewById(R.id.infoButton);
                appViewHolder.statusView = (TextView) itemView.findViewById(R.id.deleteButton);
                return appViewHolder;
            default:
                XapkExtractor helper = (XapkExtractor) this.host;
                // helper.primary is cast to Context to get an inflater, so it must hold a Context.
                View apkItemView = LayoutInflater.from((Context) helper.primary).inflate(R.layout.item_recent_app, viewGroup, false);
                app.apk.AppViewHolder apkViewHolder = new app.apk.AppViewHolder(apkItemView);
                apkViewHolder.icon = (ImageView) apkItemView.findViewById(R.id.iconView);
                apkViewHolder.nameView = (TextView) apkItemView.findViewById(R.id.nameText);
                apkViewHolder.typeView = (TextView) apkItemView.findViewById(R.id.sourceText);
                apkViewHolder.infoView = (TextView) apkItemView.findViewById(R.id.timeText);
                apkViewHolder.sizeView = (TextView) apkItemView.findViewById(R.id.sizeText);
                apkViewHolder.actionButton = (Button) apkItemView.findViewById(R.id.installButton);
                return apkViewHolder;
        }
    }
}
