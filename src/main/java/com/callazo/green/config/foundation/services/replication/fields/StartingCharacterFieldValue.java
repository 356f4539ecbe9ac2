package com.callazo.green.config.foundation.services.replication.fields;

/**
 * The value that replaces the wildcards in a replicated name: either a number or a single letter.
 * The no-argument form is the number 1, the first copy.
 */
public class StartingCharacterFieldValue {
    private final Integer numericValue;
    private final Character letterValue;

    public StartingCharacterFieldValue() {
        // At most one of the two values is ever set; passing null to either constructor leaves
        // both null.
        this(Integer.valueOf(1));
    }

    public StartingCharacterFieldValue(Integer numericValue) {
        this.numericValue = numericValue;
        this.letterValue = null;
    }

    public StartingCharacterFieldValue(Character letterValue) {
        this.numericValue = null;
        this.letterValue = letterValue;
    }

    /**
     * Both a letter value and a value built from a null number report false.
     */
    public Boolean isNumericValue() {
        return Boolean.valueOf(numericValue != null);
    }

    /**
     * @return null for a letter value
     */
    public Integer getNumericValue() {
        return numericValue;
    }

    /**
     * @return null for a numeric value
     */
    public Character getLetterValue() {
        return letterValue;
    }

    @Override
    public String toString() {
        // With both values null this returns the text "null".
        return numericValue != null ? numericValue.toString() : String.valueOf(letterValue);
    }
}
