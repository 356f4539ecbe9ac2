/*
 * Builds a tabbed Swing properties form for a binary input point from a
 * BinaryInputPropertiesEditor. It holds the identity fields, input number, expander and input
 * type, plus notes. The constructor registers the fields with the base class, addTabs places them
 * on a General tab and a Notes tab, and populateFields binds each to its editor counterpart. All
 * three steps use the same field objects.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.BinaryInputPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BinaryInputPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<BinaryInputPropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField descriptionField = new TextSwingEditorField("Description");

    /**
     * Unlike the analog input form, there is no sensor type and no minimum, maximum or resolution
     * field.
     */
    private TextSwingEditorField inputNumberField = new TextSwingEditorField("Input Number");
    private TextSwingEditorField expanderField = new TextSwingEditorField("Expander");
    private EnumerationSwingEditorField inputTypeField = new EnumerationSwingEditorField("Input Type", false);

    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    /**
     * Registers the fields in General-tab order, with notationsField last.
     */
    public BinaryInputPropertiesSwingEditor(BinaryInputPropertiesEditor editor, InternationalizationLord lord) {
        super(editor, "Binary Input");

        add(displayNameField);
        add(referenceNameField);

        add(descriptionField);

        add(inputNumberField);
        add(expanderField);
        add(inputTypeField);

        add(notationsField);
    }

    /**
     * Notes get their own tab, built by PropertiesUtility around notationsField; everything else
     * lands on General.
     */
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * A vertical BoxLayout with a 10-pixel margin and a 10-pixel strut after each row keeps the
     * five rows evenly spaced.
     */
    private AbstractTabbedPropertiesSwingEditor.Tab createGeneralTab() {
        AbstractTabbedPropertiesSwingEditor.Tab tabPanel = new AbstractTabbedPropertiesSwingEditor.Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(descriptionField);
        tabPanel.add(Box.createVerticalStrut(10));

        // Input number and expander are placed side by side on one row.
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, inputNumberField,
                expanderField));
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(inputTypeField);
        tabPanel.add(Box.createVerticalStrut(10));

        // have leftover space go at the bottom
        tabPanel.add(new JPanel(new BorderLayout()));

        return tabPanel;
    }

    /**
     * Hooks each Swing field to the editor's matching field. Input type is the only enumeration
     * and uses setEnumerationEditorField; the notes use setNotationsField.
     */
    @Override
    protected void populateFields(BinaryInputPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        descriptionField.setTextEditorField(editor.getDescriptionField());
        inputNumberField.setTextEditorField(editor.getInputNumberField());
        expanderField.setTextEditorField(editor.getExpanderField());
        inputTypeField.setEnumerationEditorField(editor.getInputTypeField());
        notationsField.setNotationsField(editor.getNotationsField());
    }
}
