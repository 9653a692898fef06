/*
 * Checks that localizedDayOfWeekNames gives seven names starting on Monday, in the locale and
 * style asked for.
 */
package com.calrivik.library.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.library.util.LocalizedDateNamesKt.localizedDayOfWeekNames
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalizedDateNamesTest {
    @Test
    fun sevenNamesMondayFirstInTheLocaleAsked() {
        assertEquals(
            listOf("Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"),
            localizedDayOfWeekNames(DateNameStyle.FULL, Locale.GERMAN),
        )
        // SHORT gives three-letter English names with no trailing period.
        assertEquals(listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), localizedDayOfWeekNames(DateNameStyle.SHORT, Locale.ENGLISH))
    }
}
