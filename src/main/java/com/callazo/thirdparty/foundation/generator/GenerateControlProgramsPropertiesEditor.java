/*
 * Dialog model for choosing a destination directory and the groups to generate. The constructor
 * builds a directory chooser preloaded with the document's last generated directory and a group
 * options field that watches it and lists the editor's groups, all selected. Saving stores the
 * chosen directory on the document, then runs generation for the selected groups before returning.
 */
package com.callazo.thirdparty.foundation.generator;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.FileEditorField;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.EditorDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GenerateControlProgramsPropertiesEditor extends AbstractCancelablePropertiesEditor {
    private GroupOptionsEditorField groupOptionsEditorField;
    private FileEditorField destinationDirectoryEditorField;
    private EditorDocument<DiscoveredObjectsGroupingEditor> editorDocument;
    private Foundation foundation;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private LanguageInfo applicationLanguageInfo;
    private GenerateControlProgramService.Interaction interaction;

    public GenerateControlProgramsPropertiesEditor(boolean isTemplate, EditorDocument<DiscoveredObjectsGroupingEditor> editorDocument, Foundation foundation, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo applicationLanguageInfo, GenerateControlProgramService.Interaction interaction) {
        super(isTemplate);
        this.editorDocument = editorDocument;
        this.foundation = foundation;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.interaction = interaction;

        // Created before the group field because that field registers an observer on it and reads
        // its file when building options.
        destinationDirectoryEditorField = FileEditorField.createDirectoryChooser(isTemplate, true, false);
        File generatedDirectory = editorDocument.getGeneratedDirectory();
        // A document with no stored directory starts the chooser empty, and every group then has a
        // null destination file.
        destinationDirectoryEditorField.initialize(generatedDirectory == null ? null : generatedDirectory.getAbsolutePath(), this);

        groupOptionsEditorField = new GroupOptionsEditorField(isTemplate, destinationDirectoryEditorField);
        // The initial value list is empty, so the starting selection comes only from selectAll
        // below.
        groupOptionsEditorField.initialize(editorDocument.getEditor().getGroups(), new ArrayList<>(), this);
        groupOptionsEditorField.selectAll();
    }

    public GroupOptionsEditorField getGroupOptionsEditorField() {
        return groupOptionsEditorField;
    }

    public FileEditorField getDestinationDirectoryEditorField() {
        return destinationDirectoryEditorField;
    }

    @Override
    protected boolean saveSettings() {
        // The directory is stored before generation, so it is remembered even if generation is
        // cancelled.
        editorDocument.setGeneratedDirectory(destinationDirectoryEditorField.getFile());
        List<GroupInfoHolder> groupInfoHolders = getGroupOptionsEditorField().getSelectedGroupInfoHoldersToWriteOut();
        GenerateControlProgramService.generateControlPrograms(groupInfoHolders, editorDocument, foundation, languageLocaleCorrelator, applicationLanguageInfo, interaction);
        return true;
    }

}
