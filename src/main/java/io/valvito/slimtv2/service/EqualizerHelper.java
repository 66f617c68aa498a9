package io.valvito.slimtv2.service;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

/**
 * The audio effects of the playing session. They exist from run() on, until releaseEQObjects();
 * DownloadService.applyMediaPlayerEQ sets their values.
 */
public class EqualizerHelper {
    private Equalizer equalizer;
    private Virtualizer virtualizer;
    private BassBoost bassBoost;
    private PresetReverb reverb;

    /**
     * Nothing is created here: the effects need the session that run() gets.
     */
    public EqualizerHelper(DownloadService service) {
    }

    /**
     * Creates the effects on audioSessionId and turns them on, replacing those of an earlier
     * session.
     */
    public void run(int audioSessionId) {
        releaseEQObjects();

        equalizer = new Equalizer(0, audioSessionId);
        virtualizer = new Virtualizer(0, audioSessionId);
        bassBoost = new BassBoost(0, audioSessionId);
        reverb = new PresetReverb(0, audioSessionId);

        equalizer.setEnabled(true);
        virtualizer.setEnabled(true);
        bassBoost.setEnabled(true);
        reverb.setEnabled(true);
    }

    /**
     * Turns the effects off; does nothing before run().
     */
    public void stop() {
        if (equalizer != null) {
            equalizer.setEnabled(false);
            virtualizer.setEnabled(false);
            bassBoost.setEnabled(false);
            reverb.setEnabled(false);
        }
    }

    /**
     * Frees the effects; does nothing before run().
     */
    public void releaseEQObjects() {
        if (equalizer != null) {
            equalizer.release();
            virtualizer.release();
            bassBoost.release();
            reverb.release();
            equalizer = null;
            virtualizer = null;
            bassBoost = null;
            reverb = null;
        }
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public PresetReverb getReverb() {
        return reverb;
    }
}
