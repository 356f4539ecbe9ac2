package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.integritycheck.system.CorruptDefinitions;
import com.callazo.green.core.integritycheck.system.MissingRequiredNode;
import com.callazo.green.core.integritycheck.system.OrphanedNodes;
import com.callazo.green.core.integritycheck.system.SystemTool;
import com.callazo.green.core.integritycheck.system.UnusedDefinitions;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the list of integrity tools and runs a selection of them in three phases: system tools,
 * then tree-walking tools, then custom tools.
 */
public class Manager
{
    private static final CJTrace trace = new CJTrace(Manager.class);

    private List allTools = new ArrayList();
    private Set allCategories = new TreeSet();
    private IndeterminateLongOperationInteractionInterface reporter;
    private static final String TOOL_XML_DIR="integritycheck";

    /**
     * Each call builds and fills a new Manager. This is not a singleton, despite the method name.
     */
    public static Manager getInstance(IndeterminateLongOperationInteractionInterface feedback) throws CJException
    {
        Manager ourInstance = new Manager(feedback);
        ourInstance.init();
        return ourInstance;
    }

    private Manager(IndeterminateLongOperationInteractionInterface feedback)
    {
        reporter = feedback;
    }

    public void startIntegrityCheck(List selectedTools) throws Exception
    {
        // Problems are cleared on all registered tools, not just the selected ones, so results
        // from earlier runs of unselected tools are also discarded.
        clearProblemsForAllTools();

        try
        {
            //run system tools and mark tree walking tools that were not run if there were problems
            if (runSystemTools(selectedTools))
            {
                //mark all tree and custom tools that were not run because of a system problem.
                markToolsThatWereNotRun(selectedTools);
                return;
            }

            //run tree tools, attach problems to them
            runTreeTools(selectedTools);

            //run custom tools, attach problems to them
            runCustomTools(selectedTools);
        }
        finally
        {
            // Cancel acknowledgement runs on every exit path, including the early return and
            // exceptions, so a cancelled UI is always notified.
            if (reporter.hasCancelled())
                reporter.operationHasBeenCanceled();
        }
    }

    private void markToolsThatWereNotRun(List selectedTools)
    {
        // A tool that is both tree-walking and custom would be listed twice here and would get two
        // warnings.
        List<AbstractTool>  toolsNotRun = filterToolsByType(selectedTools, TreeWalkingTool.class);
        toolsNotRun.addAll(filterToolsByType(selectedTools, CustomTool.class));

        for (AbstractTool tool : toolsNotRun)
        {
            // The tool data is a plain string, not the tool's own data type, so fixProblem must
            // not be called on these problems. They are created as not fixable.
            Problem notRunProblem = new Problem("This tool was not run because there were general system errors, fix those then run the tool again ",Problem.WARNING, false, "Unknown Failure");
            tool.addProblem(notRunProblem);
        }
    }

    private void runCustomTools(List selectedTools)
    {
        List<CustomTool> customTools = filterToolsByType(selectedTools, CustomTool.class);

        for (CustomTool customTool : customTools)
        {
            if (reporter.hasCancelled())
                return;
            customTool.runTool(reporter);
            reporter.reportProgress();
        }
    }

    /**
     * Runs through the list of selected tree tools and records all of the problems in each one.
     * @param selectedTools all selected tools(system, treewalkingTools, customTools)
     * @throws Exception
     */
    private void runTreeTools(List selectedTools) throws Exception
    {
        // All tree tools share one walk over one session, so each node is visited once no matter
        // how many tools are selected.
        try (CoreDataSession session = CoreDataSession.open()){

            List treeToolsList = filterToolsByType(selectedTools, TreeWalkingTool.class);
            TreeWalkingTool[] treeTools = new TreeWalkingTool[treeToolsList.size()];
            treeToolsList.toArray(treeTools);

            TreeJogger myJogger = new TreeJogger(treeTools, reporter);
            try {
                myJogger.start(session);
            } catch (TreeWalkerException e) {
                CJProduct.logFault("Exception while running tree walking system integrity tool", e);
                // The walker's cause is rethrown when it is an Exception, so callers see the
                // tool's real failure. Errors and missing causes are wrapped instead.
                if (e.getCause() instanceof Exception) throw ((Exception)(e.getCause()));
                else throw new Exception(e.getMessage(), e);
            }

        }
    }

    /**
     * Runs all of the selected system tools and records every problem found in them
     * @param selectedTools all of the tools that are selected
     * @return  true if problems were found in any of the system tools, otherwise false
     */
    private boolean runSystemTools(List selectedTools)
    {
        //System tools are run first.
        //If there are general system problems, then the tree and custom tools are marked as not run
        List<SystemTool> systemTools = filterToolsByType(selectedTools, SystemTool.class);
        boolean hasProblems = false;
        for (SystemTool systemTool : systemTools)
        {
            // On cancel, the flag reflects only the tools run so far. A false value here still
            // lets the later phases start, but each of them checks cancel first.
            if (reporter.hasCancelled())
                return hasProblems;
           systemTool.runTool(reporter);
            if (!systemTool.getProblems().isEmpty())
                hasProblems = true;

            reporter.reportProgress();
        }
        return hasProblems;
    }

