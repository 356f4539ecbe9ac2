/*
 * Builds a JDOM report of the schedule instances of one category that apply to a location,
 * gathered from three places: its geographic ancestors up to the nearest ignore marker, the
 * location's own subtree, and every group that holds schedules of the category. The nested walker
 * writes one "scheduleinstance" element per qualifying node under a fresh "reportdata" root. It
 * also records groups in groupHash as it finds them. getScheduleData opens its own session and
 * feeds the ancestors to processSingleNode one at a time. It then walks the location's subtree,
 * then walks the recorded groups repeatedly until a pass finds no new group, and always closes the
 * session.
 */
package com.callazo.green.web.reports.datasource;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jdom.Document;
import org.jdom.Element;

public class ScheduleDataSource {
    private static final CJTrace trace = new CJTrace(ScheduleDataSource.class);


    /**
     * Tree walker whose process override turns each visited node into report XML. Its groupHash
     * map is shared with getScheduleData, which drives the walk over groups.
     */
    private static class SchedTreeInstanceWalker extends TreeWalker
    {
        private List targetNodes = new ArrayList();
        public List getList()
        {
            return targetNodes;
        }
        private Document doc;
        private Element rootElement;
        private String searchCategory;
        private ScheduleCategory schedCategory;
        private CoreNode startLocation;
        private ScheduleResolutionManager scheduleManager;
        private ScheduleGroupBase groupsBase;


        /**
         * Keyed by group reference name. The value is false until getScheduleData has walked that
         * group successfully, and true after that.
         */
        private HashMap<String, Boolean> groupHash = new HashMap<String, Boolean>();

        /**
         * If the category cannot be resolved, the error is traced and construction carries on with
         * schedCategory left null.
         */
        SchedTreeInstanceWalker( Document doc, CoreDataSession sess, String category, CoreNode startLocation) {
            this.startLocation = startLocation;
    		this.doc = doc;
            this.searchCategory = category;
            try
            {
                this.schedCategory = new ScheduleCategory(sess, category);
            }catch( CJException e)
            {
                trace.error("Unknown schedule category:" + category);
            }
            // Setting the root replaces whatever root the document already had, so every walker
            // built on a document starts it afresh.
            rootElement = new Element("reportdata");
            this.doc.setRootElement(rootElement);
            scheduleManager = new ScheduleResolutionManager(sess, null, schedCategory);
            groupsBase = new ScheduleGroupBase(sess);

        }


