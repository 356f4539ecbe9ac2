/*
 * Builds CSS font-family declarations and picks, per operating system, locale and interop flag,
 * which fonts in those lists a client most likely has. The constructor fixes the standard and
 * sinographic declarations once. getLikelyFonts chooses entries from the same constant strings,
 * and getUnlikelyFonts cuts that choice out of the full list to leave the rest. FontStyle decides
 * from the locale's language which list applies.
 */
package com.callazo.green.web.util;

import java.util.Locale;

public class FontFamilyGenerator {

    private static final String FONT_FAMILY = "font-family: ";

    private static final String LINUX_INTEROP = "'Nimbus Mono L', ";
    private static final String WINDOWS_INTEROP = "'Courier New', ";
    private static final String IOS_INTEROP = "Courier, ";
    private static final String LAST_INTEROP = "monospace;";

    /**
     * The full text is "'Nimbus Mono L', 'Courier New', Courier, monospace;". Every entry but the
     * last ends in ", ", which getUnlikelyFonts relies on when it cuts entries out.
     */
    private static final String INTEROP_LIST = LINUX_INTEROP +
                                               WINDOWS_INTEROP +
                                               IOS_INTEROP +
                                               LAST_INTEROP;

    public static final String INTEROP = FONT_FAMILY+ INTEROP_LIST;

    private static final String WINDOWS_STANDARD = "Arial, ";
    private static final String IOS_STANDARD = "'Helvetica Neue', Helvetica, ";
    private static final String LINUX_STANDARD = "'Liberation Sans', ";
    private static final String LAST_SANS = "sans-serif;";

    private static final String STANDARD_SUFFIX = WINDOWS_STANDARD +
                                                  IOS_STANDARD +
                                                  LINUX_STANDARD +
                                                  LAST_SANS;

    private static final String WINDOWS_SINO = "'Microsoft Sans Serif', ";
    private static final String IOS_SINO = "Geneva, ";

    private static final String SINO_SUFFIX = WINDOWS_SINO +
                                              IOS_SINO +
                                              LINUX_STANDARD +
                                              LAST_SANS;

    private static final String UNICODE_FONT = "'Arial Unicode MS', ";

    private String standardFontFamily;
    private String sinographicFontFamily;

    private boolean useUnicodeFont;

    public FontFamilyGenerator(boolean useUnicodeFont) {
        this.useUnicodeFont = useUnicodeFont;

        // With useUnicodeFont false, the standard family is "font-family: Arial, 'Helvetica Neue',
        // Helvetica, 'Liberation Sans', sans-serif;". The sinographic family starts with 'Arial
        // Unicode MS' whatever the flag.
        String insert = useUnicodeFont ? UNICODE_FONT : "";

        standardFontFamily = new StringBuffer(FONT_FAMILY).append(insert).append(STANDARD_SUFFIX).toString();
        sinographicFontFamily = new StringBuffer(FONT_FAMILY).append(UNICODE_FONT).append(SINO_SUFFIX).toString();
    }

    public final String getStandardFontFamily () {
        return standardFontFamily;
    }
    public final String getSinographicFontFamily () {
        return sinographicFontFamily;
    }

    public final String getFamily (Locale locale) {
        return FontStyle.getStyle(locale) == FontStyle.Standard ? standardFontFamily : sinographicFontFamily;
    }

