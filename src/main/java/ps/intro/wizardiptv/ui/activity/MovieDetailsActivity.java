/*
 * Shows one movie found by the MOVIE_ID and MOVIE_CATEGORY_ID intent extras. On each start it
 * checks the favorite state with type 2 and asks ChannelRepository to load the movie. On success
 * it fills the text views, loads the poster with Picasso and, once that is loaded, blurs it into
 * the cover view. Play opens VlcVideoActivity with the movie's id, name, poster and URL. The
 * favorite button toggles the repository entry and the button text. Play and add-to-favorites wait
 * for the movie to load, while removal needs only movieId.
 */
package ps.intro.wizardiptv.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import jp.wasabeef.blurry.Blurry;

import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.data.model.Movie;
import ps.intro.wizardiptv.widget.SweetAlertDialog;

public class MovieDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private Button playButton;
    private Button favoriteButton;
    private Toolbar toolbar;
    private ImageView posterView;
    private ImageView coverView;

    private TextView titleText;
    private TextView dateText;
    private TextView overviewText;
    private TextView castText;

    /**
     * Both ids are -1 when the intent lacks the extra.
     */
    private int movieId;
    private int categoryId;
    private boolean isFavorite;

    private void showError(String msg) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(MovieDetailsActivity.this, SweetAlertDialog.ERROR_TYPE);

        sweetAlertDialog.setTitleText(getResources().getString(R.string.txt_error));
        sweetAlertDialog.setCancelable(true);
        sweetAlertDialog.setContentText(msg);
        sweetAlertDialog.show();
    }

    /**
     * Null until loadMovie succeeds, so onClick checks it before building an intent or a favorite.
     */
    private Movie movie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie_details);

        toolbar = findViewById(R.id.toolbar);
        playButton = findViewById(R.id.btn_play);
        favoriteButton = findViewById(R.id.btn_favorite);
        posterView = findViewById(R.id.img_poster);
        coverView = findViewById(R.id.img_cover);
        titleText = findViewById(R.id.txt_title);
        dateText = findViewById(R.id.txt_date);
        overviewText = findViewById(R.id.txt_overview);
        castText = findViewById(R.id.txt_cast);

        setSupportActionBar(toolbar);
        // The toolbar is set up again below with the movie-details title, which replaces this
        // series-details title.
        getSupportActionBar().setTitle(getResources().getString(R.string.txt_series_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        categoryId = getIntent().getIntExtra("MOVIE_CATEGORY_ID", -1);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.txt_movie_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to this screen refreshes the button text. Type 2 is
        // passed in every favorite check, add and remove here.
        isFavorite = ChannelRepository.getInstance().isFavorite(movieId, 2);
        if (isFavorite) {
            favoriteButton.setText(R.string.txt_remove_from_favorites);
        } else {
            favoriteButton.setText(R.string.txt_add_favorite);
        }

        // The movie is reloaded on each start, and the result replaces the movie field and the
        // text views.
        ChannelRepository.getInstance().loadMovie(categoryId, movieId, new ChannelRepository.MovieCallback() {
            @Override
            public void onError(Exception ex) {
                // Prefixing "" turns a null exception message into the text "null" rather than a
                // null argument.
                showError("" + ex.getMessage());
            }

            @Override
            public void onSuccess(Movie streams) {
                movie = streams;

                titleText.setText(movie.name);
                dateText.setText(movie.releaseDate);
                overviewText.setText(movie.overview);
                castText.setText(movie.cast);

                // Loads the poster only for a non-empty URL; otherwise both image views keep their
                // layout state.
                if (movie.poster != null && movie.poster.length() > 0) {
                    Picasso.get().load(movie.poster).into(posterView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The BitmapDrawable cast sits inside the try, so a drawable of
                            // another type leaves the cover unchanged.
                            try {
                                // Render the loaded poster bitmap into the cover view
                                Blurry.with(MovieDetailsActivity.this)
                                        .from(((BitmapDrawable) posterView.getDrawable()).getBitmap())
                                        .into(coverView);
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
                if (movie == null) return;

                // Passes the loaded movie's fields, not the intent ids, to the player.
                Intent i = new Intent(MovieDetailsActivity.this, VlcVideoActivity.class);
                i.putExtra("MOVIE_ID", movie.id);
                i.putExtra("VIDEO_TITLE", movie.name);
                i.putExtra("POSTER_URL", movie.poster);
                i.putExtra("MOVIE_URL", movie.movieUrl);
                startActivity(i);
                break;

            case R.id.btn_favorite:
                // Removal uses only movieId and works before the movie loads. Adding needs the
                // name, poster and URL, so it does nothing until the movie arrives.
                if (isFavorite) {
                    ChannelRepository.getInstance().removeFavorite(movieId, 2);
                    isFavorite = false;
                    favoriteButton.setText(R.string.txt_add_favorite);
                } else {
                    if (movie == null) return;

                    // Builds the favorite from the loaded movie's name, poster and URL, with type
                    // 2 as elsewhere in this screen.
                    ChannelRepository.getInstance().addFavorite(new FavoriteItem(0, movieId, movie.name, movie.poster, movie.movieUrl, 2));
                    isFavorite = true;
                    favoriteButton.setText(R.string.txt_remove_from_favorites);
                }
                break;
        }
    }
}
