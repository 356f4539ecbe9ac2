package com.callazo.green.comm.cmnet.service;

/**
 * Container of a CMnet request for the event buffers (alarms, trends) of a site and gateway.
 */
public class CMnetEventContainer extends CMnetContainer
{
    public CMnetEventContainer(int site, int gateway)
    {
        super(site, gateway, -1, -1, -1, -1);
    }
}
