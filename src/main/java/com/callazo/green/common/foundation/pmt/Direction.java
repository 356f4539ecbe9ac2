package com.callazo.green.common.foundation.pmt;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * The direction and polling of a LonWorks network variable, stored as two bits: bit 0 tells an
 * output (1) from an input (0), bit 1 tells a polled variable (1) from one that is sent (0). The
 * order of the constants is the number bit1bit0.
 */
public enum Direction implements InternationalizedText
{
    /**
     * Declaration order is the index bit1*2+bit0 used by getDirection(String, String), so the
     * constants must not be reordered.
     */
    Input_Passive(0, 0),
    Output_Active(1, 0),
    Input_Polling(0, 1),
    Output_Polled(1, 1);

    private final int bit0;
    private final int bit1;

    Direction(int bit0, int bit1)
    {
        this.bit0 = bit0;
        this.bit1 = bit1;
    }

    public String getBit0Field()
    {
        return Integer.toString(bit0);
    }

    public String getBit1Field()
    {
        return Integer.toString(bit1);
    }

    /**
     * @return the resource key of the name of the direction
     */
    public String getTextKey()
    {
        return "lon-direction-" + name().toLowerCase();
    }

    public String getDisplayName(LanguageInfo languageInfo)
    {
        // Without a language the constant name is shown with spaces, e.g. "Output Active".
        return languageInfo == null ? name().replace('_', ' ') : languageInfo.getText(getTextKey());
    }

    public String getText(LanguageInfo languageInfo)
    {
        return getDisplayName(languageInfo);
    }

    /**
     * @return the direction whose display name in the given language (or constant name) is the
     *         given text, ignoring case; null when none is
     */
    public static Direction getDirection(String displayName, LanguageInfo languageInfo)
    {
        if (displayName == null)
            return null;
        // Accepts either the display name or the constant name, e.g. "output_active".
        for (Direction direction : values())
            if (displayName.trim().equalsIgnoreCase(direction.getDisplayName(languageInfo)) || displayName.trim().equalsIgnoreCase(direction.name()))
                return direction;
        return null;
    }

    /**
     * @return the direction of the two stored bits ("1" or "true" is a set bit)
     */
    public static Direction getDirection(String bit1Field, String bit0Field)
    {
        // Never null, because a missing or unreadable bit counts as 0. E.g. bit1 "true" and bit0
        // "0" give index 2, Input_Polling.
        return values()[(isSet(bit1Field) ? 2 : 0) + (isSet(bit0Field) ? 1 : 0)];
    }

    private static boolean isSet(String bit)
    {
        return bit != null && (bit.trim().equals("1") || bit.trim().equalsIgnoreCase("true"));
    }
}
