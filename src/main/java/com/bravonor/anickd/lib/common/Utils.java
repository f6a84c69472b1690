/*
 * Static helpers for sound and the soft keyboard. Three of them start playback of an alarm-stream
 * tone, a raw resource or the default sound of a ringtone type and return without waiting for it
 * to end. The fourth hides the soft keyboard from a view's window.
 */
package com.bravonor.anickd.lib.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    /**
     * Plays a ToneGenerator tone (e.g. 97, TONE_CDMA_ABBR_ALERT) for duration ms; volume is capped at
     * ToneGenerator.MAX_VOLUME.
     */
    public static void playTones(int tone, int volume, int duration) {
        // The tone plays on the alarm stream, so its loudness also follows the device's alarm
        // volume setting.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM,
                Math.min(volume, ToneGenerator.MAX_VOLUME));
        toneGenerator.startTone(tone, duration);
    }

    /**
     * Plays a raw sound resource once (e.g. R.raw.ship_siren).
     */
    public static void playMedia(Context context, int resId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
        // MediaPlayer.create returns null when the resource cannot be opened, and then nothing is
        // played.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released once playback ends, so no caller has to hold a
                    // reference to it.
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }

    /**
     * Plays the default sound of a RingtoneManager type (2 = TYPE_NOTIFICATION).
     */
    public static void playNotification(Context context, int type) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(type));
        // getRingtone can return null when no sound is available for that type, and then this
        // method does nothing.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view is used only for its window token, so any view attached to the window that
        // holds the focus will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
