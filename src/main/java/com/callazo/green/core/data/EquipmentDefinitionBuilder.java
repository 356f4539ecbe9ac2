/*
 * Builds equipment definitions (control programs) in the database from gcp data. loadGcpFromXml
 * finds an equipment or driver file on disk, parses its XML into a gcp node, reclassifies it and
 * stamps source-file attributes. createEquipmentDefinition then clones a master definition, plus
 * one microblock instance per gcp block, and applies defaults, display text, uids, edit privileges
 * and revision fixups. Other methods rename, compare, delete and edit definitions, including
 * phantom ones with no gcps of their own, and rebuild their object and schedulable node lists.
 * Definition base nodes are cached statically from the root session and re-resolved by dbid in the
 * caller's session; a per-builder map and a static map cache resolved microblock definitions and
 * definition aliases.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueLengthException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.LogicBuilderFileInfo;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixup;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixupFactory;
import com.callazo.green.core.data.gen5.Gen5GCPAugmenter;
import com.callazo.green.core.field.SourceFileInflatorDeflatorFactory;
import com.callazo.green.core.gcp.MblockClassification;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds an eqdef of nodes for a device by cloning from the master definitions.
 */
public class EquipmentDefinitionBuilder
{
    private static final CJTrace trace = new CJTrace(EquipmentDefinitionBuilder.class);
    public static final String equipmentPathBase = "/defs/equipment";
    /**
     * Cached root-session node for equipmentPathBase, reused until its session stops reporting
     * healthy; the gcp, cbs and gen5 cbs bases below are cached the same way.
     */
    private static CoreNode rootSessionEquipmentBase = null;
    public static final String gcpPathBase = "/defs/gcps";
    private static CoreNode rootSessionGcpBase = null;
    public static final String cbsPathBase = "/defs/cbs";
    private static CoreNode rootSessionCbsBase = null;
    public static final String gen5CbsPathBase = "/defs/cbs/gen5";
    private static CoreNode rootSessionGen5CbsBase = null;
    public static final String cbsModelPathBase = "/defs/cbs/modeled/bacnet";
    /**
     * A definition path ending with this name marks a meta microblock, for which getCbsDef builds
     * a fresh definition for each gcps block instead of reusing a cached one.
     */
    public static final String META_MB_DEF_NAME="m$mbmeta";
    /**
     * Unlike the other base caches this one is an instance field, so each builder resolves it from
     * the root session on its own first use.
     */
    private CoreNode rootSessionCbsModelBase = null;

    public static final String EQU_ZIP_EXT = ".equipment";
    public static final String LOGIC_ZIP_EXT = ".logic";
    public static final String DRIVER_ZIP_EXT = ".driver";
    public final static String DRIVERX_ZIP_EXT = ".driverx";

    /**
     * Filled lazily by getExpectedApplyDefaultFailures; maps a microblock node type to default
     * expressions whose evaluation failure is not reported in developer mode.
     */
    private static Map<Short, String[]> expectedApplyDefaultFailuresMap = null;
    /**
     * All lookups, clones, deletions and error logging of this builder go through this session.
     */
    private CoreDataSession session;

    /**
     * Turns GCP_TEXT resource keys into localized display attributes for cloned blocks and state
     * text entries.
     */
    private ResourceProcessor resourceProcessor;

    /**
     * Caches resolved definition nodes by definition path to avoid repeated expression evaluation.
     */
    private Map<String, CoreNode> nodeLookupMap = new java.util.HashMap<String, CoreNode>();

    /**
     * Shared by every builder: maps a DEFINITION value that did not resolve to the alias-prefixed
     * form that did. getFixedUpDefinition fills it, and entries are never removed.
     */
    private static Map<String, String> defAliasLookupMap = new java.util.HashMap<String, String>();

    public EquipmentDefinitionBuilder(CoreDataSession session)
    {
        this.session = session;
        this.resourceProcessor = new ResourceProcessor();
    }

    /**
     * The path lookup happens only in the root session, and only when the cached node is missing
     * or its session is unhealthy. The caller's session then fetches the same node by its dbid, so
     * each caller gets a node bound to its own session. The other base getters follow the same
     * pattern.
     */
    public static CoreNode getEquipmentDefinitionBase(CoreDataSession session)
    {
        if (rootSessionEquipmentBase == null || !rootSessionEquipmentBase.getSession().isHealthy()) {
                rootSessionEquipmentBase = CoreDataSession.getRootSession().getExpectedNode(
                        equipmentPathBase);
        }
        return session.getExpectedNode(rootSessionEquipmentBase.getDbidObject().longValue());
    }

    public static CoreNode getGcpDefinitionBase(CoreDataSession session)
    {
        if (rootSessionGcpBase == null || !rootSessionGcpBase.getSession().isHealthy()) {
                rootSessionGcpBase = CoreDataSession.getRootSession().getExpectedNode(gcpPathBase);
        }
        return session.getExpectedNode(rootSessionGcpBase.getDbidObject().longValue());
    }

    /**
     * Gen5 block definitions sit below cbsPathBase at gen5CbsPathBase and have their own cached
     * base.
     */
    public static CoreNode getGen5CbsDefinitionBase(CoreDataSession session)
    {
        if(rootSessionGen5CbsBase == null || !rootSessionGen5CbsBase.getSession().isHealthy()) {
            rootSessionGen5CbsBase = CoreDataSession.getRootSession().getExpectedNode(gen5CbsPathBase);
        }
        return session.getExpectedNode(rootSessionGen5CbsBase.getDbidObject().longValue());
    }

    public static CoreNode getCbsDefinitionBase(CoreDataSession session)
    {
        if (rootSessionCbsBase == null || !rootSessionCbsBase.getSession().isHealthy()) {
                rootSessionCbsBase = CoreDataSession.getRootSession().getExpectedNode(cbsPathBase);
        }
        return session.getExpectedNode(rootSessionCbsBase.getDbidObject().longValue());
    }

    /**
     * Same caching as the static getters, but the result is bound to workSession rather than to
     * the builder's own session.
     */
    private CoreNode getCbsModelDefinitionBase(CoreDataSession workSession)
    {
        if (rootSessionCbsModelBase == null || !rootSessionCbsModelBase.getSession().isHealthy()) {
                rootSessionCbsModelBase = CoreDataSession.getRootSession().getExpectedNode(cbsModelPathBase);
        }
        return workSession.getExpectedNode(rootSessionCbsModelBase.getDbidObject().longValue());
    }

    /**
     * Looks the name up directly under the equipment base; the cast assumes the child found there
     * is an equipment node.
     */
    public static CoreEquipmentNode findEquipmentDefinition(String name, CoreDataSession session) throws CoreNotFoundException
    {
        return (CoreEquipmentNode)getEquipmentDefinitionBase(session).getChild(name);
    }

    /**
     * A second GcpFile argument of false selects the equipment form of the file; isDriverOnDisk
     * passes true for the driver form.
     */
    public static boolean isDefinitionOnDisk(String name)
    {
        return new GcpFile(name, false).isOnDisk();
    }

    public static boolean isDriverOnDisk(String name)
    {
        return new GcpFile(name, true).isOnDisk();
    }

    /**
     * Phantom definitions are built from the shared 'phantom' gcp node, so no file is parsed. They
     * are flagged PHANTOM, take fixups for the current server revision and skip the signature
     * check. An existing definition with the same name is refused here, whereas
     * createEquipmentDefinition on its own would delete it.
     */
    public CoreNode makePhantomDefinition(String definitionName) throws  EquipmentValidationException, CoreNodeAlreadyExistsException
    {
        CoreNode eqDefBase = getEquipmentDefinitionBase(session);
        if(eqDefBase.hasChild(definitionName))
        {
            if (trace.on)
                trace.error("Cannot load over existing eqdef " + definitionName);
            throw new CoreNodeAlreadyExistsException("Cannot load control program \"" + definitionName + "\" it already exists");
        }
        CoreNode gcpDef = getGcpDefinitionBase(session).getExpectedChild("phantom");
        return createEquipmentDefinition( gcpDef, definitionName, definitionName, true, CJProduct.getServerRevision(), false);
    }

    /**
     * Loads the gcps from the equipment file into the DB and creates the control program from them.
     *
     * @param instanceNodeType       node type of equipment instance (to be created)
     * @param realEqDefName          file name of the control program
     * @param logicalEqDefName       preferred control program name
     * @param serverRevisionOfFixups server revision used to select the fixups to apply
     * @return the new control program node
     * @throws FileNotFoundException couldn't find the equipment file
     * @throws CJException           problem expanding or parsing the equipment file
     */
    public CoreNode loadEquipmentDefinition(short instanceNodeType, String realEqDefName, String logicalEqDefName, int serverRevisionOfFixups) throws FileNotFoundException, CJException
    {
        // Load the control program
        CoreNode gcpDef = loadGcpFromXml(instanceNodeType, realEqDefName, logicalEqDefName, false);
        // The real name is passed as the display/resource name and the logical name as the node
        // name. The definition is therefore created under the logical name while its text
        // resources are keyed by the file name, and the signature is checked.
        return createEquipmentDefinition(gcpDef,
                                         realEqDefName,
                                         logicalEqDefName,
                                         false,
                                         serverRevisionOfFixups,
                                         true);
    }

    /**
     * Rebuilds a definition from a gcp node already in the database, found under realEqDefName,
     * without reading any file or checking the signature.
     */
    public CoreNode recreateEquipmentDefinition(String realEqDefName, String logicalEqDefName, int serverRevisionOfFixups)
            throws CJException {
        CoreNode gcpDef = getGcpDefinitionBase(session).getChild(realEqDefName);
        return createEquipmentDefinition(gcpDef, realEqDefName, logicalEqDefName, false, serverRevisionOfFixups, false);
    }

    /**
     * Only the protocol part of each node type is compared, so any instance type and definition
     * type of the same protocol pass; isCreate only changes the verb in the message.
     */
    public static void validateDefinitionType(CoreNode eqDef, short instanceNodeType, boolean isCreate) throws CJException
    {
        if(NodeType.getProtocol(instanceNodeType)!=NodeType.getProtocol(eqDef.getNodeType()))
        {
            throw new CJException("It appears that Control Program '" + eqDef.getReferenceName() + "' is for the wrong protocol.  You are trying to "
            + (isCreate ? "create" : "modify") + " a " + getProtocolString(instanceNodeType) + " equipment, but the selected Control Program is for "
            + getProtocolString(eqDef.getNodeType()) + ".");
        }
    }

    /**
     * Maps the protocol part of a node type to a label for messages; 256 reads as BACnet, 524288
     * as CMnet and any other protocol as '<other>'.
     */
    private static String getProtocolString(short nodeType)
    {
        switch(NodeType.getProtocol(nodeType))
                {
                    case 256: return "BACnet";
                    case 524288: return "CMnet";
                    default:
                        return "<other>";
                }
    }

    /**
     *
     * @param eqList - a list of equipment to lock
     * @throws CoreNodeLockedException - if any of them are locked
     */
    public static void lockAllEquipmentInstances(List<CoreEquipmentNode> eqList) throws CoreNodeLockedException
    {
        // Locks are taken in list order. The first CoreNodeLockedException ends the loop, and
        // locks acquired before it are not released by this method.
        for(CoreEquipmentNode equipmentNode:eqList)
                equipmentNode.acquireLock();
    }

