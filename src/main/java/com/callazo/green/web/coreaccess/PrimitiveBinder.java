package com.callazo.green.web.coreaccess;

import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.impl.SystemConnectionImpl;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.web.coreaccess.valuebinders.Committer;
import com.callazo.green.web.coreaccess.valuebinders.FieldBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.virtual.FutureAspectValueBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides a collection of associations to fields and core properties and also acts as the register
 * of value bindable internal ids thru which the primitive values can be bound (registered) to the page
 * representation and paired back to the Coreaccess server on the backside.
 */
public class PrimitiveBinder extends PrimitiveAssociator implements CJObserver, ContentSubmitManager, ContentUpdateManager
{
    private static final CJTrace trace = new CJTrace(PrimitiveBinder.class);
    private Hashtable observables;
    private List changedObservables;

    private List valueChanges;

    /**
     * Reacts to core change notifications for registered associations by queueing them in
     * valueChanges. Once the base location is deleted or reloaded it stops queueing.
     */
    private class PrimitiveChangeWatcher extends AbstractChangeWatcher implements ChangeSetWatcher
    {
        @Override
        public void preChanges()
        {
            try
            {
                // Only the lookup's failure matters here: a missing base node sets locationDeleted
                // before any change callbacks run.
                getCoreDataSession().getNode(getNode().getDbid());
            }
            catch (CoreNotFoundException e)
            {
                locationDeleted = true;
            }
        }

        @Override
        public void postChanges()
        {
            // Don't need to do anything here
        }

        @Override
        public void childChange(Object parentKey, Long dbid)
        {
            somethingChanged((Association) parentKey, null);
        }

        @Override
        public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes)
        {
            somethingChanged((Association) registrationKey, changedAttributes);
        }

        @Override
        public void nodeDelete(Object nodeKey, Long dbid)
        {
            somethingChanged((Association) nodeKey, null);
        }

        @Override
        public void nodeMove(Object nodeKey, Long dbid, Long parentDbid)
        {
            somethingChanged((Association) nodeKey, null);
        }


        @Override
        public void nodeReload(Object nodeKey, Long dbid, NodeAttribute attribute)
        {
            // dbid values are compared with ==. The Long returned by getDbid() and the Long
            // parameter are compared by reference, so values outside the small-Long cache may
            // never match.
            if(getNode().getDbid() == dbid)
                locationReloaded = true;
        }


