package com.callazo.thirdparty.foundation.generator;

import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;

import java.io.File;

/**
 * Pairs a group with its output file and whether that file already existed when last checked.
 */
public class GroupInfoHolder {
    private DiscoveredObjectGroup group;
    private File destinationFile;    // null when no destination directory is set
    private boolean doesDestinationFileExist;

    public GroupInfoHolder(DiscoveredObjectGroup group, File destinationDirectory) {
        this.group = group;
        updateFile(destinationDirectory);
    }

    /**
     * Must be called again when the directory changes; the existence flag is captured here and not
     * rechecked later.
     */
    void updateFile(File destinationDirectory) {
        if (destinationDirectory == null)
        {
            destinationFile = null;
            doesDestinationFileExist = false;
            return;
        }

        destinationFile = GenerateControlProgramService.getGeneratedEquipmentFile(group, destinationDirectory);
        // Checked without the serializer's extension normalisation, so it can differ from the file
        // actually merged.
        doesDestinationFileExist = destinationFile.exists();
    }

    public DiscoveredObjectGroup getGroup() {
        return group;
    }

    public File getDestinationFile() {
        return destinationFile;
    }

    public boolean doesDestinationFileExist() {
        return doesDestinationFileExist;
    }

    /**
     * When the given destination directory contains a control program file with the same name as the group then
     * its display name is the group name followed by '(file exists and changes will be merged.)'.  Otherwise the display
     * name will just be the group name.
     */
    @Override
    public String toString() {
        String string = group.getName();
        if (doesDestinationFileExist)
            string += " (file exists and changes will be merged.)";

        return string;
    }
}
