/*
 * Carries the outcome of a download as a mutable bean: one equipment URL string and two lists of
 * RenderError, one for ZN errors and one for compile errors, each exposed directly through its
 * getter and replaceable through its setter.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.api.logic.RenderError;

import java.util.List;
import java.util.Vector;

/**
 * Holds the results of a download: the equipment URL and any
 * ZN and compile errors.
 *
 */
public class DownloadResult {
    private String equipmentURL;
    /**
     * Starts as an empty Vector, so a new result has no errors rather than a null list; only a
     * setter called with null can make the getter return null.
     */
    private List<RenderError> znErrors = new Vector<RenderError>();
    private List<RenderError> compileErrors = new Vector<RenderError>();

    // ---------------------------------------------------------------------------------------
    public String getEquipmentURL() {
        return equipmentURL;
    }

    // ---------------------------------------------------------------------------------------
    public void setEquipmentURL(String equipmentURL) {
        this.equipmentURL = equipmentURL;
    }

    // ---------------------------------------------------------------------------------------
    public List<RenderError> getZnErrors() {
        // Returns the stored list itself, not a copy, so anything a caller adds to it lands in
        // this result.
        return znErrors;
    }

    // ---------------------------------------------------------------------------------------
    public void setZnErrors(List<RenderError> znErrors) {
        // Keeps the caller's list reference as is, so later changes the caller makes to that list
        // show up here too.
        this.znErrors = znErrors;
    }

    // ---------------------------------------------------------------------------------------
    public List<RenderError> getCompileErrors() {
        return compileErrors;
    }

    // ---------------------------------------------------------------------------------------
    public void setCompileErrors(List<RenderError> compileErrors) {
        this.compileErrors = compileErrors;
    }
}
