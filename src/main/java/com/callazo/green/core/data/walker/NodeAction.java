/*
 * Callback given each actionable node in turn, then completedActions once after the last node.
 */
package com.callazo.green.core.data.walker;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

public interface NodeAction {
    boolean performAction(CoreNode node) throws CJException;

    void completedActions() throws CJException;
}
