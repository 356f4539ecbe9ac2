package com.callazo.green.semantics.language;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Language Value Map Properties data type
 *
 */
public class LanguageValueMapProperties extends Properties {

    private static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085]"; //A pattern that includes most, if not all, line separator characters.

    private static final Pattern lineSeparatorPattern = Pattern.compile(LINE_SEPARATOR_PATTERN);

    /**
     * Modifies {@code java.util.Properties#store()} in order to remove the default timestamp information present within
     * a typical properties output stream.
     * @param bos   ByteArrayOutputStream
     * @throws IOException
     */
    public void store(@NotNull ByteArrayOutputStream bos) throws IOException {
        // With null comments, store writes only a timestamp comment line before the entries.
        // Everything after the first line separator is kept.
        super.store(bos, null);
        String bosString = bos.toString();
        Matcher bosMatcher = lineSeparatorPattern.matcher(bosString);
        bosMatcher.find();
        // The copy starts just past the first separator, for example after both characters of a
        // "\r\n" pair.
        byte[] propertiesOutputSubset = Arrays.copyOfRange(bosString.getBytes(), bosMatcher.end(), bos.size());
        bos.reset();
        bos.write(propertiesOutputSubset);
    }

    /**
     * Overrides Properties.keys() to keep keys sorted.
     * @return Enumeration<Object> containing the keys.
     */
    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public Enumeration keys() {
        Enumeration keysEnum = super.keys();
        Vector<String> keyList = new Vector<>();
        while (keysEnum.hasMoreElements()) {
            keyList.add((String) keysEnum.nextElement());
        }
        // Orders keys by numeric suffix, so "lvkey2" comes before "lvkey10", which plain string
        // order would reverse.
        Collections.sort(keyList, new LanguageValueKeyComparator());
        return keyList.elements();
    }

    /**
     * Standard Comparator<K> implementation for LanguageValueKey keys.
     */
    private static final class LanguageValueKeyComparator implements Comparator<String> {
        @Override
        public int compare(@NotNull String lvkey1, @NotNull String lvkey2) {
            // Every key must be "lvkey" followed by an integer; any other key throws
            // NumberFormatException during sorting.
            Integer keysNumericValue1 = Integer.parseInt(lvkey1.substring("lvkey".length()));
            Integer keysNumericValue2 = Integer.parseInt(lvkey2.substring("lvkey".length()));
            return keysNumericValue1.compareTo(keysNumericValue2);
        }
    }
}
