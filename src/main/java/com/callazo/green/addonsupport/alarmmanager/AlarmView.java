package com.callazo.green.addonsupport.alarmmanager;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Used to interact with the alarm system and get lists of alarms.
 * The underlying alarm data can be changing at any time.
 */
public interface AlarmView {

    /**
     * An enum for sorting and setting by "newer" or "older".
     * In the context of alarms being returned from {@link #getAlarmsInView()}, when this orientation is
     * set to OLDEST_TO_NEWEST, index 0 of that list will represent the alarm that occurred the
     * furthest back in the past.
     */
    public enum Orientation {
        /**
         * Index 0 of the view list holds the oldest alarm when this is set.
         */
        OLDEST_TO_NEWEST,
        /**
         * Index 0 of the view list holds the newest alarm when this is set.
         */
        NEWEST_TO_OLDEST,
    }

    /**
     * Sets this view's orientation
     * @param orientation a view orientation
     */
    public void setOrientation(@NotNull Orientation orientation);

    /**
     * Gets this view's current orientation
     * @return this view's orientation
     */
    public @NotNull Orientation getOrientation();

    /**
     * Sets the current size of this view
     * @param size number of alarms to return in the view
     */
    public void setSize(int size);

    /**
     * Gets the current size of this view
     * @return number of alarms that are in the view
     */
    public int getSize();

    /**
     * Returns the alarms currently represented by this view.
     * The returned alarms will be sorted based on {@link #setOrientation(Orientation orientation)}.
     * @return The list of alarms
     */
    public @NotNull List<Alarm> getAlarmsInView();

    /**
     * Sets this view to a time position, and an index position in the global alarm list.
     * @param position A date that the view should position to.
     */
    public void setPosition(@NotNull Date position);

    /**
     * Sets this view to an index position
     * @param alarm An alarm to position an orientation at.
     */
    public void setPosition(@NotNull Alarm alarm);

    /**
     * Positions this view at the oldest alarm in the system.
     */
    public void setPositionToOldest();

    /**
     * Positions this view at the newest alarm in the system.
     */
    public void setPositionToNewest();

    /**
     * Adjusts the position of the view towards older alarms.
     * @param positions number of positions to move
     */
    public void adjustPositionOlder(int positions);

    /**
     * Adjusts the position of the view towards newer alarms.
     * @param positions number of positions to move
     */
    public void adjustPositionNewer(int positions);

    /**
     * Receives the alarms of the view when the view changes.
     */
    interface AlarmViewListener {
        /**
         * Receives the whole list of alarms in the view after a change, not only the alarms that
         * changed.
         */
        void viewChanged(@NotNull List<Alarm> alarmList);
    }

    /**
     * Registers a listener that is called with the alarms in the view each time the view changes.
     */
    public void addListener(@NotNull AlarmViewListener listener);

    /**
     * Stops the given listener from receiving further view changes.
     */
    public void removeListener(@NotNull AlarmViewListener listener);
}
