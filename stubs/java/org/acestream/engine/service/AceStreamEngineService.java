package org.acestream.engine.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Stand-in for the Ace Stream engine app's service (org.acestream.engine/.service.AceStreamEngineService),
 * which no registry serves; written from its callers (Acestream, AceClient, AceSession) only. It is not in
 * the app's manifest: a test or start class hands its binder to the bind of the engine's intent.
 *
 * Messenger: register 1 (replyTo kept), unregister 2, start 3 (answered with ready 6, arg1 = API port).
 * API port, a text protocol on 127.0.0.1: HELLOBG gets HELLOTS, READY gets AUTH, START gets a few STATUS
 * lines and then START with a local playback URL, where every connection gets an MPEG-TS stream made by
 * Debian's ffmpeg from a test source. STOP ends that API connection's streams; SHUTDOWN, or the
 * connection closing, also ends it.
 */
public class AceStreamEngineService extends Service {
    private static final String TAG = "AceStreamEngineService";

    private final ArrayList<Messenger> clients = new ArrayList<Messenger>();
    private ServerSocket apiServer;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    clients.add(msg.replyTo);
                    break;
                case 2:
                    clients.remove(msg.replyTo);
                    break;
                case 3:
                    int port = startApi();
                    for (Messenger client : clients) {
                        try {
                            client.send(Message.obtain(null, 6, port, 0));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return true;
        }
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        close(apiServer);
        super.onDestroy();
    }

    /**
     * -1 when the API socket cannot be opened.
     */
    private synchronized int startApi() {
        if (apiServer == null) {
            try {
                apiServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            accept(apiServer, null);
        }
        return apiServer.getLocalPort();
    }

    /**
     * With processes, the server is a content server whose ffmpeg processes go in that list.
     */
    private void accept(final ServerSocket server, final ArrayList<Process> processes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (processes != null) {
                                    serveContent(socket, processes);
                                } else {
                                    serveApi(socket);
                                }
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    log("server closed");
                }
            }
        }).start();
    }

    /**
     * Each API connection has its own content server and ffmpeg processes.
     */
    private void serveApi(Socket socket) {
        ServerSocket content = null;
        ArrayList<Process> processes = new ArrayList<Process>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                log("< " + line);
                if (line.startsWith("HELLOBG")) {
                    out.print("HELLOTS version=3.0.6 key=" + Long.toHexString(System.nanoTime()) + "\r\n");
                } else if (line.startsWith("READY")) {
                    out.print("AUTH 1\r\n");
                } else if (line.startsWith("START")) {
                    if (content == null) {
                        content = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
                        accept(content, processes);
                    }
                    out.print("STATUS main:idle\r\n");
                    for (int progress = 0; progress <= 100; progress += 50) {
                        out.print("STATUS main:prebuf;" + progress + ";2;0;0;120;0;10;3;0;0;0;0\r\n");
                        out.flush();
                        Thread.sleep(200);
                    }
                    out.print("STATUS main:dl;0;0;120;0;10;3;0;1024;0;512\r\n");
                    out.print("START http://127.0.0.1:" + content.getLocalPort() + "/content stream=1\r\n");
                } else if (line.startsWith("STOP")) {
                    content = stopContent(content, processes);
                } else if (line.startsWith("SHUTDOWN")) {
                    break;
                }
                out.flush();
            }
        } catch (IOException e) {
            log("api connection: " + e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            stopContent(content, processes);
            close(socket);
        }
    }

    private ServerSocket stopContent(ServerSocket content, ArrayList<Process> processes) {
        close(content);
        synchronized (processes) {
            for (Process process : processes) {
                process.destroy();
            }
            processes.clear();
        }
        return null;
    }

    /**
     * Reads the request head, answers 200 and pipes ffmpeg's MPEG-TS output until the client goes
     * or STOP kills ffmpeg.
     */
    private void serveContent(Socket socket, ArrayList<Process> processes) {
        Process process = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                log("content < " + line);
            }
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            out.flush();

            process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re",
                    "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                    "-f", "lavfi", "-i", "sine",
                    "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac",
                    "-f", "mpegts", "pipe:1")
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            synchronized (processes) {
                processes.add(process);
            }
            InputStream stream = process.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            log("content connection: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
                synchronized (processes) {
                    processes.remove(process);
                }
            }
            close(socket);
        }
    }

    private void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void log(String data) {
        Log.v(TAG, data);
    }
}
