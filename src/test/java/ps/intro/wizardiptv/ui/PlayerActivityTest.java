/*
 * Drives PlayerActivity the way a viewer reaches it: LiveActivity is built, a category row and
 * then a channel row are tapped, and the intent LiveActivity recorded is used to build the player.
 * The Panel rule gives the host that stream URLs are built on and a server for category and
 * channel requests. Checks read the private mediaPlayer field by reflection and compare its media
 * URI, so each channel change is seen as the media the player set. Keys reach onKeyUp as ACTION_UP
 * events only.
 */
package ps.intro.wizardiptv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.intro.wizardiptv.Panel.row;
import static ps.intro.wizardiptv.Panel.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ps.intro.wizardiptv.Panel;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.model.Channel;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.ui.activity.LiveActivity;
import ps.intro.wizardiptv.ui.activity.PlayerActivity;
import ps.intro.wizardiptv.ui.activity.VlcVideoActivity;
import ps.intro.wizardiptv.ui.dialog.TrackSelectDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public final Panel panel = new Panel();
    private PlayerActivity player;

    /**
     * Opens the player from row channelRow of LiveActivity's category categoryRow, as a tap does.
     */
    private void openFromLive(int categoryRow, int channelRow) throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView channels = live.findViewById(R.id.rv_channels);
        TextView count = live.findViewById(R.id.txt_channels_count);
        // Waits for the channel count before tapping a category, then for items_loader to hide
        // before tapping a channel, so each tap hits rows already bound.
        waitFor(() -> count.getText().length() > 0);
        row(live.findViewById(R.id.rv_categories), categoryRow).performClick();
        waitFor(() -> live.findViewById(R.id.items_loader).getVisibility() == View.GONE);
        row(channels, channelRow).performClick();
        // Robolectric records started activities instead of launching them, so the recorded
        // intent, with LiveActivity's extras, is used to build the player.
        Intent intent = shadowOf(live).getNextStartedActivity();
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private MediaPlayer mediaPlayer() {
        // Reads the private field by the name mediaPlayer; renaming that field in PlayerActivity
        // breaks every test here.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private String playing() {
        assertTrue(mediaPlayer().isPlaying());
        return mediaPlayer().getMedia().getUri().toString();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private void key(int keyCode) {
        player.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void opensPlayingTheTappedChannelFromACategoryAllChannelsAndFavorites() throws Exception {
        // Category row 2 is News; its row 1 is City News, stream 102, shown as number 2.
        openFromLive(2, 1);
        assertEquals(panel.host + "/live/demo/demo/102.ts", playing());
        assertEquals(View.VISIBLE, visibility(R.id.info_bar));
        assertEquals("TV / News / City News", text(R.id.txt_current_channel));
        assertEquals("2", text(R.id.txt_channel_num));

        // Row 1 is All channels, where Tennis Live, stream 202, sits at row 4.
        openFromLive(1, 4);
        assertEquals(panel.host + "/live/demo/demo/202.ts", playing());
        assertEquals("TV / All channels / Tennis Live", text(R.id.txt_current_channel));

        // Category row 0 lists favorites, so one is added first; the repository comes from
        // getInstance, so LiveActivity lists it.
        ChannelRepository.getInstance().addFavorite(new FavoriteItem(0, 301, "Cartoon Time", "", "3", 1));
        openFromLive(0, 0);
        assertEquals(panel.host + "/live/demo/demo/301.ts", playing());
        assertEquals("TV / Favorites / Cartoon Time", text(R.id.txt_current_channel));
    }

    @Test
    public void upAndDownStepThroughTheListAndStopAtItsEnds() throws Exception {
        openFromLive(2, 1);
        // UP moves to the next row, 102 to 103; POUND changes nothing and 103 keeps playing.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(panel.host + "/live/demo/demo/103.ts", playing());
        key(KeyEvent.KEYCODE_POUND);
        assertEquals(panel.host + "/live/demo/demo/103.ts", playing());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(panel.host + "/live/demo/demo/101.ts", playing());
        // Two DOWN presses go from 103 to 101, the first row; a third DOWN stays there.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(panel.host + "/live/demo/demo/101.ts", playing());
    }

    @Test
    public void digitsPlayThatChannelTwoSecondsAfterTheLastAndTheKeysGoOnFromIt() throws Exception {
        openFromLive(2, 0);
        key(KeyEvent.KEYCODE_0);
        key(KeyEvent.KEYCODE_3);
        // The digits collect in press_holder with the leading zero kept; the channel does not
        // change yet.
        assertEquals(View.VISIBLE, visibility(R.id.press_holder));
        assertEquals("03", text(R.id.txt_press_holder));
        // At 1900 ms 101 still plays; at 2000 ms 03 is taken as number 3, which in News is 103.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(panel.host + "/live/demo/demo/101.ts", playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(panel.host + "/live/demo/demo/103.ts", playing());
        assertEquals(View.GONE, visibility(R.id.press_holder));

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Picking row 2 in the menu closes it, and the next DOWN moves from that row to 102, so
        // the position follows digits and taps alike.
        row(player.findViewById(R.id.rv_channels), 2).performClick();
        assertEquals(View.GONE, visibility(R.id.menu_holder));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(panel.host + "/live/demo/demo/102.ts", playing());
    }

    @Test
    public void upFromASearchResultPlaysTheNextOfAllChannels() throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView channels = live.findViewById(R.id.rv_channels);
        ((SearchView) live.findViewById(R.id.search_view)).setQuery("tennis", false);
        // The search narrows the list to Tennis Live alone, yet UP in the player moves within All
        // channels and reaches 301.
        waitFor(() -> channels.getAdapter().getItemCount() == 1);
        row(channels, 0).performClick();
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        assertEquals(panel.host + "/live/demo/demo/202.ts", playing());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(panel.host + "/live/demo/demo/301.ts", playing());
    }

    @Test
    public void aFailedCategoryLoadShowsTheErrorAndTheChannelStillPlays() throws Exception {
        List<Channel> loaded = new ArrayList<>();
        // The three channels of category 1 are loaded while the server still runs; the test waits
        // for them before stopping it.
        ChannelRepository.getInstance().getChannels(1, new ChannelRepository.ChannelListCallback() {
            @Override
            public void onSuccess(List<Channel> result) {
                loaded.addAll(result);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        waitFor(() -> loaded.size() == 3);
        panel.server.stop(0);
        // Built from extras, without LiveActivity, because the server is already down; the stream
        // still plays while the failed load shows a non-empty dialog.
        Intent intent = new Intent().putExtra("CATEGORY_ID", 1).putExtra("CHANNEL_ID", 102).putExtra("CHANNEL_POS", 1);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals(panel.host + "/live/demo/demo/102.ts", playing());
        assertTrue(Panel.dialogMessage().length() > 0);
    }

    @Test
    public void thePanelsPickACategoryAndAChannelAndBackClosesThem() throws Exception {
        openFromLive(2, 0);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, visibility(R.id.menu_holder));
        player.findViewById(R.id.item_packages).performClick();
        RecyclerView categories = player.findViewById(R.id.rv_categories);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Five rows: Favorites, All channels and three categories; row 3, Sports, has two channels
        // with Tennis Live second.
        assertEquals(5, categories.getAdapter().getItemCount());
        row(categories, 3).performClick();
        RecyclerView channels = player.findViewById(R.id.rv_channels);
        waitFor(() -> channels.getAdapter().getItemCount() == 2);
        row(channels, 1).performClick();
        assertEquals(panel.host + "/live/demo/demo/202.ts", playing());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, visibility(R.id.menu_holder));

        player.findViewById(R.id.video_surface_frame).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.menu_holder));
    }

    @Test
    public void greenRedPlayPauseAndInfoKeys() throws Exception {
        openFromLive(2, 0);
        key(KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals(View.VISIBLE, visibility(R.id.rv_categories));
        // Key code 244, given as a number, hides the category list that PROG_GREEN showed.
        key(244);
        assertEquals(View.GONE, visibility(R.id.rv_categories));

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        View second = row(player.findViewById(R.id.rv_channels), 1);
        // PROG_RED acts on the focused channel row, so row 1, channel 102, gets focus first; the
        // favorite is stored and the row shows its icon.
        second.requestFocus();
        key(KeyEvent.KEYCODE_PROG_RED);
        assertTrue(ChannelRepository.getInstance().isFavorite(102, 1));
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_favorite).getVisibility());
        // Key code 243 removes the favorite again; BACK then closes the menu before the playback
        // keys.
        key(243);
        assertFalse(ChannelRepository.getInstance().isFavorite(102, 1));
        key(KeyEvent.KEYCODE_BACK);

        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(mediaPlayer().isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(mediaPlayer().isPlaying());

        // The bar's state is read first and the check is only that INFO flips it, whichever state
        // it was in.
        int shown = visibility(R.id.info_bar);
        key(KeyEvent.KEYCODE_INFO);
        assertEquals(shown == View.GONE ? View.VISIBLE : View.GONE, visibility(R.id.info_bar));
    }

    @Test
    public void theBlueKeyOffersTheAudioTracksOfTheStream() throws Exception {
        openFromLive(2, 0);
        // No audio tracks are registered for stream 101, so the blue key shows a plain message
        // instead of a choice.
        key(KeyEvent.KEYCODE_PROG_BLUE);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This channel has no other audio track",
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());

        // Tracks are registered for 102 before UP switches to it, so the new media reports English
        // and Arabic.
        MediaPlayer.setStreamAudioTracks(panel.host + "/live/demo/demo/102.ts",
                new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "Arabic"));
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_F4);
        // The track dialog is a fragment whose commit runs on the main looper, so the looper is
        // idled before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        TrackSelectDialog tracks = (TrackSelectDialog) player.getSupportFragmentManager().findFragmentByTag("tracks");
        AlertDialog dialog = (AlertDialog) tracks.getDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Arabic", dialog.getListView().getAdapter().getItem(1));
        // The tapped position is 1, but the track set is Arabic's id, 2: the choice maps through
        // TrackDescription, not the list index.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(2, mediaPlayer().getAudioTrack());
    }

    @Test
    public void theVideoScreenPlaysItsUrlAndShowsItsTitle() {
        Intent intent = new Intent().putExtra("MOVIE_URL", panel.host + "/movie/demo/demo/1001.mp4")
                .putExtra("VIDEO_TITLE", "Night Chase").putExtra("MOVIE_ID", 1001);
        VlcVideoActivity video = Robolectric.buildActivity(VlcVideoActivity.class, intent).setup().get();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(video, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        // The URL given in MOVIE_URL becomes the media URI unchanged.
        assertEquals(panel.host + "/movie/demo/demo/1001.mp4", mediaPlayer.getMedia().getUri().toString());
        assertEquals("Night Chase", ((TextView) video.findViewById(R.id.txt_title)).getText().toString());
    }
}
