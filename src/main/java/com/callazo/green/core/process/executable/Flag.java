/*
 * Parses a flag list from the first argument into a bit mask and lists every node at or below the
 * current node whose flag bits include all of those bits, followed by a count. The inner walker
 * prefetches the subtree, prints each match relative to the start node and recurses through all
 * children. Without an argument the known flags are printed instead and the command returns 1.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DbNodeData;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;
import java.util.List;

/**
 * Shows the nodes at and below the current node that have all the given flags set.
 */
public class Flag extends CoreBuiltinBase
{
  public static final CoreProcInfo info = new CoreProcInfo();
  static {
    info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
    info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
    info.description = "Show what nodes have flag(s) set.";
    info.usage       = "flag [flag]         : shows all nodes with specified flags set here and below.\r\n";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

  public class MyWalker extends TreeWalker
  {
    public int count = 0;
    public CoreNode startNode;
    int flagsToSeek;

    public MyWalker(int flags)
    {
      // Pre-fetch all this node's sub-nodes
      super(true);
      flagsToSeek = flags;
    }

    @Override
    public void start(CoreNode node) throws TreeWalkerException
    {
      super.start(node);
      startNode = node;
    }

    protected void process(CoreNode node) throws TreeWalkerException
    {
      try {
        int flags = node.getAllFlagBits();
        // A node matches only when it has every sought bit; extra bits are allowed. For example,
        // with flagsToSeek = 0b0110 a node with 0b0111 matches, while 0b0100 does not.
        if ((flags & flagsToSeek) == flagsToSeek) {
          stdout.println(node.getRelativePath(startNode));
          count++;
        }
        // Use getChildren so that hidden children are included in the count.
        walkChildrenList(node.getChildren());

      } catch (CJException e) {
        // Wraps the checked CJException so it fits the declared TreeWalkerException and reaches
        // the handler in builtinMain.
        throw new TreeWalkerException(e);
      }
    }
  }

  @Override
  public int builtinMain() {
    try {
      String flagStr = nextStringArg(null);
      if (flagStr == null) {
        stdout.println("No flags specified - select one or more of:");
        List allFlags = NodeAttribute.getAllFlags();
        Iterator iterator = allFlags.iterator();
        while (iterator.hasNext()) {
          NodeAttribute attr = (NodeAttribute) iterator.next();
          // The * entry is left out of the listing.
          if (!attr.getKey().equals("*")) {
            stdout.println(attr.getKey() + "=" + attr);
          }
        }
        return 1;
      }

      DbNodeData dbd = new DbNodeData();

      try {
        // A CoreIntegrityException from parsing means the string was rejected; the command reports
        // it and returns 1 without walking.
        dbd.setFlagsFromXml(flagStr);
      } catch (CoreIntegrityException e) {
        stdout.println("invalid flag string '" + flagStr + "'");
        return 1;
      }

      int flags = dbd.getAllFlagBits();

      MyWalker mfw = new MyWalker(flags);
      mfw.start(getCurrentNode());

      stdout.println("total=" + mfw.count);
    } catch (TreeWalkerException e) {
      stdout.println("Error: " + e.getMessage());
      return 2;
    }
    return 0;
  }
}
