package com.callazo.green.common;

/**
 * A record with a one-line summary and a complete text form.
 */
public interface Stringifyable
{
    /**
     * A single line; toFullString holds the complete text.
     */
    String toShortString();

    String toFullString();
}
