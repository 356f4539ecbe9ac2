/*
 * Lets a container receive ExpressionApplier instances.
 */
package com.callazo.green.web.jsp.tags.tree;

public interface ExpressionApplierParent
{
    public void addExpressionApplier(ExpressionApplier applier);
}
