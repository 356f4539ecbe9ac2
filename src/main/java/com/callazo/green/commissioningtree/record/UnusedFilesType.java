/*
 * Lists the kinds of file an unused-files check can target.
 */
package com.callazo.green.commissioningtree.record;

public enum UnusedFilesType {
    VIEW,
    SCREENFILE,
    PROGRAM,
    DRIVER
}
