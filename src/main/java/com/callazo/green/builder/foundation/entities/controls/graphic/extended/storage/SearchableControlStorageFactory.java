/*
 * Builds searchable storage for one control definition from two injected factories. Each call
 * creates new properties, fills them with the definition's defaults, and creates custom data from
 * the definition's resource property IDs and resource search. It then joins the definition,
 * properties and custom data in a new storage.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage;

import com.callazo.green.addonsupport.view.control.properties.ControlProperties;
import com.callazo.green.addonsupport.view.control.properties.ControlPropertiesFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.CustomDataFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.SearchableCustomData;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;

public class SearchableControlStorageFactory {

    private ControlPropertiesFactory controlPropertiesFactory;
    private CustomDataFactory customDataFactory;

    public SearchableControlStorageFactory(ControlPropertiesFactory controlPropertiesFactory, CustomDataFactory customDataFactory) {
        this.controlPropertiesFactory = controlPropertiesFactory;
        this.customDataFactory = customDataFactory;
    }

    public SearchableControlStorage create(ControlPropertiesDefinition controlPropertiesDefinition) {
        ControlProperties controlProperties = controlPropertiesFactory.create();
        // Defaults are written before the storage is built, so a new control starts out holding
        // the definition's default values rather than empty properties.
        controlPropertiesDefinition.populateDefaultControlProperties(controlProperties);
        SearchableCustomData customData = customDataFactory.create(controlPropertiesDefinition.getResourcePropertyIDs(), controlPropertiesDefinition.getResourceDataSearch());
        return new SearchableControlStorage(controlPropertiesDefinition, controlProperties, customData);
    }
}
