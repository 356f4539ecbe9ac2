package com.callazo.green.web.coreaccess;

/**
 * Reports changes to the displayed location that a page should react to.
 */
public interface ContentLocationStatusManager
{
    /**
     * @return true if this location reference is known to have been deleted.
     */
    boolean isLocationDeleted();

    /**
     * @return true if this location has changed since last load.
     */
    boolean isLocationReloaded();

    /**
     * @return true if the action set has changed.
     */
    boolean isActionSetChanged();
}
