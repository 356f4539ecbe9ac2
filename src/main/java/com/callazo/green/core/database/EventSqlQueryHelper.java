package com.callazo.green.core.database;

/**
 * Interface type defining the methods that build the filter condition and the ordering of event fetch SQL
 * statements.
 */
public interface EventSqlQueryHelper {

   /**
    * Returns the query WHERE conditional query string from the internal query filter utilized to form the condition
    * clause of the event fetch sql statement at hand.
    *
    * @return the query WHERE conditional query string from the internal query filter utilized to form the condition
    * clause of the event fetch sql statement at hand.
    *
    * @throws DatabaseException
    */
   String getFilterCondition() throws DatabaseException;

   /**
    * Returns the Order by query clause of the event fetch sql statement.
    *
    * @return the Order by query clause of the event fetch sql statement.
    */
   String getOrderByClause();
}
