/*
 * Reports the names of unused user files, whether any unused files are present, and a count of
 * system and supporting files.
 */
package com.callazo.green.commissioningtree.record;

import java.util.List;

public class UnusedFilesRecord {
    public List<String> unusedUserFiles;
    public boolean unusedFilesPresent;
    public int systemAndSupportingFilesCount;

    /**
     * The presence flag is passed in separately rather than worked out from the list, so the
     * caller decides how the two relate.
     */
    public UnusedFilesRecord(List<String> unusedUserFiles, boolean unusedFilesPresent,
                             int systemAndSupportingFilesCount) {
        this.unusedUserFiles = unusedUserFiles;
        this.unusedFilesPresent = unusedFilesPresent;
        this.systemAndSupportingFilesCount = systemAndSupportingFilesCount;
    }

}
