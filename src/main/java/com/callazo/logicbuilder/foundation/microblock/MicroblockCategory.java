/*
 * Fixed set of four categories a microblock can have.
 */
package com.callazo.logicbuilder.foundation.microblock;

public enum MicroblockCategory
{
    Display,
    Setpoint,
    Debug,
    Unknown;
}
