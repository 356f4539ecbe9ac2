/*
 * Joins clauses with AND and puts OR groups in parentheses. The calls addClause("a=1"),
 * startOrClause(), addOrClause("b=2"), addOrClause("c=3"), endOrClause() build "a=1 AND (b=2 OR
 * c=3)".
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

class SqlQueryBuilder
{
    private final StringBuilder builder = new StringBuilder();

    private boolean firstItem = true;
    private boolean firstOrItem = true;

    void addClause(String clause)
    {
        if (!firstItem)
        {
            builder.append(" AND ");
        }
        firstItem = false;
        builder.append(clause);
    }

    void startOrClause()
    {
        firstOrItem = true;
        // The opening parenthesis is added as an ordinary clause so it gets the AND separator, and
        // resetting firstOrItem keeps the group's first item free of OR.
        addClause("(");
    }

    void addOrClause(String clause)
    {
        if (!firstOrItem)
        {
            builder.append(" OR ");
        }
        firstOrItem = false;
        builder.append(clause);
    }

    void endOrClause()
    {
        builder.append(')');
    }

    String build()
    {
        return builder.toString();
    }
}
