/*
 * Drives the bottom navigation bar shared by three screens, chosen by action: 0 for
 * InstalledActivity, 1 for MainActivity and any other value for ToolsActivity. Each branch plays a
 * short pop animation on the tapped item and ignores taps on its own screen's item. Otherwise it
 * starts the other screen's activity and finishes the current one. In every branch nav_tools leads
 * to MainActivity and toolsFragment leads to ToolsActivity.
 */
package app.install;

import anim.PopEndAction;

import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.Activities.ToolsActivity;
import zx.coders.mginstaller.R;

public final class NavigationItemListener implements NavigationBarView.OnItemSelectedListener {
    /**
     * Fixes both the host's type for the cast below and which menu item counts as the current
     * screen.
     */
    public final int action;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final BottomNavigationView navigationView;

    public NavigationItemListener(androidx.appcompat.app.AppCompatActivity host, BottomNavigationView navigationView, int action) {
        this.action = action;
        this.host = host;
        this.navigationView = navigationView;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        BottomNavigationView bottomNavigationView = this.navigationView;
        androidx.appcompat.app.AppCompatActivity activityHost = this.host;
        switch (action) {
            case 0: {
                InstalledActivity installedActivity = (InstalledActivity) activityHost;
                installedActivity.getClass();
                View itemView = bottomNavigationView.findViewById(menuItem.getItemId());
                if (itemView != null) {
                    // The item grows to 1.25 times its size and rises 18 pixels over 160 ms;
                    // OvershootInterpolator lets it pass the target briefly before settling, and
                    // PopEndAction runs once that animation ends.
                    itemView.animate().scaleX(1.25f).scaleY(1.25f).translationY(-18f).setDuration(160L).setInterpolator(new OvershootInterpolator()).withEndAction(new PopEndAction(itemView)).start();
                }
                int itemId = menuItem.getItemId();
                android.content.Intent intent = null;
                // Returning true for the current screen's own item keeps it selected without
                // starting anything.
                if (itemId == R.id.nav_installed) {
                    return true;
                }
                if (itemId == R.id.nav_tools) {
                    intent = new android.content.Intent(installedActivity, MainActivity.class);
                } else if (itemId == R.id.toolsFragment) {
                    intent = new android.content.Intent(installedActivity, ToolsActivity.class);
                } else {
                    // Returning false for an unknown id tells the bar not to mark that item
                    // selected.
                    return false;
                }
                installedActivity.startActivity(intent);
                // finish removes this screen after starting the next, so Back does not return to
                // it and screens do not stack up on repeated switching.
                installedActivity.finish();
                return true;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) activityHost;
                mainActivity.getClass();
                View itemView = bottomNavigationView.findViewById(menuItem.getItemId());
                if (itemView != null) {
                    itemView.animate().scaleX(1.25f).scaleY(1.25f).translationY(-18f).setDuration(160L).setInterpolator(new OvershootInterpolator()).withEndAction(new PopEndAction(itemView)).start();
                }
                int itemId = menuItem.getItemId();
                android.content.Intent intent = null;
                // Here nav_tools is the current screen, so it is the item that returns without
                // navigating.
                if (itemId == R.id.nav_tools) {
                    return true;
                }
                if (itemId == R.id.nav_installed) {
                    intent = new android.content.Intent(mainActivity, InstalledActivity.class);
                } else if (itemId == R.id.toolsFragment) {
                    intent = new android.content.Intent(mainActivity, ToolsActivity.class);
                } else {
                    return false;
                }
                mainActivity.startActivity(intent);
                mainActivity.finish();
                return true;
            }
            default: {
                ToolsActivity toolsActivity = (ToolsActivity) activityHost;
                toolsActivity.getClass();
                View itemView = bottomNavigationView.findViewById(menuItem.getItemId());
                if (itemView != null) {
                    itemView.animate().scaleX(1.25f).scaleY(1.25f).translationY(-18f).setDuration(160L).setInterpolator(new OvershootInterpolator()).withEndAction(new PopEndAction(itemView)).start();
                }
                int itemId = menuItem.getItemId();
                android.content.Intent intent = null;
                // toolsFragment is this screen's own item, so a tap on it only plays the
                // animation.
                if (itemId == R.id.toolsFragment) {
                    return true;
                }
                if (itemId == R.id.nav_tools) {
                    intent = new android.content.Intent(toolsActivity, MainActivity.class);
                } else if (itemId == R.id.nav_installed) {
                    intent = new android.content.Intent(toolsActivity, InstalledActivity.class);
                } else {
                    return false;
                }
                toolsActivity.startActivity(intent);
                toolsActivity.finish();
                return true;
            }
        }
    }
}
