package com.callazo.green.addonsupport.access;

/**
 * The kinds of {@link Location}.
 */
public enum LocationType {
    System,
    Area,
    Site,
    Network,
    Device,
    Driver,
    Equipment,
    Microblock,
    MicroblockComponent,
    Group,
    Directory
}
