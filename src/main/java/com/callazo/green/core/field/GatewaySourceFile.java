/*
 * Gateway source file that locates control program files under a "programs" directory and checks,
 * before a memory download, that the file still matches the database. The signature and
 * modification date come from the equipment record, while the file signature is computed from the
 * file on disk. validateForDownload compares the two after the base class checks pass.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.Date;

/**
 * Source file for a gateway device's equipment. Program files are looked up in the "programs" directories.
 */
public class GatewaySourceFile extends SourceFile
{
    private static final CJTrace trace = new CJTrace(GatewaySourceFile.class);

    protected String referenceName;

    public GatewaySourceFile(CoreHWDevice device)
    {
        super(device);
    }

    public String getReferenceName(){
        return referenceName;
    }

    protected SourceFileInflatorDeflator getInflatorDeflator()
    {
        return SourceFileInflatorDeflatorFactory.getEquipmentFileInflatorDeflator();
    }


    protected String getDatabaseDownloadSignature() throws CJException
    {
        return equipment.getDownloadSignature();
    }

    @SuppressWarnings("unused")
    protected String getFileDownloadSignature(File sourceFile) throws CJException
    {

        String fileName = sourceFile.getName();
        // The signature comes from CoreNodeUtility applied to the file itself.
        return CoreNodeUtility.getDownloadSignature(sourceFile);

    }

    protected Date getLastModificationDateInDb() throws CJException
    {
        return equipment.getModificationDate();
    }

    @Override
    public Type getType()
    {
        return Type.GATEWAY;
    }

    @Override
    public void validateForDownload() throws CJException
    {
        super.validateForDownload();

        String databaseDownloadSignature = getDownloadSignature();
        String fileDownloadSignature = getFileDownloadSignature(file);
        // On a mismatch, only a device whose download option is MARKER continues, with a trace
        // warning; any other setting stops the download with a CJException asking for a reload.
        if (!databaseDownloadSignature.equals(fileDownloadSignature))
        {
            boolean isMarker = device.getAttribute(CoreNode.DOWNLOAD_OPTIONS).equals(CoreHWDevice.DownloadOptionSetting.MARKER.toString());
            if (!isMarker)
            {
                throw new CJException("The control program " + equipment.getDefinitionName() +
                        " has been modified after the equipment " + equipment.getPath() + " was created in the database." +
                        "  Please reload the control program before memory download");
            }
            else
            {
                if (trace.general) trace.info("Warning: database and equipment source file download signatures do not match for " + equipment.getPath());
            }
        }
    }

    @Override
    protected File getFileFromDisk(String fileName)
    {
        // Local lookup resolves to the system directory's programs folder plus fileName; nothing
        // here checks that the file exists.
        File Dir = new File(Core.getSystemDirectory(), "programs");
        File file = new File(Dir, fileName);
        return file;
    }

    @Override
    protected File getGlobalFileFromDisk(String fileName)
    {
        // Global lookup uses the factory applications directory instead, with the same programs
        // subfolder.
        File Dir = new File(CJProductDirectories.getFactoryApplicationsDir(), "programs");
        File file = new File(Dir, fileName);
        return file;
    }
}
