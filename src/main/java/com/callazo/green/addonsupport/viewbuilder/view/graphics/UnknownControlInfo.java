package com.callazo.green.addonsupport.viewbuilder.view.graphics;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

/**
 * Information about a control of unknown type in a view.
 */
public interface UnknownControlInfo extends ControlInfo {
}
