/*
 * Pairs a number with a Duration, both fixed at construction; the string form shows only the
 * number and leaves the duration out.
 */
package com.callazo.green.datatable.engine;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public class ValueDurationImpl implements ValueDuration {
    @NotNull
    private Number value;
    @NotNull
    private Duration duration;

    public ValueDurationImpl(@NotNull Number value, @NotNull Duration duration) {
        this.value = value;
        this.duration = duration;
    }

    @NotNull
    public Number getValue() {
        return value;
    }

    @NotNull
    public Duration getDuration() {
        return duration;
    }

    public String toString() {
        return value.toString();
    }
}
