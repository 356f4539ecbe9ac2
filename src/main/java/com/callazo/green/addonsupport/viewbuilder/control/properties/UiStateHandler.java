package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

/**
 * Updates other properties' editor state after a property changes.
 */
public interface UiStateHandler
{
    // this occurs if the other property changes and potentally needs to update its state visibility or values
    void updateUiState(String propertyId, ImmutableControlInstance controlInstance, UiStateAssistant propertyAssistant);
}
