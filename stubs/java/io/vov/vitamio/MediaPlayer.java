/*
 * Wraps one android.media.MediaPlayer built at construction, and playback calls go straight to it.
 * The constructor installs the platform info listener for good: it tracks buffering start and end
 * for isBuffering and passes each event to whatever setOnInfoListener stored, so that setter never
 * replaces the platform listener. The other listener setters wrap the given listener in a platform
 * one.
 */
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (its software decoder), written from its
 * callers (MediaPlayerEx): hands its calls to android.media.MediaPlayer. Video quality,
 * deinterlace, adaptive stream and buffer size have no counterpart there: they are stored and do
 * nothing. Vitamio's renderer can't be had here: getCurrentFrame gives a blank frame of the video's
 * size (null while no video is loaded). Playback speed goes to PlaybackParams.
 */
public class MediaPlayer {
    private final Context context;
    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private boolean deinterlace;
    private int videoQuality;
    private boolean adaptiveStream;
    private long bufferSize;
    private float playbackSpeed = 1f;
    private boolean buffering;
    private OnInfoListener infoListener;

    public MediaPlayer(Context context) {
        this.context = context;
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) buffering = true;
                else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering = false;
                return infoListener != null && infoListener.onInfo(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setDeinterlace(boolean enable) {
        deinterlace = enable;
    }

    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }

    public void setAdaptiveStream(boolean enable) {
        adaptiveStream = enable;
    }

    public void setBufferSize(long size) {
        bufferSize = size;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        player.setDataSource(context, uri, headers);
    }

    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        player.setDataSource(context, Uri.parse(path), headers);
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        player.setDataSource(fd);
    }

    public float getVideoAspectRatio() {
        int height = player.getVideoHeight();
        return height == 0 ? 0f : (float) player.getVideoWidth() / height;
    }

    public void prepare() throws IOException {
        player.prepare();
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
        if (playbackSpeed != 1f) player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        buffering = false;
        player.reset();
    }

    public void release() {
        player.release();
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isLooping() {
        return player.isLooping();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public Bitmap getCurrentFrame() {
        int width = player.getVideoWidth(), height = player.getVideoHeight();
        return width == 0 || height == 0 ? null : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Android starts a paused player when given a speed, so the speed is applied now only while
     * playing, else at the next start.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        if (player.isPlaying()) player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void selectTrack(int index) {
        player.selectTrack(index);
    }

    public android.media.MediaPlayer.TrackInfo[] getTrackInfo() {
        return player.getTrackInfo();
    }

    /**
     * The listener is wrapped even when it is null, so a null listener throws once its event
     * fires, unlike Vitamio, which keeps the listener in a field and checks it for null before
     * each call; the same holds for the other wrapping setters below.
     */
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(MediaPlayer.this, width, height);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                listener.onSeekComplete(MediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }
}
