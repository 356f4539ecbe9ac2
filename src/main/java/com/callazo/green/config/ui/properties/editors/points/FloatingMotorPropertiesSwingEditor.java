/*
 * Builds a tabbed Swing properties form for a floating motor point, backed by a
 * FloatingMotorPropertiesEditor. Besides the identity fields and a range row, it has two parallel
 * groups of output number, expander and output type, one for open and one for close. The
 * constructor registers every field with the base class, addTabs builds General and Notes tabs,
 * and populateFields binds each field to the editor's matching open or close field. The two groups
 * are drawn inside titled panels that hold only the field components, so each group's fields are
 * also registered with the tab through addForErrorTrackingOnly.
 */
package com.callazo.green.config.ui.properties.editors.points;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.points.FloatingMotorPropertiesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class FloatingMotorPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<FloatingMotorPropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Display Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private TextSwingEditorField descriptionField = new TextSwingEditorField("Description");

    /**
     * The open and close groups use identical labels. Only the "Open" and "Close" titled borders
     * drawn around each group tell them apart on screen, and mixing up the two sets in
     * populateFields would not show in the labels.
     */
    private TextSwingEditorField openOutputNumberField = new TextSwingEditorField("Output Number");
    private TextSwingEditorField openExpanderField = new TextSwingEditorField("Expander");
    private EnumerationSwingEditorField openOutputTypeField = new EnumerationSwingEditorField("Output Type", false);

    private TextSwingEditorField closeOutputNumberField = new TextSwingEditorField("Output Number");
    private TextSwingEditorField closeExpanderField = new TextSwingEditorField("Expander");
    private EnumerationSwingEditorField closeOutputTypeField = new EnumerationSwingEditorField("Output Type", false);

    /**
     * Minimum, maximum and resolution form the first row under the identity fields, ahead of the
     * two output groups.
     */
    private TextSwingEditorField minimumValueField = new TextSwingEditorField("Minimum Value");
    private TextSwingEditorField maximumValueField = new TextSwingEditorField("Maximum Value");
    private TextSwingEditorField resolutionField = new TextSwingEditorField("Resolution");

    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    /**
     * Registers fields in declaration order: identity, open group, close group, range, then notes.
     * The range fields come last here even though they sit above the groups on the General tab.
     */
    public FloatingMotorPropertiesSwingEditor(FloatingMotorPropertiesEditor editor, InternationalizationLord lord) {
        super(editor, "Floating Motor");

        add(displayNameField);
        add(referenceNameField);

        add(descriptionField);

        add(openOutputNumberField);
        add(openExpanderField);
        add(openOutputTypeField);

        add(closeOutputNumberField);
        add(closeExpanderField);
        add(closeOutputTypeField);

        add(minimumValueField);
        add(maximumValueField);
        add(resolutionField);

        add(notationsField);
    }

    /**
     * Notes get a separate tab built around notationsField; everything else is on General.
     */
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Vertical BoxLayout with a 10-pixel margin. Unlike the other rows, the Close group is
     * followed by no strut, so the filler panel comes right after it.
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

        // first row - 3 fields
        tabPanel.add(PropertiesUtility.createMultipleHorizontalFieldLayout(tabPanel, minimumValueField,
                maximumValueField, resolutionField));
        // The strut separates the range row from the first titled group.
        tabPanel.add(Box.createVerticalStrut(10));

        // second row - 3 fields horizontally, but these are grouped in a titled border panel
        tabPanel.add(createInputNumberExpanderPanel(tabPanel, "Open", openOutputNumberField,
                openExpanderField, openOutputTypeField));
        tabPanel.add(Box.createVerticalStrut(10));

        // third row - another set of 3 fields
        tabPanel.add(createInputNumberExpanderPanel(tabPanel, "Close", closeOutputNumberField,
                closeExpanderField, closeOutputTypeField));

        // have leftover space go at the bottom
        tabPanel.add(new JPanel(new BorderLayout()));

        return tabPanel;
    }

    /**
     * Builds one titled group: the three fields in a row with 10-pixel horizontal gaps. It is
     * called twice, with the "Open" fields and then the "Close" fields.
     */
    private Component createInputNumberExpanderPanel(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, String title, TextSwingEditorField outputNumberField, TextSwingEditorField expanderField, EnumerationSwingEditorField outputTypeField) {
        JPanel panel = new JPanel();
        // X-axis BoxLayout places the three components left to right in the order added.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // The outer titled border carries the group name. The inner empty border adds 10 pixels on
        // the left, bottom and right and none on top, leaving the title as the only top spacing.
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        // Each field's getComponent is placed in the panel, rather than the field object itself as
        // createGeneralTab does for the other rows.
        panel.add(outputNumberField.getComponent());
        panel.add(Box.createHorizontalStrut(10));
        panel.add(expanderField.getComponent());
        panel.add(Box.createHorizontalStrut(10));
        panel.add(outputTypeField.getComponent());

        // Because only the components went into the panel, each field object is separately handed
        // to the tab through addForErrorTrackingOnly.
        tabPanel.addForErrorTrackingOnly(outputNumberField);
        tabPanel.addForErrorTrackingOnly(expanderField);
        tabPanel.addForErrorTrackingOnly(outputTypeField);
        return panel;
    }

    /**
     * Binds each Swing field to its editor counterpart, keeping open fields with the open getters
     * and close fields with the close getters.
     */
    @Override
    protected void populateFields(FloatingMotorPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        descriptionField.setTextEditorField(editor.getDescriptionField());

        // Open group: two text fields and one enumeration, bound in the same order they are laid
        // out.
        openOutputNumberField.setTextEditorField(editor.getOpenOutputNumberField());
        openExpanderField.setTextEditorField(editor.getOpenExpanderField());
        openOutputTypeField.setEnumerationEditorField(editor.getOpenOutputTypeField());

        // Close group mirrors the open group with the close getters.
        closeOutputNumberField.setTextEditorField(editor.getCloseOutputNumberField());
        closeExpanderField.setTextEditorField(editor.getCloseExpanderField());
        closeOutputTypeField.setEnumerationEditorField(editor.getCloseOutputTypeField());

        // Range fields and notes are bound last.
        minimumValueField.setTextEditorField(editor.getMinimumValueField());
        maximumValueField.setTextEditorField(editor.getMaximumValueField());
        resolutionField.setTextEditorField(editor.getResolutionField());
        notationsField.setNotationsField(editor.getNotationsField());
    }
}
