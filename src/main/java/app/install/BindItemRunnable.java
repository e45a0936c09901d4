/*
 * Fills one list row's views from an ApkItem, as a Runnable to be posted to the UI thread. Each
 * value is written from the item's current fields. The package type string picks both the fallback
 * icon and the type label colour. The installed-row visibility is set in both branches, so a row
 * reused for another item never keeps a stale state. Nothing is touched once the activity reports
 * it is not usable.
 */
package app.install;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

public final class BindItemRunnable implements Runnable {
    public final MainActivity activity;
    public final ApkItem item;
    public final ImageView icon;
    public final TextView titleText,typeLabel,packageLabel,versionLabel,sizeLabel,
            availableText,syncText;

    public final LinearLayout availableRow;

    public BindItemRunnable(MainActivity activity, ApkItem item, ImageView icon,
                            TextView titleText, TextView typeLabel, TextView packageLabel,
                            TextView versionLabel, TextView sizeLabel,
                            LinearLayout availableRow, TextView availableText,
                            TextView syncText) {
        this.activity = activity;
        this.item = item;
        this.icon = icon;
        this.titleText = titleText;
        this.typeLabel = typeLabel;
        this.packageLabel = packageLabel;
        this.versionLabel = versionLabel;
        this.sizeLabel = sizeLabel;
        this.availableRow = availableRow;
        this.availableText = availableText;
        this.syncText = syncText;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Skips every view update when the activity is no longer usable, so a late post does not
        // touch a dead screen.
        if (activity.isUsable()) {
            ApkItem item = this.item;
            Drawable itemIcon = item.icon;
            // A real icon is shown untinted; the null filter clears any tint left over from an
            // earlier fallback icon on the same view.
            if (itemIcon != null) {
                this.icon.setImageDrawable(itemIcon);
                this.icon.setColorFilter(null);
            } else {
                // Type matching is exact and case-sensitive: "XAPK" and "APKS" get their own
                // drawables, and any other value, e.g. "apk" or null-safe "APK", falls back to the
                // plain APK icon tinted with the success colour.
                int iconRes = item.type.equals("XAPK") ? R.drawable.ic_xapk :
                        item.type.equals("APKS") ? R.drawable.ic_apks : R.drawable.ic_apk;
                this.icon.setImageResource(iconRes);
                this.icon.setColorFilter(ContextCompat.getColor(activity, R.color.success));
            }

            this.titleText.setText(item.name);
            this.typeLabel.setText(item.type);
            // Same three-way choice as the icon: XAPK colour, APKS colour, or success colour for
            // anything else.
            this.typeLabel.setTextColor(ContextCompat.getColor(activity,
                    item.type.equals("XAPK") ? R.color.xapk_color : item.type.equals("APKS") ? R.color.apks_color : R.color.success));

            this.packageLabel.setText("\uD83D\uDCE6 " + item.packageName);
            this.versionLabel.setText("\uD83D\uDCCC " + item.version);
            this.sizeLabel.setText("\uD83D\uDCBE " + item.size);

            // The installed row is only visible for installed items and is set to GONE otherwise,
            // so it takes no layout space.
            if (item.installed) {
                this.availableRow.setVisibility(View.VISIBLE);
                this.availableText.setText("✅ موجود");
                this.availableText.setTextColor(ContextCompat.getColor(activity, R.color.success));
            } else {
                this.availableRow.setVisibility(View.GONE);
            }

            // The compatibility label is written the same way for every item, with no check on the
            // item.
            this.syncText.setText("✅ سازگار");
            this.syncText.setTextColor(ContextCompat.getColor(activity, R.color.success));
        }
    }
}
