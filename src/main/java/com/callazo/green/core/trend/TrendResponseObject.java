/*
 * Carries one batch of trend records back to a caller, with three flags that stay false until set:
 * whether the last record is a bookend, whether the first is, and whether field communication
 * failed. The last-bookend flag can be cleared again, but the first-bookend flag can only be set.
 * setResultList takes a raw List, so element types aren't checked.
 */
package com.callazo.green.core.trend;

import java.util.List;

public class TrendResponseObject {
    private List<CoreTrendRecord> resultList;
    private boolean isLastRecordBookend = false;
    private boolean isFirstRecordBookend = false;
    private boolean fieldCommuncationFailed = false;

    public List<CoreTrendRecord> getResultList() {
        return resultList;
    }

    public boolean isLastRecordBookend() {
        return isLastRecordBookend;
    }

    public boolean isFirstRecordBookend() {
        return isFirstRecordBookend;
    }

    public void setResultList(List list) {
        this.resultList = list;
    }

    public void setLastBookend() {
        this.isLastRecordBookend = true;
    }

    public void resetLastBookend() {
        this.isLastRecordBookend = false;
    }

    public void setFirstBookend() {
        this.isFirstRecordBookend = true;
    }

    public boolean getFieldCommunicationFailed() {
        return fieldCommuncationFailed;
    }

    public void setFieldCommunicationFailed(boolean flag) {
        this.fieldCommuncationFailed = flag;
    }
}
