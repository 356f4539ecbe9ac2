/*
 * Receives a SOAP document from a parent hierarchical server and mirrors its schedules onto local
 * locations. processRequest converts the W3C document to JDOM, checks the caller's password
 * against the stored one, and hands the SCHEDULE element to processScheduleRequest inside one data
 * session. A location path under /trees/groups/schedulegroups is mapped to a local HS group, which
 * is created or repaired as needed, and any other path is resolved directly. Each location's
 * schedules are replaced only when the incoming CJ-CLIP differs. HS groups not named in the
 * request are then deleted, the session is committed, and changed locations are queued for
 * schedule download.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.hierserv.HSScheduleUtility;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.proxy.DisplayNames;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.MessageContext;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;

/*
 * This is the Hierarchical server schedule download web service implementation class
 */
public class HSSchedule
    {
        private static final CJTrace trace = new CJTrace(HSSchedule.class);

        public HSSchedule(){
        }

        /**
         * Returns null on success. processScheduleRequest has already committed its own work
         * before the commit here, and the finally block closes the session whether authentication,
         * processing or commit fails. A CJException is wrapped as a RemoteException that keeps it
         * as the cause.
         */
        public Document processRequest(Document doc) throws RemoteException
        {
            org.jdom.Document jdomDoc = HSScheduleUtility.convertW3CToJDOM(doc);
            // The whole request is serialized, pretty-printed with a three-space indent, only when
            // tracing is on.
            if (trace.on)
            {
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setIndent("   "));
                trace.info("Received JDOM document: " + outputter.outputString(jdomDoc));
            }

            // getChild returns only the first SCHEDULE child of the root, so any further SCHEDULE
            // elements are not processed.
            Element schedElem = jdomDoc.getRootElement().getChild("SCHEDULE");
            CoreDataSession tmpSession = null;

            try
            {
                tmpSession = CoreDataSession.open(1);
                MessageContext ctx = MessageContext.getCurrentContext();
                // The password comes from the Axis message context of the current call and must
                // equal the one stored for the hierarchical server; a mismatch aborts before
                // processScheduleRequest runs.
                String passwd = ctx.getPassword();
                String authorizedPassword = HSUtil.getPassword(tmpSession);
                if (!passwd.equals(authorizedPassword))
                {
                    throw new RemoteException("Invalid authentication credentials. Remote access not allowed.");
                }

                processScheduleRequest(schedElem, tmpSession);
                tmpSession.commit();
            } catch(CJException e) {
                throw new RemoteException(e.getMessage(), e);
            }finally
            {
                if (tmpSession != null){tmpSession.close();}
            }
            return null;
        }

        public void processScheduleRequest(Element schedElem, CoreDataSession tmpSession)
                throws RemoteException, CJException
        {
            // The system-location attribute must be present. Its path is resolved only to check
            // that the location exists, and the resulting node is not used further.
            String hsLocation = schedElem.getAttribute("system-location").getValue();
            // fails if the system location does not exist
            tmpSession.getRoot().evalToNode(hsLocation);

            // Every child element of SCHEDULE is treated as one location entry that has a location
            // attribute and a CJ-CLIP child.
            List schedLocations = schedElem.getChildren();
            // Collects the HS group nodes named by this request; every HS group not in it is
            // deleted afterwards.
            Collection usedHSGroups = new HashSet();
            List<CoreNode> markForDownload = new ArrayList<CoreNode>();

            ScheduleGroupBase groupsBase = new com.callazo.green.core.sched.ScheduleGroupBase(tmpSession);
            Iterator it = schedLocations.iterator();
            while(it.hasNext())
            {
                Element schedLocationElem = (Element)it.next();
                String schedLocationPath = schedLocationElem.getAttribute("location").getValue();

                CoreNode schedLocationNode;
                // Schedule-group paths are not looked up directly. The last path segment names a
                // local HS group, so "/trees/groups/schedulegroups/north" maps to "~hs_north".
                if (schedLocationPath.startsWith("/trees/groups/schedulegroups")){
                    DisplayNames displayNames = DisplayNames.fromXmlElement(schedLocationElem);
                    schedLocationNode = getOrCreateHSGroup(groupsBase, schedLocationPath, displayNames);
                    usedHSGroups.add(schedLocationNode);
                }
                else{
                    // Any other path must already exist locally, or resolving it aborts the whole
                    // request.
                    schedLocationNode = tmpSession.getRoot().evalToNode(schedLocationPath);
                }

                Element schedulesRootElem = schedLocationElem.getChild("CJ-CLIP");
                // The CJ-CLIP element is detached first because a JDOM element can have only one
                // parent and must be free before it becomes the root of the new document.
                schedulesRootElem.detach();
                org.jdom.Document newSchedDoc =  new org.jdom.Document();
                newSchedDoc.setRootElement(schedulesRootElem);
                // Only locations whose schedules were actually replaced or added are queued for
                // download.
                boolean changed = modifySchedulesIfNecessary(newSchedDoc, schedLocationNode);
                if (changed) markForDownload.add(schedLocationNode);
            }

            deleteUnusedHSGroups(groupsBase, usedHSGroups);

            // The commit comes before downloads are queued, so the schedule changes stay saved
            // even if queuing fails; such a failure is only logged.
            tmpSession.commit();

            downloadAffectedSchedules(markForDownload, tmpSession.getUserSession());
        }

        /**
         * This method is public and non-final, so a subclass can supply a different Downloader.
         */
        public Downloader createDownloader(UserSession userSession){
            return new Downloader(userSession);
        }

        /**
         * Queues a recursive pending schedules download with AFFECTED_SCHEDULES for each changed
         * location. The first IllegalNetworkTaskException ends the loop, so later locations are
         * not queued. The error is logged and reported with code 4911, not rethrown, and the
         * downloader is closed in every case.
         */
        private void downloadAffectedSchedules(List<CoreNode> locationsWithScheduleChanges, UserSession us)
        {
            Downloader downloader = createDownloader(us);
            try{
                for(CoreNode node : locationsWithScheduleChanges)
                {
                    downloader.getAddPendingAction(TaskSet.SCHEDULES)
                            .performActionRecursively(node, Downloader.AFFECTED_SCHEDULES);
                }
             } catch (IllegalNetworkTaskException e) {
                 CJProduct.logFault("Downloading schedules from parent server failed", e);
                 ErrorManager.logError(4911, e.getMessage());
             }finally{
                downloader.close();
            }
        }

        /**
         * Deletes every HS group from groupsBase that is absent from usedHSGroups. HashSet decides
         * membership, so CoreNode's equals and hashCode govern the match. A request with no
         * schedule-group locations leaves the set empty, so every HS group is deleted. A failed
         * delete is logged and the loop goes on.
         */
        private static void deleteUnusedHSGroups(ScheduleGroupBase groupsBase, Collection usedHSGroups)
        {
            List allHSGroups = groupsBase.getHierchServerGroups();
            Iterator it = allHSGroups.iterator();
            while(it.hasNext()){
                CoreNode hsGroup = (CoreNode)it.next();
                if (!usedHSGroups.contains(hsGroup)){
                    try{hsGroup.delete();}
                    catch(CoreDatabaseException e){
                        CJProduct.logFault("Cannot delete HSGROUP node: "+hsGroup.getFullPath(), e);
                    }
                }
            }
        }

        /**
         * The reference name comes from the last path segment. A path without "/" uses the whole
         * string, because lastIndexOf returns -1 and substring(0) follows. An existing group is
         * checked and repaired; otherwise a new one is built.
         */
        private static CoreNode getOrCreateHSGroup(ScheduleGroupBase groupsBase, String schedLocationPath, DisplayNames displayNames)
                throws CJException
        {
            String grpRefName = schedLocationPath.substring(schedLocationPath.lastIndexOf("/")+1);
            String hsGrpRefName = "~hs_"+grpRefName;
            CoreNode scheduleGroupsBase = groupsBase.getBase();

            boolean hsGroupExists = scheduleGroupsBase.hasChild(hsGrpRefName);
            if (hsGroupExists){
                return verifyExistingHSGroup(groupsBase, hsGrpRefName, displayNames);
            }

            return createHSGroup(groupsBase, scheduleGroupsBase, hsGrpRefName, displayNames);
        }

        /**
         * Refreshes the HS group's display names and enforces that it has exactly one member,
         * whose target is of node type 31.
         */
        private static CoreNode verifyExistingHSGroup(ScheduleGroupBase groupsBase, String hsGrpRefName, DisplayNames displayNames)
                throws CJException
        {
            CoreNode hsGroup = groupsBase.getGroup(hsGrpRefName);

            setHSGroupDisplayNames(hsGroup, displayNames);

            CoreNode hsGrpMembersParent = hsGroup.getExpectedChild(RefName.SCHED_GROUP_MEMBERS);

            List hsGrpMembers = hsGrpMembersParent.getChildren();
            if (hsGrpMembers.isEmpty()) // no member yet: create a schedule group and make it the member
            {
                CoreNode group = createGroup(groupsBase, displayNames);
                setGroupMemberships(groupsBase, hsGroup, group);
            }
            else if (hsGrpMembers.size() != 1)
            {
                // More than one member raises CoreIntegrityException and aborts the request; no
                // member is picked.
                throw new CoreIntegrityException("HSGROUP \"" + hsGroup.getFullPath() + "\" node has more than 1 member");
            } else
            {
                CoreNode member = (CoreNode) hsGrpMembers.get(0);

                try
                {
                    // A CoreNotFoundException anywhere in this block, such as a member without a
                    // target, is handled below by replacing the member.
                    CoreNode target = member.getCoreNodeAttribute(CoreNode.TARGET);
                    // Any node type other than 31 raises CoreIntegrityException, which the catch
                    // below does not handle.
                    if (target.getNodeType() != 31)
                    {
                        throw new CoreIntegrityException("Found unexpected NodeType (" + NodeType.toString(target.getNodeType()) + ") as member of HSGROUP.");
                    }

                    displayNames.paste(null, target); // update the member's display names
                } catch (CoreNotFoundException e)
                {
                    /// There's a member but no target. Try to correct by deleting the member and adding a new one.
                    member.delete();
                    // The stale member was deleted before this new schedule group is created and
                    // linked, which keeps the single-member rule.
                    CoreNode group = createGroup(groupsBase, displayNames);
                    setGroupMemberships(groupsBase, hsGroup, group);
                }
            }
            // Returns the HS group itself, not its member group; the caller records this node as
            // used.
            return hsGroup;
        }

        /**
         * Adds a new group under the base by passing "schedulegroup" and copies the incoming
         * display names onto it. Each call creates a new node.
         */
        private static CoreNode createGroup(ScheduleGroupBase groupsBase, DisplayNames displayNames) throws CJException
        {
            CoreNode group = groupsBase.addGroup(groupsBase.getBase(), "schedulegroup");
            displayNames.paste(null, group);
            return group;
        }

        /**
         * Builds the chain HS group -> schedule group -> local system location: the new group
         * becomes the HS group's member, and the session's system location becomes the group's
         * member.
         */
        private static void setGroupMemberships(ScheduleGroupBase groupsBase, CoreNode hsGroup, CoreNode group)
                throws CJException
        {
            groupsBase.addMember(hsGroup, group);
            groupsBase.addMember(group, hsGroup.getSession().getSystemLocation());
        }

        /**
         * Creates the HS group under the schedule groups base with the given reference name, names
         * it, and then gives it a fresh member group, so a newly created HS group starts with
         * exactly one member.
         */
        private static CoreNode createHSGroup(ScheduleGroupBase groupsBase, CoreNode scheduleGroupsBase, String hsGrpRefName, DisplayNames displayNames)
                throws CJException
        {
            CoreNode hsGroup = groupsBase.addHierchServerGroup(scheduleGroupsBase, hsGrpRefName);
            setHSGroupDisplayNames(hsGroup, displayNames);
            
            CoreNode group = createGroup(groupsBase, displayNames);
            setGroupMemberships(groupsBase, hsGroup, group);
            return hsGroup;
        }

        private static void setHSGroupDisplayNames(CoreNode hsGroup, DisplayNames displayNames)
                throws CJException
        {
            // The suffix loop below reads the display-name values as they stand after this paste.
            displayNames.paste(null, hsGroup);
            // append the parent server's display name to each localized display name of the HS group
            CoreNode parentServerEntry = HSUtil.getParentServerEntry(hsGroup.getSession());
            List allAttrs = hsGroup.getAttributes();
            Iterator it = allAttrs.iterator();
            while (it.hasNext())
            {
                NodeAttribute na = (NodeAttribute) it.next();
                // Only extended instances of DISPLAY_NAME are changed; the base attribute itself
                // is left as pasted.
                if (na.isExtendedInstance() && na.getBaseAttribute() == CoreNode.DISPLAY_NAME)
                {
                    // For a group value "Lobby" and a parent server entry whose same attribute is
                    // "HQ", the group's value becomes "Lobby@HQ".
                    String newDisplayName = hsGroup.getAttribute(na) + "@" + parentServerEntry.getAttribute(na);
                    hsGroup.setAttribute(na, newDisplayName);
                }
            }
        }

        // just returns true if either previous schedules were changed or previous schedules were absent and new schedules added.
        private static boolean modifySchedulesIfNecessary(org.jdom.Document newSchedDoc, CoreNode schedLocationNode)
                throws CJException
        {
            boolean schedulesModified = false;
            // Existing schedules are compared only when the node reports having them and the
            // lookup returns a list; otherwise any new schedules are simply pasted.
            if (schedLocationNode.hasSchedule())
            {
                List schedules = ScheduleUtility.getSchedulesForNode(schedLocationNode, null);
                if (schedules != null)
                {
                    org.jdom.Document existingSchedDoc = HSScheduleUtility.copySchedulesToJDOMDoc(schedules);
                    if (trace.on)
                    {
                        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setIndent("   "));
                        trace.info("Location: " + schedLocationNode.getFullPath());
                        trace.info("Existing schedules: " + outputter.outputString(existingSchedDoc));
                        trace.info("New schedules: " + outputter.outputString(newSchedDoc));
                    }
                    // Equal trees mean there is nothing to do, so the method returns false without
                    // touching the node, even when the incoming CJ-CLIP is empty.
                    if (areJDOMElementsEqual(existingSchedDoc.getRootElement(), newSchedDoc.getRootElement())) return false;

                    // Old schedules are removed and HAS_SCHEDULE is cleared before pasting, so a
                    // differing but empty CJ-CLIP leaves the location with no schedules and still
                    // returns true.
                    schedLocationNode.getExpectedChild(RefName.SCHEDULES).delete();
                    schedLocationNode.setFlag(CoreNode.HAS_SCHEDULE, false);
                    schedulesModified = true;
                }
            }

            // Pastes only when the new CJ-CLIP has child elements. For example, no existing
            // schedules plus an empty CJ-CLIP returns false.
            if (!newSchedDoc.getRootElement().getChildren().isEmpty())
            {
                HSScheduleUtility.pasteSchedulesFromJDOMDoc(newSchedDoc, schedLocationNode);
                schedulesModified = true;
            }

            return schedulesModified;
        }

        /**
         * Compares two trees recursively by attributes (except reference-name), by direct text and
         * by child elements in order; element names themselves are not compared.
         */
        private static boolean areJDOMElementsEqual(Element elem1, Element elem2)
        {
            List attrs1 = elem1.getAttributes();
            List attrs2 = elem2.getAttributes();

            // The count includes reference-name, so an element that has it and one that lacks it
            // are unequal, even though its value is ignored below.
            if (attrs1.size() != attrs2.size()) return false;

            Iterator attrsIt1 = attrs1.iterator();
            while (attrsIt1.hasNext())
            {
                Attribute attr1 = (Attribute) attrsIt1.next();
                if (!attr1.getName().equals("reference-name"))  // ignore differences in @reference-name
                {
                    // For example, <s reference-name="a" day="1"/> and <s reference-name="b"
                    // day="1"/> compare as equal, but day="1" against day="2" does not.
                    Attribute attr2 = elem2.getAttribute(attr1.getName());
                    if (attr2 == null || !attr1.getValue().equals(attr2.getValue())) return false;
                }
            }

            // getText returns the element's own text untrimmed, so any whitespace difference makes
            // the elements unequal.
            if (!elem1.getText().equals(elem2.getText())) return false;

            List children1 = elem1.getChildren();
            List children2 = elem2.getChildren();
            if (children1.size() != children2.size()) return false;

            // Children are paired by position, so the same children in a different order are
            // unequal. Equal sizes were checked above, so the second iterator cannot run out.
            Iterator childrenIter1 = elem1.getChildren().iterator();
            Iterator childrenIter2 = elem2.getChildren().iterator();
            while (childrenIter1.hasNext())
            {
                Element child1 = (Element) childrenIter1.next();
                Element child2 = (Element) childrenIter2.next();
                if (!areJDOMElementsEqual(child1, child2)) return false;
            }

            return true;
        }
    }
