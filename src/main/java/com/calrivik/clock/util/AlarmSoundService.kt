/*
 * Foreground service that rings an alarm. onStartCommand posts the alarm notification, enters the
 * foreground and, while no player is set, launches ring on a main-thread scope. ring reads the
 * stored defaults, starts a looping MediaPlayer on the alarm stream, vibrates unless turned off,
 * then raises the volume in one-second steps. Ringing lasts until the service is destroyed, when
 * onDestroy cancels the ramp, releases the player and stops vibration.
 */
package com.calrivik.clock.util

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.calrivik.clock.R
import com.calrivik.library.util.DataStoreUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Rings in the foreground: plays the alarm sound, looping, from its start until it is stopped, with
 * the ringtone, vibration and gradual volume chosen on the Alarm settings page.
 */
class AlarmSoundService : Service() {
    /**
     * Set by ring once playback starts; while it is non-null, later start commands skip ring, and
     * onDestroy releases it.
     */
    var player: MediaPlayer? = null
    /**
     * With SupervisorJob a failing child does not cancel the scope; work runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannels(this)
        val notification = NotificationCompat.Builder(this, "ALARM_CHANNEL_ID")
            .setSmallIcon(R.drawable.baseline_access_alarm_24)
            .setContentTitle(getString(R.string.label_alarm))
            .setContentText(getString(R.string.alarm_notification_wake_up))
            .build()
        // Enters the foreground with notification id 1 before any sound starts.
        startForeground(1, notification)
        if (player == null) scope.launch { ring() }
        // The system does not restart the service if its process is killed.
        return START_NOT_STICKY
    }

    private suspend fun ring() {
        val ds = DataStoreUtils(this)
        val ringtone = ds.get(stringPreferencesKey("alarm_default_ringtone")).first()?.toUri()
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Plays on the alarm usage stream and loops; prepare() blocks until the source is ready.
        val player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            setDataSource(this@AlarmSoundService, ringtone)
            isLooping = true
            prepare()
            start()
        }
        this.player = player
        // Only an explicit false turns vibration off; unset counts as on, matching the settings
        // page default.
        if (ds.get(booleanPreferencesKey("alarm_default_vibrate")).first() != false) {
            // Timings 0, 800, 800 with repeat index 0: no delay, 800 ms on, 800 ms off, repeated
            // until cancelled.
            getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
        }
        // Gradual volume: from silent to full over the chosen number of seconds
        val gradual = ds.get(longPreferencesKey("alarm_default_gradual")).first() ?: 0
        // With gradual 10 the volume is 0, 0.1, … 0.9 for a second each, then full; 0 skips
        // straight to full.
        for (second in 0 until gradual) {
            player.setVolume(second.toFloat() / gradual, second.toFloat() / gradual)
            delay(1000)
        }
        player.setVolume(1f, 1f)
    }

    override fun onDestroy() {
        // Cancelling first stops the volume ramp before the player is released.
        scope.cancel()
        player?.release()
        getSystemService(Vibrator::class.java).cancel()
        super.onDestroy()
    }
}
