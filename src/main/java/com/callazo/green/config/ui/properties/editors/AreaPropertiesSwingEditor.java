/*
 * Builds the Swing properties editor for an area: a General tab with name, reference name and
 * graphics fields stacked vertically, and a Notes tab for notations. Each Swing field is created
 * once and then bound by populateFields to the matching field of the given AreaPropertiesEditor,
 * so the widgets show and edit that editor's data.
 */
package com.callazo.green.config.ui.properties.editors;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.GraphicsFieldSwing;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

public class AreaPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<AreaPropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    /**
     * Not set at its declaration because it needs the current application language, which only the
     * constructor's InternationalizationLord can supply.
     */
    private GraphicsFieldSwing graphicsField;

    public AreaPropertiesSwingEditor(AreaPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "Area");
        graphicsField = new GraphicsFieldSwing(internationalizationLord.getCurrentApplicationLanguageInfo());
        // The same four field instances passed to add here are later placed into the tab panels,
        // so each widget exists only once.
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(graphicsField);
        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_AREA_PROPERTIES);
    }

    @Override
    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        // Vertical box with a 10-pixel empty border and 10-pixel struts between fields; the
        // graphics field goes last with no strut after it.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(graphicsField);

        return panel;
    }

    @Override
    protected void populateFields(AreaPropertiesEditor editor) {
        // Rebinds each Swing field to the editor passed in, which need not be the one given to the
        // constructor.
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        graphicsField.setGraphicsField(editor.getGraphicsField());
    }

}