    /**
     * Checks if any object or leaf nodes of one definition are missing from the other
     *
     * @param def1
     *         first definition
     * @param def2
     *         second definition
     * @return true if object differences detected (in either direction), else false
     */
    public static boolean definitionsDifferInObjects(CoreNode def1, CoreNode def2)
    {

        // Each helper pass only looks for the first definition's nodes in the second, so running
        // it both ways finds nodes that exist in only one of them.
        return definitionsDifferInObjectIdsHelper(def1, def2, false)
               || definitionsDifferInObjectIdsHelper(def2, def1, false);
    }

    /**
     * Checks if object Id values differ for matching ref names
     *        ...not a complete attr check
     *
     * @param def1
     *         first definition
     * @param def2
     *         second definition
     * @return true if object differences detected (in either direction), else false
     */
    public static boolean definitionsDifferInObjectIds(CoreNode def1, CoreNode def2)
    {
        // Same two-way walk as above, but object nodes must also agree on object id and preset
        // flag.
        return definitionsDifferInObjectIdsHelper(def1, def2, true)
                  || definitionsDifferInObjectIdsHelper(def2, def1, true);
    }

    /**
     * Private helper to handle the walking for the 2 methods above
     *
     * @param def1 First
     * @param def2 Second
     * @param checkValues Only when true do we check the values
     * @return true if a difference was found
     */
    private static boolean definitionsDifferInObjectIdsHelper(CoreNode def1, CoreNode def2, final boolean checkValues)
    {
        // Final copies so the anonymous tester can capture both definitions.
        final CoreNode def1Final = def1;
        final CoreNode def2Final = def2;
        // The tester walks def1's tree. Returning null from processThisNode stops descent below a
        // node, and doneWalking ends the walk once foundTrouble is set.
        CoreNodeUtility.INodeTester nodeTester = new CoreNodeUtility.INodeTester()
        {
            private boolean foundTrouble = false;
            public boolean doneWalking() { return foundTrouble; }

            public List<CoreNode> processThisNode(CoreNode def1Node)
            {
                boolean isObject = def1Node.isInCategory(16384);
                // Object nodes are always checked. Category-64 nodes are checked for existence
                // only when values are not compared.
                if (isObject || (!checkValues && def1Node.isInCategory(64)))
                {
                    try
                    {
                        String relativePath = def1Node.getRelativePath(def1Final);
                        // If no node exists at the same relative path under def2, evalToNode
                        // throws, and the catch below counts that as a difference.
                        CoreNode def2Node = def2Final.evalToNode(relativePath);
                        if (checkValues && isObject)
                        {
                            CoreObjectNode def1ObjNode = (CoreObjectNode)def1Node;
                            CoreObjectNode def2ObjNode = (CoreObjectNode)def2Node;
                            // The preset flag and the object id must both match; either mismatch
                            // marks the definitions as different.
                            if ( def1ObjNode.isPresetObjectId() != def2ObjNode.isPresetObjectId())
                            {
                                if (trace.general)
                                    trace.info("Found trouble: " + def1ObjNode + " (" + (def1ObjNode.isPresetObjectId()?"" : "not ") + "preset) differs from " + def2ObjNode + " (" + (def2ObjNode.isPresetObjectId()?"" : "not ") + "preset)");
                                foundTrouble = true;
                            }
                            if (!def1ObjNode.getObjectId().equals(def2ObjNode.getObjectId()))
                            {
                                if (trace.general)
                                    trace.info("Found trouble: " + def1ObjNode + " (" + def1ObjNode.getObjectId() + ") differs from " + def2ObjNode + " (" + def2ObjNode.getObjectId() + ")");
                                foundTrouble = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception counts as a difference, including a missing node or a
                        // failed cast when def2's node at that path is not an object node.
                        if (trace.general)
                            trace.info("Found trouble b/c ex: ", e);
                        foundTrouble = true;
                    }
                }
                // Once trouble is found no children are returned, so the walk stops descending.
                return (foundTrouble ? null : def1Node.getChildren());
            }
        };
        CoreNodeUtility.treeNodeWalker(nodeTester, def1);
        return nodeTester.doneWalking();
    }

    /**
     * Update the definition for equipment
     *
     * @param eqList
     *         list of equipment
     * @param definition
     *         type of definition for the equipment
     * @param newRefName
     *         new definition refname
     */
    public void updateDefinitionForEquipment(List<CoreEquipmentNode> eqList, CoreNode definition, String newRefName)
            throws CJDataValueException, CoreDatabaseException
    {
        // The old name is read first because both renames below locate their nodes by it.
        String oldRefName = definition.getReferenceName();

    // need to rename 3 places, equipment def, gcp def, and the def node

        renameEquipmentDefinition(oldRefName, newRefName);
        // The equipment definition and its gcp node take the same new name, and each rename
        // deletes any node already holding that name. The definition's DEFINITION link is then
        // pointed at the renamed gcp.
        renameGcpDefinition(oldRefName, newRefName);
        CoreNode gcpNode = getGcpDefinitionBase(session).getChild(newRefName);
        definition.setCoreNodeAttribute(CoreNode.DEFINITION, gcpNode);

        // Instances refer to their definition by path, so the path is read after the rename and
        // written to each instance.
        String newDefPath = definition.getPath();

        for (CoreEquipmentNode eqNode : eqList)
            eqNode.setAttribute(CoreNode.DEFINITION, newDefPath);
        ScheduleUtility.SchedCatCache.clearCacheForDef(definition);
    }

    /**
     * Creates unique objects nodes for equipment on the same device
     *
     * @param equipments
     *         list of equipment to be processed
     */
    public static void updateObjectIDsForEquipments(List<CoreEquipmentNode> equipments)
    {
        // Works on a copy so the grouping below, which removes entries, leaves the caller's list
        // intact.
        List<CoreEquipmentNode> listOfEquipments = new ArrayList<CoreEquipmentNode>(equipments);

        // Detached equipment is dropped first, so it never reaches makeUniqueObjectIds.
        removeUnattachedEquipment(listOfEquipments);

        while (!listOfEquipments.isEmpty())
        {
        /*
        iterate over the remaining nodes, removing all equipment nodes that
        have the same parent device and processing them.
        */
            List<CoreEquipmentNode> eqForDevice = removeEquipmentForOneDeviceHelper(listOfEquipments);
            // Each pass removes one device's group from the list, so the loop ends once every
            // attached equipment has been grouped. Example: A and C on device d1 and B on d2 give
            // the groups [A, C] and then [B].
            CoreEquipmentNode firstEq = eqForDevice.get(0);
            try
            {
                // The device is found from the group's first equipment. If that fails, the whole
                // group is skipped and error 1002 is logged.
                CoreHWDevice device = (CoreHWDevice)firstEq.findMyDevice();
                device.makeUniqueObjectIds(eqForDevice);
            }
            catch (CoreNotFoundException ex)
            {
                String msg = "Cannot find device for equipment: " + firstEq;
                if (trace.on)
                    trace.error(msg, ex);
                firstEq.getSession().logError(1002, msg);
            }
        }
    }

    private static void removeUnattachedEquipment(List<CoreEquipmentNode> eqList)
    {
        Iterator<CoreEquipmentNode> iter = eqList.iterator();
        while (iter.hasNext())
        {
            CoreEquipmentNode test = iter.next();
            if (!test.isAttached())
                iter.remove();
        }
    }

    /**
     * Removes the head of the list and every later entry whose DEVICE attribute equals the head's.
     * A head without a DEVICE attribute forms a group of one.
     */
    private static List<CoreEquipmentNode> removeEquipmentForOneDeviceHelper(List<CoreEquipmentNode> equipments)
    {

        // start by taking one out of the original list and moving it to the result list
        CoreEquipmentNode eq = equipments.remove(0);
        List<CoreEquipmentNode> results = new ArrayList<CoreEquipmentNode>();
        results.add(eq);

        String devicePath = eq.getAttribute(CoreNode.DEVICE);
        if (devicePath == null)
            return results; //give up after first

        //iterate over the rest, removing all that have the same parent device
        Iterator<CoreEquipmentNode> iter = equipments.iterator();
        while (iter.hasNext())
        {
            CoreEquipmentNode test = iter.next();
            if (devicePath.equals(test.getAttribute(CoreNode.DEVICE)))
            {
                results.add(test);
                iter.remove();
            }

        }
        return results;
    }

    /**
     * remove control program if no equipment uses it
     *
     * @param defNode
     *         equipment node of control program to be removed
     * @return true if deleted
     */
    public static boolean removeDefinitionIfUnused(CoreNode defNode) throws CoreDatabaseException
    {
        // The cast assumes an equipment definition. A definition that still has any instance is
        // kept, and false is returned.
        if (((CoreEquipmentNode)defNode).hasInstances())
        {
            if (trace.general)
                trace.info("definition \"" + defNode + "\" is in use - not deleted");
            return false;
        } else
        {
            if (trace.general)
                trace.info("definition \"" + defNode + "\" is NOT in use - deleting");
            removeDefinition(defNode);
            return true;
        }
    }

    static void removeDefinition(CoreNode defNode) throws CoreDatabaseException
    {
        // The definition is deleted before its gcp. The gcp is looked up by the definition's
        // reference name in the gcp base of the definition's own session.
        defNode.delete();

        // phantom definitions have no gcps to remove
        if (!defNode.getBooleanAttribute(CoreNode.PHANTOM, false))
        {
            CoreNode gcpNode = getGcpDefinitionBase(defNode.getSession()).getChild(defNode.getReferenceName());
            gcpNode.delete();
        }
        if (trace.general)
            trace.error("WARNING - JSP/resources delete not implemented when deleting definition");
    }

    /**
     * constructs an equipment driver filepath
     *
     * @param fileName
     *         real device ccn refName <strong> without</strong> the extension
     * @return relative path of the equipment file
     */
    public static String getEquipmentFilePath(String fileName)
    {
        // Both tests compare against the same lowercase text, so the extension is appended exactly
        // when the name does not already end with '.equipment'. Example: 'ahu' gives 'programs' +
        // separator + 'ahu.equipment', while 'ahu.equipment' is kept as is.
        if(!fileName.endsWith(EQU_ZIP_EXT) || !fileName.endsWith(EQU_ZIP_EXT.toLowerCase()))
            {
                fileName = fileName + EQU_ZIP_EXT;
            }
        String rval = "programs" + File.separator + fileName;
        if (trace.general)
            trace.info("equipment driver file path is " + rval);
        return rval;
    }


    /**
     * constructs a driver filepath
     *
     * @param fileName
     *         real device ccn refName <strong>without </strong> the extension
     * @return relative path of the driver file
     */
    public static String getDriverFilePath(String fileName)
    {
        // Example: 'vav' becomes 'drivers' + separator + 'vav.driver'; a name already ending in
        // '.driver' is not extended.
        if (!fileName.endsWith(EquipmentDefinitionBuilder.DRIVER_ZIP_EXT))
        {
            fileName += EquipmentDefinitionBuilder.DRIVER_ZIP_EXT;
        }
        return "drivers" + File.separator + fileName;
    }

    /**
     * Only phantom definitions in category 4202496 may be edited this way. The block definition is
     * looked up in the cbs base and then the modeled base, and its first data child is cloned
     * under the definition with DEFINITION attributes fixed up. The display name key is copied
     * from the block definition.
     */
    public CoreNode addCBToPhantom(CoreEquipmentNode eqDefNode, String cbsEntry, String newRefName)
            throws IllegalArgumentException, CJException
    {
        if(!eqDefNode.isPhantom() || !eqDefNode.isInCategory(4202496))
            {
                throw new java.lang.IllegalArgumentException(eqDefNode + " is not a phantom equipment definition");
            }
        CoreNode blockDef = findBlockDefinition(cbsEntry);
        CoreNode cbsNode = getCBCloneChild(blockDef);
        CoreNode newCB = replicateCBInstance(eqDefNode, cbsNode, newRefName);
        newCB.setAttribute(CoreNode.DISPLAY_NAME_KEY, blockDef.getAttribute(CoreNode.DISPLAY_NAME_KEY));

        // The object and schedulable lists are derived from the definition's children, so they are
        // rebuilt after every change to its blocks.
        buildObjectNodesList(eqDefNode);
        buildSchedulableNodesList(eqDefNode);

        // Instances are reset so they pick up the changed block set.
        resetPhantomEquipmentInstances(eqDefNode);
        return newCB;
    }

    /**
     * For each instance the child list is marked modified in the session, and the cached children
     * and completeness flag are cleared so the next access reloads them before child categories
     * are refreshed.
     */
    private void resetPhantomEquipmentInstances(CoreEquipmentNode eqDefNode)
    {
        List<CoreEquipmentNode> allEq = CoreEquipmentNode.getEquipmentInstances(eqDefNode);
        for(CoreEquipmentNode eqInst:allEq)
                {
                    session.modifyCoreNode(eqInst, CoreNode.CHILD);
                    eqInst.setHasAllChildren(false);
                    // force re-get
                    eqInst.children = null;
                    eqInst.refreshChildrenCats(false);
                }
    }

    public void removeCBsFromPhantom(CoreEquipmentNode eqDefNode, Collection<String> refNameList) throws IllegalArgumentException, CoreDatabaseException {

        if( !eqDefNode.isPhantom() || !eqDefNode.isInCategory( 4202496 ) ) {
            throw new IllegalArgumentException( eqDefNode + " is not a phantom equipment definition" );
        }

        // Each child whose reference name is in refNameList is deleted; names with no matching
        // child are ignored.
        for( CoreNode child : eqDefNode.getChildren() ) {
            if( refNameList.contains( child.getReferenceName() ) ) {
                child.delete();
            }
        }

        buildObjectNodesList( eqDefNode );
        buildSchedulableNodesList( eqDefNode );

        resetPhantomEquipmentInstances( eqDefNode );
    }

    public void renameCBForPhantom(CoreEquipmentNode eqDefNode, String oldCBName, String newCBName)
            throws IllegalArgumentException, CoreNotFoundException, CoreNodeAlreadyExistsException
    {
        if(!eqDefNode.isPhantom() || !eqDefNode.isInCategory(4202496))
            {
                throw new java.lang.IllegalArgumentException(eqDefNode + " is not a phantom equipment definition");
            }
        if(trace.general)
                trace.info("Renaming CB for all with definition \"" + eqDefNode.getReferenceName() + "\"" +
                        " from \"" + oldCBName + "\" to \"" + newCBName + "\"");

            // The clash check comes before any rename, so a duplicate name leaves every node
            // unchanged.
            if(eqDefNode.hasChild(newCBName))
                {
                throw new CoreNodeAlreadyExistsException("Cannot rename, control program \"" + eqDefNode
                        .getReferenceName() + "\" already has a child named \"" + newCBName + "\"");
            }
        // need to change all occurances of this name
        CoreNode pointInDef = eqDefNode.getChild(oldCBName);
        // The definition point and each instance's point are all looked up by the old name before
        // anything is renamed.
        List<CoreEquipmentNode> allEq = CoreEquipmentNode.getEquipmentInstances(eqDefNode);

        List<CoreNode> pointsToBeRenamed = new ArrayList<CoreNode>(allEq.size());
        for(CoreEquipmentNode eqInst:allEq)
                {
                    pointsToBeRenamed.add(eqInst.getChild(oldCBName));
                }
        // The definition point is renamed and the derived lists rebuilt before the instance points
        // follow, so both lists record the new name.
        pointInDef.setReferenceName(newCBName);

        buildObjectNodesList(eqDefNode);
        buildSchedulableNodesList(eqDefNode);
        for(CoreNode point:pointsToBeRenamed)
                point.setReferenceName(newCBName);
    }

    /**
     * Sets one attribute value on the named point of a phantom definition and on the same-named
     * point of every instance. All points are looked up first, so a missing point throws
     * CoreNotFoundException before any value is written.
     */
    public void applyAttrForPhantomPoint(CoreEquipmentNode eqDefNode, String pointRefName, NodeAttribute attr, String attrValue)
            throws IllegalArgumentException, CoreNotFoundException, CJDataValueException
    {
        if(!eqDefNode.isPhantom() || !eqDefNode.isInCategory(4202496))
            {
                throw new java.lang.IllegalArgumentException(eqDefNode + " is not a phantom equipment definition");
            }
        if(trace.general)
                trace.info("Applying value \"" + attrValue + "\" for attribute \"" + attr
                        + "\" on phantom point \"" + pointRefName + "\" for all instances of definition \"" + eqDefNode + "\"");


        CoreNode pointInDef = eqDefNode.getChild(pointRefName);
        List<CoreEquipmentNode> allEq = CoreEquipmentNode.getEquipmentInstances(eqDefNode);

        List<CoreNode> pointsNeedingSetAttr = new ArrayList<CoreNode>(allEq.size());
        for(CoreEquipmentNode eqInst:allEq)
                pointsNeedingSetAttr.add(eqInst.getChild(pointRefName));

        pointInDef.setAttribute(attr, attrValue);
        for(CoreNode point:pointsNeedingSetAttr)
                point.setAttribute(attr, attrValue);
    }

    /**
     * Instances are collected while the definition still has its old name; afterwards each
     * instance's DEFINITION is set to the renamed node.
     */
    public void renameAllEquipmentAndDefinition(CoreNode eqDefNode, String newRefName)
    {
        if(trace.general)
                trace.info("Renaming control program \"" + eqDefNode.getReferenceName() + "\" to \"" + newRefName +
                        "\"");

        List<CoreEquipmentNode> allEq = CoreEquipmentNode.getEquipmentInstances(eqDefNode);

        eqDefNode.setReferenceName(newRefName);

        // point every instance at the renamed definition
        int size = allEq.size();
        for(int i = 0; i < size;i++)
                {
                CoreEquipmentNode eqInst = allEq.get(i);
                eqInst.setCoreNodeAttribute(CoreNode.DEFINITION, eqDefNode);
            }
    }

    /**
     * A definition already holding the new name is deleted first so the rename cannot clash with
     * it.
     */
    private void renameEquipmentDefinition(String definitionName, String newDefinitionName) throws CoreDatabaseException
    {
        CoreNode eqDefBase = getEquipmentDefinitionBase(session);
        if (trace.general)
            trace.info("renaming equipment \"" + definitionName + "\" to \"" + newDefinitionName + "\"");
        if (eqDefBase.hasChild(newDefinitionName))
            eqDefBase.getChild(newDefinitionName).delete();

        CoreNode eqDefNode = eqDefBase.getChild(definitionName);
        eqDefNode.setReferenceName(newDefinitionName);
    }

    /**
     * Returns quietly when no gcp exists under the old name; otherwise any gcp already holding the
     * new name is replaced.
     */
    private void renameGcpDefinition(String definitionName, String newDefinitionName) throws CoreDatabaseException
    {
        CoreNode gcpDefBase = getGcpDefinitionBase(session);
        if (!gcpDefBase.hasChild(definitionName))
            return;
        if (trace.general)
            trace.info("renaming GCP \"" + definitionName + "\" to \"" + newDefinitionName + "\"");
        if (gcpDefBase.hasChild(newDefinitionName))
            (gcpDefBase.getChild(newDefinitionName)).delete();

        CoreNode gcpDefNode = gcpDefBase.getChild(definitionName);
        gcpDefNode.setReferenceName(newDefinitionName);
    }
    /**
     * Loads the gcps of an equipment or driver file into the DB
     *
     * @param instanceNodeType      node type of the equipment instance
     * @param realDefinitionName    file name of the control program
     * @param logicalDefinitionName preferred control program name
     * @param asTransient           when true the gcps are loaded under /tmp
     * @return the loaded gcp node
     * @throws FileNotFoundException if gcps cannot be found
     * @throws CJException           if the file cannot be expanded or parsed
     */
    public CoreNode loadGcpFromXml(short instanceNodeType, String realDefinitionName, String logicalDefinitionName, boolean asTransient) throws FileNotFoundException, CJException {
        if (trace.general) {
            trace.info("loading gcps for equipment " + logicalDefinitionName);
        }

        // Options handed to CoreXml.readXML: the logical name, the gcp type expected for this
        // instance node type, the expected file-side name and a flag about unknown node types.
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("LOGICAL_GCP_NAME", logicalDefinitionName);
        options.put("EXPECTED_GCP_TYPE", getExpectedGcpType(instanceNodeType));
        // For instance types in category 1048576 the discovered-driver suffix is stripped from the
        // real name before it is passed as the expected gcp name.
        if(NodeType.isInCategory(instanceNodeType, 1048576))
            options.put("EXPECTED_GCP_NAME", CoreEquipmentNode.stripDiscoveredDriverSuffix(realDefinitionName));
        else
            options.put("EXPECTED_GCP_NAME", realDefinitionName);
        options.put("IGNORE_UNKNOWN_NODETYPES", Boolean.TRUE);

        // A transient load is later looked up under /tmp instead of the gcp base.
        if (asTransient) {
            options.put("TRANSIENT_GCP_DATA", Boolean.TRUE);
        }

        // Order matters. The file is located first, in driver form and then equipment form. Cached
        // text resources for the name are cleared before the parse, and the Gen5 augmenter runs
        // only on the parsed gcp node.
        GcpFile gcpFile = createGCPFile(realDefinitionName);
        purgeCachedLanguageResources(realDefinitionName);
        CoreNode gcpNode = parseDefinitionXml(realDefinitionName, options, logicalDefinitionName, gcpFile, asTransient);
        augmentEquipmentDefinition(gcpFile, gcpNode);
        return gcpNode;
    }

    /**
     * The bundle key prefix is the equipment class loader's resource directory joined with the
     * real definition name.
     */
    private void purgeCachedLanguageResources(String realDefinitionName) {
        String resourceKeyPrefix = ResourceProcessor.getEquipmentClassLoader().getResourceDirectory() + File.separator + realDefinitionName;
        PropertyResource.clearBundle(resourceKeyPrefix);
    }


    /**
     * The driver form is tried before the equipment form; FileNotFoundException is thrown only
     * when neither is on disk.
     */
    private GcpFile createGCPFile(String realDefinitionName) throws FileNotFoundException {
        GcpFile gcpFile = new GcpFile(realDefinitionName, true);
        if (!gcpFile.isOnDisk()) {
            gcpFile = new GcpFile(realDefinitionName, false);
            if (!gcpFile.isOnDisk()) {
                String msg = "Cannot find " + realDefinitionName + ".equipment";
                throw new FileNotFoundException(msg);
            }
        }
        return gcpFile;
    }

    /**
     * Passes the file's absolute path and the parsed gcp node to Gen5GCPAugmenter.
     */
    private void augmentEquipmentDefinition(GcpFile gcpFile, CoreNode gcpNode) {
        Path absolutePath = gcpFile.getAbsolutePath();
        Gen5GCPAugmenter gen5Augmenter = new Gen5GCPAugmenter();
        gen5Augmenter.augment(absolutePath, gcpNode);
    }

    /**
     * Copies the file into the system directory if needed, opens its XML stream and reads it into
     * the session, then post-processes the gcp node found under the logical name. Copy and read
     * failures are wrapped in CJException with a message for the user.
     */
    private CoreNode parseDefinitionXml(String defName, Map<String, Object> options, String logicalDefinitionName, GcpFile gcpFile, boolean asTransient) throws FileNotFoundException, CJException {
        try {
            gcpFile.copyToSystemIfNecessary();
        } catch (IOException e) {
            throw new CJException("An error occurred while copying the " + gcpFile.getGCPFileType().name() + " to the system.  Error: " + e.getMessage(), e);
        }
        final InputStream stream;
        try {
            stream = getXMLInputStream(gcpFile);
        } catch(CJException e) {
            // The renamed-file message is chosen first, and only when the file records an original
            // name that differs from defName. Otherwise the message depends on
            // isLogicBuilderCreatedEquipment.
            String originalName = gcpFile.getOriginalNameIfRenamed();
            if (originalName != null && !defName.equals(originalName)) {
                if (gcpFile.isLogicBuilderCreatedEquipment())
                    throw new CJException("This file appears to have been renamed from '" + originalName + "' to '" +
                            defName + "'. Equipment files cannot be renamed. Rename it back to '" +
                            originalName + "' and try adding it again.");
                else
                    throw new CJException("This file appears to have been renamed from '" + originalName + "' to '" +
                            defName + "'. Driver files cannot be renamed. Rename it back to '" +
                            originalName + "' and try adding it again.");
            }
            if(gcpFile.isLogicBuilderCreatedEquipment())
                throw new CJException("The definition for '" + defName + "' appears to have compile errors. You must correct any errors in Eikon LogicBuilder before attaching it.");
            else
                throw new CJException("The definition for '" + defName + "' does not appear to be a valid equipment file.");
        }

        try {
            File file = new File(Core.getSystemDirectory(), gcpFile.getRelativeFilePath());
            // The options map is passed to readXML cast to HashMap, together with the file's path
            // under the system directory.
            CoreXml.readXML(file.getPath(), stream, session, (HashMap) options);
        } catch (IOException e) {
            throw new CJException("An error occurred while reading the " + gcpFile.getGCPFileType().name() + " file.  Error: " + e.getMessage(), e);
        } catch (CoreXmlParsingException e) {
            // A CJException wrapped in the parsing error is rethrown unchanged so its own message
            // reaches the user. Other parse failures become a corrupt-data message chosen by file
            // type.
            Throwable cause = e.getCause();
            if(cause instanceof CJException)
                throw (CJException) cause;
            else if(gcpFile.getGCPFileType().isDriver())
                throw new CJException("The driver data is corrupt.  Please replace the file and try again.", e);
            else
                throw new CJException("The equipment data is corrupt.  Please remake the definition file and try again.", e);
        } finally {
            // Runs on every path, closing both the stream and the zip the file was read from.
            IOUtils.closeQuietly(stream);
            gcpFile.closeZipFileQuiet();
        }
        final CoreNode gcpNode;
        if (asTransient) {
            // The parsed gcp must exist under the logical name in /tmp or in the gcp base;
            // getExpectedChild throws otherwise.
            gcpNode = session.getExpectedNode("/tmp").getExpectedChild(logicalDefinitionName);
        } else {
            gcpNode = getGcpDefinitionBase(session).getExpectedChild(logicalDefinitionName);
        }

        // recheckCarrier is false here, so a gcp already classified with the _CARRIER constant is
        // not rescanned.
        ensureClassification(gcpNode, false);
        setCarrierGcpFlags(gcpNode);

        gcpNode.setAttribute(CoreNodeConstants.FILE_PATH, gcpFile.getRelativeFilePath());
        // Records the relative file path and the file's permissions string on the gcp node.
        gcpNode.setAttribute(CoreNodeConstants.MARKERP, gcpFile.getPermissionsAsEncryptedString());
        try {
            // A gcp without GCP_TYPE counts as BEQU. Only BEQU gcps get their signature and date
            // stamped, and a failure there is logged as a fault instead of aborting the load.
            String type = gcpNode.getAttribute(CoreNode.GCP_TYPE, "BEQU");
            if (type.equalsIgnoreCase("BEQU"))
                setSourceFileAttrs(gcpFile, gcpNode);
        } catch (CJException e) {
            CoreProduct.logFault(e.getMessage());
        }

        if (trace.general) {
            trace.info("gcps for equipment " + logicalDefinitionName + " loaded");
        }
        return gcpNode;
    }

    /**
     * J5DriverDefinitionBuilder supplies the stream when it returns one; otherwise the GcpFile's
     * own XML stream is used.
     */
    private InputStream getXMLInputStream(GcpFile gcpFile) throws CJException {
        Optional<InputStream> optional = new J5DriverDefinitionBuilder().getXMLInputStream(gcpFile);
        if(optional.isPresent())
            return optional.get();
        return gcpFile.getXMLInputStream();
    }

    /**
     * For logic-format files the signature comes from the logic file, falling back to the logic
     * inflator/deflator when CoreNodeUtility returns null. The date is read from the file info
     * unless the file was created by a gateway. Other files take the signature from
     * equipment_info/auto_version. MOD_DATE holds GMT milliseconds and stays 0 when no date is
     * read.
     */
    public static void setSourceFileAttrs(GcpFile gcpFile, CoreNode gcpNode) throws CJException {
        long modifiedDateInMillis = 0l;
        String downloadSignature;

        if(gcpFile.isLogicFormat()) {
            final File logicFile = gcpFile.getEquipmentFile();
            downloadSignature = CoreNodeUtility.getDownloadSignature(logicFile);
            if(downloadSignature == null) {
                SourceFileInflatorDeflator deflator = SourceFileInflatorDeflatorFactory.getLogicFileInflatorDeflator();
                downloadSignature = deflator.getDownloadSignature(logicFile);
            }
            if (!gcpFile.isGatewayCreatedEquipment()) {
                final LogicBuilderFileInfo.EquipmentFileInfo fileInfo = LogicBuilderFileInfo.readFileInfo(logicFile);
                Date modifiedDate = fileInfo.getFileModifiedDate();
                if (trace.on) {
                    trace.info("Using last modified date from logic file: " + modifiedDate);
                }
                modifiedDateInMillis = CJTimeStamp.getMillisAtGmt(modifiedDate);
            }
        } else {
            downloadSignature = gcpNode.evalToNode("equipment_info/auto_version").getValueString();
        }


        gcpNode.setAttribute(CoreNode.DOWNLOAD_SIGNATURE, downloadSignature);
        gcpNode.setAttribute(CoreNode.MOD_DATE, String.valueOf(modifiedDateInMillis));
    }

    /**
     * Returns the expected gcp type for the given equipment node type.  If the node type is unknown,
     * then an exception will be thrown.
     *
     * @param nodeType node type of the equipment
     * @return The expected gcp type
     */
    public static String getExpectedGcpType(short nodeType) {
        // Five instance types use their own type name and five map to a paired type; for example,
        // 255 loads a gcp of type 253. Any other type raises CoreIntegrityException before
        // loadGcpFromXml touches a file.
        switch (nodeType) {
            case 205:
                return NodeType.toString((short) 207);
            case 207:
            case 253:
            case 302:
            case 306:
            case 603:
                return NodeType.toString(nodeType);
            case 255:
                return NodeType.toString((short) 253);
            case 303:
                return NodeType.toString((short) 302);
            case 307:
                return NodeType.toString((short) 306);
            case 605:
                return NodeType.toString((short) 603);
            default:
                throw new CoreIntegrityException("Unimplemented equipment node type " + nodeType);
        }
    }

    /**
     * The whole reference name must match: letters, digits, '-', '_' or '%', then '_en_' and
     * exactly six or eight digits. Example: 'ahu-1_en_123456' matches, but 'ahu-1_en_1234567' does
     * not.
     */
    private static final Pattern PICDEF_ENGLISH_EQUIPMENT_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-_%]*_en_(\\d{6}|\\d{8})");
    private static final Pattern PICDEF_METRIC_EQUIPMENT_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-_%]*_me_(\\d{6}|\\d{8})");

