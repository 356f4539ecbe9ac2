/*
 * Reports download progress for a location: the task set, the current stage and its details, and
 * the percent complete. When a download fails, it also holds the failure type and details.
 */
package com.callazo.green.commissioningtree.record;

import com.callazo.green.core.download.api.NetworkFailureType;

public class DownloadStatusRecord {
    public String location;
    public String taskSet;
    public String stage;
    public String stageDetails;
    public Integer percent;
    public NetworkFailureType failureType;
    public String failureDetails;
}
