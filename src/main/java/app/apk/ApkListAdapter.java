/*
 * Backs a file list with an adapter that shows only the entries in visibleItems, which
 * filterByExtension rebuilds from allItems. getView binds each row through an ItemViewHolder kept
 * as the row's tag and tints the type label by archive type. It also wires both the row and its
 * menu button to ItemClickListener, which passes the file to listener when one is set. Counts and
 * items come from visibleItems, not from the list passed to the superclass constructor.
 */
package app.apk;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.install.MainResultCallback;
import zx.coders.mginstaller.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ApkListAdapter extends ArrayAdapter {
    public ArrayList<FileItem> allItems;
    public Context context;
    public MainResultCallback listener;
    public ArrayList<FileItem> visibleItems;

    /**
     * Rebuilds visibleItems in allItems order. The value "all" copies everything. Any other value
     * keeps names that end in a dot plus that extension, ignoring case, so "apk" matches
     * "Game.APK" but not "Game.apks".
     */
    public void filterByExtension(String ext) {
        this.visibleItems.clear();
        if (ext.equals("all")) {
            this.visibleItems.addAll(this.allItems);
        } else {
            String lowerExt = ext.toLowerCase();
            Iterator<FileItem> it = this.allItems.iterator();
            while (it.hasNext()) {
                FileItem item = it.next();
                if (item.name.toLowerCase().endsWith("." + lowerExt)) {
                    this.visibleItems.add(item);
                }
            }
        }
        // Makes the attached list redraw with the new visibleItems.
        notifyDataSetChanged();
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public Object getItem(int i) {
        return this.visibleItems.get(i);
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        int colorRes;
        ItemViewHolder holder;
        View view2;
        // A null view means there is no row to recycle, so one is inflated and its holder is
        // stored as the tag; otherwise the tag set here earlier is reused.
        if (view == null) {
            view2 = LayoutInflater.from(this.context).inflate(R.layout.row, viewGroup, false);
            holder = new ItemViewHolder();
            holder.icon = (ImageView) view2.findViewById(R.id.icon);
            holder.nameView = (TextView) view2.findViewById(R.id.name);
            holder.typeView = (TextView) view2.findViewById(R.id.type);
            holder.sizeView = (TextView) view2.findViewById(R.id.size);
            holder.menuButton = (ImageView) view2.findViewById(R.id.menu_button);
            view2.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
            view2 = view;
        }
        FileItem item = this.visibleItems.get(i);
        if (item == null) {
            return view2;
        }
        holder.nameView.setText(item.name);
        holder.typeView.setText(item.type);
        String str = item.type;
        // Type strings other than APK, APKS and XAPK get the unknown color, and the comparison is
        // case-sensitive.
        switch (str) {
            case "APK":
                colorRes = R.color.apk_color;
                break;
            case "APKS":
                colorRes = R.color.apks_color;
                break;
            case "XAPK":
                colorRes = R.color.xapk_color;
                break;
            default:
                colorRes = R.color.unknown_color;
                break;
        }
        holder.typeView.setTextColor(ContextCompat.getColor(this.context, colorRes));
        // A real icon clears any tint left over from a recycled row; without an icon, the
        // placeholder is tinted with the type color.
        if (item.icon != null) {
            holder.icon.setImageDrawable(item.icon);
            holder.icon.setColorFilter((ColorFilter) null);
        } else {
            holder.icon.setImageResource(R.drawable.app_bg);
            holder.icon.setColorFilter(ContextCompat.getColor(this.context, colorRes));
        }
        holder.sizeView.setText(item.formatSize());
        // Mode 0 marks the menu button and mode 1 the row; new listeners are created on every bind
        // so that a recycled row reports this position's item, not an old one.
        holder.menuButton.setOnClickListener(new ItemClickListener(this, item, 0));
        view2.setOnClickListener(new ItemClickListener(this, item, 1));
        return view2;
    }

    public ApkListAdapter(Context ctx, int layoutResourceId, List<FileItem> items) {
        super(ctx, layoutResourceId, items);
    }
}
