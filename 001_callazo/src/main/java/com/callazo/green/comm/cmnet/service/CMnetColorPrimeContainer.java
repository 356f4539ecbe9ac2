package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Container of a color prime read (request 118): the colors of every module of a site and gateway,
 * or the color of one function block of a module (getColor), filled in by the client as a list of
 * {@link ColorPrime} entries.
 */
public class CMnetColorPrimeContainer extends CMnetContainer
{
    private final boolean getColor;
    private final List<ColorPrime> results = new ArrayList<ColorPrime>();

    public CMnetColorPrimeContainer(int site, int gateway)
    {
        this(site, gateway, -1, -1, false);
    }

    public CMnetColorPrimeContainer(int site, int gateway, int module, int fb, boolean getColor)
    {
        super(site, gateway, module, fb, -1, -1);
        this.getColor = getColor;
    }

    public boolean isGetColor() { return getColor; }

    /** The entries read, in the order received. */
    public List<ColorPrime> getResults() { return results; }

    public void addResult(ColorPrime data) { results.add(data); }

    /**
     * Sends the color prime read (request 118) and waits for it.
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        return request(service, waitTime, CMnetServiceRequest.TYPE_COLOR_PRIME_READ, "color prime");
    }

    /**
     * Stand-in: the layout of the color prime answer is not shown anywhere in this tree, so this
     * refuses with a CMnetException instead of guessing it.
     * @return the {@link ColorPrime} entries of the answer
     */
    public List parse(CMnetBuffer buffer) throws CommException
    {
        throw new CMnetException("The CMnet color prime answer layout is not available in this build (it is not part of this source tree)", CMnetException.INVALID_RESPONSE);
    }

    public String toString()
    {
        return " Color Prime Command: " + super.toString() + " entries=" + results.size();
    }

    /**
     * The color (state) of one function block of a module.
     */
    public static class ColorPrime
    {
        private final int module;
        private final int fb;
        private final int color;

        public ColorPrime(int module, int fb, int color)
        {
            this.module = module;
            this.fb = fb;
            this.color = color;
        }

        public int getModule() { return module; }

        public int getFb() { return fb; }

        public int getColor() { return color; }

        public String toString()
        {
            return "(" + module + "," + fb + ") color=" + color;
        }
    }
}
