/*
 * Turns dates and epoch-millisecond timestamps into texts in the default locale, and tells whether
 * a date falls on the current calendar day. Every call builds its own Calendar or
 * SimpleDateFormat, so calls share no formatter state.
 */
package com.lorrano.terminus.Classes;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts shown in the listing rows and the exchange bubbles.
 */
public class DateUtils {

    public static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Comparing year and day of year in the default time zone means 23:59 and 00:01 of the
        // following day count as different days.
        return now.get(Calendar.YEAR) == day.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    // month as Calendar gives it, zero-based: 0 is January
    public static String getMonthFromCalendar(int month) {
        return DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[month];
    }

    // day as Calendar gives it: 1 is Sunday, 7 is Saturday
    public static String getDayFromCalendar(int day) {
        return DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays()[day];
    }

    public static String getTimeFromTimeStamp(long timestamp) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    public static String getDateTimeFromTimeStamp(long timestamp) {
        return new SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }
}
