/*
 * Marks a device entry as either a module or a router.
 */
package com.callazo.green.commissioningtree.record;

public enum DeviceType {
    DEVICE_MODULE,
    DEVICE_ROUTER
}
