/*
 * Turns one control from a view file into a ControlInfo.
 */
package com.callazo.green.builder.addonsupport.view.controls;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

public interface ControlInfoReader {
    ControlInfo parseControl();
}