    /**
     * This method determines if an equipment definition is from the 3.1 PIC Integrator library.
     *
     * @param gcpNode The GCP node to check
     * @return true if this is a 3.1 PIC Integrator library defintion
     * @throws CJException if it is not possible to determine the equipment classification
     */
    public static boolean isPicDefLibraryEquipment(CoreNode gcpNode) throws CJException {
        // Only gcps classified with the _31INTEGRATOR constant are checked by name. A missing
        // equipment_info or classification node takes the CJException path and returns false.
        try {
            final CoreNode eqInfoNode = gcpNode.getChild("equipment_info");
            final CoreEnumeratedNode eqClass = (CoreEnumeratedNode)eqInfoNode.getChild("equipment_classification");
            final EquipmentClassification eqc = EquipmentClassification.findConstant(eqClass.getValue());
            if(eqc != EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR) {
                return false;
            } else {
                // check for english or metric 31 integrator
                Matcher m_en = PICDEF_ENGLISH_EQUIPMENT_NAME_PATTERN.matcher(gcpNode.getReferenceName());
                Matcher m_me = PICDEF_METRIC_EQUIPMENT_NAME_PATTERN.matcher(gcpNode.getReferenceName());
                return m_en.matches() || m_me.matches();
            }
        } catch (CJException e) {
            if(trace.on) { trace.error("Cannot determine equipment classification for " + gcpNode, e); }
            return false;
        }

    }

