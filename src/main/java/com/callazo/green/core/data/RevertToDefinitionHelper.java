/*
 * Reverts an equipment node to its definition in three steps meant to run in order: saveState
 * records instance-specific values, doRevert discards the local delta overrides and subtrees, and
 * restoreState writes the saved values back and repairs dependent data. Between these calls the
 * fields hold the saved program number, program location, device and its number, MSTP network
 * number and the delta-blob parents to keep. doRevert reads the set that saveState fills, so
 * saveState must come first. The root-session counterparts of the equipment and its definition are
 * resolved once in the constructor and used to map delta keys to definition nodes.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.event.EventPointCache;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.List;

/*
 * A helper class for reverting equipment to definition.
 * It encapsulates the "saveState" and "restoreState" logic as well as updating equipment links.
 */
public class RevertToDefinitionHelper {
    private final static CJTrace trace = new CJTrace(RevertToDefinitionHelper.class);

    private final CoreEquipmentNode eqNode;
    private final CoreNode rootSessionEqNode;
    private final CoreNode rootSessionDef;

    //state
    private int saveProgramNumber;
    /**
     * Set only for equipment in category 1048576; restoreState restores the device's mark and
     * number only when this is non-null.
     */
    private CoreNode myDevice = null;
    private int deviceNumber = 0;
    private String saveProgramLocation = "";
    /**
     * Stays empty unless the device is an embedded IVU open router with an MSTP network override;
     * updateManagedParameters writes it back as it stands.
     */
    private String saveMSTPnetworkNumber = "";
    /**
     * Unique dbid parts of definition nodes whose delta subtrees doRevert leaves in place; null
     * until saveState runs.
     */
    private TLongHashSet deltaBlobParentsToKeep;

    /**
     * Both lookups go to the root session and can throw CoreNotFoundException if the equipment or
     * its DEFINITION node has no counterpart there.
     */
    public RevertToDefinitionHelper(CoreEquipmentNode eqNode) throws CoreNotFoundException {
        this.eqNode = eqNode;
        this.rootSessionEqNode = CoreDataSession.getRootSession().getCorrespondingCoreNode(eqNode);

        final CoreNode defNode = eqNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        this.rootSessionDef = CoreDataSession.getRootSession().getCorrespondingCoreNode(defNode);
    }

    public void saveState() throws CoreNotFoundException, CoreExpressionException {
        // save program number
        saveProgramNumber = eqNode.getProgramNumber();

        // save program location
        if (eqNode.getNodeType() == 207) {
            // Throws CoreNotFoundException if a type 207 node lacks program/program_location.
            saveProgramLocation = eqNode.getChild("program").getChild("program_location").getValueString();
        }

        // save device number
        if (eqNode.isInCategory(1048576)) {
            myDevice = eqNode.findMyDevice();
            // The cast requires the found device to be a CoreHWDevice.
            deviceNumber = ((CoreHWDevice) myDevice).getDeviceNumber();
            if (isEmbeddedIvuOpenRouter(myDevice)) {
                CoreNode overrideNode = InstanceOverride.getInstanceOverrideNode((CoreBACnetHWDevice) myDevice, InstanceOverrideParameter.BACNET_MSTP_NETWORK);
                if (overrideNode != null) {
                    saveMSTPnetworkNumber = overrideNode.getValueString();
                }
            }
        }

        // save delta blob parents to keep
        this.deltaBlobParentsToKeep = new TLongHashSet();
        try {
            // Only the unique part is stored because doRevert compares it against subtree keys,
            // which are unique parts; if ~actions is missing the fault is logged and the set stays
            // empty.
            final long unique = CoreDbid.getUniquePartOfComputedDbid(rootSessionDef.getChild("~actions").getDbid());
            this.deltaBlobParentsToKeep.add(unique);
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Encountered exception :", e);
        }
    }

    private boolean isEmbeddedIvuOpenRouter(CoreNode device) throws CoreNotFoundException {
        // Only node type 233 is cast to CoreBACnetHWDevice; every other type counts as not an
        // embedded router.
        if (device.getNodeType() == 233) {
            return ((CoreBACnetHWDevice) device).isEmbeddedIvuOpenRouter();
        } else {
            return false;
        }
    }