        private void somethingChanged(Association assoc, List<NodeAttribute> whatChanged)
        {
            // Once set, these flags are never cleared in this class, so all later change
            // notifications are ignored.
            if (locationDeleted || locationReloaded)
                return;

            if (assoc instanceof PrimitiveAssociation)
            {
                PrimitiveAssociation primAssoc = (PrimitiveAssociation) assoc;
                String latestValue = null;
                String lastValue = primAssoc.getLastValue();
                try
                {
                    if( primAssoc.getNode() == null )
                    {
                        // node has been closed/cleaned up - continue
                    }
                    else
                    {
                        latestValue = primAssoc.getLatestValue();
                    }
                }
                catch (CoreExpressionException ex)
                {
                    trace.error("Cannot get attribute \"" + primAssoc.getAttribute() + "\" for node " + primAssoc.getNode() + ":" + ex);
                    latestValue = null;
                }
                // This is a reference comparison, so equal strings in different objects still
                // count as a change and get queued.
                if (latestValue != lastValue)
                    makeSynchronizedAddOrChangeValueChange(assoc);
                else
                {
                    // When the value looks unchanged, the association is still queued if the
                    // change is structural (null list) or touches the attribute it binds.
                    if(whatChanged == null || whatChanged.contains(primAssoc.getExpInfo().attribute))
                        makeSynchronizedAddOrChangeValueChange(assoc);
                }
            }
            else if (assoc instanceof SetDefinitionAssociation)
            {
                makeSynchronizedAddOrChangeValueChange(assoc);
            }
        }
    }

    /**
     * Defaults to an empty set; resetAllowedPrimitiveTypes() restores that default.
     */
    private Set<String> allowedPrimitiveTypes = Collections.emptySet();

    /**
     * Guards valueChanges, changedObservables and needFirstUpdate. Both change lists are swapped
     * out under this lock so readers get a stable snapshot.
     */
    private Object valueChangesLock = new Object();

    ChangeWatcher coreWatcher = new PrimitiveChangeWatcher();
    ChangeWatchContext notifier = null;

    private boolean needFirstUpdate;

    private long timeToWaitForUpdate = 0;
    public void setTimeToWaitForUpdate(long timeMsec)
    {
        timeToWaitForUpdate = timeMsec;
    }

    /**
     * @param where the base node of this binder
     */
    public PrimitiveBinder(CoreNode where)
    {
        super(where);

        if(trace.general)
            trace.info("PrimitiveBinder constructed");

        valueChanges = new ArrayList();

        needFirstUpdate = true;

        notifier = ChangeWatchContext.getWatchContext(where.getSession());
    }

    public Set<String> getAllowedPrimitiveTypes() {
        return allowedPrimitiveTypes;
    }

    public void resetAllowedPrimitiveTypes()
    {
        allowedPrimitiveTypes = Collections.emptySet();
    }

    public void setAllowedPrimitiveTypes(Set<String> allowedPrimitiveTypes)
    {
        this.allowedPrimitiveTypes = allowedPrimitiveTypes;
    }

    /**
     * Adds an association to the collection of current associations being managed and calls the
     * notifier to add appropriate watches for the association being added.
     * @param assoc is a reference to the Association to be added
     */
    protected void addAssociation(Association assoc)
    {
        associations.put(assoc);
        // The watch uses the association itself as its key, so notifications can cast the key back
        // to Association. removeAssociation() must pass the same object.
        if (assoc instanceof CoreAssociation)
            notifier.addWatchForAllAttributes(assoc, ((CoreAssociation)assoc).getNode().getDbidObject(), null, coreWatcher, true);
    }

    /**
     * Removes an association from the collection of current associations being managed and calls the
     * notifier to remove appropriate watches for the association being removed.
     * @param assoc is a reference to the Association to be removed.
     */
    protected void removeAssociation(Association assoc)
    {
        associations.removeById(assoc.getId());
        if (assoc instanceof CoreAssociation)
            notifier.removeWatch(assoc, ((CoreAssociation)assoc).getNode().getDbidObject());
    }

    public boolean needsFirstUpdate()
    {
        return needFirstUpdate;
    }

    public void register(CJObservableValue observable, String id)
    {
        // Created on the first register(); getObservableId() and cjObservableValueChanged() assume
        // at least one register() call came first.
        if (observables == null)
            observables = new Hashtable();
        observables.put(observable, id);
        observable.addObserver(this);
    }

    public List getObservableChanges()
    {
        List rval = null;
        synchronized (valueChangesLock)
        {
            // Hands over the pending list and clears it; returns null when nothing changed since
            // the last call.
            rval = changedObservables;
            changedObservables = null;
        }
        return rval;
    }

    public String getObservableId(CJObservableValue object)
    {
        return (String) observables.get(object);
    }

    /////////////////////////////
    // implement CJObserver

    public void cjObservableValueChanged(CJObservableValue object)
    {
        synchronized (valueChangesLock)
        {
            if (changedObservables == null)
                changedObservables = new ArrayList(observables.size());
            changedObservables.add(object);
        }
    }

    // end of methods in CJObserver
    //////////////////////////////

    private boolean changed;
    public void markChanged(boolean changedState)
    {
        changed = changedState;
    }

    public boolean isMarkedChanged()
    {
        return changed;
    }


    /**
     * Recreates an existing Association based on the id and expression where the new expression causes a legitimate
     * need to replace the binding of the Association with such id with a new Association that binds to the new
     * expression.
     *
     * @param id is the id reference of the association to be recreated.
     * @param expression is the representation of what is to be bound to the id reference.  Primitive values go at the
     * end of the expression and/or microblock levels can come into expression that cannot be properly rebound without
     * resorting to an associator with microblocks substituted for the paths to them in expressions.
     * @return a reference to the newly created Association.
     * @throws CoreExpressionException
     * @throws NotAccessible
     * @throws IdNotFound
     */
    public Association reRegister(String id, String expression) throws CoreExpressionException,
                                                                  NotAccessible,
                                                                  IdNotFound, SkipExpression
    {
        // The replacement association is queued right away so the client receives its value
        // without waiting for a core change.
        Association regprim = super.reRegister(id, expression);
        // Update the valueChanges list on the FC end
        makeSynchronizedAddOrChangeValueChange (regprim);
        return regprim;
    }

    public void makeSynchronizedAddOrChangeValueChange (Association assoc)
    {
        synchronized (valueChangesLock)
        {
            // Duplicates are dropped by identity, so an association queued several times before a
            // drain is reported once.
            addOrChangeValueChange (valueChanges, assoc);
            if (assoc instanceof SetDefinitionAssociation)
            {
                SetDefinitionAssociation setDefAssoc = (SetDefinitionAssociation) assoc;

                // Final value was just calculated or set, notify the who uses as to the new value
                List<Association> whoUses = new ArrayList(setDefAssoc.getWhoUses().values());
                for (Association association : whoUses)
                {
                    // Signal association to do its' DropListUpdater refresh because some
                    // event caused the final value of its SetDef expression to be updated.
                    // Some important things to note here.  Whatever event occurred that caused
                    // the final value of the SetDef expression to be set, also caused the initiator
                    // to add itself to 'whoUses' of the 'setDef1' association and it set its new
                    // expression/dependents accordingly just like any other client association using it.
                    // Plus, the initiator is also on one of the paths of the list from whoUses ->
                    // whoUses -> etc. but not necessarily the first generation, i.e. it is a lucky
                    // guess if the initiator might even be one of the first generation associations.
                    // Second, not to forget, at this point for those other associations (generations)
                    // to know that the final value of the SetDef expression was just set resides in the
                    // sense that they will come calling at 'setDef1', and setDef1 will hand them the new
                    // final value like it does any other time the association makes the rounds.
                    association.refreshDropListUpdater (setDefAssoc);
                    addOrChangeValueChange (valueChanges, association);
                }
            }
        }
    }

    /**
     * Drains the pending changes and resets the list. The first drain also clears needFirstUpdate.
     */
    public List getPrimitiveValueChanges()
    {
        List rval;
        synchronized (valueChangesLock)
        {
            rval = valueChanges;
            valueChanges = new ArrayList();
            if(trace.verbose)
                trace.info("NUM CHANGES=" + rval.size());
            needFirstUpdate = false;
        }
        return rval;
    }

    public List<Association> getChangesForNoCoreNodeAssociations(boolean pollForUpdates)
    {
        Enumeration e = getAssociations();
        while (e.hasMoreElements())
        {
            Association assoc = (Association) e.nextElement();
            if (!(assoc instanceof CoreAssociation))
                getNoCoreNodeValueChange(assoc, pollForUpdates);
        }
        return getPrimitiveValueChanges();
    }

    public List<Association> getPrimitiveValueChangesFromField(boolean updateDeferredValues)
    {
        if(updateDeferredValues) {
            cachedAspectManager.getAspectsForDeferred();
        }

        // Bit 1 is set only when a wait time is configured and deferred values are not being
        // collected in this pass; the same flags go to every refresh below.
        int flags = 0;
        if (timeToWaitForUpdate != 0 && !updateDeferredValues)
        {
            flags |= 1;
        }

        if (getExtraDataSession() != null)
        {
            getExtraDataSession().makeFresh(this);   // refresh all
        }

        Enumeration e = getAssociations();
        while (e.hasMoreElements())
        {
            Association assoc = (Association) e.nextElement();

            if (assoc instanceof CoreAssociation)
            {

                CoreAssociation coreAssoc = (CoreAssociation) assoc;
                SingleValuedAssociation sva = (SingleValuedAssociation) assoc;

                try
                {
                    if (coreAssoc.isMethodCall())
                    {
                        String currentValue;
                        currentValue = coreAssoc.callMethod();

                        // A reference comparison: a method returning a new but equal string each
                        // time is always queued.
                        if (sva.lastValue != currentValue)
                        {
                            sva.lastValue = currentValue;
                            makeSynchronizedAddOrChangeValueChange(sva);
                        }
                    }
                    else
                    {
                        try
                        {
                            // Refreshes pull fresh data into the node or field. The change itself
                            // reaches valueChanges later through the watcher callbacks, not from
                            // this loop.
                            if (assoc.getValueBinder() instanceof FieldBinder)
                                ((FieldBinder) assoc.getValueBinder()).refreshFieldValue(coreAssoc, flags, timeToWaitForUpdate);
                            else if (coreAssoc.getAttribute() == CoreNode.VALUE)  // method return getLatestValue as well so it is a method first then check if value attribute
                                coreAssoc.getNode().makeFresh(flags, timeToWaitForUpdate);  // need to get direct (non Field value, i.e. integer binder
                        }
                        catch(CoreNodeDeletedException cnde) {
                            // Reuses the reload flag, which suppresses all further watcher-driven
                            // changes for this binder.
                            locationReloaded = true;
                            trace.info("Attempted to retrieve data on deleted node.  Message: " + cnde.getMessage());
                        }
                    }
                }
                catch (CJException ex)
                {
                    // ignore
                }

            }
            else
                getNoCoreNodeValueChange(assoc, true);

        }
        try {
            if(updateDeferredValues) {
                // With no wait configured, -1 is passed as the time with the third flag false;
                // otherwise the configured wait is used with it true.
                if (timeToWaitForUpdate == 0)
                    getCoreDataSession().getDeferredNodes(-1, false, false, FieldPriority.DEFAULT);
                else
                    getCoreDataSession().getDeferredNodes(timeToWaitForUpdate, false, true, FieldPriority.DEFAULT);
            }
        }
        catch(CJException e1) {
        }
        return getPrimitiveValueChanges();
    }

    public void getNoCoreNodeValueChange(Association assoc, boolean pollForUpdates)
    {
        if (assoc.getValueBinder() instanceof NoCoreNodeValueBinder)
            getChangeInActionIfNeeded(assoc, pollForUpdates);
        else
        if (assoc instanceof SingleValuedSetDefinitionAssociation)
        {
            SingleValuedSetDefinitionAssociation setDefAssoc = (SingleValuedSetDefinitionAssociation) assoc;
            if (setDefAssoc.getSetDefinitionValueBinder() instanceof NoCoreNodeValueBinder)
            {
                NoCoreNodeValueBinder vb = (NoCoreNodeValueBinder) setDefAssoc.getSetDefinitionValueBinder();
                if (vb.hasChanged(assoc, pollForUpdates))
                    makeSynchronizedAddOrChangeValueChange(assoc);
            }
        }
    }

    private void doNoCorenodeValueBinderChangeHelper(Association assoc, boolean pollForUpdates)
    {
        NoCoreNodeValueBinder vb = (NoCoreNodeValueBinder) assoc.getValueBinder();
        if (vb.hasChanged(assoc, pollForUpdates))
        {
            if (assoc instanceof SingleValuedAssociation)
            {
                try
                {
                    ((SingleValuedAssociation) assoc).getLatestValue();  // so int binders get setup from validator emitted objects
                }
                catch (CoreExpressionException e)
                {

                }
            }

            makeSynchronizedAddOrChangeValueChange(assoc);
        }
    }

    private void getChangeInActionIfNeeded(final Association assoc, final boolean pollForUpdates)
    {
        if (assoc.getValueBinder() instanceof FutureAspectValueBinder)
        {
            SystemConnectionImpl connection = this.cachedAspectManager.getSystemConnection();
            try
            {
                // Future-aspect binders are checked inside a read action on the system connection;
                // any failure there skips this association silently.
                connection.runReadAction((ReadAction) systemAccess -> doNoCorenodeValueBinderChangeHelper(assoc, pollForUpdates));
            }
            catch (Exception ex)
            {
                // drop through and continue
            }

        }
        else   // just process as usual
        {
            doNoCorenodeValueBinderChangeHelper(assoc, pollForUpdates);
        }
    }

    public void close()
    {
        // Core watches are closed before the superclass cleanup so no callbacks arrive for
        // associations being torn down.
        notifier.close();
        super.close();

        if (changedObservables != null)
        {
            changedObservables.clear();
        }
        changedObservables = null;

        if (observables != null)
        {
            Enumeration en = observables.keys();
            while (en.hasMoreElements())
            {
                CJObservableValue o = (CJObservableValue) en.nextElement();
                // Detaches this binder from every observable so they stop calling it after close.
                o.removeObserver(this);
            }
            observables.clear();
        }
    }

    public void changedPrimIds(List primIds)
    {
        Iterator primIdEnum = primIds.iterator();
        while (primIdEnum.hasNext())
        {
            String currentPrimId = (String) primIdEnum.next();
            Association assoc = getAssociationById(currentPrimId);
            if (assoc == null)
            {
                // Unknown ids are logged and skipped; the remaining ids are still processed.
                trace.error("Primitive ID \"" + currentPrimId + "\" is not registered");
            }
            else
            {
                makeSynchronizedAddOrChangeValueChange(assoc);
            }
        }
    }


    public Association findAssociationByUpdateId(String updateId)
    {
        Association assoc = null;
        if (updateId != null)
        {
            Enumeration<Association> associations = getAssociations();
            while (associations.hasMoreElements())
            {
                // The first association with an updater whose id matches wins. A null updateId
                // always gives null.
                assoc = associations.nextElement();
                for (Updater updater : assoc.associatedUpdaters)
                {
                    if (updateId.equals(updater.getId()))
                    {
                        return assoc;
                    }
                }
            }
        }
        return null;
    }

    private void addOrChangeValueChange(List vec, Association assoc)
    {
        // A linear scan by identity, so queuing n distinct associations costs O(n²).
        Iterator en = vec.iterator();
        boolean found = false;

        while (en.hasNext())
        {
            Association changedAssoc = (Association) en.next();
            if (changedAssoc == assoc)   // same object to avoid synchronization when we change one value but then someone asks for next expression in enumeration
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            vec.add(assoc);
        }

        if(trace.detail)
            trace.info("addOrChangeValueChange: id=" + assoc.getId() + " " + assoc + " found=" + found +
                       " vec size=" + vec.size());
    }

    @Override
    public void commit()
    {
        // Core changes are committed first, then every Committer binder commits its own pending
        // state.
        super.commit();
        Enumeration<Association> en = getAssociations();
        while(en.hasMoreElements())
        {
            Association assoc = en.nextElement();
            if(assoc.getValueBinder() instanceof Committer)
            {
                Committer realVb = (Committer)assoc.getValueBinder();
                realVb.commit(assoc);
            }
        }
    }
}
