package com.callazo.green.datatable;

import java.util.Locale;

/**
 * A TableReference represents an individual data-table report that can be exposed to the user as a running report.
 *  This interface provides access displaying and executing the data-table report.
 *
 */
public interface TableReference
{
    /**
     * No file extension is expected for table references.  A table reference SHOULD always have an
     * alphabetic name that does not contain spaces or special characters (same rules as Java class names).
     *
     * The name does not need to be unique but it is preferred that it is.
     *
     * @return required non-null file name reference.
     */
    String getReferenceName();

    /**
     * The display name can be represented by any unicode characters, but it is ideal if the characters
     * are all from the same language.
     *
     * @param locale the locale of the user requesting the report list.
     * @return a non-null localized name that SHOULD be unique
     */
    String getDisplayName(Locale locale);

    /**
     * Provides a way for the user to select reports.  It can be any alphabetic
     * string and should be short though null and empty string are allowed.  Spaces and some other
     * special characters are allowed but not recommended and may not behave consistently throughout
     * all UI's.
     *
     * @return an alphabetic string optionally containing periods and hyphens to support some type of hierarchy.
     */
    String getCategory();

    /**
     * Provides a way to expose a {@link TableReference} for user consumption.  When true, the reference is
     * available to be run in the Reports menu.
     *
     * @return true if the reference table report is available to the user, false otherwise
     */
    boolean getShowInReportMenu();

}