    /**
     * Must run before the overrides map is cleared, since it reads the override values to find
     * links. Each overridden node whose VALUE override starts with "exp:link" has its VALUE link
     * deleted.
     */
    private void removeLinksForRevert(final DeltaInfo deltaInfo) {
        final String urlLinkPrefix = "exp:link";

        final TLongObjectHashMap overridesMap = deltaInfo.getOverridesMap();
        for (TLongObjectIterator it = overridesMap.iterator(); it.hasNext(); ) {
            it.advance();
            final OverrideString oldOverride = (OverrideString) it.value();
            oldOverride.iterator().forEachRemaining(attributeValuePair -> {
                if (attributeValuePair.getAttribute() == CoreNodeConstants.VALUE) {
                    final String value = attributeValuePair.getValue();
                    if (value != null && value.startsWith(urlLinkPrefix)) {
                        // The map key is the unique dbid part of the overridden node; removeLink
                        // combines it with the equipment dbid to reach the node in the equipment's
                        // session.
                        removeLink(it.key());
                    }
                }
            });
        }
    }

    private void removeLink(long dbidObj) {
        final Long urlDbid;
        try {
            urlDbid = CoreDbid.getComputedDbidFromParts(dbidObj, eqNode.getDbid());
            final CoreDataSession session = eqNode.getSession();
            final CoreNode node = session.getNode(urlDbid);

            final LinkTable.LinkData linkFor = session.linkTable.getLinkFor(node, CoreNode.VALUE);
            // Nodes without a VALUE link are left untouched, and a node that cannot be found is
            // skipped silently by the catch below.
            if (linkFor != null) {
                session.linkTable.deleteLink(linkFor);
            }

            node.getValueString();
        } catch (CoreNotFoundException e) {
            // node not found, nothing to remove
        }
    }

    /**
     * Requires saveState to have run, because deltaBlobParentsToKeep is read here.
     */
    public void doRevert() {
        final DeltaInfo deltaInfo = eqNode.ensureLocalDeltaInfo();

        removeLinksForRevert(deltaInfo);

        // Cleared only after removeLinksForRevert has read the link values.
        deltaInfo.getOverridesMap().clear();
        // Entries whose key is in deltaBlobParentsToKeep or is 0 are kept; every other entry is
        // removed through it.remove() once its definition parent passes the '~' check, so
        // iteration stays valid.
        for (final TLongObjectIterator it = deltaInfo.getSubtreesMap().iterator(); it.hasNext(); ) {
            it.advance();
            final long dbid = it.key();
            if (deltaBlobParentsToKeep.contains(dbid)) {
                continue;
            }

			if (dbid == 0) { // blobs directly under the equipment are kept
				// A subtree under the equipment itself whose name lacks the '~' prefix aborts the
				// revert, by which point overrides and earlier subtree entries are already gone.
				List subTrees = deltaInfo.getSubtrees(dbid);
				for (Object subTree : subTrees) {
					CoreNode subTreeRoot = (CoreNode) subTree;
					if (!subTreeRoot.getReferenceName().startsWith("~")) {
						final String msg = "Child with reference name starting with ~ (" + subTreeRoot.getReferenceName() + ") found under non delta master.";
						throw new UnsupportedOperationException(msg);
					}
				}
				continue;
			}

			// Maps the delta key onto the definition tree in the root session so the parent's
			// reference name can be checked.
			final long defDbid = CoreDbid.getComputedDbidFromParts(dbid, rootSessionDef.getDbid());
			final CoreNode defTreeParent = rootSessionEqNode.getSession().getExpectedNode(defDbid);
			// Throwing here leaves the entries already removed in this loop removed.
			if (defTreeParent.getReferenceName().startsWith("~")) {
				final String msg = "Unexpected delta-blob under node starting with ~ (" + defTreeParent.getReferenceName() + ").";
				throw new UnsupportedOperationException(msg);
			}
			it.remove();
        }

        try {
            // The alternate icon is copied from the definition; a value error is logged and does
            // not stop the revert.
            eqNode.setAttribute(CoreNode.ALT_ICON, rootSessionDef.getAttribute(CoreNode.ALT_ICON));
        } catch (CJDataValueException e) {
            CJProduct.logFault("Failed to revert equipment icon :", e);
        }
    }

