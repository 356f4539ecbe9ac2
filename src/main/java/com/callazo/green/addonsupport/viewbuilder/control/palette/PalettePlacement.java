/*
 * Names the two relative palette positions: before and after.
 */
package com.callazo.green.addonsupport.viewbuilder.control.palette;

public enum PalettePlacement
{
    before,
    after
}
