/*
 * Base Android service that tracks workers by string id, publishes per-id updates as app-local
 * broadcasts and maps ids to notification ids. Broadcasts use the runtime class name as their
 * action and carry KEY_ID, KEY_WHAT and an optional KEY_DATA, the layout the Messenger receiver
 * unpacks. When the service is destroyed, every worker in the map is told to stop. It cannot be
 * bound.
 */
package android.support.v4.lib12.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkerService extends Service {

    public interface IWorker{
        public void start();
        public void stop();
    }

    private static String TAG = "WorkerService";

    /**
     * An xid's position in this list is its notification id; entries are never removed, so ids
     * stay stable.
     */
    public ArrayList<String> xids = new ArrayList<String>();
    public HashMap<String, IWorker> workers;
    public NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        workers =  new HashMap<String, IWorker>();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void add(String xid, IWorker worker){

    }
    public void remove(String xid){
        if (workers.containsKey(xid)){
            workers.remove(xid);
        }
    }

    @Override
    public void onDestroy() {
        log("Stream service destroyed");
        for (IWorker w : workers.values()){
            w.stop();
        }
        super.onDestroy();
    }

    protected void log(String msg) {
        Log.v(TAG, msg);
    }

    public void broadcast(Bundle data){
        // getClass() returns the runtime subclass, so each subclass broadcasts on its own action;
        // setPackage keeps delivery inside this app.
        Intent i = new Intent(this.getClass().getCanonicalName());
        i.setPackage(getPackageName());
        i.putExtras(data);
        sendBroadcast(i);
    }

    public void broadcast(String xid, String info){

        Bundle bundle = new Bundle();
        bundle.putString(Messenger.KEY_ID, xid);
        bundle.putString(Messenger.KEY_DATA, info);
        // VALUE_INFO marks the message as info, which Messenger.isInfo checks for.
        bundle.putInt(Messenger.KEY_WHAT, Messenger.VALUE_INFO);
        broadcast(bundle);
    }

    public void broadcast(String xid, int state){
        broadcast(xid, state, null);
    }

    public void broadcast(String xid, int state, String data){
        Bundle bundle = new Bundle();
        bundle.putString(Messenger.KEY_ID, xid);
        bundle.putInt(Messenger.KEY_WHAT, state);
        if (data != null){
            bundle.putString(Messenger.KEY_DATA, data);
        }
        broadcast(bundle);
    }

    public void notify(String xid, Notification notification){

        // Example: the first xid seen gets id 0 and the next new one gets 1. Repeating an xid
        // reuses its id, so the new notification replaces the old one.
        int id = xids.indexOf(xid);
        if (id == -1){
            xids.add(xid);
            id = xids.indexOf(xid);
        }

        notificationManager.notify(id, notification);
    }

    public void notify(int id, Notification notification){
        notificationManager.notify(id, notification);
    }

    public void cancelNotify(String xid){
        int id = xids.indexOf(xid);
        // Cancelling keeps the xid in the list, so a later notify for it reuses the same id.
        if (id != -1){
            notificationManager.cancel(id);
        }
    }
}
