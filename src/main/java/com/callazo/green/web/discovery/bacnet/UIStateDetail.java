/*
 * Supplies resource key suffixes: NONE and ALL add nothing, while STAGE and INSTALL append their
 * own suffix.
 */
package com.callazo.green.web.discovery.bacnet;

public enum UIStateDetail
{
    NONE(""),
    ALL(""),
    STAGE("_stage"),
    INSTALL("_install");

    private String suffix;

    private UIStateDetail(String suffix) { this.suffix = suffix; }

    public String getKeySuffix() { return suffix; }
}
