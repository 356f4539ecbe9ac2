/*
 * Checks that category and alarm-template references in the data tree point at keys that actually
 * exist. initTool loads the key attributes of the children under three reference-named nodes into
 * collections; examineNode is then called for each node of the walk and compares node values
 * against them. examineNode relies on initTool having run first, because only initTool fills those
 * collections. Nodes of type 48 are passed to ActionSetFileManager instead. Every problem raised
 * here is created as not fixable, and fixProblem does nothing.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CategoryCheck extends AbstractTool implements TreeWalkingTool
{
    /**
     * Each collection holds the key strings found under one reference-named node; verify tests
     * node values against them.
     */
    private Collection allScheduleCats;
    private Collection allAlarmCats;
    private Collection allAlarmTemplates;

    protected void initTool(String complimentLocalizedDescription, String problemFoundLocalizedText) throws CJException
    {
        super.initTool(complimentLocalizedDescription, problemFoundLocalizedText);
        CoreDataSession session = null;
        try
        {
            // The session only lives for the load and is closed in the finally block even if
            // getExpectedNode throws. Only String keys are kept, so the collections stay usable
            // after the session closes.
            session = CoreDataSession.open();
            allScheduleCats = buildList(session.getExpectedNode(RefName.SCHEDULE_CATEGORIES).getChildren());
            allAlarmCats = buildList(session.getExpectedNode(RefName.EVENT_CATEGORIES).getChildren());
            allAlarmTemplates = buildList(session.getExpectedNode(RefName.EVENT_TEMPLATES_BACNET).getChildren());
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Collects the KEY attribute of each node in list order and keeps only the first copy of each
     * key, so keys a, b, a give [a, b].
     */
    private Collection buildList(List nodeList)
    {
        Collection c = new ArrayList();
        Iterator iterator = nodeList.iterator();
        while (iterator.hasNext())
        {
            CoreNode node = (CoreNode)iterator.next();
            String key = node.getAttribute(CoreNode.KEY);
            if (!c.contains(key))
                c.add(key);
        }
        return c;
    }

    public void fixProblem(Problem problem, UIPrompter prompter) throws Exception
    {
    }

    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public int getTrees()
    {
        return 3;
    }

    public boolean examineNode(CoreNode node)
    {
        // Type 48 nodes only get the action-category check; the schedule and alarm checks below
        // are skipped for them.
        if (node.getNodeType() == 48)
        {
            // check for action set external file
            try
            {
                ActionSetFileManager.checkForMissingActionCategory(node);
            }
            catch (CJMissingCategoryException e)
            {
                // The exception text is kept and the node's location is appended to it.
                String msg = e.getMessage() + " at " + describeLocation(node);
                addProblem(new Problem(msg, Problem.WARNING, false, null));
            }
        }
        else
        {
            // check for schedule category
            String refName = node.getReferenceName();
            // The node matched here carries the category value itself, so it is passed straight to
            // verify.
            if (refName.equals(RefName.SCHEDULE_CATEGORY.toString()))
            {
                verify("schedule category", allScheduleCats, node);
            }

            // check for alarm template & category
            if (node.isInCategory(1024))
            {
                // any potential alarm generator must have an "eq_event_category" and a "eq_event_template"
                try
                {
                    // A CoreEventManagerException from creating or querying the adapter becomes an
                    // ERROR naming the node's full path, not a warning.
                    EventAdapter adapter = EventAdapter.createAdapter(node);
                    if (adapter.isPotentialAlarmSource())
                    {
                        // The values sit on two child nodes and are checked independently, so one
                        // node can yield two warnings.
                        verify("alarm category", allAlarmCats, node.getExpectedChild(RefName.EQ_EVENT_CATEGORY));
                        verify("alarm template", allAlarmTemplates, node.getExpectedChild(RefName.EQ_EVENT_TEMPLATE));
                    }
                }
                catch (CoreEventManagerException e)
                {
                    String msg = "Error with " + node.getFullPath() + ": " + e.getMessage();
                    addProblem(new Problem(msg, Problem.ERROR, false, null));
                }
            }
        }
        // The result is true for every node, whatever was found.
        return true;
    }

    /**
     * A null value gives a "not specified" warning. An empty string is not null, so it is looked
     * up and reported as unknown unless a key is itself empty. For example, key "Lights" missing
     * from the alarm list gives: Unknown alarm category "Lights" in ...
     */
    private void verify(String label, Collection c, CoreNode node)
    {
        String key = node.getValueString();
        if (key == null)
        {
            String descr = label + " is not specified in " + describeMicroblockLocation(node);
            addProblem(new Problem(descr, Problem.WARNING, false, null));
        }
        else if (!c.contains(key))
        {
            String descr = "Unknown " + label + " \"" + key + "\" in " + describeMicroblockLocation(node);
            addProblem(new Problem(descr, Problem.WARNING, false, null));
        }
    }

    /**
     * The relative path is taken from the node's parent to its equipment, so the text names the
     * enclosing microblock, e.g. "rel/path" at "equipment display path".
     */
    private String describeMicroblockLocation(CoreNode node)
    {
        // description showing both microblock and equipement
        try
        {
            CoreNode eqNode = node.findMyEquipment();
            String eqPath = eqNode.getDisplayPath();
            String relPath = node.getParent().getRelativePath(eqNode);
            return '"' + relPath + "\" at \"" + eqPath + '"';
        }
        catch (CoreNotFoundException e)
        {

            // default location description, showing only logical parent
            return describeLocation(node);
        }
    }

    private String describeLocation(CoreNode node)
    {
        try
        {
            // description showing only logical path of this node
            int[] searchCats = {2, 4};
            // Looks for the nearest ancestor in category 2 or 4. If there is none, the node's full
            // path is used instead.
            return node.findAncestorOfCategories(searchCats).getDisplayPath();
        }
        catch (CoreNotFoundException e2)
        {
            return node.getFullPath();
        }
    }
}
