/*
 * Opens a separate data session and walks the geographic and network trees, passing every child of
 * each notifications node it meets to RARequestProcessorBase.cleanUpExtraNodes. The walk descends
 * only into children selected by node type or by category mask, and marks the session modified
 * whenever a cleanup reports a change. The session is closed after both trees are walked, and any
 * exception is printed with exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.repactions.RARequestProcessorBase;

import java.util.List;

/**
 * Removes extra nodes under existing report action instances.
 *
 */
public class Fixra extends CoreBuiltinBase
{
  /**
   * Hidden command for normal users whose userPriv is set to 251; getProcInfo returns this one
   * static instance.
   */
  public static final CoreProcInfo info = new CoreProcInfo();
  static {
    info.userType    = CoreProcInfo.USERTYPE_NORMAL;
    info.helpType    = CoreProcInfo.HELPTYPE_HIDDEN;
    info.userPriv    = 251;
    info.description = "Removes extra nodes from existing Report Action instances.";
    info.usage       = "fixra";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

  private class NotificationsWalker extends TreeWalker {
    boolean isModified = false;

    public NotificationsWalker() {
      // Don't pre-fetch here - We're modifying the ntree as we walk it.
      super(false);
    }

    public boolean isModified() {
      return isModified;
    }

    @Override
    protected void process(CoreNode node) throws Exception {
      // clean up extra nodes in RA instances, if any.
      if (node.hasChild(RefName.NOTIFICATIONS)) {
        CoreNode notifications = node.getChild(RefName.NOTIFICATIONS);
        for (CoreNode ra : notifications.getChildren()) {
          // Each action is printed before cleanup, so the output lists every one visited, whether
          // or not it changed.
          stdout.println("Cleaning Event Action: " + ra);
          boolean result = RARequestProcessorBase.cleanUpExtraNodes(ra);
          if (result) {
            markSessionModified();
          }
        }
      }

      // continue only into the selected node types and categories
      short nodetypes[] = new short[]{9, 105};
      List<CoreNode> children = node.getChildrenByType(nodetypes);

      int categories = 1093632;
      // Merged with the type matches into one list so both sets are walked; other children are not
      // visited.
      List<CoreNode> childrenByCategory = node.getChildrenByCategory(categories, true);
      children.addAll(childrenByCategory);
      walkChildrenList(children);
    }
  }

  @Override
  public int builtinMain() {
    try {
      // open a new session and start walking...
      CoreDataSession workSession = CoreDataSession.open(currentNode.getSession());
      CoreNode geographicNode = workSession.getExpectedNode("/trees/geographic");
      CoreNode networkNode = workSession.getExpectedNode("/trees/network");
      NotificationsWalker walker = new NotificationsWalker();
      walker.start(geographicNode);
      walker.start(networkNode);
      workSession.close();
      stdout.println("Done fixing all reporting action instances.");
      return 0;
    } catch (Exception e) {
      stderr.println("Exception: " + e);
      return 2;
    }
  }
}
