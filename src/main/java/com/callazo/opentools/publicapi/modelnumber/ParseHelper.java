/*
 * Static helpers for matching strings and characters against candidate values and for splitting
 * text on a delimiter. The index-based checks return false for an index outside the text instead
 * of throwing.
 */
package com.callazo.opentools.publicapi.modelnumber;

import java.util.ArrayList;
import java.util.List;

public class ParseHelper {
    /**
     * Returns false for a null string or a null candidate array; a null entry among the candidates
     * never matches, because equals(null) is false.
     */
    static public boolean equalsAnyValue(final String string, final String... possibleValues) {
        if (string == null || possibleValues == null) {
            return false;
        }
        for (final String possibleValue : possibleValues) {
            if (string.equals(possibleValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty candidate list leaves the loop unentered, so the result is false.
     */
    static public boolean equalsAnyValue(final char character, final char... possibleValues) {
        for (final char possibleValue : possibleValues) {
            if (character == possibleValue) {
                return true;
            }
        }
        return false;
    }

    static public boolean IsCharacterADigit(final char c) {
        return Character.isDigit(c);
    }

    /**
     * Lowercases both the character at the index and each candidate, so for "Ab" at index 0 the
     * candidates 'a' and 'A' both match.
     */
    @Deprecated
    static public boolean isCharacterAtIndex(final String sourceText, final int index, final char... testCharacters) {
        if (index < 0 || index >= sourceText.length()) {
            return false;
        }
        char actualCharacter = sourceText.charAt(index);
        actualCharacter = Character.toLowerCase(actualCharacter);

        for (int testCharacterIndex = 0; testCharacterIndex < testCharacters.length; testCharacterIndex++) {
            char testCharacter = testCharacters[testCharacterIndex];
            testCharacter = Character.toLowerCase(testCharacter);
            if (testCharacter == actualCharacter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each candidate is compared, ignoring case, against a one-character string, so a candidate
     * longer than one character never matches.
     */
    static public boolean isCharacterAtIndex(final String sourceText, final int index, final String... testCharacters) {
        if (index < 0 || index >= sourceText.length()) {
            return false;
        }
        final String actualCharacter = String.valueOf(sourceText.charAt(index));
        for (final String testCharacter : testCharacters) {
            if (testCharacter.equalsIgnoreCase(actualCharacter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Character.isDigit also accepts Unicode digits outside 0-9, not only ASCII ones.
     */
    static public boolean isCharacterAtIndexADigit(final String sourceText, final int index) {
        if (index < 0 || index >= sourceText.length()) {
            return false;
        }
        final char actualCharacter = sourceText.charAt(index);
        final boolean IsDigit = Character.isDigit(actualCharacter);

        return IsDigit;
    }

    /**
     * Takes the piece before the next delimiter and continues after it. With "a,,b," and "," this
     * yields "a", "", "b", so adjacent delimiters produce empty tokens.
     */
    static public String[] tokenizeString(String string, final String delimeter) {
        final List<String> tokenList = new ArrayList<String>();
        while (string.indexOf(delimeter) > -1) {
            final String token = string.substring(0, string.indexOf(delimeter));
            tokenList.add(token);
            string = string.substring(string.indexOf(delimeter) + 1);
        }
        final String[] tokens = new String[tokenList.size()];
        return tokenList.toArray(tokens);
    }
}
