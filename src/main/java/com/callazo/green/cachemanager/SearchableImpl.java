/*
 * Ordered list of search attributes; duplicates are kept, and CacheImpl builds its index maps from
 * it only when constructed.
 */
package com.callazo.green.cachemanager;

import java.util.ArrayList;
import java.util.Collection;

public class SearchableImpl implements Searchable
{
    private Collection<SearchAttribute> searchAttributes = new ArrayList<SearchAttribute>();

    public Searchable addSearchAttribute(SearchAttribute searchAttribute)
    {
        searchAttributes.add(searchAttribute);
        return this;
    }

    protected Collection<SearchAttribute> getSearchAttributes()
    {
        return searchAttributes;
    }

    public SearchAttribute findSearchAttribute(String name)
    {
        for (SearchAttribute next : searchAttributes)
        {
            // Name match ignores case and the first added attribute wins; null when none match.
            if (next.getName().equalsIgnoreCase(name))
                return next;
        }
        return null;
    }
}
