package com.callazo.green.core.trend.dbtask;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManagerException;

/**
 * Interface to ensure correct methods and procedures are used for each trending db task.
 */
public interface TrendDbTaskHandler<T>
{
    /**
     * Process the task request assigned to this class
     *
     * @return the result of the task
     * @throws com.callazo.green.core.trend.TrendRecordManagerException
     */
    public T process() throws TrendRecordManagerException, DatabaseException, TrendHistorianServiceException;
}
