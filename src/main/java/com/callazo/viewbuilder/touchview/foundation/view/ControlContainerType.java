package com.callazo.viewbuilder.touchview.foundation.view;

public enum ControlContainerType {
    screen,
    viewPort,
    table;

    public static Boolean isTable(ControlContainer container) {
        return isType(container, table);
    }

    public static Boolean isViewPort(ControlContainer container) {
        return isType(container, viewPort);
    }

    public static Boolean isScreen(ControlContainer container) {
        return isType(container, screen);
    }

    /**
     * A null container is never of any type, so the public checks return false rather than throw.
     */
    private static boolean isType(ControlContainer container, ControlContainerType controlContainerType) {
        return container != null && container.isType(controlContainerType);
    }

    /**
     * Tells you whether this type is an aggregate container such as a table or viewport
     * A screen is not an aggregate container
     * @param containerType ControlContainerType
     * @return Boolean
     */
    public static Boolean isAggregateContainer(ControlContainerType containerType) {
        // A screen returns false here because it is the top-level container, not an aggregate one.
        return containerType == table || containerType == viewPort;
    }
}
