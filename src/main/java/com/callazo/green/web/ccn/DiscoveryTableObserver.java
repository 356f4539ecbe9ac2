package com.callazo.green.web.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CancelMechanism;

/**
 * Callbacks for fetching a device's tables, in the order start, then update any number of times,
 * then complete. Cancellation comes from CancelMechanism.
 */
public interface DiscoveryTableObserver extends CancelMechanism {

    //to indicate that the retrieval of the table from the device has begun
    public void start();

    // to indicate how many of the children of the tables have been retrieved
    public void update(String status) throws CJException;

    //to indicate that the retrieval of the table has been completed
    public void complete();
}
