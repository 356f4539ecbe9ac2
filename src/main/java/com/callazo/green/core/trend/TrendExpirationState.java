/*
 * Holds auto-delete state: a start time and a default day count fixed at construction. It also
 * keeps a TID counter that counts down from -1 and the sequence number of the newest expired
 * record. Callers read and change the counter and the record number through the accessors.
 */
package com.callazo.green.core.trend;

public class TrendExpirationState {
    /**
     * The auto-delete start time.
     */
    private long startTime;

    /**
     * The default number of auto-delete days.
     */
    private int defaultExpirationDays;


    /**
     * Starts negative and is decremented by decrementAndGetCurrentTid().
     */
    private int currentTID = -1;

    /**
     * Sequence number of the newest expired record, -1 if none.
     */
    private int newestExpiredSeqNum = -1;

    /**
     * Private, so instances come only from the two-argument constructor that sets the start time
     * and the day count.
     */
    private TrendExpirationState() {

    }

    public TrendExpirationState(long autodeleteTime, int autoDeleteDays) {
        this.startTime = autodeleteTime;
        this.defaultExpirationDays = autoDeleteDays;
    }


    /**
     * Decrements before returning, so the first call on a fresh instance returns -2.
     */
    public int decrementAndGetCurrentTid() {
        return --this.currentTID;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCurrentTID() {
        return currentTID;
    }

    public int getNewestExpiredSeqNum() {
        return newestExpiredSeqNum;
    }

    public int getDefaultExpirationDays() {
        return defaultExpirationDays;
    }

    public void setCurrentTID(int currentTID) {
        this.currentTID = currentTID;
    }

    public void setNewestExpiredSeqNum(int newestExpiredSeqNum) {
        this.newestExpiredSeqNum = newestExpiredSeqNum;
    }

    @Override
    public String toString() {
        // Produces, for example,
        // "startTime=[0],defaultExpirationDays=[30],currentTID=[-1],newestExpiredSeqNum=[-1]".
        return "startTime=[" + this.startTime + "]"
                +",defaultExpirationDays=[" +defaultExpirationDays+"]"
                +",currentTID=[" +currentTID+"]"
                +",newestExpiredSeqNum=[" +newestExpiredSeqNum+"]";
    }
}
