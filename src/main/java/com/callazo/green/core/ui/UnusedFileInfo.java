/*
 * Holds the names of unused system and user files plus a count of supporting files. The
 * constructor sorts both lists in place, so the caller's lists are reordered and must be mutable.
 * The getters return those same sorted lists.
 */
package com.callazo.green.core.ui;

import java.util.Collections;
import java.util.List;

public class UnusedFileInfo {

    private List<String> unusedSystemFiles;
    private List<String> unusedUserFiles;
    private int supportingFileCount;

    public UnusedFileInfo(List<String> unusedSystemFiles, List<String> unusedUserFiles, int supportingFileCount) {
        this.unusedSystemFiles = unusedSystemFiles;
        this.unusedUserFiles = unusedUserFiles;
        this.supportingFileCount = supportingFileCount;

        sortFiles();
    }

    private void sortFiles() {
        Collections.sort(unusedSystemFiles);
        Collections.sort(unusedUserFiles);
    }

    public List<String> getUnusedSystemFiles() {
        return this.unusedSystemFiles;
    }

    public List<String> getUnusedUserFiles() {
        return this.unusedUserFiles;
    }

    public int getSupportingFileCount() {
        return this.supportingFileCount;
    }

    public int getSystemAndSupportingFileCount() {
        // User files are left out; only system files and supporting files are counted.
        return unusedSystemFiles.size() + supportingFileCount;
    }

    public boolean containsFiles() {
        // True when any of the three counts is nonzero.
        return unusedSystemFiles.size() + unusedUserFiles.size() + supportingFileCount > 0;
    }

}
