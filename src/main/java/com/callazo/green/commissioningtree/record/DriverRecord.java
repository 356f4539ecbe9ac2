/*
 * Holds a device's current and staged driver names and a screen file. The driver and the screen
 * file each carry their own affect state.
 */
package com.callazo.green.commissioningtree.record;

import com.callazo.green.web.util.AffectState;

public class DriverRecord {
    public String driver;
    public String notations;
    public String stagedDriver;
    public boolean isStaged;

    public AffectState affectState;
    public String screenFile;
    public AffectState affectStateScreenFile;
}