    /**
     * Applies only when isPicDefLibraryEquipment is true. Each of the three equipment_info flags
     * is created only when absent, so existing values are never overwritten. metric is true when
     * the name matches the metric pattern, e.g. 'ahu_me_12345678'.
     */
    public static void setCarrierGcpFlags(CoreNode gcpNode) throws CJException {
        if (!isPicDefLibraryEquipment(gcpNode)) return;

        final CoreNode eqInfoNode = gcpNode.getChild("equipment_info");

        String toolsLockedRefName = "tool_locked";
        if(!eqInfoNode.hasChild(toolsLockedRefName)) {
            CoreNode toolLocked = eqInfoNode.createChild((short) 401, "tool_locked");
            toolLocked.setBooleanAttribute(CoreNode.VALUE, true);
        }

        String lastEditedByRefName = "last-edited-by";
        if(!eqInfoNode.hasChild(lastEditedByRefName)) {
            CoreNode lastEditedBy = eqInfoNode.createChild((short) 407, lastEditedByRefName);
            lastEditedBy.setValueString("CcnAutoDiscover");
        }

        String metricRefName = "metric";
        if(!eqInfoNode.hasChild(metricRefName)) {
            CoreNode metric = eqInfoNode.createChild((short) 401, metricRefName);
            boolean isMetric = PICDEF_METRIC_EQUIPMENT_NAME_PATTERN.matcher(gcpNode.getReferenceName()).matches();
            metric.setBooleanAttribute(CoreNode.VALUE, isMetric);
        }
    }

