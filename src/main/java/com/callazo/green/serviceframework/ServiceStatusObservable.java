package com.callazo.green.serviceframework;

/**
 * Receives status text from a request processor, for display with the service.
 */
public interface ServiceStatusObservable
{
    public void setStatus(String msg);

    /**
     * @return the current status text; by default the text form of this object
     */
    default public String getStatus()
    {
        // This gives toString(); implementations that store the text from setStatus should
        // override it.
        return String.valueOf(this);
    }
}
