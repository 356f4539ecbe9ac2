package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.event.EventFilter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to help classes create SQL query statements based on EventFilter objects.  Provides logic to
 * create a variety of WHERE and ORDER BY statements.
 *
 */
public class EventFilterSqlQueryHelper implements EventSqlQueryHelper {

    EventFilter filter;
    boolean ignoreStartId;
    boolean orderTimeIncreasing;

    /**
     * Constructor establishes a query filter helper for the given event filter.
     *
     * @param filter               the filter to build the query from
     *
     * @param ignoreStartId        true to ignore the start record ID of the filter, false to use it
     *
     * @param orderTimeIncreasing  whether the results should be ordered by increasing time or not
     *                             (time increasing = true)
     *
     */
    public EventFilterSqlQueryHelper(EventFilter filter, boolean ignoreStartId, boolean orderTimeIncreasing) {
        this.filter = filter;
        this.ignoreStartId = ignoreStartId;
        this.orderTimeIncreasing = orderTimeIncreasing;
    }

    /**
     * Returns the SQL query WHERE clause of the provided internal query filter.  The start record Id of the filter
     * is included unless it is ignored or zero.
     *
     * @return SQL query WHERE clause of the provided internal query filter, or an empty string if there is no
     * condition.
     *
     * @throws DatabaseException
     */
    public String getFilterCondition() throws DatabaseException {
        StringBuilder builder = new StringBuilder();

        // Every later clause compares the length against this mark to decide whether a leading "
        // AND" is needed and whether "WHERE" is inserted.
        int buffStartIndex = builder.length();

        if (!ignoreStartId && filter.getStartRecordId() != 0) {
            // Increasing direction fetches records after the start id; decreasing fetches those
            // before it.
            String op = (filter.isDirectionTimeIncreasing()) ? " > " : " < ";
            String todoOp = (filter.isDirectionTimeIncreasing()) ? " <= " : " >= ";

            // view type 2: incident view
            if (filter.getViewType() == 2) {
                builder.append(" INCIDENT_START_RECORD_ID_").append(op).append(filter.getStartIncidentId());
            } else {
                // view type 1: to-do view
                if (filter.getViewType() == 1) {
                    builder.append(" TODO_SORT_").append(todoOp).append(filter.getStartToDo()).append(" AND");
                }
                builder.append(" RECORD_ID_").append(op).append(filter.getStartRecordId());
            }
        }

        int locDbid = filter.getLocationDbid();
        // This is skipped for location 0 or the geo root. The column name depends on depth, e.g.
        // level 3 gives " LEVEL3 = <dbid>".
        if (locDbid != 0 && !filter.getIsOnGeoRoot()) {
            if (builder.length() > buffStartIndex) {
                builder.append(" AND");
            }
            int hierLevel = CoreNodeUtility.getLevelFromTreeRoot(locDbid);
            builder.append(" LEVEL").append(hierLevel).append(" = ").append(locDbid);
        }

        Date startDate = filter.getStartDate();
        Date endDate = filter.getEndDate();

        if (startDate != null) {
            if (builder.length() > buffStartIndex) {
                builder.append(" AND");
            }

            // Both bounds are inclusive and in epoch milliseconds.
            builder.append(" GENERATION_TIME_ >= ").append(startDate.getTime());
        }
        if (endDate != null) {
            if (builder.length() > buffStartIndex) {
                builder.append(" AND");
            }

            builder.append(" GENERATION_TIME_ <= ").append(endDate.getTime());
        }

        List alarmTypes = filter.getAlarmTypes();
        // getAlarmTypes must not return null. The ORed categories are wrapped in parentheses so
        // they bind as one term among the ANDs.
        if (!alarmTypes.isEmpty()) {
            if (builder.length() > buffStartIndex) {
                builder.append(" AND");
            }

            builder.append(" (");
            addAlarmTypesToFilter(alarmTypes, builder);
            builder.append(")");
        }

        int view = filter.getViewType();

        // Incident and to-do views only include rows whose INCIDENT_CLOSED_TIME_ is 0.
        if (view == 2) {
            if (builder.length() > buffStartIndex) {
                builder.append(" AND");
            }

            builder.append(" INCIDENT_CLOSED_TIME_ = 0 ");
        } else if (view == 1) {
            if (builder.length() > buffStartIndex) {
                builder.append(" AND");
            }

            builder.append(" INCIDENT_CLOSED_TIME_ = 0 AND TODO_SORT_ <> 6");
        }

        if (builder.length() > buffStartIndex) {
            // Every clause begins with a space, giving e.g. "WHERE RECORD_ID_ > 500 AND
            // GENERATION_TIME_ >= ...". A filter with no conditions returns "".
            builder.insert(buffStartIndex, "WHERE");
        }

        return builder.toString();
    }

    /**
     * Adds alarm types to the query condition representing the alarm categories specified in the filter object.
     *
     * @param alarmTypes the alarm categories to add to the filter condition, a list of Strings holding
     *                   category reference names.
     *
     * @param builder    a StringBuilder instance to modify in the operation
     *
     * @throws DatabaseException wraps any invalid reference names as a SQL DB exception
     */
    static void addAlarmTypesToFilter(List alarmTypes, StringBuilder builder) throws DatabaseException {
        try {
            for (Iterator it = alarmTypes.iterator(); it.hasNext();) {
                String categoryRefName = (String) it.next();

                // This is a sanity check; the category ref name should be valid as it goes to the client
                RefName.validate(categoryRefName);

                // For ["A", "B"] this yields "CATEGORY_ = 'A' OR CATEGORY_ = 'B'".
                builder.append("CATEGORY_ = '");
                builder.append(categoryRefName);
                builder.append('\'');
                if (it.hasNext())
                    builder.append(" OR ");
            }
        } catch (CJDataValueException e) {
            throw new DatabaseException("Category error - " + e.getMessage(), e);
        }
    }

    /**
     * @return Returns the order by clause matching the supplied filter.
     */
    public String getOrderByClause() {
        StringBuilder builder = new StringBuilder();
        int viewType = filter.getViewType();

        // Set by the constructor, independent of the filter's own direction.
        String descOrder = (orderTimeIncreasing) ? "" : " DESC";

        builder.append("ORDER BY ");
        if (viewType == 1) {
            builder.append("TODO_SORT_").append((orderTimeIncreasing) ? " DESC, " : ", ");
        } else if (viewType == 2) {
            builder.append("INCIDENT_START_RECORD_ID_").append(descOrder).append(", ");
        }

        // view type 3: category view
        if (viewType == 3) {
            // The category is always ascending, e.g. "ORDER BY CATEGORY_,RECORD_ID_ DESC".
            builder.append("CATEGORY_").append(",");
        }

        // RECORD_ID_ always comes last, breaking ties left by the earlier columns.
        builder.append("RECORD_ID_").append(descOrder);

        return builder.toString();
    }
}
