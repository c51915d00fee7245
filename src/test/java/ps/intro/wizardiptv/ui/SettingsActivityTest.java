/*
 * Reaches SettingsActivity through the settings item of LiveActivity and checks its list of
 * category locks against the SP_VAR_LOCKED_PACKAGES_SET string set in AppPrefs. The LiveActivity
 * controller is kept in fields so a test can pause and resume it, after which Live shows the
 * changed locks; a player opened from it afterwards is checked too.
 */
package ps.intro.wizardiptv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.intro.wizardiptv.Panel.row;
import static ps.intro.wizardiptv.Panel.waitFor;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.Panel;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.ui.activity.LiveActivity;
import ps.intro.wizardiptv.ui.activity.PlayerActivity;
import ps.intro.wizardiptv.ui.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final Panel panel = new Panel();

    private ActivityController<LiveActivity> liveController;
    private LiveActivity live;

    private SettingsActivity openSettings() throws Exception {
        // Kept as a controller, not just the activity, so a test can later take Live through pause
        // and resume.
        liveController = Robolectric.buildActivity(LiveActivity.class).setup();
        live = liveController.get();
        TextView count = live.findViewById(R.id.txt_channels_count);
        waitFor(() -> count.getText().length() > 0);
        live.findViewById(R.id.item_settings).performClick();
        Intent intent = shadowOf(live).getNextStartedActivity();
        // Fails early if the settings item starts something other than SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static CheckBox check(RecyclerView list, int position) {
        // Each row of the lock list is itself the CheckBox, its text being the category name.
        return (CheckBox) row(list, position);
    }

    @Test
    public void theSettingsItemOpensTheListOfLiveCategoriesWithTheirLocks() throws Exception {
        // Category id 3 is locked before the screen opens; only three categories are listed,
        // without Favorites or All channels, and Kids at row 2 comes up ticked.
        AppPrefs.get(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("3")).apply();
        RecyclerView list = openSettings().findViewById(R.id.rv_categories);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("News", check(list, 0).getText().toString());
        assertFalse(check(list, 0).isChecked());
        assertEquals("Kids", check(list, 2).getText().toString());
        assertTrue(check(list, 2).isChecked());
    }

    @Test
    public void lockingHidesACategoryFromLiveAndThePlayerAndUnlockingBringsItBack() throws Exception {
        RecyclerView list = openSettings().findViewById(R.id.rv_categories);
        check(list, 1).performClick();
        // Ticking Sports, row 1, stores its id 2 as the only element.
        assertEquals(Collections.singleton("2"), AppPrefs.get(live).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));

        RecyclerView liveCategories = live.findViewById(R.id.rv_categories);
        // Live shows the change only after a pause and resume, when it loads its categories again;
        // Kids then moves up to row 3 and the player's list also has four.
        liveController.pause().resume();
        waitFor(() -> liveCategories.getAdapter().getItemCount() == 4);
        assertEquals("Kids", Panel.rowText(liveCategories, 3, R.id.txt_title));
        row(live.findViewById(R.id.rv_channels), 0).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        RecyclerView playerCategories = player.findViewById(R.id.rv_categories);
        assertEquals(4, playerCategories.getAdapter().getItemCount());

        check(list, 1).performClick();
        // Unticking leaves an empty set rather than a missing key, and Sports returns to row 3.
        assertEquals(Collections.emptySet(), AppPrefs.get(live).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));
        liveController.pause().resume();
        waitFor(() -> liveCategories.getAdapter().getItemCount() == 5);
        assertEquals("Sports", Panel.rowText(liveCategories, 3, R.id.txt_title));
    }
}
