/*
 * Checks three things: link cards on the main and tools screens fire VIEW intents for fixed pages,
 * the tools sheets show device details fed in through Robolectric shadows, and the bottom
 * navigation moves between the three screens. viewed() clicks a view, pumps the looper and returns
 * the data of the next started intent, so each call uses up exactly one intent. The sheets test
 * sets storage, memory and battery values before building ToolsActivity and opening the sheet.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.Activities.ToolsActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolsNavigationTest {
    private static void idle() {
        // idleFor advances the fake clock by 500 ms, so delayed posts and short animations also
        // complete, unlike a plain idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String viewed(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        // getNextStartedActivity removes the intent from the queue. If the click started nothing,
        // it returns null and getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void mainLinkCardsOpenTheirPages() {
        // An external dir is registered before MainActivity is built, as in the other tests that
        // start it.
        ShadowEnvironment.addExternalDir("storage");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("https://apphub.example/", viewed(main, R.id.cardGame));
        assertEquals("https://apphub.example/category/vip/", viewed(main, R.id.cardNms));
        assertEquals("https://apphub.example/category/games/emulator/", viewed(main, R.id.cardSettings));
        assertEquals("https://apphub.example/category/games/farsi-saz/", viewed(main, R.id.cardInstall));
    }

    @Test
    public void toolsSheetsShowDeviceInfoAndLinksOpenPages() {
        Context context = RuntimeEnvironment.getApplication();
        // At the shadow's 4096-byte block size, 262144 blocks make 1 GiB. So the data partition
        // has 2 GiB total and 1 GiB free, matching the 2.0 GB and 1.0 GB asserted below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2 * 262144, 262144, 262144);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 × 2^30 bytes, which the sheet must show as 4.0 GB.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();

        tools.findViewById(R.id.apkInstaller).performClick();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(info, R.id.deviceNameText));
        assertEquals("Android " + Build.VERSION.RELEASE, text(info, R.id.androidVersionText));
        assertFalse(text(info, R.id.gpuText).isEmpty());
        assertFalse(text(info, R.id.cpuText).isEmpty());
        // Expected texts go through String.format with the default locale, so the decimal sign
        // matches the app's own formatting.
        assertEquals(String.format("%.1f GB", 4.0), text(info, R.id.ramText));
        assertEquals(String.format("%.1f GB", 2.0), text(info, R.id.storageTotalText));
        assertEquals(String.format("%.1f GB", 1.0), text(info, R.id.storageFreeText));
        android.util.DisplayMetrics screen = tools.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels + "x" + screen.heightPixels, text(info, R.id.resolutionText));
        assertEquals("73%", text(info, R.id.batteryText));
        info.findViewById(R.id.closeButton).performClick();
        idle();
        assertFalse(info.isShowing());

        tools.findViewById(R.id.apkUninstaller).performClick();
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        // about != info proves that a second dialog opened, rather than the info sheet showing
        // again.
        assertTrue(about != info && about.isShowing());
        about.findViewById(R.id.closeButton).performClick();
        idle();
        assertFalse(about.isShowing());

        assertEquals("https://vendor-site.example/installer", viewed(tools, R.id.apkv3Signer));
        assertEquals("https://vendor-site.example/", viewed(tools, R.id.patchguide));
        assertEquals("https://vendor-site.example/category/vip/", viewed(tools, R.id.mgupdate));
        assertEquals("https://vendor-site.example/category/games/emulator/", viewed(tools, R.id.donation));
        assertEquals("https://vendor-site.example/category/games/farsi-saz/", viewed(tools, R.id.faq));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bottomNavigationMovesBetweenTheThreeScreens() {
        ShadowEnvironment.addExternalDir("storage");
        // own[s] is the menu item for screen s, and screens is in the same order, so one index t
        // names both the item clicked and the activity expected.
        int[] own = {R.id.nav_tools, R.id.nav_installed, R.id.toolsFragment};
        Class<?>[] screens = {MainActivity.class, InstalledActivity.class, ToolsActivity.class};
        // Each screen is built twice (k = 1, 2), so t = (s + k) % 3 reaches both other screens.
        // For example, s = 2 goes to 0 and then to 1.
        for (int s = 0; s < 3; s++) {
            for (int k = 1; k <= 2; k++) {
                Activity activity = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
                idle();
                // The tools screen's navigation view uses a different id from the other two
                // screens.
                BottomNavigationView nav = activity.findViewById(s == 2 ? R.id.bottomNavigationView : R.id.bottomNav);
                assertEquals(own[s], nav.getSelectedItemId());
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertFalse(activity.isFinishing());
                // Only on the first build: checks the icon tint, and that tapping the current item
                // plays a scale-up peaking above 1.2 that settles back to 1 without starting
                // anything or finishing.
                if (k == 1) {
                    ColorStateList tint = nav.getItemIconTintList();
                    int unchecked = ContextCompat.getColor(activity, R.color.text_secondary);
                    assertEquals(unchecked, tint.getDefaultColor());
                    assertNotEquals(unchecked, tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
                    View item = activity.findViewById(own[s]);
                    float[] top = {0f};
                    // The listener records the largest scaleX seen while the animation runs.
                    item.animate().setUpdateListener(a -> top[0] = Math.max(top[0], item.getScaleX()));
                    item.performClick();
                    idle();
                    assertTrue(top[0] > 1.2f);
                    assertEquals(1f, item.getScaleX(), 0.01f);
                    assertNull(shadowOf(activity).getNextStartedActivity());
                    assertFalse(activity.isFinishing());
                    assertEquals(own[s], nav.getSelectedItemId());
                }
                int t = (s + k) % 3;
                activity.findViewById(own[t]).performClick();
                idle();
                // Moving to another screen starts its activity and finishes the current one.
                assertEquals(screens[t].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                assertTrue(activity.isFinishing());
            }
        }
    }
}
