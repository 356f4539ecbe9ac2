/*
 * Wraps the parsed server response for one render and exposes its outcome and generated file
 * paths. Every getter delegates straight to the EquipmentBuilderResponse passed in, so the wrapper
 * keeps no state of its own.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

/**
 * The files the equipment builder server generated for one request, from its response.
 */
public class GeneratedEquipment
{
    private final EquipmentBuilderResponse response;

    /**
     * EquipmentBuilderLauncher.render builds this from the response line parsed by
     * EquipmentBuilderResponse.loadResponseString; a null response is not checked here and fails
     * on the first getter call.
     */
    public GeneratedEquipment(EquipmentBuilderResponse response)
    {
        this.response = response;
    }

    public boolean isRenderSuccessful() { return response.isRenderSuccessful(); }

    public String getMessage() { return response.getMessage(); }

    public String getEquipmentDescription() { return response.getEquipmentDescription(); }

    public String getEquipmentModel() { return response.getEquipmentModel(); }

    public boolean foundNewerVersion() { return response.foundNewerVersion(); }

    public boolean isGeneric() { return response.isGeneric(); }

    /** Path of the generated logic (equipment) file; "" when none. */
    public String getLogicFullPath() { return response.getLogicFullPath(); }

    public String getViewFullPath() { return response.getViewFullPath(); }

    public String getBacviewFullPath() { return response.getBacviewFullPath(); }

    public String getDriverFullPath() { return response.getDriverFullPath(); }
}