        /**
         * Emits an element only for a node that has a schedule, has groups, or is the start
         * location. That element reaches the root only if something of interest was found: the
         * start marker, a true ignore marker, a group holding category schedules, or a schedule
         * whose definition matches searchCategory.
         */
        protected void processSingleNode(CoreNode node) throws Exception {
            List groups = scheduleManager.getGroupsForMember(node);
            List schedList = new ArrayList();

            boolean scheduleOfInterest = false;
            boolean ignoreAbove = false;
            // The start location is recognised by comparing dbids, not object identity.
            boolean atStart = (startLocation.getDbid() == node.getDbid());
            if( node.hasSchedule() || (!groups.isEmpty()) || (atStart) )
            {
                Element locationElement = new Element("scheduleinstance");
                if( atStart )
                {
                    locationElement.addContent(new Element("currentLocation"));
                    scheduleOfInterest = true;
                }
				// Nodes for which isInTree(1) holds get type "geo" and a multi-segment path. All
				// other nodes get type "group" and a single segment taken from the group display.
				if( node.isInTree(1))
                {
                    locationElement.setAttribute("type","geo");
                    Element displayPath = new Element("displayPath");
                    // Each ancestry entry becomes one segment, indexed from 0 in list order.
                    List ancestorList = node.getAncestryToNode(node.getSession().getExpectedNode("/trees/geographic"));
                    Iterator it = ancestorList.iterator();
                    int i=0;
                    while( it.hasNext())
                    {
                        Element segmentElement = new Element("segment");
                        segmentElement.setAttribute("index", String.valueOf(i++));
                        segmentElement.addContent(((CoreNode)it.next()).getDisplayName());
                        displayPath.addContent(segmentElement);
                    }
                    locationElement.addContent(displayPath);
                }else
                {
                    locationElement.setAttribute("type","group");
                    Element displayPath = new Element("displayPath");
                    Element segmentElement = new Element("segment");
                    segmentElement.setText(groupsBase.getGroupDisplay(node));
                    segmentElement.setAttribute("index","0");
                    displayPath.addContent(segmentElement);
                    locationElement.addContent(displayPath);
                }

            	// Only the first child that is not a schedule node is examined. If its value
            	// string is exactly "true", the location is marked ignoreAbove and counts as of
            	// interest.
            	if (node.hasSchedule()) {
                    CoreNode tildeSched = node.getChild(RefName.SCHEDULES);
                    schedList = tildeSched.getChildren();
                    Iterator myIter = schedList.iterator();

                    // the first child that is not a schedule is the ignore marker; it is checked and removed
                	while (myIter.hasNext()) {
                        CoreNode testNode = (CoreNode) myIter.next();
                        if (testNode instanceof CoreScheduleNode) continue;
                		if (testNode.getValueString().equals("true"))
                		{
                            locationElement.addContent(new Element("ignoreAbove"));
                            scheduleOfInterest = true;
                            ignoreAbove = true;
                            
                		}
                        // Removing the marker from schedList keeps the schedule loop below from
                        // handling it as a schedule.
                        myIter.remove();
                        break;
                	}
            	}
                // groupList is attached before any group is checked, so it can stay empty when no
                // group holds schedules of the category.
                if( groups.size() > 0)
                {
                    Element groupList = new Element("groupList");
                    locationElement.addContent(groupList);
                    Iterator it = groups.iterator();
                    while( it.hasNext() )
                    {
                        CoreNode group = (CoreNode) it.next();
                        List schedules = ScheduleUtility.getSchedulesForNode(group, schedCategory);
                        // Only groups that hold schedules of the category are recorded for
                        // walking; a group seen again keeps its recorded state, so the loop in
                        // getScheduleData walks it only once.
                        if( (schedules != null) && (! schedules.isEmpty()) )
                        {
                            if( !groupHash.containsKey(group.getReferenceName()) )
                                groupHash.put(group.getReferenceName(), new Boolean(false));
                            Element memberOf = new Element("memberOf");
                            memberOf.setText(groupsBase.getGroupDisplay(group));
                            groupList.addContent(memberOf);
                            scheduleOfInterest = true;
                        }
                    }
                }

                // Each schedule starts with its numeric priority as the displayed priority. Only
                // schedules whose definition's reference name equals searchCategory are written
                // out.
                if( !schedList.isEmpty() ) {
                	Iterator schedIterator = schedList.iterator();
	                while( schedIterator.hasNext()) {
                        String category = "Deleted";
                        CoreNode sched = (CoreNode) schedIterator.next();
	                    int priorityNumber = sched.getIntAttribute(CoreNode.PRIORITY);
                       	String priority = String.valueOf(priorityNumber);
                        String name = sched.getDisplayName();
                        String info = "";
                                                       
                        try {
	                        CoreNode catNode = sched.getCoreNodeAttribute(CoreNode.DEFINITION);
	                        // Objects.equals tolerates a null reference name without throwing.
	                        if( Objects.equals(catNode.getReferenceName(), searchCategory))
	                        {
	                            scheduleOfInterest = true;

	                            Element scheduleElement = new Element("schedule");
	                            locationElement.addContent(scheduleElement);

	                            Element descriptionElement = new Element("description");
	                            descriptionElement.setText(name);
	                            scheduleElement.addContent(descriptionElement);

	                            // Any level whose PRIORITY equals the schedule's number replaces
	                            // the displayed priority, and the last match wins. For example,
	                            // priority 2 with levels 1 "Low" and 2 "High" gives "High". With
	                            // no match the text stays "2".
	                            Iterator myIter = catNode.getChild("levels").getChildren().iterator();
	                        	while(myIter.hasNext()){
	                        		CoreNode level = (CoreNode) myIter.next();
	                        		if ((level.hasAttribute(CoreNode.PRIORITY))&&(priorityNumber == level.getIntAttribute(CoreNode.PRIORITY))) priority=level.getDisplayName();
	                        	}
	                            
	                            Element priorityElement = new Element("priority");
	                            priorityElement.setText(priority);
	                            scheduleElement.addContent(priorityElement);
	                            ((CoreScheduleNode)sched).loadScheduleData();
	                            
	                            // describeType and getBands are read only after loadScheduleData
	                            // has run on the same node.
	                            String type = ((CoreScheduleNode)sched).describeType();
		                        Element typeElement = new Element("typestring");
		                        typeElement.setText(type);
		                        scheduleElement.addContent(typeElement);
		                            
	                            // Each display band becomes one transition holding its state.
	                            List transitions = ((CoreScheduleNode) sched).getBands();
	                            Iterator it = transitions.iterator();
	                            while( it.hasNext()) {
	                            	Object next = null;
	                            	CoreScheduleNode.ScheduleDisplayBand nextTransition = null;
	                                next = it.next();
	                                nextTransition = (CoreScheduleNode.ScheduleDisplayBand)next;
	                                Element transitionElement = new Element("transition");
	                                scheduleElement.addContent(transitionElement);
	                                
	                                Element stateElement = new Element("state");
	                                stateElement.setText(nextTransition.getState() );
	                                transitionElement.addContent(stateElement);
	                                
	                                // A band without a start or stop time simply omits that
	                                // element.
	                                if( nextTransition.getStartTime() != null) {
	                                     Element startTimeElement = new Element("startTime");
	                                     startTimeElement.setText(nextTransition.getStartTime());
	                                     transitionElement.addContent(startTimeElement);
	                                 }
	                                
	                                if( nextTransition.getStopTime() != null) {
	                                     Element stopTimeElement = new Element("stopTime");
	                                     stopTimeElement.setText(nextTransition.getStopTime());
	                                     transitionElement.addContent(stopTimeElement);
	                                 }
	                            }                        
	                        }
                        }
                        catch(  CoreNotFoundException e){
                        
                        	// schedules without a definition are skipped
                        }
	                }
                }
                if( scheduleOfInterest )
                    rootElement.addContent(locationElement);
            }
        }
		
