/*
 * Caches metadata read from one equipment file (classification, version, author, last editor,
 * updateable flag, system-file and CMnet flags) and reloads it only when the file's modification
 * time changes. The constructor loads everything once through updateInternal, and update()
 * compares the stored lastModified against the file, reloading on any difference. A classification
 * failure raises InvalidEquipmentException, which stops the load.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.EquipmentClassification;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;

public class EquipmentInfo
{
    File equipmentFile;
    EquipmentClassification eqClassification;
    boolean systemFile;


    String version;
    /**
     * Modification time taken at the last load; isExpired tests for inequality, so a file whose
     * timestamp moves backwards also triggers a reload.
     */
    long lastModified;
    String authorName;
    boolean cmnet;
    
    String lastEditedBy;
    boolean isUpdateable;
    
    EquipmentInfo(File equipmentFile) throws InvalidEquipmentException
    {
        this.equipmentFile = equipmentFile;
        // Fields are filled in during construction, so a file whose classification cannot be read
        // prevents the object from being created.
        updateInternal();
    }

    public File getFile()
    {
        return equipmentFile;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isSystemFile()
    {
        return systemFile;
    }

    public boolean isCmnet()
    {
        return cmnet;
    }

    public EquipmentClassification getClassification()
    {
        return eqClassification;
    }
    
    public String getAuthorName() 
    {
        return authorName;
    }
    
    public String getLastEditedBy() 
    {
        return lastEditedBy;
    }
    
    public boolean getIsUpdateable() 
    {
        return isUpdateable;
    }

    public void update() throws InvalidEquipmentException
    {
        if(isExpired())
            updateInternal();
    }

    private void updateInternal() throws InvalidEquipmentException {
        // Classification runs first; if it throws, the other fields, including lastModified, keep
        // their previous values, so the next update() call retries the whole load.
        updateClassification();
        updateVersion();
        updateLastEditedBy();
        updateIsUpdateable();
        authorName = SystemFileIntrospector.getAuthoredBy(equipmentFile);
        systemFile = CJFileType.program.getHelper().isSystemFile(equipmentFile);
        lastModified = equipmentFile.lastModified();
        cmnet = SystemFileIntrospector.isCMnet(equipmentFile);
    }

    private boolean isExpired()
    {
        return equipmentFile.lastModified() != lastModified;
    }

    private void updateClassification() throws InvalidEquipmentException
    {
        try
        {
            String classification=SystemFileIntrospector.getEquipmentClassification(equipmentFile);

            try
            {
                // An empty classification string counts as missing; for example "12" is parsed to
                // 12 and passed to findConstant, while "12a" fails parsing and is reported as not
                // a number.
                if( classification.length() > 0 )
                    eqClassification= EquipmentClassification.findConstant(Integer.parseInt(classification));
                else
                    throw new InvalidEquipmentException("Failed to create an equipment classification for "+equipmentFile+", the number could not be found");
            }
            catch( NumberFormatException e )
            {
                throw new InvalidEquipmentException("Failed to create an equipment classification for "+equipmentFile+", \""+classification+"\" is not a number");
            }
        }
        catch( InvalidEquipmentException invalid)
        {
            // Rethrown unchanged so the specific messages above are not wrapped by the generic
            // catch below.
            throw invalid;
        }
        catch( Exception e )
        {
            // Any other failure, such as one from the introspector or findConstant, is wrapped
            // with the file name and the original cause.
            throw new InvalidEquipmentException("Failed create an equipment classification  for " +equipmentFile.getName(), e);
        }
    }

    private void updateVersion()
    {
        version = SystemFileIntrospector.getEquipmentVersion(equipmentFile);
        // A missing version becomes the empty string, so getVersion and toString show an empty
        // value instead of null.
        if(version == null)
            version = "";
    }
    private void updateLastEditedBy()
    {
        lastEditedBy = SystemFileIntrospector.getLastEditedBy(equipmentFile);
    }
    private void updateIsUpdateable()
    {
        isUpdateable = SystemFileIntrospector.getIsUpdateable(equipmentFile);
    }

    public static class InvalidEquipmentException extends CJException
    {
        public InvalidEquipmentException(String msg)
        {
            super(msg);
        }

        public InvalidEquipmentException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    @Override
    public String toString()
    {
        return getFile().getName() + ": version=" + getVersion() + " class=" + getClassification() + " system=" + isSystemFile();
    }
}
