/*
 * Tree-walking check that reports devices of node type 301 or 305 with more than 60 attached
 * equipment entries as fixable errors. It walks two trees, set by myTrees. examineNode returns
 * false for nodes in category 8192 or 1048576, and otherwise whether the node is in category 32.
 * In interactive mode, fixProblem shows the device's equipment to the user, detaches each chosen
 * item in a new session, and commits.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class CheckLegacyDeviceFBs extends AbstractTool implements TreeWalkingTool
{

    private int myTrees = 2;
    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT, MODE_INTERACTIVE};
    }
  
    public NumericConstant getSpeed()
    {
        return SPEED_QUICK;
    }

    public void fixProblem(Problem problem, UIPrompter prompter) throws Exception
    {
        // Only MODE_INTERACTIVE acts; report mode leaves the problem as it is.
        if(getCurrentMode()==MODE_INTERACTIVE)
        {
            CoreHWDevice device = (CoreHWDevice)problem.getToolData();
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);
                // The device stored by examineNode is mapped into this session before detaching.
                device = (CoreHWDevice)session.getCorrespondingCoreNode(device);
                List allFbs = device.getEquipment(false);
                // The user may pick several entries; each is detached in turn before one commit.
                List choice = prompter.selectFromList("Which control program would you like to detach from the device?", allFbs);
                Iterator it = choice.iterator();
                while(it.hasNext())
                {
                    CoreEquipmentNode fb = (CoreEquipmentNode)it.next();
                    fb.detachFromDevice(device, true);
                }
                session.commit();
                // An empty choice still commits, but sets no resolution, so the problem stays
                // open.
                if(!choice.isEmpty())
                    problem.setResolution("Detached "+choice+" control program(s) from device "+device);
            }
            finally
            {
                if(session!=null)
                    session.close();    
            }
        }
    }
    public int getTrees()
    {
        return myTrees;
    }
    public boolean examineNode(CoreNode node)
    {
        int type = node.getNodeType();
        if (type==301 || type==305)
        {
            List allFbs = ((CoreHWDevice)node).getEquipment();
            // Strictly more than 60: a device with exactly 60 entries passes, and one with 61 is
            // reported.
            if(allFbs.size()>60)
            {
                String descr = "Legacy device "+node.getDisplayName()+" has more than 60 FBs (including driver) attached";
                Problem prob = new Problem(descr, Problem.ERROR, true, node);
                addProblem(prob);
            }
        }
        // This category test runs for every node, device or not, after the size check.
        if ((node.isInCategory(8192)) || (node.isInCategory(1048576)))
            return false;
        return node.isInCategory(32);
    }
}
