/*
 * Plugs the headless renderer into the renderer API. It claims only the equipmentBuilderWeb
 * renderer type and hands out a HeadlessLogicRenderer built with the AllAccessTool serialization
 * context and an equipment builder web application context.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.logicbuilder.foundation.contexts.EquipmentBuilderWebApplicationContext;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.LogicRendererFactory;
import com.callazo.salamander.api.logic.LogicRendererType;

public class EquipmentBuilderLogicRendererFactory implements LogicRendererFactory {
    public boolean supports(LogicRendererType type) {
        return LogicRendererType.equipmentBuilderWeb.equals(type);
    }

    public LogicRendererAPI createLogicRenderer() {
        // Each call builds a fresh renderer and a fresh context, so nothing is shared between
        // renderers made here.
        return new HeadlessLogicRenderer(SerializationContext.AllAccessTool, new EquipmentBuilderWebApplicationContext());
    }
}
