package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the alarming capabilities of an object
 */
public interface AlarmSource extends Aspect {
    /**
     * Is this {@link AlarmSource} potential or is it realized?
     *
     * @return true if potential, false if realized.
     */
    boolean isPotential();

    /**
     * Is the alarm enabled?
     *
     * @return true if alarm enabled
     */
    default boolean isAlarmEnabled() {
        // These defaults all return false. An implementation overriding none reports alarm and
        // return disabled, no acknowledgement needed, and not critical.
        return false;
    }

    /**
     * Is the return enabled?
     *
     * @return true if return enabled
     */
    default boolean isReturnEnabled() {
        return false;
    }

    /**
     * @return true if the alarm of this {@link AlarmSource} needs to be acknowledged.
     */
    default boolean doesAlarmNeedAck() {
        // Acknowledgement is reported separately for the alarm and for the return.
        return false;
    }

    /**
     * @return true if the return of this {@link AlarmSource} needs to be acknowledged.
     */
    default boolean doesReturnNeedAck() {
        return false;
    }

    /**
     * @return the reference name of the category of this {@link AlarmSource}.
     */
    @NotNull
    String getCategoryReferenceName();

    /**
     * @return true if this {@link AlarmSource} is critical.
     */
    default boolean isCritical() {
        return false;
    }
}
