/*
 * Starts list synchronization for a device. It collects list roots from the nodes to download.
 * When any roots exist, it sends a type-32 request describing each list and its members, and a
 * ListSynchronizerTransferHandler handles the reply. When no roots exist, the callback gets the
 * nodes unchanged straight away. Each call gets a fresh collector from the supplier, so list ids
 * restart at 1 per call.
 */
package com.callazo.green.core.field.gen5.list;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.gen5.transfer.RequestFactory;

import java.util.List;
import java.util.function.Supplier;

public class ListSynchronizerTransferHandlerFactory {

    private static final int LIST_SYNCHRONIZATION_TYPE = 32;

    private final Supplier<Gen5ListNodeCollector> nodeCollectorFactory;

    public ListSynchronizerTransferHandlerFactory() {
        this(Gen5ListNodeCollector::new);
    }

    /**
     * Takes the supplier that is called once per synchronize call; the public constructor passes
     * the collector's constructor.
     */
    ListSynchronizerTransferHandlerFactory(Supplier<Gen5ListNodeCollector> nodeCollectorFactory) {
        this.nodeCollectorFactory = nodeCollectorFactory;
    }

    /**
     * Sends the #32 command and attempts to associate the downloaded nodes with the list members
     * and discover and non-downloaded list members.
     *  @param requestFactory used to build the #32 command
     * @param node the device node
     * @param nodesToDownload list of nodes that will be downloaded
     * @param listCompleteCallback used to process over the nodes once list synchronization is complete
     */
    public void synchronize(RequestFactory requestFactory, CoreNode node, List<CoreNode> nodesToDownload, ListCompletionCallback listCompleteCallback)
        throws CJException {

        Gen5ListNodeCollector nodeCollector = nodeCollectorFactory.get();
        ListInfo listInfo = nodeCollector.collect(nodesToDownload);

        // With no lists no request is sent, so the callback runs here directly instead of from the
        // response handler.
        if(listInfo.hasLists()) {
            ListSynchronizerTransferHandler responseHandler = createResponseHandler(nodesToDownload, listCompleteCallback, listInfo);
            // The handler gets the same ListInfo, so the list ids in the reply resolve back to the
            // roots encoded in this request.
            requestFactory.startTransfer(node, LIST_SYNCHRONIZATION_TYPE, b -> defineRequest(b, listInfo), responseHandler);
        }
        else {
            listCompleteCallback.postProcess(nodesToDownload);
        }
    }

    ListSynchronizerTransferHandler createResponseHandler(List<CoreNode> nodes, ListCompletionCallback listCompleteCallback, ListInfo listInfo) {
        return new ListSynchronizerTransferHandler(nodes, listInfo, listCompleteCallback);
    }

    /**
     * Request layout is the root count, then for each root its id, path and member count, followed
     * by each member's numeric id and reference name.
     */
    private void defineRequest(ASNBuffer buffer, ListInfo listInfo) throws CJException {
        buffer.encodeUnsigned(-1, listInfo.size());
        for(ListRoot listRoot : listInfo.getListRoots()) {
            defineListRequest(buffer, listRoot);
        }
    }

    private void defineListRequest(ASNBuffer buffer, ListRoot listRoot) throws CJException {
        buffer.encodeUnsigned(-1, listRoot.getId());
        Gen5PropertyGroupPath numericPath = listRoot.getPath();
        numericPath.encodePath(buffer);
        List<ListMember> members = listRoot.getMembers();

        buffer.encodeUnsigned(-1, members.size());
        for(ListMember member : members) {
            buffer.encodeUnsigned(-1, member.getNumericId());
            buffer.encodeCharacterString(-1, member.getReferenceName(), (byte)0);
        }
    }
}
