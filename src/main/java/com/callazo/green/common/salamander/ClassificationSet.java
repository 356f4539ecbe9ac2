package com.callazo.green.common.salamander;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The equipment classifications (category reference names) a menu is limited to; an empty set
 * limits nothing.
 */
public class ClassificationSet
{
    private final Set<String> classifications;

    public ClassificationSet()
    {
        this(Collections.<String>emptySet());
    }

    public ClassificationSet(Collection<String> classifications)
    {
        // Copied into an unmodifiable set: later changes to the argument are not seen, the given
        // order is kept, and duplicates are dropped.
        this.classifications = Collections.unmodifiableSet(new LinkedHashSet<String>(classifications));
    }

    public Set<String> getClassifications()
    {
        return classifications;
    }

    public String toString()
    {
        return "ClassificationSet" + classifications;
    }
}
