/*
 * Checks that each equipment node's recorded tree assignment matches the trees in which links
 * actually point to it, and that control links to equipment exist, are unique and sit only in tree
 * type 2. runTool opens one session held in a static field and collects every equipment node's
 * full path. It then runs two scan-and-compare passes: setActualLocations builds a per-path bit
 * mask that compareLocations checks against node.getTrees(), and setCtrlLocations builds a set of
 * control-link targets that compareCtrlLocations checks against each node's control-device
 * attachment. Each mismatch becomes a Problem, and in autofix mode fixProblem writes the recorded
 * trees value back to the node.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnsureEquipmentTreeBits extends AbstractTool implements CustomTool
{
    /**
     * Static, so it is shared by all instances; runTool assigns it, and the private scan methods
     * rely on it being open while they run.
     */
    private static CoreDataSession session = null;
    private IndeterminateLongOperationInteractionInterface reporter;

    public void runTool(IndeterminateLongOperationInteractionInterface reporter)
    {
        this.reporter = reporter;

        try
        {
            session = CoreDataSession.open();

            List equipmentNodes = CoreEquipmentNode.getAllEquipmentInstances(session);
            // Paths rather than nodes are collected because the link TARGET attributes are matched
            // against full paths with contains.
            List equipment = new ArrayList(equipmentNodes.size());
            for (Object equipmentNode : equipmentNodes) {
                CoreNode node = (CoreNode) equipmentNode;
                equipment.add(node.getFullPath());
            }

            // The scan passes take the path list, while the compare passes take the node list, so
            // both lists must be built first.
            Map treeLocations = setActualLocations(equipment);

            compareLocations(treeLocations, equipmentNodes);

            Set ctrlTargets = setCtrlLocations(equipment);

            compareCtrlLocations(ctrlTargets, equipmentNodes);
        }
        catch (CoreDatabaseException e)
        {
            // A database failure in any pass ends the whole check with one critical, non-fixable
            // problem that carries the session; problems already added stay.
            String descr = "The Equipment Assignment integrity tool could not analyze the data.";
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, false, session);
            addProblem(myProblem);
        }
        finally
        {
            // Closes the session whether the passes completed or threw.
            if (session != null)
                session.close();
        }
    }

    /**
     * Maps each equipment path to a MutableInteger whose value is 1 ORed with the tree type of
     * every counted link to it, while seen holds only the link tree types. Example: links to P in
     * tree types 2 then 16 give value 1|2|16 = 19 and seen 18; a further link in type 2 finds seen
     * & 2 != 0 and is reported as a duplicate, and the mask stays 19.
     */
    private HashMap setActualLocations(List eqList)
    {
        HashMap treeLocations = new HashMap();

        // check all "regular" link types
        short[] types = new short[]{2, 3};
        // Only nodes of types 2 and 3 are scanned as links here.
        List links = session.selectNodesByType(types);

        for (Object link1 : links) {
            CoreNode link = (CoreNode) link1;

            String target = link.getAttribute(CoreNodeConstants.TARGET);
            // links in tree types 8 and 4 are not counted
            if (link.getTreeType() != 8 && link.getTreeType() != 4
                    && eqList.contains(target)) {
                int treeType = link.getTreeType();
                MutableInteger mappedValue = (MutableInteger) treeLocations.get(target);
                if (mappedValue == null) {
                    mappedValue = new MutableInteger();
                    treeLocations.put(target, mappedValue);
                } else if ((mappedValue.seen & treeType) != 0) {
                    String descr = "Equipment " + target + " is in a tree more than once. " + "Please find and delete the duplicate instance.";
                    ProblemData data = new ProblemData(link, treeType);
                    Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                    addProblem(myProblem);
                }
                mappedValue.value |= treeType;
                mappedValue.seen |= treeType;
            }
            // Progress is reported once per scanned link, whether or not it was counted.
            reporter.reportProgress();
        }

        return treeLocations;
    }

    /**
     * Example: a node with no counted links and getTrees() of 1 passes, because 1 is the mask's
     * starting value; with 3 it is reported with fix value 1. A mask of 19 against 3 is reported
     * with fix value 19. Both kinds of problem are fixable.
     */
    private void compareLocations(Map treeLocations, List equipment)
    {
        for (Object anEquipment : equipment) {
            CoreNode node = (CoreNode) anEquipment;

            int treeAttr = node.getTrees();
            MutableInteger mappedValue = (MutableInteger) treeLocations.get(node.getFullPath());
            if (mappedValue == null && treeAttr != 1) {
                String descr = "Equipment " + node + " was not found in the trees it is assigned to.";
                ProblemData data = new ProblemData(node, 1);
                Problem myProblem = new Problem(descr, Problem.ERROR, true, data);
                addProblem(myProblem);
            } else if (mappedValue != null && mappedValue.value != treeAttr) {
                String descr = "Equipment " + node + " is not properly marked for the trees it is assigned to.";
                ProblemData data = new ProblemData(node, mappedValue.value);
                Problem myProblem = new Problem(descr, Problem.ERROR, true, data);
                addProblem(myProblem);
            }
            reporter.reportProgress();
        }
    }

    // control links are only expected in tree type 2; collects their equipment targets
    private Set setCtrlLocations(List eqList)
    {
        List ctrlLinks = session.selectNodesByType((short) 71);
        Set rtnLinks = new HashSet();

        for (Object ctrlLink1 : ctrlLinks) {
            CoreNode ctrlLink = (CoreNode) ctrlLink1;
            String target = ctrlLink.getAttribute(CoreNodeConstants.TARGET);
            int treeType = ctrlLink.getTreeType();
            if (treeType != 2) {
                String descr = "Equipment " + target + " has a control link to a " + "tree that does not support control links.";
                ProblemData data = new ProblemData(ctrlLink, treeType);
                Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                addProblem(myProblem);
            } else if (eqList.contains(target) && !rtnLinks.add(target)) {
                String descr = "Equipment " + target + " has more than one control link. " +
                        "Please find and delete duplicate instances from the network tree.";
                ProblemData data = new ProblemData(ctrlLink, treeType);
                Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                addProblem(myProblem);
            }
            reporter.reportProgress();
        }
        return rtnLinks;
    }

    /**
     * Only nodes whose isAttachedToControlDevice is true are checked; each one must have its path
     * in the set returned by setCtrlLocations.
     */
    private void compareCtrlLocations(Set ctrlTargets, List equipment)
    {
        for (Object anEquipment : equipment) {
            CoreNode node = (CoreNode) anEquipment;
            if (((CoreEquipmentNode) node).isAttachedToControlDevice()) {
                if (!ctrlTargets.contains(node.getFullPath())) {
                    String descr = "A link to control equipment " + node + " was not found in the network tree.";
                    ProblemData data = new ProblemData(node, 1);
                    Problem myProblem = new Problem(descr, Problem.ERROR, false, data);
                    addProblem(myProblem);
                }
            }
            reporter.reportProgress();
        }
    }

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
    }

    public NumericConstant getSpeed()
    {
        return SPEED_QUICK;
    }

    /**
     * Does nothing unless the current mode is MODE_AUTOFIX. It opens its own session with open(5),
     * maps the node recorded at scan time into that session, overwrites its trees with the
     * recorded value, and commits before setting the resolution text. The tool data must be a
     * ProblemData.
     */
    public void fixProblem(Problem problem, UIPrompter prompter) throws Exception
    {
        if (getCurrentMode() == MODE_AUTOFIX)
        {
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);

                ProblemData data = (ProblemData) problem.getToolData();
                CoreNode node = session.getCorrespondingCoreNode(data.node);
                int trees = data.trees;
                node.setTrees(trees);

                session.commit();
                problem.setResolution("Cleaned up trees assignment for equipment " + node);
            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }
    }

    /**
     * Returning false keeps the tool registered for non-developers, since Manager.addTool skips
     * developer-only tools for them.
     */
    protected boolean isDeveloperOnly()
    {
        return false;
    }

    /**
     * For tree-assignment mismatches, trees is the value fixProblem writes; for link problems, it
     * is the link's tree type.
     */
    private class ProblemData
    {
        public CoreNode node;
        public int trees;

        public ProblemData(CoreNode node, int trees)
        {
            this.node = node;
            this.trees = trees;
        }
    }

    /**
     * value starts at 1, so every compared mask has bit 1 set; seen starts at 0, so the first link
     * in a tree is never a duplicate.
     */
    private static class MutableInteger
    {
        public int value = 1;
        public int seen = 0;
    }
}
