/*
 * Builds a tabbed Swing properties page for a generic microblock model editor, with a General tab
 * of name and description text fields and a Notes tab wrapped around one notations field. The
 * constructor creates the Description field only when the model editor has one. createGeneralTab
 * and populateFields both check that field for null, so the three steps stay in step.
 * populateFields connects each Swing field to the matching field of the model editor it is given.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.GenericMicroblockPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Swing-based properties editor for configuring generic microblock points.
 *
 * @see com.callazo.green.config.foundation.properties.editors.points.GenericMicroblockPropertiesEditor
 */
public class GenericMicroblockPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<GenericMicroblockPropertiesEditor>
{
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    /**
     * Stays null unless the constructor's editor returns a description field, so every later use
     * must check it first.
     */
    private TextSwingEditorField descriptionField;
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    public GenericMicroblockPropertiesSwingEditor(GenericMicroblockPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        // The page title is read from the model editor rather than fixed here.
        super(editor, editor.getTitle());

        // The choice is made once, from the editor passed to the constructor. A model editor later
        // given to populateFields cannot add or remove the Description field.
        if (editor.getDescriptionField() != null) {
            descriptionField = new TextSwingEditorField("Description");
            add(descriptionField);
        }
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
    }

    @Override
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Creates General tab panel.
     *
     * @return Entity Properties General tab
     */
    private Tab createGeneralTab() {
        Tab tabPanel = new Tab();
        // Y_AXIS stacks the fields top to bottom, and the empty border leaves 10 pixels on each
        // side.
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        // The strut goes inside the check, so an absent description leaves no trailing 10 pixel
        // gap.
        if (descriptionField != null) {
            tabPanel.add(Box.createVerticalStrut(10));
            tabPanel.add(descriptionField);
        }
        // Glue takes any spare height, so the fields stay packed at the top instead of spreading
        // apart.
        tabPanel.add(Box.createVerticalGlue());

        return tabPanel;
    }

    @Override
    protected void populateFields(GenericMicroblockPropertiesEditor modelEditor) {
        displayNameField.setTextEditorField(modelEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(modelEditor.getReferenceNameField());
        notationsField.setNotationsField(modelEditor.getNotationsField());
        // This is skipped when the constructor built no Description field, because calling a
        // method on the null field would throw.
        if (descriptionField != null) {
            descriptionField.setTextEditorField(modelEditor.getDescriptionField());
        }
    }
}
