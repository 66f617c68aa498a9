/*
 * Turns hardware media-button presses into DownloadService player commands, but only while
 * DownloadService.RUNNING is true. Play/pause and headset-hook keys send the play action, and the
 * next and previous keys send their own actions, each as a separate startService call.
 */
package io.valvito.slimtv2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteMediaReceiver extends BroadcastReceiver {

    public RemoteMediaReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the service is not running, button broadcasts are ignored, so a key press does not
        // start DownloadService.
        if (DownloadService.RUNNING) {
            String intentAction = intent.getAction();

            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                // The key event is read from the standard EXTRA_KEY_EVENT extra of the
                // media-button intent.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                int keycode = event.getKeyCode();
                int action = event.getAction();

                // Acting only on ACTION_DOWN sends one intent per press rather than one each for
                // down and up. The headset hook and play/pause both map to INTENT_ACTION_PLAYER_PLAY.
                if ((keycode == KeyEvent.KEYCODE_HEADSETHOOK || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) && action == KeyEvent.ACTION_DOWN) {
                    Intent i = new Intent(context, DownloadService.class);
                    i.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_PLAY);
                    context.startService(i);
                }
                // Next and previous also act only on key down.
                if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT && action == KeyEvent.ACTION_DOWN) {
                    Intent i = new Intent(context, DownloadService.class);
                    i.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_NEXT);
                    context.startService(i);
                }
                if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && action == KeyEvent.ACTION_DOWN) {
                    Intent i = new Intent(context, DownloadService.class);
                    i.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_PREVIOUS);
                    context.startService(i);
                }
            }
        }
    }
}
