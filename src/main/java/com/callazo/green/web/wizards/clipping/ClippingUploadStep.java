/*
 * Receives a multipart upload of a clipping file, writes it into a new temp directory and loads it
 * into the wizard's library container, recording failures there as error text instead of throwing.
 * start() does this only when moving forward: a request processor (a mock in unit tests) parses
 * the post into a parameter map, the browser session named by its "wbs" field is verified, then
 * the saved file goes to LibraryUtility. displayed() then picks the direction to move, and
 * cleanUpFiles() releases the zip library, file and temp directory. The real processor also feeds
 * upload progress into a FileUploadStats through listener callbacks.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.controller.proxy.LibraryUtility;
import com.callazo.green.web.servlets.lvl5.ServletBase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.MonitoredDiskFileItemFactory;
import com.callazo.green.web.util.OutputStreamListener;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

public class ClippingUploadStep extends WebWizardStep {
    private static final CJTrace trace = new CJTrace(ClippingUploadStep.class);

    /**
     * Set to null by close(), after which getFileUploadStats() returns null.
     */
    private FileUploadStats fileUploadStats = new FileUploadStats();
    /**
     * Set by whichever processor runs and removed again by cleanUpFiles().
     */
    private File clippingFile;
    /**
     * Each processor constructor creates a fresh directory here, so every forward start() makes a
     * new one.
     */
    private File tempDir;
    /**
     * Reset by start(), set by displayed() once a move has been requested, and reported by
     * finish().
     */
    boolean isFinished = false;
    /**
     * Same object as wizard, cast once in the constructor; cleared by close().
     */
    ClippingImportWebWizard clippingWizard;

    public ClippingUploadStep(WebWizard wiz) {
        super(wiz);
        titleKey = "Upload_Step";
        clippingWizard = (ClippingImportWebWizard) wizard;
    }

    /**
     * Called by the real processor's constructor with the request's content length.
     */
    public void setTotalSize(long size) {
        fileUploadStats.setTotalSize(size);
    }

    /**
     * Read the clipping file into the user's WebBrowserSession.
     */
    public boolean start() {
        // This step completes all work on Next.
        // So we should only process the file if we're going forward.
        if (!clippingWizard.getStepManager().isGoingForward()) {
            // Going backward only removes any earlier upload; nothing is read from the request.
            cleanUpFiles();
            return true;
        }

        isFinished = false;

        String originalFilename = "";
        // Actually do the uploading.  Synchronous call.

        UploadRequestProcessor processor = getProcessor();

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // The processor returns the parsed items, then fills params from them and returns the
            // uploaded file's base name, or null if no non-empty file part was seen; the file is
            // loaded only if the session check passes.
            originalFilename = processor.getParamsFromMultipartPost(processor.processMultipartPost(), params);
            if ( navigateWbs( params ) ) {
                processClippingFile( originalFilename );
            }
        } catch (FileUploadException e) {
            // Upload parse failures are routed through handleLoadFailure, which decides whether to
            // record them.
            return handleLoadFailure( e );
        } catch (Throwable e) {
            // Every other failure, including the CJException from validateAndGetBaseFileName or a
            // bad "wbs" number, becomes the container's error text; the step still returns true
            // and displayed() then moves forward on that error.
            clippingWizard.getLibraryContainer().setError(e.getMessage());
        }


        return true;
    }

    /**
     * Each processor constructor has side effects (a new tempDir, and for the real one the total
     * size and start time), so this is called once per forward start().
     */
    private UploadRequestProcessor getProcessor() {
        if (clippingWizard.isInUnitTest()) {
            return new MockUploadRequestProcessor();
        }
        return new FileUploadRequestProcessor();
    }

    /**
     * The name is stored first, so cleanUpFiles() sees a non-empty name and releases the zip
     * library and file if loading fails.
     */
    private void processClippingFile(String originalFilename) {
        clippingWizard.setClippingFileName(originalFilename);

        // now load the file into the LibraryContainer...
        String message = LibraryUtility.addZipToInfo(clippingFile, clippingWizard.getLibraryContainer());
        // A non-null message is treated as a failed load: it becomes the container's error and the
        // uploaded file is removed.
        if (message != null) {
            clippingWizard.getLibraryContainer().setError(message);
            cleanUpFiles();
        }
    }

    /**
     * The error is recorded only while the cancel button is disabled; while it is enabled the
     * exception is taken as the result of a cancel and left unrecorded. Always returns true.
     */
    private boolean handleLoadFailure(FileUploadException e) {
        // if the current step is not still the cancel button, then an exception was generated...
        if (!clippingWizard.isCancelButtonEnabled()) {
            clippingWizard.getLibraryContainer().setError(e.getMessage());
        }

        return true;
    }

    /**
     * Returns false, with error text in the container, when the session cannot be verified; the
     * unit-test path just marks the wizard's own session as navigated.
     */
    private boolean navigateWbs( Map params ) {

        WebBrowserSession wbs = null;

        try {
            if (clippingWizard.isInUnitTest()) {
                clippingWizard.getWbs().navigated();
            } else {
                String wbsStr = ServletBase.getInternationalValue( (String)params.get( "wbs" ));
                // The "wbs" field must be a decimal session id such as "42"; a non-numeric value
                // throws NumberFormatException, which is not caught here and ends in start()'s
                // Throwable handler.
                wbs = (WebBrowserSession) WebBrowserSession.getVerifiedSession( Integer.parseInt( wbsStr ), clippingWizard.getCurrentRequest().getSession().getId() );

                // Set the navigation
                wbs.navigated();
            }
        }
        catch (CJInvalidSessionException ex) {
            // The missing-session case is caught first so its message gets its own prefix.
            clippingWizard.getLibraryContainer().setError("no user session found - " + ex.getMessage());
            return false;
        }
        catch ( CJException e ) {
            clippingWizard.getLibraryContainer().setError( e.getMessage() );
            return false;
        }

        return true;
    }

    /**
     * Called whenever step is displayed to user.
     * Specifically, this is called immediately after start().
     *
     * @return True  when step's UI is "displayed", i.e., waiting for user to interact (next, pause, etc).
     *         False when text or wizard should stay on current step.
     */
    public boolean displayed() {
        // On an error the wizard moves on, where the error is handled.
        if (clippingWizard.getLibraryContainer().hasErrorOccurred()) {
            isFinished = true;
            clippingWizard.getStepManager().goNext();
        }
        
        // The checks below are not exclusive: an error while going backward requests both a next
        // and a previous move.
        if ( !clippingWizard.getStepManager().isGoingForward() ) {
            isFinished = true;
            clippingWizard.getStepManager().goPrevious();
        }

        if ( !isFinished ) {
            // Still going forward with no error: advance unless the step manager already points at
            // the step after this one.
            if (clippingWizard.getCurrentStep() != clippingWizard.getNextStep(this)) {
                isFinished = true;
                clippingWizard.getStepManager().goNext();
            }   
        }
        return isFinished;
    }

    public boolean hasCancelled() {
        return false;
    }

    public void operationHasBeenCanceled() {
    }


    /**
     * True only after displayed() has requested a move.
     */
    public boolean finish() {
        return isFinished;
    }

    /**
     * Files are removed first; the browse step's cancel gives the result.
     */
    public boolean cancel() {
        cleanUpFiles();
        return clippingWizard.browseStep.cancel();
    }

    /**
     * Remove temporary file.
     */
    protected void cleanUpFiles() {
        // equalsIgnoreCase(null) is false, so a null file name also enters this block; only an
        // empty name skips it.
        if (!"".equalsIgnoreCase(clippingWizard.getClippingFileName())) {
            if (clippingWizard.libraryContainer.getZipLibrary() != null) {
                // The zip library is closed before the reference is dropped so the uploaded file
                // is no longer held open.
                clippingWizard.libraryContainer.getZipLibrary().close();
                clippingWizard.libraryContainer.setZipLibrary(null);
            }

            if (clippingFile != null) {
                clippingFile.delete();
                clippingFile = null;
            }
            clippingWizard.setClippingFileName("");
        }

        // File.delete() removes only an empty directory, so this works once the file above is
        // gone; it runs even when no file name is set.
        if (tempDir != null) {
            tempDir.delete();
            tempDir = null;
        }
    }

    /**
     * Files are released while clippingWizard is still set, since cleanUpFiles() reads it.
     */
    public void close() {
        cleanUpFiles();
        fileUploadStats = null;
        clippingWizard = null;
        super.closeStep();
    }

    /**
     * For a session id of 7 this gives ".../importclipping_location.jsp?wbs=7".
     */
    public java.lang.Object getUI() {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        buff.append("location.jsp?wbs=");
        buff.append(clippingWizard.getWbs().getId());
        return buff.toString();
    }


    public boolean previous() {
        return false;
    }

    public String getHelpID() {
    	return "import_clipping_browse";
    }
    
    public FileUploadStats getFileUploadStats() {
        return fileUploadStats;
    }

    /**
     * Callers run processMultipartPost first and pass its list to getParamsFromMultipartPost.
     */
    private interface UploadRequestProcessor {
        List processMultipartPost() throws FileUploadException;

        String getParamsFromMultipartPost(List list, Map<String, Object> params) throws Exception;
    }

    /**
     * Stands in for a real post in unit tests: the list is null and ignored, clippingFile points
     * at "test.clipping" in the temp dir without writing it, and "wbs" is set to the wizard's own
     * session id so navigateWbs has a value.
     */
    private class MockUploadRequestProcessor implements UploadRequestProcessor {
        public MockUploadRequestProcessor() {
            tempDir = CJFileUtils.createTempDirectory(new File(CJProductDirectories.getBaseDir(), "temp"), "temp");
        }

        public List processMultipartPost() throws FileUploadException {
            return null;
        }

        public String getParamsFromMultipartPost(List list, Map<String, Object> params) throws Exception {
            clippingFile = new File(tempDir, "test.clipping");
            params.put("wbs", Integer.toString(clippingWizard.getWbs().getId()));
            return "test.clipping";
        }
    }

    /**
     * Also serves as the listener handed to MonitoredDiskFileItemFactory, whose callbacks below
     * update fileUploadStats while the request is parsed.
     */
    private class FileUploadRequestProcessor implements UploadRequestProcessor, OutputStreamListener {
        public FileUploadRequestProcessor() {
            // The content length covers the whole multipart body, including form fields and
            // boundaries, not just the file.
            setTotalSize(clippingWizard.getCurrentRequest().getContentLength());

            // Restarts the clock so elapsed seconds count from this upload.
            fileUploadStats.startTime = System.currentTimeMillis();

            tempDir = CJFileUtils.createTempDirectory(new File(CJProductDirectories.getBaseDir(), "temp"), "temp");
        }

        public List processMultipartPost() throws FileUploadException {
            DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(this);

            ServletFileUpload upload = new ServletFileUpload(factory);
            return (List)upload.parseRequest(clippingWizard.getCurrentRequest());
        }

        /**
         * Form fields go into params as strings; file parts are saved. With several file parts the
         * last one wins, and a later empty part sets the name back to null.
         */
        public String getParamsFromMultipartPost(List list, Map<String, Object> params) throws Exception {

            String originalFilename = null;

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();

                if (item.isFormField()) {
                    addParam(params, item);
                } else {
                    originalFilename = processFile(item, params);
                }
            }

            return originalFilename;
        }

        private void addParam(Map<String, Object> params, FileItem item) {
            params.put(item.getFieldName(), item.getString());
            if (trace.on) {
                trace.info(item.getFieldName() + " = " + item.getString());
            }
        }

        /**
         * Empty file parts are skipped and return null, leaving clippingFile as it was; a part
         * named "C:\docs\a.clipping" is saved as "a.clipping" in the temp dir.
         */
        private String processFile(FileItem item, Map<String, Object> params) throws Exception {

            String name = null;
            if (item.getSize() > 0) {
                name = item.getName();

                name = validateAndGetBaseFileName(name);

                clippingFile = new File( tempDir, name );

                // A write failure propagates as an Exception and ends in start()'s Throwable
                // handler.
                item.write(clippingFile);

                // Add to parameter map
                params.put(item.getFieldName(), clippingFile);
            }

            if (trace.on) {
                trace.info(item.getFieldName());
            }

            return name;
        }

        public void startListening() {
            // Progress starts again from zero for each parse.
            fileUploadStats.setCurrentStatus("start");
            fileUploadStats.setBytesRead(0);
        }

        public void bytesRead(int bytesRead) {
            // Adds each chunk the factory reports to the running total.
            fileUploadStats.incrementBytesRead(bytesRead);
            fileUploadStats.setCurrentStatus("reading");
        }

        public void error(String message) {
            // Only the status changes; the message itself is not kept.
            fileUploadStats.setCurrentStatus("error");
        }

        public void done() {
            if (fileUploadStats.getBytesRead() > 0) {
                // Snaps progress to the full total when any bytes were read, so 9,800 read of a
                // 10,000-byte content length shows as 10,000.
                fileUploadStats.setBytesRead(fileUploadStats.getTotalSize());
            }
            fileUploadStats.setCurrentStatus("done");
        }
    }

    /**
     * Strips any path from the given file name and checks that it names a clipping file.
     *
     * @param name name of file
     * @return base filename
     * @throws com.callazo.green.common.CJException
     *          when name is invalid
     */
    @NotNull
    String validateAndGetBaseFileName(String name) throws CJException {
        // A null name gives a null base and is rejected before endsWith runs; "dir/x.clipping"
        // yields "x.clipping", while "notes.txt", "dir/" and "a.CLIPPING" (the suffix check is
        // case-sensitive) all throw.
        String baseName = FilenameUtils.getName(name);
        if (baseName == null || baseName.length() == 0 || !name.endsWith(".clipping")) {
            throw new CJException("Not a clipping file");
        }
        return baseName;
    }

    // Simple object wrapper for representing status of a file upload.
    public static class FileUploadStats {
        private long totalSize = 0;
        private long bytesRead = 0;
        /**
         * Set when the stats object is built; the real processor resets it per upload.
         */
        private long startTime = System.currentTimeMillis();
        private String currentStatus = "none";

        public long getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public void setBytesRead(long bytesRead) {
            this.bytesRead = bytesRead;
        }

        public void incrementBytesRead(long bytesRead) {
            this.bytesRead += bytesRead;
        }

        /**
         * Return time (in seconds) elapsed since the start time was last set.
         *
         * @return number of seconds since the start time
         */
        public long getElapsedTimeInSeconds() {
            // Integer division truncates, so 2,999 ms reports 2 seconds.
            return (System.currentTimeMillis() - startTime) / 1000;
        }

        public String getCurrentStatus() {
            return currentStatus;
        }

        public void setCurrentStatus(String currentStatus) {
            this.currentStatus = currentStatus;
        }
    }

}
