package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A CMnet address: site, gateway, module and program (function block) number, plus expander and
 * channel for a trend point address.
 * <p>
 * Address specs (the text after "~" in a "~addr" or "~trendaddr" path element) hold the numbers
 * separated by commas: <code>addr&lt;site&gt;,&lt;gateway&gt;,&lt;module&gt;,&lt;program&gt;</code> and
 * <code>trendaddr&lt;site&gt;,&lt;gateway&gt;,&lt;module&gt;,&lt;program&gt;,&lt;expander&gt;,&lt;channel&gt;</code>.
 * Numbers may be written in hexadecimal with "0x". When leading numbers are left out, they are
 * taken from the address of the node the path is evaluated from.
 */
public class CmnetAddressInfo
{
    public short site;
    public short gateway;
    public short module;
    public short program;
    public short expander;
    public short channel;

    public CmnetAddressInfo()
    {
    }

    public CmnetAddressInfo(short site, short gateway, short module, short program)
    {
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.program = program;
    }

    /**
     * Reads an "addr" spec: site, gateway, module, program.
     */
    public static CmnetAddressInfo parseAddrSpec(CoreNode context, String spec) throws CJException
    {
        short[] values = parse(context, spec, "addr", 4);
        return new CmnetAddressInfo(values[0], values[1], values[2], values[3]);
    }

    /**
     * Reads a "trendaddr" spec: site, gateway, module, program, expander, channel.
     */
    public static CmnetAddressInfo parseTrendAddrSpec(CoreNode context, String spec) throws CJException
    {
        short[] values = parse(context, spec, "trendaddr", 6);
        CmnetAddressInfo info = new CmnetAddressInfo(values[0], values[1], values[2], values[3]);
        info.expander = values[4];
        info.channel = values[5];
        return info;
    }

    private static short[] parse(CoreNode context, String spec, String prefix, int count) throws CJException
    {
        String text = spec.trim();
        // The prefix is optional and matched ignoring case, so "ADDR1,2,3,4" and "1,2,3,4" both
        // parse.
        if (text.regionMatches(true, 0, prefix, 0, prefix.length()))
            text = text.substring(prefix.length());
        text = text.trim();
        if (text.startsWith("(") && text.endsWith(")"))
            text = text.substring(1, text.length() - 1);
        // "".split(",") gives one empty part, so empty text is taken as no numbers.
        String[] parts = text.length() == 0 ? new String[0] : text.split(",");
        if (parts.length > count)
            throw new CJException("Too many numbers in CMnet address \"" + spec + "\"");

        short[] values = new short[count];
        int missing = count - parts.length;
        if (missing > 0)
        {
            // Only the four own numbers can fill in, so a trendaddr spec needs at least its last
            // two (expander and channel).
            if (missing > 4 || context == null)
                throw new CJException("Incomplete CMnet address \"" + spec + "\"");
            CmnetAddressInfo own = new CmnetAddressInfo();
            context.getSGMP(own);
            short[] ownValues = { own.site, own.gateway, own.module, own.program };
            // The missing numbers are the leading ones: "addr5" from a node at 1,2,3,4 gives
            // 1,2,3,5.
            System.arraycopy(ownValues, 0, values, 0, missing);
        }
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            try
            {
                // Narrowed to 16 bits: "0xFFFF" and 65535 both become -1. An empty part such as in
                // "1,,2" fails to parse.
                values[missing + i] = (short) (part.startsWith("0x") || part.startsWith("0X")
                        ? Integer.parseInt(part.substring(2), 16) : Integer.parseInt(part));
            }
            catch (NumberFormatException e)
            {
                throw new CJException("Invalid number \"" + part + "\" in CMnet address \"" + spec + "\"");
            }
        }
        return values;
    }

    @Override
    public String toString()
    {
        // Writes only the four SGMP numbers; expander and channel are left out.
        return site + "," + gateway + "," + module + "," + program;
    }
}
