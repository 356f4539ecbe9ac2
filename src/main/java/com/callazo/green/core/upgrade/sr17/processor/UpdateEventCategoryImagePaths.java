/*
 * Converts event category icon URLs from .gif to .png when they point at one of the standard
 * images. execute walks the type 500 children of the given node and checks each one's normal and
 * closed icon children. It asks hasStandardImage whether the URL names a standard image, and only
 * then rewrites it.
 */
package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.upgrade.Processor;

public class UpdateEventCategoryImagePaths implements Processor
{
    /**
     * Reference names of the child nodes that hold a category's open and closed icon URLs.
     */
    private static final String NORMAL_ICON_PATH = "normaliconurl";
    private static final String CLOSED_ICON_PATH = "closediconurl";

    @Override
    public void execute(CoreNode categoriesNode)
    {
        for (CoreNode eventCategory : categoriesNode.getChildrenByType((short) 500)) {
            // An exception in one category is swallowed, so the loop goes on to the next category.
            // The failing category keeps any change already made to it.
            try {
                if (eventCategory != null) {
                    CoreNode normalIcon = eventCategory.getChild( NORMAL_ICON_PATH);
                    if (normalIcon != null) {
                        String path = normalIcon.getAttribute(CoreNodeConstants.URL);
                        if (path != null && hasStandardImage(path)) {
                            // String.replace swaps every .gif in the path, so
                            // images/hvac_closed.gif becomes images/hvac_closed.png. A URL naming
                            // no standard image, such as mylogo.gif, keeps its .gif.
                            normalIcon.setAttribute(CoreNodeConstants.URL, path.replace(".gif", ".png"));
                        }
                    }

                    CoreNode closedIcon = eventCategory.getChild( CLOSED_ICON_PATH);
                    if (closedIcon != null) {
                        String path = closedIcon.getAttribute(CoreNodeConstants.URL);
                        if (path != null && hasStandardImage(path)) {
                            closedIcon.setAttribute(CoreNodeConstants.URL, path.replace(".gif", ".png"));
                        }
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * This is a substring test, not an exact match: a path is standard if any entry appears
     * anywhere in it. So general_alarm also matches general_alarm_critical.
     */
    private boolean hasStandardImage(String path)
    {
        boolean retVal = false;
        for (String imagePath : images) {
            if (path.contains(imagePath)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private String[] images = {
        "accesscontrol_closed",
        "accesscontrol_critical",
        "accesscontrol_general",
        "accesscontrol_maintenance",
        "alert_alarm_closed",
        "alert_alarm_general",
        "boilerplant_closed",
        "boilerplant_critical",
        "boilerplant_general",
        "boilerplant_maintenance",
        "electricpower_closed",
        "electricpower_critical",
        "electricpower_general",
        "electricpower_maintenance",
        "firesystem_closed",
        "firesystem_critical",
        "firesystem_general",
        "firesystem_maintenance",
        "general_alarm_critical",
        "general_alarm_closed",
        "general_alarm",
        "general_message_closed",
        "general_message",
        "hvac_closed",
        "hvac_critical",
        "hvac_general",
        "hvac_maintenance",
        "liebert_event",
        "lightingsystem_closed",
        "lightingsystem_critical",
        "lightingsystem_general",
        "lightingsystem_maintenance",
        "module_alarm",
        "system_critical_error",
        "system_error_closed",
        "system_error",
        "system_info",
        "unknown_closed",
        "unknown_critical",
        "unknown_general",
        "unknown_maintenance"
    };
}
