/*
 * Turns the changes held by a ContentUpdateManager into a JscriptMsgList of JavaScript statements
 * for the browser page. getUpdates and getHeaderUpdates both start with handleErrorCases, which
 * ends the reply early when the location was deleted or reloaded. getUpdates then gathers the
 * changed associations, writes their update script, and appends busy-off, resize, header, callback
 * and timing statements. getChangesFromCore is public so that PrimitiveSubmitHandler can reuse the
 * value-change pass without the surrounding update-cycle statements.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.web.commonheader.StatusUpdateManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.SetDefUpdater;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSetMasterValue;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.CharArrayWriter;
import java.util.Date;
import java.util.List;

public class PrimitiveUpdateHandler {
    private static final CJTrace trace = new CJTrace(PrimitiveUpdateHandler.class);

    /**
     * The flags on this request decide which associations are read and which optional statements
     * are emitted; setReq lets one handler be pointed at another request.
     */
    UpdateRequest req;

    public PrimitiveUpdateHandler(UpdateRequest req) {
        setReq(req);
    }

    public void setReq(UpdateRequest req) {
        this.req = req;
    }

    /**
     * Returns true only when the location was deleted or reloaded, after queuing the matching
     * frameManager call; callers then return the list unchanged. With showPerformance set, it also
     * declares a client-side startTime variable that the timing statement in getUpdates reads, and
     * it still returns false so the update goes on.
     */
    private boolean handleErrorCases(ContentUpdateManager updateManager, JscriptMsgList list) {
        // location has been deleted?
        if (updateManager.isLocationDeleted()) {
            list.addItem(new JscriptSimple("frameManager.locationDeleted();"));
            return true;
        }

        if (updateManager.isLocationReloaded()) {
            list.addItem(new JscriptSimple("frameManager.locationReloaded();"));
            return true;
        }

        if (req.doesShowPerformance()) {
            list.addItem(new JscriptSimple("\nvar startTime = new Date();"));
            return false;
        }
        return false;
    }

    public JscriptMsgList getUpdates(ContentUpdateManager updateManager, StatusUpdateManager headerMgr) {
        // This Java-side start time gives the server's elapsed time for the performance metric.
        Date startTime = new Date();
        JscriptMsgList list = new JscriptMsgList();

        if (handleErrorCases(updateManager, list))
            return list;

        boolean hasChanges = false;

        int numChanges = 0;
        // The change pass runs only when a manager exists and either this is the first update or
        // the manager no longer waits for one. Otherwise numChanges stays 0, yet the client still
        // gets the busy-off, header and finished statements.
        if (updateManager != null && (req.doesFirstUpdate() || !updateManager.needsFirstUpdate())) {
            if (trace.detail)
                trace.info("gettingChangesFromCore - getValuesFromField=" + req.doesGetValuesFromField() + " updateDeferredValues=" + req.doesUpdateDeferredValues());

            List<Association> changedAssociations = getChangedAssociations(updateManager);
            getChangesFromCore(updateManager, changedAssociations, list);
            // Counts associations only, not the observable changes that the pass also sends, so
            // updateFinished and the resize decision both use the association count.
            numChanges = changedAssociations.size();
            if (trace.general)
                trace.info("Updating "+numChanges+ " primitives");

            hasChanges = numChanges > 0;
            list.addItem(new JscriptSimple("window.ControlBase.notifyPostUpdates();"));
        }

        // Queued on every call that gets past the error cases, whether or not the change pass ran.
        list.addItem(new JscriptSimple("main.setActBusy(false);"));

        if (hasChanges) {
            list.addItem(new JscriptSimple("frameManager.actionFrameResize();"));
        }

        handleHeaderUpdates(headerMgr, list);

        // The callback is treated as a function name and called with no arguments. Without one,
        // updateFinished receives the association count, e.g. window.updateFinished(4);
        if (req.getAfterUpdateCallback() != null)
            list.addItem(new JscriptSimple(req.getAfterUpdateCallback() + "();"));
        else
            list.addItem(new JscriptSimple("window.updateFinished(" + numChanges + ");"));

        // The first argument is the server's elapsed time in milliseconds. The second expression
        // is evaluated in the browser against the startTime variable that handleErrorCases
        // declared.
        if (req.doesShowPerformance())
            list.addItem(new JscriptSimple("\nwindow._Performance_detailedUpdateMetrics( " + (new Date().getTime() - startTime.getTime()) + ", new Date().getTime()-startTime.getTime(), " + numChanges + " );"));

        return list;
    }

    /**
     * Header-only refresh: it makes the same deleted/reloaded checks, then adds only the header
     * statement, with no value pass and no busy-off call.
     */
    public JscriptMsgList getHeaderUpdates(ContentUpdateManager updateManager, StatusUpdateManager headerMgr) {
        JscriptMsgList list = new JscriptMsgList();

        if (handleErrorCases(updateManager, list))
            return list;

        handleHeaderUpdates(headerMgr, list);

        return list;
    }

    /**
     * Adds header changes only when a manager exists, its collector is valid and it returns text.
     * The text is pasted unquoted as the call argument, so it must already be a JavaScript
     * expression; the client-side guard skips the call when the page has no processHeaderChanges.
     */
    private void handleHeaderUpdates(StatusUpdateManager headerMgr, JscriptMsgList list) {
        if (headerMgr != null && headerMgr.isCollectorValid()) {
            String info = headerMgr.getHeaderUpdates();
            if (info != null) {
                if (trace.verbose) trace.info("Header Update=" + info);
                list.addItem(new JscriptSimple("if ((window) && (window.processHeaderChanges)) window.processHeaderChanges(" + info + ");"));
            }
        }
    }

    /**
     * Picks the associations by the request's flags and returns the total of association changes
     * plus observable changes.
     */
    public int getChangesFromCore(ContentUpdateManager updateManager, JscriptMsgList list) {
        List<Association> changedAssociations = getChangedAssociations(updateManager);
        return getChangesFromCore(updateManager, changedAssociations, list);
    }

    private int getChangesFromCore(ContentUpdateManager binder, List<Association> changes, JscriptMsgList list) {
        // Holds the manager's monitor for the whole pass, so associations and observable changes
        // are read as one set against any other code that locks the same manager.
        synchronized (binder) {
            int numChanges = 0;

            try {
                int size = changes.size();

                // Every association is counted, even one that writes nothing, such as an
                // uninitialized set definition. With 3 associations and 2 observable changes the
                // result is 5.
                numChanges += size;

                // All association script is collected in one writer and added as a single
                // statement block.
                final CharArrayWriter writer = new CharArrayWriter();
                for (int i = 0; i < size; i++) {
                    final Association assoc = changes.get(i);

                    // Associations that have updaters write their own update script into the
                    // writer.
                    if (assoc.hasUpdaters())
                        assoc.generateUpdate(writer);
                    else
                    {
                        //
                        // The Second block, is for funcs that cannot be serialized to an updater list.... they
                        //                   MUST ALWAYS produce javascript out to the client.... since we have
                        //                   to send them across every update cycle.
                        //
                        try
                        {
                            if(assoc instanceof SetDefinitionAssociation)
                            {
                                final SetDefinitionAssociation setAssoc = (SetDefinitionAssociation) assoc;
                                if (setAssoc.isInitialized()) {
                                    writer.write(getSetDefUpdateCode(setAssoc).getText());
                                }
                            }
                            else
                            {
                                // Any association that has no updaters and is not a set definition
                                // is cast to SingleValuedAssociation. A failure here is printed,
                                // and the loop moves on to the next association.
                                writer.write(getUpdateCode((SingleValuedAssociation)assoc).getText());
                            }
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

                // Added even when the writer is empty, so each completed pass queues exactly one
                // statement here.
                list.addItem(new JscriptSimple(writer.toString()));

				// Each observable change is sent as its own set-master-value statement, keyed by
				// the id the manager maps it to and carrying the value's toString.
				List<CJObservableValue> observableChanges = binder.getObservableChanges();
				if (observableChanges != null) {
					numChanges += observableChanges.size();
					for (CJObservableValue observableChange : observableChanges) {
						String id = binder.getObservableId(observableChange);
						list.addItem(new JscriptSetMasterValue(id, observableChange.toString()));
					}
				}
            } catch (CoreNodeDeletedException e) {
                // A deleted node ends the pass and the count so far is returned; if this happens
                // before the writer is added, that script is dropped.
                trace.info("Attempted to retrieve data on deleted node.  Message: " + e.getMessage());
            }

            return numChanges;
        }
    }

    /**
     * With getValuesFromField, the manager reports field value changes, taking the deferred-values
     * flag. Otherwise it reports changes for associations that have no core node, with false as
     * its argument.
     */
    private List<Association> getChangedAssociations(ContentUpdateManager binder) {

        List<Association> changes;
        if (req.doesGetValuesFromField()) {
            changes = binder.getPrimitiveValueChangesFromField(req.doesUpdateDeferredValues());
        } else {
            changes = binder.getChangesForNoCoreNodeAssociations(false);
        }
        return changes;
    }

    /**
     * Sends the association's last value under its id.
     */
    private JscriptSimple getUpdateCode(SingleValuedAssociation assoc) {
        return new JscriptSetMasterValue(assoc.getId(), assoc.getLastValue());
    }

    /**
     * The script text comes from SetDefUpdater for this set definition.
     */
    private JscriptSimple getSetDefUpdateCode(SetDefinitionAssociation assoc) {
        return new JscriptSimple(SetDefUpdater.getSetDefUpdateCode(assoc));
    }
}
