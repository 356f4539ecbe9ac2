/*
 * Tracks renderer progress: the file being written, a percent for that file, an overall figure,
 * and counts of total and finished requests. serialize writes these as attributes of a dom4j
 * element named progress, and loadFromXML reads such an element back, so both depend on the same
 * attribute name constants. resetAll returns every field to its starting state, after which
 * serialize leaves out the current_file attribute. None of the numbers is range-checked.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.common.Dom4JUtility;

import java.io.File;

import org.dom4j.Element;

/**
 * Simple class to store results of renderer progress.
 *
 */
public class Progress {

    /**
     * Element and attribute names shared by serialize and loadFromXML; renaming one changes the
     * XML format for both writing and reading.
     */
    public static final String TAG_PROGRESS = "progress";
    public static final String ATTRIBUTE_CURRENT_FILE = "current_file";
    public static final String ATTRIBUTE_PERCENT_COMPLETE = "percent_complete";
    public static final String ATTRIBUTE_OVERALL_COMPLETE = "overall_complete";
    public static final String ATTRIBUTE_TOTAL_REQUESTS = "total_requests";
    public static final String ATTRIBUTE_REQUESTS_COMPLETE = "requests_complete";

    /**
     * Null until set and again after resetAll; serialize and getCurrentFile both check for null.
     */
    private File destinationFile;
    private int percentComplete = 0;
    private int overallComplete = 0;
    private int totalRequests = 0;
    private int requestsComplete = 0;

    // ---------------------------------------------------------------------------------------
    public Progress() {
    }

    // ---------------------------------------------------------------------------------------
    public Progress(File destinationFile, int percentComplete, int coreComplete) {
        this.destinationFile = destinationFile;
        this.percentComplete = percentComplete;
        this.overallComplete = coreComplete;
    }

    // ---------------------------------------------------------------------------------------
    public int getPercentComplete() {
        return percentComplete;
    }

    // ---------------------------------------------------------------------------------------
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    // ---------------------------------------------------------------------------------------
    public int getOverallComplete() {
        return overallComplete;
    }

    // ---------------------------------------------------------------------------------------
    public void setOverallComplete(int coreComplete) {
        this.overallComplete = coreComplete;
    }

    // ---------------------------------------------------------------------------------------
    public int getTotalRequests() {
        return totalRequests;
    }

    // ---------------------------------------------------------------------------------------
    public void setTotalRequests(int totalRequests) {
        this.totalRequests = totalRequests;
    }

    // ---------------------------------------------------------------------------------------
    public int getRequestsComplete() {
        return requestsComplete;
    }

    // ---------------------------------------------------------------------------------------
    public void setRequestsComplete(int requestsComplete) {
        this.requestsComplete = requestsComplete;
    }

    // ---------------------------------------------------------------------------------------
    public File getDestinationFile() {
        return destinationFile;
    }

    // ---------------------------------------------------------------------------------------
    public void setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
    }

    // ---------------------------------------------------------------------------------------
    public Element serialize() {

        // The returned root is the progress element itself, with one attribute added per field
        // below.
        Element root = Dom4JUtility.createDocument(TAG_PROGRESS);

        // During reset the destination file will be cleared. In this case,
        // write empty progress.
        File file = getDestinationFile();
        if (file != null) {
            root.addAttribute(
                    ATTRIBUTE_CURRENT_FILE,
                    getDestinationFile().getAbsolutePath()
            );
        }

        // Integer.toString writes plain decimal, the form Integer.parseInt reads back in
        // loadFromXML; for example 42 becomes "42".
        root.addAttribute(
                ATTRIBUTE_PERCENT_COMPLETE,
                Integer.toString(getPercentComplete())
        );

        root.addAttribute(
                ATTRIBUTE_OVERALL_COMPLETE,
                Integer.toString(getOverallComplete())
        );

        root.addAttribute(
                ATTRIBUTE_TOTAL_REQUESTS,
                Integer.toString(getTotalRequests())
        );

        root.addAttribute(
                ATTRIBUTE_REQUESTS_COMPLETE,
                Integer.toString(getRequestsComplete())
        );

        return root;
    }

    // ---------------------------------------------------------------------------------------
    public static Progress loadFromXML(Element progressElement) {
        Progress progressResult;

        try {
            // A missing attribute yields null, and Integer.parseInt(null) throws
            // NumberFormatException, so any absent or non-numeric count sends the whole load into
            // the catch block.
            int percentComplete = Integer.parseInt(progressElement.attributeValue(ATTRIBUTE_PERCENT_COMPLETE));
            int coreComplete = Integer.parseInt(progressElement.attributeValue(ATTRIBUTE_OVERALL_COMPLETE));
            int totalRequests = Integer.parseInt(progressElement.attributeValue(ATTRIBUTE_TOTAL_REQUESTS));
            int requestsComplete = Integer.parseInt(progressElement.attributeValue(ATTRIBUTE_REQUESTS_COMPLETE));
            // current_file may be absent, matching serialize, which leaves it out when no
            // destination file is set.
            String destinationFilename = progressElement.attributeValue(ATTRIBUTE_CURRENT_FILE);
            if (destinationFilename == null) {
                // An absent file becomes new File(""), not null, so a round trip of reset progress
                // gives a non-null destination whose getCurrentFile is an empty name.
                destinationFilename = "";
            }
            // coreComplete becomes the overall value; the request totals are set afterwards
            // because this constructor has no parameters for them.
            progressResult = new Progress(new File(destinationFilename), percentComplete, coreComplete);
            progressResult.setTotalRequests(totalRequests);
            progressResult.setRequestsComplete(requestsComplete);

        } catch (NumberFormatException ex) {
            // Any parse failure falls back to all zeros with no file, dropping the values that did
            // parse; for example percent_complete="50" with overall_complete="x" loads with a
            // percent of 0.
            progressResult = new Progress();
        }

        return progressResult;
    }

    // ---------------------------------------------------------------------------------------
    public void incrementRequestsComplete() {
        // Adds one without comparing against totalRequests, so the count can go past the total.
        requestsComplete++;
    }


    // ---------------------------------------------------------------------------------------
    public String getCurrentFile() {
        // Returns only the last path part, for example "out.equipment" for /tmp/out.equipment, or
        // an empty string when no file is set.
        if (destinationFile != null) {
            return destinationFile.getName();
        }

        return "";
    }

    // ---------------------------------------------------------------------------------------
    public void resetAll() {
        // Clearing the file makes serialize leave out current_file, which is the empty-progress
        // case noted there.
        destinationFile = null;
        percentComplete = 0;
        overallComplete = 0;
        totalRequests = 0;
        requestsComplete = 0;
    }


}
