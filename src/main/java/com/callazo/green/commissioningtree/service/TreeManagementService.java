/*
 * Moves a node to a new place in the tree, either using the given ids directly or, when the
 * request asks, using the NET-tree nodes those ids map to. The lookups and the move run inside one
 * write action. If TreeMover reports that schedules are affected, the moved node's path and user
 * session are stored in AtomicReferences. The schedule download then runs after runWriteAction
 * returns, outside the write action. Each lookup failure sets an invalid-id or field error
 * response that names the bad id.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.commissioningtree.nodes.TreeMover;
import com.callazo.green.commissioningtree.record.TreeMoveRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class TreeManagementService extends BaseCommissioningService {

    public DomainResponse<Void> moveNode(@NotNull SystemConnection connection, @NotNull TreeMoveRecord record)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        // These AtomicReferences carry results out of the lambda, which cannot assign local
        // variables.
        AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();
        AtomicReference<String> pathToScheduleReference = new AtomicReference<>();
        AtomicReference<UserSession> userSessionReference = new AtomicReference<>();

        runWriteAction(connection, "Move Node", systemAccess -> {
            Location sourceLocation;
            try {
                sourceLocation = getGeoOrNetLocation(record.sourceId, systemAccess);
            }
            catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("sourceId", record.sourceId, ex));
                // Exits the lambda only, so the target lookup and the move are skipped.
                return;
            }

            Location targetLocation;
            try {
                targetLocation = getGeoOrNetLocation(record.targetId, systemAccess);
            }
            catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("targetId", record.targetId, ex));
                return;
            }

            try {
                CoreNode sourceNode = ((CoreNodeLocationInternal) sourceLocation).getNode();
                CoreNode targetNode = ((CoreNodeLocationInternal) targetLocation).getNode();

                // Boolean.TRUE.equals treats a null flag as false.
                if (Boolean.TRUE.equals(record.isNetworkTree)) {
                    // Records which lookup is in progress. It becomes targetId only after the
                    // source lookup succeeds. So if the target is not in the NET tree, which is
                    // targetId and badId is record.targetId.
                    String which = "sourceId";

                    // 2 selects the NET tree
                    try {
                        sourceNode = sourceNode.findInTree(2);
                        which = "targetId";
                        targetNode = targetNode.findInTree(2);
                    }
                    catch (CoreNotFoundException e) {
                        String badId = "sourceId".equals(which) ? record.sourceId : record.targetId;
                        rval.set(returnFieldError("Invalid '" + which + "'", "'" +  badId + "' is not in the NET tree", which));
                        return;
                    }
                }

                TreeMover treeMover = new TreeMover();
                // The boolean result tells whether affected schedules must be downloaded.
                boolean needsScheduleDownload = treeMover.moveNode(sourceNode, targetNode, record.type, record.renameIfDuplicate);

                // Remember the moved node so its affected schedules can be downloaded once the write action is done.
                if (needsScheduleDownload) {
                    // The session and path are read from the source node after the move has run.
                    userSessionReference.set(sourceNode.getSession().getUserSession());
                    pathToScheduleReference.set(sourceNode.getPath());
                }

                rval.set(new DomainResponse<>());
            }
            catch (CJException ex) {
                rval.set(returnGenericError("Move failed", ex.getMessage()));
            }

            abortIfDomainResponseError(rval.get());
        });

        // A null path means either no download was needed or the move did not get that far.
        String pathToScheduleValue = pathToScheduleReference.get();
        if (pathToScheduleValue != null) {
            ScheduleUtility.downloadAffectedSchedules(pathToScheduleValue, null, false, userSessionReference.get());
        }

        return rval.get();
    }
}
