/*
 * Decodes CMnet color and prime cache replies into node values. decodeCache reads a single color
 * or prime for one node. decodeCacheBatch walks a reply holding many records and matches each
 * record by cm and fb against a list of access specifiers. Both rely on getPrimeValue for the
 * two-byte prime encoding, and getCoder hands out one shared instance.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreUnsignedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public
class CMnetCacheCoder extends Coder
{
    private final static CJTrace trace = new CJTrace(CMnetCacheCoder.class);
    private static CMnetCacheCoder theCoder = new CMnetCacheCoder();

    public static CMnetCacheCoder getCoder()
    {
        return theCoder;
    }

    private CMnetCacheCoder()
    {

    }

    /**
     * Returns a copy of accessList without the entries that received a value, leaving the caller's
     * list unchanged. Non-cached entries are never matched, so they always remain in the result.
     */
    public List decodeCacheBatch(List accessList, CMnetBuffer buffer) throws CJException
    {
        List workingList = new ArrayList(accessList);
        boolean isColor;
        int fb, color;
        float prime;
        int module;

        color = -1;
        prime = Float.NaN;

        while (buffer.hasMore())
        {
            fb = -1;
            module = buffer.decodeInteger(1);
            // In this record form, a skipped byte, the color and the prime come first, and the
            // real module and fb follow them.
            if (module == 0xFF || module == -1) // IO Exp fb is 0xFF
            {
                buffer.readByte();
                color = buffer.decodeHexDigit();
                prime = getPrimeValue(buffer);
                // Then read the real values of cm & fb from the buffer
                module = buffer.decodeInteger(1);
                fb = buffer.decodeInteger(1);
            }
            else
            {
                fb = buffer.decodeHexDigit();
                color = buffer.decodeHexDigit();
                prime = getPrimeValue(buffer);
            }

            CoreNode node = null;
            Iterator iter = workingList.iterator();
            while (iter.hasNext())
            {
                AccessSpecifier access = (AccessSpecifier) iter.next();
                AccessMethodSpecifier method = access.getAccessMethodSpec();
                if (!method.isCached()) continue;
                if ((access.getCm() == module) && (access.getFb() == fb))
                {
                    node = access.getOwner();
                    isColor = ((CachedCmnetAccessMethod) method).isColor();
                    if (isColor)
                    {
                        ((CoreUnsignedNode) node).setTransientValue(color);
                        iter.remove();
                        if (trace.verbose) trace.info("Setting batch color for: " + node + " to " + color);
                    }
                    else
                    {
                        ((CoreRealNode) node).setTransientValue(prime);
                        iter.remove();
                        if (trace.verbose) trace.info("Setting batch prime for: " + node + " to " + prime);
                    }
                }
                if (access.getCm() > module) break;
            }
        }
        if (trace.verbose) trace.info("Size of unsatisfied: " + workingList.size());
        return workingList;
    }

    public void decodeCache(CoreNode node, CMnetBuffer buffer, boolean isColor) throws CJException
    {
        if (isColor)
        {
            buffer.readByte();
            int color = buffer.decodeHexDigit();
            // When the node allows null and invalidIntValue reports the color as invalid, the node
            // is cleared to null instead of being set to the number.
            if (getIsAllowNull(node) && invalidIntValue(1, color))
                node.setTransientValueString(null);
            else
                ((CoreUnsignedNode) node).setTransientValue(color);
            if (trace.verbose) trace.info("Setting color for: " + node + " to " + color);

        }
        else
        {
            float prime = getPrimeValue(buffer);
            ((CoreRealNode) node).setTransientValue(prime);
            if (trace.verbose) trace.info("Setting prime for: " + node + " to " + prime);
        }
    }

    private float getPrimeValue(CMnetBuffer buffer) throws CommException
    {
        byte[] rawbytes = buffer.decodeHexDigits(2);
        if (rawbytes.length < 2)
            throw new CommException("Decoded prime buffer is invalid. ", 101);
        // The two decoded bytes form a big-endian 16-bit value, which is passed to signExtendBytes
        // with width 2 and then divided by 16. For example, bytes 0x01 and 0x20 give 288, which
        // yields a prime of 18.0.
        long testprime = (((long) rawbytes[0] & 0xffl) << 8) | ((long) rawbytes[1] & 0xffl);
        float prime = CMnetBuffer.signExtendBytes(testprime, 2);
        prime = (prime / 16);
        return prime;
    }
}
