/*
 * connect() starts one thread that owns the socket: it sends the greeting, then feeds each line to
 * onLine(), which answers handshake lines itself and turns the rest into Status objects through
 * parse(). bind() reaches connect() only from the Acestream callback, once the engine port is
 * known. setPID() and setReceiver() must come first, since the AUTH reply reads pid and every
 * report goes to the receiver. finish() sets stop so the closing socket's error is not reported,
 * then sends STOP and SHUTDOWN from another thread.
 */
package android.support.v4.lib12.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Talks to the engine's text API: HELLOBG / HELLOTS, READY / AUTH, START with the pid, then STATUS
 * lines until the engine answers START with the playback URL. Every step reaches the receiver as a
 * Status, on the reading thread. bind() first binds the engine service through Acestream for the
 * API port; connect(port) skips that.
 */
public class AceClient {
    private static final String TAG = "AceClient";

    /**
     * TYPE_MESSAGE carries this class's and Acestream's progress text; all the other codes come
     * from parse() or sendError().
     */
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_PREBUFFERING = 3;
    public static final int TYPE_PEERS = 4;
    public static final int TYPE_BUFFERING = 5;
    public static final int TYPE_READY = 7;
    public static final int TYPE_ERROR = 10;
    public static final int TYPE_ENGINE_MESSAGE = 11;

    private final Context context;
    private Acestream acestream;
    private String pid;
    private IReceiver receiver;
    private Socket socket;
    private PrintWriter writer;
    private boolean stop;

    public AceClient(Context ctx) {
        context = ctx;
    }

    /**
     * "acestream://<id>" is kept as "PID <id>"; "PID <id>" and "TORRENT <url>" are kept as they are.
     */
    public void setPID(String pid) {
        this.pid = pid.startsWith("acestream://") ? "PID " + pid.substring("acestream://".length()) : pid;
    }

    public void setReceiver(IReceiver receiver) {
        this.receiver = receiver;
    }

    public void bind() {
        acestream = new Acestream(context) {
            @Override
            protected void setStatus(String s) {
                sendStatus(new Status(TYPE_MESSAGE, s));
            }
        };
        acestream.bind(new Acestream.ICallback() {
            @Override
            public void onResult(Exception error) {
                // A bind failure is reported as TYPE_ERROR and no connection is tried.
                if (error != null) {
                    sendError(error);
                } else {
                    connect(acestream.getEnginePort());
                }
            }
        });
    }

