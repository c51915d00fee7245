/*
 * Plays live channels through LibVLC on a SurfaceView with a translucent subtitle overlay, beside
 * a menu of categories and channels that remote keys and clicks drive. onCreate builds the player
 * and views and starts loading categories and the requested category's channels from
 * ChannelRepository. onStart attaches the video views and starts a channel. onStop stops playback
 * and detaches the views, and onDestroy releases the player before its LibVLC instance.
 * toggleFullscreen switches between full-screen video and a smaller video beside the menu and info
 * panels, resizing through updateSurfaceSize and applyAspectRatio. The key handler, the list
 * holders and playChannel share the position and category id fields, so each of them must keep
 * those fields in step.
 */
package ps.intro.wizardiptv.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.FavoritesDb;
import ps.intro.wizardiptv.data.model.AudioTrackItem;
import ps.intro.wizardiptv.data.model.Category;
import ps.intro.wizardiptv.data.model.Channel;
import ps.intro.wizardiptv.data.model.FavoriteItem;
import ps.intro.wizardiptv.ui.dialog.TrackSelectDialog;

/**
 * Receives clicks on the video frame and the packages item, and receives new video layouts from
 * the VLC output once attachViews registers it.
 */
public class PlayerActivity extends androidx.appcompat.app.AppCompatActivity
        implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {

    // ----- VIEWS -----

    private FrameLayout videoFrame = null;
    /**
     * Both SurfaceViews come from ViewStubs in onCreate; the second one carries the subtitles.
     */
    private SurfaceView videoSurface = null;
    private SurfaceView subtitlesSurface = null;
    private TextureView textureView = null;
    /**
     * The view whose layout params updateSurfaceSize resizes. It is set to videoSurface in
     * onCreate, so textureView is only handed to VLC when videoSurface is null.
     */
    private View videoView = null;
    /**
     * Target video size in pixels. It is read from the display metrics in onCreate and when the
     * panels close, and set to a fixed 900 by 507 while the panels are shown.
     */
    private int screenWidth;
    private int screenHeight;
    private TextView currentChannelText;
    private TextView channelTitleText;
    private TextView categoryTitleText;
    private RecyclerView channelsRecycler;
    private RecyclerView categoriesRecycler;
    private LinearLayoutManager channelLayoutManager;
    private LinearLayoutManager categoryLayoutManager;
    private ChannelAdapter channelAdapter;
    private CategoryAdapter categoryAdapter;
    private FrameLayout itemPackagesView;
    private LinearLayout pressHolder;
    private TextView pressText;

    // ----- PLAYER -----

    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Static, so the mode is shared by every instance of the activity and survives recreation
     * within the process; applyAspectRatio switches on it.
     */
    private static int aspectMode = SURFACE_FILL;
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * These values are recorded by onNewVideoLayout from each layout the VLC output reports.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int videoSarDen = 0;
    private int videoSarNum = 0;
    private int visibleWidth = 0;
    private int visibleHeight = 0;
    /**
     * Built during construction on the main thread, so the relayout Runnable posted through it
     * runs on the main looper.
     */
    private final Handler layoutHandler = new Handler();
    private View.OnLayoutChangeListener layoutListener = null;

    private boolean categoryListVisible = false;
    /**
     * The channel row that last gained focus; the red key toggles its favorite. Losing focus does
     * not clear it.
     */
    private ChannelHolder focusedHolder;
    // true while the menu and info panels are shown next to the video
    private boolean panelsShown = false;
    /**
     * Digits typed on the remote, at most five. pressText shows them until numberRunnable consumes
     * them.
     */
    private String channelNumberInput = "";
    /**
     * Index in channels of the playing channel; up and down zapping move it by one.
     */
    private int channelPosition;
    /**
     * Index in categories of the playing channel's category. playChannel sets it and the category
     * list scrolls to it.
     */
    private int categoryListPosition;
    /**
     * Index of the category last clicked, which may differ from the playing category while the
     * user browses.
     */
    private int categoryPosition;
    private LinearLayout infoBar;
    private ImageView channelImage;
    private TextView categoryNameText;
    private TextView channelNameText;
    private TextView channelNumberText;
    private Handler numberHandler;
    private Runnable numberRunnable;
    private List<AudioTrackItem> audioTracks;
    private List<Category> categories;
    private List<Channel> channels;
    private Category currentCategory;

    /**
     * selectedCategoryId is the category of the playing channel, while requestedCategoryId is the
     * category whose channels are listed now. Both start from the CATEGORY_ID extra, default 0.
     */
    private int selectedCategoryId;
    private int requestedCategoryId;
    /**
     * Starts as the CHANNEL_ID extra. Row clicks and number entry later store a list position in
     * it, and the scroll code reads it as a position.
     */
    private int channelId;

    // -----------------------------------------------------------------
    // LIFECYCLE
    // -----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set Layout View
        setContentView(R.layout.activity_player);

        // Init VLC
        ArrayList<String> options = new ArrayList<>();
        // -vvv sets LibVLC logging to its most verbose level.
        options.add("-vvv");
        libVlc = new LibVLC(this, options);
        // The SP_USER_AGENT preference supplies both arguments of setUserAgent.
        libVlc.setUserAgent(
                AppPrefs.get(PlayerActivity.this)
                        .getString("SP_USER_AGENT", ""),
                AppPrefs.get(PlayerActivity.this)
                        .getString("SP_USER_AGENT", "")
        );
        mediaPlayer = new MediaPlayer(libVlc);

        // Video frame and surfaces; the secondary SurfaceView shows the subtitles.
        videoFrame = findViewById(R.id.video_surface_frame);
        videoFrame.setOnClickListener(this);
        // inflate() replaces each stub with its layout, and the casts require that layout's root
        // to be a SurfaceView.
        videoSurface = (SurfaceView) ((ViewStub) findViewById(R.id.surface_stub)).inflate();
        subtitlesSurface = (SurfaceView) ((ViewStub) findViewById(R.id.subtitles_surface_stub)).inflate();
        // The overlay z-order puts the subtitle surface above the video surface. The translucent
        // format lets the video show through wherever no subtitle is drawn.
        subtitlesSurface.setZOrderMediaOverlay(true);
        subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        videoView = videoSurface;

        // Views
        currentChannelText = findViewById(R.id.txt_current_channel);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoryTitleText = findViewById(R.id.txt_category_title);
        channelsRecycler = findViewById(R.id.rv_channels);
        categoriesRecycler = findViewById(R.id.rv_categories);
        itemPackagesView = findViewById(R.id.item_packages);
        itemPackagesView.setOnClickListener(this);
        channelAdapter = new ChannelAdapter();
        categoryAdapter = new CategoryAdapter();
        channelLayoutManager = new LinearLayoutManager(this);
        categoryLayoutManager = new LinearLayoutManager(this);
        channelsRecycler.setLayoutManager(channelLayoutManager);
        channelsRecycler.setAdapter(channelAdapter);
        categoriesRecycler.setLayoutManager(categoryLayoutManager);
        categoriesRecycler.setAdapter(categoryAdapter);

        // The full display size, used as the full-screen video size until the panels change it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        infoBar = findViewById(R.id.info_bar);
        channelImage = findViewById(R.id.img_channel);
        categoryNameText = findViewById(R.id.txt_category);
        channelNameText = findViewById(R.id.txt_channel);
        channelNumberText = findViewById(R.id.txt_channel_num);
        pressHolder = findViewById(R.id.press_holder);
        pressText = findViewById(R.id.txt_press_holder);

        // Press Input

        numberHandler = new Handler();
        // Runs 2 s after the last digit. Numbers are 1-based: typing 12 plays channels.get(11) and
        // stores 11 in both channelPosition and channelId. Numbers of zero or above the list size
        // only clear the entry. A parse exception is logged by the catch.
        numberRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int chNum = Integer.parseInt(channelNumberInput);
                    if (chNum > 0 && chNum <= channels.size()) {
                        playChannel(channels.get(chNum - 1));
                        channelPosition = chNum - 1;
                        channelId = chNum - 1;
                    }

                    channelNumberInput = "";
                    pressHolder.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.i("Press Exception", e.getMessage());
                }
            }
        };

        // -----------------------------------------------------------------

        // Get Category ID and Channel ID
        requestedCategoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        selectedCategoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        channelId = getIntent().getIntExtra("CHANNEL_ID", 0);
        channelPosition = getIntent().getIntExtra("CHANNEL_POS", 0);

        Log.e("INFO", "CA: " + requestedCategoryId);
        Log.e("INFO", "CH: " + channelId);

        // Setup Lists
        audioTracks = new ArrayList<>();
        categories = new ArrayList<>();
        channels = new ArrayList<>();

        // List Categories
        loadCategories();
        // Both lists are filled by repository callbacks that notify the adapters. onStart reads
        // channels, so it needs them filled by then.
        loadChannels(requestedCategoryId);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The views must be set before attachViews. The subtitle view is only set on the
        // SurfaceView path.
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();

        if (videoSurface != null) {
            vlcVout.setVideoView(videoSurface);
            if (subtitlesSurface != null)
                vlcVout.setSubtitlesView(subtitlesSurface);
        } else
            vlcVout.setVideoView(textureView);

        // Passing this registers onNewVideoLayout as the listener for video size changes.
        vlcVout.attachViews(this);

        // The listener is created once per start and removed in onStop, so repeated starts do not
        // stack listeners on the frame.
        if (layoutListener == null) {
            layoutListener = new View.OnLayoutChangeListener() {
                // A single Runnable instance lets removeCallbacks drop a pending relayout before
                // the next post. Several layout changes in one frame therefore cause one resize.
                private final Runnable relayout = new Runnable() {
                    @Override
                    public void run() {
                        updateSurfaceSize(screenWidth, screenHeight);
                    }
                };

                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b,
                                           int oldl, int oldt, int oldr, int oldb) {

                    // Only a real change of bounds triggers a relayout; a layout pass with the
                    // same edges does nothing.
                    if (l != oldl || t != oldt || r != oldr || b != oldb) {

                        layoutHandler.removeCallbacks(relayout);
                        layoutHandler.post(relayout);
                    }
                }
            };
            videoFrame.addOnLayoutChangeListener(layoutListener);
        }

        // Sizes the surface at once on start; the zero arguments are only logged.
        updateSurfaceSize(0, 0);

        // -1 is the all-channels list. Here the channel is looked up by its id, its index there
        // becomes channelPosition, and setting i to size ends the loop after the first match. In
        // the else branch channelPosition must be a valid index into channels, or get() throws.
        if (requestedCategoryId == -1) {

            for (int i = 0; i < channels.size(); i++) {

                if (channels.get(i).id == channelId) {
                    channelPosition = i;
                    playChannel(channels.get(i));
                    i = channels.size();
                }
            }

        } else
            playChannel(channels.get(channelPosition));
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (layoutListener != null) {
            videoFrame.removeOnLayoutChangeListener(layoutListener);
            layoutListener = null;
        }

        // Playback stops before the views are detached. onStart reattaches them and starts a
        // channel again.
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The player is released before the LibVLC instance it was built from.
        mediaPlayer.release();
        libVlc.release();
    }

    // -----------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------

    /**
     * The given sizes are only logged; the surface is sized to the current screen size.
     */
    private void updateSurfaceSize(int width, int height) {

        Log.i("DIMES", width + " : " + height);

        // A zero width or height makes the product 0, meaning no display size is known yet, so
        // nothing is resized.
        if (screenWidth * screenHeight == 0) {
            Log.e("JavaActivity", "Invalid surface size");
            return;
        }

        // Tells the VLC output the size of the window it renders into, which it needs to scale the
        // picture.
        mediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);

        ViewGroup.LayoutParams videoWrapperLP = videoView.getLayoutParams();
        videoWrapperLP.width = this.screenWidth;
        videoWrapperLP.height = this.screenHeight;
        videoView.setLayoutParams(videoWrapperLP);

        // The cast requires videoFrame to sit in a LinearLayout; toggleFullscreen also gives it
        // LinearLayout params.
        LinearLayout.LayoutParams videoSurfaceFrameLP = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
        videoSurfaceFrameLP.width = this.screenWidth;
        videoSurfaceFrameLP.height = this.screenHeight;
        videoSurfaceFrameLP.topMargin = 0;
        videoSurfaceFrameLP.rightMargin = 0;
        videoFrame.setLayoutParams(videoSurfaceFrameLP);

        videoFrame.setPadding(0, 0, 0, 0);

        // Applies the VLC scale and aspect ratio after the views have their new size.
        applyAspectRatio(screenWidth, screenHeight);

        videoView.invalidate();
    }

    private void applyAspectRatio(int displayW, int displayH) {

        // Local sizes used only by the fit-screen branch, kept apart from the fields set by
        // onNewVideoLayout.
        int mVideoHeight = 0;
        int mVideoWidth = 0;

        switch (aspectMode) {

            case SURFACE_BEST_FIT:
                // A null ratio with scale 0 lets VLC fit the video to the window while keeping the
                // video's own ratio.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;

            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL:

                Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();

                Log.i("STEP", "BEFORE");

                // With no current video track, for example before one is decoded, nothing is
                // changed. onNewVideoLayout calls updateSurfaceSize again later, which reaches
                // this method again.
                if (vtrack == null) {
                    return;
                }

                Log.i("STEP", "AFTER");

                // LeftBottom and RightTop orientations are turned by 90 degrees, so the stored
                // width and height trade places.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;

                if (aspectMode == SURFACE_FIT_SCREEN) {
                    mVideoWidth = vtrack.width;
                    mVideoHeight = vtrack.height;
                    Log.i("STEP", mVideoWidth + " : " + mVideoHeight);
                    if (videoSwapped) {
                        int tempMVideoHeight = mVideoHeight;
                        mVideoHeight = mVideoWidth;
                        mVideoWidth = tempMVideoHeight;
                    }

                    // Sample aspect ratio correction, computed in integers
                    float videoW = vtrack.sarNum != vtrack.sarDen
                            ? mVideoWidth * vtrack.sarNum / vtrack.sarDen : mVideoWidth;
                    float videoH = mVideoHeight;

                    float scaleFactor;
                    // Picks the scale that covers the whole display. A 1920x1080 display has ratio
                    // 1.78 and a 768x576 video has ratio 1.33; since 1.78 >= 1.33, scale =
                    // 1920/768 = 2.5. The width then fills, and the 1440 pixel height is cropped
                    // to 1080.
                    if ((float) displayW / (float) displayH >= videoW / videoH) {
                        scaleFactor = (float) displayW / videoW;
                    } else {
                        scaleFactor = (float) displayH / videoH;
                    }
                    mediaPlayer.setScale(scaleFactor);

                    mediaPlayer.setAspectRatio(null);

                } else {

                    // Scale 0 with the display's own ratio, such as "1920:1080", stretches the
                    // video to fill the window. For rotated video the ratio is flipped so that it
                    // matches after rotation.
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(!videoSwapped
                            ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }

                break;


            case SURFACE_16_9:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case SURFACE_4_3:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case SURFACE_ORIGINAL:

                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows one video pixel per screen pixel, with no fitting.
                mediaPlayer.setScale(1);
                break;
        }
    }

    private void showInfoBar(Channel channel) {

        // The info bar is not used while the panels are shown, since the info panel carries the
        // same names.
        if (panelsShown)
            return;

        infoBar.setVisibility(View.VISIBLE);

        // A blank or whitespace-only logo clears the image so the previous channel's logo does not
        // stay.
        if (channel.logo != null && channel.logo.trim().length() > 0) {

            Picasso.get()
                    .load(channel.logo)
                    .into(channelImage);

        } else
            channelImage.setImageResource(0);

        channelNameText.setText(channel.name);
        // The number is the 1-based index in the current list. If the channel is not in the list,
        // indexOf gives -1 and 0 is shown.
        channelNumberText.setText("" + (channels.indexOf(channel) + 1));

        // Hides the bar after 10 seconds. Each call posts its own hide, so an older timer can hide
        // a bar that a later call showed.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                infoBar.setVisibility(View.GONE);
                            }
                        },
                        10000);
    }

    // -----------------------------------------------------------------
    // UI TOOLS
    // -----------------------------------------------------------------

    private void appendDigit(int i) {

        // Entry stops at five digits; further presses are ignored until the timer clears the
        // entry.
        if (channelNumberInput.length() == 5)
            return;

        pressHolder.setVisibility(View.VISIBLE);
        channelNumberInput = channelNumberInput + i;
        pressText.setText(channelNumberInput);
        // The 2 s timer restarts on every digit, so the number is taken 2 s after the last press.
        // For example, 1, 2 and 3 pressed within that time play channel 123.
        numberHandler.removeCallbacks(numberRunnable);
        numberHandler.postDelayed(numberRunnable, 2000);
    }

    private void toggleFullscreen() {

        // The three holders are looked up on every toggle.
        LinearLayout menuHolder = findViewById(R.id.menu_holder);
        LinearLayout playerHolder = findViewById(R.id.player_holder);
        LinearLayout infoHolder = findViewById(R.id.info_holder);

        // Here panelsShown is true and the panels are being closed. The category list is hidden
        // first, the real display size is read again, and the channel list is reloaded for the
        // category of the playing channel, not the one last browsed.
        if (panelsShown) {

            if (categoryListVisible)
                toggleCategoryList();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;

            menuHolder.setVisibility(View.GONE);
            infoHolder.setVisibility(View.GONE);

            // The player holder goes back to filling its parent with no margins or padding.
            FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            childLayoutParams.setMargins(0, 0, 0, 0);
            playerHolder.setPadding(0, 0, 0, 0);
            playerHolder.setLayoutParams(childLayoutParams);

            panelsShown = false;

            // Puts the list back on the playing channel's category. categoryPosition follows so
            // that a later row click records the matching category index.
            requestedCategoryId = selectedCategoryId;
            categoryPosition = categoryListPosition;
            loadChannels(requestedCategoryId);

        } else {

            Resources r = getResources();

            // While the panels are shown, the video is sized to this fixed pixel box instead of
            // the display.
            screenWidth = 900;
            screenHeight = 507;

            menuHolder.setVisibility(View.VISIBLE);
            infoHolder.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams surfaceLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            surfaceLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            videoFrame.setLayoutParams(surfaceLayoutParams);

            FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            childLayoutParams.setMargins(0, 0, 0, 0);
            childLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Pads the player 50 dp from the top and 20 dp from the right, converted to pixels for
            // the current density.
            playerHolder.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, r.getDisplayMetrics()), 0);
            playerHolder.setGravity(Gravity.TOP | Gravity.RIGHT);
            playerHolder.setLayoutParams(childLayoutParams);

            panelsShown = true;
        }

        // Resizes to whichever size the branch above chose, including the fixed box.
        updateSurfaceSize(screenWidth, screenHeight);

        if (panelsShown) {

            if (categoryListVisible) {

                Log.i("POSITIONS", categoryListPosition + " - " + channelId);

                new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // The delay lets a layout pass run so the layout manager reports
                                // real visible rows. Scrolling to the target plus the visible
                                // count brings the target near the top. Example: with rows 0 to 7
                                // visible and target 20, it scrolls to 27, leaving about 20 to 27
                                // on screen.
                                int firstVisible = categoryLayoutManager.findFirstVisibleItemPosition();
                                int lastVisible = categoryLayoutManager.findLastVisibleItemPosition();
                                int visibleCount = lastVisible - firstVisible;
                                categoriesRecycler.scrollToPosition(categoryListPosition + visibleCount);
                            }
                        }, 100);
            }

            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            int firstVisible = channelLayoutManager.findFirstVisibleItemPosition();
                            int lastVisible = channelLayoutManager.findLastVisibleItemPosition();
                            int visibleCount = lastVisible - firstVisible;
                            // channelId is read here as the list position of the playing channel,
                            // as row clicks and number entry store it.
                            channelsRecycler.scrollToPosition(channelId + visibleCount);
                        }
                    }, 10);
        }
    }

    /**
     * Shows or hides the category list. On showing, it scrolls to the playing channel's category
     * in the same way toggleFullscreen does.
     */
    private void toggleCategoryList() {

        if (categoryListVisible) {

            categoriesRecycler.setVisibility(View.GONE);
            categoryListVisible = false;

        } else {

            categoriesRecycler.setVisibility(View.VISIBLE);

            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            int firstVisible = categoryLayoutManager.findFirstVisibleItemPosition();
                            int lastVisible = categoryLayoutManager.findLastVisibleItemPosition();
                            int visibleCount = lastVisible - firstVisible;
                            categoriesRecycler.scrollToPosition(categoryListPosition + visibleCount);
                        }
                    }, 10);

            categoryListVisible = true;
        }
    }

    private boolean isLockedCategory(int id) {

        // Locked ids are stored as strings in a preference set, so the id is compared in decimal
        // text form. A missing set means no category is locked.
        Set<String> set = AppPrefs.get(this)
                .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

        for (String cat : set) {

            if (cat.equals("" + id))
                return true;
        }

        return false;
    }

    private void showAudioTrackDialog() {

        // The list is rebuilt from the player's current tracks on every call.
        audioTracks.clear();

        MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();

        if (tracks != null) {

            for (MediaPlayer.TrackDescription track : tracks) {

                AudioTrackItem trackItem = new AudioTrackItem(track.id, track.name, false);
                audioTracks.add(trackItem);
            }
        }

        Log.e("TRACKS", "" + audioTracks.size());

        // With fewer than two tracks there is nothing to choose, so a message is shown instead of
        // the picker. This includes a null track array.
        if (audioTracks.size() < 2) {

            AppPrefs.showDialog(
                    this,
                    getResources().getString(R.string.txt_audio_tracks),
                    getResources().getString(R.string.txt_no_audio_tracks)
            );

        } else {

            TrackSelectDialog dialog = new TrackSelectDialog();
            dialog.setTracks(audioTracks);
            dialog.setTrackSelectListener(new TrackSelectDialog.TrackSelectListener() {
                @Override
                public void onTrackSelected(int index, AudioTrackItem track) {

                    // Switches the player to the chosen track id. The selected flag only marks the
                    // item in audioTracks, which is rebuilt on the next call.
                    mediaPlayer.setAudioTrack(track.id);
                    track.selected = true;
                }
            });

            dialog.show(getSupportFragmentManager(), "tracks");
        }
    }

    // -----------------------------------------------------------------
    // OVERRIDES
    // -----------------------------------------------------------------

    @Override
    public void onClick(View view) {

        // A click on the video toggles the panels; a click on the packages item opens or closes
        // the category list.
        switch (view.getId()) {

            case R.id.video_surface_frame:

                toggleFullscreen();
                break;

            case R.id.item_packages:

                toggleCategoryList();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Keys are handled on release. With the panels hidden, up or pound zaps to the next list
        // entry; while the panels are shown, these keys are left to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_POUND
        ) {

            if (panelsShown)
                return super.onKeyUp(keyCode, event);

            // The last index is a stop: with 10 channels, position 9 stays and nothing plays.
            if (channelPosition >= (channels.size() - 1))
                return super.onKeyUp(keyCode, event);

            channelPosition = channelPosition + 1;
            playChannel(channels.get(channelPosition));

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (panelsShown) {
                return super.onKeyUp(keyCode, event);
            }

            // Down stops at index 0 in the same way up stops at the end.
            if (channelPosition == 0)
                return super.onKeyUp(keyCode, event);

            channelPosition = channelPosition - 1;
            playChannel(channels.get(channelPosition));

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {

            // Center only opens the panels. Back, a click on the video, or a click on the playing
            // row closes them.
            if (!panelsShown)
                toggleFullscreen();

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
        ) {

            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            else
                mediaPlayer.play();

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // Back closes the panels and consumes the event. In full screen it falls through to
            // super.
            if (panelsShown) {

                toggleFullscreen();
                return true;
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {

            // Info toggles the info bar only in full screen, overriding its 10 second timer.
            if (!panelsShown) {

                if (infoBar.getVisibility() == View.GONE)
                    infoBar.setVisibility(View.VISIBLE);
                else
                    infoBar.setVisibility(View.GONE);
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_0) {

            // Each digit key feeds appendDigit, which builds the channel number.
            appendDigit(0);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {

            appendDigit(1);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_2) {

            appendDigit(2);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_3) {

            appendDigit(3);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_4) {

            appendDigit(4);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_5) {

            appendDigit(5);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_6) {

            appendDigit(6);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_7) {

            appendDigit(7);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_8) {

            appendDigit(8);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_9) {

            appendDigit(9);

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
                || event.getKeyCode() == 238
                || event.getKeyCode() == KeyEvent.KEYCODE_F5
                || event.getKeyCode() == 246
                || event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE
                || event.getKeyCode() == 5090
                || event.getKeyCode() == KeyEvent.KEYCODE_F4
        ) {

            // Blue key variants of different remotes
            showAudioTrackDialog();

        } else if (event.getKeyCode() == 243
                || event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED
                || event.getKeyCode() == 5087
                || event.getKeyCode() == KeyEvent.KEYCODE_F1
        ) {

            // Red key variants of different remotes
            if (focusedHolder != null) {
                // Adds or removes the focused row's channel from favorites and updates its icon.
                focusedHolder.toggleFavorite();
            }

        } else {

            // Green key variants of different remotes
            if (event.getKeyCode() == 244
                    || event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN
                    || event.getKeyCode() == 5088
                    || event.getKeyCode() == KeyEvent.KEYCODE_F2
            ) {

                // Any other key that is not a green variant only reaches super.
                toggleCategoryList();
            }
        }

        // Every key except back with the panels shown also reaches the framework here.
        return super.onKeyUp(keyCode, event);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

        // Records the size and sample ratio VLC reports. The resize that follows still uses the
        // screen size, because updateSurfaceSize only logs its arguments.
        videoWidth = width;
        videoHeight = height;
        videoSarNum = sarNum;
        videoSarDen = sarDen;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;

        /* After the video was resized, update the surface size. */
        updateSurfaceSize(videoWidth, videoHeight);
    }

    // -----------------------------------------------------------------
    // CHANNELS HOLDER
    // -----------------------------------------------------------------

    class ChannelAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createChannelHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindChannel((ChannelHolder) holder, position);
        }

        @Override
        public int getItemCount() {

            // Counts the shared channels list, so every change to that list needs a notify on this
            // adapter.
            return channels.size();
        }

        public void bindChannel(ChannelHolder holder, int position) {

            holder.bind(position);
        }

        public ChannelHolder createChannelHolder(ViewGroup parent, int viewType) {

            // Rows are inflated without attaching them; the RecyclerView attaches them.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new ChannelHolder(inflater.inflate(
                    R.layout.list_item_channels_player_activity,
                    parent, false)
            );
        }
    }

    /**
     * A channel row. position is its index in channels as of the last bind.
     */
    class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int position;

        public LinearLayout holder;

        public ImageView channelImage;
        public TextView channelNumberText;
        public TextView channelTitleText;
        public ImageView favoriteIcon;

        public ChannelHolder(View itemView) {

            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            channelNumberText = itemView.findViewById(R.id.txt_channel_number);
            channelTitleText = itemView.findViewById(R.id.txt_channel_title);
            channelImage = itemView.findViewById(R.id.img_channel);
            favoriteIcon = itemView.findViewById(R.id.img_favorite);

            holder.setOnClickListener(this);
            // Focus turns the number badge white and records this row as focusedHolder for the red
            // key; losing focus turns it back to blue.
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (hasFocus) {

                        channelNumberText.setBackgroundResource(R.drawable.bg_normal_white_corner);
                        channelNumberText.setTextColor(Color.BLACK);
                        focusedHolder = ChannelHolder.this;

                    } else {

                        channelNumberText.setBackgroundResource(R.drawable.bg_normal_blue_corner);
                        channelNumberText.setTextColor(Color.WHITE);
                    }
                }
            });
        }

        /**
         * Uses favorite type 1, the same type that bind and the favorites load use. It adds the
         * channel if it is missing and removes it otherwise, and the heart icon follows.
         */
        public void toggleFavorite() {

            FavoritesDb db = new FavoritesDb(PlayerActivity.this);
            // Relies on position still being a valid index into the current channels list.
            Channel channel = channels.get(position);

            if (!db.isFavorite(channel.id, 1)) {

                FavoriteItem item = new FavoriteItem();
                item.streamId = channel.id;
                item.name = channel.name;
                item.icon = channel.logo;
                item.type = 1;
                item.categoryId = channel.categoryId;
                db.addFavorite(item);

                favoriteIcon.setVisibility(View.VISIBLE);

            } else {

                db.removeFavorite(channel.id, 1);
                favoriteIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Fills the row from channels at the given index and shows the heart when the channel is
         * stored as a favorite.
         */
        public void bind(int position) {

            this.position = position;

            Channel channel = channels.get(position);

            channelNumberText.setText("" + (position + 1));
            channelTitleText.setText("" + channel.name);
            channelImage.setImageResource(R.mipmap.ic_launcher);

            // Missing logos clear the image so a recycled row does not keep another channel's
            // picture.
            if (channel.logo == null || channel.logo.length() == 0)
                channelImage.setImageResource(0);
            else {

                Picasso.get()
                        .load(channel.logo)
                        .into(channelImage);
            }

            // A FavoritesDb is opened for each bind to decide whether the heart is visible.
            FavoritesDb db = new FavoritesDb(PlayerActivity.this);
            if (db.isFavorite(channel.id, 1)) {
                favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                favoriteIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {

            // Clicking the row whose position equals channelId toggles the panels. Any other row
            // plays that channel and makes the browsed category the playing one, so
            // selectedCategoryId and categoryListPosition follow the list.
            if (channelId == position) {

                toggleFullscreen();

            } else {

                channelId = position;
                channelPosition = this.position;
                selectedCategoryId = requestedCategoryId;
                categoryListPosition = categoryPosition;
                playChannel(channels.get(position));
            }
        }
    }

    // -----------------------------------------------------------------
    // CATEGORIES HOLDER
    // -----------------------------------------------------------------

    class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindCategory((CategoryHolder) holder, position);
        }

        @Override
        public int getItemCount() {

            // Counts the shared categories list, which loadCategories fills and then notifies.
            return categories.size();
        }

        public void bindCategory(CategoryHolder holder, int position) {

            holder.bind(position);
        }

        public CategoryHolder createCategoryHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new CategoryHolder(inflater.inflate(
                    R.layout.list_item_categories_player_activity,
                    parent, false)
            );
        }
    }

    /**
     * A category row. position is its index in categories as of the last bind.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int position;
        public LinearLayout holder;
        public ImageView image;
        public TextView titleText;

        public CategoryHolder(View itemView) {

            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            image = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.txt_title);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {

            this.position = position;

            Category category = categories.get(position);

            // -5: favorites, -1: all channels
            if (category.id == -5)
                image.setImageResource(R.drawable.ic_favorites_list);
            else if (category.id == -1)
                image.setImageResource(R.drawable.ic_planet);
            else {
                // Real categories show their image URL, or no image when the URL is empty.
                if (category.imageUrl == null || category.imageUrl.length() <= 0)
                    image.setImageResource(0);
                else {
                    Picasso.get()
                            .load(category.imageUrl)
                            .into(image);
                }
            }

            // A null or empty name shows as an empty title.
            if (category.name == null || category.name.length() <= 0)
                titleText.setText("");
            else
                titleText.setText(category.name);
        }

        @Override
        public void onClick(View view) {

            // A click only reloads the listed channels for browsing. The stream keeps playing
            // until a channel row is clicked.
            requestedCategoryId = categories.get(position).id;
            categoryPosition = this.position;
            loadChannels(requestedCategoryId);
        }
    }

    // -----------------------------------------------------------------
    // DATA
    // -----------------------------------------------------------------

    public void playChannel(Channel channel) {

        // Stops any current stream before switching media.
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();

        Media media = new Media(libVlc, Uri.parse(channel.getStreamUrl()));

        mediaPlayer.setMedia(media);
        // setMedia keeps its own reference, so the local Media is released right away.
        media.release();
        mediaPlayer.play();

        // Shows the info bar first; it reads channels to find the number.
        showInfoBar(channel);

        // currentCategory is only reassigned when a category with selectedCategoryId is found.
        // Otherwise it keeps its previous value, and before any match (the categories failed to
        // load) no category name is shown.
        for (Category category : categories) {

            if (category.id == selectedCategoryId) {
                currentCategory = category;
                categoryListPosition = categories.indexOf(category);
                break;
            }
        }

        String categoryName = currentCategory == null ? "" : currentCategory.name;
        // Builds a path like "TV / News / Ch 5" and copies the names into the info bar and the
        // panel titles.
        currentChannelText.setText("TV / " + categoryName + " / " + channel.name);
        categoryNameText.setText("" + categoryName);
        channelNameText.setText("" + channel.name);
        categoryTitleText.setText("" + categoryName);
        channelTitleText.setText("" + channel.name);
    }

    private void loadCategories() {

        // Locked categories are dropped first, then the two fixed entries are inserted. After a
        // success, favorites is always at index 0 and all channels at index 1.
        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> cats) {

                Log.i("CATEGORIES SIZE", "" + cats.size());

                for (Category category : cats) {

                    if (!isLockedCategory(category.id))
                        categories.add(category);
                }

                // The fixed entries get empty or zero values for every field other than id and
                // name.
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, null));
                categories.add(1, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, null));

                categoryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(final Exception e) {
                // A failed load shows the exception message in an error dialog, and the category
                // list stays empty.
                AppPrefs.showDialog(PlayerActivity.this, getResources().getString(R.string.txt_error), "" + e.getMessage());
            }
        }, false);
    }

    private void loadChannels(int id) {

        // -5 is the favorites category
        if (id == -5) {

            // The list is emptied before the request, and it stays empty until the callback adds
            // items.
            channels.clear();

            ChannelRepository.getInstance().getFavorites(1,
                    new ChannelRepository.FavoritesCallback() {

                        @Override
                        public void onSuccess(List<FavoriteItem> favoriteItems) {

                            for (FavoriteItem fav : favoriteItems) {
                                // Each stored favorite of type 1 becomes a Channel with its stored
                                // id, name, icon and category.
                                channels.add(new Channel(
                                        fav.streamId,
                                        fav.name,
                                        fav.icon,
                                        -1,
                                        fav.categoryId,
                                        0,
                                        true)
                                );
                            }

                            channelAdapter.notifyDataSetChanged();
                        }

                        // A failed favorites load leaves the list empty and shows nothing.
                        @Override
                        public void onError(final Exception error) {

                        }
                    });

        } else {

            channels.clear();

            ChannelRepository.getInstance().getChannels(id, new ChannelRepository.ChannelListCallback() {

                @Override
                public void onSuccess(List<Channel> items) {

                    // The items are appended to the cleared list, and the adapter is told to
                    // redraw every row.
                    channels.addAll(items);
                    channelAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Exception error) {
                    // Errors show the exception message in a dialog and leave the list empty.
                    AppPrefs.showDialog(PlayerActivity.this, getResources().getString(R.string.txt_error), "" + error.getMessage());
                }
            });
        }
    }
}
