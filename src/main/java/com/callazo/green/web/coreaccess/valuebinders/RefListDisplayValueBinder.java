/*
 * Shows and edits the references held by a container node as a comma separated list of one
 * attribute of each target. getValue joins the attribute values of the sorted reference children.
 * setValue matches each token of such a list against those children and keeps the matches. It
 * creates new references for unmatched tokens by looking them up under /trees/config/roles, and
 * deletes the references left unmatched. After enableSpecialLogging, setValue writes its own audit
 * detail line for each added and removed reference and turns off the session's audit setting
 * around those changes.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class determines the value for a container node with a list of reference objects.
 * It will generate a comma separated list of the specified attribute from each target it refers to.
 */
public class RefListDisplayValueBinder extends ValueBinder
{
    private static final CJTrace trace = new CJTrace(RefListDisplayValueBinder.class);

    private NodeAttribute attribute;
    /**
     * Only setValue reads this; when false it ignores its input, and the one and two argument
     * constructors leave it false.
     */
    private boolean canWrite;

    public RefListDisplayValueBinder()
    {
        this(CoreNode.DISPLAY_NAME);
    }

    public RefListDisplayValueBinder(NodeAttribute attr)
    {
        this(attr, false);
    }

    public RefListDisplayValueBinder(NodeAttribute attr, boolean canWrite)
    {
        this.attribute = attr;
        this.canWrite = canWrite;
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        // node type 3 is a reference node
        List children = CoreNode.sort(((CoreAssociation)assoc).getNode().getChildrenByType(CoreReferenceNode.NODE_TYPE));

        StringBuffer buf = new StringBuffer();
        // Cleared only after a target was found, so a skipped or unresolved reference never leaves
        // a stray separator.
        boolean first = true;

        for(Iterator iter = children.iterator(); iter.hasNext();)
        {
            CoreNode refNode = (CoreNode)iter.next();
            if(refNode.hasAttribute(CoreNode.TARGET))
            {
                try
                {
                    CoreNode target = refNode.getCoreNodeAttribute(CoreNode.TARGET);

                    if(!first)
                        buf.append(", ");
                    first = false;

                    buf.append(target.getAttribute(attribute));
                }
                catch(CoreNotFoundException ex)
                {
                    trace.error(ex.toString());
                }
            }
        }

        // Targets named Admin and Guest give "Admin, Guest", which setValue splits at the comma
        // and strips back to Admin and Guest, so the list round trips unchanged.
        return buf.toString();
    }

