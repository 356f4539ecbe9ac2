/*
 * Shows the properties of a node created by an add-on: one General tab holding editable name and
 * reference name fields plus a read-only label naming the creating add-on. populateFields binds
 * the two text fields to the given CustomNodePropertiesEditor, while the label's text is fixed
 * when the tab is built.
 */
package com.callazo.green.config.ui.properties.editors;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.CustomNodePropertiesEditor;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CustomNodePropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<CustomNodePropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");

    public CustomNodePropertiesSwingEditor(final CustomNodePropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "Add-on Created Node");
        add(displayNameField);
        add(referenceNameField);
    }

    @Override
    protected void addTabs() {
        addTab("General", createGeneralTab());
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        // The add-on label is built once, when the tab is created, so its text reflects the editor
        // held at that moment rather than one passed later to populateFields.
        panel.add(createAddOnInfoLabel());
        return panel;
    }

    private JComponent createAddOnInfoLabel() {
        // Reads the inherited editor field; for an add-on named Foo the label reads This was
        // created by add-on 'Foo'.
        String description = "This was created by add-on '" + editor.getAddOnThatCreatedThisNode() + "'";
        JComponent label = new JLabel(description);
        return leftJustifyComponent(label);
    }

    /**
     * A horizontal box followed by glue pins the component to the left edge, so its position does
     * not depend on its own alignment inside the vertical tab layout.
     */
    private JComponent leftJustifyComponent(JComponent component) {
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
        wrapper.add(component);
        wrapper.add(Box.createHorizontalGlue());
        return wrapper;
    }

    @Override
    protected void populateFields(CustomNodePropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
    }

}
