/*
 * Pairs a BACnetDate with a BACnetTime and can merge them back into one Calendar or Date.
 * Constructors either take both parts or derive both from one Date or Calendar. asDate goes
 * through asCalendar, which converts each part separately and then combines their fields.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public final class BACnetDateTime implements BACnetAny {
    @NotNull
    private BACnetDate date;
    @NotNull
    private BACnetTime time;

    /**
     * Uses one Date for both parts so that the date and the time describe the same instant. Two
     * separate new Date() calls could fall on either side of midnight.
     */
    public BACnetDateTime() {
        Date now = new Date();
        this.date = new BACnetDate(now);
        this.time = new BACnetTime(now);
    }

    public BACnetDateTime(@NotNull Date dateTime) {
        this.date = new BACnetDate(dateTime);
        this.time = new BACnetTime(dateTime);
    }

    public BACnetDateTime(@NotNull Calendar cal) {
        this.date = new BACnetDate(cal);
        this.time = new BACnetTime(cal);
    }

    public BACnetDateTime(@NotNull BACnetDate date, @NotNull BACnetTime time) {
        this.date = date;
        this.time = time;
    }

    @NotNull
    public BACnetDate getDate() {
        return date;
    }

    @NotNull
    public BACnetTime getTime() {
        return time;
    }

    /**
     * True only when both the date and the time report being simple. Callers can check this before
     * asCalendar or asDate, which convert each part and declare UnsupportedOperationException.
     */
    public boolean isSimpleDateTime() {
        return date.isSimpleDate() && time.isSimpleTime();
    }

    @NotNull
    public Date asDate() throws UnsupportedOperationException {
        return asCalendar().getTime();
    }

    @NotNull
    public Calendar asCalendar() throws UnsupportedOperationException {
        Calendar dateCal = date.asCalendar();
        Calendar timeCal = time.asCalendar();
        // Builds a GregorianCalendar in the default time zone from the date's year, month and day
        // and the time's hour, minute and second.
        GregorianCalendar cal = new GregorianCalendar(
                dateCal.get(Calendar.YEAR),
                dateCal.get(Calendar.MONTH),
                dateCal.get(Calendar.DAY_OF_MONTH),
                timeCal.get(Calendar.HOUR_OF_DAY),
                timeCal.get(Calendar.MINUTE),
                timeCal.get(Calendar.SECOND));
        // Adds the milliseconds truncated to hundredths: 987 ms gives 987 / 10 = 98, then 98 * 10
        // = 980.
        cal.add(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND) / 10 * 10);
        return cal;
    }

    @Override
    public String toString() {
        return "BACnetDateTime{" +
                "date=" + date +
                ", time=" + time +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetDateTime that = (BACnetDateTime) o;

        if (!date.equals(that.date)) return false;
        if (!time.equals(that.time)) return false;

        return true;
    }

    /**
     * Combines the two hashes with the multiplier 31, over the same two fields that equals checks.
     */
    @Override
    public int hashCode() {
        int result = date.hashCode();
        result = 31 * result + time.hashCode();
        return result;
    }
}
