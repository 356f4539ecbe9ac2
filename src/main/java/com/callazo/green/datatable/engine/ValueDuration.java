/*
 * Pairs a number with a Duration; CellRenderer unwraps getValue when formatting cells.
 */
package com.callazo.green.datatable.engine;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public interface ValueDuration
{
    @NotNull
    Number getValue();

    @NotNull
    Duration getDuration();
}
