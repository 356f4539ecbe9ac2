/*
 * Reports each equipment definition under /defs/equipment that no equipment instance uses as a
 * fixable warning, and repairs it by deleting that definition node. The problem's tool data is the
 * definition's dbid, which repair casts back to Long.
 */
package com.callazo.green.core.integritycheck.system;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.integritycheck.Problem;

import java.util.List;

public class UnusedDefinitions extends SystemTool
{
    @Override
    protected void report(CoreDataSession session)
    {
        List<CoreNode> eqDefNodes = session.getExpectedNode("/defs/equipment").getChildren();
        for (CoreNode eqDef : eqDefNodes)
        {
            List<CoreEquipmentNode> instances = CoreEquipmentNode.getEquipmentInstances(eqDef);
            // A single instance is enough to keep a definition out of the report.
            if (!instances.isEmpty()) continue;

            String description = "Control program definition '"+eqDef.getReferenceName()+"' is not used";
            Problem myProblem = new Problem(description, Problem.WARNING, true, eqDef.getDbidObject());
            addProblem(myProblem);
        }
    }

    @Override
    protected void repair(CoreDataSession session, Problem problem) throws Exception
    {
        long dbid = (Long)problem.getToolData();
        CoreNode node = session.getNode(dbid);
        // The deletion happens in the writable session that SystemTool.fixProblem commits after
        // this returns.
        node.delete();
        problem.setResolution("Deleted unused definition");
    }
}
