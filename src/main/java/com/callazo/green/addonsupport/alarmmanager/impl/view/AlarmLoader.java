package com.callazo.green.addonsupport.alarmmanager.impl.view;

import com.callazo.green.addonsupport.alarmmanager.Alarm;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This is a convenience interface for loading Alarms asynchronously that meet specific criteria.
 */
public interface AlarmLoader {

    /**
     * A callback that a client may supply to the AlarmLoader's methods for handling
     * the loaded alarms.
     *
     * @see AlarmLoader#getOldestAlarms(int, Callback)
     * @see AlarmLoader#getNewestAlarms(int, Callback)
     * @see AlarmLoader#getAlarmsNewerThan(Alarm, int, Callback)
     * @see AlarmLoader#getAlarmsOlderThan(Alarm, int, Callback)
     * @see AlarmLoader#getAlarmsNewerThan(Date, int, Callback)
     */
    public interface Callback {
        /**
         * Handle the loaded alarms.
         * @param alarms a List of the alarms that were loaded.
         */
        void handleResults(@NotNull List<Alarm> alarms);
    }

    /**
     * Loads the oldest alarms that match the specifications provided to this AlarmLoader's
     * constructor.  If fewer than the number requested exist, the request is satisfied
     * with the older alarms.
     *
     * @param count The number of alarms to load.
     * @param callback The callback for handling the alarms when they are loaded.
     */
    public void getOldestAlarms(int count, @NotNull Callback callback);

    /**
     * Loads the newest alarms that match the specifications provided to this AlarmLoader's
     * constructor.  If fewer than the number requested exist, the request is satisfied
     * with the older alarms.
     *
     * @param count The number of alarms to load.
     * @param callback The callback for handling the alarms when they are loaded.
     */
    public void getNewestAlarms(int count, @NotNull Callback callback);

    /**
     * Loads the alarms matching the specifications provided in this AlarmLoader's construction
     * that are more recent than the alarm supplied.  The alarm supplied, if it meets the
     * criteria, is included in the list of loaded alarms.
     *
     * <p>If fewer alarms than were requested exist, the request is satisfied with the older
     * alarms.
     *
     * @param position The alarm to used as a basis for when to load alarms.
     * @param count The number of alarms to load.
     * @param callback The callback for handling the alarms when they are loaded.
     */
    public void getAlarmsNewerThan(@NotNull Alarm position, int count, @NotNull Callback callback);

    /**
     * Loads the alarms matching the specifications provided in this AlarmLoader's construction
     * that are older than the alarm supplied.  The alarm supplied, if it meets the
     * criteria, is included in the list of loaded alarms.
     *
     * <p>If fewer alarms than were requested exist, the request is satisfied with the newer
     * alarms.
     *
     * @param position The alarm to used as a basis for when to load alarms.
     * @param count The number of alarms to load.
     * @param callback The callback for handling the alarms when they are loaded.
     */
    public void getAlarmsOlderThan(@NotNull Alarm position, int count, @NotNull Callback callback);

    /**
     * Loads the alarms matching the specifications provided in this AlarmLoader's construction
     * that are newer than the date supplied.
     *
     * <p>If fewer alarms than were requested exist, the request is satisfied with the older
     * alarms.
     *
     * @param date The date to used as a basis for when to load alarms.
     * @param count The number of alarms to load.
     * @param callback The callback for handling the alarms when they are loaded.
     */
    public void getAlarmsNewerThan(@NotNull Date date, int count, @NotNull Callback callback);
}
