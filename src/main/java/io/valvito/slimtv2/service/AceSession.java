package io.valvito.slimtv2.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.AceClient;
import android.support.v4.lib12.service.WorkerService;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import io.valvito.slimtv2.R;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session that asks the engine on 127.0.0.1:getPort() for getPid() and relays the playback URL the
 * engine answers to HTTP responses. Requests that arrive before the engine sends the URL are held in
 * responses and replayed once it is ready.
 */
public class AceSession implements WorkerService.IWorker, AceClient.IReceiver {

    public static final String TAG = "AceSession";

    protected String xid = UUID.randomUUID().toString();

    private boolean started;

    private final AtomicInteger requestNum = new AtomicInteger();

    private AceClient aceClient;

    private String streamUrl;

    private boolean finished;

    protected boolean ready;

    private NotificationCompat.Builder notifBuilder;

    ArrayList<AsyncHttpServerResponse> responses = new ArrayList<AsyncHttpServerResponse>();

    protected WorkerService getService() {
        return null;
    }

    /**
     * The media server URL of this session; the notification's View opens it.
     */
    protected String getUrl() {
        return null;
    }

    /**
     * "PID <id>" or "TORRENT <url>".
     */
    protected String getPid() {
        return null;
    }

    protected int getPort() {
        return 0;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @Override
    public void start() {
        if (!started) {
            started = true;
            log("Start");
            getService().add(xid, this);
            showNotification();
            aceClient = new AceClient(getService());
            aceClient.setPID(getPid());
            aceClient.setReceiver(this);
            aceClient.connect(getPort());
        }
    }

    @Override
    public void stop() {
        if (finished) {
            return;
        }
        log("Stop");
        finished = true;
        aceClient.finish();
        hideNotification();
        // A newer session may have taken this xid.
        if (getService().workers.get(xid) == this) {
            getService().remove(xid);
        }
        if (!ready) {
            for (AsyncHttpServerResponse response : responses) {
                response.code(500).end();
            }
        }
    }

    protected void showNotification() {
        notifBuilder = new NotificationCompat.Builder(getService());

        Intent stopIntent = new Intent(getService(), DownloadService.class);
        stopIntent.putExtra("action", DownloadService.INTENT_ACTION_STOP_ACE_SESSION);
        stopIntent.putExtra("xid", xid);

        PendingIntent pstop = PendingIntent.getService(getService(), Util.random(1, Integer.MAX_VALUE), stopIntent, 0);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
        viewIntent.setDataAndType(Uri.parse(getUrl()), "video/mp4");

        PendingIntent pview = PendingIntent.getActivity(getService(), Util.random(1, Integer.MAX_VALUE), viewIntent, 0);

        notifBuilder.setContentText("Acestream session");
        notifBuilder.setContentTitle(getPid());
        notifBuilder.setSmallIcon(R.drawable.download_small);
        notifBuilder.addAction(R.drawable.stop, "Stop", pstop);
        notifBuilder.addAction(R.drawable.play, "View", pview);
        notifBuilder.setDeleteIntent(pstop);
        notifBuilder.setContentIntent(pview);

        getService().notify(xid, notifBuilder.build());
    }

    protected void updateNotification(String info) {
        notifBuilder.setContentText(info);
        getService().notify(xid, notifBuilder.build());
    }

    protected void hideNotification() {
        getService().cancelNotify(xid);
    }

    @Override
    public void onStatus(AceClient.Status status) {
        if (finished) {
            return;
        }
        switch (status.getType()) {
            case AceClient.TYPE_READY:
                streamUrl = status.getUrl();
                ready = true;
                log("Ready: " + streamUrl);
                updateNotification("Running...");
                // The list is cleared afterwards so a later stop does not answer them a second time.
                for (AsyncHttpServerResponse response : responses) {
                    onRequest(response);
                }
                responses.clear();
                onReady();
                break;
            case AceClient.TYPE_ERROR:
                onError(status.getException());
                break;
            case AceClient.TYPE_PREBUFFERING:
                onInfo("Prebuffering: " + status.getProgress() + "% peers: " + status.getPeers());
                break;
            case AceClient.TYPE_BUFFERING:
                onInfo("Buffering: " + status.getProgress() + "% peers: " + status.getPeers());
                break;
            case AceClient.TYPE_PEERS:
                onInfo("peers: " + status.getPeers());
                break;
            default:
                onInfo(status.getMessage());
        }
    }

    protected void onInfo(String info) {
        if (!ready) {
            updateNotification(info);
        }
        getService().broadcast(xid, info);
    }

    public void onReady() {
        log("Ready");
    }

    public void onError(Exception ex) {
        log("Error: " + ex.getMessage());
        getService().broadcast(xid, "Error: " + ex.getMessage());
        stop();
    }

    protected void proxy(final AsyncHttpServerResponse serverResponse, final AsyncHttpResponse upstreamResponse) {
        // Counts live proxies. The session stops when the last one has ended and nothing new has
        // started.
        // Counted on the server thread and uncounted on the main thread, so the count is atomic.
        requestNum.incrementAndGet();
        com.koushikdutta.async.Util.pump(upstreamResponse, serverResponse, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                upstreamResponse.setEndCallback(new CompletedCallback.NullCompletedCallback());
                upstreamResponse.setDataCallback(new DataCallback.NullDataCallback());
                serverResponse.end();
                log("Proxy ended");
                Handler handler = new Handler(Looper.getMainLooper());
                // A player that reconnects within 10 seconds keeps the session.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int left = requestNum.decrementAndGet();

                        log("request num: " + left);

                        if (left == 0) {
                            stop();
                        }
                    }
                }, 10000);
            }
        });
    }

    /**
     * False when this session has ended or is for another pid than the request's; the caller then
     * starts a new session.
     */
    public boolean onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        log("Handle request: " + request.toString());
        String pid = request.getPath().replaceFirst("/ace/", "").replaceFirst("=", " ");
        if (finished || !pid.equals(getPid())) {
            return false;
        }
        if (!ready) {
            responses.add(response);
        } else {
            onRequest(response);
        }
        return true;
    }

    protected void onRequest(final AsyncHttpServerResponse response) {
        // Fetches the engine's playback URL and pipes it into the waiting response. If no upstream
        // response arrives, the caller gets a 500.
        AsyncHttpClient.getDefaultInstance().execute(streamUrl, new HttpConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final AsyncHttpResponse upstreamResponse) {
                if (upstreamResponse != null) {
                    proxy(response, upstreamResponse);
                } else {
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                    response.code(500).end();
                }
            }
        });
    }

    protected void log(String str) {
        Log.v(TAG, str);
    }
}
