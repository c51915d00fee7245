/*
 * Plays the URL from the MOVIE_URL extra with LibVLC on a SurfaceView and puts the VIDEO_TITLE
 * extra in the title text. onCreate builds one LibVLC instance and one MediaPlayer, and the
 * activity keeps both until onDestroy. onStart attaches the surface and starts the media, and
 * onStop stops playback and detaches the surface. So each start after a stop loads the media
 * again, and onDestroy releases the player before the library it was built from.
 */
package ps.intro.wizardiptv.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.R;

/**
 * Plays a movie or an episode (MOVIE_URL) through LibVLC as PlayerActivity plays channels, with
 * its title (VIDEO_TITLE) over the video.
 */
public class VlcVideoActivity extends AppCompatActivity {

    private SurfaceView videoSurface;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_video);

        videoSurface = findViewById(R.id.video_surface);
        ((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("VIDEO_TITLE"));

        libVlc = new LibVLC(this, new ArrayList<String>());
        String agent = AppPrefs.get(this).getString("SP_USER_AGENT", "");
        // The one preference string is passed for both arguments. When the preference is absent,
        // both are an empty string.
        libVlc.setUserAgent(agent, agent);
        mediaPlayer = new MediaPlayer(libVlc);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.setVideoView(videoSurface);
        vlcVout.attachViews(null);

        Media media = new Media(libVlc, Uri.parse(getIntent().getStringExtra("MOVIE_URL")));
        mediaPlayer.setMedia(media);
        // The local Media is released right after setMedia, following LibVLC's reference counting.
        // The player keeps the media it was given.
        media.release();
        mediaPlayer.play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released first because it was created from libVlc.
        mediaPlayer.release();
        libVlc.release();
    }
}
