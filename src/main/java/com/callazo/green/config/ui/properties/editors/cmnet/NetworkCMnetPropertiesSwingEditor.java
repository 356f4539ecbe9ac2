/*
 * Builds the smallest CMnet property sheet, for a network. It has a General tab with name and
 * reference name fields and a Notes tab around the notations field, and populateFields connects
 * those three fields to a NetworkCMnetPropertiesEditor.
 */
package com.callazo.green.config.ui.properties.editors.cmnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.cmnet.NetworkCMnetPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * The CMnet Network Properties Editor.
 */
public class NetworkCMnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<NetworkCMnetPropertiesEditor> {

    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public NetworkCMnetPropertiesSwingEditor(final NetworkCMnetPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "CMnet Network");

        // The three fields added here are the same instances laid out in addTabs and bound in
        // populateFields.
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
    }

    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        // The glue takes any spare height so the two rows stay at the top of the tab.
        panel.add(Box.createVerticalGlue());
        return panel;
    }


    @Override
    protected void populateFields(NetworkCMnetPropertiesEditor editor) {
        // Each Swing field is connected to the editor field of the same name, and no fields other
        // than these three are bound.
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
    }
}