    /**
     * Returns a list of all tools that support the given mode.
     *
     * @param tools  all tools that are supported
     * @param mode   the integrity check mode that is being tested
     * @return  all tools that support the given mode
     */
    public List filterToolsByMode(List tools, NumericConstant mode)
    {

        List filteredTools = new ArrayList();
        for (Iterator it = tools.iterator(); it.hasNext(); )
        {
            AbstractTool myTool = (AbstractTool) it.next();
            if (myTool.isSupportedMode(mode))
                filteredTools.add(myTool);
        }
        return filteredTools;
    }

    public List getAllTools()
    {
        return Collections.unmodifiableList(allTools);
    }

    public Set getAllCategories()
    {
        return Collections.unmodifiableSet(allCategories);
    }

    private void clearProblemsForAllTools()
    {
        for (Iterator it = allTools.iterator(); it.hasNext();)
        {
            AbstractTool tool = (AbstractTool) it.next();
            tool.clearProblems();
        }
    }

    /**
     * The order of registration sets the order of allTools. Categories are sorted because they are
     * kept in a TreeSet.
     */
    public void init() throws CJException
    {
        addTool(new OrphanedNodes(), "General System", "Orphaned nodes");
        addTool(new MissingRequiredNode(), "General System", "Missing Required Node");
        addTool(new CorruptDefinitions(),"General System", "Corrupt control program definitions");
        addTool(new UnusedDefinitions(),"General System", "Unused control program definitions");

        addTool(new CategoryCheck(), "Configuration", "Checks for usages of categories that don't exist");

        addTool(new CheckLegacyDeviceFBs(), "Device Configuration", "Check that legacy device has 60 or less FBs attached");
        addTool(new CheckDeviceIdAndInstance(), "Device Configuration", "Ensure that device instance matches device number");

        addTool(new EnsureEquipmentTreeBits(), "Equipment Assignment", "Ensure that equipment is in trees it claims to be");

        addTool(new CheckLinkIntegrity(), "Link Integrity","Checks for bad or broken links");
 
        addTool(new SchedulesCheckTool(),"Schedule Information", "Check Schedules Integrity");
        addTool(new SecurityCheckTool(),"Security Information", "Check Integrity of Security Domains");
    }

    /**
     * Returns true when the tool is skipped because it is developer-only and this is not a
     * developer build. A skipped tool is not initialised or listed.
     */
    private boolean addTool(AbstractTool tool, String category, String description) throws CJException
    {
        if (tool.isDeveloperOnly() && !CoreProduct.isDeveloper()){
            return true;
        }

        tool.initTool(description, category);
        allTools.add(tool);
        allCategories.add(category);
        return false;
    }

    /**
     * @param myTools the List of Tools to filter on
     * @param testClass the Class of the tools that should pass the filter.
     * @return The List of Tools that passed the filter
     *
     */
    public static List filterToolsByType(List myTools, Class testClass)
    {
        List tools = new ArrayList();
        for (Iterator it = myTools.iterator(); it.hasNext();)
        {
            AbstractTool tool = (AbstractTool) it.next();
            if (testClass.isInstance(tool))
                tools.add(tool);
        }
        return tools;
    }

    /**
     * Tree walker that drives all selected tree tools over the top-level trees whose type bit is
     * in any tool's mask.
     */
    private static class TreeJogger extends TreeWalker
    {
        private TreeWalkingTool[] myTools;
        private IndeterminateLongOperationInteractionInterface reporter;

        public TreeJogger(TreeWalkingTool[] tools, IndeterminateLongOperationInteractionInterface reporter)
        {
            myTools = tools;
            this.reporter = reporter;
        }

        public void start(CoreDataSession session) throws TreeWalkerException
        {
            int trees = computeTrees();
            List myTrees = session.getExpectedNode("/trees").getChildren();
            for (Object myTree : myTrees) {
                CoreNode treeNode = (CoreNode) myTree;
                // A tree is walked only if at least one tool covers its type bit. For example,
                // masks 5 and 3 OR to 7, which covers tree types 1, 2 and 4.
                if ((treeNode.getTreeType() & trees) != 0)
                    start(treeNode);
            }

        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            reporter.reportProgress();

            boolean shouldWalk = false;
            for (int i = 0; i < myTools.length; i++)
            {
                TreeWalkingTool tool = myTools[i];

                // A tool examines only nodes in its own trees. Children are walked if any tool
                // asks for it, so a tool may see nodes below points where it returned false.
                if ((node.getTreeType() & tool.getTrees()) != 0 && tool.examineNode(node))
                    shouldWalk = true;
            }

            if (shouldWalk)
                walkChildrenList(node.getChildren());
        }

        private int computeTrees()
        {
            int trees = 0;
            for (int i = 0; i < myTools.length; i++)
                trees |= myTools[i].getTrees();

            return trees;
        }

        /**
         * Polled by the walker, so cancelling stops the walk between nodes rather than waiting for
         * it to finish.
         */
        protected boolean done()
        {
            return reporter.hasCancelled();
        }
    }
}
