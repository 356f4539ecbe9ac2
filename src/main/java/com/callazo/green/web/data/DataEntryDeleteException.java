/*
 * Reports a failed data entry delete to the user; each constructor passes its key, its optional
 * parameters and its optional resource straight on to NotifyUserException.
 */
package com.callazo.green.web.data;

import com.callazo.green.web.util.NotifyUserException;

public class DataEntryDeleteException extends NotifyUserException
{
    public DataEntryDeleteException(String key)
    {
        super(key);
    }

    public DataEntryDeleteException(String key, Object[] params)
    {
        super(key, params);
    }

    public DataEntryDeleteException(String key, Object[] params, String resource)
    {
        super(key, params, resource);
    }
}
