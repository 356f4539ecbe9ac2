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
 * or the color or the prime of one function block of a module (getColor), read as a list of
 * {@link ColorPrime} entries.
 * <p>
 * The answers are read as the tree's own decoders read them (CMnetCacheCoder,
 * UploadCMnetColorPrimeReadCallback): for all modules, records of module (2 hex digits), program
 * and color (one hex digit each) and prime (4 hex digits, a signed number of sixteenths), or for
 * a program above 15 the module FF, one skipped character, color, prime, module and program
 * (2 hex digits); for one color, the program digit and the color digit; for one prime, the prime.
 */
public class CMnetColorPrimeContainer extends CMnetContainer
{
    private final boolean getColor;
    private final List<ColorPrime> results = new ArrayList<ColorPrime>();

    public CMnetColorPrimeContainer(int site, int gateway)
    {
        // Module and fb -1 make parse read the all-modules answer; getColor is not looked at then.
        this(site, gateway, -1, -1, false);
    }

    public CMnetColorPrimeContainer(int site, int gateway, int module, int fb, boolean getColor)
    {
        // A color prime read gives no offset or size.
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
     * Reads the answer (see the class comment) into the results.
     * @return the {@link ColorPrime} entries of the answer
     */
    public List parse(CMnetBuffer buffer) throws CommException
    {
        // Reached only through the two-argument constructor. Records are read until the buffer
        // runs out, so an empty answer adds no entries.
        if (getModule() == -1)
        {
            while (buffer.hasMore())
            {
                int module = buffer.decodeInteger(1);
                int fb;
                int color;
                float prime;
                // Module FF marks the long record for a program above 15, whose number does not
                // fit in one hex digit. The real module and program come after the prime.
                if (module == 0xFF)
                {
                    // The one skipped character of the long record.
                    buffer.readByte();
                    color = buffer.decodeHexDigit();
                    prime = decodePrime(buffer);
                    module = buffer.decodeInteger(1);
                    fb = buffer.decodeInteger(1);
                }
                else
                {
                    fb = buffer.decodeHexDigit();
                    color = buffer.decodeHexDigit();
                    prime = decodePrime(buffer);
                }
                addResult(new ColorPrime(module, fb, color, prime));
            }
        }
        else if (getColor)
        {
            // Skips the program digit. Only the color is kept, and the prime is NaN.
            buffer.readByte();
            addResult(new ColorPrime(getModule(), getFb(), buffer.decodeHexDigit(), Float.NaN));
        }
        else
        {
            // Only the prime is read, so the color is -1.
            addResult(new ColorPrime(getModule(), getFb(), -1, decodePrime(buffer)));
        }
        // This is the container's own list. Calling parse again appends to the entries already
        // there.
        return results;
    }

    private float decodePrime(CMnetBuffer buffer) throws CommException
    {
        byte[] raw = buffer.decodeHexDigits(2);
        // Fewer than two bytes means the answer ended before the prime.
        if (raw.length < 2)
            throw new CMnetException("Prime missing in color prime answer", CMnetException.INVALID_RESPONSE, getSite(), getGateway(), getModule(), getFb());
        // The two bytes form a signed 16-bit count of sixteenths. For example, 00 28 is 40/16 =
        // 2.5, and FF F0 is -16/16 = -1.0.
        return CMnetBuffer.signExtendBytes(((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF), 2) / 16f;
    }

    public String toString()
    {
        return " Color Prime Command: " + super.toString() + " entries=" + results.size();
    }

    /**
     * The color (state) and prime of one function block of a module; a part not read is -1 (color)
     * or NaN (prime).
     */
    public static class ColorPrime
    {
        private final int module;
        private final int fb;
        private final int color;
        private final float prime;

        public ColorPrime(int module, int fb, int color, float prime)
        {
            this.module = module;
            this.fb = fb;
            this.color = color;
            this.prime = prime;
        }

        public int getModule() { return module; }

        public int getFb() { return fb; }

        public int getColor() { return color; }

        public float getPrime() { return prime; }

        public String toString()
        {
            return "(" + module + "," + fb + ") color=" + color + " prime=" + prime;
        }
    }
}
