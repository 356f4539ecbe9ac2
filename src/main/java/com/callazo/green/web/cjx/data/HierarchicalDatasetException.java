package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJException;

/**
 * An informational exception thrown when something went wrong during the creation
 * of the required DataSets
 */
public class HierarchicalDatasetException extends CJException {

    /**
     * Used when a dataset cannot be built, with only a message.
     */
    public HierarchicalDatasetException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public HierarchicalDatasetException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
