/*
 * Starts MainActivity once and checks its first screen: the six cards are visible, the tools tab
 * is selected, nothing was started at launch and the recent-installs list has an adapter.
 */
package zx.coders.mginstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import zx.coders.mginstaller.Activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsCardsNavigationAndRecentInstalls() {
        // An external storage directory is registered before setup, as in the other tests that
        // start this activity.
        ShadowEnvironment.addExternalDir("storage");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work posted during setup before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.cardInstall, R.id.cardGame, R.id.cardNms, R.id.cardSettings, R.id.cardTip, R.id.cardServer}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(((TextView) activity.findViewById(R.id.betaText)).getText());
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(R.id.nav_tools, nav.getSelectedItemId());
        // Startup opens no other activity by itself.
        assertNull(shadowOf(activity).getNextStartedActivity());
        RecyclerView recent = activity.findViewById(R.id.installedRecycler);
        assertNotNull(recent.getAdapter());
    }
}
