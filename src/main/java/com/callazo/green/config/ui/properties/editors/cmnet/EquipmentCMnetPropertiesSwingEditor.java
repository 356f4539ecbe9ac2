/*
 * Builds the Swing property sheet for CMnet equipment: name, reference name, FB number, control
 * program, a change-recording flag and graphics on a General tab, with notations on a Notes tab.
 * The field objects are created once, passed to the inherited add in the constructor, laid out in
 * addTabs and connected to an EquipmentCMnetPropertiesEditor in populateFields. The graphics field
 * is the only member that depends on the constructor's InternationalizationLord, which supplies
 * the current application language info.
 */
package com.callazo.green.config.ui.properties.editors.cmnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.cmnet.EquipmentCMnetPropertiesEditor;
import com.callazo.green.config.ui.properties.ControlProgramRenderer;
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

/**
 * Equipment Properties Editor.
 */
public class EquipmentCMnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<EquipmentCMnetPropertiesEditor> {

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField fbNumberField = new TextSwingEditorField("FB Number");
    /**
     * The control program combo is built with the editable flag true. The constructor later gives
     * it a ControlProgramRenderer for its list cells.
     */
    private EnumerationSwingEditorField controlProgramField = new EnumerationSwingEditorField("Control Program", true);
    private BooleanSwingEditorField requireChangesToBeRecordedField =
            new BooleanSwingEditorField("Require operator to record any changes to equipment and when acknowledging alarms. (Audit logging must be enabled)");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private GraphicsFieldSwing graphicsField;

    public EquipmentCMnetPropertiesSwingEditor(EquipmentCMnetPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "CMnet Equipment");

        // This is created here rather than at declaration because it needs the language info from
        // the constructor argument. It must exist before add(graphicsField) below, otherwise null
        // would be passed to add.
        graphicsField = new GraphicsFieldSwing(internationalizationLord.getCurrentApplicationLanguageInfo());

        add(displayNameField);
        add(referenceNameField);
        add(fbNumberField);
        add(controlProgramField);
        add(requireChangesToBeRecordedField);
        add(notationsField);
        add(graphicsField);

        // Control program entries in the combo list are drawn by ControlProgramRenderer instead of
        // the field's default rendering.
        controlProgramField.setListCellRenderer(new ControlProgramRenderer());

    }

    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The rows follow a 10 pixel border with 10 pixel struts between them. The long
        // change-recording checkbox label sits above the graphics field, which comes last.
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(fbNumberField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(controlProgramField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(requireChangesToBeRecordedField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(graphicsField);
        return panel;
    }

    @Override
    protected void populateFields(EquipmentCMnetPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        fbNumberField.setTextEditorField(editor.getFbNumberField());
        notationsField.setNotationsField(editor.getNotationsField());
        graphicsField.setGraphicsField(editor.getGraphicsField());
        controlProgramField.setEnumerationEditorField(editor.getControlProgramField());
        // The require-changes-recorded field binds to the editor's requires change reason field,
        // whose name differs from this one.
        requireChangesToBeRecordedField.setBooleanEditorField(editor.getRequiresChangeReasonField());
    }
}
