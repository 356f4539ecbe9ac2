/*
 * Supplies the renderer for the discovery type. supports accepts only LogicRendererType.discovery,
 * and createLogicRenderer returns a new headless renderer on each call, built with the all-access
 * serialization context and an internal tool context.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.logicbuilder.foundation.contexts.InternalToolApplicationContext;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.LogicRendererFactory;
import com.callazo.salamander.api.logic.LogicRendererType;

/**
 * This class creates the headless logic renderer used for the discovery renderer type.
 */
public class DiscoveryLogicRendererFactory implements LogicRendererFactory {
    @Override
    public boolean supports(LogicRendererType type) {
        // Calling equals on the constant means a null type gives false instead of throwing.
        return LogicRendererType.discovery.equals(type);
    }

    @Override
    public LogicRendererAPI createLogicRenderer() {
        return new HeadlessLogicRenderer(SerializationContext.AllAccessTool, new InternalToolApplicationContext("Discovery", "OpenUpdate"));
    }
}
