package com.callazo.salamander.foundation.types;

/**
 * Builds the file name of an exported .sal: the SAL's prefix, then the product version and the
 * text the user appended when given, then "-" and the library version (the date, yyyyMMdd), which
 * SalFileUtility.getSalVersion reads back from between the last '-' and the extension.
 */
public class SalFileNameAssembler {
    private static final String EXTENSION = ".sal";

    private final String prefix;
    private String productVersion;
    private String libraryVersion;
    private String appendedText;

    public SalFileNameAssembler(String prefix) {
        this.prefix = prefix;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setLibraryVersion(String libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    public void setAppendedText(String appendedText) {
        this.appendedText = appendedText;
    }

    public String getSalFileName() {
        // With prefix "abc", product version "6.5", appended text "site a" and library version
        // "123", the name is "abc_6.5_site_a-123.sal". The prefix is not cleaned.
        StringBuilder name = new StringBuilder(prefix);
        if (!isBlank(productVersion))
            name.append('_').append(clean(productVersion));
        if (!isBlank(appendedText))
            name.append('_').append(clean(appendedText));
        if (!isBlank(libraryVersion))
            name.append('-').append(clean(libraryVersion));
        return name.append(EXTENSION).toString();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Keeps the parts of the name free of the separators and of characters no file name takes. */
    private static String clean(String text) {
        // Each matching character is replaced on its own. "a-b  c" gives "a_b__c".
        return text.trim().replaceAll("[-\\\\/:*?\"<>|\\s]", "_");
    }
}
