/*
 * Hosts the media player service's video output: the inflated layout holds a centred container, a
 * loading spinner and an art image for media without video, and prepareSurface puts either a
 * TextureViewEx or a SurfaceViewEx into the container. init registers handlers on the service that
 * player() returns, so the service drives this view through mode changes, preparation, video size
 * changes and surface requests. The surface callbacks report readiness back to the service and
 * either hand the new surface over or reopen the media. The fields holder, textureView and
 * surfaceView record which view is live, and each handler branches on them. Thumbnails and
 * screenshots read the player's current frame or art first and fall back to the TextureView's
 * bitmap.
 */
package io.valvito.slimtv2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.v4.lib12.extended.SurfaceViewEx;
import android.support.v4.lib12.extended.TextureViewEx;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.valvito.slimtv2.R;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.vov.vitamio.ThumbnailUtils;
import io.vov.vitamio.widget.CenterLayout;

import java.io.File;
import java.io.FileOutputStream;

public class MediaSurface extends RelativeLayout {
	private SurfaceViewEx surfaceView;
	/**
	 * Non-null only while the SurfaceView's surface exists: set on creation and cleared in
	 * surfaceDestroyed and in prepareSurface.
	 */
	private SurfaceHolder holder;
	private TextureViewEx textureView;
	/**
	 * Last texture reported available; prepareSurface does not clear it, and the set-surface
	 * handler wraps it in a new Surface whenever it is non-null.
	 */
	private SurfaceTexture surfaceTexture;
	private Surface textureSurface;
	private static String TAG = "Slimtv/MediaSurface";
	private CenterLayout surfaceContainer;
    private ProgressBar loadingImage;
    private ImageView artView;

    public MediaSurface(Context context) {
		super(context);
		init();
	}
	
