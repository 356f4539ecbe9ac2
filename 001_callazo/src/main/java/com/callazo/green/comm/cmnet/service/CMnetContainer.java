package com.callazo.green.comm.cmnet.service;

import com.callazo.green.commbase.Buffer;

/**
 * Arguments and result of a CMnet request: the station (site, gateway, module), the function
 * block or program, the offset and size of the data, and the buffer that carries the data sent or
 * the reply received. -1 means a part is not given.
 */
public class CMnetContainer
{
    private int site;
    private int gateway;
    private int module;
    private int fb;
    private int offset;
    private int size;
    private Buffer buffer;

    public CMnetContainer(int site, int gateway, int module, int fb, int offset, int size)
    {
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.fb = fb;
        this.offset = offset;
        this.size = size;
    }

    public int getSite() { return site; }

    public int getGateway() { return gateway; }

    public int getModule() { return module; }

    public int getFb() { return fb; }

    public int getOffset() { return offset; }

    public int getSize() { return size; }

    public void setSize(int size) { this.size = size; }

    public Buffer getBuffer() { return buffer; }

    public void setBuffer(Buffer buffer) { this.buffer = buffer; }

    public String toString()
    {
        return "(" + site + "," + gateway + "," + module + "," + fb + "," + offset + "," + size + ")";
    }
}
