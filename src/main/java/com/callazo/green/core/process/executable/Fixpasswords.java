/*
 * Re-encodes stored passwords between PBE and AES128 in a separately opened data session.
 * builtinMain picks the direction and walks the geographic and network trees, passing every child
 * of each notifications node to fixPassword. It then converts the HS server password node with the
 * same helper, and commits only when that node's value or its post-write attribute changed.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

/**
 * Converts RA passwords and HS server passwords between PBE and AES128 encodings.
 *
 */
public class Fixpasswords extends CoreBuiltinBase
{
  public static final CoreProcInfo info = new CoreProcInfo();
  static {
    info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
    info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
    info.description = "Updates RA passwords and HS Server passwords to new AES Encoding.  Use if database built with autobuilder.";
    info.usage       = "fixpasswords";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

  private class NotificationsWalker extends TreeWalker {
    boolean isModified = false;

    /**
     * Creates a notifications walker that converts report action passwords.
     *
     * @param forward_direction direction of password conversion.  forward=true converts PBE to AES128, forward=false converts AES128 to PBE.
     */
    public NotificationsWalker(boolean forward_direction) {
      // Don't pre-fetch here - We're modifying the ntree as we walk it.
      super(false);
      this.forward_direction = forward_direction;
    }

    boolean forward_direction = true;

    public boolean isModified() {
      return isModified;
    }

    @Override
    protected void process(CoreNode node) throws Exception {
      // convert RA passwords, if any.
      if (node.hasChild(RefName.NOTIFICATIONS)) {
        CoreNode notifications = node.getChild(RefName.NOTIFICATIONS);
        for (CoreNode ra : notifications.getChildren()) {
          boolean result = fixPassword(ra, forward_direction);
          if (result) {
            stdout.println("Fixed Password for Event Action: " + ra);
            markSessionModified();
          }
        }
      }

      // continue only into the selected node types and categories
      short nodetypes[] = new short[]{9, 105};
      // Children matched by type and children matched by the category mask below are merged into
      // one list, so the walk goes no deeper than nodes in either set.
      List<CoreNode> children = node.getChildrenByType(nodetypes);

      int categories = 1093632;
      List<CoreNode> childrenByCategory = node.getChildrenByCategory(categories, true);
      children.addAll(childrenByCategory);
      walkChildrenList(children);
    }
  }

  /**
   * Converts one password node in place and returns true only when a different, non-null value was
   * written. A CJException is printed and reported as false, so one bad entry does not stop the
   * caller's loop.
   */
  private boolean fixPassword(CoreNode node, boolean forward_direction) {
    PolicyUtils.KeyType type = PolicyUtils.KeyType.RA;
    try {
      CoreNode password = null;
      String key = null;
      // Nodes of type 56 keep the secret under parameters, preferring a password child over
      // dbPasswd and using the RA key type; any other node is itself the password and uses the
      // SYSTEM key type.
      if (node.getNodeType() == 56) {
        CoreNode pars = node.getChild("parameters");
        if (pars.hasChild("password"))
          password = pars.getChild("password");
        else if (pars.hasChild("dbPasswd")) {
          password = pars.getChild("dbPasswd");
        }
        key = null;
      } else {
        password = node;
        type = PolicyUtils.KeyType.SYSTEM;
      }
      if (password == null) {
        return false;
      }

      String value = password.getValueString();
      if (value == null || value.isEmpty()) {
        return false;
      }

      // forward maps PBE to AES128 and backward swaps the pair, so forward_direction=false
      // converts an AES128 value back to PBE.
      String result = PolicyUtils.passwordConvert(value,
              (forward_direction ? PolicyUtils.EncryptionType.PBE : PolicyUtils.EncryptionType.AES128),
              (forward_direction ? PolicyUtils.EncryptionType.AES128 : PolicyUtils.EncryptionType.PBE),
              type);
      // A null or identical result means there is nothing to write, so the node stays untouched
      // and the caller treats it as not fixed.
      if (result == null || result.equals(value)) {
        return false;
      }
      // password property so set raw value.
      password.setRawValueString(result);
      return true;
    } catch (CJException e) {
      stderr.println("Failed to update password for: " + node + " Error: " + e.getMessage());
      return false;
    }
  }

  @Override
  public int builtinMain() {
    boolean forward_direction = true;
    // Only developer users may pick the direction: the argument "backward" gives false, while any
    // other value or no argument (empty string) keeps the default forward conversion.
    if (CoreProduct.isDeveloper(getUser())) {
      String direction = nextStringArg("");
      forward_direction = !("backward".equals(direction));
    }
    try {
      // open a new session and start walking...
      CoreDataSession workSession = CoreDataSession.open(currentNode.getSession());
      CoreNode geographicNode = workSession.getExpectedNode("/trees/geographic");
      CoreNode networkNode = workSession.getExpectedNode("/trees/network");
      NotificationsWalker walker = new NotificationsWalker(forward_direction);
      walker.start(geographicNode);
      walker.start(networkNode);
      stdout.println("Finished with reporting actions.");

      CoreNode configHSServerNode = workSession.getExpectedNode("/trees/config/system/hierarchical_servers/password");
      // Reused for the HS server password node; unless that node is of type 56, fixPassword treats
      // it directly as the password with the SYSTEM key type.
      boolean modified = fixPassword(configHSServerNode, forward_direction);

      // When the post-write attribute reads dbpassword it is switched to hspassword, and that
      // counts as a change on its own even when the password value was left alone.
      if ("dbpassword".equals(configHSServerNode.getAttribute(CoreNode.VALUE_POST_WRITE, "dbpassword"))){
        configHSServerNode.setAttribute(CoreNode.VALUE_POST_WRITE, "hspassword");
        modified = true;
      }
      if (modified) {
        workSession.commit();
        stdout.println("Updated HS Server password.");
      }
      workSession.close();
      stdout.println("Finished.");
      return 0;
    } catch (Exception e) {
      stderr.println("Exception: " + e);
      return 2;
    }
  }
}
