/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It keeps the media, the playing state, the
 * scale, the aspect ratio, the views and the window size that the calls set. It decodes nothing,
 * so it knows no video track, and a run tells it which audio tracks a stream has
 * (setStreamAudioTracks), as the real player would read them from the stream.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;

import java.util.HashMap;
import java.util.Map;

public class MediaPlayer {

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final Map<String, TrackDescription[]> streamAudioTracks = new HashMap<>();

    /**
     * Tells the stand-in the audio tracks of the stream at uri.
     */
    public static void setStreamAudioTracks(String uri, TrackDescription... tracks) {
        streamAudioTracks.put(uri, tracks);
    }

    private final Vout vout = new Vout();
    private Media media;
    private boolean playing;
    private float scale;
    private String aspectRatio;
    private int audioTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        audioTrack = -1;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media != null) playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        media = null;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAspectRatio(String aspect) {
        this.aspectRatio = aspect;
    }

    /**
     * Null: nothing is decoded, so the video track is never known.
     */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        return media == null ? null : streamAudioTracks.get(media.getUri().toString());
    }

    public boolean setAudioTrack(int index) {
        TrackDescription[] tracks = getAudioTracks();
        if (tracks == null) return false;
        for (TrackDescription track : tracks) {
            if (track.id == index) {
                audioTrack = index;
                return true;
            }
        }
        return false;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    static class Vout implements IVLCVout {
        SurfaceView videoSurface;
        TextureView videoTexture;
        SurfaceView subtitlesSurface;
        boolean attached;
        int windowWidth;
        int windowHeight;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoSurface = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            videoTexture = videoTextureView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            subtitlesSurface = subtitlesSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }
    }
}
