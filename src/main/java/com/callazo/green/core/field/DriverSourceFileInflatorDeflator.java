/*
 * Converts driver source files between the zipped form kept on disk and the byte form exchanged
 * with a device. On deflate, a temporary copy of the zip has its firmware binary entries removed
 * and the "GOOD" marker appended to the bytes. On inflate, the marker is stripped and the bytes
 * are written to the output file. The boot and main firmware images named in the zip's drv*.xml
 * are then uploaded from the device and added back as zip entries. The device set through
 * setDevice is shared by both upload calls, so it must be set before inflate runs.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.gcp.SRecordManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class DriverSourceFileInflatorDeflator implements SourceFileInflatorDeflator {
    private static final CJTrace trace = new CJTrace(DriverSourceFileInflatorDeflator.class);

    /**
     * Device that firmware images are uploaded from during inflate; it is null until setDevice is
     * called.
     */
    private CoreHWDevice device;

    public DriverSourceFileInflatorDeflator() {
    }

    public void setDevice(CoreHWDevice dev) {
        device = dev;
    }

    @Override
    public void initializeForInflate() throws CJException {
    }

    /**
     * Restores a driver zip from bytes produced by deflate, then repopulates its firmware binaries
     * from the device; the file must be written first because uploadBootAndMain reopens it as a
     * zip by path.
     */
    @Override
    public void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        // see if a tag has been added at the end of the source file
        byte[] data = bytesToInflate;
        int goodMarkerLength = "GOOD".length();
        // Decodes only the last four bytes; for input ending in "GOOD" they are dropped, so a
        // 1000-byte payload becomes 996 bytes.
        String goodMarkerString = new String(data, data.length - goodMarkerLength, goodMarkerLength);
        // Input without the marker is written unchanged.
        if (goodMarkerString.equals("GOOD")) {
            byte[] driverSrcWithoutGoodMarker = new byte[data.length - goodMarkerLength];
            System.arraycopy(data, 0, driverSrcWithoutGoodMarker, 0, driverSrcWithoutGoodMarker.length);
            data = driverSrcWithoutGoodMarker;
        }
        writeBytesToFile(data, outputFile);
        uploadBootAndMain(outputFile, interaction);
    }

    /**
     * Writes the whole array to the file, replacing any existing content.
     */
    private void writeBytesToFile(byte[] fileContent, File fileToWrite) throws CJException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(fileToWrite));
            os.write(fileContent);
            // Closing inside the try makes a failure while flushing the buffer surface as a
            // CJException rather than being swallowed.
            os.close();
        } catch (IOException e) {
            throw new CJException("Unable to write given bytes to file " + fileToWrite.getAbsolutePath(), e);
        } finally {
            // Covers the path where write throws before the explicit close was reached.
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Firmware image names and device file numbers read from the driver XML; -1 and empty names
     * mean the image was not described.
     */
    private static class XMLFirmwareDetails {
        String bootFileName;
        String mainFileName;
        int bootFileNumber;
        int mainFileNumber;

        XMLFirmwareDetails() {
            this.bootFileName = "";
            this.mainFileName = "";
            this.bootFileNumber = -1;
            this.mainFileNumber = -1;
        }

        /**
         * The extension comes from the main image name and decides how both images are written:
         * "app.s37" gives ".s37", "app.v2.bin" gives ".v2.bin", and an empty or dotless name gives
         * ".s37".
         */
        public String getBinaryExtension() {
            if ((mainFileName == null) || (mainFileName.isEmpty())) {
                return ".s37";
            } else if (!mainFileName.contains(".")) {
                return ".s37";
            }
            // Takes everything from the first dot, so multi-part extensions are kept whole.
            return mainFileName.substring(mainFileName.indexOf('.'));
        }
    }

    /**
     * Returns null when the zip has no drv*.xml entry or the driver info has no firmware element;
     * otherwise fills in whichever of boot_image and main_image are present.
     */
    private XMLFirmwareDetails getXMLDetails(ZippedFile zippedDriverFile) throws CJException {
        File xmlFile = null;
        XMLFirmwareDetails xfd = new XMLFirmwareDetails();
        List<ZipEntry> entries = zippedDriverFile.findEntries("drv.*\\.xml");
        if (entries.size() == 0) {
            return null;
        }
        try {
            xmlFile = File.createTempFile("driver_xml", null);
            // Only the first matching XML entry is read when several match.
            ZipEntry xmlFileEntry = entries.get(0);
            zippedDriverFile.extractEntryInsecure(xmlFile, xmlFileEntry);
            Document xmlDoc = XMLHelper.JDOMParse(xmlFile);
            Element rootElement = xmlDoc.getRootElement();
            Element driverInfoElement = JDomHelper.getChildByAttribute(rootElement, "reference-name", RefName.DRIVER_INFO
                    .toString());
            Element firmwareElement = JDomHelper.getChildByAttribute(driverInfoElement, "reference-name", "firmware");
            if (firmwareElement == null) {
                return null;
            }
            Element bootImageElement = JDomHelper.getChildByAttribute(firmwareElement, "reference-name", "boot_image");
            String bootFileName = "";
            int bootFileNumber = -1;
            if (bootImageElement != null) {
                Element bootFileNameElement = JDomHelper.getChildByAttribute(bootImageElement, "reference-name", "filename");
                bootFileName = bootFileNameElement.getAttributeValue("value");
                Element bootFileNumberElement = JDomHelper.getChildByAttribute(bootImageElement, "reference-name", "file_number");
                bootFileNumber = Integer.parseInt(bootFileNumberElement.getAttributeValue("value"));
            }
            // main image
            Element mainImageElement = JDomHelper.getChildByAttribute(firmwareElement, "reference-name", "main_image");
            String mainFileName = "";
            int mainFileNumber = -1;
            if (mainImageElement != null) {
                Element mainFileNameElement = JDomHelper.getChildByAttribute(mainImageElement, "reference-name", "filename");
                mainFileName = mainFileNameElement.getAttributeValue("value");
                Element mainFileNumberElement = JDomHelper.getChildByAttribute(mainImageElement, "reference-name", "file_number");
                mainFileNumber = Integer.parseInt(mainFileNumberElement.getAttributeValue("value"));
                // A main-only driver ends up with equal boot and main names, which is what makes
                // uploadBootAndMain skip the separate boot upload.
                if (bootFileName.isEmpty()) {
                    // some drivers only have a main image so use that for boot image
                    bootFileName = mainFileName;
                }
            }
            // set the returned XMLFirmwareDetails object with the info that we have come up with
            xfd.bootFileName = bootFileName;
            xfd.bootFileNumber = bootFileNumber;
            xfd.mainFileName = mainFileName;
            xfd.mainFileNumber = mainFileNumber;
            return xfd;
        } catch (IOException | JDOMException e) {
            throw new CJException("Unable to determine the boot and main file names for the driver", e);
        } finally {
            // The extracted XML copy is removed only when the JVM exits, not at the end of this
            // call.
            if (xmlFile != null)
                xmlFile.deleteOnExit();  // remove the temporary xml file on exit
        }
    }

    /**
     * Uploads the boot and main images by their file numbers and adds them to the driver zip under
     * their XML file names; nothing changes when the XML gives no firmware details.
     */
    private void uploadBootAndMain(File driver, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        ZippedFile zippedDriverFile = null;
        File bootBinaryFile = null;
        File mainBinaryFile = null;

        try {
            // first go thru the xml file to see what the main and boot binary file names are and what their file numbers are
            zippedDriverFile = new ZippedFile(driver.getParentFile(), driver.getName());
            XMLFirmwareDetails xfd = getXMLDetails(zippedDriverFile);
            if (xfd == null) {
                return;
            }

            // get access to the progress monitor
            SourceFileUploadProgress progress = ((SourceFile.MySourceFileInflatorDeflatorInteraction) interaction).progress;
            CancelMechanism cancelMechanism = ((SourceFile.MySourceFileInflatorDeflatorInteraction) interaction).cancelMechanism;

            // Also true when both names are empty, so a firmware element with neither image
            // uploads nothing and then commits an unchanged zip below.
            if (!xfd.mainFileName.equals(xfd.bootFileName)) {   // don't upload both boot and main binary files if they are the same
                // A null result means the device had no such file; the zip is still committed
                // without that entry.
                byte[] bootData = BACnetFileFieldAccess.uploadFileHelper(device, xfd.bootFileNumber, progress, cancelMechanism);
                if ((bootData == null) && trace.on)
                    trace.error("There was no boot file (" + xfd.bootFileNumber + ") in the device " + device + " to upload.  This executable will not be in the driver for future downloads.");
                if (bootData != null) {
                    long bootExtractStartTime = 0;
                    if (trace.on)
                        bootExtractStartTime = System.currentTimeMillis();
                    bootBinaryFile = File.createTempFile("boot_binary", null);
                    // The boot image is converted to S-records for ".s37"; any other extension is
                    // written as raw bytes.
                    if (".s37".equals(xfd.getBinaryExtension())) {
                        SRecordManager.writeSRecordsToFile(bootBinaryFile, bootData);
                    } else {
                        writeBinaryFile(bootBinaryFile, bootData);
                    }

                    // The entry is only staged; it reaches the zip file when commit runs.
                    zippedDriverFile.addEntry(xfd.bootFileName, bootBinaryFile);
                    if (trace.on)
                        trace.info("Time to extract boot binary from boot image: " + (System.currentTimeMillis() - bootExtractStartTime) + " msecs");
                }
            }
            // A boot-only driver commits the boot entry added above and leaves here.
            if (xfd.mainFileName.isEmpty()) {
                // no main image to upload
                zippedDriverFile.commit();
                return;
            }

            // Reached only when a main image is named, so mainFileNumber here came from the XML
            // rather than the -1 default.
            byte[] mainData = BACnetFileFieldAccess.uploadFileHelper(device, xfd.mainFileNumber, progress, cancelMechanism);
            if ((mainData == null) && trace.on)
                trace.error("There was no main (" + xfd.mainFileNumber + ") file in the device " + device + " to upload.  The executable will not be in the driver for future downloads.");
            if (mainData != null) {
                long mainExtractStartTime = 0;
                if (trace.on)
                    mainExtractStartTime = System.currentTimeMillis();
                mainBinaryFile = File.createTempFile("main_binary", null);
                if (".s37".equals(xfd.getBinaryExtension())) {
                    SRecordManager.writeSRecordsToFile(mainBinaryFile, mainData);
                } else {
                    writeBinaryFile(mainBinaryFile, mainData);
                }
                if (trace.on)
                    trace.info("Time to extract main binary from main image: " + (System.currentTimeMillis() - mainExtractStartTime) + " msecs");
                zippedDriverFile.addEntry(xfd.mainFileName, mainBinaryFile);
            }

            // Commits the boot and main entries staged above in one write.
            zippedDriverFile.commit();
        } catch (IOException e) {
            trace.error("Zipfile error ", e);
            throw new CJException("Unable to determine the boot and main file names for the driver", e);
        } finally {
            // Closes the zip on every exit path, including the early returns and the IOException
            // path.
            if (zippedDriverFile != null) {
                IOUtils.closeQuietly(zippedDriverFile);
            }

            // clean up
            if (bootBinaryFile != null) {
                // The temporary binaries are kept until JVM exit because the zip may still
                // reference them until close.
                bootBinaryFile.deleteOnExit();
            }
            if (mainBinaryFile != null) {
                mainBinaryFile.deleteOnExit();
            }
        }
    }

    public void shutdown() {
    }

    /**
     * Produces the bytes sent for a driver: the zip with its firmware binaries stripped, followed
     * by "GOOD". The given file itself is left unchanged.
     */
    @Override
    public byte[] deflate(File fileToDeflate, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
        File tmpFile = null;
        ZippedFile zf = null;
        try {
            // Working on a copy means removing entries never alters the driver file on disk.
            tmpFile = File.createTempFile("tmp_" + fileToDeflate.getName(), null);
            CJFileUtils.fileCopy(fileToDeflate, tmpFile, true, false);
            zf = new ZippedFile(tmpFile.getParentFile(), tmpFile.getName());

            // A null result falls back to the default extension of an empty details object.
            XMLFirmwareDetails xfd = getXMLDetails(zf); // might return null

            String pattern = ".*\\";
            // For ".s37" the pattern becomes ".*\.*\.s37", a regex accepting entry names that end
            // in ".s37".
            String extension = (xfd == null) ? new XMLFirmwareDetails().getBinaryExtension() : xfd.getBinaryExtension();

            pattern += pattern + extension;
            // Every entry matching the binary extension is removed, not only the two named images.
            List<ZipEntry> binaryFiles = zf.findEntries(pattern);
            for (ZipEntry binaryFile : binaryFiles) {
                zf.removeEntry(binaryFile.getName());
            }
            zf.commit();
            // Read after commit so the stripped entries are no longer in the bytes.
            byte[] driverSrcBytes = CJIoUtils.getFileContentsAsByteArray(tmpFile);

            // attach the GOOD marker at the end of the driver source file
            byte[] goodMarkerBytes = "GOOD".getBytes();
            // Result is four bytes longer than the zip; inflate relies on the marker being exactly
            // the last four bytes.
            byte[] allDrvSrcBytes = new byte[driverSrcBytes.length + goodMarkerBytes.length];
            System.arraycopy(driverSrcBytes, 0, allDrvSrcBytes, 0, driverSrcBytes.length);
            System.arraycopy(goodMarkerBytes, 0, allDrvSrcBytes, driverSrcBytes.length, goodMarkerBytes.length);
            return allDrvSrcBytes;
        } catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        } finally {
            // Cleanup failures are logged rather than thrown, so they never hide the result or the
            // original exception.
            try {
                if (zf != null) {
                    zf.close();
                }
                CJFileUtils.delete(tmpFile);
            } catch (IOException e) {
                CJProduct.logFault("Encountered error when cleaning up temporary files created when downloading driver files", e);
            }
        }
    }

    @Override
    public String getDownloadSignature(File file) throws CJException {
        // Drivers report an empty download signature.
        return "";
    }

    @Override
    public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction) {
        // for drivers, there is no need to lock them.
        return false;
    }

    /**
     * Writes the image bytes as they are, for any extension other than ".s37".
     */
    private void writeBinaryFile(File outfile, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(outfile);
        try{
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            out.close();
        }
    }
}
