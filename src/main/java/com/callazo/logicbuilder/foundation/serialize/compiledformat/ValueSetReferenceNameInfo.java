package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Locale;

/**
 * This holds a reference name and ValueSetIdentifier pair.
 */
public class ValueSetReferenceNameInfo {

    private ValueSetIdentifier valueSetIdentifier;
    private String referenceName;

    /**
     * Constructs a new ValueSetReferenceNameInfo with the supplied valueSetIdentifier
     * and referenceName. The valueSetIdentifier can not be null and the referenceName must
     * not be the empty string or null.
     *
     * @param valueSetIdentifier It can not be null.
     * @param referenceName It can not be null and it should not be the
     *                           empty string.
     */
    public ValueSetReferenceNameInfo(ValueSetIdentifier valueSetIdentifier, String referenceName) {
        this.valueSetIdentifier = valueSetIdentifier;
        this.referenceName = referenceName;
    }

    /**
     * Gets this ValueSetIdentifier instance.
     *
     * @return this ValueSetIdentifier instance.
     */
    public ValueSetIdentifier getValueSetIdentifier() {
        return this.valueSetIdentifier;
    }

    /**
     * Gets the reference name for this ValueSetIdentifier instance.
     *
     * @return this ValueSetIdentifier instance's unique reference name.
     */
    public String getReferenceName() {
        return this.referenceName;
    }

    /**
     * This is a convenience method. It simply calls ValueSetIdentifier.getLanguageInfo().getLocale();
     * @return - the locale of the ValueSetIdentifier this class represents
     */
    public Locale getLocale()
    {
        // Throws if the value set has no language info.
        return valueSetIdentifier.getLanguageInfo().getLocale();
    }
}
