/*
 * Wraps an unused-files report as the properties of a response.
 */
package com.callazo.green.commissioningtree.record;

public class UnusedFilesResponseRecord {
    public UnusedFilesRecord properties;
}
