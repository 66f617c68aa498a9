/*
 * Plain mutable holder: every flag starts false and every volume 0, and each value changes only
 * through its setter, with no range checks, clamping or locking. Any link between the values, such
 * as stepping the current volume toward the target by an increment, is kept by the caller.
 */
package android.support.v4.lib12.helper;

/**
 * Holds the audio focus state and the volume ramp values DownloadService steps through when it
 * ducks and restores the music stream.
 */
public class AudioManagerHelper {
    private boolean hasAudioFocus;
    private boolean audioDucked;
    /**
     * Volumes and increments are stored exactly as given, in whatever units the caller uses; a
     * negative or oversized value is not rejected.
     */
    private int targetVolume;
    private int stepDownIncrement;
    private int stepUpIncrement;
    private int currentVolume;
    private int originalVolume;

    public void setHasAudioFocus(boolean hasAudioFocus) {
        this.hasAudioFocus = hasAudioFocus;
    }

    public boolean isAudioDucked() {
        return audioDucked;
    }

    public void setAudioDucked(boolean audioDucked) {
        this.audioDucked = audioDucked;
    }

    public int getTargetVolume() {
        return targetVolume;
    }

    public void setTargetVolume(int targetVolume) {
        this.targetVolume = targetVolume;
    }

    public int getStepDownIncrement() {
        return stepDownIncrement;
    }

    public void setStepDownIncrement(int stepDownIncrement) {
        this.stepDownIncrement = stepDownIncrement;
    }

    public int getStepUpIncrement() {
        return stepUpIncrement;
    }

    public void setStepUpIncrement(int stepUpIncrement) {
        this.stepUpIncrement = stepUpIncrement;
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    public void setCurrentVolume(int currentVolume) {
        this.currentVolume = currentVolume;
    }

    public int getOriginalVolume() {
        return originalVolume;
    }

    public void setOriginalVolume(int originalVolume) {
        this.originalVolume = originalVolume;
    }
}
