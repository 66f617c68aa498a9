/*
 * Registers the wrapped RemoteControlClient with AudioManager, so it receives media buttons and
 * lock-screen state.
 */
package io.valvito.slimtv2.service;

import android.media.AudioManager;

public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }
}
