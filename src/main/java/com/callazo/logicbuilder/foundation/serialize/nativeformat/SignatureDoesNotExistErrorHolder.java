/*
 * Reports a fatal native-format signature error, using the signature-does-not-exist message text
 * and the parent's ID and entry list.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import java.util.Locale;

public class SignatureDoesNotExistErrorHolder extends SignatureMismatchErrorHolder {
    public String getMessage(Locale locale) {
        return getLanguageInfo(locale).getText("signature-does-not-exist");
    }


}
