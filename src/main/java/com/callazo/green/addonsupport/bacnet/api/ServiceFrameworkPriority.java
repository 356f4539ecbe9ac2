/*
 * Defines five ordered priority levels, each pairing a numeric value with a lowercase name,
 * stepping by ten from 0 for dirt to 40 for critical.
 */
package com.callazo.green.addonsupport.bacnet.api;

public enum ServiceFrameworkPriority {
    priority_dirt(0, "dirt"),
    priority_background(10, "background"),
    priority_normal(20, "normal"),
    priority_high(30, "high"),
    priority_critical(40, "critical");

    /**
     * The constructor always overwrites these initial values.
     */
    int priorityValue = 20;
    String priorityName = "normal";

    private ServiceFrameworkPriority(int value, String name) {
        priorityValue = value;
        priorityName = name;
    }

    public int getPriorityValue() {
        return priorityValue;
    }

    public String getPriorityName() {
        return priorityName;
    }
}
