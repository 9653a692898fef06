/*
 * Shows the ringing-alarm screen over the lock screen for the alarm whose id arrives in the
 * ALARM_ID extra. Before composing, onCreate opens the SQLCipher-encrypted Room database through
 * the process-wide databases map, first moving the database file and secure_prefs into device
 * protected storage. Dismiss stops AlarmSoundService, cancels the alarm's notification and
 * finishes. Snooze stops the sound and schedules AlarmReceiver again snoozeMinutes from now.
 */
package com.calrivik.clock.ui

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.room.Room
import androidx.room.migration.Migration

import com.calrivik.clock.data.ClockDatabase
import com.calrivik.clock.util.AlarmReceiver
import com.calrivik.clock.util.AlarmSoundService
import com.calrivik.library.room.encryptExistingDatabase
import com.calrivik.library.room.loadSqlCipher
import com.calrivik.library.ui.DynamicTheme
import com.calrivik.library.util.DatabaseHelper
import com.calrivik.library.util.databases

import java.lang.reflect.Field

import kotlin.text.Charsets
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

class AlarmActivity : ComponentActivity() {
    /**
     * Defaults to -1 when the extra is missing. Converted to Int, it also serves as the
     * notification id and the PendingIntent request code.
     */
    var alarmId: Long = -1L
    /**
     * Minutes added to the current time on snooze; the default of 5 schedules the next ring
     * 300,000 ms after the tap.
     */
    var snoozeMinutes: Int = 5

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity can appear above the lock screen and turn the
        // display on.
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        super.onCreate(savedInstanceState)

        alarmId = intent.getLongExtra("ALARM_ID", -1L)

        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // With a null callback, the outcome of the dismiss request is not observed.
        keyguardManager.requestDismissKeyguard(this, null)

        // Open the shared encrypted database, migrating it into device protected storage first
        loadSqlCipher()
        // Migrations are read from ClockDatabase's Companion via reflection; if that field is
        // missing, the list is empty and Room gets no migrations.
        val companionField: Field? = try {
            ClockDatabase::class.java.getDeclaredField("Companion").apply { isAccessible = true }
        } catch (e: NoSuchFieldException) {
            null
        }
        val companion = companionField?.get(null) as? ClockDatabase.Companion
        val migrations: Collection<Migration> = companion?.migrations ?: emptyList()

        // Device protected storage is readable before the user first unlocks after boot. The
        // database is moved there only when it is absent there and present in normal storage, so
        // an existing copy is not overwritten.
        val context = createDeviceProtectedStorageContext()
        if (!context.getDatabasePath("passwords-db").exists() && getDatabasePath("passwords-db").exists()) {
            context.moveDatabaseFrom(this, "passwords-db")
        }
        // Preferences are moved only when the device protected copy is empty and the normal copy
        // has entries.
        if (context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).all.isEmpty()) {
            val all = getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).all
            if (all.isNotEmpty()) {
                context.moveSharedPreferencesFrom(this, "secure_prefs")
            }
        }

        // Locking the shared map lets concurrent callers reuse one ClockDatabase; only the first
        // caller builds it and stores it under its class.
        val database = synchronized(databases) {
            val existing = databases[ClockDatabase::class]
            if (existing != null) {
                existing as ClockDatabase
            } else {
                val helper = DatabaseHelper(context)
                // With no key yet, a key is generated and a new passphrase is stored encrypted;
                // otherwise, the stored passphrase is decrypted.
                val passphrase = if (!helper.isKeyGenerated()) {
                    DatabaseHelper.generateKey()
                    helper.createAndStorePassphrase(DatabaseHelper.getCipherForEncryption())
                } else {
                    helper.decryptPassphrase(helper.getCipherForDecryption())
                }
                encryptExistingDatabase(context, passphrase)
                val builder = Room.databaseBuilder(context, ClockDatabase::class.java, "passwords-db")
                builder.addMigrations(*migrations.toTypedArray())
                builder.openHelperFactory(SupportOpenHelperFactory(passphrase.toByteArray(Charsets.UTF_8)))
                val built = builder.build()
                databases[ClockDatabase::class] = built
                built
            }
        }

        setContent {
            DynamicTheme {
                Surface {
                    AlarmRingingScreen(
                        onDismiss = {
                            stopService(Intent(this, AlarmSoundService::class.java))
                            getSystemService(NotificationManager::class.java).cancel(alarmId.toInt())
                            finish()
                        },
                        onSnooze = {
                            stopService(Intent(this, AlarmSoundService::class.java))
                            val nextTrigger = (Clock.System.now() + snoozeMinutes.minutes).toEpochMilliseconds()
                            val intent = Intent(this, AlarmReceiver::class.java).apply {
                                putExtra("ALARM_ID", alarmId)
                                putExtra("IS_SNOOZE", true)
                            }
                            val pi = PendingIntent.getBroadcast(
                                this,
                                alarmId.toInt(),
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            getSystemService(AlarmManager::class.java).setAlarmClock(
                                AlarmManager.AlarmClockInfo(nextTrigger, pi),
                                pi
                            )
                            finish()
                        }
                    )
                }
            }
        }
    }
}
