/*
 * Holds a device's supported BACnet character-set codes as a list ordered by preference. Callers
 * start at the lowest code and step upward one entry at a time.
 */
package com.callazo.green.core.field;

import java.util.ArrayList;

public class CharacterSetsSupported
{
    ArrayList CSSupported = new ArrayList();

    public CharacterSetsSupported(boolean ANSI, boolean DBCS, boolean JIS, boolean UCS4, boolean UCS2, boolean ISO8859)
    {
        // BACnet character set codes, from lowest to highest preference
        if (ANSI) CSSupported.add(new Byte((byte) 0));
        if (ISO8859) CSSupported.add(new Byte((byte) 5));
        if (UCS2) CSSupported.add(new Byte((byte) 4));
        if (DBCS) CSSupported.add(new Byte((byte) 1));
        if (JIS) CSSupported.add(new Byte((byte) 2));
        if (UCS4) CSSupported.add(new Byte((byte) 3));
    }

    /**
     * Compares against the last list entry; an empty list throws IndexOutOfBoundsException.
     */
    public boolean isMax(byte encoding)
    {
        return encoding == ((Byte)CSSupported.get(CSSupported.size()-1)).byteValue();
    }

    /**
     * Example: with ANSI and UCS2, the list is [0, 4], so increment(0) gives 4 and increment(4)
     * returns 4 because 4 is already the max. A code that is not in the list comes back unchanged.
     */
    public byte increment(byte encoding)
    {
        if (isMax(encoding)) return encoding;
        for(int i=0;i<CSSupported.size();i++)
        {
            if (encoding == ((Byte)CSSupported.get(i)).byteValue())
            {
                return ((Byte)CSSupported.get(i+1)).byteValue();
            }
        }
        return encoding;
    }

    /**
     * Only codes 4, 5 and 0 ever accept a block here, so every other code returns false.
     */
    public boolean isCharacterBlockInEncoding(Character.UnicodeBlock cd, byte encoding)
    {
        if (encoding == 4)
        {
            return true;
        }

        if (encoding == 5)
        {
            if (cd == Character.UnicodeBlock.BASIC_LATIN || cd == Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
                return true;
        }

        if (encoding == 0)
        {
            if (cd == Character.UnicodeBlock.BASIC_LATIN)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The first list entry; throws when every constructor flag was false.
     */
    public byte getLowest()
    {
        return ((Byte)CSSupported.get(0)).byteValue();
    }
}
