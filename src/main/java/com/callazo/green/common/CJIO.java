package com.callazo.green.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Text helpers of the product: escaping for HTML, XML, JavaScript, URLs, log lines and the
 * shell; hex conversion of bytes; padding and cutting to a length; name patterns.
 */
public class CJIO
{
    private static final String REGEX_SPECIALS = "\\^$.|?*+()[]{}";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CJIO()
    {
    }

    // ------------------------------------------------------------------ HTML / XML / JS

    /**
     * Escapes text for HTML: &lt; &gt; &amp; and both quotes become entities, characters above
     * 127 become numeric entities. Null gives "".
     */
    public static String html(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            int cp = s.codePointAt(i);
            // One entity for the whole surrogate pair, and i++ skips its low half, e.g. U+1F600
            // gives "&#128512;".
            if (Character.isSupplementaryCodePoint(cp))
            {
                sb.append("&#").append(cp).append(';');
                i++;
            }
            else
                appendHtml(sb, s.charAt(i));
        }
        return sb.toString();
    }

    public static String html(char c)
    {
        StringBuilder sb = new StringBuilder(8);
        appendHtml(sb, c);
        return sb.toString();
    }

    private static void appendHtml(StringBuilder sb, char c)
    {
        switch (c)
        {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default:
                // Everything above 127 becomes an entity, so the output is plain ASCII whatever
                // the page encoding; a lone surrogate is written as its own number.
                if (c > 127)
                    sb.append("&#").append((int) c).append(';');
                else
                    sb.append(c);
        }
    }

    /**
     * Escapes text for an XML text node or attribute value. Null gives "".
     */
    public static String xml(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                // XML has the &apos; entity; html() writes &#39; instead.
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every character that XML 1.0 does not allow with the given character.
     */
    public static String attemptXMLValueFixup(String value, char replacement)
    {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // A surrogate counts as legal only as part of a proper pair; U+FFFE, U+FFFF and most
            // control characters are replaced.
            boolean legal = c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
                || (Character.isHighSurrogate(c) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1)))
                || (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(value.charAt(i - 1)));
            sb.append(legal ? c : replacement);
        }
        return sb.toString();
    }

    /**
     * Escapes text for a JavaScript string literal in either quote: backslash, quotes, line
     * breaks, tabs and '&lt;' (so "&lt;/script&gt;" cannot end a script block). Null passes
     * through.
     */
    public static String js(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003C"); break;
                // U+2028 and U+2029 end a line inside a string literal in older JavaScript, so
                // they are escaped too.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** One character escaped as {@link #js(String)} does. */
    public static String js(char c)
    {
        return js(String.valueOf(c));
    }

    /**
     * Makes text safe to put in a message that is shown to the user on a page: the characters
     * that delimit markup and quoted script strings are written as HTML entities.
     */
    public static String encodeDelimiters(String s)
    {
        return html(s);
    }

    /**
     * Makes text one log line: CR, LF and other control characters are written as escapes, so a
     * message cannot forge further log lines. Null gives "null".
     */
    public static String logtext(String s)
    {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c < 0x20 && c != '\t')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The part <code>off, len</code> of the string with every line ending made CR LF, as a raw
     * terminal needs.
     */
    public static String escapeNewLines(String str, int off, int len)
    {
        // An off or len outside the string throws IndexOutOfBoundsException.
        return crlf(str.substring(off, off + len), false);
    }

    /**
     * As {@link #escapeNewLines}, and characters above 127 written as \\uXXXX.
     */
    public static String escapeUnicodeAndNewlines(String str, int off, int len)
    {
        return crlf(str.substring(off, off + len), true);
    }

    private static String crlf(String s, boolean unicode)
    {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
            {
                // A \n already preceded by \r is not doubled, and a lone \r is left as it is, e.g.
                // "a\nb" gives "a\r\nb".
                if (i == 0 || s.charAt(i - 1) != '\r')
                    sb.append('\r');
                sb.append('\n');
            }
            else if (unicode && c > 127)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces each character of <code>chars</code> found in the text by the string at the same
     * index of <code>strings</code>.
     */
    public static String escape(String s, char[] chars, String[] strings)
    {
        return escape(s, chars, strings, true);
    }

    /**
     * Replaces each character of <code>chars</code> found in the text by the string at the same
     * index of <code>strings</code>. With <code>reescape</code> false, text that already reads as
     * one of the replacement strings is left as it is, so escaping twice does no harm.
     */
    public static String escape(String s, char[] chars, String[] strings, boolean reescape)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        int i = 0;
        outer:
        while (i < s.length())
        {
            // Replacement strings of one character are skipped here, as they would match plain
            // text, e.g. with '&' to "&amp;" an existing "&amp;" is kept rather than becoming
            // "&amp;amp;".
            if (!reescape)
            {
                for (String str : strings)
                {
                    if (str.length() > 1 && s.startsWith(str, i))
                    {
                        sb.append(str);
                        i += str.length();
                        continue outer;
                    }
                }
            }
            char c = s.charAt(i);
            int index = indexOf(chars, c);
            if (index >= 0)
                sb.append(strings[index]);
            else
                sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Reverse of {@link #escape(String, char[], String[])}: each string of <code>strings</code>
     * becomes the character at the same index of <code>chars</code>.
     */
    public static String unescape(String s, String[] strings, char[] chars)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        outer:
        while (i < s.length())
        {
            // The first string in array order wins, so a string that begins with another must come
            // before it.
            for (int k = 0; k < strings.length; k++)
            {
                // Empty strings are skipped, as they would match without advancing i and the loop
                // would never end.
                if (strings[k].length() > 0 && s.startsWith(strings[k], i))
                {
                    sb.append(chars[k]);
                    i += strings[k].length();
                    continue outer;
                }
            }
            sb.append(s.charAt(i++));
        }
        return sb.toString();
    }

    private static int indexOf(char[] chars, char c)
    {
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == c)
                return i;
        }
        return -1;
    }

    /**
     * Escapes the regular expression characters of the text with a backslash each, so the result
     * matches the text literally ("a*" gives "a\*").
     */
    public static String regex(String s)
    {
        // Null text throws NullPointerException.
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (REGEX_SPECIALS.indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ URLs

    /** Encodes text for a URL query (UTF-8, space as '+'). Null gives "". */
    public static String urlQuery(String s)
    {
        if (s == null)
            return "";
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Decodes URL query text (UTF-8, '+' as space). Null passes through. */
    public static String urlQueryToString(String s)
    {
        if (s == null)
            return null;
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes a path for a URL: '/' and the unreserved characters stay, everything else becomes
     * %XX of its UTF-8 bytes (space as %20). Null gives "".
     */
    public static String urlPath(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes)
        {
            int c = b & 0xff;
            // Every byte of a multi-byte character is escaped, e.g. "é" gives "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '/' || c == '-' || c == '_' || c == '.' || c == '~')
                sb.append((char) c);
            else
                sb.append('%').append(Character.toUpperCase(HEX[c >> 4])).append(Character.toUpperCase(HEX[c & 0xf]));
        }
        return sb.toString();
    }

    /**
     * Decodes %XX escapes of a URL path (UTF-8); '+' stays '+'. Null passes through; a malformed
     * escape is kept as it is.
     */
    public static String urlPathToString(String s)
    {
        if (s == null)
            return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Both hex digits must be present; "%zz" or a trailing "%4" is kept literally.
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)))
            {
                // Bytes are collected and decoded together at the end, so "%C3%A9" becomes one
                // "é".
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                // A surrogate pair is encoded together; encoded alone, a high surrogate cannot be
                // mapped.
                if (Character.isHighSurrogate(c) && i + 1 < s.length())
                {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) >= 0;
    }

    /** Trailing spaces of a URL become %20, so they survive trimming. */
    public static String escapeTrailingSpacesInURL(String url)
    {
        if (url == null)
            return null;
        int end = url.length();
        // E.g. "a b  " gives "a b%20%20"; inner spaces are kept.
        while (end > 0 && url.charAt(end - 1) == ' ')
            end--;
        StringBuilder sb = new StringBuilder(url.substring(0, end));
        for (int i = end; i < url.length(); i++)
            sb.append("%20");
        return sb.toString();
    }

    /** Turns the %20 and %7E escapes of a URL back into space and '~'. */
    public static String unescapeSpacesInURL(String url)
    {
        if (url == null)
            return null;
        return url.replace("%20", " ").replace("%7E", "~").replace("%7e", "~");
    }

    // ------------------------------------------------------------------ bytes / numbers

    /** Bytes as two lowercase hex digits each, no separators ("0a1f"). Null gives "". */
    public static String byteArrayToString(byte[] bytes)
    {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        return sb.toString();
    }

    /**
     * Hex digits, two per byte (either case), into bytes; the reverse of
     * {@link #byteArrayToString}.
     *
     * @throws NumberFormatException if the text is not an even number of hex digits
     */
    public static byte[] stringToByteArray(String s)
    {
        if (s == null)
            throw new NumberFormatException("null");
        if (s.length() % 2 != 0)
            throw new NumberFormatException("Odd number of hex digits: " + s);
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new NumberFormatException("Not a hex string: " + s);
            data[i] = (byte) ((hi << 4) | lo);
        }
        return data;
    }

    /**
     * The value in lowercase hex, at least <code>digits</code> digits (zero padded). A negative
     * value (e.g. a byte above 0x7f) gives its last <code>digits</code> digits.
     */
    public static String toHex(long value, int digits)
    {
        // Only negative values are cut, e.g. toHex(-1, 2) gives "ff", but toHex(0x1ff, 2) gives
        // "1ff"; from 16 digits up a negative value already prints all 16.
        if (value < 0 && digits < 16)
            value &= (1L << (4 * digits)) - 1;
        String hex = Long.toHexString(value);
        StringBuilder sb = new StringBuilder(Math.max(digits, hex.length()));
        for (int i = hex.length(); i < digits; i++)
            sb.append('0');
        return sb.append(hex).toString();
    }

    public static String numToString(long num)
    {
        return Long.toString(num);
    }

    /** Pads a number's text with leading zeros to the length; longer text is left as it is. */
    public static String padNumToLength(String num, int length)
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = num.length(); i < length; i++)
            sb.append('0');
        return sb.append(num).toString();
    }

    /**
     * Pads or cuts the text to exactly <code>length</code> characters: left-aligned (padded on
     * the right) when <code>leftJustify</code>, else right-aligned. Null reads "null".
     */
    public static String formatToLength(String s, int length, boolean leftJustify)
    {
        if (s == null)
            s = "null";
        // Longer text keeps its first characters even when right-aligned: ("abcdef", 3, false)
        // gives "abc".
        if (s.length() >= length)
            return s.substring(0, length);
        StringBuilder sb = new StringBuilder(length);
        if (leftJustify)
            sb.append(s);
        for (int i = s.length(); i < length; i++)
            sb.append(' ');
        if (!leftJustify)
            sb.append(s);
        return sb.toString();
    }

    /** The first <code>length</code> characters of the text (all of it if shorter). */
    public static String cutStringToLength(String s, int length)
    {
        if (s == null || s.length() <= length)
            return s;
        // A negative length gives "".
        return s.substring(0, Math.max(0, length));
    }

    /**
     * Whether every character of the text is legal: a character of <code>otherLegal</code>, or a
     * lowercase ASCII letter (if <code>lowercase</code>), a digit (if <code>digits</code>) or an
     * uppercase ASCII letter (if <code>uppercase</code>). An empty text passes.
     */
    public static boolean doOnlyLegalCharactersExistInString(String s, String otherLegal, boolean lowercase,
                                                             boolean digits, boolean uppercase)
    {
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean ok = (otherLegal != null && otherLegal.indexOf(c) >= 0)
                || (lowercase && c >= 'a' && c <= 'z')
                || (digits && c >= '0' && c <= '9')
                || (uppercase && c >= 'A' && c <= 'Z');
            if (!ok)
                return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ misc

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /** The stack trace of the throwable as printed by printStackTrace. */
    public static String traceToString(Throwable t)
    {
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Splits at any of the delimiter characters, trimming the parts if asked; empty parts are
     * dropped. Null or blank text gives null.
     */
    public static String[] splitIntoArray(String s, String delimiters, boolean trim)
    {
        // Null, not an empty array, so callers must check.
        if (s == null || s.trim().length() == 0)
            return null;
        List<String> parts = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(s, delimiters);
        while (st.hasMoreTokens())
        {
            String part = st.nextToken();
            if (trim)
                part = part.trim();
            // StringTokenizer already drops empty parts; this drops parts that trim to nothing.
            if (part.length() > 0)
                parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    /** The names sorted for the locale (Collator order). */
    public static <T> List<T> localeSensitiveSort(Collection<T> names, Locale locale)
    {
        List<T> result = new ArrayList<T>(names);
        // Collator compares Strings, so elements of another type throw ClassCastException.
        Collections.sort(result, Collator.getInstance(locale == null ? Locale.getDefault() : locale));
        return result;
    }

    /**
     * A duration as uptime text, e.g. "2 days, 3 hours, 4 minutes, 5 seconds"; leading zero
     * units are left out.
     */
    public static String buildUptimeText(long duration, TimeUnit unit)
    {
        // Fractions of a second are dropped; 93784 s gives "1 day, 2 hours, 3 minutes, 4 seconds".
        long seconds = unit.toSeconds(duration);
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0)
            sb.append(plural(days, "day")).append(", ");
        // Once a larger unit is shown, zero units after it are shown too: 86405 s gives "1 day, 0
        // hours, 0 minutes, 5 seconds".
        if (days > 0 || hours > 0)
            sb.append(plural(hours, "hour")).append(", ");
        if (days > 0 || hours > 0 || minutes > 0)
            sb.append(plural(minutes, "minute")).append(", ");
        sb.append(plural(secs, "second"));
        return sb.toString();
    }

    private static String plural(long n, String unit)
    {
        // Only exactly 1 is singular; 0 reads "0 seconds".
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    /**
     * Makes a name from a pattern. The wildcard is replaced by the number; text between the open
     * and close characters is optional: kept (without the brackets) when a number is given,
     * dropped when the number is null, in which case a bare wildcard is removed too. When the
     * name is longer than <code>maxLength</code>, the text before the number is cut so the
     * number stays whole.
     */
    public static String getNameFromPattern(String pattern, String number, char wildcard, char optOpen,
                                            char optClose, int maxLength)
    {
        StringBuilder before = new StringBuilder();
        StringBuilder after = new StringBuilder();
        boolean numberPlaced = false;
        boolean inOptional = false;
        StringBuilder optional = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == optOpen && !inOptional)
            {
                inOptional = true;
                optional.setLength(0);
                continue;
            }
            if (c == optClose && inOptional)
            {
                inOptional = false;
                if (number != null)
                {
                    // placed like ordinary text, with the wildcard marking where the number goes
                    String part = optional.toString();
                    int w = part.indexOf(wildcard);
                    // Only the first wildcard receives the number; any later ones are removed.
                    if (w >= 0 && !numberPlaced)
                    {
                        (numberPlaced ? after : before).append(part, 0, w);
                        numberPlaced = true;
                        after.append(part.substring(w + 1).replace(String.valueOf(wildcard), ""));
                    }
                    else
                        (numberPlaced ? after : before).append(part.replace(String.valueOf(wildcard), ""));
                }
                continue;
            }
            if (inOptional)
            {
                optional.append(c);
                continue;
            }
            if (c == wildcard)
            {
                // Only the first bare wildcard marks the place; later ones are dropped.
                if (!numberPlaced)
                    numberPlaced = true;
                continue;
            }
            (numberPlaced ? after : before).append(c);
        }
        if (inOptional)
            (numberPlaced ? after : before).append(optOpen).append(optional);

        String num = (number != null && numberPlaced) ? number : "";
        if (number != null && !numberPlaced)
        {
            // no place marked: the number goes at the end
            num = number;
            // Before and after are joined so the number ends up at the end.
            before.append(after);
            after.setLength(0);
        }
        // The number itself is never cut, so a number longer than maxLength gives a longer result;
        // e.g. "Boiler" with "12" and maxLength 6 gives "Boil12".
        int excess = before.length() + num.length() + after.length() - maxLength;
        if (excess > 0)
        {
            int cutBefore = Math.min(excess, before.length());
            before.setLength(before.length() - cutBefore);
            excess -= cutBefore;
            // Text after the number is cut only once the text before it is used up.
            if (excess > 0)
                after.setLength(Math.max(0, after.length() - excess));
        }
        return before.toString() + num + after;
    }
}
