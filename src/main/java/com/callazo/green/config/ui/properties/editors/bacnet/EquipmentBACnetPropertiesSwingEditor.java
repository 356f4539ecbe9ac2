/*
 * Builds a tabbed Swing properties panel for BACnet equipment, generic over the model type so
 * subclasses can pass their own EquipmentBACnetPropertiesEditor subtype and reuse the protected
 * fields and createGeneralTab. The constructor registers every field with the base editor, addTabs
 * builds a General tab and a Notes tab, and populateFields binds each Swing field to the model's
 * field. The description row is laid out only when
 * EquipmentBACnetPropertiesEditor.showDescriptionField is set, and it is bound only when the model
 * supplies a description field.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.GraphicsFieldSwing;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

public class EquipmentBACnetPropertiesSwingEditor<E extends EquipmentBACnetPropertiesEditor>
        extends AbstractTabbedPropertiesSwingEditor<E>
{
    protected TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    protected TextSwingEditorField descriptionField = new TextSwingEditorField("Description");
    protected TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    protected TextSwingEditorField objectInstanceField = new TextSwingEditorField("Object Instance");
    protected EnumerationSwingEditorField controlProgramField = new EnumerationSwingEditorField("Control Program", true);
    protected BooleanSwingEditorField requireChangesToBeRecordedField =
            new BooleanSwingEditorField("Require operator to record any changes to equipment and when acknowledging alarms. (Audit logging must be enabled)");
    protected NotationsFieldSwing notationsField = new NotationsFieldSwing();
    /**
     * Not initialised inline like the other fields because its constructor needs the current
     * application language, which comes from the InternationalizationLord passed to this class's
     * constructor.
     */
    protected GraphicsFieldSwing graphicsField;

    public EquipmentBACnetPropertiesSwingEditor(E editor, String title, InternationalizationLord internationalizationLord)
    {
        super(editor, title);

        graphicsField = new GraphicsFieldSwing(internationalizationLord.getCurrentApplicationLanguageInfo());

        add(displayNameField);
        add(descriptionField);
        add(referenceNameField);
        add(objectInstanceField);
        add(controlProgramField);  // todo: disable according to operator restriction list?  - getFull snapshot (see EnumerationEditorField addAccessRestriction as well!)
        add(requireChangesToBeRecordedField);
        add(notationsField);
        add(graphicsField);

        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_EQUIPMENT_PROPERTIES);
    }


    @Override
    protected void addTabs()
    {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Rows stack vertically with 10 pixel gaps inside a 10 pixel empty border; notationsField is
     * not placed here because it goes on the Notes tab. When the static flag is off, the
     * description row and its gap are skipped together, so the spacing between the remaining rows
     * stays at 10 pixels.
     */
    protected Tab createGeneralTab()
    {
        Tab tab = new Tab();
        tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
        tab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tab.add(displayNameField);
        tab.add(Box.createVerticalStrut(10));
        if (EquipmentBACnetPropertiesEditor.showDescriptionField)
        {
            tab.add(descriptionField);
            tab.add(Box.createVerticalStrut(10));
        }
        tab.add(referenceNameField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(objectInstanceField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(controlProgramField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(requireChangesToBeRecordedField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(graphicsField);

        return tab;
    }

    @Override
    protected void populateFields(E editor)
    {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        objectInstanceField.setTextEditorField(editor.getObjectInstanceField());
        notationsField.setNotationsField(editor.getNotationsField());
        graphicsField.setGraphicsField(editor.getGraphicsField());
        controlProgramField.setEnumerationEditorField(editor.getControlProgramField());
        requireChangesToBeRecordedField.setBooleanEditorField(editor.getRequiresChangeReasonField());
        // The model may return no description field; in that case descriptionField is left unbound
        // while every other field is still bound.
        if (editor.getDescriptionField() != null)
            descriptionField.setTextEditorField(editor.getDescriptionField());
    }
}
