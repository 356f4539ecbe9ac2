/*
 * Holds resource-key strings for tab titles, the local-variable title and tooltip, and the
 * touchview translation, selection and language titles, so callers look up localized text through
 * shared constants.
 */
package com.callazo.green.builder.common;

public class ResourceConstants {

    public static final String GENERAL_TAB_TITLE_RESOURCE_KEY = "general.general-tab";
    public static final String SUMMARY_TAB_TITLE_RESOURCE_KEY = "general.summary-tab";

    public static final String LOCAL_VARIABLES_TITLE_RESOURCE_KEY = "local-variables-title";

    public static final String LOCAL_VARIABLES_TOOLTIP_RESOURCE_KEY = "local-variables-tooltip";

    //Translation Framework Support
    public static final String TOUCHVIEW_TRANSLATIONS_TITLE_RESOURCE_KEY = "touchview.translations.title";
    public static final String TOUCHVIEW_SELECT_TITLE_RESOURCE_KEY = "touchview.select.title";
    public static final String TOUCHVIEW_LANGUAGES_TITLE_RESOURCE_KEY = "touchview.languages.title";
    /**
     * Unlike its neighbours, this key sits under configure.view-properties rather than touchview.
     */
    public static final String TOUCHVIEW_SUPPORT_LANGUAGES_TITLE_RESOURCE_KEY = "configure.view-properties.supported-language-list-title";
}
