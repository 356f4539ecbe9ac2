/*
 * Swing view for replicating equipment, where the user chooses whether to specify an object
 * instance and gives a starting number for it. populateFields binds the boolean option, the
 * starting number and the first and last object instance previews to the replication property
 * editor. addAdditionalFieldsToGeneralTab places the option and then the indented starting number
 * on the general tab. addExtraRowsToPreview adds one row showing the resulting object instance
 * range.
 */
package com.callazo.green.config.ui.replication.editors;

import com.callazo.green.config.foundation.services.replication.editors.EquipmentReplicationPropertyEditor;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EquipmentReplicationSwingPropertyEditor extends PlainNodeReplicationSwingPropertyEditor<EquipmentReplicationPropertyEditor>
{
    private TextSwingEditorField objectInstanceStartingNumberField = new TextSwingEditorField("Starting Object Instance Number");
    private BooleanSwingEditorField specifyObjectInstanceField = new BooleanSwingEditorField("Specify Object Instance");

    private TextSwingEditorField firstObjectInstancePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastObjectInstancePreviewField = new TextSwingEditorField(null);
    
    public EquipmentReplicationSwingPropertyEditor(EquipmentReplicationPropertyEditor editor)
    {
        super(editor);
    }

    @Override
    protected void populateFields(EquipmentReplicationPropertyEditor editor)
    {
        // The superclass binds its shared fields before the object instance option, starting
        // number and previews are bound.
        super.populateFields(editor);
        objectInstanceStartingNumberField.setTextEditorField(editor.getObjectInstanceStartingNumberField());
        specifyObjectInstanceField.setBooleanEditorField(editor.getSpecifyObjectInstanceField());

        firstObjectInstancePreviewField.setTextEditorField(editor.getFirstObjectInstancePreviewField());
        lastObjectInstancePreviewField.setTextEditorField(editor.getLastObjectInstancePreviewField());
    }

    @Override
    protected void addAdditionalFieldsToGeneralTab(AbstractTabbedPropertiesSwingEditor.Tab tabPanel)
    {
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(specifyObjectInstanceField);
        tabPanel.add(Box.createVerticalStrut(10));

        // A horizontal panel with a 20-pixel empty left border indents the starting number beneath
        // the Specify Object Instance option.
        JPanel indentionPanel = new JPanel();
        indentionPanel.setLayout(new BoxLayout(indentionPanel, BoxLayout.X_AXIS));
        indentionPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        // Only the field's component goes into the wrapper panel, so the field itself is not added
        // to the tab through tabPanel.add.
        indentionPanel.add(objectInstanceStartingNumberField.getComponent());
        tabPanel.add(indentionPanel);

        // Because the field reaches the tab only inside the wrapper, it is registered separately
        // so its errors are still tracked.
        tabPanel.addForErrorTrackingOnly(objectInstanceStartingNumberField);
    }

    @Override
    protected void addExtraRowsToPreview(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, JPanel panel)
    {
        // Registers these 2 fields, which are displayed together, for error tracking only
        tabPanel.addForErrorTrackingOnly(firstObjectInstancePreviewField);
        tabPanel.addForErrorTrackingOnly(lastObjectInstancePreviewField);

        // The preview row is a label followed by the first and last object instance values.
        panel.add(new JLabel("Object Instance"));
        panel.add(firstObjectInstancePreviewField.getComponent());
        panel.add(lastObjectInstancePreviewField.getComponent());
    }
    
    @Override
    protected int getNumberOfExtraRowsInPreview()
    {
        // Matches the single object instance row that addExtraRowsToPreview adds.
        return 1;
    }
}
