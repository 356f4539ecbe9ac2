/*
 * Immutable record of one discovery message with its network number, UI state, timestamp and
 * optional device dbid, which toString formats as a single line.
 */
package com.callazo.green.web.discovery.bacnet;

import java.util.Date;

public class ProcessMessageBean {

    private String message;
    private Date timestamp;
    private int networkNumber;
    private UIState state;
    private long dbid;

    /**
     * Leaves dbid at 0, the default for long.
     */
    public ProcessMessageBean(int networkNumber, UIState state, Date timestamp, String message) {
        this.networkNumber = networkNumber;
        this.state = state;
        this.timestamp = timestamp;
        this.message = message;

    }


    public ProcessMessageBean(int networkNumber, long dbid, UIState state, Date timestamp, String message) {
        this.networkNumber = networkNumber;
        this.dbid = dbid;
        this.state = state;
        this.timestamp = timestamp;
        this.message = message;

    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }

    public long getDbid() {
        return dbid;
    }

    public UIState getState() {
        return state;
    }

    /**
     * Format is the timestamp's toString, then ": network #", the number, " - " and the message,
     * ending for example in ": network #5 - Scan done"; a null timestamp makes this throw.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer(timestamp.toString());
        buff.append(": network #");
        buff.append(networkNumber);
        buff.append(" - ");
        buff.append(message);
        return buff.toString();
    }
}
