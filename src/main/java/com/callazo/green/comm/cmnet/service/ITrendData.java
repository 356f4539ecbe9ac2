/*
 * Contract for decoded trend buffers: parse fills the object from a CMnetBuffer, and the getters
 * then report its interval, date, digital flag and samples.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.Date;

/**
 * Interface common to all trend data buffer classes
 */

public interface ITrendData
{
    void parse(CMnetBuffer buffer) throws CommException;

    int getIntervalInSeconds();

    boolean hasData();

    Date getDate();

    boolean isDigital();

    Object[] getSamples();

}
