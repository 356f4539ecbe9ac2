/*
 * Carries a download's state, a percent figure and an error text, exposed only through getters.
 * UNKNOWN is a shared instance in the default state.
 */
package com.callazo.green.ccn.discovery.notification;

import com.callazo.green.ccn.discovery.CcnDownloadState;

public class CcnDownloadStatus {

    public static final CcnDownloadStatus UNKNOWN = new CcnDownloadStatus(CcnDownloadState.DEFAULT);

    private CcnDownloadState state = CcnDownloadState.DEFAULT;
    private int percent = 0;
    private String error = "";

    /**
     * Sets percent to 0 and the error to an empty string, so getError never returns null through
     * this constructor.
     */
    public CcnDownloadStatus(CcnDownloadState state) {
        this(state, 0, "");
    }

    public CcnDownloadStatus(CcnDownloadState state, int percent, String error) {
        this.state = state;
        this.percent = percent;
        this.error = error;
    }

    public CcnDownloadState getState() {
        return state;
    }

    public int getPercent() {
        return percent;
    }

    public String getError() {
        return error;
    }

}
