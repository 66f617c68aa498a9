/*
 * Connects to the external AceStream engine service and passes each result to one callback:
 * whether the engine is ready, and on which port. bind() binds by explicit package and class name.
 * Once connected, the service is sent a register message carrying this side's reply Messenger,
 * followed by a start request. The engine answers with ready (port in arg1, or -1 on failure) or
 * stopped, and each answer goes to the callback set by the latest bind(). unbind() sends an
 * unregister message before dropping the binding.
 */
package android.support.v4.lib12.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.lib12.activity.AcestreamDownloadActivity;
import android.util.Log;

public class Acestream {
    /**
     * Message codes shared with the engine service; only register, unregister and start are sent
     * from here, and only ready and stopped are handled in replies.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START = 3;
    public static final int MSG_ENGINE_UNPACKING = 4;
    public static final int MSG_ENGINE_STARTING = 5;
    public static final int MSG_ENGINE_READY = 6;
    public static final int MSG_ENGINE_STOPPED = 7;
    public static final int MSG_ENGINE_WAIT_CONNECTION = 8;

    private static final String TAG = "Acestream";
    private final Context context;

    private Messenger service;
    private Messenger messenger;
    private boolean bound;
    /**
     * Port from the latest successful ready reply; stays 0 until one arrives.
     */
    private int enginePort;
    /**
     * Replaced on every bind(), so replies go to the most recent caller.
     */
    private ICallback connectionCallback;

    public Acestream(Context ctx){
        context = ctx;
    }

    public void bind(ICallback cb){
        log("Bind service");
        connectionCallback = cb;
        setStatus("Connecting service..");
        // When already bound, success is reported at once without waiting for another ready reply.
        if (!bound){
            Intent intent = new Intent();
            intent.setClassName("org.acestream.engine", "org.acestream.engine.service.AceStreamEngineService");
            try{
                // A false result or a thrown exception both leave bound false, which leads to the
                // install prompt below.
                bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            if (!bound){
                log("Bind service: failed");
                Intent i = new Intent(context, AcestreamDownloadActivity.class);
                i.putExtra("info", "Acestream Engine App is not installed in this device. Acestream Engine is needed for playing acestream, acelive or torrent link.");
                // Needed because context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

                if (connectionCallback != null){
                    connectionCallback.onResult(new Exception("Bind service failed"));
                }
            }
        }
        else{
            connectionCallback.onResult(null);
        }
    }

    public void unbind() {
        log("Unbind service");
        // The unregister message is sent while the binding is still held, before unbindService
        // releases it.
        if (bound){
            if (service != null){
                log("Unregister client");
                Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                msg.replyTo = messenger;
                try{
                    service.send(msg);
                }
                catch (RemoteException e){
                    e.printStackTrace();
                }
            }

            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            log("service disconnected");
            // The lost binding is dropped, so a later bind() binds this connection anew.
            unbind();
            bound = false;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            log("service connected");

            // Replies are handled on a Handler created in onServiceConnected, which Android calls
            // on the main thread, so callbacks run there.
            messenger = new Messenger(new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    switch (msg.what){
                        case MSG_ENGINE_READY:
                            log("engine ready");
                            // arg1 carries the engine port, and -1 signals that the engine failed
                            // to start. Example: arg1 6878 sets enginePort to 6878 and the
                            // callback gets null.
                            if (msg.arg1 != -1){
                                enginePort = msg.arg1;
                                log("engine port: " + enginePort);
                                if (connectionCallback != null){
                                    connectionCallback.onResult(null);
                                }
                            }
                            else{
                                log("engine port: " + msg.arg1 + " (start failed)");
                                // Clearing bound makes the next bind() bind again instead of
                                // reporting success at once.
                                bound = false;
                                if (connectionCallback != null) {
                                    connectionCallback.onResult(new Exception("AceStream Engine cannot be started"));
                                }
                            }
                            break;
                        case MSG_ENGINE_STOPPED:
                            log("engine stopped");
                            // Unbinding clears bound, so a later bind() binds anew.
                            unbind();
                            if (connectionCallback != null){
                                connectionCallback.onResult(new Exception("Acestream Engine stopped"));
                            }
                            break;
                    }
                    // Other message codes are consumed without any action.
                    return true;
                }
            }));

            // Registration is sent first, so the reply Messenger is known to the engine before
            // start is requested.
            service = new Messenger(binder);
            try{
                log("msg register client");
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = messenger;
                service.send(msg);

                log("msg start");
                msg = Message.obtain(null, MSG_START);
                service.send(msg);
            }
            catch (RemoteException e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Empty hook for subclasses; status text passed from bind() is dropped unless this is
     * overridden.
     */
    protected void setStatus(String s){

    }

    protected void log(String data){
        Log.v(TAG, data);
    }

    public int getEnginePort() {
        return enginePort;
    }

    /**
     * Receives null on success, or an Exception for a bind failure, a start failure or an engine
     * stop; it can be called more than once after a single bind().
     */
    public interface ICallback{
        public void onResult(Exception error);
    }
}
