package com.callazo.viewbuilder.touchview.foundation.view.style;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The key of a style in a touch view's style library, e.g. "cskey0".
 * Identity, ordering and hash use only the key string; keys that share a prefix and end in a number
 * sort by that number. The index is the position given by the last indexing pass, so equal keys in
 * controls can be given the index of the stored entry.
 */
public class StyleKey implements Comparable<StyleKey>
{

    private String key;
    private int index = -1;


    @JsonCreator
    public StyleKey(@JsonProperty("key") String key)
    {
        this.key = key;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    @Override
    public int compareTo(StyleKey other)
    {
        // Keys with the same prefix and trailing digits compare by number, so "cskey2" sorts
        // before "cskey10" (both split at 5, prefix "cskey", 2 < 10). A different prefix or no
        // trailing digits falls back to plain string order.
        int split = numberStart(key);
        int otherSplit = numberStart(other.key);
        if (split < key.length() && otherSplit < other.key.length()
                && key.substring(0, split).equals(other.key.substring(0, otherSplit))) {
            try {
                // A digit run too long for a long throws here and the keys are then compared as
                // strings.
                return Long.compare(Long.parseLong(key.substring(split)), Long.parseLong(other.key.substring(otherSplit)));
            } catch (NumberFormatException e) {
                // too long for a number: fall through to the plain comparison
            }
        }
        return key.compareTo(other.key);
    }

    /**
     * Returns where the trailing digits begin, or the length when there are none, e.g. "cskey0"
     * gives 5 and "cskey" gives 5.
     */
    private static int numberStart(String value)
    {
        int i = value.length();
        while (i > 0 && Character.isDigit(value.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The index takes no part in equality or hashing, so a control's key equals the stored
        // entry whatever index each holds.
        return (obj instanceof StyleKey) && java.util.Objects.equals(key, ((StyleKey) obj).key);
    }

    @Override
    public int hashCode()
    {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
