/*
 * Runs a SopClient on randomly chosen local ports and proxies each incoming HTTP request to the
 * stream that client serves at getViewURL(). Requests that arrive before the client reports
 * "start" wait in responses; onReady replays them, and if stop comes first they get 500. start
 * registers the session with the service under xid and posts a notification whose Stop and View
 * actions carry that xid and the stream URL. Status callbacks from the client drive readiness,
 * errors and shutdown. Each live proxy is counted, and the session stops ten seconds after the
 * last one ends if no new one has started by then.
 */
package io.valvito.slimtv2.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.SopClient;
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

public class SopSession implements WorkerService.IWorker, SopClient.IListener {

    public static final String TAG = "SopSession";

    /**
     * Random per-instance key: the session is added to and removed from the service under it, and
     * it identifies the notification, the broadcasts and the stop intent.
     */
    protected String xid = UUID.randomUUID().toString();

    /**
     * start does its setup only while this is false.
     */
    private boolean started;

    private final AtomicInteger requestNum = new AtomicInteger();

    private SopClient sopClient;

    private int serverPort;

    /**
     * Port on getHostname() where the SopClient serves the stream; getViewURL() and onStatus()
     * build the stream URL from it.
     */
    private int clientPort;

    private boolean finished;

    /**
     * Set by onReady(); until then onRequest() queues responses, and stop() answers the queue with
     * 500 only while this is still false.
     */
    protected boolean ready;

    private NotificationCompat.Builder notifBuilder;

    /**
     * Responses waiting for the client to become ready, kept in arrival order.
     */
    ArrayList<AsyncHttpServerResponse> responses = new ArrayList<AsyncHttpServerResponse>();

    public WorkerService getService(){
        return null;
    }

    protected String getUrl(){
        return null;
    }

    protected String getHostname(){
        return "localhost";
    }

    protected String getViewURL(){
        return "http://" + getHostname() + ":" + clientPort + "/tv.MPEG";
    }

    @Override
    public void start() {
        // start calls methods on getService()'s result directly, so it must return a non-null
        // service.
        if (!started) {
            log("Start");
            getService().add(xid, this);
            showNotification();
            // Both ports are fixed before the SopClient receives them, and the notification's View
            // intent is built from clientPort.
            serverPort = Util.random(4000, 10000);
            clientPort = Util.random(10000, 40000);
            sopClient = new SopClient();
            sopClient.setListener(this);
            sopClient.setContext(getService());
            sopClient.setClientPort(clientPort);
            sopClient.setServerPort(serverPort);
            sopClient.setUrl(getUrl());
            sopClient.start();
        }
    }

    @Override
    public void stop() {
        log("Stop");
        finished = true;
        sopClient.finish();
        hideNotification();
        getService().remove(xid);
        // Once ready, onReady() has already replayed and cleared the queue, so only never-served
        // waiting requests get a 500 here.
        if (!ready) {
            for (AsyncHttpServerResponse response : responses) {
                response.code(500).end();
            }
        }
    }