    /**
     * Driver gcps (BDRV, CDRV) and CEQU gcps are returned untouched. Other gcps are rescanned only
     * under the NORMAL, ALC_MODELED or MODELED classification, or the _CARRIER one when
     * recheckCarrier is true. The scan decides whether the gcp is fully modeled or uses the ccndev
     * executable block.
     */
    public static void ensureClassification(CoreNode gcpNode, boolean recheckCarrier)
    {
        String gcpType = gcpNode.getAttribute(CoreNode.GCP_TYPE);
        if( (gcpType != null) &&  ( gcpType.equalsIgnoreCase("BDRV")  ||  gcpType.equalsIgnoreCase("CDRV") ) )
            return; // drivers are not reclassified
        if( gcpType != null && gcpType.equalsIgnoreCase("CEQU") )
            return;	// cm equipment is not reclassified
        // if all microblocks are modeled. We need to convert the
        // classification from user to modeled

        List<CoreNode> gcpsBlockChildren;
        CoreEnumeratedNode eqClass;
        CoreNode driverClasses;
        boolean isToolGenerated = false;
        try{
            gcpsBlockChildren = gcpNode.getChild("blocks").getSortedChildren();
            CoreNode eqInfoNode = gcpNode.getChild("equipment_info");
            eqClass = (CoreEnumeratedNode)eqInfoNode.getChild("equipment_classification");

            // The current value is saved before any reclassification, on every call that gets this
            // far, even when no scan follows.
            saveOriginalEquipmentClassification(eqClass);

            final EquipmentClassification eqc =  EquipmentClassification.findConstant(eqClass.getValue());
            boolean doCheck =  (eqc == EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL ||
                                 eqc == EquipmentClassification.EQUIPMENT_CLASSIFICATION_ALC_MODELED||
                                 eqc == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED);
            if(recheckCarrier && eqc == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER)
                doCheck=true;

            if (!doCheck)
                return;

            // A missing tool_locked child leaves isToolGenerated false. Any lookup failure above
            // abandons the reclassification after tracing it.
            driverClasses = eqInfoNode.getChild("driver_classifications");
            if(eqInfoNode.hasChild("tool_locked"))
                isToolGenerated = eqInfoNode.getExpectedChild("tool_locked").asBoolean().getValue(false);

        } catch(CJException ignored) {
            if(trace.on) {trace.error("Cannot determine equipment classification for " + gcpNode, ignored);}
            return;
        }

        boolean foundOther = false;
        boolean foundModeled = false;
        boolean foundCarrier = false;

        // Each block falls into one bucket; common blocks are ignored, and blocks whose
        // classification throws are skipped. Example: one modeled block plus common blocks sets
        // only foundModeled, while one more non-modeled block also sets foundOther.
        for( CoreNode block : gcpsBlockChildren) {
            try {
                MblockClassification mc = MpxDeviceUtilities.getMblockClassification( block );
                if( mc == MblockClassification.MBLOCK_COMMON ) {
                    // common microblocks do not affect the classification
                    continue;
                } else if( mc == MblockClassification.MBLOCK_MODELED ) {
                    foundModeled = true;
                } else if( mc == MblockClassification.MBLOCK_EXECB &&
                           block.getAttribute(CoreNode.DEFINITION).equalsIgnoreCase("/defs/cbs/m$ccndev")) {
                    foundCarrier = true;
                } else {
                    foundOther = true;
                }
            } catch (CJException e) {
                //no big deal
            }
        }

        // Fully modeled means at least one modeled block and no other kind. The classification is
        // changed only from NORMAL, but the program block is pointed at the modeled main
        // definition in either case.
        if (foundModeled && !foundOther) {
            EquipmentClassification eqClassValue = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;

            // Only set values if defaults
            try
            {
                eqClassValue = EquipmentClassification.findConstant(eqClass.getValue());
            }
            catch (CJDataValueException e)
            {
            }
            if (eqClassValue == EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL)
            {
                eqClass.setValue(EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED.intValue());
                // Driver classifications become a space-padded list holding only the modeled
                // value.
                driverClasses.setValueString(" "+Integer.toString(DriverClassification.DRIVER_CLASSIFICATION_MODELED.intValue())+" ");
            }

            // point the program block at the modeled program definition
            try {
                CoreNode program_node = gcpNode.getChild("blocks").getChild("program");
                program_node.setAttribute(CoreNode.DEFINITION, "/defs/cbs/modeled/bacnet/m$mbprg_main");
            }
            catch (CoreNotFoundException ex) {
                System.out.println("Could not find program node under: " + gcpNode);
            }
            catch (CJDataValueException e) {
                System.out.println("Definition value incorrect for program node");
            }
        } else if(foundCarrier) {
            // Reached when the gcp is not fully modeled but uses the ccndev block: tool-locked
            // gcps get the _CARRIER constant and all others the _31INTEGRATOR one.
            if (isToolGenerated) {
                eqClass.setValue(EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER.intValue());
            } else {
                eqClass.setValue(EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR.intValue());
            }

        }
    }

    /**
     * Creates equipment_classification_original beside the classification node when missing and
     * overwrites it on every call, so it holds the value seen by the latest call.
     */
    private static void saveOriginalEquipmentClassification(CoreEnumeratedNode eqClassNode) {
        CoreEnumeratedNode originalClassNode;
        try {
            originalClassNode = (CoreEnumeratedNode)eqClassNode.getParent().getChild("equipment_classification_original");
        } catch (CoreNotFoundException e) {
            //Add the node if it's not already there
            originalClassNode = (CoreEnumeratedNode) eqClassNode.getParent().createChild((short) 409, "equipment_classification_original");
        }
        String originalClassification = eqClassNode.getValueString();
        originalClassNode.setValueString(originalClassification);
    }

    /**
     * Deletes equipment def from DB.
     */
    private void deleteEquipmentDef(String defRefName)
    {

        // A definition that does not exist is not an error. A delete failure is logged as error
        // 1004 and rethrown as an unchecked exception.
        try
        {
            CoreNode eqBase = getEquipmentDefinitionBase(session);
            if (eqBase.hasChild(defRefName))
                (eqBase.getChild(defRefName)).delete();
        } catch (CoreDatabaseException ex)
        {
            String msg = "Cannot delete control program for " + defRefName + ": " + ex.getMessage();
            session.logError(1004, msg);
            throw new CJRuntimeException(msg);
        }
    }

    /**
     * PRIV_EDIT value, the string form of 0, used for blocks without an editpriv child and written
     * by EditPrivWalker.
     */
    private static String inheritString = Integer.toString(0);

    /**
     * Walks the whole subtree, since doneWalking never stops it, and resets PRIV_EDIT to
     * inheritString on every node that already has the attribute.
     */
    private static class EditPrivWalker implements CoreNodeUtility.INodeTester {

        public boolean doneWalking() {
            return false;
        }

        public List<CoreNode> processThisNode(CoreNode node) {
            if(node.hasAttribute(CoreNode.PRIV_EDIT)) {
                try {
                    node.setAttribute(CoreNode.PRIV_EDIT, inheritString);
                } catch (CJDataValueException ex) { // unexpected shouldn't have limits
                    trace.error("Cannot set PRIV_EDIT - ", ex);
                }
            }
            return node.hasChildren()? node.getChildren(): null;
        }
    }

    /**
     * Resolves the microblock definition node referenced by the DEFINITION attribute of a gcps block node.
     *
     * @param gcpsNode
     *         the gcps block node
     * @return the definition node
     */
    public CoreNode getCbsDef(CoreNode gcpsNode) throws CoreExpressionException
    {
        String defPath = gcpsNode.getAttribute(CoreNode.DEFINITION);

        // Decided from the attribute itself, before defPath can be replaced by a unique key below.
        boolean isMetaMicroblock = defPath.endsWith(META_MB_DEF_NAME);

        // Relative paths are resolved against the gcps node on every call and are never cached.
        if (!CoreNode.isPathAbsolute(defPath))
            return gcpsNode.evalToNode(defPath);

        {
            CoreNode cbsNode = nodeLookupMap.get(defPath);
            // Cached definitions are reused except for meta microblocks, which are built anew for
            // each gcps block.
            if (cbsNode == null || isMetaMicroblock)
            {
                try
                {
                    // The modeled base is tested first because its path also starts with
                    // cbsPathBase. The +1 skips the slash after the base, so
                    // '/defs/cbs/modeled/bacnet/m$mbprg_main' looks up child 'm$mbprg_main'.
                    if (defPath.startsWith(EquipmentDefinitionBuilder.cbsModelPathBase))
                    {
                        cbsNode = getCbsModelDefinitionBase(session).getChild(defPath.substring(cbsModelPathBase.length() + 1));
                    }
                    else if (defPath.startsWith(EquipmentDefinitionBuilder.cbsPathBase))
                    {
                        if(isMetaMicroblock) {
                            CoreNode cbsBase = getCbsDefinitionBase(session);
                            cbsNode = MetaMicroblockDefinitionBuilder.buildCbsDefinition( gcpsNode,
                                                            cbsBase,
                                                            defPath.substring(cbsPathBase.length() + 1));
                            // Each built meta definition gets its own cache key so earlier ones
                            // stay in the map. If the plain path is taken, the attribute value
                            // plus '0', then plus '1', and so on are tried until one is free.
                            int i = 0;
                            while(nodeLookupMap.get(defPath) != null) {
                                defPath = gcpsNode.getAttribute(CoreNode.DEFINITION) + i++;   // create a unique name for the definition
                            }
                        }
                        else
                        {
                            cbsNode = getCbsDefinitionBase(session).getChild(defPath.substring(cbsPathBase.length() + 1));
                        }
                    }
                } catch (CoreNotFoundException e)
                {
                    //cbsNode isn't in the main definition base, so must be a vendor control program
                }
                // not found among the master definitions, so evaluate the path directly
                if(cbsNode==null)
                    cbsNode = gcpsNode.evalToNode(defPath);
                // A CoreNotFoundException above falls back to direct evaluation. If that
                // evaluation throws, nothing is cached and the exception reaches the caller.
                nodeLookupMap.put(defPath, cbsNode);
            }
            return cbsNode;
        }
    }

