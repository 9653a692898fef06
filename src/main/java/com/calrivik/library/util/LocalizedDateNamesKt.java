package com.calrivik.library.util;

import android.icu.text.DateFormatSymbols;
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
    public static final ArrayList localizedDayOfWeekNames(DateNameStyle dateNameStyle, Locale locale) {
        DateFormatSymbols labels = new DateFormatSymbols(GregorianCalendar.class, locale);
        // Context 0 is ICU's format context; the returned array has an unused slot 0, so valid
        // indices run 1 to 7.
        String[] weekdays = labels.getWeekdays(0, dateNameStyle.icuWidth);
        // Monday-first order; ICU indexes weekdays with Sunday = 1
        List listOf = CollectionsKt.listOf(new Integer[]{2, 3, 4, 5, 6, 7, 1});
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(listOf, 10));
        Iterator it = listOf.iterator();
        while (it.hasNext()) {
            // Every index in the list is between 1 and 7, so the lookup stays in bounds and the
            // result always holds seven names, Monday first.
            arrayList.add(weekdays[((Number) it.next()).intValue()]);
        }
        return arrayList;
    }
}
