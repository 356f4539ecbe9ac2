package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;

/**
 * Central Value Type utilities
 */
public class CentralValueUtil {

    // Tag indicating an empty report field
    public static final String REPORT_FIELD_PLACEHOLDER = "___";
    /**
     * Codes 508 and 509 are the only Central Value node types these methods accept; each has its
     * own alarm source child type.
     */
    public static final int STATE_ERROR = 1;


    /**
     * Returns the alarm source child node for the CV types 508 and 509.
     *
     * @param node The CV core node
     * @return The alarm source node associated with the node.
     *
     * @throws CoreIntegrityException if the node does not match any type of CV types.
     */
    public static CoreNode getCentralValueAlarm(CoreNode node) {
        if (node.getNodeType() == 508) {
            return node.getExpectedChildByType((short) 213);
        } else if (node.getNodeType() == 509) {
            return node.getExpectedChildByType((short) 216);
        } else {
            // The error is logged to the session before the throw so it is recorded even if the
            // caller catches the exception.
            String msg = "NodeType \"" + node + "\" is not a valid Central Value";
            node.getSession().logError(1002, msg);
            throw new CoreIntegrityException(msg);
        }
    }

    /**
     * Is the node provided a Central Value Type, 508/509.
     */
    public static boolean isCentralValue(CoreNode node) {
        short nodeType = node.getNodeType();
        return nodeType == 508 || nodeType == 509;
    }

    /**
     * Sets the display name of the central value alarm source to reflect those of
     * the CV type of the node provided.
     * @param node Central Value Type node.
     *
     * @throws CoreIntegrityException if the node is not a Central Value type
     */
    public static void setAlarmSourceDisplayName(CoreNode node) {
        CoreNode alarmSource = getCentralValueAlarm(node);
        // Throws CoreIntegrityException for non-CV nodes; callers can check isCentralValue first.
        alarmSource.setDisplayName(node.getDisplayName());
    }

    /**
     * Checks CV type's node to see if it contains the 'com_enabled' subnode and return the default
     * one if its not.
     * @param node Node to check for communications.
     * @return true if the comm enabled node does not exist, otherwise returns value of comm enabled node.
     */
    public static boolean isComEnabled(CoreNode node) {
        // Nodes without a com_enabled child are treated as enabled.
        boolean enabled = true;

        if (node.hasChild("com_enabled")) {
            CoreNode comEnabledNode = node.getExpectedChild("com_enabled");
            enabled = comEnabledNode.getBooleanAttribute(CoreNode.VALUE);
        }

        return enabled;
    }
}
