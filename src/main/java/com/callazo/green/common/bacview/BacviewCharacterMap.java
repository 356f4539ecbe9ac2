package com.callazo.green.common.bacview;

/**
 * Maps text to the 8-bit character set of the keypad displays: characters of that set (codes
 * below 256) are kept, any other character becomes REPLACEMENT.
 */
public class BacviewCharacterMap
{
    public static final char REPLACEMENT = '?';

    private BacviewCharacterMap()
    {
    }

    /**
     * @return the display character for the character
     */
    public static char getBacviewCharEquivalent(char unicodeChar)
    {
        // Codes below 256 pass unchanged: 'é' stays 'é', while '€' becomes '?'.
        return unicodeChar < 256 ? unicodeChar : REPLACEMENT;
    }

    /**
     * @return the text in display characters; null for null
     */
    public static String convertToBacviewCharacterString(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder converted = new StringBuilder(text.length());
        // Works per char, so each half of a surrogate pair becomes its own REPLACEMENT: one emoji
        // gives "??".
        for (int i = 0; i < text.length(); i++)
        {
            converted.append(getBacviewCharEquivalent(text.charAt(i)));
        }
        return converted.toString();
    }
}