	public MediaSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MediaSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
		
	
	protected void init() {
        // The layout editor runs these constructors without the app's resources or service, so
        // nothing is inflated or registered there.
        if (isInEditMode()) {
            return;
        }

		// Passing this as root attaches the layout's children directly to this RelativeLayout, so
		// the lookups below find them.
		inflate(getContext(), R.layout.videoview, this);
		
		surfaceContainer = (CenterLayout) findViewById(R.id.surface_container);
		loadingImage = (ProgressBar) findViewById(R.id.loading_image);
        artView = (ImageView) findViewById(R.id.art_view);
		
		player().setOnModeChangedHandler(new Runnable() {
			@Override
			public void run() {
				log("mode changed handler");
				
				int mode = player().getMode();
				int videoWidth = player().getVideoWidth();
				int videoHeight = player().getVideoHeight();
				
				
				// The view prepareSurface built is resized, whatever the surface type: it builds a
				// SurfaceView also for a non-zero type on decoder 1 or before API 14.
				if (textureView == null) {
					if (surfaceView != null) {
						CenterLayout.LayoutParams param = (CenterLayout.LayoutParams) surfaceView.getLayoutParams();
							
						// Only the three listed modes change the params; any other mode re-applies
						// the current ones. Small mode halves the video size in pixels with
						// integer division, so a 1281x721 video becomes 640x360.
						if (mode == MediaPlayerService.MODE_ORIGIN) {
							param.width = LayoutParams.WRAP_CONTENT;
							param.height = LayoutParams.WRAP_CONTENT;
						} else if (mode == MediaPlayerService.MODE_FIT_WINDOW) {
							param.width = LayoutParams.MATCH_PARENT;
							param.height = LayoutParams.MATCH_PARENT;
						} else if (mode == MediaPlayerService.MODE_SMALL) {
							param.width = videoWidth / 2;
							param.height = videoHeight / 2;
						}
						
					
						surfaceView.setLayoutParams(param);
					}
				} else {
					if (textureView != null) {
						CenterLayout.LayoutParams param = (CenterLayout.LayoutParams) textureView.getLayoutParams();
							
						if (mode == MediaPlayerService.MODE_ORIGIN) {
							param.width = LayoutParams.WRAP_CONTENT;
							param.height = LayoutParams.WRAP_CONTENT;
						} else if (mode == MediaPlayerService.MODE_FIT_WINDOW) {
							param.width = LayoutParams.MATCH_PARENT;
							param.height = LayoutParams.MATCH_PARENT;
						} else if (mode == MediaPlayerService.MODE_SMALL) {
							param.width = videoWidth / 2;
							param.height = videoHeight / 2;
						}
						
					
						textureView.setLayoutParams(param);
					}
				}
			}
		});
		
		player().setOnPreparedHandler(new Runnable() {
			@Override
			public void run() {
				log("prepared handler");
				
				// A non-null holder means the SurfaceView path is live. Otherwise a shown
				// TextureView is sized; a SurfaceView whose surface was destroyed gets its
				// aspect ratio when surfaceCreated reattaches it.
				if (holder != null) {
					surfaceView.setAspectRatio(player().getVideoAspectRatio());
				} else if (textureView != null) {
					textureView.setAspectRatio(player().getVideoAspectRatio());

					textureView.setVideoWidth(player().getVideoWidth());
					textureView.setVideoHeight(player().getVideoHeight());
				}

                // Media without a video stream shows its art; the image is replaced only when the
                // service returns a bitmap, so a null art leaves the previous image in place.
                if (!player().isVideoStream()) {
                    artView.setVisibility(VISIBLE);
                    Bitmap b = player().getMediaArt();
                    if (b != null) {
                        artView.setImageBitmap(b);
                    }
                } else {
                    artView.setVisibility(GONE);
                }

				// Asks for a new layout pass and a redraw so the new aspect ratio and art
				// visibility are shown.
				requestLayout();
				invalidate();
			}
		});
		
		
		player().setOnVideoSizeChangedHandler(new Runnable() {
			@Override
			public void run() {
				log("video size changed handler");
				
				// Sizes the live view as the prepared handler does, without touching the art view.
				if (holder != null) {
					surfaceView.setAspectRatio(player().getVideoAspectRatio());
				} else if (textureView != null) {
					textureView.setAspectRatio(player().getVideoAspectRatio());

					textureView.setVideoWidth(player().getVideoWidth());
					textureView.setVideoHeight(player().getVideoHeight());
				}
				
			}
		});
		
		player().setOnSetSurfaceHandler(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				log("set surface handler");
				// The SurfaceView holder is reused only when the service also reports the surface
				// ready; other types wrap the last texture in a fresh Surface. With neither
				// available a new view is built, and its callbacks attach the surface later.
				if (player().getSurfaceType() == MediaPlayerService.SURFACE_TYPE_SURFACEVIEW) {
					if (holder != null && player().isSurfaceReady()) {
						player().setDisplay(holder);
					} else {
						prepareSurface();
					}
				} else {
					if (surfaceTexture != null) {
						textureSurface = new Surface(surfaceTexture);
						player().setSurface(textureSurface);
					} else {
						prepareSurface();
					}
				}
			}
		});	
		
		player().setOnPrepareSurfaceHandler(new Runnable() {
			@Override
			public void run() {
				log("prepare surface handler");
				
				prepareSurface();
			}
		});	
	}
	
	/**
	 * Each call asks MediaPlayerService.instance for the service with this view's context; no
	 * reference is kept here.
	 */
	public MediaPlayerService player() {
		return MediaPlayerService.instance(getContext());
	}
		
	
	/**
	 * Builds a fresh video view but attaches nothing to the player itself; that happens in the new
	 * view's surface callbacks.
	 */
	@SuppressLint("NewApi")
	public void prepareSurface() {
		// Both old views are removed before a new one is added, so the container holds at most one
		// video view, and the fields hold only the view that is shown.
		if (surfaceView != null) {
			surfaceContainer.removeView(surfaceView);
			surfaceView = null;
			holder = null;
		}

		if (textureView != null) {
			surfaceContainer.removeView(textureView);
			textureView = null;
		}

		
		log("Prepare surface");
		
		// TextureView needs API 14; the type, the version and the decoder must all allow it, and
		// every other case falls to the SurfaceView branch.
		if (player().getSurfaceType() != MediaPlayerService.SURFACE_TYPE_SURFACEVIEW && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && player().getActiveDecoder() != MediaPlayerService.DECODER_SOFTWARE) {
			log("prepare textureview");
			
			textureView = new TextureViewEx(getContext());
			// Unlike the SurfaceView branch, the texture view takes no focus.
			textureView.setFocusable(false);
			
			log("show textureview");
			
			surfaceContainer.addView(textureView);
			
			textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				@SuppressLint("NewApi")
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					log("surface texture available");
					
					surfaceTexture = surface;
					
					// The service is told the surface is ready before any playback call below.
					player().setSurfaceReady(true);

					if (player().isPlaying()) {
						// Decoder 2 on a non-local stream: restart playback at the current position
						if (player().getActiveDecoder() == MediaPlayerService.DECODER_HARDWARE && !player().getCurrentMedia().getUrl().startsWith("file://")) {
							// The position is written back before reopening only when the stream
							// is seekable.
							player().stop();
							
							if (player().isSeekable()) {
								player().setCurrentPosition(player().getCurrentPosition());
							}
								
							player().openMedia();
						} else {
							// Other decoders and local files keep playing: the view is sized and a
							// new Surface over the texture is handed to the player.
							textureView.setAspectRatio(player().getVideoAspectRatio());
							textureView.setVideoWidth(player().getVideoWidth());
							textureView.setVideoHeight(player().getVideoHeight());
							
							textureSurface = new Surface(surfaceTexture);
							
							player().setSurface(textureSurface);
						}
					} else {
						player().openMedia();
					}
				}

				@Override
				public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height) {
					// Playback resumes only if the expected state is started and the texture
					// matches the video exactly: a 1920x1080 texture for a 1920x1080 video plays,
					// a 1920x1088 one does not.
					boolean isValidState = (player().getExpectedState() == MediaPlayerService.STATE_STARTED);
					boolean hasValidSize = (player().getVideoWidth() == width && player().getVideoHeight() == height);

					log("surfacetexture size changed");
					log("Current state:" + player().getCurrentState());
					
					if (isValidState && hasValidSize) {
						player().play();
					}
				}
				
				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					log("surface texture destroyed");
					
					// For the hardware decoder on a non-file URL only the local reference is
					// dropped; otherwise the player is detached. Returning false tells TextureView
					// not to release the SurfaceTexture itself.
					if (player().getActiveDecoder() == MediaPlayerService.DECODER_HARDWARE && !player().getCurrentMedia().getUrl().startsWith("file://")) {
						textureSurface = null;
					} else {
						player().setSurface(null);
					}
					
					return false;
				}				
				
				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			});

        } else {

			try {
				log("Prepare surfaceview");

                surfaceView = new SurfaceViewEx(getContext());

				
				// Keeps the screen on while this view is visible in a window.
				surfaceView.setKeepScreenOn(true);
				surfaceView.setFocusable(true);


				holder = surfaceView.getHolder();
				holder.addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						// A surface made again after surfaceDestroyed is attached through this holder.
						MediaSurface.this.holder = holder;
                        player().setSurfaceReady(true);

						log("surface holder created");
						
						if (player().isPlaying()) {
							// Decoder 2 on a non-local stream: restart playback at the current position
							if (player().getActiveDecoder() == MediaPlayerService.DECODER_HARDWARE && !player().getCurrentMedia().getUrl().startsWith("file://")) {
								player().stop();
								
								if (player().isSeekable()) {
									player().setCurrentPosition(player().getCurrentPosition());
								}
									
								player().openMedia();
							} else {
								player().setDisplay(MediaSurface.this.holder);
								
								surfaceView.setAspectRatio(player().getVideoAspectRatio());
							}
						} else {
							player().openMedia();
						}
					}
		
					@Override  
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						log("surface changed");
					}

					@Override  
					public void surfaceDestroyed(SurfaceHolder holder) {
						log("surface destroyed");

                        // Both readiness and holder are cleared, so the set-surface handler builds
                        // a new view rather than reuse a dead holder.
                        player().setSurfaceReady(false);
						
						MediaSurface.this.holder = null;
						

						// Same rule as the texture path: the hardware decoder on a non-file URL
						// keeps its display, anything else is detached.
						if (!(player().getActiveDecoder() == MediaPlayerService.DECODER_HARDWARE && !player().getCurrentMedia().getUrl().startsWith("file://"))) {
							player().setDisplay(null);
						}
					}
				});


				// Surface buffers use 32-bit RGBA pixels.
				holder.setFormat(PixelFormat.RGBA_8888);
				
				
				
				// Before API 11 a video surface had to be marked as push buffers; later versions
				// set the type themselves and ignore this call.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
				

				surfaceContainer.addView(surfaceView);
				
				// Focus is taken only after the view is in the container.
				surfaceView.requestFocus();
			} catch(Exception ex) {
				// A failure is printed and swallowed, so one thrown before addView leaves no video
				// view in the container.
				ex.printStackTrace();
			}
        }
	}	
	
	public void showLoadingImage() {
		loadingImage.setVisibility(VISIBLE);
	}

	public void hideLoadingImage() {
		loadingImage.setVisibility(GONE);
	}

	/**
	 * Returning true sends every touch to this layout's own onTouchEvent, so the video view,
	 * spinner and art view never receive touches.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}	
	
	/**
	 * Video streams prefer the player's current frame, other media its art; either falls back to
	 * the TextureView's bitmap, which a SurfaceView cannot supply. Returns null when no image is
	 * found.
	 */
	@SuppressLint("NewApi")
	public Bitmap getThumbnail(int width, int height) {
		Bitmap bitmap = null;
		
		log("Request thumbnail");
		

        if (player().isVideoStream()) {
            Bitmap img = player().getCurrentFrame();

            if (img == null && textureView != null) {
                img = textureView.getBitmap();
            }
            if (img != null)
                bitmap = ThumbnailUtils.extractThumbnail(img, width, height);

        } else {

            Bitmap img = player().getMediaArt();

            if (img == null && textureView != null)
                img = textureView.getBitmap();

            if (img != null)
                bitmap = ThumbnailUtils.extractThumbnail(img, width, height);
        }

		return bitmap;
	}	
	
	/**
	 * Uses the player's current frame, then the TextureView bitmap, and throws when neither gives
	 * an image.
	 */
	@SuppressLint("NewApi")
	public void captureScreenshot(String filepath) throws Exception {
		Bitmap img;
		
		log("capture screenshot: " + filepath);
		
		img = player().getCurrentFrame();
		
		if (img == null && textureView != null) {
			img = textureView.getBitmap();
		}
		
		if (img == null) {
			throw new Exception("Screenshot not available");
		} else {
			File f = new File(filepath);
			if (f.exists()) {
				// Any existing file is deleted first; the image is then written as JPEG at quality
				// 80 on Bitmap.compress's 0 to 100 scale.
				f.delete();
			}
			FileOutputStream fos = new FileOutputStream(f);
			img.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
		}
	}
	
	
	 protected void log(String data) {
		 // Verbose level, so these messages appear only when verbose logging for the tag is shown.
		 Log.v(TAG, data);
	 }	
}
