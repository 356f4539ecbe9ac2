/*
 * Changes a control program's equipment classification and tells registered observers about it.
 * Observers are kept in one ObservableOverlord per service instance, and the inEventQueue flag
 * given at registration is passed straight to it. setEquipmentClassification ignores a null
 * program or an unchanged value. Otherwise it stores the new value, marks the program modified
 * and, under a multi-channel license, reassigns the sales channel. Only after those steps does it
 * notify observers, so they see the program already updated.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

public class CompileTypeService {
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private SuppressLogicPageCreationService suppressLogicPageCreationService;
    private SetSalesChannelService setSalesChannelService;

    public CompileTypeService(SuppressLogicPageCreationService suppressLogicPageCreationService, SetSalesChannelService setSalesChannelService) {
        this.suppressLogicPageCreationService = suppressLogicPageCreationService;
        this.setSalesChannelService = setSalesChannelService;
    }

    public interface CompileTypeObserver {
        void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification);
    }

    public void addCompileTypeObserver(CompileTypeObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeCompileTypeObserver(CompileTypeObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    public void setEquipmentClassification(final ControlProgram controlProgram, final EquipmentClassification equipmentClassification) {
        if (controlProgram == null) {
            return;
        }

        // The values are compared with ==. Setting the current classification again returns here,
        // so the modified flag, the sales-channel call and the notification are all skipped.
        if (controlProgram.getEquipmentClassification() == equipmentClassification) {
            return;
        }

        controlProgram.setEquipmentClassification(equipmentClassification);

        controlProgram.setModified(true, Modifiable.OTHER);

        // This runs after the new classification is stored and before any observer is notified.
        if(License.isMultiChannel()) {
            setSalesChannelService.setSalesChannel(controlProgram);
        }
        notifyObserversOfChange(controlProgram, equipmentClassification);
    }

    private void notifyObserversOfChange(final ControlProgram controlProgram, final EquipmentClassification equipmentClassification) {
        // The cast is sound because addCompileTypeObserver only accepts CompileTypeObserver
        // instances. Each observer receives the same program and the new classification.
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((CompileTypeObserver)observer).equipmentClassificationChanged(controlProgram, equipmentClassification);
            }
        });
    }
}
