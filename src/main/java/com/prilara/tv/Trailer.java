/*
 * Plays a muted, looping video preview from a URL onto a TextureView, keeping the view visible
 * only while a trailer is set. play stops any earlier playback, records the view and URL, bumps
 * the generation token, and either starts at once if the texture already exists or waits for
 * onSurfaceTextureAvailable. start builds a MediaPlayer drawing to a Surface over the texture and
 * prepares it asynchronously. Its prepared callback compares the generation it captured with the
 * current token, so a play or stop made in between keeps an outdated player from starting. stop
 * and texture destruction both release the player before its surface.
 */
package com.prilara.tv;

import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/** Trailer playback using {@link TextureView}. */
public final class Trailer implements TextureView.SurfaceTextureListener {
    private static final String TAG = "Trailer";

    /**
     * Null whenever nothing is playing; stop and onSurfaceTextureDestroyed clear it before
     * releasing, so a repeated call finds nothing to release.
     */
    private MediaPlayer player;
    /** The player's output, released after the player in stop and when the texture goes. */
    private Surface surface;
    private TextureView view;
    private String url = "";
    /** Bumps on every stop/play; stale callbacks must no-op. */
    private int token;

    public void play(TextureView v, String mp4Url) {
        stop();
        view = v;
        // A null URL becomes empty, so later isEmpty checks need no null guard.
        url = mp4Url == null ? "" : mp4Url;
        // Bumped after stop's own increment, so this play's generation differs from any earlier
        // one; for example, a token of 4 becomes 6.
        token++;
        if (v == null) return;
        if (url.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setOpaque(false);
        v.setVisibility(View.VISIBLE);
        v.setSurfaceTextureListener(this);
        // If the texture is not ready yet, onSurfaceTextureAvailable starts playback later with
        // the current token.
        if (v.isAvailable() && v.getSurfaceTexture() != null) {
            start(v.getSurfaceTexture(), token);
        }
    }

    public void stop() {
        token++;
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) {}
            try { p.release(); } catch (Exception ignored) {}
        }
        if (surface != null) { surface.release(); surface = null; }
        if (view != null) view.setVisibility(View.GONE);
    }

    private void start(SurfaceTexture st, final int gen) {
        // A call carrying an outdated generation is dropped, so no player is created for a
        // superseded play.
        if (gen != token) return;
        if (url.isEmpty()) return;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        surface = new Surface(st);
        mp.setSurface(surface);
        mp.setLooping(true);
        mp.setVolume(0f, 0f); // muted autoplay preview
        mp.setOnPreparedListener(prepared -> {
            if (gen != token) return;
            if (view != null) view.setVisibility(View.VISIBLE);
            prepared.start();
        });
        // Returning true marks the error as handled, and the view is hidden instead of left blank.
        mp.setOnErrorListener((p, what, extra) -> {
            Log.w(TAG, "trailer error what=" + what + " extra=" + extra + " url=" + url);
            if (view != null) view.setVisibility(View.GONE);
            return true;
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "trailer start " + e.getMessage());
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        start(surface, token);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try { p.release(); } catch (Exception ignored) {}
        }
        if (this.surface != null) { this.surface.release(); this.surface = null; }
        // Returning true lets the TextureView release the SurfaceTexture itself once the player
        // and surface are gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
