/*
 * Reads selected object properties from a field device and copies some of them back into the
 * database. performAction opens its own audited session and walks the tree under the given node
 * with the supplied filter to collect object nodes. It stops with NetworkVisibilityException if
 * any collected node is not network visible. It then reads the criteria's compare and preserve
 * properties for all the objects in one multi-property read. For each object whose compare
 * properties all match the database, it writes the preserve properties into that object's child
 * nodes. The session is committed only when something was written and the instance is not
 * diff-only, and each write is recorded for showResults.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.FilteredCollectionTreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.TreeWalkerFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreserveHistory
{
      private static final CJTrace trace = new CJTrace(PreserveHistory.class);
      /**
       * Set from the device found in performAction, then used in every request container and
       * message.
       */
      private String deviceid;
      /**
       * Maps the integer form of each object id, from BACnet.stringToInt, to its database node. It
       * is filled in getFieldResults and looked up with the result keys when comparing and
       * preserving. Entries are only added, so objects from earlier performAction calls on the
       * same instance stay in it.
       */
      Map<Integer, CoreObjectNode> sourceMap = new LinkedHashMap<Integer, CoreObjectNode>();

      /**
       * Pairs the reference name of an object node's child in the database with the property data
       * requested from the field for it.
       */
      public static class PreserveHistoryProperty
      {
            BACnetMultiplePropertyContainer.PropertyData property;
            String refName;

            public PreserveHistoryProperty(String name, BACnetMultiplePropertyContainer.PropertyData pd)
            {
                  property = pd;
                  refName = name;
            }

            public String getReferenceName()
            {
                  return refName;
            }

            public BACnetMultiplePropertyContainer.PropertyData getPropertyData()
            {
                  return property;
            }

      }


      /**
       * A tree-walk collector that keeps only CoreObjectNode instances, in the order they arrive,
       * and ignores other nodes.
       */
      private class ListCollectorImpl implements CoreNodeCollector
      {
            List<CoreObjectNode> mycollection = new ArrayList<CoreObjectNode>();

            public void addNode(CoreNode node) throws CoreNotFoundException
            {
                  if (node instanceof CoreObjectNode)
                        mycollection.add((CoreObjectNode) node);
            }

            public List<CoreObjectNode> getObjectNodeList()
            {
                  return mycollection;
            }
      }

      /**
       * mySession is opened and closed within each performAction call. The collector and walker
       * are replaced on each getFilteredNodes call.
       */
      CoreDataSession mySession = null;
      ListCollectorImpl myCollector;
      FilteredCollectionTreeWalker myWalker;
      TreeWalkerFilter myFilter;
      PreserveHistoryCriteria myCriteria;
      /**
       * Holds one line per preserved value written, and showResults returns it as is. It grows
       * across calls.
       */
      List<String> actionsTaken = new ArrayList<String>();

      /**
       * True unless the instance was built as diff-only. In diff-only mode values are still
       * written into the session and recorded in actionsTaken, but the session is closed without
       * commit.
       */
      boolean commit = false;

      public PreserveHistory(TreeWalkerFilter filter, PreserveHistoryCriteria criteria)
      {
            // This constructor commits changes.
            this(false, filter, criteria);
      }

      public PreserveHistory(boolean diffOnly, TreeWalkerFilter filter, PreserveHistoryCriteria criteria)
      {
            commit = !diffOnly;
            myFilter = filter;
            myCriteria = criteria;
      }


      public void performAction(CoreNode sourceNode) throws CoreDatabaseException, NetworkVisibilityException
      {

            try
            {
                  // A separate session is opened from the caller's session, with auditing on and
                  // an audit log attached, so the writes below are audited.
                  mySession = CoreDataSession.open(sourceNode.getSession());
                  mySession.setAuditEnabled(true);

                  AuditLog auditLog = AuditLog.beginTransaction(mySession.getOperator(), sourceNode, "Preparing to upload preserved parameters from the field", "");
                  mySession.setAuditLog(auditLog);

                  // The rest of the work uses the node from mySession rather than the caller's
                  // node, so the changes belong to this session.
                  CoreNode mySourceNode = mySession.getCorrespondingCoreNode(sourceNode);

                  CoreHWDevice device = (CoreHWDevice)mySourceNode.findMyDevice();
                  deviceid = device.getDeviceId(false);

                  List<CoreObjectNode> filteredlist = getFilteredNodes(mySourceNode);

                  // An empty list, including one caused by a failed walk, ends the call with no
                  // field read; the finally block still closes the session.
                  if (filteredlist.size() == 0)
                  {
                        if(trace.general)
                        {
                              trace.info("There are no nodes that match the preserve history filter criteria.");
                        }
                        return;
                  }

                  //Throws exception if any of the objects are not network visible.
                  verifyNetworkVisibleStatus(filteredlist);

                  // Failures while reading or applying field values are only logged, so
                  // performAction returns normally and nothing is committed. The visibility check
                  // above runs before this block, so its exception is not caught here and leaves
                  // performAction after the session closes.
                  try
                  {
                        Map results = getFieldResults(filteredlist);
                        boolean sessionchanged = processResults(results);
                        // A commit happens only when at least one preserve property was written
                        // and the instance is not diff-only.
                        if (sessionchanged && commit)
                        {
                              mySession.commit();
                        }
                  }
                  catch (CJException ex)
                  {
                        if(trace.on)
                        {
                              trace.error("Field Results could not be obtained while performing the preserve process. Nothing was preserved. Continuing with download. ",ex);
                        }
                  }
            }
            finally
            {
                  mySession.close();
            }
      }


      public List<String> showResults()
      {
            return actionsTaken;
      }

      /**
       * A TreeWalkerException is logged with its cause and turned into an empty list. That empty
       * list makes performAction stop before any field read.
       */
      private List<CoreObjectNode> getFilteredNodes(CoreNode node)
      {
            try
            {
                  myCollector = new ListCollectorImpl();
                  myWalker = new FilteredCollectionTreeWalker(true, false, myFilter, myCollector);
                  myWalker.start(node);
                  return myCollector.getObjectNodeList();
            }

            catch (TreeWalkerException ex)
            {
                  Throwable t = ex.getCause();
                  if(trace.on)
                  {
                        trace.error("Could not locate filtered nodes in database due to error: ",t);
                  }
                  return new ArrayList<CoreObjectNode>();
            }
      }

      /**
       * Checks every node before throwing, so the exception's parameter string lists all nodes
       * that are not network visible, each as its toString followed by CRLF.
       */
      private void verifyNetworkVisibleStatus(List<CoreObjectNode> filterlist) throws NetworkVisibilityException
      {

            List<CoreObjectNode> failures = new ArrayList<CoreObjectNode>();
            for (CoreObjectNode objnode : filterlist)
                  if (!objnode.isNetworkVisible())
                        failures.add(objnode);

            if (!failures.isEmpty())
            {
                  StringBuffer buf = new StringBuffer();
                  int i = 0;
                  for (CoreObjectNode fnode : failures)
                        buf.append(fnode.toString() + "\r\n");
                  throw new NetworkVisibilityException("Some objects are not network visible - cannot preserve history. ", buf.toString());
            }



      }

      /**
       * A cached property list shared by every container built in getFieldResults.
       */
      private List<BACnetMultiplePropertyContainer.PropertyData> prlist = null;

      /**
       * Built on the first call, with compare properties first and then preserve properties. For
       * example, two compare properties and one preserve property give three entries. Later calls
       * return the same list, whatever criteria is passed.
       */
      public List<BACnetMultiplePropertyContainer.PropertyData> getRPMDataList(PreserveHistoryCriteria criteria)
      {

            if (prlist != null)
            {
                  return prlist;
            }

            prlist = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();

            for (PreserveHistoryProperty php : criteria.getCompareProperties())
                  prlist.add(php.getPropertyData());
            for (PreserveHistoryProperty php : criteria.getPreserveProperties())
                  prlist.add(php.getPropertyData());

            return prlist;
      }

      /**
       * Builds one container per object, each asking for the full cached property list, and sends
       * them all in a single readPropertyMulti call. The call goes over the connection for the
       * first node, so the list must not be empty; performAction returns before this point when it
       * is.
       */
      private Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> getFieldResults(List<CoreObjectNode> actionNodes) throws CJException
      {
            List<BACnetMultiplePropertyContainer> rpmdata;
            rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();

            for (CoreObjectNode objnode : actionNodes)
            {
                  String objectid = objnode.getObjectId();
                  BACnetMultiplePropertyContainer bmpc = new BACnetMultiplePropertyContainer(deviceid, objectid, getRPMDataList(myCriteria));
                  rpmdata.add(bmpc);

                  //sourceMap ties the object identifier to its object node.
                  sourceMap.put(BACnet.stringToInt(objectid), objnode);
            }

            Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> results;
            Connection conn = ConnectionManager.connectTo(actionNodes.get(0)).getConnection();
            results = RPMUtility.readPropertyMulti(conn, rpmdata, false, false);

            return results;
      }

      /**
       * Preserve properties are written only for objects whose compare properties all match. For
       * example, if object A matches and object B does not, only A's values are written and true
       * is returned. A CoreNotFoundException stops the loop, and the writes already made stay in
       * the session while the flag so far is returned.
       */
      private boolean processResults(Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> results)
      {
            boolean session_changed = false;

            try
            {
                  for (Integer objectresults : results.keySet())
                  {
                        Map<BACnetMultiplePropertyContainer.PropertyData, Object> propresults = results.get(objectresults);
                        if (compareAgainstField(objectresults, propresults, myCriteria))
                              if (preservePropertiesFromField(objectresults, propresults, myCriteria))
                                    session_changed = true;
                  }
            }
            catch (CoreNotFoundException ex)
            {
                  if(trace.on)
                        trace.error("Node could not be found during our save process. ",ex);
            }
            return session_changed;
      }


      /*Returns true if all compare properties were found in the field and match the database.
       * Returns false if a compare property is missing in the field or does not match the value found in the database.
       */
      public boolean compareAgainstField(Integer objectresults, Map<BACnetMultiplePropertyContainer.PropertyData, Object> propresults, PreserveHistoryCriteria criteria) throws CoreNotFoundException
      {

            //If the entire object actually exists - ensure that the compare properties also exist and match.
            for (PreserveHistoryProperty php : criteria.getCompareProperties())
            {
                  // A missing result or any non-String value counts as the object not existing in
                  // the device. The first property that fails returns false without checking the
                  // rest, and an empty compare list returns true.
                  Object field_value = propresults.get(php.getPropertyData());

                  if (field_value instanceof String)
                  {
                        String resultstring = (String) field_value;

                        // The database value is the value string of the object node's child named
                        // by the property's reference name, compared with equals. For example,
                        // field "AHU-1" against database "AHU-2" gives false.
                        String dbstring = sourceMap.get(objectresults).getChild(php.getReferenceName()).getValueString();
                        if (!resultstring.equals(dbstring))
                        {

                              String actionTaken = "Compare property does not match what is the database.  For " + deviceid + " Object: " + BACnet.intToDisplayString(objectresults) + " Name: " + resultstring+" Database: "+dbstring;
                              if(trace.on)
                              {
                                    trace.info(actionTaken);
                              }
                              return false;
                        }
                  }
                  else
                  {
                        String actionTaken = "Object does not exist in the device.  For " + deviceid + " Object: " + BACnet.intToDisplayString(objectresults);
                        if(trace.on)
                        {
                              trace.info(actionTaken);
                        }
                        return false;
                  }

            }
            return true;
      }

      /**
       * Writes each preserve property that has a String field value into the matching child node,
       * clears that node's TOOLS_LOCKED attribute and adds an old and new value line to
       * actionsTaken. A value equal to the old one is still written and counted. Missing or
       * non-String values are only logged. Returns true if at least one property was written.
       */
      public boolean preservePropertiesFromField(Integer objectresults, Map<BACnetMultiplePropertyContainer.PropertyData, Object> propresults, PreserveHistoryCriteria criteria) throws CoreNotFoundException
      {

            boolean session_changed = false;

            //If the entire object actually exists - ensure that the preserve on download properties also exist and copy those values back to the database.
            for (PreserveHistoryProperty php : criteria.getPreserveProperties())
            {
                  Object field_value = propresults.get(php.getPropertyData());

                  if (field_value instanceof String)
                  {
                        CoreNode dbnode = sourceMap.get(objectresults).getChild(php.getReferenceName());
                        String oldValue = dbnode.getValueString();
                        dbnode.setValueString((String) field_value, 10);
                        dbnode.clearAttribute(CoreNode.TOOLS_LOCKED);

                        String actionTaken = BACnet.intToDisplayString(objectresults) + " Old Value: " + oldValue + " New Value: "+(String)field_value;
                        actionsTaken.add(actionTaken);
                        session_changed = true;

                  } else
                  {
                        String actionTaken = "Preserve property (" + php.getPropertyData().propid + ") does not exist in device, object: " + deviceid + ", " + BACnet.intToDisplayString(objectresults);
                        if(trace.on)
                        {
                              trace.info(actionTaken);
                        }
                  }
            }
            return session_changed;
      }


}
