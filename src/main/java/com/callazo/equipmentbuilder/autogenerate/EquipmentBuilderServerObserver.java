/*
 * Callbacks a generation run reports to, besides the message and cancel methods of SalMessage and
 * SalCancel. There are start and finish pairs for each stage and a finish only for drivers; each
 * finish tells whether the file was generated and whether it is generic.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.salamander.foundation.SalCancel;
import com.callazo.salamander.foundation.SalMessage;

public interface EquipmentBuilderServerObserver extends SalMessage, SalCancel {

    void startingUp();
    void startupComplete();

    void startingLogic(String dotEquipmentFile);
    void finishedLogic(String dotEquipmentFile, boolean wasGenerated, boolean isGeneric);

    void startingView(String viewFile);
    void finishedView(String viewFile, boolean wasGenerated, boolean isGeneric);

    void startingScreenFile(String bacviewFile);
    void finishedScreenFile(String bacviewFile, boolean wasGenerated, boolean isGeneric);

    void finishedDriver(String driverFile, boolean wasGenerated, boolean isGeneric);

    void shuttingDown();
    void shutdownComplete();
}
