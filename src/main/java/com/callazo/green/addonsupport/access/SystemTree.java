package com.callazo.green.addonsupport.access;

/**
 * The trees of a system.
 */
public enum SystemTree {
    Geographic,
    Network,
    /**
     * The constant name keeps its underscore, so valueOf lookups must spell it exactly.
     */
    Schedule_Group
}
