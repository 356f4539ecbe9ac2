/*
 * Edits a site or device node's download option through three user fields, option, scope and
 * grouping, each held in its own Value and picked by the association's expression. setValue only
 * stores proposed text and raises potentialChange. validate then checks each changed field and
 * writes the option and its scope to the node in one step, and commit accepts the changed value
 * and refreshes the association, so the expected order is setValue, validate, commit. Option
 * follows the node's attribute until the user proposes a value, while scope and grouping start at
 * This and Driver.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.core.utility.DownloadOptionHelper.OptionScope;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import java.util.HashMap;
import java.util.Map;

public class DownloadOptionValueBinder
    extends ValueBinder
    implements NoCoreNodeValueBinder, Committer
{

    private final static CJTrace trace = new CJTrace(DownloadOptionValueBinder.class);
    public static enum OptionField {option, scope, grouping};
    public static enum ScopingOptions{This,InNetwork, InSystem};
    public static enum GroupingOptions{Driver,Model};

    /**
     * Maps each field to its Value; the constructor fills all three, and an expression string must
     * match an OptionField name exactly or valueOf throws.
     */
    private Map<OptionField, Value> binderTable;

    private CoreNode locationNode;
    /**
     * Set by setValue and cleared by validate, so the node is written at most once per batch of
     * edits.
     */
    private boolean potentialChange = false;

    private Value optionBinder = new Value((short) 1);
    private Value scopeBinder = new Value((short) 14);
    private Value groupingBinder = new Value((short) 14);

    public DownloadOptionValueBinder(CoreNode node)
    {
        // Create binders for different fields
        binderTable = new HashMap<OptionField, Value>();
        binderTable.put(OptionField.option, optionBinder);
        binderTable.put(OptionField.scope, scopeBinder);
        binderTable.put(OptionField.grouping, groupingBinder);

        locationNode = node;

        String optionAttribute;
        String optionBoolean;

        // Only site nodes (type 105) and device-category nodes get initial values; for any other
        // node init is not called on the three Values.
        boolean isSiteNode = locationNode.getNodeType() == 105;
        boolean isDeviceNode = locationNode.isInCategory(4096);

        if (isSiteNode || isDeviceNode)
        {
            // Get initial value from the node and create value binder
            optionAttribute  = locationNode.getAttribute(CoreNode.DOWNLOAD_OPTIONS, "MARKER");
            // A missing attribute falls back to MARKER, and only FULL_SOURCE in any case maps to
            // true, e.g. "full_source" gives "true" and "MARKER" gives "false".
            optionBoolean = "FULL_SOURCE".equalsIgnoreCase(optionAttribute) ? "true"  : "false";
            optionBinder.init(optionBoolean);
            scopeBinder.init(ScopingOptions.This.toString());
            groupingBinder.init(GroupingOptions.Driver.toString());
        }
        else
        {

            if (trace.on) trace.error("Association made for non site or device node type-" + locationNode.toString());

        }
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        // Only the proposed value is stored; nothing reaches the node until validate applies it.
        Value binderDelegate = binderTable.get(OptionField.valueOf(((SingleValuedAssociation) assoc).getExpression()));
        if (binderDelegate != null) binderDelegate.set(value);

        // flag that user has changed something and we need
        // to do some validation
        potentialChange = true;
    }

    /**
     * Returns the text currently held for the field, whether proposed by the user or initialised
     * from the node.
     */
    public String getProposedValue(Association assoc)
    {
        Value binderDelegate = binderTable.get(OptionField.valueOf(((SingleValuedAssociation) assoc).getExpression()));
        if (binderDelegate != null) return binderDelegate.getStr();
        return null;
    }

    @Override
    public String getValue(Association assoc)
    {
        OptionField field = OptionField.valueOf(((SingleValuedAssociation) assoc).getExpression());
        Value binderDelegate = binderTable.get(field);

        if (binderDelegate != null)
        {
            // Only option is re-read from the node on each read; scope and grouping have no node
            // attribute to follow and return their held text.
            switch (field)
            {
                //update the option if there is no user value proposed
                case option:
                    return updateValue(optionBinder, getOptionAsBooleanString());
            }
            return binderDelegate.getStr();
        }
        return null;
    }

    /**
     * Refreshes a Value from the node only when the user has not changed it, so a pending edit is
     * not overwritten by the stored attribute.
     */
    private String updateValue(Value valueObject, String value)
    {
        if (!valueObject.changed())
        {
            valueObject.init(value);
        }
        return valueObject.getStr();
    }

    private String getOptionAsBooleanString()
    {
         // Get initial value from the node and update value binder
        String optionAttribute  = locationNode.getAttribute(CoreNode.DOWNLOAD_OPTIONS);
        // No default is supplied here, unlike the constructor, so a null attribute simply fails
        // the FULL_SOURCE test and gives "false".
        String optionBoolean = "FULL_SOURCE".equalsIgnoreCase(optionAttribute) ? "true"  : "false";
        return optionBoolean;
    }

    @Override
    public ValidationDetails validate(Association assoc, String value)
    {
        // if user has changed something, tally up all changes and apply.
        // do not change anything if no changes have been made.
        if (potentialChange)
        {
            try
            {
                // if user values are valid, apply them. else return validation details
                // instead of throwing an exception because this is a user correctable problem.
                if (optionBinder.changed())
                {
                    // Each changed field is marked invalid before its check and valid after, so a
                    // field whose check throws stays invalid for later validate calls.
                    optionBinder.setValid(false);
                    validateOption();
                    optionBinder.setValid(true);
                }
                if (scopeBinder.changed())
                {
                    scopeBinder.setValid(false);
                    validateScope();
                    scopeBinder.setValid(true);
                }
                if (groupingBinder.changed())
                {
                    groupingBinder.setValid(false);
                    validateGrouping();
                    groupingBinder.setValid(true);
                }

                // Runs whenever potentialChange is set, even if no field reports a change, and
                // writes option and scope together.
                applyOptionChange();

            }
            catch (CJException e)
            {
                if (trace.on) trace.error("Exception while changing control program or view", e);
                //we dont know which value is actually invalid, so return detail for the one that was propagating the error
                OptionField field = OptionField.valueOf(((SingleValuedAssociation) assoc).getExpression());
                // The exception does not say which field failed, so the details name the field of
                // the association being validated.
                return new ValidationDetails(field.name(), value, e.getMessage());
            }
            finally
            {
                // Cleared on success or failure, so a failed batch is not applied again until
                // setValue is called.
                potentialChange = false;
            }
        }
        // if we get here, values are ok or there was nothing to change.
        // return an invalid marker if the user has previously provided invalid values.
        OptionField field = OptionField.valueOf(((SingleValuedAssociation) assoc).getExpression());
        Value binderDelegate = binderTable.get(field);
        // Reached both after applying and when nothing was pending; a field left invalid by an
        // earlier failed check keeps reporting invalid with an empty message.
        if (binderDelegate != null && !binderDelegate.isValid())
        {
            return new ValidationDetails(field.name(), value,  "");
        }
        return ValidationDetails.VALID;
    }

    private void validateOption()
        throws CJException
    {
        String currentValue = optionBinder.getStr();

        if (currentValue == null)
        {
            throw new CJException("");
        }
    }

    private void validateScope()
        throws CJException
    {
        String currentValue = scopeBinder.getStr();

        try
        {
            // Enum.valueOf matches exactly, so only This, InNetwork or InSystem, spelled as
            // declared, pass.
            ScopingOptions.valueOf(currentValue);
        }
        catch (IllegalArgumentException ex)
        {
            throw new CJException("invalid value");
        }

        if (currentValue == null)
        {
            throw new CJException("");
        }
    }

    private void validateGrouping()
        throws CJException
    {
        String currentValue = groupingBinder.getStr();

        try
        {
            if (currentValue != null) GroupingOptions.valueOf(currentValue);
        }
        catch (IllegalArgumentException ex)
        {
            throw new CJException("invalid value");
        }

        String scopeValue = scopeBinder.getStr();
        // A missing grouping is accepted only when scope is This, compared ignoring case, since
        // grouping is used only for the wider scopes.
        if (currentValue == null && !ScopingOptions.This.toString().equalsIgnoreCase(scopeValue))
        {
            throw new CJException("");
        }
    }

    private void applyOptionChange()
        throws CJException
    {
        // The new option has been confirmed valid. Set the value.
        DownloadOptionHelper helper = new DownloadOptionHelper();
        // "true", ignoring case, becomes FULL_SOURCE; anything else, including null, becomes
        // MARKER.
        String downloadOption = "true".equalsIgnoreCase(optionBinder.getStr()) ? "FULL_SOURCE" : "MARKER";
        helper.setDownloadOption( locationNode, downloadOption,  getScopeFromBinders());
    }

    private OptionScope getScopeFromBinders()
    {
        String scopeString = scopeBinder.getStr();
        String groupingString = groupingBinder.getStr();
        return getScope(scopeString, groupingString);
    }

    /**
     * Combines scope and grouping text ignoring case: This gives This; InNetwork gives
     * AllDriversOnThisNetwork for Driver and AllModelsOnThisNetwork otherwise; any other scope,
     * null included, takes the system-wide branch, e.g. InSystem with Driver gives AllDrivers, and
     * InSystem with Model or a null grouping gives AllModels.
     */
    public static OptionScope getScope(String scopeString, String groupingString)
    {
        OptionScope scope = OptionScope.This;
        if (!ScopingOptions.This.toString().equalsIgnoreCase(scopeString))
        {
            if (ScopingOptions.InNetwork.toString().equalsIgnoreCase(scopeString))
            {
                if(GroupingOptions.Driver.toString().equalsIgnoreCase(groupingString))
                {
                    scope = OptionScope.AllDriversOnThisNetwork;
                }
                else
                {
                    scope = OptionScope.AllModelsOnThisNetwork;
                }
            }
            else
            {
                if(GroupingOptions.Driver.toString().equalsIgnoreCase(groupingString))
                {
                    scope = OptionScope.AllDrivers;
                }
                else
                {
                    scope = OptionScope.AllModels;
                }
            }
        }
        return scope;
    }

    @Override
    public void commit(Association assoc)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        Value binderDelegate = binderTable.get(OptionField.valueOf(association.getExpression()));
        // Only a user-changed value is accepted; an untouched one is left as it is.
        if (binderDelegate != null && binderDelegate.changed())
        {
           binderDelegate.accept();
        }
        // important to fetch the latest value into the association so that
        // future reads are accurate - otherwise, the association value may be stale
        // which will lead to bogus 'private' field changes when someone else
        // changes this value in the future. 
        try
        {
            association.getLatestValue();
        }
        catch (CJException e)
        {
            // A refresh failure is shown to the user under code 3048 and traced; commit itself
            // does not throw.
            locationNode.getSession().getUserSession().notifyUserOfError(3048, e.getMessage());
            if (trace.on) trace.error("Exception while changing download option", e);
        }
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        OptionField field = OptionField.valueOf(association.getExpression());
        Value binderDelegate = binderTable.get(field);
        if (binderDelegate != null)
        {
            association.setValueType(binderDelegate.getDataType());
        }

        // Writability follows the user's edit privilege on the location node, checked once at
        // setup.
        if (locationNode.hasEditPriv())
        {
            assoc.setWritable();
        }
        else
        {
            assoc.setReadOnly();
        }
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // Reports no change unless polling is requested.
        if (pollForUpdates){
            SingleValuedAssociation association = (SingleValuedAssociation) assoc;
            Value binderDelegate = binderTable.get(OptionField.valueOf(association.getExpression()));
            if (binderDelegate != null)
            {
                String value = getValue(assoc);
                String lastValue = association.getLastValue();
                boolean valueIsDifferent = value == null ? lastValue != null : !value.equals(lastValue);
                // A pending user edit counts as a change even when the current value matches the
                // last one sent.
                return binderDelegate.changed() || valueIsDifferent;
            }
        }
        return false;
    }
}
