/*
 * Runs a browsing screen with three modes held in mode: 1 lists live channels beside a vertical
 * category list, while 2 and 3 list movies or series under a horizontal category strip. Each tab
 * method clears every shared list, attaches adapters and asks the ChannelRepository singleton for
 * categories; its callback then loads one category's items into the lists the adapters read by
 * index. Search filters the shown list against a full list fetched once per tab. Favorites change
 * through a long-press menu or a key on the focused item, and picking an item starts the player or
 * a details activity with ids in extras.
 */
package ps.intro.wizardiptv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.FavoritesDb;
import ps.intro.wizardiptv.data.model.Category;
import ps.intro.wizardiptv.data.model.Channel;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.data.model.Movie;
import ps.intro.wizardiptv.data.model.Series;
import ps.intro.wizardiptv.data.model.SeriesCategory;
import ps.intro.wizardiptv.data.model.VodCategory;
import ps.intro.wizardiptv.widget.SweetAlertDialog;

/**
 * Serves as the click listener for the five side menu items and dispatches on the view id in
 * onClick.
 */
public class LiveActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private FrameLayout iptvMenuItem;
    private FrameLayout moviesMenuItem;
    private FrameLayout seriesMenuItem;
    private FrameLayout settingsMenuItem;
    private FrameLayout helpMenuItem;
    /**
     * The two vod recyclers are shared by movies and series mode, which swap their own adapters
     * into them each time their tab is shown.
     */
    private RecyclerView categoryRecycler;
    private RecyclerView vodCategoryRecycler;
    private RecyclerView channelRecycler;
    private RecyclerView vodItemRecycler;
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private VodCategoryAdapter vodCategoryAdapter;
    private MovieAdapter movieAdapter;
    /**
     * Kept as a field after onCreate sets it on channelRecycler; its span count comes from the
     * screen width.
     */
    private GridLayoutManager gridLayoutManager;
    private SearchView searchView;
    private TextView titleText;
    private TextView countText;
    private TextView channelTitleText;
    private FrameLayout categoriesLoader;
    private FrameLayout itemsLoader;
    private FrameLayout vodLoader;
    private FrameLayout vodItemsLoader;
    private LinearLayout liveHolder;
    private LinearLayout vodHolder;
    /**
     * Adapters read these lists by index at bind time. channels, movies and seriesList hold what
     * is shown. allChannels, allMovies and allSeries cache the unfiltered lists that search
     * filters from, and clearLists empties them on every tab change.
     */
    private List<Category> categories;
    private List<Channel> channels;
    private List<Channel> allChannels;
    private List<VodCategory> vodCategories;
    private List<Movie> movies;
    private List<Movie> allMovies;
    private List<SeriesCategory> seriesCategories;
    private List<Series> seriesList;
    private List<Series> allSeries;
    private SeriesCategoryAdapter seriesCategoryAdapter;
    private SeriesAdapter seriesAdapter;
    /**
     * 1 is live, 2 is movies and 3 is series. It picks the branch in applyFilter, the search
     * listener, onKeyUp and back handling, and it starts from the ACTIVITY_MODE extra read in
     * onCreate.
     */
    private int mode = 1;
    /**
     * -5 means favorites and -1 means the all-items list or a search result. These ids go out as
     * extras when the player or a details screen is opened.
     */
    private int selectedCategoryId = 0;
    private int selectedMovieCategoryId = 0;
    private int selectedSeriesCategoryId = 0;


    /**
     * Set by the focus listeners of channel, movie and series holders, so onKeyUp can toggle the
     * favorite of whichever item last took focus. Nothing here clears it when focus moves
     * elsewhere.
     */
    private ItemHolder focusedHolder;

    /**
     * channelPos is the index in channels as currently shown. After a search it indexes the
     * filtered list, and the category extra is then -1 because applyFilter set it.
     */
    private void openPlayer(int channelPos, int channelId) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("CATEGORY_ID", selectedCategoryId);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("CHANNEL_POS", channelPos);
        startActivity(intent);
    }

    /**
     * Callers pass "" + e.getMessage(), so a null message arrives as the text "null" rather than
     * as a null argument.
     */
    private void showError(String msg) {
        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        dialog.setTitleText(getResources().getString(R.string.txt_error));
        dialog.setCancelable(true);
        dialog.setContentText(msg);
        dialog.show();
    }

    /**
     * Shows the item loader and fills channels for one category id. Every callback branch, success
     * or error, hides the loader again.
     */
    private void loadChannels(int category) {
        itemsLoader.setVisibility(View.VISIBLE);
        // -5 is the favorites entry of the category list
        if (category == -5) {
            // Emptied before the request so the favorites reply appends to an empty list rather
            // than to the previous category's channels.
            channels.clear();
            ChannelRepository repo = ChannelRepository.getInstance();
            // Type 1 asks for channel favorites; loadMovies and loadSeries pass 2 and 3 the same
            // way, matching the mode values.
            repo.getFavorites(1, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onSuccess(List<FavoriteItem> result) {
                    for (FavoriteItem f : result) {
                        // Each stored favorite becomes a Channel built from its stream id, name,
                        // icon and category id, so the grid binds it like any other channel.
                        channels.add(new Channel(f.streamId, f.name, f.icon, -1, f.categoryId, 0, true));
                    }
                    channelAdapter.notifyDataSetChanged();
                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    itemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository repo = ChannelRepository.getInstance();
            repo.getChannels(category, new ChannelRepository.ChannelListCallback() {
                @Override
                public void onSuccess(List<Channel> result) {
                    // The field now refers to the list the callback received, not a copy, so later
                    // clears and filters act on that same object.
                    channels = result;
                    // With 42 channels the text is 42, a space, then the channels string; the
                    // favorites path leaves this text unchanged.
                    countText.setText(result.size() + " " + getResources().getString(R.string.txt_channels));
                    channelAdapter.notifyDataSetChanged();
                    itemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    itemsLoader.setVisibility(View.GONE);
                    showError("" + e.getMessage());
                }
            });
        }
    }

    /**
     * Rebuilds the shown list of the current mode from its full list. A key that is blank after
     * trimming restores every item; otherwise items are kept in full-list order when the trimmed
     * lower-case name contains the trimmed lower-case key. For example, the key " News " keeps
     * "Sky NEWS HD" but drops "Newest". Any mode outside 1 to 3 changes nothing.
     */
    private void applyFilter(String key) {
        switch (mode) {
            case 1:
                // The shown list no longer matches one category, so openPlayer sends -1 from here
                // on until another category is loaded.
                selectedCategoryId = -1;
                if (key.trim().length() == 0) {
                    channels.clear();
                    channels.addAll(allChannels);
                } else {
                    channels.clear();
                    for (Channel c : allChannels) {
                        if (c.name.trim().toLowerCase().contains(key.trim().toLowerCase())) {
                            channels.add(c);
                        }
                    }
                }
                channelAdapter.notifyDataSetChanged();
                break;
            case 2:
                // openMovieDetails sends this -1 after a search, until loadMovies records a
                // category again.
                selectedMovieCategoryId = -1;
                if (key.trim().length() == 0) {
                    movies.clear();
                    movies.addAll(allMovies);
                } else {
                    movies.clear();
                    for (Movie movie : allMovies) {
                        if (movie.name.trim().toLowerCase().contains(key.trim().toLowerCase())) {
                            movies.add(movie);
                        }
                    }
                }
                movieAdapter.notifyDataSetChanged();
                break;
            case 3:
                selectedSeriesCategoryId = -1;
                if (key.trim().length() == 0) {
                    seriesList.clear();
                    seriesList.addAll(allSeries);
                } else {
                    seriesList.clear();
                    for (Series series : allSeries) {
                        if (series.name.trim().toLowerCase().contains(key.trim().toLowerCase())) {
                            seriesList.add(series);
                        }
                    }
                }
                seriesAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Movie counterpart of loadChannels, using vodItemsLoader and favorites type 2. Its success
     * callback also records which category is shown, for openMovieDetails.
     */
    private void loadMovies(int category) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (category == -5) {
            movies.clear();
            ChannelRepository repo = ChannelRepository.getInstance();
            repo.getFavorites(2, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onSuccess(List<FavoriteItem> result) {
                    for (FavoriteItem f : result) {
                        // Only the stream id, name, icon and category id come from the favorite;
                        // the other constructor arguments are fixed empty or zero values.
                        movies.add(new Movie(f.streamId, f.name, 0, f.icon, f.categoryId, "", "", "", 0.0, ""));
                    }
                    movieAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository repo = ChannelRepository.getInstance();
            repo.getMovies(category, new ChannelRepository.MoviesCallback() {
                @Override
                public void onSuccess(List<Movie> result) {
                    // Like loadChannels, this swaps the field to the received list instead of
                    // copying into the existing one.
                    movies = result;
                    movieAdapter.notifyDataSetChanged();
                    // Recorded only on a successful non-favorites load. After loading favorites,
                    // the previous category id, or -1 after a search, stays in place.
                    selectedMovieCategoryId = category;
                    vodItemsLoader.setVisibility(View.GONE);
                    // No space goes between the number and the string here, so 15 movies show as
                    // 15 followed directly by the movies string.
                    countText.setText(result.size() + getResources().getString(R.string.txt_movies));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("" + e.getMessage());
                }
            });
        }
    }

    /**
     * Series counterpart of loadMovies. Unlike the other two loaders, it copies the reply into the
     * existing seriesList, so that object stays the one the adapter and applyFilter share.
     */
    private void loadSeries(int category) {
        vodItemsLoader.setVisibility(View.VISIBLE);
        if (category == -5) {
            seriesList.clear();
            ChannelRepository repo = ChannelRepository.getInstance();
            repo.getFavorites(3, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onSuccess(List<FavoriteItem> result) {
                    for (FavoriteItem f : result) {
                        // Built from the favorite's id, name and icon only; the stored category id
                        // is not carried into the Series.
                        seriesList.add(new Series(f.streamId, f.name, 0, f.icon, "", "", 0.0, "", null));
                    }
                    seriesAdapter.notifyDataSetChanged();
                    vodItemsLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                }
            });
        } else {
            ChannelRepository repo = ChannelRepository.getInstance();
            repo.getSeries(category, new ChannelRepository.SeriesListCallback() {
                @Override
                public void onSuccess(List<Series> result) {
                    seriesList.clear();
                    seriesList.addAll(result);
                    seriesAdapter.notifyDataSetChanged();
                    selectedSeriesCategoryId = category;
                    vodItemsLoader.setVisibility(View.GONE);
                    countText.setText(result.size() + getResources().getString(R.string.txt_series));
                }

                @Override
                public void onError(Exception e) {
                    vodItemsLoader.setVisibility(View.GONE);
                    showError("" + e.getMessage());
                }
            });
        }
    }

    /**
     * Sends the last recorded movie category with the movie id, which may be -1 after a search.
     */
    private void openMovieDetails(int movieId) {
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("MOVIE_ID", movieId);
        intent.putExtra("MOVIE_CATEGORY_ID", selectedMovieCategoryId);
        startActivity(intent);
    }

    private void openSeriesDetails(int seriesId) {
        Intent intent = new Intent(this, SeriesDetailsActivity.class);
        intent.putExtra("SERIES_ID", seriesId);
        intent.putExtra("SERIES_CATEGORY_ID", selectedSeriesCategoryId);
        startActivity(intent);
    }

    /**
     * Reads the locked set from preferences on every call, using an empty set when the key is
     * absent so nothing is locked. Each entry is compared with the id written as decimal text, so
     * a set holding "12" hides category 12.
     */
    private boolean isLockedCategory(int catId) {
        Set<String> lockedPackages = AppPrefs.get(LiveActivity.this)
                .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>());
        for (String c : lockedPackages) {
            if (c.equals("" + catId)) return true;
        }
        return false;
    }

    /**
     * Lists are cleared before the request so the callback's appends start from empty; without
     * that, each call from onResume would stack another copy of every category. It runs from
     * onResume in live mode, so each return to this screen reloads categories and resets the
     * selection.
     */
    private void showLiveTab() {
        vodHolder.setVisibility(View.INVISIBLE);
        liveHolder.setVisibility(View.VISIBLE);
        clearLists();
        countText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);
        categoryRecycler.setAdapter(categoryAdapter);
        channelRecycler.setAdapter(channelAdapter);
        titleText.setText(getResources().getString(R.string.txt_channels_list));
        ChannelRepository repo = ChannelRepository.getInstance();
        repo.getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> result) {
                Log.i("CATEGORIES SIZE", "" + result.size());
                // Locked categories are dropped before the two fixed entries are added, so the
                // fixed entries are never filtered out.
                for (Category category : result) {
                    if (!isLockedCategory(category.id))
                        categories.add(category);
                }
                // Inserting all channels at index 0 and then favorites at index 0 leaves favorites
                // first and all channels second, the layout the index 2 below relies on.
                categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, null));
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, null));
                categoryAdapter.notifyDataSetChanged();
                categoriesLoader.setVisibility(View.GONE);
                // first real category after the favorites and all-channels entries, or the
                // favorites when there is none
                selectedCategoryId = categories.size() > 2 ? categories.get(2).id : -5;
                loadChannels(selectedCategoryId);
            }

            @Override
            public void onError(Exception e) {
                categoriesLoader.setVisibility(View.GONE);
                showError("" + e.getMessage());
            }
        }, false);
    }

    /**
     * Hides the live panel, shows the vod panel and puts the movie adapters into the shared vod
     * recyclers. The category reply replaces vodCategories and then loads one category's movies.
     */
    private void showMoviesTab() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        countText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);
        vodCategoryRecycler.setAdapter(vodCategoryAdapter);
        vodItemRecycler.setAdapter(movieAdapter);
        titleText.setText(getResources().getString(R.string.txt_movies_list));
        ChannelRepository repo = ChannelRepository.getInstance();
        repo.getVodCategories(new ChannelRepository.VodCategoriesCallback() {
            @Override
            public void onSuccess(List<VodCategory> result) {
                vodCategories.clear();
                vodCategories.addAll(result);
                vodCategoryAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                // Loads the second returned category, or -5 favorites when fewer than two come
                // back. With categories A, B and C this loads B.
                loadMovies(result.size() > 1 ? result.get(1).id : -5);
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError("" + e.getMessage());
            }
        });
    }

    /**
     * Same sequence as showMoviesTab, but with series adapters in the shared vod recyclers and
     * series categories from the repository.
     */
    private void showSeriesTab() {
        liveHolder.setVisibility(View.INVISIBLE);
        vodHolder.setVisibility(View.VISIBLE);
        clearLists();
        countText.setText("");
        itemsLoader.setVisibility(View.VISIBLE);
        categoriesLoader.setVisibility(View.VISIBLE);
        vodCategoryRecycler.setAdapter(seriesCategoryAdapter);
        vodItemRecycler.setAdapter(seriesAdapter);
        titleText.setText(getResources().getString(R.string.txt_series_list));
        ChannelRepository repo = ChannelRepository.getInstance();
        repo.getSeriesCategories(new ChannelRepository.SeriesCategoriesCallback() {
            @Override
            public void onSuccess(List<SeriesCategory> result) {
                seriesCategories.clear();
                seriesCategories.addAll(result);
                seriesCategoryAdapter.notifyDataSetChanged();
                vodLoader.setVisibility(View.GONE);
                // Same choice as for movies: the second series category, or -5 favorites when the
                // reply has fewer than two entries.
                loadSeries(result.size() > 1 ? result.get(1).id : -5);
            }

            @Override
            public void onError(Exception e) {
                vodLoader.setVisibility(View.GONE);
                showError("" + e.getMessage());
            }
        });
    }

    /**
     * Empties all nine lists in place so the adapters never index stale items from another tab.
     * Emptying the full-list caches also makes the next search in any tab fetch again.
     */
    private void clearLists() {
        categories.clear();
        channels.clear();
        vodCategories.clear();
        movies.clear();
        seriesCategories.clear();
        seriesList.clear();
        allChannels.clear();
        allMovies.clear();
        allSeries.clear();
    }

    /**
     * From movies or series mode, back returns to live mode; only in live mode does it fall to the
     * default handling that closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mode != 1) {
            mode = 1;
            showLiveTab();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each tab item sets mode before calling its tab method, so search, back and key handling
     * already follow the new mode while its lists are loading.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_iptv:
                mode = 1;
                showLiveTab();
                break;
            case R.id.item_movies:
                mode = 2;
                showMoviesTab();
                break;
            case R.id.item_series:
                mode = 3;
                showSeriesTab();
                break;
            case R.id.item_settings:
                // When this activity resumes afterwards in live mode, onResume reloads the live
                // tab.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.item_help:
                // This item opens a yes/no warning dialog, and its confirm listener finishes the
                // activity.
                SweetAlertDialog dialog = new SweetAlertDialog(LiveActivity.this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText(getResources().getString(R.string.txt_are_you_sure));
                dialog.setCancelText(getResources().getString(R.string.txt_no));
                dialog.setConfirmText(getResources().getString(R.string.txt_yes));
                dialog.showCancelButton(true);
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        finish();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Views and listeners are bound first, then the nine lists and six adapters are created before
     * any tab method can use them. Live mode shows no tab here, because Android runs onResume
     * after onCreate and that loads it. Modes 2 and 3 load at the end of this method, and onResume
     * skips them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        toolbar = findViewById(R.id.toolbar);
        iptvMenuItem = findViewById(R.id.item_iptv);
        moviesMenuItem = findViewById(R.id.item_movies);
        seriesMenuItem = findViewById(R.id.item_series);
        settingsMenuItem = findViewById(R.id.item_settings);
        helpMenuItem = findViewById(R.id.item_help);
        searchView = findViewById(R.id.search_view);
        titleText = findViewById(R.id.txt_title);
        countText = findViewById(R.id.txt_channels_count);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoriesLoader = findViewById(R.id.categories_loader);
        itemsLoader = findViewById(R.id.items_loader);
        vodLoader = findViewById(R.id.vod_loader);
        vodItemsLoader = findViewById(R.id.vod_items_loader);
        liveHolder = findViewById(R.id.live_holder);
        vodHolder = findViewById(R.id.vod_holder);
        categoryRecycler = findViewById(R.id.rv_categories);
        vodCategoryRecycler = findViewById(R.id.rv_categories_vod);
        channelRecycler = findViewById(R.id.rv_channels);
        vodItemRecycler = findViewById(R.id.rv_items_vod);

        iptvMenuItem.setOnClickListener(this);
        moviesMenuItem.setOnClickListener(this);
        seriesMenuItem.setOnClickListener(this);
        settingsMenuItem.setOnClickListener(this);
        helpMenuItem.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.txt_live_iptv);
        categories = new ArrayList<>();
        channels = new ArrayList<>();
        allChannels = new ArrayList<>();
        vodCategories = new ArrayList<>();
        movies = new ArrayList<>();
        allMovies = new ArrayList<>();
        seriesCategories = new ArrayList<>();
        seriesList = new ArrayList<>();
        allSeries = new ArrayList<>();

        categoryAdapter = new CategoryAdapter();
        channelAdapter = new ChannelAdapter();
        vodCategoryAdapter = new VodCategoryAdapter();
        movieAdapter = new MovieAdapter();
        seriesCategoryAdapter = new SeriesCategoryAdapter();
        seriesAdapter = new SeriesAdapter();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Screen width in dp. For example, 1920 px at density 2 gives 960 dp.
        double widthDp = displayMetrics.widthPixels / displayMetrics.density;
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        vodCategoryRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Channels use 60 percent of the width at 110 dp per column. With 960 dp this gives 576 /
        // 110 = 5.2, truncated to 5 columns.
        gridLayoutManager = new GridLayoutManager(this, (int) ((widthDp * 0.6) / 110));
        channelRecycler.setLayoutManager(gridLayoutManager);
        // Screen pixels divided by the movie item width in pixels, truncated. With 1920 px and a
        // 200 px item this gives 9, and the grid below uses one column fewer, 8.
        int columns = (int) (displayMetrics.widthPixels / getResources().getDimension(R.dimen.list_item_movie_width));
        vodItemRecycler.setLayoutManager(new GridLayoutManager(this, columns - 1));
        // Read after the lists exist and before the search listener is set; that listener reads
        // mode on every query.
        mode = getIntent().getIntExtra("ACTIVITY_MODE", 1);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                switch (mode) {
                    case 1:
                        if (allChannels.size() == 0) {
                            ChannelRepository.getInstance().getAllChannels(new ChannelRepository.ChannelListCallback() {
                                @Override
                                public void onSuccess(List<Channel> result) {
                                    allChannels.clear();
                                    allChannels.addAll(result);
                                    applyFilter(s);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError("" + e.getMessage());
                                }
                            }, false);
                            return true;
                        }
                        break;
                    case 2:
                        if (allMovies.size() == 0) {
                            // Fetched with category id -1, the same id key 244 passes for the
                            // unfiltered movie list.
                            ChannelRepository.getInstance().getMovies(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onSuccess(List<Movie> result) {
                                    allMovies.clear();
                                    allMovies.addAll(result);
                                    applyFilter(s);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError("" + e.getMessage());
                                }
                            });
                            return true;
                        }
                        break;
                    case 3:
                        if (allSeries.size() == 0) {
                            ChannelRepository.getInstance().getSeries(-1, new ChannelRepository.SeriesListCallback() {
                                @Override
                                public void onSuccess(List<Series> result) {
                                    allSeries.clear();
                                    allSeries.addAll(result);
                                    applyFilter(s);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError("" + e.getMessage());
                                }
                            });
                            return true;
                        }
                        break;
                    // Any mode other than 1 to 3 ignores the query.
                    default:
                        return true;
                }
                applyFilter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                switch (mode) {
                    case 1:
                        if (allChannels.size() == 0) {
                            ChannelRepository.getInstance().getAllChannels(new ChannelRepository.ChannelListCallback() {
                                @Override
                                public void onSuccess(List<Channel> result) {
                                    allChannels.clear();
                                    allChannels.addAll(result);
                                    applyFilter(s);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError("" + e.getMessage());
                                }
                            }, false);
                            return true;
                        }
                        break;
                    case 2:
                        if (allMovies.size() == 0) {
                            ChannelRepository.getInstance().getMovies(-1, new ChannelRepository.MoviesCallback() {
                                @Override
                                public void onSuccess(List<Movie> result) {
                                    allMovies.clear();
                                    allMovies.addAll(result);
                                    applyFilter(s);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError("" + e.getMessage());
                                }
                            });
                            return true;
                        }
                        break;
                    case 3:
                        if (allSeries.size() == 0) {
                            ChannelRepository.getInstance().getSeries(-1, new ChannelRepository.SeriesListCallback() {
                                @Override
                                public void onSuccess(List<Series> result) {
                                    allSeries.clear();
                                    allSeries.addAll(result);
                                    applyFilter(s);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError("" + e.getMessage());
                                }
                            });
                            return true;
                        }
                        break;
                    default:
                        return true;
                }
                applyFilter(s);
                return true;
            }
        });
        // Mode 1 is left to onResume, and any value other than 2 or 3 shows no tab here.
        switch (mode) {
            case 2:
                showMoviesTab();
                break;
            case 3:
                showSeriesTab();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mode != 1) {
                    mode = 1;
                    showLiveTab();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Common base of the channel, movie and series holders, so focusedHolder can hold any of them
     * and onKeyUp can toggle a favorite without knowing the item type.
     */
    public abstract class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }

        public abstract void toggleFavorite();
    }

    /**
     * Binds category rows from categories by index; each holder stores that index for its click
     * handler.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            return new CategoryHolder(inflater.inflate(R.layout.list_item_categories, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    /**
     * Reads the channels field at bind time, so when loadChannels swaps that field, the new list
     * takes effect at the next notify.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> {

        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            return new ChannelHolder(inflater.inflate(R.layout.list_item_channels, parent, false));
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }

    /**
     * One row of the live category list. A tap selects the category and reloads the channel grid.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout holderLayout;
        private ImageView iconView;
        private TextView titleView;
        private int position;

        public CategoryHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.holder);
            iconView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            // The listener sits on the inner holder layout rather than on itemView, so only taps
            // on that layout count.
            holderLayout.setOnClickListener(this);
        }

        /**
         * Icon choice: -5 gets the favorites drawable, -1 gets the planet drawable, a non-empty
         * image URL is loaded with Picasso, and otherwise the image is cleared so a recycled row
         * does not keep an older icon.
         */
        public void bind(int position) {

            this.position = position;
            Category category = categories.get(position);
            if (category.id == -5) {
                iconView.setImageResource(R.drawable.ic_favorites_list);
            } else if (category.id == -1) {
                iconView.setImageResource(R.drawable.ic_planet);
            } else if (category.imageUrl != null && category.imageUrl.length() > 0) {
                Picasso.get().load(category.imageUrl).into(iconView);
            } else {
                iconView.setImageResource(0);
            }

            // A null or empty name sets empty text for the same reason, so a recycled row shows no
            // leftover title.
            if (category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        /**
         * The id is stored before the load starts, so openPlayer sends the tapped category even
         * while the reply is still pending.
         */
        @Override
        public void onClick(View v) {
            Category category = categories.get(position);
            selectedCategoryId = category.id;
            loadChannels(selectedCategoryId);
        }
    }

    /**
     * Channel tile with two favorite paths. The long-press popup goes through ChannelRepository,
     * while toggleFavorite, reached from onKeyUp, writes FavoritesDb directly; both use type 1 for
     * channels.
     */
    class ChannelHolder extends ItemHolder implements View.OnClickListener {

        private LinearLayout holderLayout;
        /**
         * Holds the state read at the last long press, so the menu click knows whether to add or
         * remove; bind resets it to false.
         */
        private boolean isFavorite;
        private ImageView logoView;
        private ImageView favIcon;
        private TextView nameView;
        private PopupMenu popupMenu;
        private int position;

        public ChannelHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.holder);
            logoView = itemView.findViewById(R.id.image);
            favIcon = itemView.findViewById(R.id.img_fav);
            nameView = itemView.findViewById(R.id.txt_name);
            // One popup per holder, anchored at the logo and reused across rebinds, so its title
            // must be reset on each long press.
            popupMenu = new PopupMenu(LiveActivity.this, logoView);
            popupMenu.inflate(R.menu.channels_list_item_menu);
            holderLayout.setOnClickListener(this);
            holderLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Reads channels at the stored index, so focusing a tile shows its name in
                        // the title line above the grid.
                        channelTitleText.setText(channels.get(position).name);
                        focusedHolder = ChannelHolder.this;
                    }
                }
            });
            holderLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The menu offers what the stored state allows, also after the red key.
                    isFavorite = ChannelRepository.getInstance().isFavorite(channels.get(position).id, 1);
                    // Item 0 is the favorite action; its title switches between the add and remove
                    // strings to match the stored state.
                    popupMenu.getMenu().getItem(0).setTitle(isFavorite ? R.string.txt_remove_from_favorites : R.string.txt_add_favorite);
                    popupMenu.show();
                    return true;
                }
            });
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Storage, menu title, flag and favorite marker are updated together, so the
                    // tile shows the change without waiting for a rebind.
                    if (item.getItemId() == R.id.action_favorite) {
                        if (isFavorite) {
                            ChannelRepository.getInstance().removeFavorite(channels.get(position).id, 1);
                            popupMenu.getMenu().getItem(0).setTitle(R.string.txt_add_favorite);
                            isFavorite = false;
                            favIcon.setVisibility(View.GONE);
                        } else {
                            Channel channel = channels.get(position);
                            // Built from the channel's id, name, logo and category id, with type
                            // 1; the repository decides how the item is stored.
                            ChannelRepository.getInstance().addFavorite(new FavoriteItem(0, channel.id, channel.name, channel.logo, channel.categoryId, 1));
                            popupMenu.getMenu().getItem(0).setTitle(R.string.txt_remove_from_favorites);
                            isFavorite = true;
                            favIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void toggleFavorite() {
            // A new FavoritesDb is opened for each toggle. It checks the type-1 entry for this
            // channel, then adds or removes it and flips the marker to match.
            FavoritesDb db = new FavoritesDb(LiveActivity.this);
            Channel channel = channels.get(position);
            if (!db.isFavorite(channel.id, 1)) {
                // Fields are set one by one and mirror what the long-press path passes: stream id,
                // name, logo as icon, type and category id.
                FavoriteItem item = new FavoriteItem();
                item.streamId = channel.id;
                item.name = channel.name;
                item.icon = channel.logo;
                item.type = 1;
                item.categoryId = channel.categoryId;
                db.addFavorite(item);
                favIcon.setVisibility(View.VISIBLE);
            } else {
                db.removeFavorite(channel.id, 1);
                favIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Each rebind resets isFavorite to false, shows the stored favorite state and points the
         * holder at a new index in channels.
         */
        public void bind(int position) {
            isFavorite = false;
            this.position = position;
            Channel channel = channels.get(position);
            nameView.setText("" + channel.name);
            favIcon.setVisibility(ChannelRepository.getInstance().isFavorite(channel.id, 1) ? View.VISIBLE : View.GONE);
            if (channel.logo != null && channel.logo.length() > 0) {
                Picasso.get().load(channel.logo).into(logoView);
            } else {
                logoView.setImageResource(0);
            }
        }

        /**
         * Only holderLayout registers this listener, so the id check always matches it. The name
         * is shown and the player starts with this tile's index and id.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.holder:
                    channelTitleText.setText(channels.get(position).name);
                    openPlayer(position, channels.get(position).id);
                    break;
            }
        }
    }

    /**
     * Binds movie posters from movies by index into the shared vod grid.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieHolder> {

        @Override
        public MovieHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            return new MovieHolder(inflater.inflate(R.layout.list_item_movies, parent, false));
        }

        @Override
        public void onBindViewHolder(MovieHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return movies.size();
        }
    }

    /**
     * Uses the horizontal category row layout, which SeriesCategoryAdapter inflates as well.
     */
    class VodCategoryAdapter extends RecyclerView.Adapter<VodCategoryHolder> {

        @Override
        public VodCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            return new VodCategoryHolder(inflater.inflate(R.layout.list_item_categories_h, parent, false));
        }

        @Override
        public void onBindViewHolder(VodCategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return vodCategories.size();
        }
    }

    /**
     * Series categories fill the same vodCategoryRecycler as movie categories once showSeriesTab
     * attaches this adapter.
     */
    class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryHolder> {

        @Override
        public SeriesCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            return new SeriesCategoryHolder(inflater.inflate(R.layout.list_item_categories_h, parent, false));
        }

        @Override
        public void onBindViewHolder(SeriesCategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return seriesCategories.size();
        }
    }

    /**
     * Series reuse the movie row layout, so SeriesHolder finds the same view ids as MovieHolder.
     */
    class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder> {

        @Override
        public SeriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            return new SeriesHolder(inflater.inflate(R.layout.list_item_movies, parent, false));
        }

        @Override
        public void onBindViewHolder(SeriesHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return seriesList.size();
        }
    }

    /**
     * Movie poster tile. It has no popup, so in this file its favorite changes only through
     * toggleFavorite, reached from the key handled in onKeyUp.
     */
    class MovieHolder extends ItemHolder implements View.OnClickListener {

        private FrameLayout holderFrame;
        private ImageView posterView;
        private ImageView favIcon;
        private TextView titleView;
        private int position;


        public MovieHolder(View itemView) {
            super(itemView);
            holderFrame = itemView.findViewById(R.id.holder);
            posterView = itemView.findViewById(R.id.image);
            favIcon = itemView.findViewById(R.id.img_fav);
            titleView = itemView.findViewById(R.id.txt_title);
            holderFrame.setOnClickListener(this);
            holderFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        channelTitleText.setText("" + movies.get(position).name);
                        focusedHolder = MovieHolder.this;
                    }
                }
            });
        }

        @Override
        public void toggleFavorite() {
            // Same add-or-remove steps as the channel version, with type 2 and the poster as icon.
            FavoritesDb db = new FavoritesDb(LiveActivity.this);
            Movie movie = movies.get(position);
            if (!db.isFavorite(movie.id, 2)) {
                FavoriteItem item = new FavoriteItem();
                item.streamId = movie.id;
                item.name = movie.name;
                item.icon = movie.poster;
                item.type = 2;
                item.categoryId = movie.categoryId;
                db.addFavorite(item);
                favIcon.setVisibility(View.VISIBLE);
            } else {
                db.removeFavorite(movie.id, 2);
                favIcon.setVisibility(View.GONE);
            }
        }

        public void bind(int position) {
            // Opens a FavoritesDb on every bind to read the type-2 favorite state for the marker.
            FavoritesDb db = new FavoritesDb(LiveActivity.this);
            this.position = position;
            Movie movie = movies.get(position);
            titleView.setText(movie.name);
            favIcon.setVisibility(db.isFavorite(movie.id, 2) ? View.VISIBLE : View.GONE);
            if (movie.poster != null && movie.poster.length() > 0) {
                Picasso.get().load(movie.poster).into(posterView);
            } else {
                // Clears the poster so a recycled tile without an image does not show the previous
                // movie's poster.
                posterView.setImageResource(0);
            }
        }

        /**
         * Shows the name, then opens details with the movie id and the last recorded movie
         * category.
         */
        @Override
        public void onClick(View v) {
            channelTitleText.setText("" + movies.get(position).name);
            openMovieDetails(movies.get(position).id);
        }
    }

    /**
     * Horizontal movie category chip. Unlike CategoryHolder it has no -1 case, but -5 still gets
     * the favorites icon.
     */
    class VodCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout holderLayout;
        private ImageView iconView;
        private TextView titleView;
        private int position;

        public VodCategoryHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.holder);
            iconView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            holderLayout.setOnClickListener(this);
        }

        public void bind(int position) {

            this.position = position;
            VodCategory category = vodCategories.get(position);
            if (category.id == -5) {
                iconView.setImageResource(R.drawable.ic_favorites_list);
            } else if (category.imageUrl != null && category.imageUrl.length() > 0) {
                Picasso.get().load(category.imageUrl).into(iconView);
            } else {
                iconView.setImageResource(0);
            }

            if (category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // No category is stored here; loadMovies records it only once a non-favorites reply
            // succeeds.
            VodCategory category = vodCategories.get(position);
            loadMovies(category.id);

        }
    }

    /**
     * Series counterpart of VodCategoryHolder, reading seriesCategories by the stored index.
     */
    class SeriesCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout holderLayout;
        private ImageView iconView;
        private TextView titleView;
        private int position;

        public SeriesCategoryHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.holder);
            iconView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            holderLayout.setOnClickListener(this);
        }

        public void bind(int position) {

            this.position = position;
            SeriesCategory category = seriesCategories.get(position);
            if (category.id == -5) {
                iconView.setImageResource(R.drawable.ic_favorites_list);
            } else if (category.imageUrl != null && category.imageUrl.length() > 0) {
                Picasso.get().load(category.imageUrl).into(iconView);
            } else {
                iconView.setImageResource(0);
            }

            if (category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            SeriesCategory category = seriesCategories.get(position);
            // As with movies, selectedSeriesCategoryId changes only when loadSeries succeeds for a
            // non-favorites id.
            loadSeries(category.id);

        }
    }

    /**
     * Series poster tile, sharing the movie row layout. Its favorite changes only through
     * toggleFavorite.
     */
    class SeriesHolder extends ItemHolder implements View.OnClickListener {

        private FrameLayout holderFrame;
        private ImageView posterView;
        private ImageView favIcon;
        private TextView titleView;
        private int position;
        public SeriesHolder(View itemView) {
            super(itemView);
            holderFrame = itemView.findViewById(R.id.holder);
            posterView = itemView.findViewById(R.id.image);
            favIcon = itemView.findViewById(R.id.img_fav);
            titleView = itemView.findViewById(R.id.txt_title);
            holderFrame.setOnClickListener(this);
            holderFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        channelTitleText.setText("" + seriesList.get(position).name);
                        focusedHolder = SeriesHolder.this;
                    }
                }
            });
        }

        @Override
        public void toggleFavorite() {
            // Type 3 entries are added with id, name, cover and type; no category id is set on
            // them.
            FavoritesDb db = new FavoritesDb(LiveActivity.this);
            Series series = seriesList.get(position);
            if (!db.isFavorite(series.id, 3)) {
                FavoriteItem item = new FavoriteItem();
                item.streamId = series.id;
                item.name = series.name;
                item.icon = series.cover;
                item.type = 3;
                db.addFavorite(item);
                favIcon.setVisibility(View.VISIBLE);
            } else {
                db.removeFavorite(series.id, 3);
                favIcon.setVisibility(View.GONE);
            }
        }

        public void bind(int position) {
            this.position = position;
            Series series = seriesList.get(position);
            titleView.setText(series.name);
            // Reads favorite state through the repository, whereas MovieHolder opens FavoritesDb
            // itself.
            favIcon.setVisibility(ChannelRepository.getInstance().isFavorite(series.id, 3) ? View.VISIBLE : View.GONE);
            if (series.cover != null && series.cover.length() > 0) {
                Picasso.get().load(series.cover).into(posterView);
            } else {
                posterView.setImageResource(0);
            }
        }

        /**
         * Opens series details with the series id and the last recorded series category.
         */
        @Override
        public void onClick(View v) {
            channelTitleText.setText("" + seriesList.get(position).name);
            openSeriesDetails(seriesList.get(position).id);
        }
    }

    /**
     * Reloads the whole live tab on every resume in live mode, including the first one after
     * onCreate. Movies and series mode keep their lists across resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mode == 1)
            showLiveTab();
    }

    /**
     * Both handled keys return true, so they never reach the superclass. Key 243 is consumed even
     * when no item has taken focus yet.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // key 243 toggles the favorite state of the focused item
        if (event.getKeyCode() == 243) {
            if (focusedHolder != null) {
                focusedHolder.toggleFavorite();
            }
            return true;
        } else if (event.getKeyCode() == 244) {
            // key 244 loads the unfiltered list of the current mode
            switch (mode) {
                case 1:
                    // -1 is the same all-channels id used by the second entry of the category
                    // list, and like a tap on that entry it becomes the player's category.
                    selectedCategoryId = -1;
                    loadChannels(-1);
                    break;
                case 2:
                    // Movie and series mode leave their selected category alone here; loadMovies
                    // and loadSeries record -1 only once the reply succeeds.
                    loadMovies(-1);
                    break;
                case 3:
                    loadSeries(-1);
                    break;
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