    /**
     * Clones instances of points and microblock defs from master mblocks into a new control program.
     * <p/>
     * This will delete the eqdef if it exists.
     *
     * @param gcpsChild        the gcps node of the control program
     * @param defRefName       logical name of the program for users
     * @param defActualRefName name of the control program node to create
     */

    private CoreNode createEquipmentDefinition(CoreNode gcpsChild, String defRefName /* (for ui) */, String defActualRefName, boolean isPhantom, int serverRevisionOfFixups, boolean checkSig) throws EquipmentValidationException 
    {
        if(trace.detail)
                trace.info("Creating " + (isPhantom ? "phantom" : "") + " control program for " + defActualRefName);

        // Automatic marking in the gcps session is off for the whole build and is restored from
        // the saved value in the finally block.
        boolean savedAutoMarkFlag = gcpsChild.getSession().autoMarkPars;
        gcpsChild.getSession().setAutoMarkPars(false);
        // Any definition already named defActualRefName is deleted before the new one is cloned.
        deleteEquipmentDef(defActualRefName);

        // The master defaults to the BACnet equipment definition and switches to the driver one
        // when the gcps has a DRIVER_INFO child. An explicit GCP_TYPE overrides both, and unknown
        // types keep the earlier choice. Example: 'CEQU' selects /defs/master/cmnet/equdef.
        String cloneName = "bacnet/equdef";
        if (gcpsChild.hasChild(RefName.DRIVER_INFO))
        {
            cloneName = "bacnet/drvdef";
        }
        if(gcpsChild.hasAttribute(CoreNode.GCP_TYPE))
            {
                String type = gcpsChild.getAttribute(CoreNode.GCP_TYPE, "");
                if (type.equalsIgnoreCase("BEQU"))
                    cloneName = "bacnet/equdef";
                else if (type.equalsIgnoreCase("BDRV"))
                {
                    cloneName = "bacnet/drvdef";
                }
                else if (type.equalsIgnoreCase("CEQU"))
                    cloneName = "cmnet/equdef";
                // a CMnet driver file names its gcp type as the loader expects it (getExpectedGcpType)
                else if (type.equalsIgnoreCase("CDRV") || type.equalsIgnoreCase(NodeType.toString((short) 306)))
                    cloneName = "cmnet/drvdef";
                else if (type.equalsIgnoreCase("CRDRV"))
                    cloneName = "carrier/drvdef";
            }
        CoreNode cloneSource = session.getExpectedNode("/defs/master/" + cloneName);
        // The master is cloned directly under the equipment base with the new name, linked to its
        // gcps through DEFINITION and flagged phantom or not.
        CoreEquipmentNode eDef = (CoreEquipmentNode) cloneSource.clone(getEquipmentDefinitionBase(session), defActualRefName);
        eDef.setCoreNodeAttribute(CoreNode.DEFINITION, gcpsChild);
        eDef.setBooleanAttribute(CoreNode.PHANTOM, isPhantom);

try
{
            // These session settings are undone in the finally block even when a block or fixup
            // fails.
            session.setRealValueForMomentary(true);
            ((WeakDataSession) session).sizeManager.setReductionDisabled(eDef);
            MicroblockOrderHelper mbOrderHelper = new MicroblockOrderHelper(gcpsChild);
            // Blocks are resolved and cloned in the order MicroblockOrderHelper sorts them; the
            // same helper is passed to updateAccess and the fixups.
            List<CoreNode> gcpsBlockChildren = mbOrderHelper.getMBsInSortedOrder();

            // MetaMicroblockDefinitionBuilder is initialized once per definition, before getCbsDef
            // can build meta definitions for its blocks.
            MetaMicroblockDefinitionBuilder.initialize();

            for (CoreNode blockChild : gcpsBlockChildren)
            {


                CoreNode blockChildDef;

                try
                {
                    // A block whose definition cannot be resolved is logged as critical error 1002
                    // and left out of the definition.
                    blockChildDef = getCbsDef(blockChild);
                } catch (CoreExpressionException ex)
                {
                    String msg = "Cannot find definition for " + blockChild + " : " + ex.getMessage();
                    trace.error(msg, ex);
                    session.logCriticalError(1002, msg);
                    continue;
                }
                try
                {


                    //Clone out the new block
                    CoreNode childToClone = getCBCloneChild(blockChildDef); //new data node
                    // The new block takes the gcps block's reference name. After this point, a
                    // failing step skips the remaining steps for the block, but the cloned block
                    // stays in the definition.
                    CoreNode newBlock = replicateCBInstance(eDef, childToClone, blockChild.getReferenceName());

                    //Set default values for the microblock
                    try
                    {
                        // Defaults are applied right after cloning and before display text. A
                        // block without a defaults child throws here and simply gets no defaults.
                        applyDefaultsToNewBlock(newBlock, blockChild.getChild("defaults").getSortedChildren(), defActualRefName);
                    } catch (CJException e)
                    { // no defaults, this is o.k.
                        if (trace.verbose)
                            trace.info("no 'default': " + e);

                    }

                    try
                    {
                        // GCP_TEXT takes precedence over the display name as the block's text key.
                        // makeBlockTextI18n then turns keys into localized names, scoped by the
                        // file-side name.
                        if (blockChild.hasAttribute(CoreNode.GCP_TEXT))
                            newBlock.setAttribute(CoreNode.GCP_TEXT, blockChild.getAttribute(CoreNode.GCP_TEXT));
                        else if (blockChild.hasAttribute(CoreNode.DISPLAY_NAME))
                            newBlock.setAttribute(CoreNode.GCP_TEXT, blockChild.getDisplayName());

                        makeBlockTextI18n(newBlock, defRefName);
                    } catch (CJException e)
                    {
                        // A text failure is logged as critical error 1002 and skips the uid and
                        // edit-privilege steps for this block.
                        String msg = "Cannot set display text entries for " + newBlock + " (" + blockChildDef.getDisplayName() + ") : " + e.getMessage();
                        if (trace.on)
                            trace.error(msg, e);
                        session.logCriticalError(1002, msg);
                        continue;
                    }

                    // PGID and PGSTR are copied only when present; a rejected value skips the
                    // edit-privilege step for this block.
                    if(!setMicroblockUid(blockChild, newBlock, CoreNode.PGID))
                        continue;
                    if(!setMicroblockUid(blockChild, newBlock, CoreNode.PGSTR))
                        continue;

                    // Without an editpriv child the block gets inheritString. With one, the walker
                    // first resets every PRIV_EDIT inside the new block, including the block's
                    // own, and only then is the block's value set below; reversing the order would
                    // overwrite it.
                    String editPriv = inheritString;
                    if (blockChild.hasChild("editpriv"))
                    {
                        editPriv = blockChild.getChild("editpriv").getValueString();
                        if (trace.general)
                            trace.info("editPriv=" + editPriv);
                        CoreNodeUtility.treeNodeWalker(new EditPrivWalker(), newBlock);
                    }

                    try
                    {
                        newBlock.setAttribute(CoreNode.PRIV_EDIT, editPriv);
                    } catch (CJDataValueException e)
                    {  // should not happen
                        if (trace.on)
                            trace.error("Cannot set PRIV_EDIT for " + newBlock, e);
                    }




                } catch (CoreNotFoundException e)  //new block clone path - nothing found
                {
                    if (trace.verbose)
                        trace.info("no 'data' or 'default': ", e);
                }

            }

            {
                // Outside category 524288, the program's Instance_Of is set to 'PRG:' plus the
                // display name, e.g. 'PRG:ahu'. A missing node is traced only for node type 205.
                if (!eDef.isInCategory(524288))// There is no program/instance_of node in CMnet EquDefs
                {
                    try
                    {
                        CoreNode instanceOf = (eDef.getChild("program")).getChild("Instance_Of");
                        instanceOf.setValueString("PRG:" + defRefName);
                    } catch (CJException e) //No Instance_of found or no program found
                    {
                        if (eDef.getNodeType() == 205)
                        {
                            if (trace.on)
                                trace.error("Failed to set program/instance_Of for control program: " + eDef, e);
                        }
                    }
                }

                // Only file loads request the signature check.
                if (checkSig)
                {
                    eDef.checkSignature();
                }

            }
            // Phantom definitions skip the access update.
            if (!isPhantom)
            {
                eDef.updateAccess(mbOrderHelper);
            }
            // Fixups are selected by the server revision passed in. When there are any, the
            // definition's zip file is opened from the driver or equipment path, with time
            // preservation off. Each fixup runs in list order with a shared context. Any exception
            // aborts the build as CJRuntimeException, and the zip is closed either way.
            List<EquipmentDefinitionFixup> fixups = EquipmentDefinitionFixupFactory.collectFixupsForServerRevision(serverRevisionOfFixups);
            if (!fixups.isEmpty()) {
                ZippedFile zfile = null;
                try
                {
                    // Process fixups on the equipment definition
                    zfile = getZippedFile(eDef, defRefName);
                    zfile.setPreserveTime(false);

                    EquipmentDefinitionFixup.Context fixupContext = new EquipmentDefinitionFixup.Context(defRefName, this, mbOrderHelper, zfile);

                    for (EquipmentDefinitionFixup fixup : fixups)
                        fixup.fixupDefinition(eDef, fixupContext);


                } catch (Exception e) {
                    throw new CJRuntimeException("Error performing fixups on control program.  Reason: " + e.getMessage(), e);
                }
                finally {
                    IOUtils.closeQuietly(zfile);

                }
            }
        } finally
        {
            // Undoes the momentary and size-reduction settings for this definition and restores
            // auto marking to its saved value.
            session.setRealValueForMomentary(false);
            ((WeakDataSession) session).sizeManager.clearReductionDisabled(eDef);
            gcpsChild.getSession().setAutoMarkPars(savedAutoMarkFlag);
        }

        if(trace.detail)
                trace.info("Definition for " + (isPhantom ? "phantom" : "") + " equipment " + defActualRefName + " is complete");
        return eDef;
    }

    /**
     * Copies one uid attribute from the gcps block when present. On a rejected value it logs
     * critical error 1002 and returns false, and the caller then skips the rest of that block.
     */
    boolean setMicroblockUid(CoreNode blockChild, CoreNode newBlock, NodeAttribute attribute)
    {
        try
        {
            if(blockChild.hasAttribute(attribute))
                newBlock.setAttribute(attribute, blockChild.getAttribute(attribute));
            return true;
        } catch (CJDataValueException e)
        {
            String msg = "Cannot set microblock uid " + newBlock + " (" +
                    blockChild.getAttribute(attribute) + ") : " + e.getMessage();
            if (trace.on)
                trace.error(msg, e);
            session.logCriticalError(1002, msg);
            return false;
        }
    }

    /**
     * Uses the driver path for definitions in category 1048576 and the equipment path otherwise,
     * relative to the system directory.
     */
    private ZippedFile getZippedFile(CoreEquipmentNode eqDef, String equipmentName) throws IOException {
        String filename;
        if (eqDef.isInCategory(1048576))
            filename = getDriverFilePath(equipmentName);
        else
            filename = getEquipmentFilePath(equipmentName);
        return new ZippedFile(Core.getSystemDirectory(), filename);
    }

