/*
 * Fetches live, movie and series data from the player_api.php of the host, username and password
 * stored in preferences, and turns each JSON reply into model objects. Every request goes through
 * load, which answers from the kept map unless fresh is true. On a miss, load runs download and
 * the given Parser on the single worker thread, stores the result and posts it to the main thread.
 * deliver copies lists so callers never hold the cached list itself. Favorites skip both cache and
 * worker and call FavoritesDb directly on the caller's thread.
 */
package ps.intro.wizardiptv.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ps.intro.wizardiptv.ApiClient;
import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.model.Category;
import ps.intro.wizardiptv.data.model.Channel;
import ps.intro.wizardiptv.data.model.EpisodeItem;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.data.model.Movie;
import ps.intro.wizardiptv.data.model.SeasonItem;
import ps.intro.wizardiptv.data.model.Series;
import ps.intro.wizardiptv.data.model.SeriesCategory;
import ps.intro.wizardiptv.data.model.VodCategory;

/**
 * The IPTV panel of the activated account (player_api.php) and the favorites. Requests run on a
 * worker thread and answer on the main thread. Every answer is kept: a kept one comes back at
 * once, on the caller's thread, and each list handed to a callback is a copy of its own.
 * Category -1 means every category, -5 the favorites of that type.
 */
public class ChannelRepository {

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }

    public interface CategoriesCallback extends Callback<List<Category>> {
    }

    public interface ChannelListCallback extends Callback<List<Channel>> {
    }

    /**
     * Favorites of one type.
     */
    public interface FavoritesCallback extends Callback<List<FavoriteItem>> {
    }

    public interface MoviesCallback extends Callback<List<Movie>> {
    }

    public interface MovieCallback extends Callback<Movie> {
    }

    /**
     * A list of series.
     */
    public interface SeriesListCallback extends Callback<List<Series>> {
    }

    /**
     * One series with its seasons.
     */
    public interface SeriesCallback extends Callback<Series> {
    }

    public interface VodCategoriesCallback extends Callback<List<VodCategory>> {
    }

    public interface SeriesCategoriesCallback extends Callback<List<SeriesCategory>> {
    }

    /**
     * Turns a raw reply body into the value that load caches and delivers. A JSONException thrown
     * here ends in onError.
     */
    private interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    private static ChannelRepository instance;

    private final Context context;
    private final FavoritesDb favoritesDb;
    /**
     * Keyed by the full action query, such as "get_live_streams&category_id=7", so each category
     * filter has its own entry. A ConcurrentHashMap because the worker writes while the main
     * thread reads. Nothing in this class ever removes an entry.
     */
    private final Map<String, Object> kept = new ConcurrentHashMap<>();
    /**
     * One worker thread, so downloads run one at a time in request order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ChannelRepository(Context context) {
        this.context = context;
        this.favoritesDb = new FavoritesDb(context);
    }

    /**
     * Called by the Application when the process starts.
     */
    public static void init(Context context) {
        instance = new ChannelRepository(context.getApplicationContext());
    }

    public static ChannelRepository getInstance() {
        return instance;
    }

    // ----- account -----

    private String account(String key) {
        // A missing account key reads as the empty string, so URLs are still built, with empty
        // parts, rather than failing here.
        return AppPrefs.get(context).getString(key, "");
    }

    private static String encode(String value) {
        try {
            // Form-encodes credentials so that & or = in a password cannot split the query; for
            // example "a&b" becomes "a%26b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stream of the account's panel: kind is live, movie or series.
     */
    public String streamUrl(String kind, int id, String extension) {
        return account("SP_VAR_VIDEO_HOST") + "/" + kind + "/" + account("SP_VAR_ACTIVATION_USERNAME") + "/"
                + account("SP_VAR_ACTIVATION_PASSWORD") + "/" + id + "." + extension;
    }

    private static String categoryFilter(int category) {
        // -1 adds no filter, so getChannels(-1) builds the same query as getAllChannels and shares
        // its cache entry. Category 12 gives "&category_id=12".
        return category == -1 ? "" : "&category_id=" + category;
    }

    // ----- loading -----

    private String download(String query) throws IOException {
        // The query is appended raw after action=, so it must already carry its own extra
        // parameters, as in "get_vod_info&vod_id=5".
        URL url = new URL(account("SP_VAR_VIDEO_HOST") + "/player_api.php?username="
                + encode(account("SP_VAR_ACTIVATION_USERNAME")) + "&password="
                + encode(account("SP_VAR_ACTIVATION_PASSWORD")) + "&action=" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String agent = account("SP_USER_AGENT");
        // An empty stored agent leaves HttpURLConnection's default User-Agent in place.
        if (agent.length() > 0) connection.setRequestProperty("User-Agent", agent);
        try {
            // A non-2xx status throws an IOException here, and load reports it through onError.
            return ApiClient.readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void deliver(Callback<T> callback, Object value) {
        // The copy is shallow: a caller may add to, remove from or sort its list without changing
        // the cached one, but the model objects inside are shared.
        callback.onSuccess(value instanceof List ? (T) new ArrayList<>((List<?>) value) : (T) value);
    }

    /**
     * Answers from what was kept under the query, unless fresh, else asks the panel.
     */
    private <T> void load(final String query, boolean fresh, final Parser<T> parser, final Callback<T> callback) {
        // Every parser returns a new non-null object, so null here can only mean nothing is cached
        // yet.
        Object value = kept.get(query);
        if (value != null && !fresh) {
            // A cache hit is delivered at once, on the caller's thread, before load returns. A
            // miss arrives later through mainHandler.
            deliver(callback, value);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Download and parsing both run on the worker. A failure in either skips the
                    // cache write, so a failed refresh leaves any older cached value in place.
                    final T result = parser.parse(download(query));
                    // The value is stored before it is posted. A request made after this point
                    // hits the cache, but two identical requests made before it both download.
                    kept.put(query, result);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(callback, result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    // ----- live -----

    public void getCategories(CategoriesCallback callback, boolean fresh) {
        // Passing fresh as true forces a reload and replaces the cached list.
        load("get_live_categories", fresh, new Parser<List<Category>>() {
            @Override
            public List<Category> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Category> categories = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // category_id is required: getInt throws when it is absent, and the whole list
                    // fails. Name and parent_id default to "" and 0. The image is empty, the count
                    // 0 and the channel list null.
                    categories.add(new Category(o.getInt("category_id"), o.optString("category_name"), "",
                            o.optInt("parent_id"), 0, null));
                }
                return categories;
            }
        }, callback);
    }

    /**
     * Shared by getChannels and getAllChannels, which differ only in the query and so in the cache
     * key.
     */
    private final Parser<List<Channel>> channelsParser = new Parser<List<Channel>>() {
        @Override
        public List<Channel> parse(String body) throws JSONException {
            JSONArray array = new JSONArray(body);
            List<Channel> channels = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // stream_id is required. favorite is always false here, because FavoritesDb is not
                // consulted.
                channels.add(new Channel(o.getInt("stream_id"), o.optString("name"), o.optString("stream_icon"),
                        o.optInt("num"), o.optString("category_id"), o.optInt("tv_archive"), false));
            }
            return channels;
        }
    };

    public void getChannels(int category, ChannelListCallback callback) {
        // Passes fresh as false, so a cached entry is always reused. Only getAllChannels can
        // refresh, and only the unfiltered entry.
        load("get_live_streams" + categoryFilter(category), false, channelsParser, callback);
    }

    public void getAllChannels(ChannelListCallback callback, boolean fresh) {
        load("get_live_streams", fresh, channelsParser, callback);
    }

    // ----- movies -----

    public void getVodCategories(VodCategoriesCallback callback) {
        load("get_vod_categories", false, new Parser<List<VodCategory>>() {
            @Override
            public List<VodCategory> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<VodCategory> categories = new ArrayList<>();
                // The favorites entry, id -5, is put first and cached with the list. Its name is
                // read from resources when the reply is parsed.
                categories.add(new VodCategory(-5, context.getString(R.string.txt_favorites), ""));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    categories.add(new VodCategory(o.getInt("category_id"), o.optString("category_name"), ""));
                }
                return categories;
            }
        }, callback);
    }

    /**
     * o is a list entry and info holds the details. The poster falls back from movie_image to
     * stream_icon, and the rating from info to o to 0. The extension defaults to mp4. Example:
     * info without movie_image and an entry with stream_icon "a.png" gives poster "a.png".
     */
    private Movie movie(JSONObject o, JSONObject info) {
        int id = o.optInt("stream_id");
        return new Movie(id, o.optString("name"), o.optInt("num"),
                info.optString("movie_image", o.optString("stream_icon")), o.optString("category_id"),
                info.optString("releasedate"), info.optString("plot"), info.optString("cast"),
                info.optDouble("rating", o.optDouble("rating", 0)),
                streamUrl("movie", id, o.optString("container_extension", "mp4")));
    }

    public void getMovies(int category, MoviesCallback callback) {
        load("get_vod_streams" + categoryFilter(category), false, new Parser<List<Movie>>() {
            @Override
            public List<Movie> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Movie> movies = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // An empty info object makes releaseDate, overview and cast empty strings in
                    // list results.
                    movies.add(movie(array.getJSONObject(i), new JSONObject()));
                }
                return movies;
            }
        }, callback);
    }

    /**
     * The movie with its details. The panel finds it by id alone.
     */
    public void loadMovie(int categoryId, int movieId, MovieCallback callback) {
        // categoryId is not used. The cache key depends only on movieId, so the same movie reached
        // from two categories shares one entry.
        load("get_vod_info&vod_id=" + movieId, false, new Parser<Movie>() {
            @Override
            public Movie parse(String body) throws JSONException {
                JSONObject o = new JSONObject(body);
                // movie_data and info must both be JSON objects, or a JSONException reaches
                // onError.
                return movie(o.getJSONObject("movie_data"), o.getJSONObject("info"));
            }
        }, callback);
    }

    // ----- series -----

    public void getSeriesCategories(SeriesCategoriesCallback callback) {
        load("get_series_categories", false, new Parser<List<SeriesCategory>>() {
            @Override
            public List<SeriesCategory> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<SeriesCategory> categories = new ArrayList<>();
                // As for movies, the favorites entry with id -5 comes first and is cached with the
                // list.
                categories.add(new SeriesCategory(-5, context.getString(R.string.txt_favorites), ""));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    categories.add(new SeriesCategory(o.getInt("category_id"), o.optString("category_name"), ""));
                }
                return categories;
            }
        }, callback);
    }

    /**
     * Reads "releaseDate" with a capital D, while the movie builder reads "releasedate".
     */
    private static Series series(JSONObject o, int id, List<SeasonItem> seasons) {
        return new Series(id, o.optString("name"), o.optInt("num"), o.optString("cover"), o.optString("plot"),
                o.optString("cast"), o.optDouble("rating", 0), o.optString("releaseDate"), seasons);
    }

    public void getSeries(int category, SeriesListCallback callback) {
        load("get_series" + categoryFilter(category), false, new Parser<List<Series>>() {
            @Override
            public List<Series> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Series> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // List entries carry null seasons; only loadSeriesInfo fills them.
                    list.add(series(o, o.getInt("series_id"), null));
                }
                return list;
            }
        }, callback);
    }

    /**
     * The series with its seasons, in season order. The panel finds it by id alone.
     */
    public void loadSeriesInfo(int categoryId, final int seriesId, SeriesCallback callback) {
        // categoryId is not used. seriesId both keys the cache and becomes the Series id, because
        // the info object is not asked for an id.
        load("get_series_info&series_id=" + seriesId, false, new Parser<Series>() {
            @Override
            public Series parse(String body) throws JSONException {
                JSONObject o = new JSONObject(body);
                JSONObject episodes = o.optJSONObject("episodes");
                // Keying by the season number sorts seasons numerically: keys "10", "2" and "1"
                // come out as 1, 2, 10, where string order would give 1, 10, 2.
                TreeMap<Integer, SeasonItem> seasons = new TreeMap<>();
                // A reply without an episodes object gives a series with an empty season list, not
                // null.
                if (episodes != null) {
                    for (Iterator<String> keys = episodes.keys(); keys.hasNext(); ) {
                        String season = keys.next();
                        JSONArray array = episodes.getJSONArray(season);
                        List<EpisodeItem> items = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject e = array.getJSONObject(i);
                            items.add(new EpisodeItem(e.getInt("id"), e.optInt("episode_num"),
                                    e.optString("container_extension", "mp4")));
                        }
                        // A non-numeric key throws a NumberFormatException, which load still
                        // catches and reports through onError. Keys such as "1" and "01" map to
                        // the same number, so the one iterated later replaces the other.
                        seasons.put(Integer.parseInt(season), new SeasonItem(Integer.parseInt(season), items));
                    }
                }
                // info is required even when episodes are present.
                return series(o.getJSONObject("info"), seriesId, new ArrayList<>(seasons.values()));
            }
        }, callback);
    }

    // ----- favorites -----

    public void getFavorites(int type, FavoritesCallback callback) {
        // Answers at once, on the caller's thread, from SQLite, with a new list each time and no
        // caching.
        callback.onSuccess(favoritesDb.getFavorites(type));
    }

    public void addFavorite(FavoriteItem item) {
        favoritesDb.addFavorite(item);
    }

    public void removeFavorite(int streamId, int type) {
        favoritesDb.removeFavorite(streamId, type);
    }

    public boolean isFavorite(int streamId, int type) {
        return favoritesDb.isFavorite(streamId, type);
    }
}
