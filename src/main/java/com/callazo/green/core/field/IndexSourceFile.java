package com.callazo.green.core.field;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.GcpFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Class that manages the Index source Files which are stored on the field device hardware
 *
 *
 */
public class IndexSourceFile extends SourceFile{

    /**
     * trace file
     */
    private static final CJTrace trace = new CJTrace(IndexSourceFile.class);

    /**
     * The BACnet instance number of the Index source file in the device
     */
    public static final int INDEX_FILE_NUMBER = 94;

    /**
     * Map holding source Files. Program instance number is the key
     */
    private Map<Integer,List<SourceFile>> sourceFiles = new TreeMap<Integer,List<SourceFile>>();


    /**
     * Download option Setting, read from the device's index file. Defaults to MARKER.
     */
    private String downloadOptionSetting = CoreHWDevice.DownloadOptionSetting.MARKER.toString();

    /**
     * Summary Marker string
     */
    private String summaryMarker;

    /**
     * Key under which the summary marker is stored in the index properties; buildProperties and
     * parseProperties use the same literal.
     */
    public static final String SUMMARY_MARKER_NAME = "summary-marker";

    /**
     * Model name of the device
     */
    private String modelName;
    /**
     * Fallback model name when the device has no MODEL_NAME attribute. It then becomes the name
     * searched for by the external index fallback.
     */
    private static final String UNKNOWN_GENERIC = "UNKNOWN_GENERIC";


    /**
     * This Properties file version
     */
    private static final String VERSION = "1.2";

    /**
     * Constructor
     */
    public IndexSourceFile(CoreHWDevice device) {
        super(device);
        // Read once here. A later change of the device's model name does not change which external
        // index file is looked up.
        modelName = device.getAttribute(CoreNode.MODEL_NAME,UNKNOWN_GENERIC);
    }

    @Override
    protected SourceFileInflatorDeflator getInflatorDeflator()
    {
        return SourceFileInflatorDeflatorFactory.getIndexFileInflatorDeflator();
    }


    /**
     * Get this SourceFile's type
     *
     * @return Type INDEX
     */
    @Override
    public Type getType() {
        return SourceFile.Type.INDEX;
    }

    /**
     * Get the local disk file for this source file
     *
     * @param filename The file to retrieve
     * @return The File
     */
    @Override
    protected File getFileFromDisk(String filename) {

        File indexesDir = new File(Core.getSystemDirectory(),"indexes");
        File indexesDirFN = new File(indexesDir, filename);
        // Nested layout: filename "X" resolves to <system>/indexes/X/X.index.
        return new File(indexesDirFN, filename+".index");
    }

    /**
     * Get the Gcp file from Disk
     * @param filename The name of the Gcp file.
     * @return The Gcp file
     */
    @Override
    protected File getGlobalFileFromDisk(String filename) {
        // Global copy lives under "indexes/<name>" as "<name>.index", the same relative layout as
        // the local file.
        return GcpFileProvider.getProvider().getFactoryAppFile(filename+".index", "indexes/"+filename);
    }

    /**
     * Create the local disk file that this source file represents
     *
     * @throws com.callazo.green.common.CJException if anything goes wrong
     */
    @Override
    protected void createFile() throws CJException{
        // Only the first call creates a file; later calls keep writing to the same temp file.
        if (file == null){
            file = createTempFile();
        }
    }

