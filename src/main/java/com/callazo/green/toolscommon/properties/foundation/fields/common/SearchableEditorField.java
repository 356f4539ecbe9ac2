package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * An editor field that can be searched.
 *
 * @param <R> type of the match found
 * @param <C> type of the search criteria
 */
public interface SearchableEditorField<R, C>
{
    /**
     * @return the match of the field for the criteria, or null when it does not match
     */
    R matches(C searchCriteria);
}
