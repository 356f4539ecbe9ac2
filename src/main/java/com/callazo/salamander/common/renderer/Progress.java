/*
 * Tracks how many parts of a render are done, out of how many, and which file is current, and
 * turns that state into an element built by Dom4JUtility and back. Naming a current file also
 * counts it as complete, so callers advance progress just by reporting each file in turn.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.types.RendererConstants;

import org.dom4j.Element;

public class Progress implements RendererConstants {

    private int totalParts = 0;
    private String currentFile = "";
    private int partsComplete = 0;

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int selectionCount) {
        this.totalParts = selectionCount;
    }

    public int getPartsComplete() {
        return partsComplete;
    }

    public void setPartsComplete(int partsComplete) {
        this.partsComplete = partsComplete;
    }

    /**
     * Each call adds one completed part: setTotalParts(4) followed by three setCurrentFile calls
     * reports 3 of 4.
     */
    public void setCurrentFile(String file) {
        currentFile = file;
        partsComplete++;
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public void reset() {
        currentFile = "";
        partsComplete = 0;
        totalParts = 0;
    }

    public Element serialize() {

        Element root = Dom4JUtility.createDocument("progress");

        Dom4JUtility.writeProperty(root, "current_file", getCurrentFile());
        Dom4JUtility.writeProperty(root, "total_parts", Integer.toString(getTotalParts()));
        Dom4JUtility.writeProperty(root, "parts_complete", Integer.toString(getPartsComplete()));

        return root;
    }

    public static Progress loadFromXML(Element progressElement) {

        // A null element gives null rather than an empty Progress.
        Progress progress = null;

        if (progressElement != null) {
            progress = new Progress();
            // setCurrentFile raises partsComplete to 1 here, so the stored count must be applied
            // afterwards with setPartsComplete to overwrite it.
            progress.setCurrentFile(Dom4JUtility.readPropertyAsString(progressElement, "current_file"));

            int totalParts = 0;
            // A missing or unreadable value leaves the count at 0 instead of failing the load.
            try {
                totalParts = Dom4JUtility.readPropertyAsInteger(progressElement, "total_parts");
            } catch (Exception ex) {
            }
            progress.setTotalParts(totalParts);

            int partsComplete = 0;
            try {
                partsComplete = Dom4JUtility.readPropertyAsInteger(progressElement, "parts_complete");
            } catch (Exception ex) {
            }
            progress.setPartsComplete(partsComplete);

        }

        return progress;
    }
}
