package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;

import java.util.List;

/**
 * Interface for obtaining the user interaction for selecting an attribute.
 */
public interface SelectAttributeInteraction {
    /**
     * Interaction to give the user a choice of attributes from which to choose.
     *
     * @param name                 The name of the element in the path.
     * @param attributeNames       The list of attribute names available for the element in the path.
     * @param selectedElementValue The currently selected element being edited.
     * @return The name of the attribute the user wishes to associate with the property path element.
     */
    public String selectAttribute(String name, List attributeNames, ImmutableProperty selectedElementValue);
}
