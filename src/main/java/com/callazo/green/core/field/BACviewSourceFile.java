/*
 * Supplies the BACview-specific parts of a SourceFile for a hardware device: the
 * inflator/deflator, where the file lives on disk, and the download signature and modification
 * date kept as device attributes. Those stored values are filled in from the file the first time
 * they are found missing, and validateForDownload rewrites them whenever the file's current
 * signature no longer matches the stored one.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.GcpFileProvider;

import java.io.File;
import java.util.Date;

public class BACviewSourceFile extends SourceFile
{
    private static final CJTrace trace = new CJTrace(BACviewSourceFile.class);

    public BACviewSourceFile(CoreHWDevice device)
    {
        super(device);
    }

    protected SourceFileInflatorDeflator getInflatorDeflator()
    {
        return SourceFileInflatorDeflatorFactory.getBACViewFileInflatorDeflator();
    }

    protected String getDatabaseDownloadSignature() throws CJException
    {
        String dbSignature = device.getScreenFileDownloadSignature();  // get from db

        // A null or empty stored signature counts as not yet recorded, so the file's own signature
        // is computed and saved on the device, and later calls read it back.
        if ((dbSignature == null) || (dbSignature.length() == 0))
        {
            dbSignature = getFileDownloadSignature(file);
            device.setAttribute(CoreNode.SCREEN_DOWNLOAD_SIGNATURE, dbSignature);
        }

        return dbSignature;
    }

    protected Date getLastModificationDateInDb() throws CJException
    {
        Date lastModifiedDateInDb = device.getScreenModDate();
        if (lastModifiedDateInDb == null) // not stored yet; take it from the file
        {
            device.setScreenFileLastModifiedDate(file);
            lastModifiedDateInDb = device.getScreenModDate();
        }
        return lastModifiedDateInDb;
    }


    public void validateForDownload( ) throws CJException
    {
        super.validateForDownload();

        // On the first call after the signature was unset, getDatabaseDownloadSignature has just
        // stored the file's signature, so the two match and nothing is rewritten.
        String databaseDownloadSignature = getDatabaseDownloadSignature();
        String fileDownloadSignature = getFileDownloadSignature(file);

        if (!databaseDownloadSignature.equals(fileDownloadSignature))
        {
            // The file's signature differs from the stored one, so the device attribute and the
            // inherited downloadSignature and modificationDate fields are all brought in line with
            // the file.
            device.setAttribute(CoreNode.SCREEN_DOWNLOAD_SIGNATURE, fileDownloadSignature);
            downloadSignature = fileDownloadSignature;

            // fix the mod date
            device.setScreenFileLastModifiedDate(file);
            modificationDate = device.getScreenModDate();
        }
    }

    public SourceFile.Type getType()
    {
        return SourceFile.Type.BACVIEW;
    }

    protected File getFileFromDisk(String fileName)
    {
        // Local files resolve against the system directory, while getGlobalFileFromDisk uses the
        // factory application files.
        File viewFile = new File(Core.getSystemDirectory(), fileName);
        return viewFile;
    }

    @Override
    protected File getGlobalFileFromDisk(String fileName) {
        return GcpFileProvider.getProvider().getFactoryAppFile(fileName);
    }


}