    public void connect(final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendStatus(new Status(TYPE_MESSAGE, "Connecting engine.."));
                    socket = new Socket("127.0.0.1", port);
                    writer = new PrintWriter(socket.getOutputStream(), true);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    send("HELLOBG version=3");
                    String line;
                    // stop is checked before each read, and readLine() returns null once the
                    // engine closes its end.
                    while (!stop && (line = reader.readLine()) != null) {
                        log(line);
                        onLine(line);
                    }
                    // A closed stream counts as an error only when finish() did not ask for it.
                    if (!stop) {
                        sendError(new Exception("Engine connection closed"));
                    }
                } catch (IOException e) {
                    if (!stop) {
                        sendError(e);
                    }
                } finally {
                    close();
                }
            }
        }).start();
    }

    protected void onLine(String line) {
        if (line.startsWith("HELLOTS")) {
            send("READY");
        } else if (line.startsWith("AUTH")) {
            // With pid "PID abc" this sends "START PID abc 0"; with "TORRENT <url>" it sends
            // "START TORRENT <url> 0 0 0 0".
            sendStatus(new Status(TYPE_MESSAGE, "Starting.."));
            // TORRENT takes file indexes, developer id, affiliate id and zone id after the url; PID file indexes.
            send("START " + pid + (pid.startsWith("TORRENT ") ? " 0 0 0 0" : " 0"));
        } else {
            Status status = parse(line);
            if (status != null) {
                sendStatus(status);
            }
        }
    }

    /**
     * START and STATUS lines become a Status; other lines give null. prebuf and buf carry
     * progress;time;total;immediate;speed down;http speed down;speed up;peers;..., dl carries
     * total;immediate;speed down;http speed down;speed up;peers;...; err carries code;message.
     */
    public static Status parse(String line) {
        if (line.startsWith("START ")) {
            return new Status(TYPE_READY, null).url(line.split(" ")[1]);
        }
        if (!line.startsWith("STATUS main:")) {
            return null;
        }
        // Anything after "|" (the engine's ad part) is not used.
        String[] f = line.substring("STATUS main:".length()).split("\\|")[0].split(";");
        // For "STATUS main:prebuf;45;10;0;0;120;0;5;8;0|x" the part before "|" splits into ten
        // fields, so progress is f[1] = 45 and peers is f[8] = 8; a prebuf or buf line with fewer
        // than nine fields falls through to TYPE_ENGINE_MESSAGE.
        if (f[0].equals("prebuf") && f.length > 8) {
            return new Status(TYPE_PREBUFFERING, null).progress(f[1]).peers(f[8]);
        } else if (f[0].equals("buf") && f.length > 8) {
            return new Status(TYPE_BUFFERING, null).progress(f[1]).peers(f[8]);
        } else if (f[0].equals("dl") && f.length > 6) {
            // For dl, progress takes f[1], the total field, and peers takes f[6]; the line needs
            // at least seven fields.
            return new Status(TYPE_PEERS, null).progress(f[1]).peers(f[6]);
        } else if (f[0].equals("err")) {
            // "err;5;No peers" gives the message "No peers", while "err;5" gives "Engine error".
            String message = f.length > 2 ? f[2] : "Engine error";
            Status status = new Status(TYPE_ERROR, message);
            status.exception = new Exception(message);
            return status;
        }
        // Any other state, such as "STATUS main:idle", comes back with the state word as its
        // message.
        return new Status(TYPE_ENGINE_MESSAGE, f[0]);
    }

    public void finish() {
        log("finish");
        // Set before anything closes, so the reading thread treats the end of the stream as
        // expected.
        stop = true;
        if (acestream != null) {
            acestream.unbind();
        }
        // Off the caller's thread: the caller may be the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both commands are dropped when no connection was ever made, since send() needs a
                // writer.
                send("STOP");
                send("SHUTDOWN");
                close();
            }
        }).start();
    }

    protected void send(String command) {
        if (writer != null) {
            log("> " + command);
            // Each command ends in CRLF, written explicitly instead of with println(), whose line
            // separator depends on the platform.
            writer.print(command + "\r\n");
            writer.flush();
        }
    }

    private void close() {
        // Both the reading thread and finish() call this; closing an already closed socket has no
        // effect.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void sendError(Exception ex) {
        Status status = new Status(TYPE_ERROR, ex.getMessage());
        status.exception = ex;
        sendStatus(status);
    }

    protected void sendStatus(Status status) {
        // With no receiver set, the status is dropped.
        if (receiver != null) {
            receiver.onStatus(status);
        }
    }

    protected void log(String data) {
        Log.v(TAG, data);
    }

    public interface IReceiver {
        public void onStatus(Status status);
    }

    /**
     * progress and peers stay 0 and url stays null unless parse() sets them; exception is set only
     * for TYPE_ERROR.
     */
    public static class Status {
        private final int type;
        private final String message;
        private String url;
        private int peers;
        private int progress;
        private Exception exception;

        Status(int type, String message) {
            this.type = type;
            this.message = message;
        }

        private Status url(String url) {
            this.url = url;
            return this;
        }

        private Status progress(String value) {
            progress = Integer.parseInt(value);
            return this;
        }

        private Status peers(String value) {
            peers = Integer.parseInt(value);
            return this;
        }

        public int getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }

        public int getPeers() {
            return peers;
        }

        public int getProgress() {
            return progress;
        }

        public Exception getException() {
            return exception;
        }
    }
}
