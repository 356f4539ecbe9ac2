/*
 * Gives a control a ScreenLinkParameterData holder for extra link parameters, which can be read
 * and replaced through a getter and setter.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;

public interface ExtendedParametersLink {

    ScreenLinkParameterData getExtendedLinkParameters();

    void setExtendedLinkParameters(ScreenLinkParameterData extendedLinkParameters);
}