		/**
		 * The node is always processed first, and children are visited only through
		 * walkChildrenList. Category 8192 nodes stop the descent. Category 16 nodes descend into
		 * their category 16 children in sorted order. Otherwise, category 2048 nodes descend into
		 * their type 31 children when they have any.
		 */
		protected void process(CoreNode node) throws Exception {
            processSingleNode(node);
            if (node.isInCategory(8192)) return;

            if (node.isInCategory(16))
                walkChildrenList(CoreNodeUtility.sort(node.getChildrenByCategory(16)));

            else if (node.isInCategory(2048) &&
                node.hasChildrenOfType((short) 31))
                walkChildrenList(CoreNodeUtility.sort(node.getChildrenByType((short) 31)));
        }


		private int getDisplayDepth(CoreDataSession sess)
		{
			return sess.getDisplayDepth();
		}
	}
    
    /**
     * Returns the geographic ancestry, cut off after the first node marked for ignore, with the
     * first entry of the reversed list dropped. A marked node stays in the list and only the nodes
     * after it are removed.
     */
    private List getAncestorsToIgnorePoint( CoreNode location)
    {
        // /trees/geographic
       List ancestorNodes = location.getAncestryToNode(location.getSession().getExpectedNode("/trees/geographic"));
       // The cut is applied in reversed order, so "after the marker" refers to this reversed list.
       Collections.reverse(ancestorNodes);
       Iterator it = ancestorNodes.iterator();
       boolean removeRemaining = false;
       while( it.hasNext())
       {
            CoreNode nextNode = (CoreNode) it.next();
            if( removeRemaining )
                it.remove();
            else if( ScheduleUtility.isMarkedForIgnore(nextNode))
                removeRemaining = true;
       }
       // The list must hold at least one node here, since remove(0) on an empty list throws.
       ancestorNodes.remove(0);
       return ancestorNodes;
    }
    /**
     * Fills doc with the report for location and category. The work runs in a separate session,
     * which the finally block closes even when the walk fails. Database and walk errors are
     * rethrown as TreeWalkerException.
     */
    public void getScheduleData(Document doc, CoreNode location, String category) throws TreeWalkerException
    {
        CoreDataSession session=null;
        com.callazo.green.core.data.CoreNode newLocation = null;
    	try {
            try {
                // The session is opened on the caller's user session, and the location is looked
                // up again by dbid so every node read below comes from this session.
                session=CoreDataSession.open(location.getSession().getUserSession(),4);
                
                newLocation = session.getExpectedNode(new Long(location.getDbid()).longValue());
    
            } catch (CoreDatabaseException e) {
                throw new TreeWalkerException(e);
            }
            SchedTreeInstanceWalker walker = new SchedTreeInstanceWalker(doc, session, category, newLocation);
            List ancestorNodes = getAncestorsToIgnorePoint(newLocation);
            // Reversing again restores the ancestry's original order before the nodes are
            // processed.
            Collections.reverse(ancestorNodes);
            Iterator it = ancestorNodes.iterator();
            while(it.hasNext()){
                CoreNode nextNode = (CoreNode) it.next();
                try {
                    // Ancestors are processed one at a time without descending into their
                    // children. The groups they belong to are still recorded in groupHash.
                    walker.processSingleNode(nextNode);
                } catch (Exception e) {
                    throw new TreeWalkerException(e);
                }            	
            }
            // Walks the location and its subtree through process.
            walker.start(newLocation);
            ScheduleGroupBase groupsBase = new ScheduleGroupBase(session);
            
            int hashSize;
            // Repeats until a pass adds no new group. For example, pass 1 starts with {A:false};
            // walking A records B, so the size goes from 1 to 2 and a second pass walks B. If B
            // records nothing new, the sizes match and the loop ends.
            do
            {
                hashSize = walker.groupHash.size();
                // Iterates over a copy of the keys because walking a group can add entries to
                // groupHash during the pass.
                Iterator it1 = new ArrayList<String>(walker.groupHash.keySet()).iterator();
                while( it1.hasNext())
                {
                    String nextName = (String) it1.next();
                    if( !walker.groupHash.get(nextName).booleanValue())
                    {
                        try
                        {
                            // A group is marked walked only if start returns. A group that is not
                            // found stays false and is retried on each later pass without growing
                            // the map, so it does not keep the loop running.
                            walker.start(groupsBase.getGroup(nextName));
                            walker.groupHash.put(nextName, new Boolean(true));
                        } catch( CoreNotFoundException e)
                        {
                        }
                    }
                }
            } while(hashSize != walker.groupHash.size());
		}finally{
            if (session!=null) session.close();
		} 
    }
}
