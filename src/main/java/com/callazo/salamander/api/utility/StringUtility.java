package com.callazo.salamander.api.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, file-name and small stream helpers shared by the equipment builder (SAL) code.
 */
public class StringUtility
{
    /**
     * Matches decimal ("&#233;") or hex ("&#xE9;") references. Group 1 holds the number, and only
     * a lowercase x marks hex.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");
    private static final String ELLIPSIS = "...";

    /**
     * No instances; all members are static.
     */
    private StringUtility()
    {
    }

    /**
     * "true", "yes", "on" and "1" (any case, surrounding blanks ignored) are true; anything else,
     * including null, is false.
     */
    public static boolean stringToBoolean(String value)
    {
        if (value == null)
            return false;
        // Trimmed first, so " Yes " is true. "1" must match exactly, so "01" and "+1" are false.
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }

    /**
     * Null or only blanks.
     */
    public static boolean isEmpty(String value)
    {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Optional sign followed by digits only.
     */
    public static boolean isStringAnInteger(String value)
    {
        // No blanks, decimal point or size limit: "-12" is true, " 12" and "1.0" are false, and a
        // 30-digit string is true though no int or long holds it.
        return value != null && value.matches("[+-]?\\d+");
    }

    /**
     * Replaces every occurrence of a literal text (no regular expressions).
     */
    public static String stringReplace(String source, String oldText, String newText)
    {
        // An empty oldText returns the source unchanged, because String.replace with "" would put
        // newText between every character. A null newText deletes the matches.
        if (source == null || oldText == null || oldText.length() == 0)
            return source;
        return source.replace(oldText, newText == null ? "" : newText);
    }

    /**
     * Shortens the text to at most maxLength characters plus "...".
     */
    public static String abbreviate(String text, int maxLength)
    {
        return abbreviate(text, maxLength, true);
    }

    /**
     * @param keepStart true keeps the beginning ("abc..."), false the end ("...xyz")
     */
    public static String abbreviate(String text, int maxLength, boolean keepStart)
    {
        // maxLength counts only the kept characters, so the result can be three longer: ("abcdef",
        // 4) gives "abcd..." or "...cdef". A negative maxLength makes substring throw.
        if (text == null || text.length() <= maxLength)
            return text;
        return keepStart ? text.substring(0, maxLength) + ELLIPSIS : ELLIPSIS + text.substring(text.length() - maxLength);
    }

    /**
     * Writes characters outside printable ASCII (and '&' starting an entity-like text is left as
     * is) as numeric character references, e.g. "é" as "&amp;#233;".
     */
    public static String stringToNumericEntity(String text)
    {
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder(text.length());
        // Steps by code point, not by char. A character outside the BMP such as U+1F600 becomes
        // the single reference "&#128512;".
        for (int i = 0; i < text.length(); )
        {
            int cp = text.codePointAt(i);
            // Tab, LF and CR pass through. Other controls below 32 and everything from 127 (DEL)
            // up are written in decimal. '&' is printable and stays as is.
            if (cp > 126 || (cp < 32 && cp != '\n' && cp != '\r' && cp != '\t'))
                result.append("&#").append(cp).append(';');
            else
                result.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return result.toString();
    }

    /**
     * Like stringToNumericEntity(String), with &amp;nbsp; also written as &amp;#160;; with
     * escapeMarkup, '&lt;' and '&gt;' are escaped too.
     */
    public static String stringToNumericEntity(String text, boolean escapeMarkup)
    {
        if (text == null)
            return null;
        // "&nbsp;" is swapped before encoding. Other named entities such as "&amp;" pass through
        // unchanged.
        String result = stringToNumericEntity(text.replace("&nbsp;", "&#160;"));
        // Only '<' and '>' are escaped here; '&' and quotes stay as they are.
        return escapeMarkup ? result.replace("<", "&lt;").replace(">", "&gt;") : result;
    }

    /**
     * Turns decimal and hexadecimal numeric character references back into characters.
     */
    public static String decodeNumericEntities(String text)
    {
        // Without "&#" nothing can match, so the regex pass is skipped.
        if (text == null || text.indexOf("&#") < 0)
            return text;
        Matcher m = NUMERIC_ENTITY.matcher(text);
        // Matcher.appendReplacement and appendTail write into this StringBuffer.
        StringBuffer result = new StringBuffer();
        while (m.find())
        {
            String number = m.group(1);
            int cp;
            try
            {
                // Numbers too big for int, such as "&#99999999999;", throw and are kept as
                // written.
                cp = number.startsWith("x") ? Integer.parseInt(number.substring(1), 16) : Integer.parseInt(number);
            }
            catch (NumberFormatException e)
            {
                m.appendReplacement(result, Matcher.quoteReplacement(m.group()));
                continue;
            }
            // Values above 0x10FFFF, such as "&#x110000;", are not code points and stay as
            // written.
            String replacement = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
            // Replacements are quoted, so '$' or '\' in them is inserted literally.
            m.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match.
        m.appendTail(result);
        return result.toString();
    }

    /**
     * Replaces characters that are not allowed in file names on common systems (and control
     * characters) by '_'.
     */
    public static String makeSafeFilename(String name)
    {
        if (name == null)
            return null;
        // Each forbidden character becomes its own '_' (runs are not merged), then the result is
        // trimmed: "a/b:c" gives "a_b_c".
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Empty or all-blank input becomes "_", so a non-null name never gives an empty result.
        return safe.length() == 0 ? "_" : safe;
    }

    /**
     * The safe name with "_" and the version appended when a version is given.
     */
    public static String makeSafeFileNameWithVersion(String name, String version)
    {
        // The version joins before sanitizing, so a '/' in it also becomes '_'. ("AHU", " 1.2 ")
        // gives "AHU_1.2".
        return makeSafeFilename(isEmpty(version) ? name : name + "_" + version.trim());
    }

    /**
     * Keeps letters, digits and '_' and turns every other run of characters into one '_'; a
     * leading digit gets a '_' in front. Case is kept.
     */
    public static String convertStringValueToValidReferenceName(String value)
    {
        if (value == null)
            return null;
        // Only ASCII letters and digits survive, and each other run becomes one '_': "Supply Fan
        // #2" gives "Supply_Fan_2".
        String reference = value.trim().replaceAll("[^A-Za-z0-9_]+", "_");
        // Empty only when the trimmed input was empty; "!!!" already gives "_".
        if (reference.length() == 0)
            return "_";
        // A leading digit is prefixed: "2nd floor" gives "_2nd_floor".
        if (Character.isDigit(reference.charAt(0)))
            reference = "_" + reference;
        return reference;
    }

    /**
     * Comma-separated items, trimmed, empty items dropped; null gives an empty list.
     */
    public static List<String> convertCommaDelimitedStringToList(String text)
    {
        List<String> result = new ArrayList<String>();
        if (text == null)
            return result;
        // split keeps inner empty items, so blanks are filtered here: "a, ,b," gives [a, b].
        for (String item : text.split(","))
        {
            if (item.trim().length() > 0)
                result.add(item.trim());
        }
        return result;
    }

    /**
     * Search terms: words separated by blanks or commas; text in double quotes is one term.
     */
    public static List<String> getSearchParameters(String searchText)
    {
        List<String> result = new ArrayList<String>();
        if (searchText == null)
            return result;
        // At each position a quoted term is tried first. An unclosed quote matches neither
        // alternative, so 'fan "supply air' gives [fan, supply, air]. Commas inside quotes are
        // kept.
        Matcher m = Pattern.compile("\"([^\"]*)\"|([^\\s,\"]+)").matcher(searchText);
        while (m.find())
        {
            // Quoted terms are trimmed, and an empty "" pair is dropped. Unquoted terms contain no
            // blanks by construction.
            String term = m.group(1) != null ? m.group(1).trim() : m.group(2);
            if (term.length() > 0)
                result.add(term);
        }
        return result;
    }

    /**
     * Splits "microblock/property" into the microblock reference and the property path (which
     * may contain further '/'). A leading '~' or '/' is ignored. Null when either part is missing.
     */
    public static String[] parseGqlExpression(String expression)
    {
        if (expression == null)
            return null;
        String text = expression.trim();
        // Strips any run of leading '~' and '/': "~/ahu/fan/status" gives ["ahu", "fan/status"].
        while (text.startsWith("~") || text.startsWith("/"))
            text = text.substring(1);
        int slash = text.indexOf('/');
        // No '/' (index -1) or a trailing one ("ahu/") gives null. A leading one was stripped
        // above.
        if (slash <= 0 || slash == text.length() - 1)
            return null;
        return new String[]{text.substring(0, slash), text.substring(slash + 1)};
    }

    /**
     * A new formatter per call, since SimpleDateFormat instances must not be shared between
     * threads. It uses the default time zone and locale. An invalid pattern throws
     * IllegalArgumentException.
     */
    public static String getCurrentDate(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * Same formatter rules as getCurrentDate; epochMillis counts from 1970-01-01 UTC.
     */
    public static String formatDate(long epochMillis, String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date(epochMillis));
    }

    public static String getStackTrace(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        // Includes the cause chain.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The name after the last separator, without its last extension.
     */
    public static String getFileNameWithoutExtension(String path)
    {
        if (path == null)
            return null;
        // File.getName splits on the platform separator only, so on Linux a backslash path stays
        // whole.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole (".project"). "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The text before the last '/' or '\', or "" when there is none.
     */
    public static String getDirectoryPathFromFullPath(String path)
    {
        if (path == null)
            return null;
        // Whichever separator comes last wins, so mixed paths work: "a/b\c.txt" gives "a/b", and
        // "/x" gives "".
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index < 0 ? "" : path.substring(0, index);
    }

    /**
     * Copies the rest of the stream into the output; neither is closed.
     */
    public static void bufferedRead(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Reads the rest of the stream (not closed).
     */
    public static byte[] getBytesFromInputStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bufferedRead(in, out);
        return out.toByteArray();
    }

    public static void saveByteArray(byte[] bytes, File file) throws IOException
    {
        // Parent directories are created first, and FileOutputStream replaces any existing
        // content.
        makeParent(file);
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(bytes);
        }
    }

    /**
     * Writes the text as UTF-8.
     */
    public static void saveString(String text, File file) throws IOException
    {
        // A null text throws NullPointerException.
        saveByteArray(text.getBytes(StandardCharsets.UTF_8), file);
    }

    /**
     * Writes the text as UTF-8 to the named file in the directory.
     * @return the path of the file written
     */
    public static String saveString(String text, File directory, String fileName) throws IOException
    {
        File file = new File(directory, fileName);
        saveString(text, file);
        return file.getPath();
    }

    /**
     * Saves the stream (not closed) to the given path.
     *
     * @param overwrite whether an existing file is replaced; when false and the file exists,
     *                  nothing is written
     * @return the absolute path of the file
     */
    public static String saveToFolder(InputStream in, String path, boolean overwrite) throws IOException
    {
        File file = new File(path);
        // With overwrite false, an existing file is kept and the stream is left unread. The path
        // is returned either way.
        if (overwrite || !file.exists())
        {
            makeParent(file);
            try (OutputStream out = new FileOutputStream(file))
            {
                bufferedRead(in, out);
            }
        }
        return file.getAbsolutePath();
    }

    private static void makeParent(File file) throws IOException
    {
        // getAbsoluteFile gives a bare name such as "x.txt" the working directory as its parent
        // instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create directory " + parent);
    }
}