    protected void showNotification() {
        notifBuilder = new NotificationCompat.Builder(getService());

        Intent stopIntent = new Intent(getService(), DownloadService.class);
        stopIntent.putExtra("action", DownloadService.INTENT_ACTION_STOP_SOP_SESSION);
        stopIntent.putExtra("xid", xid);

        // A random request code keeps this PendingIntent from matching another session's, since
        // intents that differ only in extras would otherwise return the earlier one with its old
        // xid.
        PendingIntent pstop = PendingIntent.getService(getService(), Util.random(1, Integer.MAX_VALUE), stopIntent, 0);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getViewURL()));
        viewIntent.setDataAndType(Uri.parse(getViewURL()), "video/mp4");

        PendingIntent pview = PendingIntent.getActivity(getService(), Util.random(1, Integer.MAX_VALUE), viewIntent, 0);

        notifBuilder.setContentText("Sopcast session");
        notifBuilder.setContentTitle(getUrl());
        notifBuilder.setSmallIcon(R.drawable.download_small);
        notifBuilder.addAction(R.drawable.stop, "Stop", pstop);
        notifBuilder.addAction(R.drawable.play, "View", pview);
        // Swiping the notification away fires the same stop request as the Stop action.
        notifBuilder.setDeleteIntent(pstop);
        notifBuilder.setContentIntent(pview);

        getService().notify(xid, notifBuilder.build());
    }

    /**
     * A null argument keeps the previous title or text; needs showNotification() to have set
     * notifBuilder first.
     */
    protected void updateNotification(String title, String info) {

        if (title != null) {
            notifBuilder.setContentTitle(title);
        }
        if (info != null) {
            notifBuilder.setContentText(info);
        }

        getService().notify(xid, notifBuilder.build());

    }

    protected void hideNotification() {
        getService().cancelNotify(xid);
    }

    @Override
    public void onStatus(String status) {
        // The client's status strings map as follows: "start" means the stream is up, "offline" is
        // an error, "Connection closed" stops the session, and anything else is broadcast under
        // xid.
        if (status.equals("start")) {
            onReady("http://" + getHostname() + ":" + clientPort + "/tv.MPEG");
            updateNotification(null, "Running...");
        } else if (status.equals("offline")) {
            onError("Channel is offline");
        } else if(status.equals("Connection closed")) {
            onStop();
        }else {
            getService().broadcast(xid, status);
        }
    }

    protected void onStop() {
        stop();
    }

    protected void onError(String e) {
        log("Error: " + e);
        stop();
    }

    protected void onReady(String uri) {
        ready = true;
        log("Ready");
        // Replays the waiting responses in arrival order, then empties the queue so stop() does
        // not answer them again.
        for (AsyncHttpServerResponse response : responses) {
            onRequest(response);
        }
        responses.clear();
    }

    protected void proxy(final AsyncHttpServerResponse serverResponse, final AsyncHttpResponse upstreamResponse) {
        // Counts live proxies. The session stops when the last one has ended and nothing new has
        // started.
        // Counted on the server thread and uncounted on the main thread, so the count is atomic.
        requestNum.incrementAndGet();
        com.koushikdutta.async.Util.pump(upstreamResponse, serverResponse, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // Null callbacks detach the upstream so later data or end events no longer reach
                // the server response that is being ended.
                upstreamResponse.setEndCallback(new CompletedCallback.NullCompletedCallback());
                upstreamResponse.setDataCallback(new DataCallback.NullDataCallback());
                serverResponse.end();
                log("Proxy ended");
                // The decrement is delayed 10 s on the main looper, so a client that reconnects
                // quickly counts up first. For example, a proxy ends at t=0 with count 1, a new
                // request at t=5 s makes it 2, and at t=10 s it drops to 1, so there is no stop.
                Handler handler = new Handler(Looper.getMainLooper());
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
     * Always returns true; before readiness the response is only queued and is answered later by
     * onReady() or stop().
     */
    public boolean onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        log("Handle request: " + request.toString());
        if (!ready) {
            responses.add(response);
        } else {
            onRequest(response);
        }
        return true;
    }


    protected void onRequest(final AsyncHttpServerResponse response) {

        String url = getViewURL();

        // Each client request opens its own upstream connection to the SopClient's stream URL.
        AsyncHttpClient.getDefaultInstance().execute(url, new HttpConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final AsyncHttpResponse upstreamResponse) {
                if (upstreamResponse != null) {
                    log("response 2:" + upstreamResponse.toString());
                    proxy(response, upstreamResponse);
                } else {
                    if (ex != null) {
                        ex.printStackTrace();
                    }
                    // No upstream response, so the waiting client gets a 500 instead of hanging.
                    response.code(500).end();
                }
            }
        });
    }

    protected void log(String str){
        Log.v(TAG, str);
    }
}
