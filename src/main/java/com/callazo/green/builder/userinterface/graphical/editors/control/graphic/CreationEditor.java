/*
 * Contract for editors shown when a control is created; edit and applyEdits report default, custom
 * or canceled.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;

public interface CreationEditor {
    enum CreationResponse {DEFAULT_CHOSEN, CUSTOM_CHOSEN, CANCELED};
    public CreationResponse edit();
    public CreationResponse applyEdits(Control control);
}
