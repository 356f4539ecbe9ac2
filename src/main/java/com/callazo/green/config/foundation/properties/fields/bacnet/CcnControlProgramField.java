/*
 * Narrows the inherited control program field to CCN equipment. The choice list comes from the
 * same control program service lookup the base field uses, but its file filter passes only
 * programs valid for the CCN equipment type. Each match becomes a choice carrying its definition
 * name and phantom flag. After the base initialization, phantom choices are switched off for this
 * field.
 */
package com.callazo.green.config.foundation.properties.fields.bacnet;

import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

/**
 * Control program field offering the control programs available for CCN equipment.
 */
public class CcnControlProgramField extends ControlProgramField {
    public CcnControlProgramField(CoreDataSession session, boolean isNewNode, boolean isEditable, AffectedNodes affectedNodes, ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction) {
        super(session, isNewNode, isEditable, affectedNodes, setControlProgramInteraction);
    }

    /**
     * Should build the list of valid control program choices.
     *
     * @return The list of choices
     */
    @Override
    protected List<ControlProgramChoice> buildChoiceList() {
        return convertToChoices(getControlProgramsOfType(EquipmentUtility.EQUIPMENT_TYPE.CCN));
    }

    @Override
    public void initialize(CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        super.initialize(coreNode, propertiesEditor);
        // Called after super.initialize, so this setting is the one left in effect whatever the
        // base step set.
        setAllowsPhantom(false);
    }
}
