/*
 * Lists the seven kinds a resource item can be tagged with.
 */
package com.callazo.green.commissioningtree.record;

public enum ResourceItemType {
    LINKED,
    PROGRAM,
    DRIVER,
    M68,
    VIEW,
    TOUCHVIEW,
    BACVIEW
}
