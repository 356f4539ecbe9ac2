/*
 * Lets a container receive Predicate filters.
 */
package com.callazo.green.web.jsp.tags.tree;

import org.apache.commons.collections.Predicate;

public interface FilterParent
{
    public void addFilter(Predicate filter);
}
