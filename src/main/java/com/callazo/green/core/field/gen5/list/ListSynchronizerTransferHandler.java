package com.callazo.green.core.field.gen5.list;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.gen5.transfer.TransferData;
import com.callazo.green.core.field.gen5.transfer.TransferHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the parsing of the response from the #32
 * command. The response data contains information on any missing
 * members and, if any, is added to the list of new members.<br>
 *
 * In additional to adding member properties, the property nodes of those members are flagged
 * as unnecessary and removed from the nodes to download.
 */
public class ListSynchronizerTransferHandler implements TransferHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListSynchronizerTransferHandler.class);

    /**
     * Only this code takes part in the PPDS handling; other known codes are only logged.
     */
    private static final int ERROR_MISSING_LOCATION = 1;

    @SuppressWarnings("unused")
    private static final int ERROR_NOT_A_COLLECTION = 2;

    @SuppressWarnings("unused")
    private static final int ERROR_NOT_DYNAMIC_LOCATION = 3; // This is a driver bug.

    public static final String PPDS_PATH_FROM_DRIVER = "integrator/ppds";

    private final DownloadNodeCombiner combiner;
    private final List<CoreNode> originalNodes;
    private final ListInfo listInfo;
    private final ListCompletionCallback listCompleteCallback;

    public ListSynchronizerTransferHandler(List<CoreNode> originalNodes, ListInfo listInfo, ListCompletionCallback listCompleteCallback) {
        this(new DownloadNodeCombiner(), originalNodes, listInfo, listCompleteCallback);
    }

    public ListSynchronizerTransferHandler(DownloadNodeCombiner combiner, List<CoreNode> originalNodes, ListInfo listInfo, ListCompletionCallback listCompleteCallback) {
        this.combiner = combiner;
        this.originalNodes = originalNodes;
        this.listInfo = listInfo;
        this.listCompleteCallback = listCompleteCallback;
    }

    @Override
    public void handleSuccess(ASNBuffer buffer, TransferData transferData) throws Exception {
        CoreNode ppdsRootNode = getPpdsRootNode();
        // The response must be parsed before anything else is decided, since it holds both missing
        // members and per-list errors.
        Map<Integer, ListResult> listIdToMemberIdMaps = parseMissingMembers(buffer);

        NodesOfInterest nodesOfInterest = getNodesOfInterest(listIdToMemberIdMaps, ppdsRootNode);
        // Nodes under failed PPD nodes are removed before combining, so none of them are
        // downloaded.
        List<CoreNode> originalNodesMinusDisabledPpds = getOriginalNodesMinusDisabledPpds(nodesOfInterest);
        List<CoreNode> combinedNodes = combiner.combine(originalNodesMinusDisabledPpds, nodesOfInterest.memberNodes, nodesOfInterest.unnecessaryNodes);

        listCompleteCallback.postProcess(combinedNodes);
    }

    private NodesOfInterest getNodesOfInterest(Map<Integer, ListResult> listIdToMemberIdMaps, CoreNode ppdsRootNode) {
        NodesOfInterest nodesOfInterest = new NodesOfInterest();
        for(Map.Entry<Integer, ListResult> entry : listIdToMemberIdMaps.entrySet()) {
            Integer listId = entry.getKey();
            Optional<ListRoot> optional = listInfo.getListRoot(listId);
            if(optional.isEmpty()) {
                LOGGER.error("Invalid List ID: " + listId);
                continue;
            }

            ListRoot listRoot = optional.get();
            ListResult result = entry.getValue();
            // A success entry has a non-null list, which may be empty; an error entry has null and
            // its error code.
            if (result.missingMembers != null) {
                List<ListMember> members = listRoot.getMembers();
                // Ids are matched against the numeric ids sent in the request; ids that are
                // unknown are logged and skipped.
                for (Integer memberNumericId : result.missingMembers) {
                    Optional<ListMember> optionalMember = members.stream()
                            .filter(m -> m.getNumericId() == memberNumericId)
                            .findFirst();

                    if(optionalMember.isEmpty()) {
                        LOGGER.error("Invalid Member numeric ID. List ID: " + listId + " Member ID: " + memberNumericId);
                        continue;
                    }

                    ListMember listMember = optionalMember.get();
                    nodesOfInterest.memberNodes.add(listMember.getNode());
                    // The missing member node is added so that its whole subtree is downloaded
                    // later, so the separately collected properties would be duplicates.
                    nodesOfInterest.unnecessaryNodes.addAll(listMember.getPropertyNodes());
                }
                continue;
            }

            handleListNodeErrors(ppdsRootNode, listRoot.getNode(), result.errorCode, nodesOfInterest);
        }

        return nodesOfInterest;
    }

    /**
     * Any failure, such as no device, no driver, or no node at the path, yields null, which turns
     * off PPDS error handling.
     */
    private CoreNode getPpdsRootNode() {
        if (originalNodes.isEmpty()) {
            return null;
        }

        try {
            CoreNode firstNode = originalNodes.get(0);
            CoreHWDevice device = (CoreHWDevice)firstNode.findMyDevice();
            CoreEquipmentNode driver = device.getDriver();

            return driver.evalToNode(PPDS_PATH_FROM_DRIVER);
        }
        catch(Exception ignore) {
            return null;
        }
    }

    private void handleListNodeErrors(
            CoreNode ppdsRootNode,
            CoreNode listRootNode,
            int errorCode,
            NodesOfInterest nodesOfInterest) {

        if (ppdsRootNode != null && errorCode == ERROR_MISSING_LOCATION) {
            // Only the first list under a given PPD node records that node; later errors under it
            // are silently ignored, not logged.
            if (nodesOfInterest.isDescendentOfPpdNode(listRootNode)) {
                // There have been multiple list member nodes that correspond to the
                // same ppd node. We have already acknowledged one node as being
                // faulty so we can ignore the rest
                return;
            }

            if (ppdsRootNode.isAncestorOf(listRootNode)) {
                // The node does exist within the PPDS tree
                String ppdNodeName = getPpdNodeName(ppdsRootNode, listRootNode);
                try {
                    CoreNode ppdNode = ppdsRootNode.getChild(ppdNodeName);
                    nodesOfInterest.missingPpdNodes.add(ppdNode);
                    return;
                }
                catch(CoreNotFoundException ignore) {
                    // The ppd node could not be found. Instead of just silently ignoring the error, log it
                }
            }
        }

        // Reached for errors that are not PPDS related, when there is no PPDS root, or when the
        // PPD child cannot be found.
        logError(listRootNode, errorCode);
    }

    void logError(CoreNode listRootNode, int errorCode) {
        // An unknown error code throws from getErrorCodeText here, so an unexpected code aborts
        // handleSuccess.
        LOGGER.error("Error synchronizing list at " + listRootNode + ". Error code: " + getErrorCodeText(errorCode));
    }

    /**
     * Determines the name of the root of the ppds node that the
     * provided descendant belongs to.  This method assumes that the descendant is a ppds node.
     */
    private String getPpdNodeName(CoreNode ppdsRootNode, CoreNode descendentNode) {
        String relativePath = descendentNode.getRelativePath(ppdsRootNode);

        // Example: a relative path "pA/list/x" gives "pA", and "pA" gives "pA".
        int indexOfSlash = relativePath.indexOf("/");
        if (indexOfSlash == -1) {
            // The node is directly beneath the ppds node and therefore it is the name of the ppds node
            return relativePath;
        }

        // The ppds node corresponds to the first string before the slash
        return relativePath.substring(0, indexOfSlash);
    }

    private List<CoreNode> getOriginalNodesMinusDisabledPpds(NodesOfInterest nodesOfInterest) {
        // Since an error has occurred, we might be missing some of the ppd nodes.
        // Therefore, we need to should not try to combine any list nodes that correspond to a
        // ppd node that was not downloaded.
        return originalNodes.stream()
                .filter(n -> !nodesOfInterest.isDescendentOfPpdNode(n))
                .collect(Collectors.toList());
    }

    private String getErrorCodeText(int errorCode) {
        switch(errorCode) {
            case ERROR_MISSING_LOCATION:
                return "Missing Location";
            case ERROR_NOT_A_COLLECTION:
                return "Not a collection";
            case ERROR_NOT_DYNAMIC_LOCATION:
                return "Not a dynamic collection (This is a bug that should be fixed in an updated driver)";
            default:
                throw new RuntimeException("Unknown error code: " + errorCode);
        }
    }

    private static class NodesOfInterest {
        private final List<CoreNode> memberNodes = new ArrayList<>();
        private final List<CoreNode> unnecessaryNodes = new ArrayList<>();
        private final Set<CoreNode> missingPpdNodes = new HashSet<>();

        /**
         * Determines of the given node is a descendant of
         * a disabled ppds node.
         * @param node the node to check
         * @return true if descendant; otherwise false
         */
        public boolean isDescendentOfPpdNode(CoreNode node) {
            // Strict ancestry, so the PPD node itself is not matched, only nodes beneath it.
            return missingPpdNodes.stream().anyMatch(n -> n.isAncestorOf(node));
        }
    }

    private static class ListResult {
        private final int errorCode;
        private final List<Integer> missingMembers;

        public ListResult(int errorCode) {
            this(errorCode, null);
        }

        public ListResult(List<Integer> missingMembers) {
            // -1 marks no error; it is never read because the error is used only when
            // missingMembers is null.
            this(-1, missingMembers);
        }

        public ListResult(int errorCode, List<Integer> missingMembers) {
            this.errorCode = errorCode;
            this.missingMembers = missingMembers;
        }
    }

    /**
     * Parses the ASN buffer for missing members information.<br>
     *
     * @param buffer the buffer to parse
     * @throws Exception if parse error occurs
     * @return a map of List IDs to Member IDs that are missing
     */
    private Map<Integer, ListResult> parseMissingMembers(ASNBuffer buffer) throws Exception {
        // The wire order per entry is: list id, success flag, then either a member count followed
        // by ids, or an error code. It must match the reader exactly.
        int count = buffer.decodeUnsigned(-1);
        if(count == 0){
            // An empty immutable map is returned; callers only iterate it.
            return Map.of();
        }

        // LinkedHashMap keeps the response order; a repeated list id replaces its earlier entry.
        Map<Integer, ListResult> results = new LinkedHashMap<>();
        for(int index = 0; index < count; index++) {
            int listId = buffer.decodeUnsigned(-1);
            boolean wasSuccessful = buffer.decodeBoolean(-1);

            if (wasSuccessful) {
                List<Integer> members = new ArrayList<>();
                // The list is put in the map before it is filled; the map holds that same list, so
                // the ids read afterwards still reach the result.
                results.put(listId, new ListResult(members));
                int memberCount = buffer.decodeUnsigned(-1);
                for (int memberIndex = 0; memberIndex < memberCount; memberIndex++) {
                    int memberId = buffer.decodeUnsigned(-1);
                    members.add(memberId);
                }
            }
            else {
                int errorCode = buffer.decodeUnsigned(-1);
                results.put(listId, new ListResult(errorCode));
            }
        }

        return results;
    }

    @Override
    public void handleFailure(ASNBuffer buffer, TransferData transferData, Consumer<String> failureReporter) throws Exception {
        failureReporter.accept("Error synchronizing lists");
    }

}
