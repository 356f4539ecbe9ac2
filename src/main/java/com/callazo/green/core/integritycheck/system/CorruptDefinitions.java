/*
 * Flags gcp definitions under /defs/gcps that either have no equipment definition of the same name
 * or share a name starting with % or ~ with one, and repairs them by deletion. report stores the
 * gcp definition's dbid as each problem's tool data, and repair reads it back as a Long, so the
 * two must agree.
 */
package com.callazo.green.core.integritycheck.system;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.integritycheck.Problem;

import java.util.List;

public class CorruptDefinitions extends SystemTool
{
    @Override
    protected void report(CoreDataSession session)
    {
        CoreNode gcpDefs = session.getExpectedNode("/defs/gcps");
        CoreNode eqDefs = session.getExpectedNode("/defs/equipment");
        List<CoreNode> gcpNodes = gcpDefs.getChildren();
        for (CoreNode gcpDef : gcpNodes)
        {
            String name = gcpDef.getReferenceName();
            // The 'phantom' entry is never reported, whatever equipment definitions exist.
            if (name.equals("phantom")) continue;

            // if there is no equipment def with the same name, complain about an unused gcp def
            try
            {
                CoreNode eqDef = eqDefs.getChild(name);
                // A matching equipment definition makes the pair valid unless the name begins with
                // % or ~, so only those names reach the critical report.
                if (!(name.startsWith("%") || name.startsWith("~"))) continue;

                List<CoreEquipmentNode> instances = CoreEquipmentNode.getEquipmentInstances(eqDef);
                // Fixable only when no equipment instance uses the definition; for example, 3
                // instances give fixable false and the message "used 3 times".
                boolean fixable = instances.isEmpty();
                String description = "Invalid gcp definition found '" + name + "', it is used " + instances.size() + " times";

                Problem myProblem = new Problem(description, Problem.CRITICAL_ERROR, fixable, gcpDef.getDbidObject());
                addProblem(myProblem);
            }
            catch (CoreNotFoundException e)
            {
                String description = "Invalid gcp definition found '" + name + ", it is not used";
                Problem myProblem = new Problem(description, Problem.ERROR, true, gcpDef.getDbidObject());
                addProblem(myProblem);
            }
        }
    }

    @Override
    protected void repair(CoreDataSession session, Problem problem) throws Exception
    {
        long dbid = (Long)problem.getToolData();
        CoreNode gcpNode = session.getNode(dbid);

        try
        {
            CoreNode eqDefs = session.getExpectedNode("/defs/equipment");
            // When an equipment definition of the same name exists, only it is deleted and the gcp
            // node stays; the gcp node is deleted only when this lookup throws.
            CoreNode eqNode = eqDefs.getChild(gcpNode.getReferenceName());
            eqNode.delete();
        }
        catch (CoreNotFoundException e)
        {
            gcpNode.delete();
        }

        problem.setResolution("Deleted corrupt definition");
    }
}
