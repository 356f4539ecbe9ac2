/*
 * Transforms strings by reversing their characters and XOR-ing each with 4. Applying the transform
 * twice restores the input, so revert just calls convert again.
 */
package com.callazo.green.web.util;

public class SimpleConverter {
    public String convert(String val) {
        return val==null ? null : new String(convert(val.toCharArray()));
    }

    public String revert(String val) {
         return convert(val);
    }

    public static char[] revertToChars(String val) {
         return val==null ? null : convert(val.toCharArray());
    }

    /**
     * Works in place and returns the same array; the middle character of an odd-length array is
     * flipped once. Example: "ab" becomes "fe".
     */
    private static char[] convert(char[] chars) {
        int end = chars.length-1;
        char temp, temp2;
        for (int i = 0; i < (chars.length+1)/2; i++) {
            temp = (char) (chars[i] ^ 4);
            temp2 = (char) (chars[end-i] ^ 4);
            chars[i] = temp2;
            chars[end-i] = temp;
        }

        return chars;
    }
}
