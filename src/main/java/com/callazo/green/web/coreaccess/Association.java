package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.controls.DroplistUpdater;
import com.callazo.green.web.jsp.controls.ScriptableUpdater;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/******************************************************************************
 * Base class for associations between page controls (Updaters) and values
 * accessed through a ValueBinder.
 *
 * The one non-generic method is that there is support for only one Updater
 * that is a 'scriptable'.
 *****************************************************************************/
public abstract class Association
{
    private static final CJTrace trace = new CJTrace(Association.class);

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
    protected String id;

    /**
     * Returns the id of the first updater whose id is non-null; if every updater has a null id the
     * last one's null is returned, and with no updaters the result is null.
     */
    public String getUpdateId() {
        String updateid = null;
        if (hasUpdaters()) {
            Iterator iterator = associatedUpdaters.iterator();
            while (iterator.hasNext())
            {
                Updater updater = (Updater) iterator.next();
                updateid = updater.getId();
                if (updater.getId()!=null) {
                    break;
                }
            }
        }
        return updateid;
    }
                                 

    abstract public void setValue(String value) throws CJDataValueFormatException;

    /**
     * Attempt to validate the value with the underlying CoreNode
     * in the same manner a changeValue attempt would, but without changing the CoreNode.
     * @param value string representation of value an implementation should expect
     * @return ValidationDetails value object that indicate the following:
     * <ul>
     * <li>is the string value given acceptable?
     * <li>what the string value the implementation would actually use?
     * <li>or why the proposed value is not acceptable?
     * </ul>
     */
    abstract public ValidationDetails validate(String value);

    /**
     * Sets the parameter(s) to be used in by this object's value binder.
     * This should be called before a setValue call if there are 'intermediate'
     * values that need to be set before the final value is set.
     * @param param string representation of parameter
     */

    public void setParameter(String param) {
        ValueBinder binder = getValueBinder();
        if (binder != null) {
            binder.setParameter(param);
        }
    }

    public final boolean isInitialized() {
        return isInitialized;
    }

    public final void setInitialized() {
        isInitialized = true;
    }

    /**
     * There can be more than one Updater associated.
     */
    protected List<Updater> associatedUpdaters = new ArrayList<Updater>();

    protected boolean isInitialized = false;

    /**
     * Adds an updater to be associated to this object.
     * @param updater The Updater for this object.
     * @return the UpdateId, of format id_ctrlidN where N is a number.
     */
    public String addUpdater(Updater updater) {
        associatedUpdaters.add(updater);
        // The suffix number is the list size after adding, so ids are 1-based and follow insertion
        // order; with id "temp" the second updater gets "temp_ctrlid2". Removing or reordering
        // updaters would break the mapping in retrieveUpdater.
        updater.setId(id + "_ctrlid" + associatedUpdaters.size());
        return updater.getId();
    }

    /**
     * Returns the List of Updaters for this object.
     * @return the list of Updaters.
     */
    public List<Updater> getUpdaters() {
        return associatedUpdaters;
    }

    /**
     * Indicates whether or not this object has any updaters.
     * @return true if this object has one or more updaters, false if it does not.
     */
    public final boolean hasUpdaters() {
        return (associatedUpdaters.size() > 0) ? true : false;
    }

    /**
     * Gets the number of updaters for this object.
     * @return the updater count for this object.
     */
    public final int getUpdaterCount() {
        return associatedUpdaters.size();
    }

    /**
     * This finds each updater in this object and calls its generateUpdateCode() with the given stream.
     * @param writer The Writer to use for generating the code with each updater (if it has any)
     */
    public final void generateUpdate(Writer writer) {
        // Only the first ScriptableUpdater in list order writes code; later scriptable ones are
        // skipped, while all other updaters always write. A failure in one updater is logged and
        // the loop goes on with the next.
        boolean scriptableFound = false;
        if (hasUpdaters()) {
            Iterator it = associatedUpdaters.iterator();
            Updater updater = null;
            while (it.hasNext()) {
                try {
                    updater = (Updater) it.next();

                    if (updater instanceof ScriptableUpdater) {
                        if (scriptableFound) {
                            // only generate the first scriptable updater found
                            continue;
                        }
                        else {
                            // first one found
                            scriptableFound = true;
                        }
                    }

                    updater.generateUpdateCode(this, writer);
                } catch (CJDataValueException e) {
                    trace.error("Could not get update for control", e);
                }
            }
        }
    }

