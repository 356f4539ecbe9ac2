/*
 * Models one controller source file as a local file paired with a BACnet file object, and moves
 * its contents between the two. The static factories pick a concrete subclass by Type and fill in
 * the program number, file number, equipment and download option. The BACnet instance number is
 * derived from the program and file numbers. For download, deflate runs the subclass's
 * inflator/deflator over the local file and turns the flags it reports into CJException. For
 * upload, createFile first picks the local path to write: the local copy, a copied global copy, or
 * a name carrying the download signature. uploadFileContents then fetches the bytes over BACnet,
 * inflates them into that file and sets its modification time.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.FileType;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.discovery.bacnet.DiscoveryException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Class to support uploading or downloading the text version of source
 * to or from the controller.
 *
 */

public abstract class SourceFile {

    private static final CJTrace trace = new CJTrace(SourceFile.class);

    /**
     * Separates the base file name from the download signature. For example, createNewFileName
     * turns "ahu.logic" with signature "3f" into "ahu#3f.logic", and getPlainFileName strips "#3f"
     * again.
     */
    public static final String DESCRIPTION_PROPERTY_DELIMITER = "#";
    public static final DateFormat MODIFICATION_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final int BASE_SOURCE_FILE_INSTANCE_NUMBER = 50;

    protected int programNumber;   // Program (i.e. Driver "instance #" or Equipment "object id" or just 1
    /**
     * Fixed per file kind and combined with programNumber in getBACnetInstanceNumber; the
     * factories here pass 94 for index, 95 for driver and 40 for TouchView files.
     */
    protected int fileNumber;
    protected CoreHWDevice device;
    protected CoreEquipmentNode equipment;
    protected Date modificationDate;          // only right after create or commit
    protected String downloadSignature;  // only right after create or commit
    protected File file;
    /**
     * Byte length of the last deflated content. uploadFileContents refuses to upload when it is
     * zero, and SourceFileUploadProgress reads it as the total.
     */
    protected int fileSize;
    protected SourceFileInflatorDeflator inflatorDeflator;
    /**
     * createFile and fileExists resolve this against the subclass's local location first, then its
     * global location.
     */
    protected String potentialFileName;  // Name based on equipment name and source type.
    protected CoreHWDevice.DownloadOptionSetting downloadOption;

    /**
     * The base class never excludes a file; subclasses can override this.
     */
    public boolean isExcludedFromDownload(){
        return false;
    }
    
    public enum Type {DRIVER,LOGIC,EQUIPMENT,VIEW,BACVIEW,TOUCHVIEW,INDEX,GATEWAY}

    /**
     * getInflatorDeflator is called here, before subclass field initializers have run, so
     * overrides must not depend on subclass instance state.
     */
    protected SourceFile(CoreHWDevice device) {
        this.device = device;
        inflatorDeflator = getInflatorDeflator();
    }

    /**
     * Only the device is set here; the public factories fill in the remaining fields after this
     * returns.
     */
    private static SourceFile createSourceFile(Type type, CoreHWDevice device) {
        SourceFile sourceFile;

        switch (type) {
            case BACVIEW:
                sourceFile = new BACviewSourceFile(device);
                break;
            case TOUCHVIEW:
                sourceFile = new TouchViewSourceFile(device);
                break;
            case EQUIPMENT:
                sourceFile = new EquipmentSourceFile(device);
                break;
            case GATEWAY:
                sourceFile = new GatewaySourceFile(device);
                break;
            case LOGIC:
                sourceFile = new LogicSourceFile(device);
                break;
            case VIEW:
                sourceFile = new ViewSourceFile(device);
                break;
            case DRIVER:
                sourceFile = new DriverSourceFile(device);
                break;
            case INDEX:
                sourceFile = new IndexSourceFile(device);
                break;
            default:
                throw new CJRuntimeException("Unexpected source file type: " + type.toString());
        }

        return sourceFile;
    }

    /**
     * Index files are not tied to equipment. With program number 0 the instance number is 0*100+94
     * = 94, and the content goes to a fresh temp file.
     */
    public static IndexSourceFile createIndexSourceFile(CoreHWDevice device)
            throws CJException {
        IndexSourceFile srcFile = (IndexSourceFile)createSourceFile(Type.INDEX, device);
        srcFile.file = IndexSourceFile.createTempFile();
        srcFile.programNumber = 0;
        srcFile.fileNumber = 94;
        srcFile.downloadOption = CoreHWDevice.DownloadOptionSetting.FULL_SOURCE;
        return srcFile;
    }

