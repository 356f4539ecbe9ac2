/*
 * Collects the outcome of a Gen5 property-group write and then updates the core nodes the
 * properties belong to. Failure callbacks add messages to failureStrings and add whole failed
 * groups to failedPropertiesSetMap, keyed by the group path string. responseProcessed marks
 * properties outside that map as downloaded and sets or clears their par-needs-writing flag,
 * either in the caller's session when precommitWrite is set or in a fresh session committed only
 * if changed. initialize must run before a request failure so autoMark is known; processParstamp
 * records the parstamp that responseProcessed may store, and complete resets momentary values.
 * Wrapper holds the calls that touch sessions and equipment so a test can swap it.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.FieldUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DefaultGen5WriteResponseProcessor implements Gen5WriteResponseProcessor {
    private static final CJTrace trace = new CJTrace(DefaultGen5WriteResponseProcessor.class);

    /**
     * The first two entries of a binary group path that isPpd treats as a PPD group.
     */
    public static final int INTEGRATOR_NUMERIC_ID = 1000;
    public static final int PPDS_NUMERIC_ID = 1008;

    private final Gen5PropertyGroupSet gen5PropertyGroupSet;
    /**
     * Failed groups keyed by getAsKey().toString(); a stored group with no properties counts as
     * failing all of its properties in inFailureMap.
     */
    private final Map<String, Gen5PropertyGroup> failedPropertiesSetMap = new HashMap<>();
    /**
     * Messages from write, property and request failures, printed together once the response is
     * processed.
     */
    private final List<String> failureStrings = new ArrayList<>();

    /**
     * Stays -1 until processParstamp stores the parstamp from the response.
     */
    private long par_stamp = -1;
    private boolean precommitWrite;
    private boolean autoMark;
    private CJServiceRequest originalRequest;
    /**
     * Starts true and is cleared in the constructor if any property node is not momentary, so an
     * empty set counts as all momentary and is never auto-marked for download.
     */
    private boolean isAllMomentary = true;
    private Wrapper wrapper = new Wrapper();

    public DefaultGen5WriteResponseProcessor(Gen5PropertyGroupSet gen5PropertyGroupSet) {
        this(gen5PropertyGroupSet, false);
    }

    public DefaultGen5WriteResponseProcessor(Gen5PropertyGroupSet gen5PropertyGroupSet, boolean precommitWrite) {
        this.gen5PropertyGroupSet = gen5PropertyGroupSet;
        this.precommitWrite = precommitWrite;

        // determine if we are dealing with all momentary properties
        gen5PropertyGroupSet.visitProperties(gen5Property -> {
            CoreNode node = (CoreNode) gen5Property.getNode();
            if (!node.getIsMomentary()) {
                isAllMomentary = false;
            }
        });
    }

    /**
     * Replaces the collaborator used for sessions, error reports and parstamps; later callbacks
     * use the new one.
     */
    public void setTestWrapper(Wrapper wrapper) {
        this.wrapper = wrapper;
    }
    public Wrapper getTestWrapper() {
        return wrapper;
    }

    @Override
    public void writeFailed(BACnetErrorException exception) {
        failureStrings.add(exception.getMessage());
    }

    @Override
    public void requestFailed(CJException e) {
        failureStrings.add("Request Failed: " + e.getMessage());
        // Unlike writeFailed, a request failure also notifies the user and may mark the equipment
        // for download, and the message sent includes every failure collected so far.
        markForFailure(e, autoMark, failureStrings);
    }

    @Override
    public void internalError(RuntimeException e) {
        // This local list hides the field, so only the runtime message reaches the user and
        // nothing is added to the summary printed by responseProcessed.
        List<String> failureStrings = new ArrayList<>();
        failureStrings.add("Runtime Exception Request failed: " + e.getMessage());
        markForFailure(new CJException(4013, e.getMessage()), autoMark, failureStrings);
    }

    @Override
    public void groupFailed(Gen5PropertyGroup failedPropertyGroup) {
        // A later failure of a group with the same key replaces the earlier entry.
        failedPropertiesSetMap.put(failedPropertyGroup.getAsKey().toString(), failedPropertyGroup);
    }

    /**
     * This will just note the absence of the property group and move on
     * with the download operation.
     *
     * @param failedPropertyGroup The missing property group.
     */
    @Override
    public void groupNotFound(Gen5PropertyGroup failedPropertyGroup, BACnetErrorException exception) {
        // We know about and can ignore PPD groups
        if (!isPpd(failedPropertyGroup)) {
            System.err.println("**** Property Group Not found: " + failedPropertyGroup.getAsKey().toString() + ". " + exception.getMessage());
        }
    }

    /**
     * Binary paths are matched by numeric IDs, so [1000, 1008, 5] is a PPD group while [1000,
     * 1008] is too short to be one; other paths are matched by the string prefix integrator/ppds.
     */
    private boolean isPpd(Gen5PropertyGroup failedPropertyGroup) {
        Gen5PropertyGroupPath propertyGroup = failedPropertyGroup.getAsKey();
        if (propertyGroup.getType() == Gen5Type.Binary) {
            List<Integer> path = propertyGroup.getNumericPath();
            if (path.size() < 3) {
                return false;
            }
            return (path.get(0) == INTEGRATOR_NUMERIC_ID) && (path.get(1) == PPDS_NUMERIC_ID);
        }

        String path = propertyGroup.getStringPath();
        return path.startsWith("integrator/ppds");
    }

    @Override
    public void propertyWriteFailed(Gen5PropertyGroup failedPropertyGroup, Gen5Property prop, BACnetErrorException exception) {
        // The group key and the property id are joined with no separator, followed by the error
        // text.
        failureStrings.add(failedPropertyGroup.getAsKey() + prop.getPropertyId().toString() + " " + exception.getMessage());
    }

    @Override
    public void processParstamp(long par_stamp) {
        // Kept so responseProcessed can write it as the sync parstamp.
        this.par_stamp = par_stamp;
        CoreNode node = (CoreNode) gen5PropertyGroupSet.getNode();
        wrapper.setParstamp(node, par_stamp);
    }

    @Override
    public void responseProcessed(boolean syncParstamp) {
        // Node updates run before the failure summary is printed.
        finishWriteProcedure(gen5PropertyGroupSet, syncParstamp);
        if (!failureStrings.isEmpty()) {
            String message = "Ignored Property Failures: " + failureStrings;
            trace.error(message);
            System.err.println("**** " + message);
        }
    }

    @Override
    public void initialize(CJServiceRequest originalRequest) {
        // Must run before requestFailed or internalError, because markForFailure reads autoMark,
        // which is false until set here.
        autoMark = originalRequest.autoMark();
        this.originalRequest = originalRequest;
        if (trace.verbose)
            trace.info("DownloadServiceCallback called");
    }

    @Override
    public void complete() {
        // Clears momentary values after the whole exchange, separately from the success marking in
        // responseProcessed.
        resetMomentaryValues();
    }

    private void markForFailure(CJException failure,boolean autoMark, List<String> failureStrings) {
        if (trace.detail) {
            trace.info("Request failed so mark for download here. ");
        }
        // only mark for later download if we don't have an all momentary request and if the autoMark property is true
        CoreNode node = (CoreNode) gen5PropertyGroupSet.getNode();
        if (autoMark && !isAllMomentary) {
            wrapper.markForParameterDownload(node);
        } else if (trace.on) {
            trace.info("Request does not wish to be marked for download upon failure. ");
        }
        // The error number and collected messages go to the user through the wrapper whether or
        // not download was marked.
        failure.addInfo("Failed to write to the field. ");
        wrapper.handleError(node, failure.getErrorNumber(), "" + failureStrings);
    }

    private void resetMomentaryValues() {
        try {
            // A ZombieException ends the reset silently, leaving any properties not yet visited
            // unchanged.
            gen5PropertyGroupSet.visitProperties(gen5Property -> resetMomentary((CoreNode) gen5Property.getNode()));
        } catch (CoreDataSession.ZombieException e1) {
        }
    }

    private void resetMomentary(CoreNode node) {
        if (node.getIsMomentary()) {
            // A momentary node that was not uploaded should not keep showing as modified.
            if (!node.getIsUploaded()) {
                // we should delete only the temp value string
                node.clearTempValueString(1 << 2);
            }
            // Every momentary node is marked complete here, whether or not its write failed.
            node.setValueDownloadComplete();

            // Notify the core data session that we have completed this.
            node.getSession().doTemporaryDirtyDataNotification();
        }
    }

    /**
     * A lookup that returns true or false depending on whether the Property contained within the property group has failed at all.
     */
    private boolean inFailureMap(Gen5PropertyGroup propertyGroup, Gen5Property gen5Property) {
        // A property counts as failed when its group's stored entry has no properties or contains
        // that property id, so a stored group holding only property 3 fails property 3 but not
        // property 4.
        if (failedPropertiesSetMap.isEmpty()) {
            return false;
        } else if (failedPropertiesSetMap.containsKey(propertyGroup.getAsKey().toString())) {
            Gen5PropertyGroup pg = failedPropertiesSetMap.get(propertyGroup.getAsKey().toString());
            return pg.getGen5Properties().isEmpty() || pg.getGen5Property(gen5Property.getPropertyId()) != null;
        }
        return false;
    }

    private void finishWriteProcedure(Gen5PropertyGroupSet pgs, boolean syncParstamp) {
        try {
            for (Gen5PropertyGroup propertyGroup : pgs.getPropertyGroups()) {
                for (Gen5Property gen5Property : propertyGroup.getGen5Properties()) {
                    CoreNode node = (CoreNode) gen5Property.getNode();
                    // Failed properties keep their pending download state.
                    if (!inFailureMap(propertyGroup, gen5Property)) {

                        //If the download has been successful, mark it as so
                        if (trace.detail)
                            trace.info("Download complete for " + node);
                        node.setValueDownloadComplete();
                    }
                }
            }
        } catch (CoreDataSession.ZombieException zombieException) {
        }
        // A ZombieException only stops the marking loop, and this cleanup still runs;
        // precommitWrite edits nodes in the current session, otherwise copies in a new session are
        // edited.
        if (precommitWrite) {
            postWriteCleanupSameSession(pgs, syncParstamp);
        } else {
            postWriteCleanupNewSession(pgs, syncParstamp);
        }
    }

    private void postWriteCleanupSameSession(Gen5PropertyGroupSet pgs, boolean syncParstamp){
        postWriteCleanup(pgs, syncParstamp,Function.identity());
    }

    private void postWriteCleanupNewSession(Gen5PropertyGroupSet pgs, boolean syncParstamp) {
        // The fresh session closes when the try block ends, and a node missing from it converts to
        // null, which postWriteCleanup skips.
        try(CoreDataSession session = wrapper.createFreshSession()){
            postWriteCleanup(pgs, syncParstamp, node -> {
                try {
                    return session.getCorrespondingCoreNode(node);
                } catch (CoreNotFoundException e) {
                    return null;
                }
            });
            // The fresh session is committed only when the cleanup changed a node.
            if(session.hasModifiedNode()){
                session.commit();
            }
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Could not open a new session to clean up the parameter download flags and synchronize the parstamp. " + e.getMessage());
        }
    }

    /**
     * For each property, a failure sets par-needs-writing unless the node is momentary and a
     * success clears it. nodeConverter chooses which node to edit: the same node or its copy in
     * the fresh session.
     */
    private void postWriteCleanup(Gen5PropertyGroupSet pgs, boolean syncParstamp, Function<CoreNode,CoreNode> nodeConverter){
        for (Gen5PropertyGroup propertyGroup : pgs.getPropertyGroups()) {
            for (Gen5Property gen5Property : propertyGroup.getGen5Properties()) {
                CoreNode node = (CoreNode) gen5Property.getNode();
                CoreNode myNode = nodeConverter.apply(node);
                if (myNode != null) {
                    if (inFailureMap(propertyGroup, gen5Property)) {
                        if (!myNode.getIsMomentary()) { // Escape any primary momentary Properties so that they do not go into CPAR.
                            myNode.setParNeedsWriting(true);
                        }
                    } else {
                        myNode.setParNeedsWriting(false);
                    }
                }
            }
            // a Gen5 list whose property group did not fail no longer needs writing
            CoreNode myGroupNode = nodeConverter.apply((CoreNode)propertyGroup.getNode());
            // A group node missing from the fresh session gives null and is skipped.
            if(myGroupNode != null && myGroupNode.getParNeedsWriting() && AccessSpecifier.isGen5List(myGroupNode.getAccessString()) && !failedPropertiesSetMap.containsKey( propertyGroup.getAsKey().toString()))
                myGroupNode.setParNeedsWriting(false);
        }

        // Uses the par_stamp stored by processParstamp, which is still -1 if no parstamp was
        // processed.
        if (syncParstamp) {
            // set the sync parstamp to the one just read.
            CoreNode node = (CoreNode) gen5PropertyGroupSet.getNode();
            CoreNode myNode = nodeConverter.apply(node);
            if (myNode != null)
                wrapper.setSyncParstamp(myNode, par_stamp);
        }
    }

    public static class Wrapper {
        protected CoreDataSession createFreshSession() throws CoreDatabaseException {
            // Opens a new session with argument 5; a test can override this to supply its own
            // session.
            return CoreDataSession.open(5);
        }

        public void handleError(CoreNode node, int errorNumber, String errorDetails) {
            node.getSession().getUserSession().notifyUserOfError(errorNumber, errorDetails);
        }

        public void markForParameterDownload(CoreNode node) {
            FieldUtility.markForParamDownload(node);
        }

        public void setParstamp(CoreNode node, long par_stamp) {
            // Skipped when the node's session is unhealthy, and a missing equipment or parstamp
            // node is only logged.
            if(node.getSession().isHealthy()) {
                try {
                    CoreNode parstampNode = ((CoreBACnetEquipmentNode) node.findMyEquipment()).findMyParStampNode();
                    // this sets a transient value upon the parstamp node
                    parstampNode.setTransientValueString(Long.toString(par_stamp));
                } catch (CoreNotFoundException e) {
                    CJProduct.logFault("Parstamp node or equipment for " + node + " could not be found.");
                }
            }
        }

        /**
         * Unlike setParstamp, this writes a normal value string and does not check session health.
         */
        public void setSyncParstamp(CoreNode node, long par_stamp) {
            try {
                CoreBACnetEquipmentNode equipNode = (CoreBACnetEquipmentNode) node.findMyEquipment();
                CoreNode synParStampNode = equipNode.findMySyncParStampNode();
                synParStampNode.setValueString(Long.toString(par_stamp));
            } catch (CoreNotFoundException e) {
                CJProduct.logFault("Failed to locate the Sync parstamp for equipment of: " + node + ".  Could not update.");
            }
        }
    }
}
