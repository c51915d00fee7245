/*
 * Drives the movie and series detail screens against the panel server. Each test builds the
 * activity with ids in its intent and waits for the title text as the sign that the details have
 * loaded. It then checks the shown fields, the intent that play or an episode starts, the
 * favourite button, or the error dialog. The Panel rule gets a local image file as the first
 * movie's poster and the first series' cover, so image loading reads a file. Titles, ids and
 * counts come from the shipped panel data.
 */
package ps.intro.wizardiptv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.intro.wizardiptv.Panel.row;
import static ps.intro.wizardiptv.Panel.rowText;
import static ps.intro.wizardiptv.Panel.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ps.intro.wizardiptv.Panel;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.ui.activity.LiveActivity;
import ps.intro.wizardiptv.ui.activity.MovieDetailsActivity;
import ps.intro.wizardiptv.ui.activity.SeriesDetailsActivity;
import ps.intro.wizardiptv.ui.activity.VlcVideoActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /**
     * A file: URI to an image in the project's resources. The relative path resolves only when
     * tests run from the module directory.
     */
    private static final String POSTER = new File("src/main/res/drawable/ic_planet.png").toURI().toString();

    @Rule
    public final Panel panel = new Panel(POSTER);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The title stays empty until the details answer has been applied to the screen.
     */
    private static void waitForTitle(Activity activity) throws Exception {
        waitFor(() -> text(activity, R.id.txt_title).length() > 0);
    }

    /**
     * Every movie opened here is given category 10.
     */
    private static Intent movie(int id) {
        return new Intent().putExtra("MOVIE_ID", id).putExtra("MOVIE_CATEGORY_ID", 10);
    }

    @Test
    public void movieDetailsShowTheMovieItsPosterAndTheCoverMadeFromIt() throws Exception {
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, movie(1001)).setup().get();
        waitForTitle(details);
        assertEquals("Night Chase", text(details, R.id.txt_title));
        assertEquals("2019-05-02", text(details, R.id.txt_date));
        assertEquals("A courier races across the city before dawn.", text(details, R.id.txt_overview));
        assertEquals("Ann Lee, Bo Park", text(details, R.id.txt_cast));
        // The cover fills separately from the text, hence its own wait. Equal bitmap widths show
        // the cover is made from the poster's bitmap.
        ImageView cover = details.findViewById(R.id.img_cover);
        waitFor(() -> cover.getDrawable() != null);
        ImageView poster = details.findViewById(R.id.img_poster);
        assertEquals(((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth(),
                ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void playStartsTheVideoScreenOnceTheMovieHasLoaded() throws Exception {
        // Only create has run, so the movie has not loaded. A play click then starts nothing, as
        // the null next started activity shows.
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, movie(1002)).create();
        MovieDetailsActivity details = controller.get();
        details.findViewById(R.id.btn_play).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());

        // Running start, resume and visible lets the details load, and the same click now starts
        // VlcVideoActivity.
        controller.start().resume().visible();
        waitForTitle(details);
        details.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1002, play.getIntExtra("MOVIE_ID", 0));
        assertEquals("Storm Point", play.getStringExtra("VIDEO_TITLE"));
        // Only the first movie's poster was replaced, and for movie 1002 the extra comes through
        // as an empty string.
        assertEquals("", play.getStringExtra("POSTER_URL"));
        // The URL joins the stored host, the account's user name and password (both demo), the
        // movie id and its extension, here .mkv.
        assertEquals(panel.host + "/movie/demo/demo/1002.mkv", play.getStringExtra("MOVIE_URL"));
    }

    @Test
    public void theMovieFavoriteButtonAddsAndRemovesItAndTheMoviesTabListsIt() throws Exception {
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, movie(1101)).setup().get();
        waitForTitle(details);
        Button favorite = details.findViewById(R.id.btn_favorite);
        // Each click toggles both the stored favourite for stream 1101 with type 2 and the button
        // label. The third click leaves the movie added for the movies tab below.
        assertEquals("Add to favorites", favorite.getText().toString());
        favorite.performClick();
        assertTrue(ChannelRepository.getInstance().isFavorite(1101, 2));
        assertEquals("Remove from favorites", favorite.getText().toString());
        favorite.performClick();
        assertFalse(ChannelRepository.getInstance().isFavorite(1101, 2));
        assertEquals("Add to favorites", favorite.getText().toString());
        favorite.performClick();

        // A new LiveActivity reads the stored favourites. Row 0 of its movie categories is
        // Favorites and lists exactly the movie kept above.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        TextView count = live.findViewById(R.id.txt_channels_count);
        waitFor(() -> count.getText().length() > 0);
        live.findViewById(R.id.item_movies).performClick();
        waitFor(() -> count.getText().toString().endsWith("movies"));
        row(live.findViewById(R.id.rv_categories_vod), 0).performClick();
        RecyclerView movies = live.findViewById(R.id.rv_items_vod);
        assertEquals(1, movies.getAdapter().getItemCount());
        assertEquals("Quiet Harbor", rowText(movies, 0, R.id.txt_title));
    }

    @Test
    public void anUnknownMovieShowsThePanelsErrorInADialog() throws Exception {
        // setup runs the whole start, so the request for id 9999 is made. The dialog message ends
        // with that request's query string.
        Robolectric.buildActivity(MovieDetailsActivity.class, movie(9999)).setup();
        assertTrue(Panel.dialogMessage().endsWith("action=get_vod_info&vod_id=9999"));
    }

    @Test
    public void seriesDetailsListSeasonsAndEpisodesThatPlay() throws Exception {
        // Series 501 is the first series in the data, so its cover is POSTER.
        Intent intent = new Intent().putExtra("SERIES_ID", 501).putExtra("SERIES_CATEGORY_ID", 20);
        SeriesDetailsActivity details = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        waitForTitle(details);
        assertEquals("Office Hours", text(details, R.id.txt_title));
        assertEquals("2017-03-01", text(details, R.id.txt_date));
        assertEquals("A small team runs a print shop.", text(details, R.id.txt_overview));
        assertEquals("Fay Lin", text(details, R.id.txt_cast));
        RecyclerView seasons = details.findViewById(R.id.rv_seasons);
        // Two seasons are listed, and row 1 is titled Season 2.
        assertEquals(2, seasons.getAdapter().getItemCount());
        assertEquals("Season 2", rowText(seasons, 1, R.id.txt_title));

        // Clicking season row 0 fills the episode list with that season's two episodes. Clicking
        // episode row 1 starts playback at once.
        row(seasons, 0).performClick();
        RecyclerView episodes = details.findViewById(R.id.rv_episodes);
        assertEquals(2, episodes.getAdapter().getItemCount());
        row(episodes, 1).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(50102, play.getIntExtra("MOVIE_ID", 0));
        // The title joins series, season and episode with |, giving Office Hours | Season 1 |
        // Episode 2 for the second episode of season 1. The episode id 50102 travels in MOVIE_ID.
        assertEquals("Office Hours | Season 1 | Episode 2", play.getStringExtra("VIDEO_TITLE"));
        assertEquals(POSTER, play.getStringExtra("POSTER_URL"));
        // Episode URLs use the series path and the episode's own extension, here .mp4.
        assertEquals(panel.host + "/series/demo/demo/50102.mp4", play.getStringExtra("MOVIE_URL"));
        ImageView cover = details.findViewById(R.id.img_cover);
        waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void theSeriesFavoriteButtonWaitsForTheSeriesThenAddsAndRemovesIt() throws Exception {
        Intent intent = new Intent().putExtra("SERIES_ID", 601).putExtra("SERIES_CATEGORY_ID", 21);
        ActivityController<SeriesDetailsActivity> controller = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).create();
        SeriesDetailsActivity details = controller.get();
        Button favorite = details.findViewById(R.id.btn_favorite);
        // Before the series has loaded, a click stores no favourite for stream 601 with type 3.
        favorite.performClick();
        assertFalse(ChannelRepository.getInstance().isFavorite(601, 3));

        controller.start().resume().visible();
        waitForTitle(details);
        favorite.performClick();
        // Series favourites use type 3, where movies use 2 and channels 1.
        assertTrue(ChannelRepository.getInstance().isFavorite(601, 3));
        assertEquals("Remove from favorites", favorite.getText().toString());
        favorite.performClick();
        assertFalse(ChannelRepository.getInstance().isFavorite(601, 3));
        assertEquals("Add to favorites", favorite.getText().toString());
    }

    @Test
    public void anUnknownSeriesShowsThePanelsErrorInADialog() throws Exception {
        Intent intent = new Intent().putExtra("SERIES_ID", 9999).putExtra("SERIES_CATEGORY_ID", 20);
        Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup();
        // Series requests use action get_series_info with series_id, where movies use get_vod_info
        // with vod_id.
        assertTrue(Panel.dialogMessage().endsWith("action=get_series_info&series_id=9999"));
    }
}
