package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.repactions.PopupRARequestProcessor;

/**
 * Handles post write actions for alarm server settings by notifying the popup alarm request processor.
 */
public class AlarmPopupPostWriteHandler implements PostWriteHandler {
    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        // The node, attribute and values are not used; any write here only signals that alarm
        // server settings changed.
        PopupRARequestProcessor.handleAlarmServerSettingsChanged(node.getSession());
    }
}
