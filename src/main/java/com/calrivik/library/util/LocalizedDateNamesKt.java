package com.calrivik.library.util;

import android.icu.text.DateFormatSymbols;
import android.icu.util.Calendar;
import android.icu.util.GregorianCalendar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public abstract class LocalizedDateNamesKt {
    /**
     * The names come from the Gregorian calendar in the given locale, whatever calendar that
     * locale uses by default.
     */
    public static final ArrayList<String> localizedDayOfWeekNames(DateNameStyle dateNameStyle, Locale locale) {
        DateFormatSymbols symbols = new DateFormatSymbols(GregorianCalendar.class, locale);
        // FORMAT is ICU's format context; the returned array has an unused slot 0, so valid
        // indices run 1 to 7.
        String[] weekdays = symbols.getWeekdays(DateFormatSymbols.FORMAT, dateNameStyle.icuWidth);
        // Monday-first order; ICU indexes weekdays with Sunday = 1
        List<Integer> order = CollectionsKt.listOf(new Integer[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY});
        ArrayList<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(order, 10));
        Iterator<Integer> it = order.iterator();
        while (it.hasNext()) {
            // Every index in the list is between 1 and 7, so the lookup stays in bounds and the
            // result always holds seven names, Monday first.
            names.add(weekdays[it.next()]);
        }
        return names;
    }
}
