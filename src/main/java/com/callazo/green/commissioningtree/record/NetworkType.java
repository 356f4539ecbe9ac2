/*
 * Lists the three kinds of network a record can name.
 */
package com.callazo.green.commissioningtree.record;

public enum NetworkType {
    BACNET,
    CMNET,
    CCN
}
