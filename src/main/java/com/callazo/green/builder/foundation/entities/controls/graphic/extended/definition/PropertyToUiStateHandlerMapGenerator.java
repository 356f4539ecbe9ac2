/*
 * Builds a map from property ID to UI state handler for one control's property definition and
 * stores it back on that same definition.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateHandler;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyToUiStateHandlerMapGenerator {
    public void generate(ControlPropertiesDefinition controlPropertiesDefinition) {
        // LinkedHashMap keeps the entries in the order that getPropertyIDs returns them.
        Map<String,UiStateHandler> propertyToUiStateHandlerMap = new LinkedHashMap<String, UiStateHandler>();
        for(String propertyID : controlPropertiesDefinition.getPropertyIDs()){
            UiStateHandler uiStateHandler = controlPropertiesDefinition.getUiStateHandler(propertyID);
            // Properties without a handler are left out rather than mapped to null.
            if(uiStateHandler != null){
                propertyToUiStateHandlerMap.put(propertyID,uiStateHandler);
            }
        }
        controlPropertiesDefinition.setPropertyToUiStateHandlerMap(propertyToUiStateHandlerMap);
    }
}
