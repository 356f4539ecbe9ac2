/*
 * Converts alarm ids to and from text made of a prefix, a version and a hexadecimal id joined by
 * colons. Id 255 becomes "ALM:1:ff" and parses back to 255.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.UnresolvableException;

public class LookupString
{
    private static final String PREFIX = "ALM";
    private static final String VERSION_1 = "1";
    private static final String SEPARATOR = ":";

    public String getString(long alarmId)
    {
        return PREFIX + SEPARATOR + VERSION_1 + SEPARATOR + Long.toHexString(alarmId);
    }

    public long getId(String lookupString) throws UnresolvableException
    {
        // Parts after the third are ignored, so "ALM:1:ff:x" still yields 255. A wrong prefix, a
        // wrong version or a non-hex id each raise UnresolvableException.
        String[] parts = lookupString.split(SEPARATOR);
        if(parts.length < 3)
        {
            throw new UnresolvableException("Invalid alarm lookup string: " + lookupString);
        }
        if(!PREFIX.equals(parts[0]))
        {
            throw new UnresolvableException("Invalid alarm lookup string prefix for: " + lookupString);
        }
        if(!VERSION_1.equals(parts[1]))
        {
            throw new UnresolvableException("Invalid alarm lookup string version of " + parts[1] + " for: " + lookupString);
        }
        try
        {
            return Long.parseLong(parts[2], 16);
        }
        catch (NumberFormatException e)
        {
            throw new UnresolvableException("Invalid lookup string id: " + parts[2]);
        }
    }
}
