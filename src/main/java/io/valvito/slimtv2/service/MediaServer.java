/*
 * Runs an embedded HTTP server that lets a browser or player on the network browse favourites,
 * playlists and device files, and relays streams through its own routes. MediaServer is a worker
 * of WorkerService. The constructor copies bundled pages, icons and player files into the app's
 * files folder and registers route handlers. start() then listens on the port from preferences,
 * and stop() closes it. HTML pages are assembled by wrapping media() rows in template().
 * getNetworkUrl maps each link scheme onto one of this server's own routes (/sop, /ace, /f, /p),
 * and a static map links getGDriveUrl to the /gdrive handler.
 */
package io.valvito.slimtv2.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.lib12.helper.GoogleDriveHelper;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.Acestream;
import android.support.v4.lib12.service.Messenger;
import android.support.v4.lib12.service.WorkerService;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.lib12.source.Playlist;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Implements IWorker so WorkerService can start and stop it, and CompletedCallback so the server's
 * own errors are reported to onCompleted below.
 */
public class MediaServer implements WorkerService.IWorker, CompletedCallback {

	private static final String TAG = "MediaServer";

	/**
	 * Used as the Context for preferences, the cache folder and starting services; its workers map
	 * is where the sop and ace handlers look up an existing session by xid.
	 */
	final WorkerService service;
	/**
	 * One server instance for the object's lifetime; a port change stops and restarts this same
	 * instance, so the routes registered once in initServer stay in place.
	 */
	private final AsyncHttpServer server;
	/**
	 * The server_on and server_allow_* flags are read on each request, so toggling them takes
	 * effect without a restart.
	 */
	private final SharedPreferences pref;

	//Templates
	private String indexTemplate;

	//resources path
	private String bootstrapcss, bootstrapjs, jquery, indexTpl, fileviewTpl, flowPlayerZip, flowPlayerDir, flowPlayerJs, flowPlayerSwf, flowPlayerCss;
	private String icVideo, icImage, icFolder, icFile;


	/**
	 * Kept as a string because the preference stores it that way; it is parsed only in start().
	 */
	private String port = "7777";

	/**
	 * Extensions here carry their leading dot and are matched in dirList to pick a thumbnail icon;
	 * anything not in either list gets the generic file icon.
	 */
	private static List<String> EXT_IMAGE = Arrays.asList(".jpeg",".jpg",".png",".gif",".bmp",".ico");
	private static List<String> EXT_VIDEO= Arrays.asList(".mp4",".3gp",".mpeg",".mpg",".flv",".avi",".ts",".m3u8",".mkv");