    /**
     * Returns one or more font names without the trailing comma, e.g. "'Courier New'" for Windows
     * interop or "'Helvetica Neue', Helvetica" for standard iOS. Sinographic Linux gives
     * 'Liberation Sans', the same as standard Linux.
     */
    public final String getLikelyFonts (OS os, Locale locale, boolean isInterop) {

        String retVal = "";

        if (isInterop) {
            switch (os) {
                case Windows:
                    retVal = createDelimitedString(WINDOWS_INTEROP);
                    break;
                case iOS:
                    retVal = createDelimitedString(IOS_INTEROP);
                    break;
                case Linux:
                    retVal = createDelimitedString(LINUX_INTEROP);
                    break;
            }

        } else {
            switch (os) {
                case Windows:
                    // On Windows the unicode font is the likely one for sinographic locales
                    // always, and for standard locales only when the generator was built with
                    // useUnicodeFont.
                    if (FontStyle.getStyle(locale) == FontStyle.Standard)
                        retVal = useUnicodeFont ? createDelimitedString(UNICODE_FONT) : createDelimitedString(WINDOWS_STANDARD);
                    else
                        retVal = createDelimitedString(UNICODE_FONT);
                    break;
                case iOS:
                    retVal = FontStyle.getStyle(locale) == FontStyle.Standard
                            ? createDelimitedString(IOS_STANDARD)
                            : createDelimitedString(IOS_SINO);
                    break;
                case Linux:
                    retVal = createDelimitedString(LINUX_STANDARD);
                    break;
            }
        }

        return retVal;
    }

    public final String getUnlikelyFonts (OS os, Locale locale, boolean isInterop) {
        String retVal = "";
        String likelyFonts = getLikelyFonts(os, locale, isInterop);

        if (isInterop) {
            // "Courier" also occurs inside "'Courier New'", so search from the end
            if (os == OS.iOS && "Courier".equals(likelyFonts)){
                // For iOS the standalone "Courier" starts at index 32, so the result is "'Nimbus
                // Mono L', 'Courier New', monospace".
                retVal = INTEROP_LIST.substring(0, INTEROP_LIST.lastIndexOf(likelyFonts)) +
                        INTEROP_LIST.substring(INTEROP_LIST.lastIndexOf(likelyFonts)+likelyFonts.length()+2, INTEROP_LIST.length()-1);
            } else {
                // The likely entry and its following ", " (the +2) are cut out, and the final ";"
                // is dropped. For Windows, "'Courier New'" starts at index 17, leaving "'Nimbus
                // Mono L', Courier, monospace".
                retVal = INTEROP_LIST.substring(0, INTEROP_LIST.indexOf(likelyFonts)) +
                        INTEROP_LIST.substring(INTEROP_LIST.indexOf(likelyFonts)+likelyFonts.length()+2, INTEROP_LIST.length()-1);
            }
        } else {
            if (FontStyle.getStyle(locale) == FontStyle.Standard) {
                retVal = standardFontFamily.substring(FONT_FAMILY.length()); // strip out 'font-family: '
                // For standard Windows without the unicode font, cutting out "Arial" leaves
                // "'Helvetica Neue', Helvetica, 'Liberation Sans', sans-serif".
                retVal = retVal.substring(0, retVal.indexOf(likelyFonts)) +
                        retVal.substring(retVal.indexOf(likelyFonts)+likelyFonts.length()+2, retVal.length()-1);
            } else {
                retVal = sinographicFontFamily.substring(FONT_FAMILY.length());
                retVal = retVal.substring(0, retVal.indexOf(likelyFonts)) +
                        retVal.substring(retVal.indexOf(likelyFonts)+likelyFonts.length()+2, retVal.length()-1);
            }
        }
        return retVal;
    }

    private String createDelimitedString(String text) {
        // Cuts at the last comma, so "'Helvetica Neue', Helvetica, " keeps its inner comma and
        // becomes "'Helvetica Neue', Helvetica".
        return text.substring(0, text.lastIndexOf(","));
    }

    public enum FontStyle {
        Standard,
        Sinographic;

        public static FontStyle getStyle(Locale locale) {
            // A null locale, or any language other than Chinese, Japanese, Korean, Thai or
            // Vietnamese, gives Standard. Only the language code is checked, so country and
            // variant make no difference.
            if (locale != null && (locale.getLanguage().equals("zh") || locale.getLanguage().equals("ja") ||
                    locale.getLanguage().equals("ko") || locale.getLanguage().equals("th") ||
                    locale.getLanguage().equals("vi"))){
                return Sinographic;
            }
            return Standard;
        }
    }

    public enum OS {
        Windows,
        iOS,
        Linux;
    }
}
