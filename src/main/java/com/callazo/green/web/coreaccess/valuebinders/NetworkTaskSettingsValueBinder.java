/*
 * Exposes four read-only task counts (failed, pending, active, suspended) for one network location
 * as string values that controls bind to by the field name in a single-valued association's
 * expression. Each count is the number of tasks NetworkStatus finds at the location under one
 * shared wait-state rule. The result is cached in a per-field Value object. The constructor seeds
 * every Value, and each later read refreshes it unless the Value reports itself changed.
 * hasChanged compares a fresh read against the association's last value to decide whether the
 * control needs an update.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksRule;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksWaitStateRule;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import java.util.HashMap;
import java.util.Map;

public class NetworkTaskSettingsValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction {
    /**
     * Static and shared by every instance; each rule selects tasks in one wait state and is passed
     * to getTaskTotal.
     */
    public static DownloadableTasksRule TASKS_ACTIVE = (new DownloadableTasksWaitStateRule(NetworkWaitState.active));
    public static DownloadableTasksRule TASKS_PENDING = (new DownloadableTasksWaitStateRule(NetworkWaitState.pending));
    public static DownloadableTasksRule TASKS_SUSPENDED = (new DownloadableTasksWaitStateRule(NetworkWaitState.suspended));
    public static DownloadableTasksRule TASKS_FAILED = (new DownloadableTasksWaitStateRule(NetworkWaitState.failure));

    /**
     * Constant names must match association expressions exactly, because Field.valueOf resolves
     * them; "total_pending" selects total_pending, while any other text throws
     * IllegalArgumentException.
     */
    public static enum Field {
        total_failed,
        total_pending,
        total_active,
        total_suspended
    }

    NetworkStatus status = new NetworkStatus();

    CoreDataSession cds;
    CoreNode location;

    private PropertyResource staticText;

    /**
     * Each cached string is held in a Value built with the same constructor argument;
     * setupAssociation hands its data type to the association.
     */
    Value total_failedVal = new Value((short) 4);
    Value total_pendingVal = new Value((short) 4);
    Value total_activeVal = new Value((short) 4);
    Value total_suspendedVal = new Value((short) 4);

    /**
     * Maps each Field to its Value so setValue and setupAssociation can find the backing object
     * from an association's expression.
     */
    private final Map<Field, Value> fields = new HashMap<Field, Value>();

    public NetworkTaskSettingsValueBinder(CoreNode location) {
        this.location = location;
        // cds must be assigned before the next line, which reads the operator's locale from it.
        cds = location.getSession();

        staticText = new PropertyResource(cds.getOperator().getUserLocale(), "StaticText");
        // The map must be filled before initializeValues, which iterates its keys; with an empty
        // map no Value would be seeded.
        initializeMap();
        initializeValues();
    }

    private void initializeMap() {
        fields.put(Field.total_failed, total_failedVal);
        fields.put(Field.total_pending, total_pendingVal);
        fields.put(Field.total_active, total_activeVal);
        fields.put(Field.total_suspended, total_suspendedVal);
    }

    private void initializeValues() {
        for (Field field : fields.keySet()) {
            getValue(field);
        }
    }
    
    /**
     * Casts to SingleValuedAssociation and resolves the expression to a Field, so any other
     * association type throws ClassCastException.
     */
    private Value getValueObjectForAssociation(Association assoc) {
        return fields.get(Field.valueOf(SingleValuedAssociation.class.cast(assoc).getExpression()));
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        Field field = Field.valueOf(SingleValuedAssociation.class.cast(assoc).getExpression());
        return getValue(field);
    }

    /**
     * A null field makes the switch throw NullPointerException, which the catch turns into a null
     * result, as it does for any failure counting tasks.
     */
    public String getValue(Field field) {
        try {
            switch (field) {
                case total_failed:
                    // Example: if three tasks at the location match TASKS_FAILED, getTaskTotal
                    // gives "3", and updateValue stores and returns it unless the Value was
                    // changed.
                    return updateValue(total_failedVal, getTaskTotal(TASKS_FAILED));

                case total_pending:
                    return updateValue(total_pendingVal, getTaskTotal(TASKS_PENDING));

                case total_active:
                    return updateValue(total_activeVal, getTaskTotal(TASKS_ACTIVE));

                case total_suspended:
                    return updateValue(total_suspendedVal, getTaskTotal(TASKS_SUSPENDED));

            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private String getTaskTotal(DownloadableTasksRule rule) {
        // The count is the size of the matching-task collection, so no matches yields "0", not
        // null.
        return String.valueOf(status.getMatchingTasksHere(location, rule).size());
    }

    /**
     * A Value that reports changed() keeps its own content and is returned as-is, so a string
     * written by setValue wins over the live count while changed() stays true.
     */
    private String updateValue(Value valueObject, String value) {
        if (!valueObject.changed()) {
            valueObject.init(value);
        }
        return valueObject.getStr();
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException {
        Value associatedValue = getValueObjectForAssociation(assoc);
        associatedValue.set(value);
    }

    @Override
    public void setupAssociation(Association assoc) {
        Value val = getValueObjectForAssociation(assoc);
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType(val.getDataType());
    }

    /**
     * Null against null counts as unchanged, and null against any last value counts as changed.
     * For example, "4" against a last value of "3" returns true. A CoreExpressionException reports
     * no change.
     */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        try {
            String value = getValue(assoc);
            String lastValue = SingleValuedAssociation.class.cast(assoc).getLastValue();
            return (value == null) ? lastValue != null : !value.equals(lastValue);
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    @Override
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc) {
        // Always returns null for every association.
        return null;
    }


    @Override
    public ValidationDetails validate(Association assoc, String value) {
        // Every value passes, whatever the association.
        return ValidationDetails.VALID;
    }
}
