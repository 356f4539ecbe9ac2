/*
 * Moves a schedule in the order of precedence: to the top, to the bottom, or above or below a
 * given other schedule. Each move throws WritePrivilegeException when the change is not allowed.
 */
package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import org.jetbrains.annotations.NotNull;

/**
 * The precedence of a schedule.
 */
public interface SchedulePrecedence {
    void highest() throws WritePrivilegeException;

    void lowest() throws WritePrivilegeException;

    void higher(@NotNull Schedule otherSchedule) throws IllegalArgumentException, WritePrivilegeException;

    void lower(@NotNull Schedule otherSchedule) throws IllegalArgumentException, WritePrivilegeException;
}