    static File createTempFile() throws CJException {
        try {
            // A null directory means the platform's default temp directory. The file is removed
            // when the JVM exits, so it never outlives the process.
            File tmpFile = File.createTempFile("index", ".index", null);
            tmpFile.deleteOnExit();
            return tmpFile;
        } catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        }
    }

    /**
     * Saves the source file to disk. Copy failures are printed and ignored.
     */
    public void saveToDisk(File tofile){
        try {
            // Failures go only to stderr; the caller gets no sign that the copy did not happen.
            CJFileUtils.fileCopy(file, tofile, true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Response have failed from the field controller for the index file, then the
     * controller will attempt to locate an external index file to upload.
     *
     * @param filename The name of the local or global file.
     * @return The File instance of the file
     * @throws FileNotFoundException If the file could not be located in the search path.
     */
    private File locateExternalIndex(String filename) throws FileNotFoundException {
        File inFile = getFileFromDisk(filename);
        // The local file wins. The global file is consulted only when no local copy exists.
        if ( inFile.exists() ) return inFile;

        File saveLocalFile = inFile;

        // Next, check for global file.
        inFile = getGlobalFileFromDisk(filename);
        if ( inFile.exists() ) {
            // The global file is copied into the local location, so the next lookup finds it
            // locally. A failed copy is reported as not found rather than falling back to reading
            // the global file directly.
            boolean result = copyFile(inFile,saveLocalFile);
            if(!result) throw new FileNotFoundException("Could not copy from "+inFile+" to "+saveLocalFile);
            inFile = saveLocalFile;
        } else {
            throw new FileNotFoundException("Could not locate index file for: " + filename);
        }

        // If we got here, then use that file.
        return inFile;
    }

    /**
     * Loads an external index file. Called if the upload from the field controller fails.
     * @param filename The name of the index file.
     * @param progress The upload progress class for the reporting.
     * @throws CJException If we have any problems.
     * @throws IOException If the external index file could not be located
     */
    private void loadExternalIndex(String filename,final SourceFileUploadProgress progress, final CancelMechanism cancelMechanism)
            throws CJException, IOException {
        File inputFile = locateExternalIndex(filename);

        byte[] data = CJIoUtils.getFileContentsAsByteArray(inputFile);


        // Null contents leave the temp file as created, with no error raised.
        if ( data != null ){
            inflate(data, file, progress, cancelMechanism );
        }
    }

    /**
     * Upload the source file's content from the field device to the local disk
     *
     * @throws com.callazo.green.common.CJException if anything goes wrong
     */
    @Override
    public void uploadFileContents(final SourceFileUploadProgress progress, final CancelMechanism cancelMechanism)
            throws CJException {
        // Must run before the upload, so that both the device upload and the external fallback
        // have a target file.
        createFile();
        try {
            super.uploadFileContentsHelper(progress,cancelMechanism);
        } catch ( CJException ex ) {
            // Error 4003 is the same code that uploadDownloadTimeStamp reports as a missing file
            // object.
            boolean conn = ex instanceof ConnectionException;
            // Connection problems and error 4003 fall back to an external index file.
            if ( !conn && ex.getErrorNumber() != 4003){
                // Otherwise, rethrow exception.
                throw ex;
            } else {
                // Load an external index file
                try {
                    // Looked up by the model name captured at construction, not by this file's own
                    // name.
                    loadExternalIndex(modelName,progress, cancelMechanism);
                } catch ( IOException e ) {
                    // The original upload exception is dropped; only the lookup failure is kept as
                    // the cause.
                    throw new CJException("External Index file not found for "+modelName+".", e);
                }
            }
        }
    }

    /**
     * Get the time stamp (millisecs since Jan 1, 1970) for the download program file 94
     *
     * @param aDevice   device to be downloaded
     *
     * @return long time stamp (milliseconds)
     * @throws CJException if any problems occur
     */
    public static long uploadDownloadTimeStamp (CoreHWDevice aDevice) throws CJException {
        String objectID = "FILE:"+INDEX_FILE_NUMBER;
        try{
            CJTimeStamp ts = BACnetFileFieldAccess.getModificationDateProperty(aDevice, objectID);
            CJDateContent dc = ts.getDateContent();
            CJTimeContent tc = ts.getTimeContent();


            // The device's date and time are taken as GMT. The calendar starts at the current
            // instant, so every field is overwritten below.
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            // Device months are 1-based and Calendar months are 0-based: a month of 3 becomes
            // Calendar.MARCH (2).
            cal.set(dc.year, dc.month - 1, dc.day, tc.hour, tc.minute, tc.second);
            // Without this, the milliseconds of the current time would leak into the result.
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        }
        catch(CJException e){
            if(e.getErrorNumber() == 4003){
                throw new FileObjectNotFoundException("The specified file object (" + INDEX_FILE_NUMBER + ") does not exist in the device " + aDevice + " (" + aDevice + ")", e);
            }
            else{
                throw e;
            }
        }
    }


    /**
     * Get the download option setting
     * @return String download option setting.
     */
    public String getDownloadOptionSetting() {
        // Holds the value parsed from the device's index file (null if that key is absent), not
        // the device attribute that buildProperties writes.
        return downloadOptionSetting;
    }

    /**
     * set the source files for this program
     * @param sourceFiles A List of source files
     */
    public void setSourceFiles(Map<Integer,List<SourceFile>> sourceFiles){
        // Keeps the caller's map itself, so later changes to it are seen here. buildProperties
        // writes the programs in this map's key order.
        this.sourceFiles = sourceFiles;
    }

    public Map<Integer, List<SourceFile>> getSourceFiles() {
        return sourceFiles;
    }

    public void setSummaryMarker(String summaryMarker){
        this.summaryMarker = summaryMarker;
    }

    public String getSummaryMarker() {
        return summaryMarker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] deflate() throws CJException {

        Properties props = buildProperties();
        // The old signature must be out before summing, or it would feed into its own checksum.
        // inflate removes the same key before verifying.
        props.remove("signature");

        int checkSum = computeCheckSum(props);

        props.put("signature",""+checkSum);

        OutputStream fos = null;
        OutputStream dos = null;

        try{
            try{
                fos = new FileOutputStream(file);

                dos = new DeflaterOutputStream(fos);
                // store also writes a comment line and a date line. load skips these, so they
                // never reach the checksum.
                props.store(dos,"");
            }finally{

                // The deflater stream is closed first so its trailing compressed data reaches the
                // file. Closing the file stream again afterwards has no effect.
                if(dos!=null)
                    dos.close();
                if(fos!=null)
                    fos.close();

            }
        }catch(IOException e){
            throw new CJException(e.getMessage(),e);
        }

        // Runs only after both streams are closed, so the file on disk is complete by then.
        return super.deflate();
    }

    /**
     * Computes a checksum over the sorted property keys and their values.
     *
     * @return a checksum to validate the index file.
     */
    private int computeCheckSum(Properties props){
        // All keys here are Strings, as the raw TreeSet needs mutually comparable keys. Addition
        // gives the same sum in any order.
        SortedSet propKeySet = new TreeSet();
        propKeySet.addAll(props.keySet());


        int checkSum = 0;
        Iterator it = propKeySet.iterator();
        while(it.hasNext()){
            Object key = it.next();
            // Sum of key and value String hash codes, wrapping on int overflow. Example: a single
            // entry "a"="b" gives 97 + 98 = 195.
            checkSum +=key.hashCode();
            checkSum +=props.get(key).hashCode();
        }
        return checkSum;
    }

    /**
     * Builds a Properties object based on this IndexSourceFile
     * instance
     * @return The Properties object
     * @throws CJException If we have a problem
     */
    private Properties buildProperties() throws CJException {
        // Reuses the existing Properties. Keys from an earlier build or from inflate that are not
        // overwritten below are written out again.
        if(props ==null)
            props = new Properties();
        Set<Integer> programNumbers = sourceFiles.keySet();

        props.put("version",VERSION);
        props.put("loaded-programs", getProgramsHelper(programNumbers));

        // Local variable shadows the field. The written setting comes from the device attribute,
        // defaulting to MARKER.
        String downloadOptionSetting = device.getAttribute(CoreNode.DOWNLOAD_OPTIONS,
                                                           CoreHWDevice.DownloadOptionSetting.MARKER.toString());
        props.put("download-option-setting",downloadOptionSetting);
        // Only written when set. An older value already in props is otherwise kept.
        if (summaryMarker != null)
            props.put("summary-marker", summaryMarker);

        for(Integer programNumber: sourceFiles.keySet()){
            StringBuilder programSrcFileNumbers = new StringBuilder();
            List<SourceFile> programSrcFiles = sourceFiles.get(programNumber);
            for (Iterator<SourceFile> iterator = programSrcFiles.iterator(); iterator.hasNext(); ) {
                SourceFile sourceFile = iterator.next();
                int bacnetFileNumber = sourceFile.getBACnetInstanceNumber();
                // Numbers are comma-joined with no trailing comma: files 301 and 302 give
                // "301,302".
                programSrcFileNumbers.append(bacnetFileNumber);
                if(iterator.hasNext())
                    programSrcFileNumbers.append(",");
                props.put(bacnetFileNumber+".type",sourceFile.getType().toString());

                /**
                 * Start special stuff for graphics and file names
                 *
                 */
                String pathFile;
                // View and BACview files could have a subfolder that does not appear as part of the file name
                // The touchscreen files also are stored in a directory view/touchscreens
                if ((sourceFile.getType() != SourceFile.Type.VIEW) && (sourceFile.getType() != SourceFile.Type.BACVIEW)
                        && (sourceFile.getType() != SourceFile.Type.TOUCHVIEW)) {
                    pathFile = sourceFile.getPlainFileName();
                }
                else {
                    pathFile = sourceFile.getRelativePath();
                }
                /**
                 * End special stuff for graphics and file names
                 */

                if(trace.verbose) trace.info("(to download) Source file path (if exists) and file name: " + pathFile);
                props.put(bacnetFileNumber+".name", pathFile);

                /**
                 * When getting the file size, a zero will sometimes be obtained.  This is usually the
                 * case when the FileSourceFile method inflate() has not been called.  When this occurs, we
                 * must obtain the file size of the deflated instance.
                 */
                int fileSize = sourceFile.getFileSize();
                // A zero size falls back to the deflated size; any other value is used as is.
                if (fileSize == 0) {
                    fileSize = sourceFile.getDeflatedSize();
                }

                if (sourceFile.getType() == SourceFile.Type.DRIVER){

                    // In MARKER mode a driver's size is forced to 0, whatever the earlier lookups
                    // returned.
                    if (CoreHWDevice.DownloadOptionSetting.MARKER.toString().equals(downloadOptionSetting)) {
                        // always zero
                        fileSize = 0;
                    }
                    else {
                        // the base class could miss the boot/main file size.  need to
                        // add the file sizes for both boot and main if present.
                        if (device instanceof CoreBACnetHWDevice){
                            int bootFileNumber;
                            int mainFileNumber;

                            CoreBACnetHWDevice bacnetdevice = (CoreBACnetHWDevice) device;
                            if (bacnetdevice.hasBootFile()){
                                bootFileNumber = bacnetdevice.getBootFileNumber();
                                // -1 means no size is known for that file number, so it is not
                                // added. Found sizes add to the size already computed above.
                                int bootFileSize = ((DriverSourceFile)sourceFile).getFileSize(bootFileNumber);
                                // add the boot file to the total for the driver
                                if (bootFileSize != -1){
                                    fileSize += bootFileSize;
                                }
                            }
                            if (bacnetdevice.hasMainFile()){
                                mainFileNumber = bacnetdevice.getMainFileNumber();
                                int mainFileSize = ((DriverSourceFile) sourceFile).getFileSize(mainFileNumber);
                                // add the main file to the total for the driver
                                if (mainFileSize != -1){
                                    fileSize += mainFileSize;
                                }
                            }
                        }
                    }

                }

                // add the size of the main and boot files to the total for the driver.  should be
                // zero if the download option settings is download marker vs full.
                props.put(bacnetFileNumber+".size", String.valueOf(fileSize));

                // Written with MODIFICATION_DATE_FORMAT and parsed back with it in
                // parseProperties, so the two must stay in step.
                String modDate = SourceFile.MODIFICATION_DATE_FORMAT.format(sourceFile.getModificationDate());
                props.put(bacnetFileNumber+".date",modDate);
                // Properties rejects null values, so the download signature and name must be
                // non-null here.
                props.put(bacnetFileNumber+".download-signature",sourceFile.getDownloadSignature());
            }
            props.put(programNumber+".files",programSrcFileNumbers.toString());
        }
        return props;
    }


    private Properties props  = new Properties();

    public Properties getDebugProperties(){
      return props;
    }

    public void setDebugProperties(Properties props){
        this.props = props;
    }

    @Override
    protected void inflate(byte[] fileContents, File outputFile, SourceFileUploadProgress progress, final CancelMechanism cancelMechanism) throws CJException {
        // outputFile is read back here, so the base inflate has to run first.
        super.inflate(fileContents, outputFile, progress, cancelMechanism);
        InputStream iis=null;
        InputStream fis = null;
        try{
            try{
                fis=new FileInputStream(outputFile);
                iis = new InflaterInputStream(fis);
                // Replaces the previous props, so getDebugProperties afterwards shows exactly what
                // was loaded.
                props = new Properties();
                props.load(iis);
                // The signature is removed before summing, matching deflate. The entry must be
                // present and hold a decimal int.
                Object signatureValue = props.remove("signature");
                int checksum = computeCheckSum(props);

                if(checksum != Integer.parseInt(signatureValue.toString()))
                    throw new CJException("Index file checksums do not match.");

                parseProperties(props);

            } finally {

                if(fis!=null)
                    fis.close();
                if(iis!=null)
                    iis.close();

            }
        } catch (IOException e) {
            throw new CJException(e.getMessage(),e);
        }

    }

    /**
     * Parses the Properties instance and recreates this IndexFileSourceFile's
     * set of files
     * @param props The Properties instance
     * @throws CJException If we have a problem
     */
    private void parseProperties(Properties props) throws CJException {

        // Files without a version entry are treated as version 1.0.
        String version = (String)props.get("version");
        if(version == null)
            version = "1.0";

        if (trace.verbose) trace.info("File 94 version on device: " + version);

           // Overwrites the MARKER default, even with null when the key is absent.
           downloadOptionSetting =  (String)props.get("download-option-setting");
            summaryMarker = (String)props.get("summary-marker");

        String loadedProgramsProperty = (String)props.get("loaded-programs");

        // loaded-programs must be present. Empty entries are skipped.
        Set<Integer> programNumbers = getProgramsHelper(loadedProgramsProperty);
        for(Integer programNumber: programNumbers){
            String referenceName = (String)props.get(programNumber+".reference-name");
            String programSrcFileNumbers = (String)props.get(programNumber+".files");
            // Every listed program must have a "<n>.files" entry; its tokens must be integers with
            // matching .type, .size and .date keys.
            String[] srcFilesToks = programSrcFileNumbers.split(",");
            List<SourceFile> programSrcFiles = new ArrayList<SourceFile>();
            for (String programSrcFileNumber : srcFilesToks) {
                Integer bacnetFileNumber = Integer.valueOf(programSrcFileNumber);
                String fileType = (String)props.get(bacnetFileNumber + ".type");
                String fileName = (String)props.get(bacnetFileNumber+ ".name");
                int fileSize = Integer.parseInt((String)props.get(bacnetFileNumber+ ".size"));
                String modificationDate = (String)props.get(bacnetFileNumber+ ".date");
                String downloadSignature = (String)props.get(bacnetFileNumber+ ".download-signature");

                try {
                    Type sourceFileType = Type.valueOf(fileType);
                    /**
                    The index file needs to store the program number, otherwise
                    the IndexSourceFile map cannot create the map and upload the map
                    after driver download.
                     */
                    int srcFileNumber = bacnetFileNumber - (programNumber * 100);
                    // BACnet file numbers are program * 100 + n: program 3 with file 305 gives
                    // source file number 5.
                    SourceFile srcFile = SourceFile.createSourceFile(sourceFileType, device,programNumber, srcFileNumber);
                    srcFile.fileSize = fileSize;
                    srcFile.modificationDate = SourceFile.MODIFICATION_DATE_FORMAT.parse(modificationDate);
                    srcFile.downloadSignature = downloadSignature;
                    if(srcFile instanceof GatewaySourceFile){
                        // A program-level reference name takes precedence. One found on a file key
                        // is reused for later files of the same program.
                        if ( referenceName == null ) referenceName = (String)props.get(bacnetFileNumber+ ".reference-name");
                        if ( referenceName != null ) ((GatewaySourceFile)srcFile).referenceName =  referenceName;
                    }

                    /**
                     * Start special stuff for graphics and file names
                     */

                    String path =  "";
                    // Version 1.0 stored view names without their folder, so the folder is
                    // prefixed here. 1.1 names only need slash normalising, and 1.2 names are used
                    // as stored.
                    if(version.equals("1.0")) {
                        if (sourceFileType == Type.VIEW)
                            path =  "views/graphics/";
                        else if (sourceFileType == Type.BACVIEW)
                            path = "views/bacviews/";
                        else if (srcFile.getType() == Type.TOUCHVIEW)
                            path = "views" + File.separator + "touchscreens" + File.separator;

                    }
                    else if (version.equals("1.1")){
                        if (sourceFileType == Type.VIEW || sourceFileType == Type.BACVIEW)
                            fileName = fileName.replace('\\','/');
                    }

                    srcFile.potentialFileName = path + fileName;

                    /**
                     * End special stuff for graphics and file names
                     */

                    if(trace.verbose) trace.info("Source file path (if present) and file name from File:94 on device: " + srcFile.potentialFileName);

                    srcFile.createFile();
                    programSrcFiles.add(srcFile);
                } catch (Exception e) {
                    // Any bad entry (unknown type, unparseable date) aborts the whole parse.
                    throw new CJException(e.getMessage(),e);
                }
            }
            // Replaces this program's list in the existing map. Programs not listed in the file
            // stay in the map.
            sourceFiles.put(programNumber,programSrcFiles);
        }

    }

    /**
     * Return a set of Integer file instances from a String
     * representation of list of figures
     * @param loadedPrograms A comma separated String of the
     * integer values (ex: "1,2,3,4"
     * @return The Set of Integer values
     * @throws NumberFormatException If we have problems parsing
     * the String argument
     */
    private Set<Integer> getProgramsHelper(String loadedPrograms) {
        // Sorted and de-duplicated: "3,1,,3" gives {1, 3}. An empty string gives an empty set.
        Set<Integer> programs = new TreeSet<Integer>();
        String[] programsVal = loadedPrograms.split(",");
        for (String aProgramsVal : programsVal) {
            if (aProgramsVal.length() > 0)
                programs.add(Integer.valueOf(aProgramsVal));
        }
        return programs;
    }

    /**
     * Get a comma separated list of the file numbers.
     * @param programs The set of file numbers.
     * @return The comma separated list
     */
    private String getProgramsHelper(Set<Integer> programs) {
        // Inverse of the parser above: {1, 3} gives "1,3", and an empty set gives "".
        StringBuilder builder = new StringBuilder();
        for (Iterator<Integer> iterator = programs.iterator(); iterator.hasNext(); ) {
            Integer programNumber = iterator.next();
            builder.append(programNumber);
            if(iterator.hasNext()){
                builder.append(",");
            }
        }
        return builder.toString();
    }



}
