package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.Locale;

/**
 * What a text search looks for: a text, whether case matters and whether it must be the whole
 * value. Subclasses choose which fields are searched.
 *
 * @param <F> type of the fields searched
 */
public class BasicTextSearchCriteria<F>
{
    private final String findWhat;
    private final boolean isCaseSensitive;
    private final boolean matchWholeText;

    public BasicTextSearchCriteria(String findWhat, boolean isCaseSensitive, boolean matchWholeText)
    {
        // A null search text is stored as empty, so the comparisons below need no null check.
        this.findWhat = findWhat == null ? "" : findWhat;
        this.isCaseSensitive = isCaseSensitive;
        this.matchWholeText = matchWholeText;
    }

    public String getFindWhat()
    {
        return findWhat;
    }

    public boolean isCaseSensitive()
    {
        return isCaseSensitive;
    }

    public boolean isMatchWholeText()
    {
        return matchWholeText;
    }

    /**
     * @return whether the field is to be searched; all fields by default
     */
    public boolean shouldSearch(F editorField)
    {
        return true;
    }

    /**
     * @return whether the text equals (whole text) or contains the text looked for; null never
     *         matches
     */
    public boolean isTextuallyAMatch(String text)
    {
        if (text == null)
            return false;
        // Both sides are lowered with Locale.ROOT, so the result does not depend on the default
        // locale; "ABC" then matches "abc".
        String value = isCaseSensitive ? text : text.toLowerCase(Locale.ROOT);
        String sought = isCaseSensitive ? findWhat : findWhat.toLowerCase(Locale.ROOT);
        // Looking for "ab" matches "cab" unless the whole text is required; then only "ab" itself
        // matches.
        return matchWholeText ? value.equals(sought) : value.contains(sought);
    }
}
