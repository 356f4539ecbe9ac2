package com.callazo.green.builder.userinterface.graphical.statusbar;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 This class contains the status bar's JComponents that need to be referenced in other classes so that their constructors
 do  not get called more than once.

 */
public class StatusBarUICache {

    /**
     * Keyed by enum, so each component name maps to at most one instance; putting a name again
     * replaces the earlier component.
     */
    private Map<StatusBarComponents, JComponent> statusBarComponents = new HashMap<>();


    /**
     * Must run before any getComponent() call; until then every lookup returns null. Calling it
     * again replaces all cached labels with new instances, so holders of the old labels stop
     * matching the cache.
     */
    public void initialize() {
        putComponent(StatusBarComponents.STATUS_LABEL, new JLabel());

        putComponent(StatusBarComponents.NON_TOUCHVIEW_LINK_INDICATOR_LABEL, new JLabel());
        putComponent(StatusBarComponents.TOUCHVIEW_LINK_INDICATOR_LABEL, new JLabel());
        putComponent(StatusBarComponents.NON_TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL, new JLabel());
        putComponent(StatusBarComponents.TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL, new JLabel());
        // Putting the same key twice leaves only this second label in the cache; the first is
        // discarded.
        putComponent(StatusBarComponents.TOUCHVIEW_SHOW_HIDE_INDICATOR_LABEL, new JLabel());
        putComponent(StatusBarComponents.ENABLE_DISABLE_INDICATOR_LABEL, new JLabel());
        putComponent(StatusBarComponents.VARIABLE_COLOR_INDICATOR_LABEL, new JLabel());

        putComponent(StatusBarComponents.POSITION_LABEL, new JLabel());
        putComponent(StatusBarComponents.EXTRA_POSITION_LABEL, new JLabel());

        putComponent(StatusBarComponents.ERROR_INDICATOR_LABEL, new JLabel());
        putComponent(StatusBarComponents.PROGRESS_LABEL, new JLabel());

    }

    /**
     * Put a component in the cache
     *
     * @param componentName Name of the component to add.
     * @param component     the component to put
     */
    public void putComponent(StatusBarComponents componentName, JComponent component) {
        statusBarComponents.put(componentName, component);
    }

    /**
     * Get a previous put component
     *
     * @param componentName Name of the component to get
     */
    public JComponent getComponent(StatusBarComponents componentName) {
        // Returns null for a name that was never put; callers that cast and use the result
        // directly will then fail.
        return statusBarComponents.get(componentName);
    }


}
