package com.callazo.green.config.foundation.properties.fields.bacnet;

import com.callazo.green.commissioningtree.ControlProgramHelper;
import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.fields.AbstractControlProgramField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.toolscommon.utility.foundation.ControlProgramNameValidator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * All ControlProgram field editor implementations should be subclasses of this class or
 * {@link CcnControlProgramField}.
 */
public class ControlProgramField extends AbstractControlProgramField {
    /**
     * Shared by every instance, so all control program fields validate reference names with the
     * same "Control Program" label.
     */
    private static final ControlProgramNameValidator referenceNameValidator = new ControlProgramNameValidator("Control Program");

    public ControlProgramField(CoreDataSession session, boolean isNewNode, boolean isEditable, AffectedNodes affectedNodes, ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction) {
        super(session, isNewNode, isEditable, affectedNodes, setControlProgramInteraction, referenceNameValidator);
    }

    /**
     * Returns the user-visible field name.
     *
     * @return The field name
     */
    @Override
    public String getFieldName() {
        return "Control Program";
    }

    /**
     * Should build the list of valid control program choices. It defaults to control programs supporting BACnet
     * equipment.
     *
     * @return The list of choices
     */
    protected List<ControlProgramChoice> buildChoiceList() {
        // Subclasses override this to offer another equipment type, as the CCN field does.
        return convertToChoices(getControlProgramsOfType(EquipmentUtility.EQUIPMENT_TYPE.BACnet));
    }

    /**
     * Gets the control programs of the supplied type.
     *
     * @param type The equipment type
     * @return The list of control programs of that type
     */
    protected List<ControlProgramHelper.ControlProgramInfo> getControlProgramsOfType(final EquipmentUtility.EQUIPMENT_TYPE type) {
        // The filter is evaluated per candidate file; only files valid for the captured equipment
        // type become choices, so an empty result means no matching program exists.
        return ControlProgramService.getAvailableControlPrograms(session, new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Uses the final parameter from the enclosing method, which is why it is
                        // declared final for the anonymous class.
                        return SiteBuilderUtility.isValidControlProgramForEquipmentType(file, type);
                    }
                }
        );
    }

    /**
     * Called in {@link #buildChoiceList()} to convert a list of control programs to a list of choices.
     * @param controlPrograms The list of ControlProgramInfos
     * @return A list of ControlProgramChoices
     */
    protected List<ControlProgramChoice> convertToChoices(List<ControlProgramHelper.ControlProgramInfo> controlPrograms) {
        // Sized to the input so the loop never grows the list; the output keeps the input order,
        // one choice per program.
        List<ControlProgramChoice> choices = new ArrayList<ControlProgramChoice>(controlPrograms.size());
        for (ControlProgramHelper.ControlProgramInfo controlProgramInfo : controlPrograms) {
            // Carries the phantom flag through so subclasses that disallow phantoms can tell those
            // choices apart.
            choices.add(new ControlProgramChoice(controlProgramInfo.definitionName, controlProgramInfo.isPhantom));
        }
        return choices;
    }
}
