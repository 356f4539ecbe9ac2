/*
 * Sets, changes and reloads the control program (equipment definition) of a CoreEquipmentNode.
 * Every error, confirmation, scope choice and merge-rule request goes through the
 * SetControlProgramInteraction given to the constructor. setControlProgram lowercases the name,
 * rejects phantom names for category-3145728 nodes, and then branches. A node with no definition
 * name goes to createNewEquipment, which makes real or phantom equipment depending on whether the
 * program is on disk. A node that has one goes through changeEquipment, changeControlProgram and
 * changeAndMergeControlProgram, which may prompt for scope and merge rules. The session is
 * committed only on Success, and reloadControlProgram reapplies the current definition separately.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.DeviceNodeHelper;

import java.util.List;

public class ChangeDefinitionEditor
{
    /**
     * Set once in the constructor and used by every path that can fail, be canceled or need a user
     * answer.
     */
    private SetControlProgramInteraction setControlProgramInteraction;

    /**
     * All user feedback goes through these hooks; the editor itself only returns results.
     */
    public interface SetControlProgramInteraction
    {
        void displayError(final String error);

        /**
         * Returning false makes createPhantomEquipment return Canceled before the node is touched.
         */
        boolean confirmTheCreationOfPhantomEquipment(final String controlProgram);

        /**
         * Scope of a change: This node only, All users of the old program, AllDriversOnThisNetwork
         * (turned into This for nodes not in category 3145728), or Cancel.
         */
        enum ChangeOption
        {
            This,
            All,
            AllDriversOnThisNetwork,
            Cancel
        }

        /**
         * Called only when other nodes share the old program; equipmentNodes holds those other
         * users, with the edited node already removed.
         */
        ChangeDefinitionEditor.SetControlProgramInteraction.ChangeOption promptForControlProgramChangeOptions(String newControlProgram,
                                                                                                              String oldControlProgram,
                                                                                                              boolean isDriver,
                                                                                                              CoreEquipmentNode node,
                                                                                                              List<CoreEquipmentNode> equipmentNodes);

        /**
         * A null return is taken as backing out: changeAndMergeControlProgram and
         * reloadControlProgram both return Canceled on it.
         */
        AttributeMergeRule getControlProgramMergeRules(CoreEquipmentNode node);
    }

    public ChangeDefinitionEditor(SetControlProgramInteraction setControlProgramInteraction)
    {
        this.setControlProgramInteraction = setControlProgramInteraction;
    }


    /**
     * Outcome of setControlProgram; only Success leads to a session commit.
     */
    public enum Result
    {
        Success,
        Failure,
        Canceled
    }

    /**
     * Entry point for assigning a program. Example: "AHU1" on a category-3145728 node becomes
     * "ahu1"; if that name is phantom, an error is shown and Failure is returned before any
     * change.
     */
    public Result setControlProgram(final CoreEquipmentNode node, String controlProgram, final AffectedNodes affectedNodes)
    {
        Result result = Result.Failure;

        // Lowercased once here; every lookup and the equality check in changeControlProgram use
        // this form.
        controlProgram = controlProgram.toLowerCase();

        // drivers may only use real (non-phantom) definitions
        if (NodeType.isInCategory(node.getNodeType(), 3145728) && isPhantomControlProgram(node, controlProgram))
        {
            setControlProgramInteraction.displayError("Drivers cannot have phantom definitions");
            return Result.Failure;
        }
        final String definitionName = node.getDefinitionName();
        // A null, empty or all-blank definition name counts as new equipment.
        if (definitionName == null || definitionName.trim().equals(""))
        {
            result = createNewEquipment(node, controlProgram);
        }
        else
        {
            // Equipment already has a definition
            result = changeEquipment(node, controlProgram, affectedNodes);
        }
        // Failure and Canceled skip the commit, so only a successful change is committed here.
        if (result == Result.Success)
        {
            node.getSession().commit();
        }
        return result;
    }

    /**
     * True only when findEquipmentDefinition returns a node; both a null result and
     * CoreNotFoundException count as absent.
     */
    protected boolean isControlProgramInMemory(CoreDataSession session, String controlProgram)
    {
        try
        {
            CoreEquipmentNode definitionNode = EquipmentDefinitionBuilder.findEquipmentDefinition(controlProgram, session);
            if (definitionNode == null)
                return false;
            else
                return true;
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Category-3145728 nodes are checked with isDriverOnDisk and all other nodes with
     * isDefinitionOnDisk.
     */
    protected boolean isControlProgramOnDisk(CoreEquipmentNode node, String controlProgram)
    {
        if (NodeType.isInCategory(node.getNodeType(), 3145728))
            return EquipmentDefinitionBuilder.isDriverOnDisk(controlProgram);
        return EquipmentDefinitionBuilder.isDefinitionOnDisk(controlProgram);
    }

    /**
     * Returns the bare program name, never null: the text after the last '/' of the definition
     * attribute's toString, or "" when the attribute is missing or null. Example: "defs/ahu1"
     * gives "ahu1", and "ahu1" with no slash is returned whole.
     */
    protected String getSafeControlProgram(CoreEquipmentNode node)
    {
        CoreNode definition = null;
        try
        {
            definition = node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }

        String controlProgramName = null;
        if (definition != null)
        {
            controlProgramName = definition.toString();
            int indexOfLastSlash = controlProgramName.lastIndexOf('/');
            if (indexOfLastSlash != -1)
                controlProgramName = controlProgramName.substring(indexOfLastSlash + 1);
        }
        if (controlProgramName == null)
            controlProgramName = "";
        return controlProgramName;
    }

    /**
     * A definition already in the session decides by its PHANTOM attribute, which defaults to
     * false. Otherwise the program is phantom exactly when it is not on disk.
     */
    public boolean isPhantomControlProgram(final CoreEquipmentNode node, final String controlProgram)
    {
        CoreEquipmentNode definitionNode = null;
        try
        {
            definitionNode = EquipmentDefinitionBuilder.findEquipmentDefinition(controlProgram, node.getSession());
        }
        catch (CoreNotFoundException e)
        {
            // no definition in memory
        }

        if (definitionNode != null)
        {
            return definitionNode.getBooleanAttribute(CoreNode.PHANTOM, false);
        }

        return !isControlProgramOnDisk(node, controlProgram);
    }

    /**
     * An on-disk program makes real equipment. Otherwise phantom equipment is made, and
     * confirmation is asked for only when no definition of that name is already in the session.
     */
    protected Result createNewEquipment(CoreEquipmentNode node, String controlProgram)
    {
        // Control program on disk: set real control program
        if (isControlProgramOnDisk(node, controlProgram))
            return createRealEquipment(node, controlProgram);

        // Not on disk: create phantom equipment. If already in memory, then no confirmation is required
        final boolean confirmationRequired = !isControlProgramInMemory(node.getSession(), controlProgram);
        return createPhantomEquipment(node, controlProgram, confirmationRequired);
    }

    /**
     * A non-phantom node whose new program is not on disk fails here, so real equipment cannot
     * become phantom. Phantom nodes may move to any name.
     */
    protected ChangeDefinitionEditor.Result changeEquipment(CoreEquipmentNode node,
                                                            String controlProgram,
                                                            final AffectedNodes affectedNodes)
    {
        if (!node.isPhantom() && !isControlProgramOnDisk(node, controlProgram))
        {
            setControlProgramInteraction.displayError("Error setting control program. Once equipment is real, it can no longer be made phantom");
            return Result.Failure;
        }

        return changeControlProgram(node, controlProgram, affectedNodes);
    }

    /**
     * Number of nodes that ControlProgramService reports as using the program in the given
     * database's session.
     */
    protected int getControlProgramUsageCount(DatabaseLord databaseLord, String controlProgram)
    {
        return ControlProgramService.getControlProgramUsageList(databaseLord.getSession(), controlProgram).size();
    }

    // Methods that actually do the work
    protected ChangeDefinitionEditor.Result createRealEquipment(CoreEquipmentNode node, String controlProgram)
    {

        // Any exception from setDefinition is shown as an invalid definition and returned as
        // Failure.
        try
        {
            node.setDefinition(controlProgram);
            return Result.Success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setControlProgramInteraction.displayError("The definition is invalid. " + e.getMessage());
            return Result.Failure;
        }
    }

    /**
     * Checks run in order: category 3145728, then protocol 524288, then the optional confirmation.
     * The definition is set only after all of them pass.
     */
    protected ChangeDefinitionEditor.Result createPhantomEquipment(CoreEquipmentNode node, String controlProgram, boolean confirmationRequired)
    {
        if (NodeType.isInCategory(node.getNodeType(), 3145728))
        {
            setControlProgramInteraction.displayError("Drivers cannot have phantom definitions.");
            return Result.Failure;
        }

        if (NodeType.getProtocol(node.getNodeType()) == 524288)
        {
            setControlProgramInteraction.displayError("Cannot have CMnet phantom control programs.");
            return Result.Failure;
        }

        // When no confirmation is required, the program is already in the session and the phantom
        // is attached directly.
        if (confirmationRequired)
            // test for user canceled operation
            if (!setControlProgramInteraction.confirmTheCreationOfPhantomEquipment(controlProgram)) return Result.Canceled;

        try
        {
            node.setDefinition(controlProgram);
            return Result.Success;
        }
        catch (Exception e)
        {
            setControlProgramInteraction.displayError("The definition is invalid. " + e.getMessage());
            return Result.Failure;
        }
    }


    /**
     * Returns Success with no changes when the new name equals the current one. Otherwise it
     * collects the other users of the old program and prompts for a scope only if there are any.
     */
    protected ChangeDefinitionEditor.Result changeControlProgram(CoreEquipmentNode node, final String newControlProgram, AffectedNodes affectedNodes)
    {
        final String oldControlProgram = getSafeControlProgram(node);
        if (oldControlProgram.equals(newControlProgram))
            return Result.Success;

        List<CoreEquipmentNode> coreEquipmentNodes = ControlProgramService.getControlProgramUsageList(node.getSession(), oldControlProgram);
        // The edited node is removed, so an empty list means no other equipment shares the old
        // program.
        coreEquipmentNodes.remove(node);

        SetControlProgramInteraction.ChangeOption changeOption;
        boolean isDriver = node.isInCategory(3145728);

        // No other users: the change applies to this node only, with no prompt.
        if (coreEquipmentNodes.isEmpty())
            changeOption = SetControlProgramInteraction.ChangeOption.This;
        else
        {
            changeOption = setControlProgramInteraction.promptForControlProgramChangeOptions(newControlProgram, oldControlProgram, isDriver, node, coreEquipmentNodes);
        }

        // The network-wide driver option only applies to drivers; for any other node it falls back
        // to This.
        if (changeOption == SetControlProgramInteraction.ChangeOption.AllDriversOnThisNetwork && !isDriver)
            changeOption = SetControlProgramInteraction.ChangeOption.This;

        // Cancel returns before any merge-rule prompt or change.
        if (changeOption == SetControlProgramInteraction.ChangeOption.Cancel)
            return Result.Canceled;

        return changeAndMergeControlProgram(node, newControlProgram, changeOption, affectedNodes);
    }

    /**
     * Applies the chosen scope and records the changed nodes in affectedNodes. Merge rules are
     * requested only when a category-2105344 phantom node moves to an on-disk program; in every
     * other case null rules are passed on. Any exception is shown as an invalid definition and
     * returns Failure.
     */
    private Result changeAndMergeControlProgram(final CoreEquipmentNode node, final String controlProgram, final SetControlProgramInteraction.ChangeOption changeOption, final AffectedNodes affectedNodes)
    {
        AttributeMergeRule rules = null;
        boolean checkRules =
                NodeType.isInCategory(node.getNodeType(), 2105344)
                        && node.isPhantom()
                        && isControlProgramOnDisk(node, controlProgram);
        if (checkRules)
        {
            rules = setControlProgramInteraction.getControlProgramMergeRules(node);
            if (rules == null)
                return Result.Canceled;
        }

        try
        {
            if (changeOption == SetControlProgramInteraction.ChangeOption.This)
            {
                // This: only this node changes, and the affected nodes are the occurrences that
                // findInAllTrees finds for it.
                node.changeDefinition(controlProgram, rules);
                final List<CoreNode> coreNodes = SiteBuilderUtility.findInAllTrees(node, node.getSession(), false);
                affectedNodes.addAffectedNodes(coreNodes);
            }
            else if (changeOption == SetControlProgramInteraction.ChangeOption.All)
            {
                // A phantom moving to a name that is neither in the session nor on disk is a pure
                // rename: the existing definition and all its equipment take the new name.
                // Otherwise every user of the current definition node is switched to the new
                // program.
                if (node.isPhantom() && !isControlProgramInMemory(node.getSession(), controlProgram) && !isControlProgramOnDisk(node, controlProgram))
                {
                    EquipmentDefinitionBuilder builder = new EquipmentDefinitionBuilder(node.getSession());
                    builder.renameAllEquipmentAndDefinition(node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION), controlProgram);
                }
                else
                {
                    final CoreEquipmentNode defNode = (CoreEquipmentNode) node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                    defNode.changeDefinitionForAll(controlProgram, rules);
                }

                // Looked up by the new name after the change, so the result covers every instance
                // and reference now using it.
                final List<CoreNode> coreNodes = SiteBuilderUtility.getAllEquipmentInstancesAndReferences(controlProgram, node.getSession());
                affectedNodes.addAffectedNodes(coreNodes);
            }
            else if (changeOption == SetControlProgramInteraction.ChangeOption.AllDriversOnThisNetwork)
            {
                // Finds the devices on this node's network that share its driver and replaces
                // their drivers; the equipment nodes returned by replaceDrivers are the affected
                // nodes.
                final CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                final DeviceNodeHelper helper = new DeviceNodeHelper(device);
                final List<CoreHWDevice> devices = helper.findDevicesWithMyDriverInNetwork();
                final List<CoreEquipmentNode> coreEquipmentNodes = helper.replaceDrivers(devices, controlProgram);
                affectedNodes.addAffectedNodes(coreEquipmentNodes);
            }
        }
        catch (Exception e)
        {
            setControlProgramInteraction.displayError("The definition is invalid. " + e.getMessage());
            return Result.Failure;
        }
        return Result.Success;
    }

    /**
     * Outcome of reloadControlProgram.
     */
    public enum ReloadResult
    {
        Failed,
        Success,
        Canceled
    }

    /**
     * Reapplies the node's current definition and asks for merge rules only when a phantom node's
     * program is now on disk. Any exception, including a missing definition attribute, yields
     * Failed.
     */
    public ChangeDefinitionEditor.ReloadResult reloadControlProgram(CoreEquipmentNode node, final AffectedNodes affectedNodes)
    {
        try
        {
            String controlProgram;
            try
            {
                CoreNode definitionNode = node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                controlProgram = definitionNode.toString();
                // A name with no '/' is kept whole, because lastIndexOf returns -1 and
                // substring(0) copies all of it.
                controlProgram = controlProgram.substring(controlProgram.lastIndexOf('/') + 1);
            }
            catch (CoreNotFoundException e)
            {
                e.printStackTrace();
                return ReloadResult.Failed;
            }
            AttributeMergeRule rules = null;
            if (node.isPhantom() && isControlProgramOnDisk(node, controlProgram))
            {
                rules = setControlProgramInteraction.getControlProgramMergeRules(node);
                if (rules == null)
                    return ReloadResult.Canceled;
            }
            node.reloadDefinition(rules);

            // The affected nodes are every instance and reference of the reloaded program, not
            // only this node.
            final List<CoreNode> coreNodes = SiteBuilderUtility.getAllEquipmentInstancesAndReferences(controlProgram, node.getSession());
            affectedNodes.addAffectedNodes(coreNodes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return ReloadResult.Failed;
        }

        return ReloadResult.Success;
    }
}
