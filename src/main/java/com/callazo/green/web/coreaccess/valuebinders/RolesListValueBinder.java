/*
 * Binds a comma-separated list of role names to a list node whose children reference role nodes
 * through their TARGET attribute. Reading joins the reference names of each child's target in
 * sorted child order. Writing splits the string and synchronizes against the roles tree. Each role
 * not named loses its reference, and each named role without one gets a new child cloned from the
 * list definition's single template. Validation runs the installer password check only when the
 * list's parent operator node lies in tree 8.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class RolesListValueBinder extends ValueBinder
{
    /**
     * Splits on a bare comma with no trimming, so "admin, user" gives " user", which matches no
     * role name.
     */
    Pattern splitter = Pattern.compile(",");
    private PropertyResource mainText;

    private static final CJTrace trace = new CJTrace(RolesListValueBinder.class);

    public RolesListValueBinder()
    {
    }

    public void setValue(Association assoc, String value)
    {
        CoreAssociation cAssoc = (CoreAssociation) assoc;

        String[] memberArray = new String[0];

        // A null or empty value leaves the array empty, which makes synchronization delete every
        // existing role reference.
        if (value != null && value.length() > 0)
        {
            memberArray = splitter.split(value);
        }

        List newList = new ArrayList();
        
        for (int i = 0; i < memberArray.length; i++)
        {
            newList.add(memberArray[i]);
        }

        // The roles tree path is evaluated relative to the list node.
        syncronize(newList, cAssoc.getNode(), "/trees/config/roles");
    }
    
    public ValidationDetails validate(Association assoc, String value)
    {
        //only operators in tree 8 get the installer password check
    	CoreAssociation cAssoc = (CoreAssociation) assoc;
        // The operator node is the parent of the role list; operators outside tree 8 always get
        // VALID.
        CoreNode operatorNode = cAssoc.getNode().getParent();
        if(operatorNode.isInTree(8)) 
        	return validateIvuInstallerPassword(operatorNode);

        return ValidationDetails.VALID;
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        //for each of the children of passed in node, get the node attribute target, and get its reference name
        //comma separate them
        try
        {
            CoreAssociation cAssoc = (CoreAssociation) assoc;
            StringBuffer memberString = new StringBuffer();
            // Sorted children give a stable order, and the comma goes only between entries, so two
            // roles yield "a,b" and no children yield an empty string.
            Iterator iterator = cAssoc.getNode().getSortedChildren().iterator();
            CoreNode coreNode;
            while (iterator.hasNext())
            {
                coreNode = (CoreNode) iterator.next();
                memberString.append(coreNode.getCoreNodeAttribute(CoreNode.TARGET).getReferenceName());
                if (iterator.hasNext())
                {
                    memberString.append(",");
                }
            }
            return memberString.toString();
        }
        catch (CoreNotFoundException e)
        {
            // A child with no TARGET node aborts the whole read.
            throw new CoreExpressionException("Could not evaluate TARGET", e);
        }
    }

    private CoreNode getReferenceToTarget(CoreNode currentList, String targetName)
    {
        CoreNode node;
        Iterator iter = currentList.getChildren().iterator();
        while (iter.hasNext())
        {
            node = (CoreNode) iter.next();
            // Matches on the path suffix "/" plus the name, so a target ending in "/superadmin"
            // does not match "admin"; the first match wins and null means no reference exists.
            if (node.getAttribute(CoreNode.TARGET).endsWith("/" + targetName))
            {
                return node;
            }
        }
        return null;
    }

    private void syncronize(List newList, CoreNode currentList, String target)
    {
        try
        {
             CoreNode fullList = currentList.evalToNode(target);

            // The loop walks the available roles, not the requested names, so requested names with
            // no matching role are dropped without notice.
            Iterator iterator = fullList.getSortedChildren().iterator();
            CoreNode targetNode;
            while (iterator.hasNext())
            {
                targetNode = (CoreNode) iterator.next();

                String targetName = targetNode.getReferenceName();

                CoreNode refToTarget = getReferenceToTarget(currentList, targetName);

                // Roles not requested lose their reference if they have one; continue skips the
                // add step for them.
                if (!newList.contains(targetName))
                {
                    if (refToTarget != null)
                    {
                        refToTarget.delete();
                    }
                    continue;
                }

                if (refToTarget == null)
                {
                    // Only missing references are created and existing ones stay in place, so
                    // saving the same list again adds no duplicates.
                    addNewRef(currentList, fullList.getFullPath(), targetName);
                }
            }
        }
        catch (CJException e)
        {
            // Errors are logged, not rethrown; deletions and additions made before the failure
            // remain.
            trace.error("Could not syncronize the list " + newList, e);
        }

    }

    private void addNewRef(CoreNode listNode, String targetPath, String targetName) throws CJDataValueException {

        CoreNode cloneNode = null;
        CoreNode defNode;
        try {
            defNode = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        } catch (CoreNotFoundException coreNotFound) {
            throw new CJRuntimeException("No set definition was found, cannot create a new node.");
        }
        if (defNode == null) {
            trace.error("No setdefintion was found, cannot create a new node.");
            throw new CJRuntimeException("No setdefintion was found, cannot create a new node.");
        }
        // The list's DEFINITION node must have exactly one child, which serves as the template
        // cloned for each new reference; zero or several children throw CJRuntimeException.
        List listElements = defNode.getSortedChildren();
        if (listElements.size() != 1) {
            trace.error("Definition for \"" + listNode.getFullPath() + "\" must have only one child");
            throw new CJRuntimeException("Definition for \"" + listNode.getFullPath() + "\" must have at least one child");
        }
        //just grab the one
        cloneNode = (CoreNode) listElements.get(0);
        if (targetName == null) {
            targetName = cloneNode.getReferenceName();
        }
        // The clone gets a reference name made unique among the list's children and checked by
        // RefName.validate, then a TARGET of targetPath, "/" and the role name, so roles path P
        // and role "admin" give "P/admin".
        String cloneRefName = listNode.makeUniqueRefName(targetName);
        RefName.validate(cloneRefName);
        CoreNode newNode = cloneNode.clone(listNode, cloneRefName);
        newNode.setAttribute(CoreNode.TARGET, targetPath + "/" + targetName);
    }

   
}
