package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

/**
 * Follows one equipment builder operation: gets its status messages and may cancel it.
 */
public interface EquipmentBuilderStatusObserver
{
    /**
     * Gets each status line of an operation, before hasCancelled is asked.
     */
    void receiveStatus(String message);

    /** Asked between steps; true stops the operation. */
    boolean hasCancelled();

    /** Told that the operation stopped because it was cancelled. */
    void operationHasBeenCanceled();
}
