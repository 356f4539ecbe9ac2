/*
 * Locates a device's driver source file and reads its size for BACnet file transfer. Local files
 * come from the system "drivers" directory and global ones from the factory application files.
 * When the expected driver name is missing, lookup falls back to a name built by inserting the
 * discovered-driver suffix before the extension. createFile fixes the file once, and fileExists
 * accepts either name.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DriverUtility;
import com.callazo.green.core.utility.GcpFileProvider;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * This class represents a device's driver source file, kept in the "drivers" directory.
 */
public class DriverSourceFile extends SourceFile
{
	public static final int DRIVER_FILE_NUMBER = 0x5f;
    public static final String GOOD_DRV_SRC_MARKER = "GOOD"; // special content that shows that the DRV source download did not fail

    private static final CJTrace trace = new CJTrace(DriverSourceFile.class);

	public DriverSourceFile(CoreHWDevice device)
	{
		// The superclass sets inflatorDeflator, and the driver variant also needs the device.
		super(device);
		((DriverSourceFileInflatorDeflator)inflatorDeflator).setDevice(device);
	}

	protected SourceFileInflatorDeflator getInflatorDeflator(){
		return SourceFileInflatorDeflatorFactory.getDriverFileInflatorDeflator();
	}

    protected String getDatabaseDownloadSignature() throws CJException{
        return "";
    }

    public Type getType(){
        return Type.DRIVER;
    }

    protected File getFileFromDisk(String fileName){
        File driversDir = new File(Core.getSystemDirectory(), "drivers");
        return new File(driversDir, fileName);
    }

    protected File getGlobalFileFromDisk(String fileName){
        GcpFileProvider provider = GcpFileProvider.getProvider();
        return provider.getFactoryAppFile(fileName, "drivers");
    }

    protected void createFile() throws CJException{
        // Resolves the file only once; later calls keep the file chosen the first time.
        if(file==null){
            file = DriverUtility.getDriverFile(potentialFileName);
            // The fallback always returns a File object, even when nothing exists at that path, so
            // file is non-null for the log line.
            if(file==null || !file.exists()){
                // Fall back to the driver stored under the discovered-driver name
                file = checkForPreviouslyDiscoveredDriver();
            }
            if(trace.general)
                trace.info("Driver source will be uploaded to: " + file.getAbsolutePath());
        }
    }

    private File checkForPreviouslyDiscoveredDriver() {
        // Keeps the extension, so "abc.drv" becomes "abc" plus the suffix plus ".drv"; a name with
        // no extension ends in a bare dot.
        String discoveredDriverName = FilenameUtils.getBaseName(potentialFileName) + RefName.DISCOVERED_DRIVER_SUFFIX + "." + FilenameUtils.getExtension(potentialFileName);
        return getFileFromDisk(discoveredDriverName);
    }

    // Checks the standard filename or a possible discovered version
    public boolean fileExists(){
        if(super.fileExists())
            return true;

        File fileTest = checkForPreviouslyDiscoveredDriver();
        return fileTest.exists();
    }


    int getFileSize(int fileType){
        try {
            // The BACnet object id is "FILE:" plus the number; a read failure becomes -1 instead
            // of an exception.
            String objectID = "FILE:" + fileType;
            return BACnetFileFieldAccess.getFileSizeProperty(device, objectID);
        } catch (CJException e) {
            return -1;
        }
    }

}
