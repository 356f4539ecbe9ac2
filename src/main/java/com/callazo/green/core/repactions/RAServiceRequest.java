/*
 * Request for an RA service queue that adds an optional observable status value and its creation
 * time to the base request's type, priority, args and callback. getAge gives milliseconds since
 * construction. When no observable was passed, setStatus is ignored and getStatus returns an empty
 * string.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * RAServiceRequest is the base class for requests submitted to an R/A manager request queue.
 */
public class RAServiceRequest extends CJServiceRequest {

    private CJObservableValueImpl statusValue = null;

    /**
     * processRequest runs both types the same way; only a failed TYPE_RA_EXECUTE request is also
     * logged by updateStatus.
     */
    public static final int TYPE_RA_EXECUTE = 101;
    public static final int TYPE_RA_TEST = 102;

    public static final int PRIORITY_TEST = 1;

    private long creationTime;

    /**
     * Constructs a new RAServiceRequest instance.
     */
    public RAServiceRequest(int type, int pri, Object args, CJServiceCallback cb, CJObservableValueImpl value) {
        super(type, pri, args, cb);
        statusValue = value;
        creationTime = System.currentTimeMillis();
    }

    public long getAge() {
        return System.currentTimeMillis() - creationTime;
    }

    public void setStatus(String msg) {
        if (statusValue != null) statusValue.setValue(msg);
    }

    public String getStatus() {
        if (statusValue != null) {
            return (String)statusValue.getValue();
        } else {
            return "";
        }
    }

    public CJObservableValue getStatusObservable() {
        return statusValue;
    }

}
