package com.callazo.green.core.integritycheck;

import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Checks that each node's security flag agrees with the presence of a ~security child, across tree
 * types 1 and 2 (mask 3).
 */
public class SecurityCheckTool extends AbstractTool implements TreeWalkingTool
{
    private int myTrees = 3;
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

                boolean hasFlag = node.hasSecurity();
                boolean hasChildTildeSecurity = node.hasChild(RefName.SECURITY);
                String resolution = null;

                // The state is checked again at fix time. If neither branch applies, the commit
                // writes nothing and the resolution stays null.
                if (hasFlag && !hasChildTildeSecurity) //if flag is true (to indicate that it has securitydomain) but doesn't have a ~securitydomain, set to false
                {
                    node.setFlag(CoreNode.HAS_SECURITY, false);
                    resolution = "Changed flag to indicate that node " + node.getFullPath() + " doesn't have local security info";
                }
                else if (!hasFlag && hasChildTildeSecurity) //if flag is not set (to indicate that it has securitydomain) and has ~securitydomain, set to true
                {
                    node.setFlag(CoreNode.HAS_SECURITY, true);
                    resolution = "Changed flag to indicate that node " + node.getFullPath() + " has local security info";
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
        boolean hasFlag = node.hasSecurity();
        boolean hasTildeSecurityChild = node.hasChild(RefName.SECURITY);
        if (hasFlag && !hasTildeSecurityChild)
        {
            String descr = "Expected node ~security not found at location " + node.getFullPath();
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, fixable, node);
            addProblem(myProblem);
        }
        else if (!hasFlag && hasTildeSecurityChild)
        {
            String descr = "The location "  + node.getFullPath() + " with security domain is missing flag indicating that security domain exists.";
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, fixable, node);
            addProblem(myProblem);
        }

        // decide whether the walk continues below this node, by category
        if (node.isInCategory(8192) || node.isInCategory(1048576))
            return false;

        // Only categories 16 and 32 continue the walk. This differs from the schedule tool, which
        // uses 2048 instead of 32.
        if (node.isInCategory(16) || node.isInCategory(32))
            return true;

        return false;
    }
}
