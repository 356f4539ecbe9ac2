package com.callazo.green.comm.cmnet.service;

/**
 * Container of a CMnet command addressed to a station (e.g. who-are-you), as opposed to a read or
 * write of module data.
 */
public class CMnetCommandContainer extends CMnetContainer
{
    /**
     * Takes the same parts as CMnetContainer. The shown subclasses pass -1 for the parts a command
     * does not use.
     */
    public CMnetCommandContainer(int site, int gateway, int module, int fb, int offset, int size)
    {
        super(site, gateway, module, fb, offset, size);
    }
}
