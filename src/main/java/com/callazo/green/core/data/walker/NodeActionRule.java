/*
 * Maps a visited node to the list of nodes an action should process for it.
 */
package com.callazo.green.core.data.walker;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface NodeActionRule {
    List<CoreNode> getActionable(CoreNode node);
}
