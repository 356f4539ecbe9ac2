package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

/**
 * Refreshes a field's value from the field (module communication) before it is fetched, and tells
 * the communication error of that refresh, if any.
 */
public interface ComDelegate
{
    /**
     * Called before the field's value is fetched.
     */
    void makeFresh(Object obj) throws Exception;

    CJException getComError() throws Exception;
}
