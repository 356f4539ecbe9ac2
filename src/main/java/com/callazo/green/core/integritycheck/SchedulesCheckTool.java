package com.callazo.green.core.integritycheck;

import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Checks that each node's schedule flag agrees with the presence of a ~schedules child, across
 * tree types 1 and 4 (mask 5).
 */
public class SchedulesCheckTool extends AbstractTool implements TreeWalkingTool
{
    private int myTrees = 5;

    private boolean fixable = true;

    protected boolean isDeveloperOnly()
    {
        return false;
    }

    /**
     * Returns all the modes that are supported by this tool
     *
     * @return array of constants (MODES)
     */
    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
    }


    public void fixProblem(Problem problem, UIPrompter prompter) throws Exception
    {
        if (getCurrentMode() == MODE_AUTOFIX)
        {
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);
                //get the node that has the problem, with the session that will be committed
                CoreNode node = session.getCorrespondingCoreNode((CoreNode) problem.getToolData());

                boolean hasFlag = node.hasSchedule();
                boolean hasChildTildeSchedules = node.hasChild(RefName.SCHEDULES);
                String resolution = null;

                // The state is checked again at fix time. If neither branch applies, the commit
                // writes nothing and the resolution stays null.
                if (hasFlag && !hasChildTildeSchedules) //if flag is true (to indicate that it has a ~schedules) but doesn't have a ~schedules, set to false
                {
                    node.setFlag(CoreNode.HAS_SCHEDULE, false);
                    resolution = "Changed flag to indicate that node " + node.getFullPath() + " doesn't have local schedule info";
                }
                else if (!hasFlag && hasChildTildeSchedules) //if flag is not set (to indicate that it has a ~schedules) and has ~schedules, set to true
                {
                    node.setFlag(CoreNode.HAS_SCHEDULE, true);
                     resolution = "Changed flag to indicate that node " + node.getFullPath() + " has local schedule info";
                }

                session.commit();
                problem.setResolution(resolution);
            }
            finally
            {
                if (session != null)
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
        boolean hasFlag = node.hasSchedule();
        boolean hasChildTildeSchedules = node.hasChild(RefName.SCHEDULES);
        if (hasFlag && !hasChildTildeSchedules)
        {
            String descr = "Expected node ~schedules not found at location " + node.getFullPath();
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, fixable, node);
            addProblem(myProblem);
        }
        else if (!hasFlag && hasChildTildeSchedules)
        {
            String descr = "The location "  + node.getFullPath() + " with a schedule is missing a flag indicating that schedule exists.";
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, fixable, node);
            addProblem(myProblem);
        }

        // decide whether the walk continues below this node, by category and node type
        if (node.isInCategory(8192) || node.isInCategory(1048576) ||
              node.getNodeType() == 31)
            return false;

        // Only categories 16 and 2048 continue the walk. Every other node is checked but its
        // children are not visited.
        if (node.isInCategory(16) || node.isInCategory(2048))
            return true;

        return false;
    }
}
