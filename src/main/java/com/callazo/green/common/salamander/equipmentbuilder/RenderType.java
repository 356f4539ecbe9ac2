package com.callazo.green.common.salamander.equipmentbuilder;

/**
 * What the equipment builder server is asked to render: equipment for discovered CCN controllers,
 * or an update of existing BACnet equipment files.
 */
public enum RenderType
{
    /**
     * The name is sent as the "render-type" property, so renaming a constant changes what the
     * server receives.
     */
    CCN_DISCOVERY,
    BACNET_UPDATE,
    UNKNOWN
}
