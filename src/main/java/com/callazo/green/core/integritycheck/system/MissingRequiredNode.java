/*
 * Checks that the connections config node has a 'noconnect' child, and creates it on repair.
 * report tags the problem with a TypedProblemData that holds a kind name and the connections
 * node's dbid. repair branches on that name, so any new kind needs both a constant and a branch in
 * repair.
 */
package com.callazo.green.core.integritycheck.system;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.integritycheck.Problem;

public class MissingRequiredNode extends SystemTool
{
    /**
     * This tag ties a reported problem to its repair branch, and report and repair compare against
     * this same constant.
     */
    private static final String MISSING_NOCONNECT = "missing_noconnect";

    private boolean isMissingNoConnect(CoreNode connectionsNode)
    {
        return !connectionsNode.hasChild("noconnect");
    }

    @Override
    protected void report(CoreDataSession session)
    {
        CoreNode connectionsNode = session.getExpectedNode("$cfg/connections");
        if (isMissingNoConnect(connectionsNode))
        {
            // The problem is critical and fixable, and it carries the connections node's dbid so
            // that repair can look the node up again in its own session.
            addProblem(new Problem("The 'No Connect' connection does not exist in the database", Problem.CRITICAL_ERROR, true, new TypedProblemData(MISSING_NOCONNECT, connectionsNode.getDbid())));
        }
    }

    @Override
    protected void repair(CoreDataSession session, Problem problem) throws Exception
    {
        TypedProblemData problemData = (TypedProblemData) problem.getToolData();
        // Any other name falls through with no change and no resolution set.
        if (problemData.name.equals(MISSING_NOCONNECT))
        {
            CoreNode connectionsNode = session.getNode(problemData.dbid);
            // node type 4 is a connection node
            CoreNode noconnect = connectionsNode.createChild((short) 4, "noconnect");
            noconnect.setAttribute(CoreNode.DISPLAY_NAME_KEY, "No_Connect");
            noconnect.setAttribute(CoreNode.KEY, "/trees/config/connections/noconnect");
            noconnect.setAttribute(CoreNode.DEFINITION, "/trees/config/connections/noconnect");
            // The commit goes through the new child's session, before fixProblem commits the
            // session that was passed in.
            noconnect.getSession().commit();
            problem.setResolution("Added missing 'noconnect' connection");
        }
    }

    /**
     * Pairs a problem kind with the dbid it applies to, and repair reads the package-visible
     * fields directly.
     */
    private static class TypedProblemData
    {
        String name;
        Long dbid;

        TypedProblemData(String name, Long dbid)
        {
            this.name = name;
            this.dbid = dbid;
        }
    }
}
