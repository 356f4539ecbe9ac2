package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class gets a list of reference ids and updates the ref list.
 * New references are cloned from the single child of the container's definition node.
 * @see com.callazo.green.web.coreaccess.valuebinders.ValueBinder
 * @see com.callazo.green.web.coreaccess.CoreAssociation 
 */
public class RefNodeListValueBinder extends ValueBinder{

    Pattern splitter = Pattern.compile(",");
    private static final CJTrace trace = new CJTrace(RefNodeListValueBinder.class);
    protected String sourceList = "/trees/config/roles";

    /**
     * Fills the map value with a list of refs.
     * @precondition The list passed in looks like: 1199,5432,3455
     */
    public void setValue(Association assoc, String value) {
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        String[] memberArray = new String[0];
        // normal splitting is bad because split on "" gives arraylength=1 with index[0] = ""
        if (value!= null && value.length() > 0){
            memberArray = splitter.split(value);
        }
        List newList = new ArrayList();
        for (int i=0; i < memberArray.length; i++){
            long dbid = Long.parseLong(memberArray[i]);
            newList.add(Long.valueOf(dbid));
        }
        syncronize(newList, cAssoc.getNode());
    }

    /**
     * Builds a string representing the current list of target db ids.
     * @return A list of comma seperated db ids string
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        StringBuffer memberString = new StringBuffer();
        // Targets that cannot be found are dropped, so the output can have fewer ids than there
        // are children.
        List dbidList = getTargetDbidList(cAssoc.getNode().getSortedChildren());
        for(Iterator iterator = dbidList.iterator(); iterator.hasNext();){
            Long targetDbid = (Long)iterator.next();
            memberString.append(targetDbid);
            if(iterator.hasNext()){
                memberString.append(",");
            }
        }
        return memberString.toString();
    }

    /** Makes a list of target db ids from the list, the list must contain references. */
    public List getTargetDbidList(List refList) {
        List list = new ArrayList();
        for (Iterator iterator = refList.iterator(); iterator.hasNext();){
            try{
                CoreNode coreNode = (CoreNode)iterator.next();
                Long dbid = coreNode.getCoreNodeAttribute(CoreNode.TARGET).getDbidObject();
                list.add(dbid);
            }catch(CoreNotFoundException e){
                trace.error("Could not find target, not including it in the list", e);
            }
        }
        return list;
    }

    /*
    This should really be in RefMap class. But then there would still be a need to subclass
    for compatibility with RoleBinders.
     */
    protected void syncronize(List newList, CoreNode listContainer){
        try{
            // The current list is built once; references added in the first loop are not in it and
            // so are never deleted by the second.
            List currentList = getTargetDbidList(listContainer.getChildren());
            /*
             * Add the items in the new list that are not already in the currentlist
             */
            for (Iterator iterator = newList.iterator(); iterator.hasNext();){
                Long dbid = (Long)iterator.next();
                if (!currentList.contains(dbid)) addNewRef(listContainer, dbid);
            }
            /*
             * Remove the items in the old list that are not in the new list
             */
            for (Iterator iterator = currentList.iterator(); iterator.hasNext();){
                Long dbid = (Long)iterator.next();
                if (!newList.contains(dbid)) deleteRef(listContainer, dbid);
            }
        }catch(CJException e){
            trace.error("Could not syncronize the list " + newList, e);
        }
    }

    /**
     * Finds the reference by its target path; if a lookup fails, the error is logged and the
     * remaining deletions still run.
     */
    private void deleteRef(CoreNode listNode, Long dbid){
        CoreNode target;
        try{
            target = listNode.getSession().getNode(dbid);
            listNode.getChildByAttribute(CoreNode.TARGET, target.getPath(), true).delete();
        }catch(CoreDatabaseException e){
            trace.error("Could not delete reference from list", e);
        }
    }

    /**
     * Throws when the container has no definition or the definition has other than exactly one
     * child; a missing target is only logged.
     */
    private void addNewRef(CoreNode listNode, Long dbid) throws CJDataValueException{
        // Add the item to the ref map
        CoreNode cloneNode = null;
        String cloneRefName = null;
        CoreNode newNode = null;
        CoreNode defNode;
        try{
            defNode = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        }catch(CoreNotFoundException coreNotFound){
            throw new CJDataValueException("No set definition was found, cannot create a new node.");
        }
        if (defNode == null){
            trace.error("No setdefintion was found, cannot create a new node.");
            throw new CJDataValueException("No setdefintion was found, cannot create a new node.");
        }
        // ASSUMPTION: SetDefs must have 1 child
        List listElements = defNode.getSortedChildren();
        // Zero and two or more children both fail here, though the thrown message only mentions
        // having at least one.
        if (listElements.size() != 1){
            trace.error("Definition for \"" + listNode.getPath()+ "\" must have only one child");
            throw new CJDataValueException("Definition for \"" + listNode.getPath() + "\" must have at least one child");
        }
        cloneNode = (CoreNode)listElements.get(0);
        try{
            // A bad db id surfaces here as CoreNotFoundException and no node is created.
            CoreNode target = listNode.getSession().getNode(dbid); // might fail, for diagnostic reasons

            // let the target determine its own reference display name
            String targetName = target.getReferenceName();
            if(targetName == null)
                // target node does not indicate, revert to a default name
                targetName = cloneNode.getReferenceName();

            // find a suitable, free, child node reference name based on the default name
            // this two step process for finding a name offers some protection against
            // concurrent attempts to add the same node to the list at the same time
            cloneRefName = listNode.makeUniqueRefName(targetName);

            // now, this must be a valid refname according to some standard
            RefName.validate(cloneRefName);

            newNode = cloneNode.clone(listNode, cloneRefName);
            newNode.setAttribute(CoreNode.TARGET, target.getPath());
        }catch (CoreNotFoundException e){
            trace.error("Could not add target", e);
        }
    }
}