    /**
     * Build the  equipment object nodes list.
     *
     * @param eDef eqdef
     */
    public static void buildObjectNodesList(CoreNode eDef)
    {

        // Remove any existing list before rebuilding it
        if (eDef.hasChild("~objnodes"))
            try
            {
                // If the old list cannot be deleted, error 1002 is logged and the method returns
                // without building a new list.
                CoreNode tildeObjs = eDef.getChild("~objnodes");
                tildeObjs.delete();
            } catch (CJException e)
            {
                if (trace.on)
                    trace.error("Integrity Error: ", e);
                eDef.getSession().logError(1002, e.toString());
                return;
            }
        // Every category-16384 descendant is collected, and its path relative to the definition is
        // stored as a string child of a new '~objnodes' folder marked absent.
        List<CoreNode> objNodes = CoreNode.findDescendantsOfCategory(eDef, 16384, true);
        CoreNode tildeObjs = eDef.createChild((short) 4, "~objnodes");
        ((BaseNode) tildeObjs).setIsAbsent(true);

        for (int i = 0; i < objNodes.size(); i++)
        {
            CoreNode objItem = objNodes.get(i);
            // Entry names follow list order: the first object node is stored as obj0, the next as
            // obj1.
            CoreNode strNode = tildeObjs.createChild((short) 407, "obj" + i, i);
            strNode.setValueString(objItem.getRelativePath(eDef));
        }
    }

    /**
     * Builds the schedulable nodes list.
     *
     * @param eDef eqdef
     */
    public static void buildSchedulableNodesList(CoreNode eDef)
    {

        // Remove any existing list before rebuilding it
        ScheduleUtility.SchedCatCache.clearCacheForDef(eDef);
        // Cached schedule categories for the definition are dropped first. A failed delete of the
        // old list logs 1002 and returns without rebuilding.
        if (eDef.hasChild("~schednodes"))
            try
            {
                CoreNode tildeScheds = eDef.getChild("~schednodes");
                tildeScheds.delete();
            } catch (CJException e)
            {
                if (trace.on)
                    trace.error("Integrity Error: ", e);
                eDef.getSession().logError(1002, e.toString());
                return;
            }
        // Discovery can rewrite categories, so it runs before the entries record each node's
        // category.
        List<CoreNode> schedNodes = findSchedulableNodesAndFix(eDef);
        CoreNode tildeScheds = eDef.createChild((short) 4, "~schednodes");
        ((BaseNode) tildeScheds).setIsAbsent(true);

        for (int i = 0; i < schedNodes.size(); i++)
        {
            CoreNode node = schedNodes.get(i);
            // Each 'sched' + i entry holds the node's relative path and its schedule category. A
            // rejected category is logged as 1002, and the entry is kept without it.
            CoreNode strNode = tildeScheds.createChild((short) 407, "sched" + i);
            strNode.setValueString(node.getRelativePath(eDef));
            try
            {
                strNode.setAttribute(CoreNode.SCHEDULE_CAT, ScheduleUtility.getScheduleCategory(node));
            } catch (CJDataValueException e)
            {
                if (trace.on)
                    trace.error("Integrity Error: ", e);
                eDef.getSession().logError(1002, e.toString());
            }
        }
    }

    /**
     * Descends only through category-16384 children, so schedulable nodes are found among those
     * and the start node. Interop occupancy is rewritten to occupancy in place. A category missing
     * from the schedule category base is logged as 1003 with the owning equipment, and a node with
     * no equipment raises CoreIntegrityException.
     */
    private static List<CoreNode> findSchedulableNodesAndFix(CoreNode node)
    {
        // interop occupancy categories are converted to occupancy
        final String theFromCat = ScheduleCategory.INTEROP_OCCUPANCY.toString();
        final String theToCat = ScheduleCategory.OCCUPANCY.toString();
        final List<CoreNode> schedNodes = new ArrayList<CoreNode>();
        CoreNodeUtility.INodeTester tester = new CoreNodeUtility.INodeTester()
        {
            public boolean doneWalking()
            {
                return false;
            }

            public List<CoreNode> processThisNode(CoreNode aNode)
            {
                if (ScheduleUtility.isSchedulable(aNode))
                {
                    schedNodes.add(aNode);
                    String cat = ScheduleUtility.getScheduleCategory(aNode);
                    if (theFromCat != null && theFromCat.equals(cat))
                    {
                        ScheduleUtility.setScheduleCategory(aNode, theToCat);
                        cat = theToCat;
                    }
                    try
                    {
                        ScheduleCategory.getScheduleCategoryBase(aNode.getSession()).getChild(cat);
                    } catch (CJException e)
                    {
                        try
                        {
                            CoreNode equip = aNode.findMyEquipment();
                            aNode.getSession().logError(1003, "Schedule category \"" + cat + "\" does not exist for microblock \"" + aNode.getReferenceName() + "\" in control program \"" + equip.getReferenceName() + "\"");
                        } catch (CoreNotFoundException e1)
                        {
                            throw new CoreIntegrityException("Can't find parent equipment for " + aNode + ".");
                        }
                    }
                }
                return aNode.getChildrenByCategory(16384);
            }
        };
        CoreNodeUtility.treeNodeWalker(tester, node);
        return schedNodes;
    }


