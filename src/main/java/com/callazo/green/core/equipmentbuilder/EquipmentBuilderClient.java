/*
 * Adds a status message callback to the CancelMechanism contract.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.CancelMechanism;

public interface EquipmentBuilderClient extends CancelMechanism
{
    void receiveStatus(String message);
}