    /**
     * Steps that need attached equipment run only when it is attached, while source rules, URL
     * link handling, device number and managed parameters run in either case. Failures of rule
     * application and managed-parameter updates are logged with codes 1004 and 1002 and do not
     * stop the remaining steps.
     */
    public void restoreState(boolean ignoreDownloadMark) {
        if (eqNode.isAttached()) {
            // update the "Ignore download" setting first
            eqNode.setIgnoreDownloadMark(ignoreDownloadMark);

            // restore the program number, forcing the post-set action
            eqNode.setProgramNumber(saveProgramNumber, true, true, false);

            // restore program location
            setProgramLocation();

            updateObjectIDs();
            // Runs after updateObjectIDs, so the cache refresh follows the object ID changes.
            EventPointCache.refreshCacheOnCommit("equipment_reset", eqNode);
        }

        try {
            RuleManager.applySourceRulesForEquipment(eqNode);
        } catch (CJException e) {
            eqNode.getSession().logError(1004, "Cannot apply source tree rules for " + toString() + " - ", e);
        }

        eqNode.findAndFixLinksForUrls(eqNode);

        // Restore the device numbers and ignore marks.
        if (myDevice != null) {
            ((CoreHWDevice) myDevice).setIgnoreDownloadMark(ignoreDownloadMark);
            ((CoreHWDevice) myDevice).setDeviceNumber(deviceNumber, true);
        }

        try {
            updateManagedParameters();
        } catch (CJException e) {
            eqNode.getSession().logError(1002, "Cannot update managed parameters " + toString() + " - ", e);
        }
    }

    /**
     * Only type 207 nodes had a location saved; a missing child is logged as a fault rather than
     * thrown.
     */
    private void setProgramLocation() {
        if (eqNode.getNodeType() == 207) {
            try {
                eqNode.getChild("program").getChild("program_location").setValueString(saveProgramLocation);
            } catch (CoreNotFoundException e) {
                CJProduct.logFault("Failed to revert equipment program_location :", e);
            }
        }
    }

    /**
     * A missing attached device is traced and logged as error 1002 instead of being thrown.
     */
    private void updateObjectIDs() {
        if (eqNode.isAttached()) {
            try {
                // update the object IDs
                final CoreHWDevice hwDevice = (CoreHWDevice) eqNode.findMyDevice();
                if (trace.detail) trace.info("Fixing object IDs for reloaded device");
                hwDevice.makeUniqueObjectIds(eqNode);
            } catch (CoreNotFoundException ex) {
                final String msg = "Cannot find attached device for " + toString() + " : ";
                if (trace.on) trace.error(msg, ex);
                eqNode.getSession().logError(1002, msg, ex);
            }
        }
    }

    /**
     * Applies only to category 1048832 equipment, and the found device must be a
     * CoreBACnetHWDevice for the cast.
     */
    private void updateManagedParameters() throws CoreNotFoundException, CoreExpressionException {
        if (eqNode.isInCategory(1048832)) {
            final CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) eqNode.findMyDevice();
            if (myDevice.isGroupCache()) {
                // caching, turn on caching all networks
                myDevice.setCacheAllNetworksParameter(true);
            }
            // The saved MSTP number is written even when it is the empty string, which is the case
            // when saveState found no override.
            if (myDevice.isEmbeddedIvuOpenRouter()) {
                // restore the saved mstp network number
                eqNode.evalToNode("syspars/mpx_pars/awnet/item1").setValueString(saveMSTPnetworkNumber);
                // reset identity scheme to 0
                eqNode.evalToNode("device/auto_identity_scheme").setValueString("0");
            }
        }
    }
}
