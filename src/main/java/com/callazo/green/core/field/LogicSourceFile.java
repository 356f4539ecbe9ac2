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

/**
 * Class that manages the logic source Files which are stored locally on the local disk
 *
 *
 */
public class LogicSourceFile extends SourceFile{

    /**
     * trace file
     */
    private static final CJTrace trace = new CJTrace(LogicSourceFile.class);


    /**
     * Constructor
     * @param device The HW device with this file
     */
    public LogicSourceFile(CoreHWDevice device) {
        super(device);
    }

    @Override
    protected SourceFileInflatorDeflator getInflatorDeflator() {
        return SourceFileInflatorDeflatorFactory.getLogicFileInflatorDeflator();
    }

    @Override
    protected String getDatabaseDownloadSignature() throws CJException {
        // Signature and date come from the equipment record, not from the device.
        return equipment.getDownloadSignature();
    }

    @Override
    protected Date getLastModificationDateInDb() throws CJException {
        return equipment.getModificationDate();
    }

    /**
     * Get this SourceFile's type
     *
     * @return Type LOGIC
     */
    @Override
    public Type getType() {
        return Type.LOGIC;
    }

    /**
     * Validates this source file for download
     * @throws CJException If not downloadable for any reason
     */
    @Override
    public void validateForDownload() throws CJException {
        super.validateForDownload();
        // a signature mismatch is only tolerated when downloading markers; otherwise the program must be reloaded
        String databaseDownloadSignature = getDownloadSignature();
        // The signature stored in the local logic file is compared against the one held for this
        // source file.
        String fileDownloadSignature = getFileDownloadSignature(file);
        if(!databaseDownloadSignature.equals(fileDownloadSignature)){
            // Read without a default, so DOWNLOAD_OPTIONS must be set on the device whenever the
            // signatures differ.
            boolean isMarker = device.getAttribute(CoreNode.DOWNLOAD_OPTIONS)
                    .equals(CoreHWDevice.DownloadOptionSetting.MARKER.toString());
            if(!isMarker){
                throw new CJException("The logic file for the control program "+equipment.getDefinitionName()
                        +" has been modified after the equipment "+equipment.getPath()
                        +" was created in the database.  Please reload the control program before memory download");
            }
            // In marker mode the mismatch is only traced, and download continues.
            if(trace.general) trace.info("Warning: database and logic source file download signatures do not match for "
                    + equipment.getPath());
        }
    }

    /**
     * Get the local disk file for this source file
     *
     * @param filename The file to retrieve
     * @return The File
     */
    @Override
    protected File getFileFromDisk(String filename) {
        File programsDir = new File(Core.getSystemDirectory(),"programs");
        // Flat layout: unlike index files, there is no per-file subfolder.
        return new File(programsDir, filename);
    }

    @Override
    protected File getGlobalFileFromDisk(String filename) {
        return GcpFileProvider.getProvider().getFactoryAppFile(filename,"programs");
    }
}
