package com.callazo.green.commbase;

/**
 * Used for passing on the results of a request.
 */
public interface IDLNotify
{
    /**
     * The type of results depends on the request being answered.
     */
    void setResults(Object results);
}
