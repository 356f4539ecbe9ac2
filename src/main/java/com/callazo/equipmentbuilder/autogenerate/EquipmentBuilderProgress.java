/*
 * Turns each current-file update from a renderer progress into a status string for the observer
 * given at construction.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.salamander.renderer.Progress;

public class EquipmentBuilderProgress extends Progress {

    private EquipmentBuilderServerObserver observer;

    public EquipmentBuilderProgress(EquipmentBuilderServerObserver observer){
        this.observer = observer;
    }

    public void setCurrentFile(String file){
        observer.receiveStatus(file);
    }
}
