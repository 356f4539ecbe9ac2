/*
 * Builds a Swing form for a source tree with a General tab, a Source Rules tab that appears only
 * when supported, and a Notes tab. The constructor registers the text and notes fields. addTabs
 * then builds the tabs, creating the rules editor and its tab only when the editor supplies a
 * rules editor that supports source rules. populateFields binds the fields, shows the tree name
 * row only for user-defined trees, initializes the rules editor if it exists, and picks the tab
 * that opens first. It reads treeNamePanel and generalTab, which addTabs assigns, so the tabs must
 * be built before fields are populated.
 */
package com.callazo.green.config.ui.properties.editors;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.SourceTreePropertiesEditor;
import com.callazo.green.config.foundation.services.sourcetree.SourceTreeRulesEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.SourceTreeRulesSwingEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class SourceTreePropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<SourceTreePropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField treeNameField = new TextSwingEditorField("Tree Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    /**
     * This stays null when the node has no rules editor or does not support source rules, so every
     * use checks it for null first.
     */
    private SourceTreeRulesSwingEditor sourceTreeRulesSwingEditor;
    private Tab generalTab;
    private Tab sourceRulesTab;
    private JPanel treeNamePanel;

    public SourceTreePropertiesSwingEditor(SourceTreePropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "System");

        add(displayNameField);
        add(treeNameField);
        add(referenceNameField);
        add(notationsField);

        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_25);
    }

    @Override
    protected void populateFields(SourceTreePropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        treeNameField.setTextEditorField(editor.getTreeNameField());
        // The tree name field is bound even when hidden; only its row, label and spacing included,
        // is toggled.
        if (editor.isForUserDefinedSourceTree()) {
            treeNamePanel.setVisible(true);
        } else {
            treeNamePanel.setVisible(false);
        }

        if (sourceTreeRulesSwingEditor != null) {
            sourceTreeRulesSwingEditor.initialize(editor.getSourceTreeRulesEditor());
        }
        // A new tree opens on General, and an existing tree opens on Source Rules. If the rules
        // tab was never created, sourceRulesTab is null and General is selected instead.
        tabbedPane.setSelectedComponent(getEditor().isNewTree() || sourceRulesTab == null ? generalTab : sourceRulesTab);
    }

    protected void addTabs() {
        generalTab = createGeneralTab();
        addTab("General", generalTab);
        // The call order sets the tab order to General, Source Rules (when present), then Notes.
        addSourceRulesTab();
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private void addSourceRulesTab() {
        SourceTreeRulesEditor treeRuleEditor = getEditor().getSourceTreeRulesEditor();
        // Both checks are needed, because the editor may return no rules editor at all, or one for
        // a node without source rules.
        if (treeRuleEditor != null && treeRuleEditor.doesThisNodeSupportsSourceRules()) {
            sourceTreeRulesSwingEditor = new SourceTreeRulesSwingEditor();

            sourceRulesTab = new Tab(new BorderLayout());

            sourceRulesTab.add(sourceTreeRulesSwingEditor.getMainPanel(), BorderLayout.CENTER);
            // The 60-pixel strut in the south slot keeps empty space below the rules panel.
            sourceRulesTab.add(Box.createVerticalStrut(60), BorderLayout.SOUTH);

            addTab("Source Rules", sourceRulesTab);
        }
    }

    private Tab createGeneralTab() {
        Tab tabPanel = new Tab();

        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));

        treeNamePanel = new JPanel();
        treeNamePanel.setLayout(new BoxLayout(treeNamePanel, BoxLayout.Y_AXIS));
        treeNamePanel.add(treeNameField.getComponent());
        treeNamePanel.add(Box.createVerticalStrut(10));
        // The tree name field sits inside treeNamePanel as a raw component, so it is registered
        // only for error tracking, and hiding treeNamePanel hides it together with its spacing.
        tabPanel.addForErrorTrackingOnly(treeNameField);
        tabPanel.add(treeNamePanel);
        tabPanel.add(referenceNameField);

        // The glue absorbs extra height so the fields stay at the top of the tab.
        tabPanel.add(Box.createVerticalGlue());
        return tabPanel;
    }

    @Override
    public void setFont(Font font){
        super.setFont(font);
        // The rules editor only exists when the node supports source rules
        if (sourceTreeRulesSwingEditor != null) {
            sourceTreeRulesSwingEditor.setFont(font);
        }
    }
}
