package com.callazo.green.core.data.contexts;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

/**
 * A collection of misc. utility methods for processing contexts.
 *
 *
 */
public class ContextUtility
{
    /**
     * Replaces the second field (the length) of the node's comma separated access specifier.
     * @param coreNode the node whose access specifier is updated
     * @param length the new length
     * @throws CJDataValueException if the access attribute cannot be set
     */
    public static void updateAccessSpecifier(CoreNode coreNode, long length) throws CJDataValueException
    {
        // Requires at least two comma-separated fields, or nextToken throws
        // NoSuchElementException. For "a,8,b" and length 0 the result is "a,0,b".
        String accessSpec = coreNode.getAccessString();
        StringTokenizer tokenizer = new StringTokenizer(accessSpec, ",");
        StringBuilder accessBuffer = new StringBuilder();
        accessBuffer.append(tokenizer.nextToken());
        accessBuffer.append(',');
        accessBuffer.append(Long.toString(length));
        accessBuffer.append(',');
        // Skips the old length field that was just replaced.
        tokenizer.nextToken();
        while (tokenizer.hasMoreTokens())
        {
            accessBuffer.append(tokenizer.nextToken());
            if (tokenizer.hasMoreTokens())
                accessBuffer.append(',');
        }
        coreNode.setAttribute(CoreNode.ACCESS, accessBuffer.toString());
    }

    /**
     * Drops trailing digits and then one underscore before them, e.g. "foo_12" becomes "foo".
     * Never shortens the string below its first two characters.
     */
    public static String stripTrailingDigitsAndUnderscore(String string)
    {
        int i;
        // Stops at index 1, so the first two characters are always kept even if they are digits.
        for (i = string.length() - 1; i > 1 && Character.isDigit(string.charAt(i)); i--);
        if (i > 1)
        {
            if ('_' == string.charAt(i))
                i--;
        }
        return string.substring(0, i + 1);
    }
}
