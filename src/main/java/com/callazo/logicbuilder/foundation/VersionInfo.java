/*
 * Holds the version and date metadata of a saved file. It keeps five timestamps, the builder
 * versions that created and last modified the file, a current and a last-saved file format
 * version, and a prerelease flag. The constructor stamps every date with the moment of creation
 * and both builder versions with the current builder version. Deserializing or saving code then
 * overwrites the fields through setters. The class fills the VersionText.VersionInfo role for that
 * serializer.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.VersionText;

import java.util.Calendar;
import java.util.Date;

public class VersionInfo implements VersionText.VersionInfo
{
    private Calendar structureModifiedDate;
    private Calendar propertyModifiedDate;
    private Calendar propertyPageModifiedDate;
    private Calendar fileCreationDate;
    private Calendar fileModifiedDate;
    private float creationLogicBuilderVersion;
    private float modifiedLogicBuilderVersion;
    /**
     * Turns true only through setFileFormatVersion, so callers can tell an explicitly set value
     * from the default 0, even when 0 itself was set.
     */
    private boolean hasFileFormatVersion = false;
    private float fileFormatVersion;
    private float lastSavedFileFormatVersion;
    private boolean isPrereleaseVersion = false; 

    /**
     * Each date starts as the construction moment in the default time zone and locale. Both format
     * versions start at 0 and the prerelease flag at false until a reader or the saver sets them.
     */
    public VersionInfo()
    {
        structureModifiedDate = Calendar.getInstance();
        propertyModifiedDate = Calendar.getInstance();
        propertyPageModifiedDate = Calendar.getInstance();
        fileCreationDate = Calendar.getInstance();
        fileModifiedDate = Calendar.getInstance();

        creationLogicBuilderVersion = LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION;
        modifiedLogicBuilderVersion = LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION;
        fileFormatVersion = 0;
        lastSavedFileFormatVersion = 0; 
    }

    public float getCreationLogicBuilderVersion()
    {
        return creationLogicBuilderVersion;
    }

    public void setCreationLogicBuilderVersion(float creationLogicBuilderVersion)
    {
        this.creationLogicBuilderVersion = creationLogicBuilderVersion;
    }

    public float getFileFormatVersion()
    {
        return fileFormatVersion;
    }

    public void setFileFormatVersion(float fileFormatVersion)
    {
        this.fileFormatVersion = fileFormatVersion;
        hasFileFormatVersion = true;
    }

    public float getLastSavedFileFormatVersion()
    {
        return lastSavedFileFormatVersion;
    }
    
    public void setLastSavedFileFormatVersion(float lastSavedFileFormatVersion)
    {
        this.lastSavedFileFormatVersion = lastSavedFileFormatVersion;
    }

    public float getModifiedLogicBuilderVersion()
    {
        return modifiedLogicBuilderVersion;
    }

    public void setModifiedLogicBuilderVersion(float modifiedLogicBuilderVersion)
    {
        this.modifiedLogicBuilderVersion = modifiedLogicBuilderVersion;
    }


    /**
     * Every Calendar getter returns the held object itself, so a caller that changes it changes
     * this record.
     */
    public Calendar getFileCreationDate()
    {
        return fileCreationDate;
    }

    /**
     * Every Date setter updates the Calendar already held instead of replacing it, so a Calendar
     * obtained earlier from the getter also shows the new time.
     */
    public void setFileCreationDate(Date fileCreationDate) {
        this.fileCreationDate.setTime(fileCreationDate);
    }

    public Calendar getFileModifiedDate()
    {
        return fileModifiedDate;
    }

    public void setFileModifiedDate(Date fileModifiedDate) {
        this.fileModifiedDate.setTime(fileModifiedDate);
    }

    public Calendar getPropertyModifiedDate()
    {
        return propertyModifiedDate;
    }

    public void setPropertyModifiedDate(Date propertyModifiedDate) {
        this.propertyModifiedDate.setTime(propertyModifiedDate);
    }

    public Calendar getPropertyPageModifiedDate()
    {
        return propertyPageModifiedDate;
    }

    public void setPropertyPageModifiedDate(Date propertyPageModifiedDate) {
        this.propertyPageModifiedDate.setTime(propertyPageModifiedDate);
    }

    public Calendar getStructureModifiedDate()
    {
        return structureModifiedDate;
    }

    public void setStructureModifiedDate(Date structureModifiedDate) {
        this.structureModifiedDate.setTime(structureModifiedDate);
    }

    public boolean isPrereleaseVersion() {
        return isPrereleaseVersion;
    }

    public void setIsPrereleaseVersion(boolean prereleaseVersion) {
        isPrereleaseVersion = prereleaseVersion;
    }

    public boolean hasFileFormatVersion()
        {
            return hasFileFormatVersion;
        }

    /**
     * Text form through Float.toString: 2.5f gives "2.5" and the default 0 gives "0.0".
     */
    public String getFileVersion()
    {
        return Float.toString(getFileFormatVersion());
    }
}
