/*
 * Wraps one Calendar created with the default time zone and locale. Setters change it in place and
 * getters read its fields. setDate keeps the time of day, and setHour keeps seconds and
 * milliseconds.
 */
package com.dallatec.ecgproject.models;

import java.util.Calendar;
import java.util.Date;

/**
 * An instant that the date and time pickers change, in the local time zone; months count from 0.
 */
public class TimeSelected {
    private final Calendar calendar = Calendar.getInstance();

    public TimeSelected(long timeMillis) {
        calendar.setTimeInMillis(timeMillis);
    }

    public long getTimeMillis() { return calendar.getTimeInMillis(); }
    public void setTimeMillis(long timeMillis) { calendar.setTimeInMillis(timeMillis); }
    public Date getTimeDate() { return calendar.getTime(); }

    public void setDate(int year, int month, int day) {
        // The calendar is lenient by default, so out-of-range values roll over: day 31 in a 30-day
        // month becomes the 1st of the next month.
        calendar.set(year, month, day);
    }

    public void setHour(int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
    }

    public int getYear() { return calendar.get(Calendar.YEAR); }
    public int getMonth() { return calendar.get(Calendar.MONTH); }
    public int getDay() { return calendar.get(Calendar.DAY_OF_MONTH); }
    public int getHour() { return calendar.get(Calendar.HOUR_OF_DAY); }
    public int getMinute() { return calendar.get(Calendar.MINUTE); }

    /** Midnight that starts this instant's day, in milliseconds. */
    public long getBeginningOfDay() {
        // Works on a clone, so this object's own instant stays unchanged.
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }
}
