/*
 * Exercises LiveActivity's live, movie and series tabs against the server the Panel rule starts.
 * open builds the activity and keeps its lists and count label in fields. openTab and pick click,
 * then wait for a visible sign that loading is done, and key sends a key-up straight to the
 * activity. The tests cover category lists and locking, search, favourites from the long-press
 * menu and by key, and the screens items open. They also cover a panel with empty category lists,
 * the home menu, and a panel that refuses or is down. Counts and titles come from the shipped
 * panel data.
 */
package ps.intro.wizardiptv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.intro.wizardiptv.Panel.row;
import static ps.intro.wizardiptv.Panel.rowText;
import static ps.intro.wizardiptv.Panel.waitFor;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import panel.PanelServer;

import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.Panel;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.ui.activity.LiveActivity;
import ps.intro.wizardiptv.ui.activity.MasterActivity;
import ps.intro.wizardiptv.ui.activity.MovieDetailsActivity;
import ps.intro.wizardiptv.ui.activity.PlayerActivity;
import ps.intro.wizardiptv.ui.activity.SeriesDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Rule
    public final Panel panel = new Panel();
    /**
     * Set by open and read by every helper, so open must run before the helpers in each test.
     */
    private LiveActivity live;
    private RecyclerView categories;
    private RecyclerView channels;
    private RecyclerView vodCategories;
    private RecyclerView vodItems;
    private TextView count;

    private void open() throws Exception {
        live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        categories = live.findViewById(R.id.rv_categories);
        channels = live.findViewById(R.id.rv_channels);
        vodCategories = live.findViewById(R.id.rv_categories_vod);
        vodItems = live.findViewById(R.id.rv_items_vod);
        count = live.findViewById(R.id.txt_channels_count);
        // The count label stays empty until the first channel list has loaded.
        waitFor(() -> count.getText().length() > 0);
    }

    /**
     * Opens the movies (R.id.item_movies) or series tab and waits for its first real category.
     */
    private void openTab(int item) throws Exception {
        // Clearing the count first makes the wait below see the new tab's count, not the one left
        // by the previous tab.
        count.setText("");
        live.findViewById(item).performClick();
        waitFor(() -> count.getText().length() > 0);
    }

    /**
     * Picks a category and waits for its items: the live list's loader, or the movie and series one.
     */
    private void pick(RecyclerView list, int position) throws Exception {
        // Any list other than categories is taken to be one of the movie and series lists. Its
        // loader turning GONE marks the load as done.
        View loader = live.findViewById(list == categories ? R.id.items_loader : R.id.vod_items_loader);
        row(list, position).performClick();
        waitFor(() -> loader.getVisibility() == View.GONE);
    }

    private void key(int keyCode) {
        // Calls onKeyUp directly with an ACTION_UP event, bypassing the window's key dispatch.
        live.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void liveTabListsUnlockedCategoriesAndTheirChannels() throws Exception {
        // With "2" in the locked set, one panel category is missing. Four rows remain, the fixed
        // Favorites and All channels rows before News and Kids.
        AppPrefs.get(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("2")).apply();
        open();
        assertEquals(4, categories.getAdapter().getItemCount());
        assertEquals("Favorites", rowText(categories, 0, R.id.txt_title));
        assertEquals("All channels", rowText(categories, 1, R.id.txt_title));
        assertEquals("News", rowText(categories, 2, R.id.txt_title));
        assertEquals("Kids", rowText(categories, 3, R.id.txt_title));
        // Before any pick, the count and channel list show the first category after the two fixed
        // rows.
        assertEquals("3 channels", count.getText().toString());
        assertEquals("City News", rowText(channels, 1, R.id.txt_name));

        // Row 3, Kids, holds one channel. All channels at row 1 still counts 6, the same as in
        // tests with nothing locked.
        pick(categories, 3);
        assertEquals(1, channels.getAdapter().getItemCount());
        assertEquals("Cartoon Time", rowText(channels, 0, R.id.txt_name));
        pick(categories, 1);
        assertEquals(6, channels.getAdapter().getItemCount());
        // Favorites is empty because nothing was added in this test.
        pick(categories, 0);
        assertEquals(0, channels.getAdapter().getItemCount());
    }

    @Test
    public void moviesTabListsCategoriesAndMovies() throws Exception {
        open();
        openTab(R.id.item_movies);
        assertEquals(View.VISIBLE, live.findViewById(R.id.vod_holder).getVisibility());
        // Three rows: Favorites, then the panel's two movie categories. The first of those,
        // Action, is shown at once with 2 movies.
        assertEquals(3, vodCategories.getAdapter().getItemCount());
        assertEquals("Favorites", rowText(vodCategories, 0, R.id.txt_title));
        assertEquals("Action", rowText(vodCategories, 1, R.id.txt_title));
        assertEquals("2 movies", count.getText().toString());
        assertEquals("Storm Point", rowText(vodItems, 1, R.id.txt_title));
        // Row 2, the second movie category, holds only Quiet Harbor.
        pick(vodCategories, 2);
        assertEquals(1, vodItems.getAdapter().getItemCount());
        assertEquals("Quiet Harbor", rowText(vodItems, 0, R.id.txt_title));
    }

    @Test
    public void seriesTabListsCategoriesAndSeries() throws Exception {
        open();
        openTab(R.id.item_series);
        // Comedy, the first series category, is shown first with Office Hours alone. Row 2 holds
        // Harbor Squad.
        assertEquals(3, vodCategories.getAdapter().getItemCount());
        assertEquals("Comedy", rowText(vodCategories, 1, R.id.txt_title));
        assertEquals("1 series", count.getText().toString());
        assertEquals("Office Hours", rowText(vodItems, 0, R.id.txt_title));
        pick(vodCategories, 2);
        assertEquals("Harbor Squad", rowText(vodItems, 0, R.id.txt_title));
    }

    @Test
    public void searchFiltersEachTabAndTheGreenKeyReloadsAll() throws Exception {
        open();
        ((SearchView) live.findViewById(R.id.search_view)).setQuery(" NEWS ", false);
        // The query " NEWS " has spaces and capitals, yet two channels match. So the query is
        // trimmed and compared without regard to case.
        waitFor(() -> channels.getAdapter().getItemCount() == 2);
        assertEquals("World News", rowText(channels, 0, R.id.txt_name));
        // Key code 244 clears the filter and reloads everything: 6 channels, more than the 3 shown
        // at open.
        key(244);
        waitFor(() -> channels.getAdapter().getItemCount() == 6);

        openTab(R.id.item_movies);
        ((SearchView) live.findViewById(R.id.search_view)).setQuery("harbor", false);
        // Only Quiet Harbor matches harbor. After key 244 the movie list holds all three movies,
        // more than the first category's two.
        waitFor(() -> vodItems.getAdapter().getItemCount() == 1);
        assertEquals("Quiet Harbor", rowText(vodItems, 0, R.id.txt_title));
        key(244);
        waitFor(() -> vodItems.getAdapter().getItemCount() == 3);

        openTab(R.id.item_series);
        ((SearchView) live.findViewById(R.id.search_view)).setQuery("squad", false);
        // The wait is on the title, not the count, since the first series category already holds
        // one item before the filter applies.
        waitFor(() -> rowText(vodItems, 0, R.id.txt_title).equals("Harbor Squad"));
        assertEquals(1, vodItems.getAdapter().getItemCount());
    }

    @Test
    public void favoritesFromTheMenuAndTheRedKey() throws Exception {
        ChannelRepository repository = ChannelRepository.getInstance();
        open();
        // A long click on channel row 1 opens a popup whose first item toggles the favourite. Its
        // title changes to Remove from favorites once the channel is added.
        row(channels, 1).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertTrue(repository.isFavorite(102, 1));
        assertEquals("Remove from favorites", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertFalse(repository.isFavorite(102, 1));

        // Key code 243 toggles the favourite of the focused row, here channel 103 with type 1,
        // which then is the only entry under Favorites.
        row(channels, 2).requestFocus();
        key(243);
        assertTrue(repository.isFavorite(103, 1));
        pick(categories, 0);
        assertEquals("Business Today", rowText(channels, 0, R.id.txt_name));

        // The same key works on the movie and series lists with types 2 and 3. Pressed again on
        // Night Chase inside Favorites, it removes movie 1001.
        openTab(R.id.item_movies);
        row(vodItems, 0).requestFocus();
        key(243);
        assertTrue(repository.isFavorite(1001, 2));
        pick(vodCategories, 0);
        assertEquals("Night Chase", rowText(vodItems, 0, R.id.txt_title));
        row(vodItems, 0).requestFocus();
        key(243);
        assertFalse(repository.isFavorite(1001, 2));

        openTab(R.id.item_series);
        row(vodItems, 0).requestFocus();
        key(243);
        assertTrue(repository.isFavorite(501, 3));
        pick(vodCategories, 0);
        assertEquals("Office Hours", rowText(vodItems, 0, R.id.txt_title));

        // A fresh activity reads the stored favourites. Channel 103 in row 2 shows its fav mark,
        // and its menu offers removal.
        open();
        View favorite = row(channels, 2);
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.img_fav).getVisibility());
        favorite.performLongClick();
        assertEquals("Remove from favorites", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void itemsOpenTheirScreensAndBackReturnsToLive() throws Exception {
        open();
        // Clicking channel row 2 starts PlayerActivity with category id 1, channel id 103 and
        // position 2.
        row(channels, 2).performClick();
        Intent player = shadowOf(live).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("CATEGORY_ID", 0));
        assertEquals(103, player.getIntExtra("CHANNEL_ID", 0));
        assertEquals(2, player.getIntExtra("CHANNEL_POS", 0));
        key(244);
        // After key 244 the list is All channels, and its rows pass category -1 to the player.
        waitFor(() -> channels.getAdapter().getItemCount() == 6);
        row(channels, 4).performClick();
        assertEquals(-1, shadowOf(live).getNextStartedActivity().getIntExtra("CATEGORY_ID", 0));

        openTab(R.id.item_movies);
        row(vodItems, 1).performClick();
        Intent movie = shadowOf(live).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(1002, movie.getIntExtra("MOVIE_ID", 0));
        assertEquals(10, movie.getIntExtra("MOVIE_CATEGORY_ID", 0));
        // Back on a movie or series tab returns to the live holder instead of closing the
        // activity. The home item does the same and reports the event as handled.
        live.onBackPressed();
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_holder).getVisibility());

        openTab(R.id.item_series);
        row(vodItems, 0).performClick();
        Intent series = shadowOf(live).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(501, series.getIntExtra("SERIES_ID", 0));
        assertEquals(20, series.getIntExtra("SERIES_CATEGORY_ID", 0));
        assertTrue(live.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_holder).getVisibility());

        // The help item opens a dialog whose confirm button finishes the activity.
        live.findViewById(R.id.item_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(live.isFinishing());
    }

    @Test
    public void aPanelWithoutCategoriesOpensEachTabOnItsFavorites() throws Exception {
        // The shipped data is copied with all three category lists emptied. The server is
        // restarted on the copy, and the account is pointed at its new port.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Panel.DATA.toPath()), "UTF-8"));
        for (String list : new String[]{"live_categories", "vod_categories", "series_categories"}) {
            json.put(list, new JSONArray());
        }
        File data = File.createTempFile("panel", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json.toString().getBytes("UTF-8"));
        panel.server.stop(0);
        panel.server = PanelServer.start(0, data);
        Panel.storeAccount("http://localhost:" + panel.server.getAddress().getPort(), "demo");
        // One movie favourite is stored beforehand so the movie tab's Favorites row has an item to
        // show.
        ChannelRepository.getInstance().addFavorite(new FavoriteItem(0, 1001, "Night Chase", "", "", 2));

        live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView categories = live.findViewById(R.id.rv_categories);
        // With no panel categories, the live tab shows only its two fixed rows and each movie or
        // series tab only its Favorites row.
        waitFor(() -> categories.getAdapter().getItemCount() == 2);
        RecyclerView vodCategories = live.findViewById(R.id.rv_categories_vod);
        live.findViewById(R.id.item_series).performClick();
        waitFor(() -> vodCategories.getAdapter().getItemCount() == 1);
        live.findViewById(R.id.item_movies).performClick();
        waitFor(() -> vodCategories.getAdapter().getItemCount() == 1);
        assertEquals("Night Chase", rowText(live.findViewById(R.id.rv_items_vod), 0, R.id.txt_title));
    }

    @Test
    public void theHomeMenuOpensLive() {
        // MasterActivity's first menu row, Live TV, starts LiveActivity.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        RecyclerView menu = master.findViewById(R.id.rv_menu);
        assertEquals("Live TV", rowText(menu, 0, R.id.txt_title));
        row(menu, 0).performClick();
        assertEquals(LiveActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPanelThatRefusesOrIsDownShowsTheError() throws Exception {
        // With a wrong password the panel answers 401, and the dialog message includes that code
        // and the player_api.php URL.
        Panel.storeAccount(panel.host, "wrong");
        live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        assertTrue(Panel.dialogMessage().contains("401 for URL: " + panel.host + "/player_api.php"));

        // The dialog record is reset so dialogMessage waits for a new dialog rather than returning
        // the previous one.
        ShadowDialog.reset();
        panel.server.stop(0);
        // ChannelRepository.init is run again before a second activity meets the stopped server.
        // That activity still shows a non-empty message.
        ChannelRepository.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(LiveActivity.class).setup();
        assertTrue(Panel.dialogMessage().length() > 0);
    }
}