    /**
     * True when the expression resolves from node; a CoreExpressionException yields false.
     */
    private static boolean testExpression(CoreNode node, String exp)
    {
        try {
            node.evalToNode(exp);
            return true;
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    /*
     * Resolves the DEFINITION attribute of a node in a cloned microblock: "." maps to the matching node under the
     * master microblock, "state_text" is made parent relative, and other unresolvable values are retried with known
     * alias prefixes.
     */
    public static String getFixedUpDefinition(CoreNode cbsMbMaster, CoreNode eqMbInstance, CoreNode node)
    {
        String value = node.getAttribute(CoreNode.DEFINITION, "");

        if (value.equals(".")) // then find the def off this.
        {

            // Without both master and instance, the node's own path is returned. Otherwise the
            // node's path relative to the new instance, e.g. 'a/b', is resolved under the master,
            // and the node's own path is used if the master lacks it.
            if (cbsMbMaster == null || eqMbInstance == null)
                return node.getPath();

            String relPath = node.getRelativePath(eqMbInstance);
            try
            {
                CoreNode nodeUnderMbMaster = cbsMbMaster.evalToNode(relPath);
                value = nodeUnderMbMaster.getPath();
            } catch (CoreExpressionException e)
            {
                value = node.getPath();
            }
        } else if (value.equalsIgnoreCase("state_text"))
        {
            // Matched case-insensitively but kept in its original case, so 'State_Text' becomes
            // '~parent/State_Text'.
            value = "~parent/" + value;
        } else
        {

            // A cache hit skips evaluation, and a value that resolves as written is returned
            // unchanged and uncached. Otherwise the prefixes are tried in the listed order, and
            // the first that resolves is cached. Example: if 'xyz' and '#commonui/xyz' fail but
            // '$dbad/xyz' resolves, '$dbad/xyz' is returned and stored. If none resolve, the value
            // comes back unchanged.
            String cachedDefString = defAliasLookupMap.get(value);
            if (cachedDefString != null)
                return cachedDefString; // return this value - we know it works


            if (!testExpression(node, value))
            {
                String[] testvalues = new String[]{"#commonui/", "$dbad/", "$dbcd/", "$drcd/", "$dcmbc/", "$dcmb/"};
                for (String tv : testvalues)
                {
                    String testvalue = tv + value;
                    if (testExpression(node, testvalue))
                    {
                        defAliasLookupMap.put(value, testvalue); // add it to cache for next time
                        return testvalue;
                    }
                }

                if (trace.detail)
                    trace.info("A definition was not fixed up because not found. " + node + " value=" + value + ".  This may not be an error.");
            }
        }

        return value;

    }

    /**
     * Clones a Microblock instance into the targetParent, then fixes up all the definitions.
     */
    private CoreNode replicateCBInstance(CoreNode targetParent, CoreNode nodeToClone, String newRefName)
    {

        // The clone must exist before the fixup, because '.' definitions are resolved by relating
        // the new nodes back to nodeToClone.
        CoreNode newmbInstance = nodeToClone.clone(targetParent, newRefName);
        fixupMbDefinitionAttributes(nodeToClone, newmbInstance);

        return newmbInstance;
    }

    /**
     * Walks the new instance and writes each DEFINITION attribute whose fixed-up value differs. A
     * rejected value is traced and rethrown, and the walk's failure surfaces as
     * CJRuntimeException.
     */
    public void fixupMbDefinitionAttributes(final CoreNode clonedMb, final CoreNode newmbInstance)
    {
        TreeWalker myWalker = new TreeWalker()
        {
            protected void process(CoreNode node) throws Exception
            {
                try
                {
                    if (node.hasAttribute(CoreNode.DEFINITION))
                    {
                        String value = node.getAttribute(CoreNode.DEFINITION, "");
                        String newvalue = getFixedUpDefinition(clonedMb, newmbInstance, node);
                        if (!newvalue.equals(value))
                            node.setAttribute(CoreNode.DEFINITION, newvalue);
                    }
                } catch (CJDataValueException ex)
                {
                    String msg = "Definition of " + node + " could not be fixed up. ";
                    if (trace.on)
                        trace.error(msg, ex);
                    throw ex;
                }
                // Children are walked after their parent, so a node is fixed up before its
                // descendants.
                walkChildrenList(node.getChildren()); // process children
            }
        };

        try
        {
            myWalker.start(newmbInstance);
        } catch (TreeWalkerException e)
        {
            throw new CJRuntimeException(
                    "Fixing up definitions on the mbInstance failed. ", e);
        }
    }

    /**
     * Find the CB Definition in the master or modeled definition base
     *
     * @param cbsEntry
     *         the reference name of the microblock definition
     * @return CB Definition
     */
    private CoreNode findBlockDefinition(String cbsEntry) throws CoreNotFoundException
    {
        // When both lookups fail, the modeled base's CoreNotFoundException reaches the caller.
        try
        {
            return getCbsDefinitionBase(session).getChild(cbsEntry);
        } catch (CoreNotFoundException ex1)
        {
            return getCbsModelDefinitionBase(session).getChild(cbsEntry);
        }
    }

    /**
     * Gets the cloning child off the node
     *
     * @param cbBlockNode
     *         CBs block node definition
     * @return the cloning child off the node
     */
    private static CoreNode getCBCloneChild(CoreNode cbBlockNode)
            throws CoreNotFoundException
    {
        // The clone source is the first child, by sort order, of the definition's 'data' child; if
        // either is missing, CoreNotFoundException is thrown.
        return cbBlockNode.getChild("data").getChildBySort(0);
    }

    /**
     * Applies the defaults from the gcps to a newly created mb.
     */
    private void applyDefaultsToNewBlock(CoreNode newBlock, List<CoreNode> defaults, String defActualRefName)
    {


        for (CoreNode defChild : defaults)
        { //defaults --> default
            // Expressions are lowercased before evaluation; shouldComplainOnApplyDefaultsFailure
            // compares this lowercase form.
            String expr = defChild.getAttribute(CoreNode.EXPRESSION).toLowerCase();
            String value = (defChild.getValueString());
            try
            {
                try
                {
                    newBlock.evalAndSet(expr, value);

                } catch (CJDataValueLengthException e)
                {
                    String msg = "Truncating default value - attempted to set: \"" + expr + "\" to \"" + value + "\" in block \"" + newBlock.getReferenceName() + "\" for control program \"" + defActualRefName + "\"";
                    if (trace.on)
                        trace.error(msg, e);
                    session.logError(1003, msg + " - " + e.getMessage());

                    // The value is cut to the length the exception reports and set again;
                    // 'ABCDEFGHIJ' with a limit of 8 becomes 'ABCDEFGH'. A failing retry goes to
                    // the outer catches.
                    String retryVal = value.substring(0, e.getMaxLen());
                    newBlock.evalAndSet(expr, retryVal);
                }
            } catch (CoreExpressionException e)
            {
                String msg = "Invalid expression \"" + expr + "\" in block \"" + newBlock.getReferenceName() + "\" (" + NodeType.toString(newBlock.getNodeType()) + ") for control program \"" + defActualRefName + "\"";
                if (trace.on)
                    trace.error(msg, e);

                // Bad expressions are otherwise only traced. In developer mode they also go to
                // standard error unless they are listed as expected for the block's node type.
                if (CJProduct.isDeveloper() && shouldComplainOnApplyDefaultsFailure(newBlock, expr))
                {
                    System.err.println(msg);
                }

            } catch (CJDataValueException e)
            {
                // A rejected value is logged as error 1003, and the remaining defaults are still
                // applied.
                String msg = "Problem setting \"" + expr + "\" to \"" + value + "\" in block \"" + newBlock.getReferenceName() + "\" for control program \"" + defActualRefName + "\"";
                if (trace.on)
                    trace.error(msg, e);
                session.logError(1003, msg + " - " + e.getMessage());
            }
        }
    }

    /**
     * Built on the first call and shared afterwards; for each node type it lists default
     * expressions whose failure is expected.
     */
    private static final Map<Short, String[]> getExpectedApplyDefaultFailures()
    {
        if (expectedApplyDefaultFailuresMap == null)
        {
            Map<Short, String[]> map = new HashMap<Short, String[]>();
            map.put((short) 309, new String[]{"object_name"});
            map.put((short) 257, new String[]{"~event_template", "~event_category"});
            map.put((short) 265, new String[]{"~event_template", "~event_category"});
            map.put((short) 266, new String[]{"~event_template", "~event_category"});
            map.put((short) 264, new String[]{"~event_template", "~event_category"});
            map.put((short) 252, new String[]{"~event_template", "~event_category", "", "~event_alarm_acked", "~event_return_acked", "~event_is_critical", "~event_is_alarm_source", "~event_alarm_text", "~event_return_text", "previous_notify_time", "current_notify_time", "last_notify_record"});
            map.put((short) 259, new String[]{"~event_template", "~event_category", "protocol_conformance_class"});
            map.put((short) 260, new String[]{"recipient", "priority", "process_identifier", "issue_confirmed_notifications"});
            map.put((short) 269, new String[]{"~event_alarm_acked", "~event_return_acked", "~event_is_critical", "~event_is_alarm_source", "~event_alarm_text", "~event_return_text"});
            expectedApplyDefaultFailuresMap = map;
        }
        return expectedApplyDefaultFailuresMap;
    }

    /**
     * Returns false when expr, or its part before the first dot, is listed for the block's node
     * type. Example: for type 260, 'priority' and 'priority.x' are expected, while 'name' still
     * complains. Types absent from the map always complain.
     */
    private boolean shouldComplainOnApplyDefaultsFailure(CoreNode mblock, String expr)
    {
        Map<Short, String[]> expectedFailuresMap = getExpectedApplyDefaultFailures();
        String[] values = expectedFailuresMap.get(mblock.getNodeType());
        if (values != null)
        {
            List<String> valuesList = Arrays.asList(values);
            if (valuesList.contains(expr))
                return false;
            int dotIdx = expr.indexOf('.');
            if (dotIdx != -1)
            {
                String baseExpr = expr.substring(0, dotIdx);
                if (valuesList.contains(baseExpr))
                    return false;
            }
        }
        return true;
    }


    /**
     * The block's own GCP_TEXT key is converted first. State text nodes found on the block or
     * inside its category-64 children follow: those with children entry by entry, the rest by
     * splitting their text into states.
     */
    private void makeBlockTextI18n(CoreNode blockNode, String equipmentName) throws CoreNotFoundException, CoreXmlParsingException, CJDataValueException
    {

        // Convert block node first
        if (blockNode.hasAttribute(CoreNode.GCP_TEXT))
            convertKeyToI18NDisplayName(blockNode, equipmentName);
        if (checkForStateText(blockNode))
        {
            // State text nodes with children are binary state text, the others are multi state text
            List<CoreNode> stateTextNodes = getStateTextNodes(blockNode);
            for (CoreNode stateTextNode : stateTextNodes)
            {
                if (stateTextNode.hasChildren())
                    convertBinaryStateText(stateTextNode, equipmentName);
                else
                    convertMultiStateText(blockNode, stateTextNode, equipmentName);
            }
        }
    }

    /**
     * Resolves the node's GCP_TEXT key through the resource processor and stores the result as its
     * DISPLAY_NAME, scoped by equipmentName.
     */
    private void convertKeyToI18NDisplayName(CoreNode node, String equipmentName) throws CoreXmlParsingException
    {
        resourceProcessor.convertKeyToAttribute(node, node.getAttribute(CoreNode.GCP_TEXT), equipmentName, CoreNode.DISPLAY_NAME);
    }

    private void convertMultiStateText(CoreNode blockNode, CoreNode stateTextNode, String equipmentName)
            throws CoreNotFoundException, CJDataValueException, CoreXmlParsingException
    {
        if (stateTextNode.hasAttribute(CoreNode.GCP_TEXT))
        {
            // The newline delimited state text is split into one child entry per state
            String[] tokens = getTokenArray(stateTextNode);
            // Creates one child per token with a 1-based KEY; for example, 'Off\nOn' yields
            // entries with keys 1 and 2, each converted to a display name.
            for (int index = 0; index < tokens.length; index++)
            {
                String newStateRef = stateTextNode.makeUniqueRefName("state");
                CoreNode newEntry = stateTextNode.createNewChild(newStateRef);
                newEntry.setAttribute(CoreNode.DISPLAY_NAME_POST_WRITE, "state");
                newEntry.setAttribute(CoreNode.KEY, Integer.toString(index + 1));// 1 based
                newEntry.setAttribute(CoreNode.GCP_TEXT, tokens[index]);
                if (trace.on)
                    trace.info("Added new state text entry: " + newEntry.getPath());
                convertKeyToI18NDisplayName(newEntry, equipmentName);
            }
            // Number_Of_States is set on the block passed in, not on the state text node. If the
            // block lacks it, CoreNotFoundException propagates and processing of that block ends.
            blockNode.getChild("Number_Of_States").setValueString(Integer.toString(tokens.length));
            stateTextNode.setValueString(null);// make this just a folder (no text)
        }
    }

    /**
     * Reference names containing 'cs_state_text' use the mode that keeps empty states; all others
     * drop empty lines.
     */
    private String[] getTokenArray(CoreNode stateTextNode)
    {
        if (stateTextNode.getReferenceName().contains("cs_state_text"))
            return getTokenArrayHelper(stateTextNode.getAttribute(CoreNode.GCP_TEXT), true); //use true to keep trailing tokens
        else
            return getTokenArrayHelper(stateTextNode.getAttribute(CoreNode.GCP_TEXT), false);
    }

    /**
     * Keep mode: 'Off\n\nOn\n' splits into 'Off', '', 'On', '' and the last piece is dropped,
     * leaving three states. Text without a newline is one state, and null gives one empty state.
     * Other mode: StringTokenizer skips empty lines, so 'Off\n\nOn' gives 'Off' and 'On'.
     */
    private String[] getTokenArrayHelper(String stateText, boolean isComboSensorRnetStateText)
    {
        String[] tokens;
        if (isComboSensorRnetStateText)
        {
        // each state is terminated by a \n, so splitting gives n + 1 tokens with an empty last one
            String[] tempTokens = new String[]{""};

            if (stateText != null && stateText.contains("\n"))
                tempTokens = StringUtils.splitPreserveAllTokens(stateText, "\n");
            else if (stateText != null)
                tempTokens = new String[]{stateText};
            if (tempTokens.length > 1)
            {
                // The last piece is dropped whenever there are two or more, so 'Off\nOn' without a
                // final newline keeps only 'Off'.
                tokens = Arrays.copyOf(tempTokens, tempTokens.length - 1);
            }
            else
                tokens = tempTokens; // in case there is only one token
        } else
        {
            StringTokenizer tokenizer = new StringTokenizer(stateText, "\n");
            tokens = new String[tokenizer.countTokens()];
            int tokenIndex = 0;
            while (tokenizer.hasMoreTokens())
            {
                tokens[tokenIndex] = tokenizer.nextToken();
                tokenIndex++;
            }
        }
        return tokens;
    }

    /**
     * Only entries carrying GCP_TEXT are converted, in sort order.
     */
    private void convertBinaryStateText(CoreNode stateTextNode, String equipmentName) throws CoreXmlParsingException
    {
        List<CoreNode> children = stateTextNode.getSortedChildren();
        for (CoreNode textEntryNode : children)
        {
            if (textEntryNode.hasAttribute(CoreNode.GCP_TEXT))
                convertKeyToI18NDisplayName(textEntryNode, equipmentName);
        }
    }

    /**
     * Looks for a State_Text or cs_state_text child on the block or on any of its direct
     * category-64 children.
     */
    private boolean checkForStateText(CoreNode block)
    {
        boolean retVal = block.hasChild("State_Text") || block.hasChild("cs_state_text");
        if (!retVal)
        {
            // We need to search through the children as well
            List<CoreNode> children = block.getChildrenByCategory(64);
            for (CoreNode child : children)
            {
                if (child.hasChild("State_Text") || child.hasChild("cs_state_text"))
                {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Collects the block's State_Text and cs_state_text children, then recurses into category-64
     * children at every depth, so nested state text follows the block's own.
     */
    private List<CoreNode> getStateTextNodes(CoreNode block)
    {
        List<CoreNode> list = new ArrayList<CoreNode>();
        if (block.hasChild("State_Text"))
            try
            {
                list.add(block.getChild("State_Text"));
            } catch (CoreNotFoundException e)
            {
                // it exists
            }
        if (block.hasChild("cs_state_text"))
        {
            if (trace.on)
                trace.info("Found cs_state_text for node: " + block.getPath());

            try
            {
                list.add(block.getChild("cs_state_text"));
            } catch (CoreNotFoundException e)
            {
                // it exists
            }
        }

        // We also need to check the children...
        List<CoreNode> children = block.getChildrenByCategory(64);
        for (CoreNode child : children)
            list.addAll(getStateTextNodes(child));
        return list;
    }
}
