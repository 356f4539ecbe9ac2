package com.callazo.green.web.reports.enhancedreporting.query;

import java.util.List;

/**
 * Provides a means of retrieving meta-data about a report
 */
public interface ReportMetadata {
    /**
     * Retrieves a list of which core trees are allowed for this report
     *
     * @return - a List indicating what tree types are allowed to run in the report
     */
    public List getAllowedTreesInReport();


    /**
     * Determines the set of Location Nodes specified by the report layout
     *
     * @return - A list of Location Nodes used by the report.
     */
    public List getLocationNodes();
}
