/*
 * Sets up the tools screen. It inflates the layout and styles the bottom navigation bar:
 * checked-state colors for icons and labels, plus a font and text size applied directly to each
 * item's label views. It then attaches the shared navigation listener, marks the tools item as
 * selected, and gives each tool entry its own click listener tagged with a distinct index.
 */
package zx.coders.mginstaller.Activities;

import androidx.core.content.ContextCompat;

import androidx.core.content.res.ResourcesCompat;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.install.NavigationItemListener;

import app.install.ToolsClickListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import zx.coders.mginstaller.R;

public class ToolsActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);

        setContentView(R.layout.zx_coders_mginstaller_toolsactivity);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigationView);

        int activeColor = ContextCompat.getColor(this, R.color.settings_button);
        int inactiveColor = ContextCompat.getColor(this, R.color.text_secondary);

        // A ColorStateList uses the first state set that matches, so the empty set acts as the
        // fallback and must come last. A checked item gets activeColor and every other item gets
        // inactiveColor.
        int[][] states = {{android.R.attr.state_checked}, new int[]{}};
        int[] colors = {activeColor, inactiveColor};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        bottomNav.setItemIconTintList(colorStateList);
        bottomNav.setItemTextColor(colorStateList);

        Typeface typeface = ResourcesCompat.getFont(this, R.font.google_sans_medium);
        // This relies on the bar's first child being the menu container whose item views hold
        // TextView labels. Every label found one level down gets the typeface and a size of 12,
        // which setTextSize(float) reads as scaled pixels.
        ViewGroup menuView = (ViewGroup) bottomNav.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View child = menuView.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup itemView = (ViewGroup) child;
                for (int j = 0; j < itemView.getChildCount(); j++) {
                    View subChild = itemView.getChildAt(j);
                    if (subChild instanceof TextView) {
                        TextView textView = (TextView) subChild;
                        textView.setTypeface(typeface);
                        textView.setTextSize(12);
                    }
                }
            }
        }

        bottomNav.setOnItemSelectedListener(new NavigationItemListener(this, bottomNav, 2));
        // Marks the tools item checked so it shows in the active color from the tint list above.
        bottomNav.setSelectedItemId(R.id.toolsFragment);

        // All seven entries share one listener class, and the integer from 0 to 6 is the only
        // thing that tells which entry was tapped.
        findViewById(R.id.apkInstaller).setOnClickListener(new ToolsClickListener(this, 0));
        findViewById(R.id.apkUninstaller).setOnClickListener(new ToolsClickListener(this, 1));
        findViewById(R.id.apkv3Signer).setOnClickListener(new ToolsClickListener(this, 2));
        findViewById(R.id.patchguide).setOnClickListener(new ToolsClickListener(this, 3));
        findViewById(R.id.mgupdate).setOnClickListener(new ToolsClickListener(this, 4));
        findViewById(R.id.donation).setOnClickListener(new ToolsClickListener(this, 5));
        findViewById(R.id.faq).setOnClickListener(new ToolsClickListener(this, 6));
    }
}
