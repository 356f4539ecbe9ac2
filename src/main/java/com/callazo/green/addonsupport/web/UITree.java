package com.callazo.green.addonsupport.web;

/**
 * The trees of the web user interface: geographic, network, (schedule) groups and configuration.
 */
public enum UITree {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    GEO,
    NET,
    GRP,
    CFG
}
