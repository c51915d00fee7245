/*
 * Shows one series: onCreate reads the series and category ids from the intent and builds the
 * views, and onStart checks the favorite state and loads the series info through
 * ChannelRepository. That load fills the text views, the poster, a blurred copy of the poster as
 * the cover, and the season list. Tapping a season makes its episodes the shared episodes list and
 * refreshes the episode grid. Tapping an episode opens VlcVideoActivity with the episode's id,
 * URL, a built title and the poster. The inner adapters and holders read the activity's seasons,
 * episodes, selectedSeasonIndex and seriesInfo fields directly, and each change to those lists is
 * followed by notifyDataSetChanged.
 */
package ps.intro.wizardiptv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.model.EpisodeItem;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.data.model.SeasonItem;
import ps.intro.wizardiptv.data.model.Series;
import ps.intro.wizardiptv.widget.SweetAlertDialog;

/**
 * Acts as the click listener for the favorite button only; season and episode rows have their own
 * holder listeners.
 */
public class SeriesDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    //Widgets
    private Toolbar toolbar;
    private ImageView posterView;
    private ImageView coverView;
    private TextView titleView;
    private TextView dateView;
    private TextView overviewView;
    private TextView castView;

    private RecyclerView seasonsRecycler;
    private SeasonAdapter seasonAdapter;
    private RecyclerView episodesRecycler;
    private EpisodeAdapter episodeAdapter;

    private Button favoriteButton;

    //Data
    private int seriesId;
    /**
     * Both ids fall back to -1 when the intent lacks the extra, and are passed on to the
     * repository unchanged.
     */
    private int categoryId;
    private boolean isFavorite;
    /**
     * Stays null until loadSeriesInfo succeeds; adding a favorite and building an episode's video
     * title both read it.
     */
    private Series seriesInfo;
    /**
     * The adapters size themselves from these two fields, so each must never be null: onCreate
     * starts them empty and later null lists are swapped for empty ones.
     */
    private List<SeasonItem> seasons;
    private List<EpisodeItem> episodes;

    //Index of the season whose episodes are shown
    private int selectedSeasonIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_details);

        //Initialize widgets
        toolbar = findViewById(R.id.toolbar);
        favoriteButton = findViewById(R.id.btn_favorite);
        posterView = findViewById(R.id.img_poster);
        coverView = findViewById(R.id.img_cover);
        titleView = findViewById(R.id.txt_title);
        dateView = findViewById(R.id.txt_date);
        overviewView = findViewById(R.id.txt_overview);
        castView = findViewById(R.id.txt_cast);

        seasonsRecycler = findViewById(R.id.rv_seasons);
        episodesRecycler = findViewById(R.id.rv_episodes);

        //Initialize data
        seasons = new ArrayList<>();
        episodes = new ArrayList<>();

        //Get intent data
        seriesId = getIntent().getIntExtra("SERIES_ID", -1);
        categoryId = getIntent().getIntExtra("SERIES_CATEGORY_ID", -1);

        //Setup toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.txt_series_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //Setup recycler views
        seasonAdapter = new SeasonAdapter();
        episodeAdapter = new EpisodeAdapter();

        seasonsRecycler.setLayoutManager(new LinearLayoutManager(this));
        seasonsRecycler.setAdapter(seasonAdapter);

        //Setup episodes recycler
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Width in dp times 0.55, e.g. 1080 px at density 2.625 gives 411.4 dp, then 226.3.
        double infoWidth = (displayMetrics.widthPixels / displayMetrics.density) * 0.55;
        // The cast applies to infoWidth before the division, so this is integer division: 226 /
        // 110 gives 2 columns.
        int columns = (int) infoWidth / 110;

        episodesRecycler.setLayoutManager(new GridLayoutManager(this, columns));
        episodesRecycler.setAdapter(episodeAdapter);

        //Setup widget listeners
        favoriteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the favorite button is registered with this listener, but the id is still checked.
        if(v.getId() == R.id.btn_favorite){
            if(isFavorite){
                // Removal needs only the id and type 3, so it works before the series info has
                // loaded.
                ChannelRepository.getInstance().removeFavorite(seriesId, 3);
                favoriteButton.setText(R.string.txt_add_favorite);
                isFavorite = false;
            } else {
                // The type value 3 must match the one used in removeFavorite and isFavorite, or
                // the saved item is not found again. This branch reads seriesInfo, so it waits
                // for loadSeriesInfo to succeed.
                if (seriesInfo == null) return;
                ChannelRepository.getInstance().addFavorite(new FavoriteItem(0, seriesId, seriesInfo.name, seriesInfo.cover, "", 3));
                favoriteButton.setText(R.string.txt_remove_from_favorites);
                isFavorite = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every onStart, so the button label matches the stored state each time the
        // screen becomes visible.
        isFavorite = ChannelRepository.getInstance().isFavorite(seriesId, 3);
        if(isFavorite){
            favoriteButton.setText(R.string.txt_remove_from_favorites);
        } else {
            favoriteButton.setText(R.string.txt_add_favorite);
        }


        //Get series info
        ChannelRepository.getInstance().loadSeriesInfo(categoryId, seriesId, new ChannelRepository.SeriesCallback() {
            // Concatenating with an empty string turns a null message into the text "null", so the
            // dialog always gets a string.
            @Override
            public void onError(Exception e) {
                showMessage(e.getMessage() + "");
            }

            @Override
            public void onSuccess(Series serie) {

                // Runs on every onStart, so the info and seasons are reloaded and replaced each
                // time.
                seriesInfo = serie;

                //Set the seasons
                seasons = serie.seasons;
                // A series with no seasons gets an empty list, so the season adapter shows
                // nothing.
                if(seasons == null)
                    seasons = new ArrayList<>();

                //Set the overview
                titleView.setText(serie.name);
                dateView.setText(serie.releaseDate);
                overviewView.setText(serie.overview);
                castView.setText(serie.cast);

                //Set poster image
                if(serie.cover != null && serie.cover.length() > 0){
                    // The poster is loaded only for a non-empty cover URL; once Picasso sets it,
                    // its bitmap is blurred into the cover view.
                    Picasso.get().load(serie.cover).into(posterView, new Callback(){
                        @Override
                        public void onSuccess() {
                            try{
                                // If the drawable is not a BitmapDrawable, or blurring fails, the
                                // exception is dropped and the cover view stays as it was.
                                Blurry.with(SeriesDetailsActivity.this).from(((BitmapDrawable) posterView.getDrawable()).getBitmap()).into(coverView);
                            } catch (Exception ex){}
                        }
                        @Override
                        public void onError(Exception e) {}
                    });
                }

                //Refresh the recyclerView
                seasonAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showMessage(String message) {
        // Error dialogs can be dismissed by the user; the title is fixed and only the text varies.
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(SeriesDetailsActivity.this, SweetAlertDialog.ERROR_TYPE);

        sweetAlertDialog.setTitleText(getResources().getString(R.string.txt_error));
        sweetAlertDialog.setCancelable(true);
        sweetAlertDialog.setContentText(message);
        sweetAlertDialog.show();
    }

    /**
     * Lists the outer seasons field; there is one view type, so the viewType argument is passed
     * along but never used.
     */
    class SeasonAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return seasons.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return createSeasonHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            bindSeasonHolder((SeasonHolder) viewHolder, i);
        }

        public void bindSeasonHolder(SeasonHolder seasonHolder, int i) {
            seasonHolder.bind(i);
        }

        public SeasonHolder createSeasonHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches the view itself.
            View view = inflater.inflate(R.layout.list_item_side_series, viewGroup, false);
            return new SeasonHolder(view);
        }
    }

    /**
     * Keeps the position from its last bind, because the click handler needs to know which season
     * the row shows.
     */
    class SeasonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;

        //Layout and Views
        private LinearLayout holderLayout;
        private TextView titleView;

        public SeasonHolder(@NonNull View itemView) {
            super(itemView);

            //Find layout views
            holderLayout = itemView.findViewById(R.id.holder);
            titleView = itemView.findViewById(R.id.txt_title);

            //Setup holder clicks
            holderLayout.setOnClickListener(this);
        }

        public void bind(int i) {
            // A recycled holder is rebound with a new index, so this field always matches the row
            // currently shown.
            position = i;
            SeasonItem item = seasons.get(i);
            // Label is the localized season word plus the number from the data, e.g. "Season 2".
            titleView.setText(getResources().getString(R.string.txt_season) + " " + item.seasonNumber);
        }

        @Override
        public void onClick(View v) {
            // The index is kept so an episode click can put the season number into the video
            // title.
            selectedSeasonIndex = position;
            // Points at the season's own list rather than a copy, and the episode adapter counts
            // from this field.
            episodes = seasons.get(position).episodes;

            if(episodes == null)
                episodes = new ArrayList<>();

            //Refresh episodes holders
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the outer episodes field, which holds whatever season was last tapped.
     */
    class EpisodeAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return createEpisodeHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            bindEpisodeHolder((EpisodeHolder) viewHolder, i);
        }

        public void bindEpisodeHolder(EpisodeHolder episodeHolder, int i){
            episodeHolder.bind(i);
        }

        public EpisodeHolder createEpisodeHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the same row layout as seasons, so episode rows look like season rows.
            View view = inflater.inflate(R.layout.list_item_side_series, viewGroup, false);
            return new EpisodeHolder(view);
        }
    }

    class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;

        //Layout and Views
        private LinearLayout holderLayout;
        private TextView titleView;

        public EpisodeHolder(@NonNull View itemView) {
            super(itemView);

            //Find layout views
            holderLayout = itemView.findViewById(R.id.holder);
            titleView = itemView.findViewById(R.id.txt_title);

            //Setup holder clicks
            holderLayout.setOnClickListener(this);
        }

        public void bind(int i) {
            position = i;
            EpisodeItem item = episodes.get(i);
            // The label comes from the list position, so the first row reads "Episode 1"; the
            // video title uses item.episodeNumber instead.
            titleView.setText("Episode " + (i + 1));
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.holder){
                EpisodeItem item = episodes.get(position);

                Intent intent = new Intent(SeriesDetailsActivity.this, VlcVideoActivity.class);
                intent.putExtra("MOVIE_ID", item.id);

                // Built from seriesInfo.seasons at the selected index, e.g. "Name | Season 1 |
                // Episode 3"; a row can only be tapped when that list had this season.
                String videoTitle = seriesInfo.name + " | Season " + seriesInfo.seasons.get(selectedSeasonIndex).seasonNumber + " | Episode " + item.episodeNumber + "";
                intent.putExtra("VIDEO_TITLE", videoTitle);
                intent.putExtra("POSTER_URL", seriesInfo.cover);

                // The player gets the stream URL from the item, along with the id, title and
                // poster added above.
                intent.putExtra("MOVIE_URL", item.getUrl());
                startActivity(intent);
            }
        }
    }

}
