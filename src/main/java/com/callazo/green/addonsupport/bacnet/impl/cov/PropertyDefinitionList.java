/*
 * Maps a numeric property identifier to the definition used to decode or encode its value.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

public interface PropertyDefinitionList {
    PropertyDefinition<?> getDefinition(int propertyId);
}