    /**
     * Gets the parameters from an updater of the
     * given id, if there is such an updater in this instance
     * that matches it.
     * @param updaterControlId of format id_ctrlidN where N is a number.
     * @return a string[] of the current value or null if no such updater exits with this control id.
     */
    public final String[] retrieveParameterInfoByControl(String updaterControlId) {
        Updater updater = retrieveUpdater(updaterControlId);
        // Returns null rather than throwing when no updater matches the id.
        if (updater == (Updater) null) {
            return null;
        }
        return updater.getParameterValues();
    }

    /**
     * Gets the updater for this object with the given id.
     * @param updaterControlId string id of the form 'id_ctrlidN' where N is a number.
     * @return Updater for this object (or null if there is none or it does not match anything in this object)
     * @precondition expression maps to this entry (the 'N' refers to the N-th entry in the updater list)
     */
    public Updater retrieveUpdater(String updaterControlId) {
        Updater updater = null;
        if (updaterControlId != null) {
            // The id prefix only has to appear somewhere in the string, but the number is taken
            // from just after where the prefix would sit at the start. For "temp_ctrlid3" with id
            // "temp", substring(4 + 7) gives "3" and the third list entry is returned. A
            // non-numeric suffix throws NumberFormatException, and a number outside 1..size throws
            // IndexOutOfBoundsException.
            if (updaterControlId.indexOf(id + "_ctrlid") >= 0) {
                int updateNumber = Integer.parseInt(updaterControlId.substring(id.length() + "_ctrlid".length()));
                updater = associatedUpdaters.get(updateNumber - 1);
            }
        }
        return updater;
    }

    /**
     * Refreshes the lists of this object's DroplistUpdaters from the elements
     * of the given set definition association.
     */
    public void refreshDropListUpdater(SetDefinitionAssociation associator) {
			// cycle through updaters and see if any are a DroplistUpdater
        Iterator it = associatedUpdaters.iterator();
        while (it.hasNext()) {
            Updater updater = (Updater) it.next();
            if (updater instanceof DroplistUpdater) {
                try {
                    DroplistUpdater dUpd = (DroplistUpdater) updater;
                    if (dUpd.getFormatter() instanceof ListFormatter) {
				// only do this if our associated updater is refresh-capable
                        ListFormatter f = (ListFormatter) dUpd.getFormatter();
				// now we do the refresh
                        f.updateList(associator.getSetDefinitionValueBinder().getElements(associator));

                    }
                } catch (NoSetDefinitionException e) {
                    // ignore, we can't update the lists since there is no set definition
                }
            }
        }
    }

    /**
     * Gets the updater's primitive control type, if this object
     * has an updater with the given control id.
     * @param updaterControlId of format id_ctrlidN where N is a number.
     * @return a string representation of updater's control type or null if no such
     * updater exists.
     */
    public final String retrieveUpdaterControlType(String updaterControlId) {
        Updater updater = retrieveUpdater(updaterControlId);
        if (updater == (Updater) null) {
            return null;
        }
        return updater.getControlType();
    }

    @Override
    public String toString() {
        return "id=[" + getId() + "]";
    }

    /**
     * Strips the updater suffix from an updater id to get the association id.
     * @param updateId the updater id
     * @return the association id, or null if updateId is null
     */
    public static final String getIdFromUpdaterId(String updateId) {
            if (updateId==null) return null;
            int index = updateId.indexOf("_ctrlid");
            if (index < 0) return updateId;
            return updateId.substring(0, index);
    }

    public boolean isWritable()
    {
        return isWritable;
    }

    public void setReadOnly() {
        isWritable = false;
    }

    public void setWritable() {
        isWritable = true;
    }

    /**
     * Defaults to false, so an association is read-only until setWritable is called.
     */
    protected boolean isWritable;

    protected final void setInitialized(boolean inited)
    {
        this.isInitialized = inited;
    }

    /**
     * Closes this Association and makes sure that the value binder also gets closed.
     */
    public void close() {
        if (getValueBinder() != null) {
            getValueBinder().close();
        }
    }

    private ValueBinder valueBinder;


    public final ValueBinder getValueBinder() {
        return valueBinder;
    }

    public final void setValueBinder(ValueBinder valueBinder)
    {
        this.valueBinder = valueBinder;
    }
}
