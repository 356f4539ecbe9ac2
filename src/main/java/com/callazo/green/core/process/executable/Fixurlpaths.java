package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

/**
 * Corrects any URL nodes that contain an invalid global reference
 *
 */
public class Fixurlpaths extends CoreBuiltinBase
{
  public static final CoreProcInfo info = new CoreProcInfo();
  static {
    info.userType    = CoreProcInfo.USERTYPE_NORMAL;
    info.helpType    = CoreProcInfo.HELPTYPE_COMMON;
    info.userPriv    = 251;
    info.description = "Corrects URL nodes with improper paths containing global reference names\n" +
                       "Example: 'exp:/trees/geographic/#area/#eq1/point'  should be just be 'exp:#eq1/point'";
    info.usage       = "fixurlparths";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

  protected void process(CoreEquipmentNode node) {
    try {
      // Each equipment node gets its own session, so an error rolls back only that equipment and
      // the loop in builtinMain continues.
      try (CoreDataSession session = CoreDataSession.open(node.getSession().getUserSession(), 1)) {
        // we work within our own session so that we can recover from errors
        CoreEquipmentNode startingNode = (CoreEquipmentNode)session.getCorrespondingCoreNode(node);
        // Don't set parstamps when we modify this equip node
        startingNode.dontSetParstamp();
        AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(), startingNode, "Fixurlpaths command");
        session.setAuditLog(auditLog);
        new TreeWalker() {
          protected void process(CoreNode node) throws Exception
          {
            // Type 7 nodes are treated as URL leaves and their children are not walked; every
            // other node is searched further.
            if (node.getNodeType() == 7)
              testAndFixUrl(node);
            else
              walkChildrenList(node.getChildren());
          }
        }.start(startingNode);

        // Commit only when a URL was actually rewritten, so untouched equipment produces no audit
        // transaction.
        if (session.hasModifiedNode())
          session.commit();
      }
    } catch (Exception ex) {
      stderr.println(ex.toString());
    }
  }

  private void testAndFixUrl(CoreNode node) {
    // A null value string would throw here and be caught by process, skipping the rest of that
    // equipment.
    String url = node.getValueString();
    if (url.startsWith("exp:")) {
      // we can assume that any URLs starting with "exp:" are being incorrectly stored
      // a named reference at the end indicates a location specific to this site
      // so keep "exp:" followed by the part of the string starting at the last "#"
      int globalRefIndex = url.lastIndexOf('#');
      int prefixLength = "exp:".length();
      // check to avoid strings without full path prior to # symbol
      // For example, exp:#eq1/point, should be unchanged
      if (globalRefIndex > prefixLength) {
        String newUrl = "exp:" + url.substring(globalRefIndex);
        stdout.println(node.toString() + ": '" + url + "' corrected to '" + newUrl + "'");
        updateUrlValue(node, newUrl);
      }
    }
  }

  private void updateUrlValue(CoreNode node, String newUrl)
  {
    // avoid setting the parstamp on the equipment node
    boolean parNeedsWriting = node.getParNeedsWriting();
    node.setValueString(newUrl);
    node.setParNeedsWriting(parNeedsWriting);
  }

  public int builtinMain()
  {
    short[] types = new short[]{207};
    // Type 207 nodes are cast to CoreEquipmentNode; process relies on every selected node being of
    // that class.
    List<CoreNode> allEquipment = currentNode.getSession().selectNodesByType(types);
    for (CoreNode eq : allEquipment)
      process((CoreEquipmentNode)eq);

    stdout.println("Done finding and fixing URL values.");
    return 0;
  }
}
