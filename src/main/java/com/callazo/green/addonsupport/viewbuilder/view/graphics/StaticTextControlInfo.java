package com.callazo.green.addonsupport.viewbuilder.view.graphics;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

/**
 * Information about a static text control in a view.
 */
public interface StaticTextControlInfo extends ControlInfo {
}
