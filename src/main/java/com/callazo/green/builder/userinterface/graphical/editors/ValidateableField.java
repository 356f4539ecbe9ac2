/*
 * Contract for text inputs whose validity flag can be read and set, exposing document, text and
 * focus listeners.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import java.awt.event.FocusListener;

import javax.swing.text.Document;

public interface ValidateableField {

    public boolean getIsValid();
    public void setIsValid(boolean isValid);

    public Document getDocument();

    public void addFocusListener(FocusListener listener);

    public String getText();
}
