package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

/**
 * Reads a trend buffer of a program of a module, digital or analog: one of the two standard (old
 * style) trends of the program (slots 1 and 2), or the buffer of the program's trend block
 * (slot 3). parse gives the samples as {@link ITrendData}.
 * The layout of the answer is the one CMnetTrendData reads.
 */
public class CMnetOldTrendContainer extends CMnetContainer
{
    /** The slot of the buffer of a program's trend block (new, extended and enhanced trends). */
    public static final int SLOT_TREND_BLOCK = 3;

    private final boolean digital;
    private final int slot;

    public CMnetOldTrendContainer(int site, int gateway, int module, int program, boolean digital, boolean firstTrend)
    {
        // True picks slot 1 and false picks slot 2. The trend block slot is reached only through
        // the int constructor.
        this(site, gateway, module, program, digital, firstTrend ? 1 : 2);
    }

    public CMnetOldTrendContainer(int site, int gateway, int module, int program, boolean digital, int slot)
    {
        // The program is carried in the fb part. A trend read gives no offset or size.
        super(site, gateway, module, program, -1, -1);
        this.digital = digital;
        // The slot is not checked; any int is kept as given.
        this.slot = slot;
    }

    public boolean isDigital() { return digital; }

    /**
     * False for both slot 2 and SLOT_TREND_BLOCK.
     */
    public boolean isFirstTrend() { return slot == 1; }

    /** 1 or 2 for the standard trends, SLOT_TREND_BLOCK for the trend block. */
    public int getSlot() { return slot; }

    /**
     * Uploads the trend buffer (request 105).
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        return request(service, waitTime, CMnetServiceRequest.TYPE_UPLOAD_TREND, "trend");
    }

    /**
     * Reads the answer (see CMnetTrendData).
     */
    public ITrendData parse(CMnetBuffer buffer) throws CommException
    {
        // digital selects how the samples are read. Each call makes a new result.
        CMnetTrendData data = new CMnetTrendData(digital);
        data.parse(buffer);
        return data;
    }

    public String toString()
    {
        return " Trend Command: " + super.toString() + (digital ? " digital" : " analog") + " slot " + slot;
    }
}
