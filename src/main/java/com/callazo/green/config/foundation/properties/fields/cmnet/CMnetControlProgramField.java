/*
 * Limits the inherited control-program choices to programs of the CMnet equipment type.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.fields.AbstractControlProgramField;
import com.callazo.green.config.foundation.properties.fields.bacnet.ControlProgramField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.CoreDataSession;

import java.util.List;

// same as ControlProgramField, just different EQUIPMENT_TYPE
public class CMnetControlProgramField extends ControlProgramField
{
    /**
     * Passes every argument unchanged to the parent constructor.
     */
    public CMnetControlProgramField(CoreDataSession coreDataSession, boolean isNew, boolean isEnabled, AffectedNodes affectedNodes, ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction)
    {
        super(coreDataSession, isNew, isEnabled, affectedNodes, setControlProgramInteraction);
    }

    @Override
    protected List<AbstractControlProgramField.ControlProgramChoice> buildChoiceList()
    {
        // The program list comes from getControlProgramsOfType filtered to CMnet, and
        // convertToChoices turns it into the editor's choice list.
        return convertToChoices(getControlProgramsOfType(EquipmentUtility.EQUIPMENT_TYPE.CMnet));
    }
}
