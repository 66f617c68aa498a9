package io.valvito.slimtv2.service;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen and media button client: a RemoteControlClient whose media buttons go to the
 * given pending intent. Register it with RemoteControlHelper.
 */
public class RemoteControlClientCompat {
    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * One of the RemoteControlClient.PLAYSTATE_ values.
     */
    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    /**
     * RemoteControlClient.FLAG_KEY_MEDIA_ values, or-ed.
     */
    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    RemoteControlClient getActualRemoteControlClient() {
        return client;
    }
}
