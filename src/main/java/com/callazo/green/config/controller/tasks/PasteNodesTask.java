/*
 * Copies a node under a destination node in a separate working session and reports failures
 * through a callback. paste opens a working session and maps both nodes into it.
 * DuplicateNodeHelper then prepares and executes the copy while a ReplicationProxyConflictHandler
 * collects problems, and the session is committed only if none of them is critical.
 * checkForConflicts turns critical problems into a CJException with a user-facing message, which
 * paste catches and forwards to the PasteInteraction, while its finally block closes any opened
 * session and clears the wait cursor.
 */
package com.callazo.green.config.controller.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.replication.ReplicationProblem;
import com.callazo.green.config.foundation.services.replication.ReplicationProxyConflictHandler;
import com.callazo.green.config.utility.DuplicateNodeHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.util.ArrayList;
import java.util.List;

public class PasteNodesTask implements Task {
    private static final CJTrace trace = new CJTrace(PasteNodesTask.class);

    private SiteBuilderController siteBuilderController;

    public PasteNodesTask(SiteBuilderController siteBuilderController) {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Returns true only after commit and tree refresh. A CJException from opening, copying,
     * conflict checking or committing is reported and yields false; other exceptions propagate
     * after the finally block runs.
     */
    public boolean paste(CoreNode nodeToCopy, CoreNode destinationNode, PasteInteraction interaction) {
        boolean result = false;
        CoreDataSession workingSession = null;
        siteBuilderController.getStatusBar().beginWaitCursor();
        DuplicateNodeHelper duplicateHelper = new DuplicateNodeHelper();
        try {
            // The incoming nodes belong to another session, so getCorrespondingCoreNode maps each
            // into the working session before copying.
            workingSession = DatabaseLord.open(siteBuilderController.getUserSession(), 37);
            CoreNode workingNodeToCopy = workingSession.getCorrespondingCoreNode(nodeToCopy);
            CoreNode workingDestinationNode = workingSession.getCorrespondingCoreNode(destinationNode);

            ReplicationProxyConflictHandler conflictHandler = new ReplicationProxyConflictHandler();
            duplicateHelper.prepareCopy(workingNodeToCopy);
            duplicateHelper.executeCopy(workingDestinationNode, conflictHandler);
            // Runs before commit, so a critical conflict throws and the copy is never committed.
            checkForConflicts(conflictHandler);


            workingSession.commit();
            // The refresh uses the caller's destinationNode, not the working-session copy.
            siteBuilderController.getTreeViewLord().updateNode(destinationNode);
            result = true;
        } catch (CJException exception) {
            interaction.reportError(exception.getMessage());
            return result;
        } finally {
            if (workingSession != null) {
                workingSession.close();
            }
            siteBuilderController.getStatusBar().endWaitCursor();
        }

        return result;
    }

    /**
     * Scans critical problems in order, and the first with code MAC_ADDRESS or DEVICE_NAT_DISABLED
     * replaces the default message and stops the scan. For example, problems [other, NAT, MAC]
     * give the NAT message, and [other] keeps the default. Non-critical problems never cause a
     * failure.
     */
    private void checkForConflicts(ReplicationProxyConflictHandler conflictHandler) throws CJException {
        List<ReplicationProblem> criticalProblems = removeNonCriticalProblems(conflictHandler.getProblems());
        if (!criticalProblems.isEmpty()) {
            String message = "A problem occurred while attempting to paste the node.";
            for (ReplicationProblem problem : criticalProblems) {
                if (problem.getCode() == ProxyConflictConstant.MAC_ADDRESS) {
                    message = "Unable to paste. A problem occurred assigning a MAC Address to the node.";
                    break;
                }
                if (problem.getCode() == ProxyConflictConstant.DEVICE_NAT_DISABLED) {
                    message = "Unable to paste. Device has a NAT address specified, but its site does not have NAT for devices enabled.";
                    break;
                }
            }
            throw new CJException(message);
        }
    }

    /**
     * Keeps only critical problems, in their original order; an empty input gives an empty list.
     */
    private List<ReplicationProblem> removeNonCriticalProblems(List<ReplicationProblem> problems) {
        List<ReplicationProblem> criticalProblems = new ArrayList<>();
        for (ReplicationProblem problem : problems) {
            if (problem.isCritical()) {
                criticalProblems.add(problem);
            }
        }

        return criticalProblems;
    }

    public interface PasteInteraction {
        void reportError(String errorMessage);
    }
}
