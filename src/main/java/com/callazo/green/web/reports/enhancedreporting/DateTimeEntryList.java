/*
 * Loads the date/time filter choices for enhanced reporting from the
 * "#CommonUI/EnhancedReportingCommon/DateTimeFilters" node in sorted order. Entries with a sort
 * value below 3 are always kept; the rest are kept only when advanced reporting is on. An entry
 * missing either attribute empties the list and ends construction with a CJRuntimeException.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.List;

public class DateTimeEntryList {
    private List<DateTimeFilterEntry> theList = new ArrayList<DateTimeFilterEntry>();

    public DateTimeEntryList(CoreDataSession cds) {
        this(cds, CoreProduct.doesAdvReporting());
    }

    /**
     * The package-private constructor takes the advanced-reporting flag directly instead of asking
     * CoreProduct.
     */
    DateTimeEntryList(CoreDataSession cds, boolean isAdvancedReporting) {
        initialize(cds, isAdvancedReporting);
    }

    private void initialize(CoreDataSession cds, boolean isAdvancedReporting) {
        try {
            CoreNode dateTimeEntryListNode = cds.getRoot().evalToNode("#CommonUI/EnhancedReportingCommon/DateTimeFilters");
            for (CoreNode dateTimeEntryNode : dateTimeEntryListNode.getSortedChildren()) {
                // For example, entries sorted 0, 1 and 2 always appear, while one sorted 3 appears
                // only with advanced reporting.
                if (dateTimeEntryNode.getSort() < 3 || isAdvancedReporting) {
                    String key = dateTimeEntryNode.getAttribute(CoreNodeConstants.KEY);
                    String translationKey = dateTimeEntryNode.getAttribute(CoreNodeConstants.DISPLAY_NAME_KEY);
                    if (key != null && translationKey != null) {
                        theList.add(new DateTimeFilterEntry(dateTimeEntryNode.getAttribute(CoreNodeConstants.KEY),
                                dateTimeEntryNode.getAttribute(CoreNodeConstants.DISPLAY_NAME_KEY)));
                    } else {
                        throw new CJException("Date Time Filter missing values");
                    }
                }
            }
        } catch (CJException cje) {
            // Any CJException from the lookup or the missing-value check leaves no partial list
            // behind before it is rethrown unchecked.
            theList.clear();
            throw new CJRuntimeException("DateTimeFilter list invalid", cje);
        }
    }

    public int getNumberOfEntries() {
        return theList.size();
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this object.
     */
    public List<DateTimeFilterEntry> list() {
        return theList;
    }
}
