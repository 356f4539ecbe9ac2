/*
 * Options field in which each option wraps a GroupInfoHolder for one discovered group that has
 * members. A change in the watched directory field makes every holder recompute its destination
 * file and existence flag, after which the field revalidates and asks the UI to refresh, so labels
 * built by the holder's toString show which files will be merged. Validation demands at least one
 * selected option. The selected holders are handed to generation when the dialog is saved.
 */
package com.callazo.thirdparty.foundation.generator;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.FileEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractOptionsEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupOptionsEditorField extends AbstractOptionsEditorField<GroupOptionsEditorField.GroupOption, List<DiscoveredObjectGroup>, List<DiscoveredObjectGroup>> {
    /**
     * Directory field shared with the properties editor; its value decides every holder's
     * destination file.
     */
    private FileEditorField destinationDirectoryEditorField;

    public class GroupOption extends AbstractOptionsEditorField.AbstractOption {

        /**
         * The option's value is the holder, which getGroupInfoHolder casts back.
         */
        GroupOption(GroupInfoHolder inValue, boolean inEnabled) {
            super(GroupOptionsEditorField.this, inValue, inEnabled);
        }

        public GroupInfoHolder getGroupInfoHolder() {
            return (GroupInfoHolder) getValue();
        }

        @Override
        protected void setEnabledWithoutNotification(boolean inEnabled) {
            super.setEnabledWithoutNotification(inEnabled);
        }
    }

    public GroupOptionsEditorField(boolean isTemplate, FileEditorField destinationDirectoryEditorField) {
        super(isTemplate);

        // refresh the group options whenever the destination directory changes
        this.destinationDirectoryEditorField = destinationDirectoryEditorField;
        // Keeps the holders' files and merge labels in step with the directory the user is
        // choosing.
        this.destinationDirectoryEditorField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
            @Override
            public void valueChanged() {
                updateOptions();
            }
        });

    }

    @Override
    public void initialize(List<DiscoveredObjectGroup> inSupplyDataCache, List<DiscoveredObjectGroup> inInitValue, PropertiesEditor inParentPropertiesEditor) {
        super.initialize(inSupplyDataCache, inInitValue, inParentPropertiesEditor);
        // Refreshes the holders after the base class has set up its options, so validation and the
        // UI reflect the current directory from the start.
        updateOptions();
    }

    @Override
    protected List<GroupOption> buildOptionsList(List<DiscoveredObjectGroup> allDiscoverObjectGroups, List<DiscoveredObjectGroup> initialDiscoverObjectGroups) {
        File destinationDirectory = destinationDirectoryEditorField.getFile();
        List<GroupOption> groupOptions = new ArrayList<>();

        for (DiscoveredObjectGroup group : allDiscoverObjectGroups) {
            // Groups with no members get no option, so they can never be selected for generation.
            if (!group.hasMembers())
                continue;

            GroupInfoHolder groupInfoHolder = new GroupInfoHolder(group, destinationDirectory);
            // The enabled flag is true only for groups in the initial list; the properties editor
            // passes an empty list, so each option is built with false.
            GroupOption groupOption = new GroupOption(groupInfoHolder, initialDiscoverObjectGroups.contains(group));
            groupOptions.add(groupOption);
        }

        return groupOptions;
    }

    @Override
    protected EditorFieldError validate() {
        if (!hasSelectedItem()){
            return new BasicEditorFieldError("You must check at least one control program");
        }
        return null;    // All good we are valid
    }

    private void updateOptions() {
        boolean doesDestinationFileExist = false;
        File destinationDirectory = destinationDirectoryEditorField.getFile();

        for (GroupOption groupOption : getOptions()) {
            GroupInfoHolder groupInfoHolder = groupOption.getGroupInfoHolder();

            // Holders are updated in place, so the option values stay the same objects that
            // generation later receives.
            groupInfoHolder.updateFile(destinationDirectory);

            if (groupInfoHolder.doesDestinationFileExist()) {
                doesDestinationFileExist = true;
            }
        }

        // update the validation
        revalidate();
        // Lets the UI redraw option labels, since each holder's toString changes with the
        // existence flag.
        notifyUIStateUpdated();

    }


    public List<GroupInfoHolder> getSelectedGroupInfoHoldersToWriteOut() {
        List<GroupInfoHolder> groupInfoHolderList = new ArrayList<>();

        // Each value is cast to GroupInfoHolder because buildOptionsList creates options only from
        // holders.
        for (Object groupInfoHolder : getOptionValues(true)) {
            groupInfoHolderList.add((GroupInfoHolder) groupInfoHolder);
        }
        return groupInfoHolderList;
    }
}
