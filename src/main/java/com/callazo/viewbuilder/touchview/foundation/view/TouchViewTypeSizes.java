/*
 * Byte limits for each touch view type, covering entries, compressed and uncompressed files,
 * screens and images, are held as plain longs set per constant. A static helper turns byte counts
 * into readable kB or MB strings, using decimal units. The locale for those strings comes from a
 * LanguageInfo shared by the whole class, with the JVM default locale used when none has been set.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*  Maximum sizes (in bytes) allowed for each touch view type. */
public enum TouchViewTypeSizes {
    IMPRESS(512_000L, 512_000L, 1_000_000L, 110_000L, 256_000L),
    SYSTEM_TOUCH(512_000L, 512_000L, 512_000L, 110_000L, 256_000L),
    /**
     * Integer.MAX_VALUE is widened to long and serves as an effectively unbounded limit.
     */
    CUSTOM(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE),
    EQUIPMENT_TOUCH_PLUS(864_000L, 864_000L, 1_687_500L, 432_000L, 432_000L),
    SYSTEM_TOUCH_PLUS(864_000L, 864_000L, 1_687_500L, 432_000L, 432_000L),
    UNKNOWN(0L, 0L, 0L, 0L, 0L);

    private long maximumEntrySize;
    private long maximumCompressedFileSize;
    private long maximumUncompressedFileSize;
    private long maximumScreenSize;
    private long maximumImageSize;

    /**
     * Decimal units are used, so 1 kB is 1,000 bytes and 1 MB is 1,000,000 bytes.
     */
    private static double KILOBYTE_DIVISOR = 1_000.0;
    private static double MEGABYTE_DIVISOR = 1_000_000.0;
    /**
     * Shows at most five fraction digits with no grouping separators, so 1,000 kB prints as
     * "1000".
     */
    private static String DECIMAL_FORMAT = "###.#####";
    private static LanguageInfo languageInfo = null;

    TouchViewTypeSizes(long maximumEntrySize,
                       long maximumCompressedFileSize,
                       long maximumUncompressedFileSize,
                       long maximumScreenSize,
                       long maximumImageSize) {
        this.maximumEntrySize = maximumEntrySize;
        this.maximumCompressedFileSize = maximumCompressedFileSize;
        this.maximumUncompressedFileSize = maximumUncompressedFileSize;
        this.maximumScreenSize = maximumScreenSize;
        this.maximumImageSize = maximumImageSize;
    }

    public long getMaximumEntrySize() {
        return maximumEntrySize;
    }

    public long getMaximumCompressedFileSize() {
        return maximumCompressedFileSize;
    }

    public long getMaximumUncompressedFileSize() {
        return maximumUncompressedFileSize;
    }

    public long getMaximumScreenSize() {
        return maximumScreenSize;
    }

    public long getMaximumImageSize() {
        return maximumImageSize;
    }

    /**
     * Uses a strict greater-than test. For example, 1_687_500 gives "1.6875 MB", 512_000 gives
     * "512 kB", and exactly 1_000_000 gives "1000 kB". The decimal separator follows the locale,
     * so a German locale prints "1,6875 MB".
     */
    public static String getDisplayValueOfSize(long size) {
        Locale currentLocale = getCurrentLocale();
        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT, new DecimalFormatSymbols(currentLocale));
        if (size > 1_000_000) {
            return decimalFormat.format(size / MEGABYTE_DIVISOR) + " MB";  // NOI18N
        }
        return decimalFormat.format(size / KILOBYTE_DIVISOR) + " kB";  // NOI18N
    }

    /**
     * This is static state shared by every caller, so each call replaces the locale for all later
     * formatting, and passing null reverts to the default locale.
     */
    public static void setLanguageInfo(LanguageInfo languageInfo) {
        TouchViewTypeSizes.languageInfo = languageInfo;
    }

    private static Locale getCurrentLocale() {
        if (TouchViewTypeSizes.languageInfo != null) {
            return TouchViewTypeSizes.languageInfo.getLocale();
        }

        return Locale.getDefault();
    }
}
