/*
 * Compares a controller file with a SAL file for an update. It flags whether an update is not
 * available or the controller is newer, and lists the new files.
 */
package com.callazo.green.commissioningtree.record;

import java.util.List;

public class UpdateStatusRecord {
    public Boolean notAvailable;
    public Boolean controllerIsNewer;
    public String controllerFile;
    public String salFile;
    public List<String> newFiles;
}