    public void setValue(Association assoc, String value)
    {
        if(canWrite)
        {
            // An empty value yields no tokens, so every existing reference ends up deleted by the
            // loop further down.
            StringTokenizer st = new StringTokenizer(value, ",");
            CoreAssociation coreAssoc = (CoreAssociation)assoc;
            // This sorted list is a working set: each reference that matches a token is removed
            // from it, and whatever is left after all tokens is deleted.
            List children = CoreNode.sort(coreAssoc.getNode().getChildrenByType(
                    (short) 3));
            CoreDataSession cs = coreAssoc.getNode().getSession();
            CoreNode setDef = cs.getExpectedNode("/trees/config/roles");

            while(st.hasMoreTokens())
            {
                String key = st.nextToken();

                key = stripBeginAndEndSpaces(key);

                if(trace.detail)
                {
                    trace.info("prcessing token \"" + key + "\"");
                }
                try
                {
                    for(Iterator iter = children.iterator(); iter.hasNext();)
                    {
                        CoreReferenceNode n = (CoreReferenceNode)iter.next();

                        // reference is probably invalid, just skip it
                        if(!n.hasAttribute(CoreNode.TARGET))
                            continue;
                        CoreNode target = n.getCoreNodeAttribute(CoreNode.TARGET);

                        if(target.getAttribute(attribute).equals(key))
                        {
                            // Removing the match marks it to keep and means a later copy of the
                            // same token cannot match it again, so a repeated key adds a further
                            // reference. Breaking right away keeps the iterator from being
                            // advanced after the list changed.
                            children.remove(n);
                            // A null key tells the code below that no new reference is needed.
                            key = null;
                            break;
                        }
                    }

                    if(key != null)
                    {
                        // A key with no matching child makes this lookup or the calls after it
                        // fail, and the catch below logs that and moves on to the next token.
                        CoreNode target = setDef.getChildByAttribute(attribute, key);
                        boolean auditingEnabled = true;
                        if(specialLogging)
                        {
                            // The current audit setting is saved and turned off, so the node
                            // creation below is recorded only by the detail line written after it;
                            // the setting is then restored.
                            auditingEnabled = cs.isAuditEnabled();
                            cs.setAuditEnabled(false);
                        }

                        if(trace.detail)
                            trace.info("adding new node ref to " + target.getFullPath());

                        // get a unique name
                        String refName = coreAssoc.getNode().makeUniqueRefName("ignored");

                        // The name only has to be unique among the children; the target is
                        // identified by the TARGET path set on the next line.
                        CoreNode newNode = coreAssoc.getNode().createChild(CoreReferenceNode.NODE_TYPE, refName);
                        newNode.setAttribute(CoreNode.TARGET, target.getFullPath());
                        if(specialLogging)
                        {
                            PlatformUserSession session = (PlatformUserSession)cs.getUserSession();
                            CoreNode curLoc = session.getLocationObject().getTreeLocationNode(cs);
                            cs.logAuditDetail(newNode.getRelativePath(curLoc) +
                                    " \"" + target.getDisplayPath() + "\" added");       // todo localize
                            cs.setAuditEnabled(auditingEnabled);
                        }
                    }
                }
                catch(Exception ex)
                {
                     // A failure for one token is logged with the session, and the remaining
                     // tokens are still processed.
                     cs.logError(0, "Unexpected error: "+ex);
                }
            }

            // these refs are no longer there, delete the nodes
            boolean wasAuditEnabled = cs.isAuditEnabled();
            for(Iterator iter = children.iterator(); iter.hasNext();)
            {
                CoreNode n = (CoreNode)iter.next();
                try
                {
                    CoreNode target =  n.getCoreNodeAttribute(CoreNode.TARGET);

                    // Unlike the add path, auditing is switched off only after the first removal's
                    // detail line is written, and it stays off until the loop ends.
                    if(specialLogging)
                    {
                        // create audit item before deleting; label associated with reference may disappear
                        PlatformUserSession session = (PlatformUserSession)cs.getUserSession();
                        CoreNode curLoc = session.getLocationObject().getTreeLocationNode(cs);
                        if(target != null)
                            cs.logAuditDetail(n.getRelativePath(curLoc) +
                                    " \"" + target.getDisplayPath() + "\" removed");      // todo localize
                        else
                            cs.logAuditDetail("<bad target> removed (database inconsistency occurred)");
                        // Auditing is restored to its earlier setting after this loop.
                        cs.setAuditEnabled(false); // don't pile this stuff up in the audit log
                    }

                    if(trace.detail)
                        trace.info("deleting ref " + n.getFullPath() + " to ="+
                                          ((target==null)?"invalid":target.getFullPath()));

                    n.delete();
                }
                catch(CoreDatabaseException ex)
                {
                    // A failed delete is logged and the loop carries on with the other leftover
                    // references.
                    cs.logError(0, "Cannot delete node '" + n.getFullPath() + "' exception: " + ex.toString());
                }
                catch(InvalidLocationException e)
                {
                    cs.logError(0, "Cannot delete node '" + n.getFullPath() + "' exception: " + e.toString());
                }

            }
            // wasAuditEnabled was read before this loop turned auditing off, so this restores the
            // setting the deletions began with.
            if(specialLogging)
                cs.setAuditEnabled(wasAuditEnabled);
        }
    }

    /**
     * At most one space is removed from each end: " Admin " becomes "Admin", but "  Admin" keeps
     * one leading space and will then not equal an attribute value of "Admin".
     */
    private String stripBeginAndEndSpaces(String in)
    {
        int beginIndex = 0;
        if(in.indexOf(' ') == 0)
            beginIndex++;
        int endIndex = in.length();
        // The endIndex > beginIndex check stops a single-space token from being cut twice; " "
        // gives beginIndex 1 and endIndex 1, so the result is empty.
        if(endIndex > beginIndex && in.lastIndexOf(' ') == in.length()-1)
            endIndex--;
        return in.substring(beginIndex, endIndex);
    }


    /////////    Special purpose code to enable auditing of changes
    private boolean specialLogging = false;

    public void enableSpecialLogging()
    {   // audit the references added and removed in setValue
        // This has to be called before setValue to take effect, and no method in this class turns
        // it off again.
        specialLogging = true;
    }

}
