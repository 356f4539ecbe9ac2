/*
 * Extends the add-on ControlStorage contract with access to the ControlPropertiesDefinition that
 * describes a control's properties, so builder-side code can consult that definition alongside the
 * stored values.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.storage.BasicCustomData;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;

/**
 * Internal version of ControlStorage that provides access to the definition.
 */
public interface ControlStorageInternal <C extends BasicCustomData> extends ControlStorage {

    ControlPropertiesDefinition getDefinition();
}