    /**
     * Uses file number 95, so driver instance 2 gives BACnet instance 2*100+95 = 295.
     */
    public static SourceFile createDriverSourceFile(CoreHWDevice device, File javaFile)
            throws CJException {
        CoreEquipmentNode driverNode = device.getDriver();
        return createSourceFile(Type.DRIVER, device, driverNode, javaFile, 95);
    }

    public static SourceFile createTouchviewSourceFile(CoreHWDevice device)
            throws CJException {
        CoreEquipmentNode driverNode = device.getDriver();
        String fileName = device.getScreenFileName();
        // A null screen file name, or one without the TouchView extension, falls through to the
        // runtime exception below.
        if (fileName != null && fileName.endsWith(FileType.TOUCHVIEW.extension())) {

            File viewFile = new File(Core.getSystemDirectory(), fileName);
            return createSourceFile(Type.TOUCHVIEW, device, driverNode, viewFile, 40);

        }
        throw new CJRuntimeException("Screen file is not .touch!");

    }

    public static SourceFile createSourceFile(Type fileType, CoreHWDevice device, CoreEquipmentNode equipment, File javaFile, int fileNumber)
            throws CJException {

        SourceFile srcFile = createSourceFile(fileType, device);
        // equipment and file must be assigned before the two lookups below, because the base
        // getLastModificationDateInDb reads file and subclasses may derive the signature from
        // these fields.
        srcFile.equipment = equipment;
        srcFile.file = javaFile;
        // equipment must not be null here.
        srcFile.programNumber = equipment.getIntAttribute(CoreNode.INSTANCE_NUMBER);
        srcFile.fileNumber = fileNumber;
        srcFile.modificationDate = srcFile.getLastModificationDateInDb();
        srcFile.downloadOption = equipment.getSourceFileDownloadOption(fileType);
        srcFile.downloadSignature = srcFile.getDatabaseDownloadSignature();
        return srcFile;
    }

    /**
     * Leaves file, equipment, modificationDate, downloadSignature and downloadOption unset, so
     * createFile and deflate need those filled in elsewhere first.
     */
    public static SourceFile createSourceFile(Type fileType, CoreHWDevice device, int programNumber, int fileNumber) {
        SourceFile srcFile = createSourceFile(fileType, device);
        srcFile.device = device;
        srcFile.programNumber = programNumber;
        srcFile.fileNumber = fileNumber;
        return srcFile;
    }

    /**
     * For example, program 3 with file number 40 gives 340.
     */
    public int getBACnetInstanceNumber() {
        // Base instance on the program number and a constant file number
        return (programNumber * 100) + fileNumber;
    }

    public abstract Type getType();

    protected abstract File getFileFromDisk(String potentialFileName);
    protected abstract File getGlobalFileFromDisk(String potentialFileName);

    protected abstract SourceFileInflatorDeflator getInflatorDeflator();

    /**
     * Returns false when potentialFileName was never set; otherwise it checks the local location
     * and then the global one.
     */
    public boolean fileExists() {
        if (potentialFileName == null) {
            trace.error("PotentialFileName in this sourceFile is null.  Cannot test if file exists." + this);
            return false;
        }

        String fileName = potentialFileName;
        File filetest;
        
        filetest = getFileFromDisk(fileName);
        if (filetest.exists()) {
            return true;
        }

        // get global file
        filetest = getGlobalFileFromDisk(fileName);
        if (filetest.exists()) {
            return true;
        }

        return false;
    }

    /**
     * For example, "ahu#-1a.logic" becomes "ahu.logic". Only the first delimiter and the lowercase
     * hex digits or hyphen after it are removed; the hyphen covers negative signatures.
     */
    public String getPlainFileName() {
        String fileName = file.getName();
        if (fileName.contains(DESCRIPTION_PROPERTY_DELIMITER))
            fileName = fileName.replaceFirst("\\" + DESCRIPTION_PROPERTY_DELIMITER + "[a-z0-9\\-]*", "");

        return fileName;
    }


