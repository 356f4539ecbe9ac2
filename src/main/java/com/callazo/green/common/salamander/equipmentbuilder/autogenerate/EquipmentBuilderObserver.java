package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

/**
 * Follows the equipment builder server's start and shut-down.
 */
public interface EquipmentBuilderObserver extends EquipmentBuilderStatusObserver
{
    void startingUp();

    void startupComplete();

    void shuttingDown();

    void shutdownComplete();

    /**
     * Gets the server's error output and any failed stop request.
     */
    void receiveError(String message);
}
