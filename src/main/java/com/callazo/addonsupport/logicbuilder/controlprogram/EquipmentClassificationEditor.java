/*
 * Getter and setter pair for a control program's equipment classification, held as one non-null
 * string.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

import org.jetbrains.annotations.NotNull;

public interface EquipmentClassificationEditor {
    @NotNull
    String getEquipmentClassification();
    
    void setEquipmentClassification(@NotNull String classification);
}
