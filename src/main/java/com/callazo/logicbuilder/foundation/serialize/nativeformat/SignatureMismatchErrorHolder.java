/*
 * Collects invalid entries for a fatal native-format signature mismatch and gives them back as
 * newline-separated details, with a localized message looked up by key.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SignatureMismatchErrorHolder extends ErrorHolder {
    public static final String NATIVE_SIGNATURE_MISMATCH_ERROR_ID = "native-signature-mismatch";

    private List<String> invalidEntries = new ArrayList<String>();

    public SignatureMismatchErrorHolder() {
        super(ErrorLevel.FATAL);
        // Subclasses get this fixed ID and the FATAL level too, because their implicit
        // constructors run this one.
        setID(NATIVE_SIGNATURE_MISMATCH_ERROR_ID);
    }

    public void addInvalidEntry(String entry) {
        invalidEntries.add(entry);
    }

    public String getMessage(Locale locale) {
        return getLanguageInfo(locale).getText("signature-mismatch-exception");
    }

    public String getDetails() {
        final StringBuffer buf = new StringBuffer();
        // Each entry, including the last, ends with a newline, so no entries gives an empty
        // string.
        for (String s : invalidEntries) {
            buf.append(s).append('\n');
        }
        return buf.toString();
    }
}
