package com.callazo.green.addonsupport.bacnet.api.service.execute;

/**
 * The superclass of service executor interfaces.
 */
public interface BACnetServiceExecutor
{

    /**
     * Return the integer service id of the service supported by this object.
     * @return the service number
     */
    int getServiceNumber();
}
