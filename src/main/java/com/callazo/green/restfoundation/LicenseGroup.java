package com.callazo.green.restfoundation;

/**
 * License groups identify categories of functionality that are required by end point definitions.
 *
 */
public enum LicenseGroup {
    /**
     * Easy access to server system information.
     */
    SYSTEM_INFO,
    /**
     * Functionality related to querying the navigation tree.
     */
    NAV_TREE,
    /**
     * Providing alarm query capabilities.
     */
    ALARM_QUERY;

    /**
     * Groups in the set returned by getSupportingGroups() may be used to satisfy this group.
     */
    private LicenseGroup[] supportingGroups;

    /**
     * Every constant is declared without arguments, so each starts with an empty array and only
     * satisfies itself until test code replaces it.
     */
    LicenseGroup(LicenseGroup... supportingGroups) {
        this.supportingGroups = supportingGroups;
    }

    /**
     * @return Groups that can be used to satisfy this group.
     */
    public LicenseGroup[] getSupportingGroups() {
        return supportingGroups;
    }

    /**
     * Package-private so tests can add supporting groups; the change is visible to every later
     * user of the constant.
     */
    void setSupportingGroupsForTest(LicenseGroup[] supportingGroups) {
        this.supportingGroups = supportingGroups;
    }
}
