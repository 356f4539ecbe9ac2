/*
 * Refreshes the property editor whenever a control program's equipment classification changes.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;

/**
 * Observes when the equipment classification is changed to reset the Property Editor Panel.
 */
class ResetPanelCompileTypeObserver implements CompileTypeService.CompileTypeObserver
{
    private final PropertyEditorLord propertyEditorLord;

    public ResetPanelCompileTypeObserver(PropertyEditorLord propertyEditorLord)
    {
        this.propertyEditorLord = propertyEditorLord;
    }

    public void equipmentClassificationChanged(ControlProgram controlProgram,
        EquipmentClassification equipmentClassification)
    {
        // Forced refresh without requesting focus or making the editor visible; the program and
        // the classification passed in are not used.
        propertyEditorLord.setPropertiesEditor(true, false, false);
    }
}
