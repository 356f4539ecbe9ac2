/*
 * Represents a device's TouchView screen file, read as BACnet object FILE:40 and handled as
 * program number 40. It gives SourceFile the TouchView inflator, the device's screen download
 * signature and modification date, and local and global file locations. validateForDownload copies
 * the file's signature into the device when the two differ, and access specifiers are computed
 * once and cached.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TouchViewGQLAccessSpecifierConverter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.GcpFileProvider;
import com.callazo.green.core.utility.SystemFileIntrospector;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TouchViewSourceFile extends SourceFile
{
    protected TouchViewSourceFile(CoreHWDevice device)
    {
        super(device);
        programNumber = 0x28;  // 40
    }

    @Override
    protected SourceFileInflatorDeflator getInflatorDeflator()
    {
        return SourceFileInflatorDeflatorFactory.getTouchViewFileInflatorDeflator();
    }

    @Override
    protected String getDatabaseDownloadSignature() throws CJException
    {
        return device.getScreenFileDownloadSignature();
    }

    @Override
    protected Date getLastModificationDateInDb() throws CJException
    {
        return device.getScreenModDate();
    }

    /**
     * After the base checks, a null or differing database signature is replaced by the file's
     * signature, both on the device attribute and in downloadSignature. The screen modification
     * date is then reset from the file and re-read into modificationDate; when the signatures
     * already match, nothing changes.
     */
    @Override
    public void validateForDownload() throws CJException
    {
        super.validateForDownload();

        String databaseDownloadSignature = getDatabaseDownloadSignature();
        String fileDownloadSignature = getFileDownloadSignature(file);
        if (databaseDownloadSignature == null || !databaseDownloadSignature.equals(fileDownloadSignature))
        {
            device.setAttribute(CoreNode.SCREEN_DOWNLOAD_SIGNATURE, fileDownloadSignature);
            downloadSignature = fileDownloadSignature;
            device.setScreenFileLastModifiedDate(file);
            modificationDate = device.getScreenModDate();
        }
    }

    @Override
    public SourceFile.Type getType()
    {
        return SourceFile.Type.TOUCHVIEW;
    }

    /**
     * The local copy is looked up by name in the system directory, while getGlobalFileFromDisk
     * uses the factory application files instead.
     */
    @Override
    protected File getFileFromDisk(String fileName)
    {
        File viewFile = new File(Core.getSystemDirectory(), fileName);
        return viewFile;
    }


    /**
     * Same number as the programNumber set in the constructor.
     */
    static public final int TOUCHVIEW_FILE_INSTANCE_NUMBER = 40;

    /**
     * Asks the device for the size property of FILE:40; any CJException is reported as -1 instead
     * of being thrown.
     */
    static public int getFileSize(CoreHWDevice device)
    {
        try
        {
            String objectID = "FILE:"+TOUCHVIEW_FILE_INSTANCE_NUMBER;
            return BACnetFileFieldAccess.getFileSizeProperty(device, objectID);
        }
        catch (CJException e)
        {
            return -1;
        }        
    }

    /**
     * Null until computeAccessSpecifiers first succeeds.
     */
    private List<String> accessSpecifiers = null;
    /**
     * Converts only on the first call, and later calls return at once even for a different screen
     * file. If conversion throws, the field stays null and the next call tries again.
     */
    public void computeAccessSpecifiers(File screenFile) throws CJException
    {
        if (accessSpecifiers == null)
            accessSpecifiers = TouchViewGQLAccessSpecifierConverter.convertGQLPaths(device, screenFile);
    }
    /**
     * Returns an empty list, not null, before the specifiers are computed.
     */
    public List<String> getAccessSpecifiers()
    {
        if (accessSpecifiers == null)
            return Collections.emptyList();
        else return accessSpecifiers;
    }

    @Override
    protected File getGlobalFileFromDisk(String fileName) {
        return GcpFileProvider.getProvider().getFactoryAppFile(fileName);
    }

    /**
     * The decision is delegated to SystemFileIntrospector for this object's file.
     */
    @Override
    public boolean isExcludedFromDownload()
    {
        return SystemFileIntrospector.isExcludedfromDownload(file);
    }
}