    /**
     * Prepends each path segment, joined with '/', while walking up parents until the system
     * directory is reached. If the file is not under it, the walk stops at the root. File.equals
     * compares path strings, so file must use the same path form as Core.getSystemDirectory(). For
     * example, system/logic/ahu#3f.logic yields "logic/ahu#3f.logic" before the signature is
     * stripped.
     */
    public String getRelativePath() {
        StringBuilder result = new StringBuilder();
        File testFile = file;
        while (!testFile.equals(Core.getSystemDirectory())) {
            if (result.length() > 0)
                result.insert(0, "/");
            result.insert(0, testFile.getName());
            testFile = testFile.getParentFile();
            if (testFile == null)
                break;
        }
        String resultLessSignature = removeDownloadSignature(result.toString());
        return resultLessSignature;
    }

    /**
     * @return the programNumber
     */
    public int getProgramNumber() {
        return programNumber;
    }

    /**
     * @return the download option
     */
    public CoreHWDevice.DownloadOptionSetting getDownloadOption() {
        return downloadOption;
    }

    public String getDownloadSignature() {
        // Never returns null, so callers can compare the result directly.
        return (downloadSignature == null) ? "" : downloadSignature;
    }

    /**
     * @return the fileSize in bytes
     */
    public int getFileSize() {
        return fileSize;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    protected String getFileDownloadSignature(File sourceFile) throws CJException {
        return inflatorDeflator.getDownloadSignature(sourceFile);
    }

    /**
     * The base returns null. createFile calls downloadSignature.equals, so any subclass that
     * reaches createFile must supply a non-null value.
     */
    protected String getDatabaseDownloadSignature() throws CJException {
        return null;
    }

    /**
     * Return the timestamp of the source in the database
     */
    protected Date getLastModificationDateInDb()
            throws CJException {

        // The base uses the disk timestamp of the current file; it returns null when no file is
        // set.
        if (file != null) {
            return new Date(file.lastModified());
        }
        return null;
    }

    /**
     * Checks to make sure that all that is needed to download the source to a controller exists
     * Throws CJException to indicate failure.
     */
    public void validateForDownload() throws CJException {
        // Only checks existence; content problems surface later in deflate.
        if (!file.exists())
            throw new CJException("Cannot download " + getType() + " source because " + file.getPath() + " does not exist");
    }

    public int getDeflatedSize()
            throws CJException {
        // Runs a full deflate, so it throws the same exceptions and updates fileSize; returns 0
        // when the deflator returns null.
        byte[] shrunkFile = deflate();
        return shrunkFile != null ? shrunkFile.length : 0;
    }    

    /**
     * extract from source file
     */
    public byte[] deflate()
            throws CJException {
        // A fresh interaction per call keeps flags from an earlier run from leaking into this one.
        MySourceFileInflatorDeflatorInteraction interaction = new MySourceFileInflatorDeflatorInteraction();
        byte[] shrunkFile = inflatorDeflator.deflate(file, interaction);
        // fileSize stays at its previous value when the deflator returns null.
        if (shrunkFile != null) {
            fileSize = shrunkFile.length;
        }

        // Checks run in a fixed order: wrong file type, then invalid signature, then any other
        // reported error. When one is set the deflated bytes are discarded.
        if (interaction.incorrectFileType) {
            throw new CJException("Cannot download file to module because the file  " + file.getName() + " is of incorrect file type");
        } else if (interaction.invalidSignature) {
            throw new CJException("Cannot download file to module because the file  " + file.getName() + " has an invalid signature");
        } else if (interaction.error != null) {
            throw new CJException(interaction.error.getMessage(), interaction.error);
        }

        return shrunkFile;
    }

    /**
     * Extract the contents and save it to file
     *
     * @param fileContents The bytes from the uploaded file
     */
    protected void inflate(byte[] fileContents, File outputFile, SourceFileUploadProgress progress, CancelMechanism cancelMechanism)
            throws CJException {
        MySourceFileInflatorDeflatorInteraction interaction = new MySourceFileInflatorDeflatorInteraction();
        interaction.progress = progress;
        interaction.cancelMechanism = cancelMechanism;
        // The inflator is reset before every inflate because one instance can be shared between
        // source files.
        inflatorDeflator.initializeForInflate();

        inflatorDeflator.inflate(fileContents, outputFile, interaction);
        if (interaction.error != null) {
            throw new CJException(interaction.error.getMessage(), interaction.error);
        }

        // now lock the file only if it has a download signature
        if (outputFile.getName().contains(DESCRIPTION_PROPERTY_DELIMITER))
            inflatorDeflator.lockFile(outputFile, interaction);

        // The lockFile return value is ignored; only an error reported through the interaction
        // fails the call.
        if (interaction.error != null) {
            throw new CJException(interaction.error.getMessage(), interaction.error);
        }
    }

    public String getFileName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    private String createNewFileName(String potential, String downloadSig) {
        // Splits at the first dot, so "a.b.logic" becomes "a#sig.b.logic". A name without a dot
        // makes substring(0, -1) throw.
        int indexOfDot = potential.indexOf('.');
        String baseFileName = potential.substring(0, indexOfDot);
        String ext = potential.substring(indexOfDot + 1);
        return baseFileName + DESCRIPTION_PROPERTY_DELIMITER + downloadSig + "." + ext;
    }

    /**
     * Runs only while file is unset. If the local file exists and its signature matches, it is
     * kept. If it differs, a developer build with signature "-1" keeps it; otherwise a signed name
     * beside it is used. With no local file, a matching global file is copied to the local path,
     * and a differing one yields a signed local name. With neither file, the local path is used
     * and its parent directories are created.
     */
    protected void createFile() throws CJException {

        if (file == null) {
            File saveLocalFile;

            file = getFileFromDisk(potentialFileName);
            if (file.exists()) {
                String fileDownloadSignature = getFileDownloadSignature(file);
                if (!downloadSignature.equals(fileDownloadSignature)) {
                    String uploadFileName;

                    if (downloadSignature.equals("-1") && CJProduct.isDeveloper())
                        return;

                    // getFileName drops any directory part from potentialFileName before the
                    // signature is inserted.
                    uploadFileName = createNewFileName(getFileName(potentialFileName), downloadSignature);
                    file = new File(file.getParentFile(), uploadFileName);
                }
            } else {
                saveLocalFile = file;
                // get global file
                file = getGlobalFileFromDisk(potentialFileName);
                if (file.exists()) {
                    String fileDownloadSignature = getFileDownloadSignature(file);
                    if (!downloadSignature.equals(fileDownloadSignature)) {
                        // not exact match, use local name with signature, file is empty
                        String uploadFileName = createNewFileName(getFileName(potentialFileName), downloadSignature);
                        file = new File(saveLocalFile.getParentFile(), uploadFileName);
                    } else {
                        // an exact match, copy global file to local so next time local version will be used.
                        boolean result = copyFile(file, saveLocalFile);
                        if (!result) {
                            throw new CJException("Could not copy from " + file + " to " + saveLocalFile);
                        }
                        file = saveLocalFile;
                    }
                } else {
                    file = saveLocalFile;
                    File parentDir = file.getParentFile();
                    if (!parentDir.exists())
                        parentDir.mkdirs();
                }
            }
        }
    }

    /**
     * Creates missing parent directories of the destination. Any IOException, including a missing
     * source, is logged and reported as false.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        InputStream is = null;
        OutputStream os = null;

        try {
            is = new BufferedInputStream(new FileInputStream(srcFile));
            File parent = destFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            CJIoUtils.streamCopy(is, os);
            return true;
        } catch (IOException e) {
            CJProduct.logFault("Error when copying data files to flash", e);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    public void uploadFileContents(SourceFileUploadProgress progress, CancelMechanism cancelMechanism)
            throws CJException {

        createFile();
        // An existing file means createFile found usable content, so nothing is fetched.
        if ((!file.exists())) {
            if (fileSize == 0) {
                throw new DiscoveryException("Source " + getPlainFileName() + " cannot be uploaded. ");
            }

            try {
                uploadFileContentsHelper(progress, cancelMechanism);

                if (modificationDate != null) {
                    // get the unix epoch in millis GMT time
                    long modificationDateInMillis = CJTimeStamp.getMillisAtGmt(modificationDate);

                    file.setLastModified(modificationDateInMillis);
                }
            } catch (CJException e) {

                // A partial file is removed; otherwise the exists check above would skip the
                // upload on the next call.
                try {
                    if (file.exists())
                        CJFileUtils.delete(file);
                } catch (IOException e1) {
                    CJProduct.logFault("Exception when deleting file", e1);
                }

                // An unknown-object BACnet error is reported as a DiscoveryException, the same as
                // a zero size. Other errors get context added and are rethrown.
                if (e instanceof BACnetErrorException) {
                    if (((BACnetErrorException)e).getReason() == BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT)) {
                        throw new DiscoveryException("Source " + getPlainFileName() + " cannot be uploaded. ");
                    }
                }
                e.addInfo("Upload Source File " + getPlainFileName() + " failed.");
                throw e;
            }
        }
    }

    /**
     * Inflates the given bytes into the given file, with progress set up for a new file and a
     * cancel that never fires. Failures are only printed.
     */
    public void testinflate(byte[] data, File file) {
        SourceFileUploadProgress progress = new SourceFileUploadProgress(this, true);
        CancelMechanism cancel = new CancelMechanism() {

            @Override
            public boolean hasCancelled() {
                return false;
            }

            public void operationHasBeenCanceled() {
            }
        };
        
        try {
            inflate(data,file,progress,cancel);
        } catch (CJException e) {
            e.printStackTrace();
        }
    }

    protected void uploadFileContentsHelper(SourceFileUploadProgress progress, CancelMechanism cancelMechanism) throws CJException {

        final int instanceNumber = getBACnetInstanceNumber();
        byte[] data = BACnetFileFieldAccess.uploadFileHelper(device, instanceNumber, progress, cancelMechanism);

        // A null result from the BACnet upload writes nothing and raises no error.
        if (data != null) {
            // Developer builds keep the raw bytes in "SourceUpload_<instance>.test" in the working
            // directory, replacing any earlier copy.
            if (CJProduct.isDeveloper())
               developerPreserveFileBeforeInflate(data, "SourceUpload_" + instanceNumber);
            inflate(data, file, progress, cancelMechanism);
        }
    }

    private void developerPreserveFileBeforeInflate(byte[] data, String filename) {

        File testFile = new File(filename + ".test");
        if (testFile.exists())
            testFile.delete();

        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(testFile));
            os.write(data);
        } catch (IOException e) {
            System.out.println("Unable to write given bytes to file " + testFile.getAbsolutePath());
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Records the inflator/deflator callbacks as flags for deflate and inflate to check
     * afterwards. shouldOverwriteFile always allows overwriting. progress and cancelMechanism are
     * set only by inflate.
     */
    static class MySourceFileInflatorDeflatorInteraction implements SourceFileInflatorDeflatorInteraction {

        boolean incorrectFileType;
        boolean invalidSignature;
        Exception error;
        SourceFileUploadProgress progress;
        CancelMechanism cancelMechanism;

        public void reportFileIsNotCorrectType(File sourceFile) {
            incorrectFileType = true;
        }

        public void reportFileSignatureIsInvalid(File sourceFile) {
            invalidSignature = true;
        }

        public boolean shouldOverwriteFile(File outputFile) {
            return true;
        }

        public void reportUnknownError(Exception e) {
            error = e;
        }
    }

    /**
     * Keeps everything up to the last '/' and strips the download signature from the final segment
     * only.
     */
    protected String removeDownloadSignature(String pathFile) {
        String path = "";
        String file;
        int indexOfSeparator = pathFile.lastIndexOf('/');
        if (indexOfSeparator != -1)
            path = pathFile.substring(0, indexOfSeparator + 1);
        file = pathFile.substring(indexOfSeparator + 1);
        file = DiscoveryUtility.stripDownloadSignature(file);
        return path + file;
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none.
     */
    private String getFileName(String relativePath) {
        String file = relativePath;
        int indexOfSeparator = relativePath.lastIndexOf('/');
        if (indexOfSeparator != -1)
            file = relativePath.substring(indexOfSeparator + 1);
        return file;
    }

    /**
     * Changes only the download option; all other fields stay as they are.
     */
    public void setAsDuplicateSource(){
         this.downloadOption = CoreHWDevice.DownloadOptionSetting.MARKER;
    }
}
