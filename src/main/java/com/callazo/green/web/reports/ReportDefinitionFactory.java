package com.callazo.green.web.reports;

import com.callazo.green.common.CJIO;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.coreaccess.primitive.SessionRequest;

/**
 * Static utilities that determine from the SessionRequest the properties of a report.
 */
public class ReportDefinitionFactory {

    /**
     * This method creates an empty report definition based on the identifiers and other info in the request.
     *
     * @param request The parameters from the HTML form where the report is created.
     *
     * @return the report definition object
     */
    public static ReportDefinition create(SessionRequest request) {
        // Each request value is passed through urlQueryToString before use; the display name is
        // read with getInternationalParameter so non-ASCII names are kept, unlike the other
        // fields.
        return new ReportDefinition(
                CJIO.urlQueryToString(request.getParameter("refname")),
                CJIO.urlQueryToString(request.getParameter("reportname")),
                CJIO.urlQueryToString(request.getInternationalParameter("displayname")),
                CJIO.urlQueryToString(request.getParameter("reportcatname")),
                CJIO.urlQueryToString(request.getParameter("dataseries")));
    }

}
