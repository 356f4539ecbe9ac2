/*
 * Kinds of difference a MismatchDetails entry can record, one per compared item.
 */
package com.callazo.green.discovery.bacnet.progress;

public enum MismatchType
{
    DRIVER,
    LOGIC,
    VIEW,
    SCREENVIEW,
    MARQUEE,
    SERIAL_NUMBER,
    DEVICE_TYPE,
    MEMORY_DOWNLOAD_TIMESTAMP
}
