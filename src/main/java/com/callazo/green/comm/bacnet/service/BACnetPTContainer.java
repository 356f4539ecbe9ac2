/*
 * Carries a private-transfer payload buffer for one device and adds a service number and a
 * confirmed flag to the base container. The service number takes part in equality and hashing; the
 * confirmed flag does not.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.commbase.Buffer;

/**
 * A derived class from BACnetContainer to handle the need for
 * private transfer service numbers
 */

public class BACnetPTContainer extends BACnetContainer {

    int serviceNumber;
    boolean confirmed=true;

    public BACnetPTContainer(String sdevid, int serviceNumber, Buffer buffer, boolean confirmed){
        // The device id is passed as both base-class identifiers.
        super(sdevid,sdevid);
        this.serviceNumber = serviceNumber;
        super.setBuffer(buffer);
        this.confirmed = confirmed;
    }

    public BACnetPTContainer(String sdevid, int serviceNumber, Buffer buffer){
        this(sdevid, serviceNumber, buffer, true);
    }


    public int getServiceNumber(){
        return this.serviceNumber;
    }

    public String toString(){
        return super.toString() + " ServiceNumber=" + serviceNumber;
    }

    public boolean equals(Object that){
        if(super.equals(that)){
            BACnetPTContainer bc = (BACnetPTContainer)that;
            return (serviceNumber == bc.serviceNumber);
        } else
            return false;
    }

    public int hashCode(){
        int result = super.hashCode();
        // For example, a base hash of 5 and service number 3 gives 37*5+3 = 188.
        result = 37*result + serviceNumber;
        return result;
    }

}
