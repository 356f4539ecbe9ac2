/*
 * Shows a status line for the current definition editor and keeps it current by observing two
 * sources: editor switches from the CurrentMicroblockDefinitionEditorObserverable, and
 * modified-flag changes from MicroblockDefinitionEditorService. Both callbacks lead to update,
 * which rewrites the three labels. It builds them from the current editor, the overridden
 * definition names captured at construction, and the editor's modified flag. Call performCleanup
 * when the panel is discarded so that neither source keeps calling it.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;

import java.awt.FlowLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status line at the bottom of the microblock definition editor: the name of the definition
 * being edited, whether it has a working (overridden) copy and whether it has unsaved changes.
 */
public class DefinitionInformationPanel implements MicroblockDefinitionEditorChangeObserver, MicroblockDefinitionEditorService.ModifiedFlagChangedObserver
{
    private CurrentMicroblockDefinitionEditorObserverable observerable;
    private LanguageInfo languageInfo;
    /**
     * Filled once in the constructor, so a definition that becomes overridden later is not marked.
     * Matching is by definition name only.
     */
    private Set<String> overriddenDefinitionNames = new HashSet<String>();
    private JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private JLabel nameLabel = new JLabel();
    private JLabel overriddenLabel = new JLabel();
    private JLabel modifiedLabel = new JLabel();
    /**
     * Starts null and changes only in editorChanged, so the panel shows "No definition selected"
     * until the observable next notifies, even if an editor is already current when the panel is
     * built.
     */
    private MicroblockDefinitionEditor currentEditor;

    public DefinitionInformationPanel(CurrentMicroblockDefinitionEditorObserverable observerable, LanguageInfo languageInfo, List<MicroblockDefinition> overriddenDefinitions)
    {
        this.observerable = observerable;
        this.languageInfo = languageInfo;
        // A null list is treated as no overridden definitions.
        if (overriddenDefinitions != null)
            for (MicroblockDefinition definition : overriddenDefinitions)
                overriddenDefinitionNames.add(definition.getDefinitionName());
        mainPanel.setBorder(BorderFactory.createEtchedBorder());
        mainPanel.add(nameLabel);
        mainPanel.add(overriddenLabel);
        mainPanel.add(modifiedLabel);
        observerable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addModifiedFlagChangedObserver(this, true);
        update();
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public void performCleanup()
    {
        observerable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeModifiedFlagChangedObserver(this);
    }

    public void editorChanged(MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        currentEditor = microblockDefinitionEditor;
        update();
    }

    public void modifiedFlagChanged(MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        // Modified notifications come for any editor; only an editor that is the same object as
        // the one displayed causes a refresh.
        if (microblockDefinitionEditor == currentEditor)
            update();
    }

    private void update()
    {
        // With no editor, all three labels are reset so that text left from the previous
        // definition disappears.
        if (currentEditor == null)
        {
            nameLabel.setText("No definition selected");
            overriddenLabel.setText("");
            modifiedLabel.setText("");
            return;
        }
        String name = currentEditor.getDefinitionName();
        nameLabel.setText("Definition: " + name);
        overriddenLabel.setText(overriddenDefinitionNames.contains(name) ? "(working copy)" : "");
        modifiedLabel.setText(currentEditor.isModified() ? "*modified*" : "");
    }
}