	/**
	 * The root has no page of its own; it sends the browser to the favourites list.
	 */
	HttpServerRequestCallback indexHandler= new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			log("Index request: "+ request.toString());
			response.redirect("/fav");
		}
	};

	/**
	 * With a bare /pl it scans the device for media; with /pl/<path> it opens that file as a
	 * playlist and lists its entries.
	 */
	HttpServerRequestCallback playlistHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			Playlist playlist;
			String title;
			String path;

			log("Playlist request: "+ request.toString());
			// server_on defaults to false, so until it is enabled every request gets 500; the
			// per-feature flag defaults to true.
			if (!pref.getBoolean("server_on", false) || !pref.getBoolean("server_allow_playlists", true)) {
				response.code(500).end();
				return;
			}

			// replaceFirst takes a regex and strips the prefix, so "/pl/sdcard/a.m3u" becomes
			// "/sdcard/a.m3u" and a bare "/pl" becomes "", which is treated as scan mode.
			path = request.getPath().replaceFirst("/pl", "");
			if (path.length() == 0) {
				path = null;
			}

			try {
				if (path == null) {
					title = "Playlist";
					playlist = Playlist.scanMedia(service);
				} else {
					File f = new File(path);
					title = f.getName();
					if (path.startsWith("/")) {
						path = "file://" + path ;
					}
					playlist = Playlist.fromFile(path);
				}
			} catch (Exception ex) {
				response.code(500).end();
				return;
			}

			StringBuilder html = new StringBuilder();
			html.append("<ul class=\"media-list\">");
			// The Up row appears only inside a playlist file and leads back to the scan list.
			if (path != null) {
				html.append(media("Up", null, "..", "/pl"));
			}
			for (Datasource p : playlist.getSources()) {
				String sub;
				// In scan mode each entry links back into /pl with its path so it opens as a
				// playlist. In file mode each entry links to a playable route.
				if (path == null) {
					File f = new File(p.getUrl());
					sub = f.getName();
				} else {
					sub = p.getTitle();
				}
				String link = (path == null) ? "/pl" + p.getUrl(): getNetworkUrl(service, UUID.randomUUID().toString(), p.getSource(), "");
				String thumb = null;

				html.append(media(sub, thumb, p.getUrl(), link));
			}
			html.append("</ul>");

			// 1 marks the Playlist tab as active in the navigation bar.
			response.send(template(title, html.toString(), 1));
		}
	};

	HttpServerRequestCallback favoriteHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			log("Fav request"+ request.toString());

			if (!pref.getBoolean("server_on", false) || !pref.getBoolean("server_allow_favorites", true)) {
				response.code(500).end();
				return;
			}

			// The lookup is asynchronous; the response is written only from the onFind callback,
			// in ascending name order.
			Query query = Query.instance(io.valvito.slimtv2.data.System.CLASS_FAVORITE);
			query.ascending(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME);
			query.find(new Query.OnFindListener() {
				@Override
				public void onFind(List<Data> data, Exception e) {

					if (e !=null) {
						e.printStackTrace();
						response.code(500).end();
						return;
					}

					StringBuilder html = new StringBuilder();
					html.append("<ul class=\"media-list\">");

					for (Data o : data) {
						// Each record's data field is rebuilt into a Datasource to get its URL for
						// the thumbnail and its source for the link.
						Datasource p = new Datasource(o.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA));
						String name = o.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME);
						String thumb = io.valvito.slimtv2.data.System.getThumbnail(service, p.getUrl());
						String link = getNetworkUrl(service, UUID.randomUUID().toString(), p.getSource(), "");

                        // The thumbnail path is prefixed with "/f" so the browser loads it through
                        // fileRequestHandler; the detail text is left empty.
                        html.append(media(name, "/f"+ thumb, "", link));
					}

					html.append("</ul>");
					response.send(template("Favorites", html.toString(), 0));
				}
			});
		}
	};

	/**
	 * Handles /p?url=.... It starts DownloadService in proxy mode, writing into the cache folder.
	 * When the download reports readiness, it answers with an HLS master playlist pointing at the
	 * download's play.m3u8.
	 */
	HttpServerRequestCallback proxyHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
			log("proxy request: "+ request.toString());

			String url;
			String streamId;
			String dir;
			Messenger messenger;

			url = request.getQuery().getString("url");
			// The id is the md5 of the raw query value, before decoding, so the same link always
			// maps to the same cache files.
			streamId = Util.md5(url);
			dir = service.getCacheDir().getAbsolutePath();
			try {
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The listener targets the stream id on DownloadService.GATE. It is started before the
			// service is launched, so it is already registered when the download begins reporting.
			messenger = new Messenger() {
				@Override
				public void init() {
					context = service;
					gate = DownloadService.GATE;
					target = streamId;
					super.init();
				}

				@Override
				public void onMessage(int what, String data) {
					// The first EVENT_TIME counts as the stream being ready; stop() ends listening
					// so later events cannot answer the same response twice.
					if (what == Dumper.EVENT_TIME) {
						log("proxy ready: " + data);
                        stop();
						final StringBuilder builder = new StringBuilder();
						builder.append("#EXTM3U\n");
						builder.append("#EXT-X-VERSION:3\n");
						builder.append("#EXT-X-STREAM-INF:BANDWIDTH=1162322,RESOLUTION=720x576,CODECS=\"avc1.42001f,mp4a.40.2\"\n");
						builder.append(MediaServer.getDownloadUrl(service, dir + "/" + streamId+ "_temp", "http://" + request.getHeaders().get("host")));
						// new Handler() binds to the Looper of the thread delivering onMessage;
						// the reply is sent two seconds after the ready event.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								response.send("application/x-mpegurl", builder.toString());
							}
						}, 2000);
					} else if (what == Dumper.EVENT_ERROR) {
						log("proxy error: " + data);
						response.code(500).end();
						stop();
					}
				}
			};
			messenger.start();

			//a stream started less than ten minutes ago is reused
			File f = new File(dir +"/"+ streamId +"_temp");
			// When a recent folder exists, no new download is started and the messenger waits for
			// the running one. An older folder is emptied and removed first.
			if (f.exists()) {
				long diff = System.currentTimeMillis() - f.lastModified();
				if (diff < 10 * 60 * 1000) {
					return;
				} else {
					for (File item : f.listFiles()) {
						item.delete();
					}
					f.delete();
				}
			}

			// The proxy download is keyed by the same md5 id the messenger listens for, so its
			// events reach this request.
			Intent intent = new Intent(service, DownloadService.class);
			intent.putExtra("action", DownloadService.INTENT_ACTION_PROXY);
			intent.putExtra("url", url);
			intent.putExtra("title", "notitle");
			intent.putExtra("xid", streamId);
			intent.putExtra("filename", dir + "/" + streamId);
			intent.putExtra("logpath", dir + "/" + streamId +"/log");
			service.startService(intent);
		}
	};

	/**
	 * Serves /gdrive/<key>, where the key must have been registered by getGDriveUrl in this
	 * process; unknown keys get 500.
	 */
	HttpServerRequestCallback gDriveHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
			log("Google drive request: "+ request.toString());

			String key = request.getPath().replaceFirst("/gdrive/", "");
			if (key == null || key.length() == 0 || !gDriveMedia.containsKey(key)) {
				response.code(500).end();
				return;
			}

			GDriveData data = gDriveMedia.get(key);
			// The stored location is fetched with the stored OAuth token as a Bearer header.
			AsyncHttpRequest req = new AsyncHttpRequest(Uri.parse(data.getUrl()), "GET");
			req.addHeader("Authorization", "Bearer "+ data.getToken());
			// The client's headers, such as Range, are forwarded. Host is removed first so the
			// outgoing request is not addressed to this local server.
			request.getHeaders().remove("Host");
			req.getHeaders().addAll(request.getHeaders());

			AsyncHttpClient.getDefaultInstance().execute(req, new HttpConnectCallback() {
				@Override
				public void onConnectCompleted(Exception ex, AsyncHttpResponse clientResponse) {
					if (ex != null) {
						response.code(500).end();
					} else {

						log(clientResponse.toString());

						// Drive's download, caching and protocol-upgrade headers are stripped.
						// Keep-alive and byte-range headers are added before the body is piped to
						// the client.
						clientResponse.headers().remove("Content-Disposition");
						clientResponse.headers().remove("Cache-Control");
                        clientResponse.headers().remove("Vary");
                        clientResponse.headers().remove("Etag");
                        clientResponse.headers().remove("Alternate-Protocol");
						clientResponse.headers().remove("Alt-Svc");
						clientResponse.headers().add("Keep-Alive", "timeout=86400, max=10000");
						clientResponse.headers().add("Connection", "Keep-Alive");
                        clientResponse.headers().add("Accept-Ranges", "bytes");

						log("fix: "+ clientResponse.toString());
						response.proxy(clientResponse);
					}
				}
			});
		}
	};

	HttpServerRequestCallback fileRequestHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			log("File request: "+ request.toString());

			String path;
			// "/f/sdcard/a.mp4" becomes "/sdcard/a.mp4", and a bare "/f" maps to the external
			// storage root.
			path = request.getPath().replaceFirst("/f", "");

			if (path.length() == 0) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			File file = new File(path);

			// Without file sharing only the app's own folders are served: its pages' files, the
			// proxy streams in the cache and the recordings in the download folder.
			if ((!pref.getBoolean("server_on", false) || !pref.getBoolean("server_allow_files", true)) && !isOwnFile(file)) {
				response.code(500).end();
				return;
			}

			// Regular files pass once the check above is met, so the app's own pages and streams
			// load even with sharing off.
			if (file.isFile()) {
				try {
					// HLS playlists get their MIME type set explicitly; other files are left to
					// sendFile.
					if (path.endsWith(".m3u8")) {
						response.setContentType("application/x-mpegurl");
					}
					response.sendFile(new File(path));
				} catch (Exception ex) {
					log("Response error: "+ ex.getMessage());
					ex.printStackTrace();
					response.code(500).end();
				}
				return;
			}

			// Directory listings always need sharing enabled, even inside the app's own folders.
			if (!pref.getBoolean("server_on", false) || !pref.getBoolean("server_allow_files", true)) {
				response.code(500).end();
				return;
			}

			if (file.isDirectory()){
				response.send(dirList(file.getAbsolutePath()));
			} else {
				// A path that exists but is neither a file nor a directory is still passed to
				// dirList, which then lists nothing but the Up row.
				if (!file.exists()) {
					response.code(500).end();
					return;
				}
				response.send(dirList(file.getAbsolutePath()));
			}
		}
	};

	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. The trailing "/" keeps
	 * "/data/files2" from matching "/data/files", and it means the folder itself does not match.
	 * Any IOException yields false.
	 */
	private boolean isOwnFile(File file) {
		try {
			String path = file.getCanonicalPath();
			// The recordings folder comes from the download_folder preference, defaulting to the
			// public Downloads directory.
			String downloads = pref.getString("download_folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
			for (String dir : new String[] {App.getFilesDir(service), service.getCacheDir().getPath(), downloads}) {
				if (path.startsWith(new File(dir).getCanonicalPath() + "/")) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a player page. /fv/link?url=... plays any URL, while /fv/<path> plays a local file
	 * through /f. Anything that is not a regular file gets 500.
	 */
	HttpServerRequestCallback fileViewRequestHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			log("File view request: "+ request.toString());

			String path;
			String url;
			String type;
			String tpl;

			if (request.getPath().equals("/fv/link")) {
				url = Util.URLDecode(request.getQuery().getString("url"));
				// The MIME type comes from the extension without its dot: "a.mp4" gives
				// "video/mp4" and "ts" becomes "video/mp2t". "m3u8", or any link through the /p
				// proxy, gives "application/x-mpegurl".
				String ext = Util.getExtension(url).substring(1);
				type = "video/";
				if (ext.equals("m3u8") || url.contains("/p?url=")) {
					type = "application/x-mpegurl";
				} else {
					if (ext.equals("ts")) ext = "mp2t";
					type += ext;
				}
			} else {
				path = request.getPath().replaceFirst("/fv", "");

				if (path.length() == 0) {
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
				}

				File file = new File(path);

				if (file.isFile()) {
					try {
						type = "video/";
						if (path.endsWith(".m3u8")) {
							type  = "application/x-mpegurl";
						} else {
							String ext = Util.getExtension(path).substring(1);
							if (ext.equals("ts")) {
								ext = "mp2t";
							}
							type += ext;
						}
						url = getUri(request).replace("/fv/", "/f/");
					} catch (Exception ex) {
						log("Response error: " + ex.getMessage());
						ex.printStackTrace();
						response.code(500).end();
						return;
					}
				} else {
					response.code(500).end();
					return;
				}
			}

			// The template is reread from disk on every request, then its three placeholders are
			// filled.
			tpl = Util.read(new File(fileviewTpl));
			tpl =tpl.replace("{flowplayer_dir}", "/f"+ flowPlayerDir).replace("{link}", url).replace("{type}", type);
			response.send(tpl);
		}
	};

	/**
	 * Only a server_port change matters; stop() then start() reopens the server on the new port
	 * and re-registers this listener.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("server_port")) {
				port = sharedPreferences.getString("server_port", "7777");
				stop();
				start();
			}
		}
	};

	/**
	 * Handles /sop/<link>?xid=.... A running session stored under that xid gets the first chance
	 * to answer. If it declines, a new session is built that answers this request once it is
	 * ready.
	 */
	HttpServerRequestCallback sopHandler = new HttpServerRequestCallback() {
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			log("Sop request: "+ request);
			final String url = request.getPath().replaceFirst("/sop/", "");
			final AsyncHttpServerRequest ref = request;
			final AsyncHttpServerResponse res = response;
			String xid = null;

			if (request.getQuery().containsKey("xid")) {
				xid = request.getQuery().getString("xid");
			}

			if (xid != null && service.workers.containsKey(xid)) {
				// The worker under that xid is cast to SopSession; a different worker type there
				// throws ClassCastException.
				SopSession existing = (SopSession) service.workers.get(xid);
				if (existing.onRequest(request, response)) {
					return;
				}
			}

			// The new session takes the request's xid, possibly null, when started.
			final String sessionXid = xid;
			final SopSession session = new SopSession() {
				@Override
				protected String getUrl() {
					return url;
				}
				@Override
				public WorkerService getService() {
					return MediaServer.this.service;
				}

				@Override
				public void start() {
					this.xid = sessionXid;
					super.start();
				}

				@Override
				protected void onReady(String url) {
					super.onReady(url);
					// On readiness the session answers the very request and response that created
					// it.
					onRequest(ref, res);
				}

				@Override
				protected void onError(String message) {
					super.onError(message);
					// A 500 is sent only if the session fails or stops before it was ready.
					if (!ready) {
						res.code(500).end();
					}
				}

				@Override
				protected void onStop() {
					super.onStop();
					if (!ready) {
						res.code(500).end();
					}
				}
			};

			// A client that disconnects before the session is ready stops the session.
			response.setClosedCallback(new CompletedCallback() {
				@Override
				public void onCompleted(Exception ex) {
					if (!session.ready) {
						session.stop();
					}
				}
			});

			session.start();
		}
	};

	/**
	 * Handles /ace/PID=... and /ace/TORRENT=... by binding the shared Acestream client, then
	 * starting an AceSession that answers once ready.
	 */
	HttpServerRequestCallback aceHandler = new HttpServerRequestCallback() {
		// Created lazily and shared by all ace requests; reset to null after a bind error, so the
		// next request creates a fresh client.
		Acestream client;
		@Override
		public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
			log(request.toString());

			final AsyncHttpServerResponse res = response;
			final AsyncHttpServerRequest ref = request;

			// Only the first "=" is replaced, e.g. "/ace/PID=abc" becomes "PID abc".
			final String pid = request.getPath().replaceFirst("/ace/", "").replaceFirst("=", " ");
			final String url = getUri(request);
			String xid = null;

			if (request.getQuery().containsKey("xid")) {
				xid = request.getQuery().getString("xid");
			}

			// Unlike the sop route, an existing session that declines the request is stopped
			// before a new one replaces it.
			if (xid != null && service.workers.containsKey(xid)) {
				AceSession session = (AceSession) service.workers.get(xid);
				if (session.onRequest(ref, res)) {
					return;
				}
				session.stop();
            }

			if (client == null) {
				client = new Acestream(service);
			}

			final String requestXid = xid;

			client.bind(new Acestream.ICallback() {
				@Override
				public void onResult(Exception ex) {
					// If the client disconnected while binding, nothing is started.
					if (!res.isOpen()) return;
					if (ex != null) {
						res.code(500).end();
						ex.printStackTrace();
						MediaServer.this.log("error: "+ ex.getMessage());
						client = null;
						return;
					}

					final AceSession session = new AceSession() {
						@Override
						protected WorkerService getService() {
							return MediaServer.this.service;
						}

						@Override
						protected String getUrl() {
							return url;
						}

						@Override
						protected String getPid() {
							return pid;
						}

						@Override
						protected int getPort() {
							// The engine port is read from the bound client each time the session
							// asks.
							return client.getEnginePort();
						}

						@Override
						public void onReady() {
							onRequest(ref, res);
						}

						@Override
						public void onError(Exception ex) {
							super.onError(ex);
							if (res.isOpen()) {
								res.code(500).end();
							}
						}
					};

					// The xid is set only when the request carried one.
					if (requestXid != null) {
						session.setXid(requestXid);
					}

					session.start();

					res.setClosedCallback(new CompletedCallback() {
						@Override
						public void onCompleted(Exception ex) {
							MediaServer.this.log("response closed");
							if (url == null) {
								session.stop();
							}
						}
					});
				}
			});
		}
	};

	/**
	 * No socket is opened here; the server listens only after start().
	 */
	public MediaServer(WorkerService service) {
		this.service = service;
		server = new AsyncHttpServer();
		server.setErrorCallback(this);
		pref = PreferenceManager.getDefaultSharedPreferences(service);

		// The port is read before start() needs it; later changes arrive through prefListener.
		port = pref.getString("server_port", "7777");

		initStaticFiles();
		initServer();
	}

	/**
	 * The bundled templates, scripts, icons and player archive are copied on every construction,
	 * and the archive is unzipped into the flowplayer folder. All copies share one try, so a
	 * FileNotFoundException skips every copy after it. An unzip failure is only logged.
	 */
	public void initStaticFiles() {
		try {
			String dir = App.getFilesDir(service);
			bootstrapjs = dir + "/bootstrap.js";
			bootstrapcss = dir + "/bootstrap.css";
			jquery = dir + "/jquery.js";

			//Template files
			indexTpl = dir + "/index.tpl";
			fileviewTpl = dir + "/fileview.tpl";

			//Flowplayer
			flowPlayerZip = dir + "/flowplayer.zip";
			flowPlayerJs = dir + "/flowplayer/flowplayer.js";
			flowPlayerSwf = dir + "/flowplayer/flowplayer.swf";
			flowPlayerCss = dir + "/flowplayer/skin/playful.css";
			flowPlayerDir = dir + "/flowplayer";

			//icons
			icFolder = dir + "/ic_folder.png";
			icImage = dir + "/ic_image.png";
			icVideo = dir + "/ic_video.png";
			icFile = dir + "/ic_file.png";

			Util.copyRaw(service, R.raw.index, indexTpl);
			Util.copyRaw(service, R.raw.fileview, fileviewTpl);

			Util.copyRaw(service, R.raw.bootstrapjs, bootstrapjs);
			Util.copyRaw(service, R.raw.bootstrapcss, bootstrapcss);

			Util.copyRaw(service, R.raw.jquery, jquery);

			Util.copyRaw(service, R.raw.ic_folder, icFolder);
			Util.copyRaw(service, R.raw.ic_image, icImage);
			Util.copyRaw(service, R.raw.ic_video, icVideo);
			Util.copyRaw(service, R.raw.ic_file, icFile);

			Util.copyRaw(service, R.raw.flowplayer, flowPlayerZip);

			try {
				Util.unzip(new File(flowPlayerZip), new File(flowPlayerDir));
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Patterns are regexes, and ".+" needs at least one character after the slash. That is why
	 * "/f" and "/pl" are also registered on their own.
	 */
	public void initServer() {
		server.get("/", indexHandler);

		server.get("/f", fileRequestHandler);
		server.get("/f/.+", fileRequestHandler);

		server.get("/fv/.+", fileViewRequestHandler);

		server.get("/p", proxyHandler);

		server.get("/pl", playlistHandler);
		server.get("/pl/.+", playlistHandler);

		server.get("/fav", favoriteHandler);

		// /ace/PID=... and /ace/TORRENT=...
		server.get("/ace/.+", aceHandler);

		// /sop/
		server.get("/sop/.+", sopHandler);

		//gdrive
		server.get("/gdrive/.+", gDriveHandler);
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the port preference is not numeric.
	 */
	@Override
	public void start() {
		PreferenceManager.getDefaultSharedPreferences(service).registerOnSharedPreferenceChangeListener(prefListener);
		server.listen(Integer.parseInt(port));
		log("start on port: " + port);
	}

	@Override
	public void stop() {
		PreferenceManager.getDefaultSharedPreferences(service).unregisterOnSharedPreferenceChangeListener(prefListener);
		server.stop();
		log("stop");
	}

	/**
	 * Directories come first, then files, each sorted by String.compareTo on the name, so
	 * uppercase names sort before lowercase. An unreadable folder yields only the Up row.
	 */
	public String dirList(String path) {
		File current = new File(path);
		File[] items = current.listFiles();
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		StringBuilder html = new StringBuilder();

		if (items != null) {
			for (File f : items) {
				if (f.isDirectory()) dirs.add(f);
				else files.add(f);
			}
		}

		html.append("<ul class=\"media-list\">");
		html.append(media("Up", null,"..", "/f" + current.getParent()));

		Collections.sort(dirs, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		for (File f : dirs) {
			// The detail is the child's entry count, or 0 when it cannot be listed.
			html.append(media(
					f.getName(),
					"/f"+ icFolder ,
					(f.listFiles() != null ? f.listFiles().length: 0)+ " items",
					"/f" + f.getAbsolutePath())
			);
		}

		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		for (File f : files) {
			String thumb;
			String ext = Util.getExtension(f.getName());

			// The icon is chosen by extension against EXT_IMAGE, then EXT_VIDEO.
			if (EXT_IMAGE.contains(ext)) {
				thumb = "/f"+ icImage;
			} else if (EXT_VIDEO.contains(ext)) {
				thumb = "/f"+ icVideo;
			} else {
				thumb = "/f"+icFile;
			}
			html.append(media(
					f.getName(),
					thumb,
					Util.humanReadableByteCount(f.length(), true),
					"/f"+f.getAbsolutePath())
			);
		}
		html.append("</ul>");
		return template(current.getAbsolutePath(), html.toString(), 2);
	}

	/**
	 * {content} is filled before {title}, so a literal "{title}" inside the content is also
	 * replaced. nav chooses the active tab.
	 */
	public String template(String title, String str, int nav) {
		String tpl;
		tpl = Util.read(new File(indexTpl));

		tpl =tpl.replace("{jquery}", "/f"+jquery).replace("{bootstrap.css}", "/f" + bootstrapcss).replace("{bootstrap.js}", "/f" + bootstrapjs);
		tpl = tpl.replace("{content}", str).replace("{title}", title);
		tpl = tpl.replace("{flowplayer.js}", "/f"+flowPlayerJs).replace("{flowplayer.css}",  "/f"+flowPlayerCss).replace("{flowplayer.swf}", "/f"+ flowPlayerSwf);
		tpl = tpl.replace("{navigation}", navigation(nav));
		return tpl;
	}

	/**
	 * One list item with the link on both the thumbnail and the heading; a null thumb leaves out
	 * the image column.
	 */
	public String media(String title, String thumb,  String detail, String link) {
		StringBuilder str = new StringBuilder();
		String poster = "";
		if (thumb != null) {
			poster = "    <div class=\"media-left\">\n"+
					"      <a href=\""+ link +"\">\n"+
					"        <img class=\"media-object\" style=\"width:64px;height:64px;background:#ECE8E8\" src=\""+ thumb  +"\" alt=\"...\">\n"+
					"      </a>\n" +
					"    </div>\n";
		}

		str.append("<li class=\"media\">\n").append(poster);
		str.append("    <div class=\"media-body\">\n");
		str.append("      <a href=\""+ link +"\">").append("<h4 class=\"media-heading\">").append(title).append("</h4></a>\n");
		str.append(detail);
		str.append("    </div>\n");
		str.append("  </li>\n");
		return str.toString();
	}

	/**
	 * 0 marks Favorites, 1 Playlist and 2 File Browser; any other value marks none.
	 */
	public String navigation(int active) {
		StringBuilder nav = new StringBuilder();
		nav.append("<ul class=\"nav nav-tabs\">\n");
		nav.append("  <li role=\"presentation\"" + (active == 0 ? "class=\"active\"": "") +"><a href=\"/fav\">Favorites</a></li>\n");
		nav.append("  <li role=\"presentation\""+ (active == 1 ? "class=\"active\"": "") +"><a href=\"/pl\">Playlist</a></li>\n");
		nav.append("  <li role=\"presentation\""+ (active == 2 ? "class=\"active\"": "") +"><a href=\"/f\">File Browser</a></li>\n");
		nav.append("</ul>");
		return nav.toString();
	}

	protected void log(String message) {
		Log.v(TAG, message);
	}

	/**
	 * The server's error callback only logs.
	 */
	@Override
	public void onCompleted(Exception ex) {
		log("error raise");
		if (ex != null) ex.printStackTrace();
	}

	/**
	 * Static, so entries outlive any single MediaServer within the process; this class only adds
	 * entries.
	 */
	private static HashMap<String, GDriveData> gDriveMedia = new HashMap<>();

	public static String getUri(AsyncHttpServerRequest request) {
		StringBuilder build = new StringBuilder();
		build.append("http://"+ request.getHeaders().get("host"));
		build.append(request.getPath());

		if (request.getQuery().size() > 0) {
			build.append("?");
			for (String key: request.getQuery().keySet()) {
				build.append(key +"="+ request.getQuery().getString(key) +"&");
			}
			build.setLength(build.length() - 1);
		}
		return build.toString();
	}

	public static String getGDriveUrl(Context ctx, GoogleDriveHelper.DriveMedia data) {
		String key;
		String port;

		// The key is the md5 of the location. Only the first token registered for a location is
		// kept, because later calls find the key already present.
		key = Util.md5(data.location);

		if (!gDriveMedia.containsKey(key)) {
			GDriveData tuple = new GDriveData(data.location, data.token);
			gDriveMedia.put(key, tuple);
		}

		port = PreferenceManager.getDefaultSharedPreferences(ctx).getString("server_port", "7777");

		return "http://localhost:" + port + "/gdrive/"+ key;
	}

	public static String getDownloadUrl(Context ctx, String dirpath) {
		String port = PreferenceManager.getDefaultSharedPreferences(ctx).getString("server_port", "7777");
		return getDownloadUrl(ctx, dirpath, "http://localhost:" + port);
	}

	public static String getDownloadUrl(Context ctx, String dirpath, String host) {
		return host + "/f" + dirpath + "/play.m3u8";
	}

	/**
	 * The order of checks matters: an http URL ending in ".torrent" goes to /ace, not back
	 * unchanged. Any unrecognised scheme falls through to the /p proxy.
	 */
	public static String getNetworkUrl(Context ctx, String xid, String link, String host) {
		if (link.startsWith("sop://")) {
			return host + "/sop/"+ link + "?xid="+ xid;
		} else if (link.startsWith("acestream://")) {
			return host + "/ace/PID="+ link.replace("acestream://", "") + "?xid="+ xid;
		} else if (link.toLowerCase().endsWith(".acelive") || link.toLowerCase().endsWith(".torrent")) {
			return host + "/ace/TORRENT="+ link + "?xid="+ xid;
		} else if (link.toLowerCase().startsWith("http")) {
			return link;
		} else if (link.startsWith("/")) {
			return host + "/f" + link + "?xid="+ xid;
		} else if (link.startsWith("file://")) {
			return host + "/f" + link.replace("file://", "") + "?xid="+ xid;
		} else {
			return host + "/p?url=" + Util.URLEncode(link) +"&xid="+ xid ;
		}
	}

	/**
	 * Same as above with a localhost host on the configured port.
	 */
	public static String getNetworkUrl(Context ctx, String xid, String link) {
		String port = PreferenceManager.getDefaultSharedPreferences(ctx).getString("server_port", "7777");
		return getNetworkUrl(ctx, xid, link, "http://localhost:" + port);
	}

	public static boolean isAcestream(String url) {
		// The scheme and suffix tests here ignore case.
		String lower = url.toLowerCase();
		return lower.startsWith("acestream://") || lower.endsWith(".acelive") || lower.endsWith(".torrent");
	}

	public static boolean isSopcast(String url) {
		return url.toLowerCase().startsWith("sop://");
	}

	/**
	 * Pairs a Drive file location with its access token so the /gdrive handler can fetch it.
	 */
	public static class GDriveData {
		private final String url;

		public String getUrl() {
			return url;
		}

		public String getToken() {
			return token;
		}

		private final String token;

		public GDriveData(String url, String token) {
			this.url = url;
			this.token = token;
		}
	}
}
