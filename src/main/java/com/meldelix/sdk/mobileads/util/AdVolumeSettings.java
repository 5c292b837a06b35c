/*
 * Saves the music stream volume the first time setDesiredVolume runs and scales every later
 * request from that saved level. restoreVolume writes it back and clears the saved state.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the music stream to the ad's share of the game's volume while an ad plays, and restores
 * the game's volume afterwards.
 */
public class AdVolumeSettings {
    private final AudioManager mAudioManager;
    // The game's volume while an ad has changed it; -1 when nothing is to be restored.
    private int mSavedVolume = -1;

    public AdVolumeSettings(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @param share the ad's share of the game's volume, from 0 (silent) to 1 (unchanged).
     */
    public void setDesiredVolume(float share) {
        if (mSavedVolume < 0) {
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Scaling the saved volume, not the current one, keeps shares from compounding: saved 12
        // with share 0.5 gives 6, then share 0.25 gives 3 rather than round(6 × 0.25) = 2. Flags 0
        // show no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(mSavedVolume * share), 0);
    }

    /**
     * Does nothing unless setDesiredVolume changed the volume since the last restore.
     */
    public void restoreVolume() {
        if (mSavedVolume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
            mSavedVolume = -1;
        }
    }
}
