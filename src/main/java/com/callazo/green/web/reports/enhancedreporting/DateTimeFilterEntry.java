package com.callazo.green.web.reports.enhancedreporting;

/**
 * One date/time filter choice of the report pages: its key (used in report definitions) and the
 * key of its translated display name.
 */
public class DateTimeFilterEntry {
    private final String key;
    private final String displayNameKey;

    /**
     * Both keys are fixed at construction and stored as given, nulls included.
     */
    public DateTimeFilterEntry(String key, String displayNameKey) {
        this.key = key;
        this.displayNameKey = displayNameKey;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }
}
