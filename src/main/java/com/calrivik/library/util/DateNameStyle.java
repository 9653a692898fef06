/*
 * Pairs each name style with the ICU width constant used when looking up localized weekday names.
 */
package com.calrivik.library.util;

public enum DateNameStyle {
    SHORT(android.icu.text.DateFormatSymbols.ABBREVIATED),
    FULL(android.icu.text.DateFormatSymbols.WIDE),
    NARROW(android.icu.text.DateFormatSymbols.NARROW);

    /**
     * Passed as the width argument to DateFormatSymbols.getWeekdays.
     */
    public final int icuWidth;

    private DateNameStyle(int icuWidth) {
        this.icuWidth = icuWidth;
    }
}
