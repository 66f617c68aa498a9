/*
 * Presents one media player API backed by either the Android platform MediaPlayer or the Vitamio
 * player. The constructor chooses the backend once from the hardwareDecoder flag, and each method
 * branches on that flag. Calls the chosen backend lacks do nothing or return a fixed value such as
 * false or null. Each player's own events are forwarded to listener fields held here, with this
 * wrapper passed instead of the underlying player. The fields are read when each event fires, so a
 * listener set after construction still receives events. Calls follow the backend's usual order: a
 * data source, then prepare or prepareAsync, then start.
 */
package android.support.v4.lib12.extended;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import io.vov.vitamio.MediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MediaPlayerEx {
	/**
	 * Final and set only in the constructor, so it decides for this object's whole life which of
	 * nplayer and player is in use.
	 */
	private final boolean hardwareDecoder;
	private final Context context;
	/**
	 * The platform player; non-null only when hardwareDecoder is true.
	 */
	private MediaPlayer nplayer = null;
	/**
	 * The Vitamio player; non-null only when hardwareDecoder is false.
	 */
	private io.vov.vitamio.MediaPlayer player = null;

	public MediaPlayerEx(Context context, boolean hardwareDecoder) {
		this.context = context;
		this.hardwareDecoder = hardwareDecoder;
		// Listeners are attached right after the player is created, so no backend event can arrive
		// before forwarding is in place.
		if(hardwareDecoder) {
			nplayer = new MediaPlayer();
			initNPlayer();
		}
		else {
			player = new io.vov.vitamio.MediaPlayer(this.context);
			initPlayer();
		}
	}

	public void setDisplay(SurfaceHolder surfaceHolder) {
		if(hardwareDecoder) nplayer.setDisplay(surfaceHolder);
		else player.setDisplay(surfaceHolder);
	}
	public void setSurface(Surface surface) {
		if(hardwareDecoder) nplayer.setSurface(surface);
		else player.setSurface(surface);
	}
	/**
	 * This and the next three setters apply only to Vitamio; on the platform path they return
	 * without doing anything.
	 */
	public void setDeinterlace(Boolean enable) {
		if(hardwareDecoder) return;
		player.setDeinterlace(enable);
	}
	public void setVideoQuality(int quality) {
		if(hardwareDecoder) return;
		player.setVideoQuality(quality);
	}
	public void setAdaptiveStream(Boolean enable) {
		if(hardwareDecoder) return;
		player.setAdaptiveStream(enable);
	}
	public void setBufferSize(long size) {
		if(hardwareDecoder) return;
		player.setBufferSize(size);
	}
	/**
	 * The platform call takes a primitive boolean, so a null argument fails when it is unboxed; a
	 * primitive argument uses the boolean overload further down.
	 */
	public void setScreenOnWhilePlaying(Boolean enable) {
		if(hardwareDecoder) nplayer.setScreenOnWhilePlaying(enable);
		else player.setScreenOnWhilePlaying(enable);
	}
	public void setDataSource(String path) throws IOException {
		if(hardwareDecoder) nplayer.setDataSource(path);
		else player.setDataSource(path);
	}

	public void setDataSource(Context context, Uri uri) throws IOException {
		if(hardwareDecoder) nplayer.setDataSource(context, uri);
		else player.setDataSource(context, uri);
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
		if(hardwareDecoder) nplayer.setDataSource(context, uri, headers);
		else player.setDataSource(context, uri, headers);
	}

	public void setDataSource(String path, Map<String, String> headers) throws IOException {
		// On the platform path the path string is parsed into a Uri and paired with the context
		// given to the constructor, not one passed by the caller.
		if(hardwareDecoder) nplayer.setDataSource(context, Uri.parse(path), headers);
		else player.setDataSource(path, headers);
	}

	public void setDataSource(FileDescriptor fd) throws IOException {
		if(hardwareDecoder) nplayer.setDataSource(fd);
		else player.setDataSource(fd);
	}
	
	/**
	 * For the native player the ratio is computed from the video width and height; 0 while the
	 * height is unknown.
	 */
	public float getVideoAspectRatio() {
		// For example, a 1920x1080 video on the platform path gives 1920/1080, about 1.778; the
		// zero check keeps the division from running before the height is known.
		return hardwareDecoder
			? (nplayer.getVideoHeight() == 0 ? 0f : (float)nplayer.getVideoWidth()/(float)nplayer.getVideoHeight())
			: player.getVideoAspectRatio();
	}

	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		if(hardwareDecoder) nplayer.setDataSource(fd, offset, length);
		else player.setDataSource(fd);
	}

	public void setAudioStreamType(int streamtype) {
		// Only the platform player takes a stream type; on the Vitamio path the call is a no-op.
		if(hardwareDecoder) nplayer.setAudioStreamType(streamtype);
	}

	public void prepare() throws IOException {
		if(hardwareDecoder) nplayer.prepare();
		else player.prepare();
	}

	public void prepareAsync() {
		if(hardwareDecoder) nplayer.prepareAsync();
		else player.prepareAsync();
	}

	public void start() {
		if(hardwareDecoder) nplayer.start();
		else player.start();
	}

	public void pause() {
		if(hardwareDecoder) nplayer.pause();
		else player.pause();
	}

	public void stop() {
		if(hardwareDecoder) nplayer.stop();
		else player.stop();
	}

	public void reset() {
		if(hardwareDecoder) nplayer.reset();
		else player.reset();
	}

	public void release() {
		if(hardwareDecoder) nplayer.release();
		else player.release();
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		if(hardwareDecoder) nplayer.setScreenOnWhilePlaying(screenOn);
		else player.setScreenOnWhilePlaying(screenOn);
	}

	public boolean isBuffering() {
		// The platform path always reports false here; callers there get buffering progress only
		// from the buffering-update and info listeners.
		if(hardwareDecoder) return false;
		return player.isBuffering();
	}

	public boolean isLooping() {
		return hardwareDecoder ? nplayer.isLooping() : player.isLooping();
	}

	public boolean isPlaying() {
		return hardwareDecoder ?  nplayer.isPlaying() : player.isPlaying();
	}

	public int getVideoWidth() {
		return hardwareDecoder? nplayer.getVideoWidth() : player.getVideoWidth();
	}

	public int getVideoHeight() {
		return hardwareDecoder ? nplayer.getVideoHeight() : player.getVideoHeight();
	}

	public long getDuration() {
		return hardwareDecoder ? nplayer.getDuration() : player.getDuration();
	}

	public long getCurrentPosition() {
		return hardwareDecoder ? nplayer.getCurrentPosition() : player.getCurrentPosition();
	}

	public void seekTo(long pos) {
		// The platform seekTo takes int milliseconds, so the long is narrowed; values above
		// Integer.MAX_VALUE, about 24.8 days, wrap around.
		if(hardwareDecoder) nplayer.seekTo((int)pos);
		else player.seekTo(pos);
	}

	public int getAudioSessionId() {
		return hardwareDecoder ? nplayer.getAudioSessionId() : player.getAudioSessionId();
	}

	public Bitmap getCurrentFrame() {
		// Only Vitamio can capture a frame; callers must handle null on the platform path.
		return hardwareDecoder ? null : player.getCurrentFrame();
	}

	public Bitmap getEmbeddedArt(String path) {
        // The Vitamio retriever is used whatever the flag says, and it reads the given path, not
        // the player's current source.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever(this.context);
        Bitmap bitmap = null;
        try {
             mmr.setDataSource(path);
             byte [] art = mmr.getEmbeddedPicture();
             // The result stays null when the file has no embedded picture, when setDataSource
             // throws IOException, or when BitmapFactory cannot decode the bytes.
             if (art != null) {
                 InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
                 bitmap = BitmapFactory.decodeStream(is);
             }
        }
        catch(IOException e) { e.printStackTrace(); }
        finally { mmr.release(); }
        return bitmap;
    }

	public void setPlaybackSpeed(float speed) {
		if(hardwareDecoder) return;
		player.setPlaybackSpeed(speed);
	}

	public void selectTrack(int index) {
		if(hardwareDecoder) nplayer.selectTrack(index);
		else player.selectTrack(index);
	}

	public Object getTrackInfo() {
		// The two backends return different track info types, so the result is an Object; the
		// caller must cast it according to which backend is in use.
		return hardwareDecoder ? nplayer.getTrackInfo() : player.getTrackInfo();
	}

	/**
	 * Needs the platform player, which exists only when hardwareDecoder is true; calling this
	 * again just replaces the forwarding listeners with equal ones.
	 */
	public void initNPlayer() {
		nplayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer m, int percent) {
				if (bufferingUpdateListener != null)
					bufferingUpdateListener.onBufferingUpdate(MediaPlayerEx.this, percent);
			}
		});
		nplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer m) {
				if (completionListener != null)
					completionListener.onCompletion(MediaPlayerEx.this);
			}
		});
		nplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer m) {
				if (preparedListener != null)
					preparedListener.onPrepared(MediaPlayerEx.this);
			}
		});
		nplayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer m, int width, int height) {
				if (videoSizeChangedListener != null)
					videoSizeChangedListener.onVideoSizeChanged(MediaPlayerEx.this, width, height);
			}
		});
		nplayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer m) {
				if (seekCompleteListener != null)
					seekCompleteListener.onSeekComplete(MediaPlayerEx.this);
			}
		});
		nplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer m, int what, int extra) {
				// With no listener, or a listener that returns false, the error counts as
				// unhandled; under the platform MediaPlayer contract the completion listener is
				// then called.
				return errorListener != null && errorListener.onError(MediaPlayerEx.this, what, extra);
			}
		});
		nplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer m, int what, int extra) {
				// Returns false when no info listener is set, so the event counts as not handled.
				return infoListener != null && infoListener.onInfo(MediaPlayerEx.this, what, extra);
			}
		});
	}

	/**
	 * Needs the Vitamio player, which exists only when hardwareDecoder is false; each forwarder
	 * below matches its platform twin above.
	 */
	public void initPlayer() {
		player.setOnBufferingUpdateListener(new io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(io.vov.vitamio.MediaPlayer m, int percent) {
				if (bufferingUpdateListener != null)
					bufferingUpdateListener.onBufferingUpdate(MediaPlayerEx.this, percent);
			}
		});
		player.setOnCompletionListener(new io.vov.vitamio.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(io.vov.vitamio.MediaPlayer m) {
				if (completionListener != null)
					completionListener.onCompletion(MediaPlayerEx.this);
			}
		});
		player.setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(io.vov.vitamio.MediaPlayer m) {
				if (preparedListener != null)
					preparedListener.onPrepared(MediaPlayerEx.this);
			}
		});
		player.setOnVideoSizeChangedListener(new io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(io.vov.vitamio.MediaPlayer m, int width, int height) {
				if (videoSizeChangedListener != null)
					videoSizeChangedListener.onVideoSizeChanged(MediaPlayerEx.this, width, height);
			}
		});
		player.setOnSeekCompleteListener(new io.vov.vitamio.MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(io.vov.vitamio.MediaPlayer m) {
				if (seekCompleteListener != null)
					seekCompleteListener.onSeekComplete(MediaPlayerEx.this);
			}
		});
		player.setOnErrorListener(new io.vov.vitamio.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(io.vov.vitamio.MediaPlayer m, int what, int extra) {
				return errorListener != null && errorListener.onError(MediaPlayerEx.this, what, extra);
			}
		});
		player.setOnInfoListener(new io.vov.vitamio.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(io.vov.vitamio.MediaPlayer m, int what, int extra) {
				return infoListener != null && infoListener.onInfo(MediaPlayerEx.this, what, extra);
			}
		});
	}

	/**
	 * These interfaces repeat the backends' callback shapes but take the wrapper, so one listener
	 * works with either backend.
	 */
	public interface OnCompletionListener {
		void onCompletion(MediaPlayerEx mp);
	}
	public interface OnInfoListener {
		boolean onInfo(MediaPlayerEx mp, int what, int extra);
	}
	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayerEx mp, int percent);
	}
	public interface OnPreparedListener {
		void onPrepared(MediaPlayerEx mp);
	}
	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayerEx mp, int width, int height);
	}
	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayerEx mp);
	}
	public interface OnErrorListener {
		boolean onError(MediaPlayerEx mp, int what, int extra);
	}

	/**
	 * Each starts null; while a field is null, the forwarders drop that kind of event.
	 */
	private OnBufferingUpdateListener bufferingUpdateListener;
	private OnCompletionListener completionListener;
	private OnPreparedListener preparedListener;
	private OnVideoSizeChangedListener videoSizeChangedListener;
	private OnSeekCompleteListener seekCompleteListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;

	public OnBufferingUpdateListener getBufferingUpdateListener() {
		return bufferingUpdateListener;
	}
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingUpdateListener) {
		this.bufferingUpdateListener = bufferingUpdateListener;
	}
	public OnCompletionListener getCompletionListener() {
		return completionListener;
	}
	public void setOnCompletionListener(OnCompletionListener completionListener) {
		this.completionListener = completionListener;
	}
	public OnPreparedListener getPreparedListener() {
		return preparedListener;
	}
	public void setOnPreparedListener(OnPreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}
	public OnVideoSizeChangedListener getVideoSizeChangedListener() {
		return videoSizeChangedListener;
	}
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener videoSizeChangedListener) {
		this.videoSizeChangedListener = videoSizeChangedListener;
	}
	public OnSeekCompleteListener getSeekCompleteListener() {
		return seekCompleteListener;
	}
	public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
		this.seekCompleteListener = seekCompleteListener;
	}
	public OnErrorListener getErrorListener() {
		return errorListener;
	}
	public void setOnErrorListener(OnErrorListener errorListener) {
		this.errorListener = errorListener;
	}
	public OnInfoListener getInfoListener() {
		return infoListener;
	}
	public void setOnInfoListener(OnInfoListener infoListener) {
		this.infoListener = infoListener;
	}
}
