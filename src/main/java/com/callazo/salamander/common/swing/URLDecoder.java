/*
 * Reverses percent-encoding for a fixed set of ten characters by handing each enum entry's encoded
 * text and character to StringUtility.stringReplace in declaration order; other escapes are left
 * as they are.
 */
package com.callazo.salamander.common.swing;

import com.callazo.salamander.api.utility.StringUtility;

public class URLDecoder
{
    private enum BadCharacter
    {
        COMMA       ("%2C","," ),
        POUND       ("%23","#" ),
        AT          ("%40","@" ),
        AMPERSAND   ("%26","&" ),
        DOLLAR      ("%24","$" ),
        QUESTION    ("%3F","?" ),
        EQUALS      ("%3D","=" ),
        SEMICOLON   ("%3B",";" ),
        SPACE       ("%20"," " ),
        PERCENT     ("%25","%" );

        String hex;
        String character;

        private BadCharacter(String hex, String character)
        {
            this.hex = hex;
            this.character = character;
        }
    }

    /**
     * PERCENT comes last in the enum, so "%2520" yields "%20" rather than a space.
     */
    public static String decode(String valueString)
    {
        String result = valueString;
        for (BadCharacter badCharacter: BadCharacter.values())
        {
            result = StringUtility.stringReplace(result, badCharacter.hex, badCharacter.character);
        }

        return result;
    }

}
