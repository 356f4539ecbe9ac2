package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;

/**
 * Builds one kind of page (logic, properties, status, parameters) of a control program.
 */
public interface PageBuilder
{
    /** Whether a failure to write the page is reported to the user as an error. */
    boolean sendError();

    /** The action info of the page of the named equipment. */
    ActionInfo getActionInfo(String baseFileName);

    /**
     * The text of the page for the control program node.
     *
     * @throws InvalidGCPNodeException if the node cannot be turned into a page
     */
    String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException;
}
