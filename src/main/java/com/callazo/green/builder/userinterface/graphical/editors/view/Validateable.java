/*
 * Lets an editor such as GraphicViewPropertiesEditor report whether its input is valid.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view;

public interface Validateable {
    public boolean isInputValid();
}
