/*
 * Plain holder of four package-visible string fields, with no behavior.
 */
package com.callazo.green.core.gen5.driverupgrade;

class WhitelistEntry {
    String pgId;
    String isActive;
    String ipBegin;
    String ipEnd;
}
