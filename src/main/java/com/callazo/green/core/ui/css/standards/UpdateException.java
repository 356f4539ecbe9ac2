/*
 * Unchecked exception describing a failure to upgrade one file or directory, with a critical flag
 * and a partial-upgrade flag. init keeps the file and derives a directory: the file itself when it
 * is a directory, otherwise its parent when that is one.
 */
package com.callazo.green.core.ui.css.standards;

import java.io.File;

public class UpdateException extends RuntimeException
{
    private File working;
    private File directory;
    private boolean partialUpgrade = false;
    private boolean critical = false;

    /**
     * A null file leaves the failed file and directory unset.
     */
    public UpdateException(File workingFile, String message) {
        super(message);
        if (workingFile != null)
            init(workingFile, false);
    }

    public UpdateException(File workingFile, String message, boolean critical) {
        super(message);
        if (workingFile != null)
            init(workingFile, critical);
    }
    
    public UpdateException(File workingFile, String message, Throwable t) {
        super(message, t);
        init(workingFile, false);
    }

    public UpdateException(File workingFile, String message, boolean critical, Throwable t) {
        super(message, t);
        init(workingFile, critical);
    }

    public File getFailedUpgradeFile() {
        return working;
    }

    public void setPartialUpgrade(boolean isPartialUpgrade){
            partialUpgrade = isPartialUpgrade;
    }

    public boolean isPartialUpgrade(){
            return partialUpgrade;
    }

    /**
     * Rechecks the file system on each call, so null comes back once the directory no longer
     * exists.
     */
    public String getDirectory() {
        return (directory != null && directory.isDirectory()) ? directory.getAbsolutePath() : null;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
    
    private void init(File file, boolean critical){
            working = file;
            this.critical = critical; 
            if(file.isDirectory())
                    directory = file;
            else
            {   
                    File parent = working.getParentFile();
                    if(parent != null && parent.isDirectory())
                            directory = parent;
            }
    }
}
