/*
 * Ensures /trees/config/system has a trendoptions child, creating it with one boolean
 * connectTrendGraphLines child set to false when it is absent. An existing trendoptions node is
 * left as it is, including its children, and nothing is committed in that case.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * Adds the trendoptions node with its default settings if it is missing.
 */
public class Fixtrendoptions extends CoreBuiltinBase
{
  public static final CoreProcInfo info = new CoreProcInfo();
  static {
    info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
    info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
    info.userPriv = 212;
    info.description = "Adds missing trend options.";
    info.usage = "fixtrendoptions";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

  @Override
  public int builtinMain() {
    try {
      // Works in the current node's own session rather than a separate one, so the commit below
      // commits that session.
      CoreNode systemNode = currentNode.getSession().getRoot().evalToNode("/trees/config/system");
      if (systemNode.hasChild("trendoptions")) {
        stdout.println("Trendsoptions already present.");
      }
      else {
        CoreNode trendOptionsNode = systemNode.createChild((short) 503, "trendoptions");
        CoreNode connectTrendGraphLinesNode = trendOptionsNode.createChild((short) 401, "connectTrendGraphLines");
        connectTrendGraphLinesNode.asBoolean().setValue(false);
        currentNode.getSession().commit();
        stdout.println("Finished.");
      }
      // Both outcomes return 0; only an exception returns 2.
      return 0;
    } catch (Exception e) {
      stderr.println("Exception: " + e);
      return 2;
    }
  }
}
