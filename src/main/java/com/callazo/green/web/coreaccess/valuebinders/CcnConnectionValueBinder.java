package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ConnectionSettingsHelper;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides value binding for the connection information.
 */
public class CcnConnectionValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction {
    /**
     * Binds five connection settings as editable values, each staged in a Value wrapper until
     * validate commits it.
     */
    private static final CJTrace trace = new CJTrace(CcnConnectionValueBinder.class);
    CoreDataSession cds;
    private PropertyResource staticText;

    public enum Field {
        server_address,
        ccn_port,
        ccn_retries,
        comm_timeout,
        dosync
    }

    /**
     * Each Field maps to the Value wrapper of the same name; getValueObjectForAssociation relies
     * on this map, so every Field needs an entry.
     */
    private final Map<Field, Value> fields = new HashMap<Field, Value>();

    private ConnectionSettingsHelper helper;
    Value server_address = new Value((short) 14);
    Value ccn_retries = new Value((short) 4);
    Value ccn_port = new Value((short) 4);
    Value comm_timeout = new Value((short) 4);
    Value dosync = new Value((short) 4);

    /**
     * Order matters: cds and the gateway are set up before the values are read, and the map must
     * be filled before initializeValues calls getValue.
     */
    public CcnConnectionValueBinder(ConnectionSettingsHelper helper) {
        this.helper = helper;
        this.cds = helper.getCds();
        helper.setupGateway();
        staticText = new PropertyResource(helper.getUserLocale(), "StaticText");
        initializeMap();
        initializeValues();
    }

    private CcnConnection getCcnConnection() {
        return helper.getNetwork().getCcnConnection();
    }

    @Override
    public void setupAssociation(Association assoc) {
        // Field.valueOf throws IllegalArgumentException if the association expression is not one
        // of the Field names.
        Value val = getValueObjectForAssociation(assoc);

        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType(val.getDataType());
        // Edit rights depend only on operator privilege 214; without it the association stays
        // non-writable.
        if (cds.getOperator().hasFunctionalPrivilege(214)) {
            association.setWritable();
        }

    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        // Without polling this always reports no change; with polling, a null current value counts
        // as changed only when the last value was not null.
        if (pollForUpdates) {
            try {
                String value = getValue(assoc);
                String lastValue = ((SingleValuedAssociation) assoc).getLastValue();
                return value == null ? lastValue != null : !value.equals(lastValue);    // true if different
            } catch (CoreExpressionException e) {
                return false;
            }

        }
        return false;
    }

    /**
     * A value the user has set but not yet committed is kept, so a refresh from the system cannot
     * overwrite pending input.
     */
    public String updateValue(Value valueObject, String value) {
        if (!valueObject.changed()) { // don't overwrite changed values
            valueObject.init(value);
        }
        return valueObject.getStr();
    }

    /**
     * Gets the value of the requested field.
     *
     * @param assoc  the association
     * @return the current system value
     * @throws CoreExpressionException if the expression passed to the value binder does not evaluate to a valid value
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        Field field = Field.valueOf(((SingleValuedAssociation) assoc).getExpression());
        return getValue(field);
    }

    public String getValue(Field field) {
        // Any failure while reading the system is traced and turns into null, so callers must
        // accept a null value.
        try {
            switch (field) {
                case server_address:
                    return updateValue(server_address, String.valueOf(helper.getServerIpAddress()));
                case ccn_retries:
                    return updateValue(ccn_retries, String.valueOf(getCcnConnection().getConnectionRetries()));
                case ccn_port:
                    return updateValue(ccn_port, String.valueOf(helper.getPort()));
                case comm_timeout:
                     return updateValue(comm_timeout, String.valueOf(getCcnConnection().getCommTimeout()));
                case dosync:
                    return updateValue(dosync, String.valueOf(getCcnConnection().getDoSync()));
                default:
                    return null;
            }
        } catch (Exception e) {
            trace.error("Error!", e);
            return null;

        }
    }

    @Override
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc) {
        Field field = Field.valueOf(assoc.getExpression());
        // Only retries, timeout and dosync are limited; server_address and ccn_port get null,
        // meaning no restriction from here.
        switch (field) {
            case ccn_retries:
                // The first two arguments are passed as strings, for example retries 5 and 1, and
                // timeout 20000 and 1000.
                return new ControlDataAccessHelper.NumberRestrictions("5", "1", null, null, null, null);
            case comm_timeout:
                return new ControlDataAccessHelper.NumberRestrictions("20000", "1000", null, null, null, null);
            case dosync:
                return new ControlDataAccessHelper.NumberRestrictions("7200000", "6000", null, null, null, null);
        }
        return null;
    }

    /**
     * Saves a new value to the system.
     *
     * @param assoc  the association
     * @param value  the value to set
     * @throws CJException if a failure condition occurs
     */
    @Override
    public void setValue(Association assoc, String value) throws CJException {
        Value associatedValue = getValueObjectForAssociation(assoc);
        // This only stages the value in its wrapper; nothing reaches the system until validate
        // commits it.
        associatedValue.set(value);
    }

    /**
     * Validates and commits the value, if possible.
     *
     * @param assoc the association
     * @param value        the value to set
     */
    @Override
    public ValidationDetails validate(Association assoc, String value) {
        Value val = getValueObjectForAssociation(assoc);
        // When pre-validation fails, the staged value is discarded and the returned details carry
        // an empty string.
        if (!preValidation(assoc)) {
            val.reset();
            return new ValidationDetails(assoc.getId(), value, "");
        }
        try {
            //
            // Check to see if there are any busy subsystems.  If so then reject the
            // change.
            //
            if (helper.isAnythingBusy()) {
                return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
            }

            helper.ensureCcnNetwork();
            // Each commit call acts only if val is its own field's wrapper, so exactly one of the
            // five calls takes effect per validation.
            commitServerIpAddress(val);
            commitCcnRetries(val);
            commitCommTimeout(val);
            commitDoSync(val);
            commitCcnPort(val);
            helper.postValidate();
        }catch(CJException e) {
          // A commit failure is logged as a fault, the staged value is discarded, and the
          // failure is returned to the caller.
          helper.logFault(e.getMessage());
          val.reset();
          return new ValidationDetails(e.getMessage(), false);
        }

        return ValidationDetails.VALID;
    }


    /**
     * Stores initial wrappers for the outputs.
     */
    private void initializeMap() {
        fields.put(Field.server_address, server_address);
        fields.put(Field.ccn_retries, ccn_retries);
        fields.put(Field.ccn_port, ccn_port);
        fields.put(Field.comm_timeout, comm_timeout);
        fields.put(Field.dosync, dosync);
    }

    /**
     * Gets the initial values.
     */
    private void initializeValues() {
        getValue(Field.server_address);
        getValue(Field.ccn_retries);
        getValue(Field.ccn_port);
        getValue(Field.comm_timeout);
        getValue(Field.dosync);
    }

    /**
     * Returns the value object for the field represented by the given association
     *
     * @param assoc the association
     * @return the value object for the field represented by the given association
     */
    private Value getValueObjectForAssociation(Association assoc) {
        return fields.get(Field.valueOf(((SingleValuedAssociation) assoc).getExpression()));
    }

    /**
     * Performs any pre-validation.
     *
     * @param assoc the association
     * @return true if the value may be committed
     */
    private boolean preValidation(Association assoc) {
        Field field = Field.valueOf(((SingleValuedAssociation) assoc).getExpression());
        switch (field) {
            case server_address:
                return true;
        }

        return true;
    }

    /**
     * @param val the value to verify and commit.
     * @throws CJException for failures in setting values.
     */
    private void commitServerIpAddress(Value val) throws CJException {

        if (val == server_address && server_address.changed()) {
            helper.setServerIpAddress(server_address.getStr());
            server_address.accept();
            // The staged value is accepted before the session commit, and reset afterwards, so
            // later reads show system values again.
            cds.commit();
            server_address.reset();
        }

    }

    /**
     * @param val the value to verify and commit.
     * @throws CJException for failures in setting values.
     */
    private void commitCcnRetries(Value val) throws CJException {
        if (val == ccn_retries && ccn_retries.changed()) {
            getCcnConnection().setConnectionRetries(ccn_retries.getInt());
            ccn_retries.accept();
            cds.commit();  // commit any and all of the user's views
            ccn_retries.reset();
        }

    }

    /**
     * @param val the value to verify and commit.
     * @throws CJException for failures in setting values.
     */
    private void commitCcnPort(Value val) throws CJException {
        if (val == ccn_port && ccn_port.changed()) {
            // The requested port goes through getUniquePort, so the port actually stored may
            // differ from what the user entered.
            int port = helper.getUniquePort(ccn_port.getInt());
            getCcnConnection().setPort( port );
            ccn_port.accept();
            cds.commit();  // commit any and all of the user's views
            ccn_port.reset();
        }
    }
    /**
     * @param val the value to verify and commit.
     * @throws CJException for failures in setting values.
     */
    private void commitDoSync(Value val) throws CJException {
        if (val == dosync && dosync.changed()) {
            getCcnConnection().setDoSync(dosync.getInt());
            dosync.accept();
            cds.commit();  // commit any and all of the user's views
            dosync.reset();
        }
    }
    /**
     * @param val the value to verify and commit.
     * @throws CJException for failures in setting values.
     */
    private void commitCommTimeout(Value val) throws CJException {
        if (val == comm_timeout && comm_timeout.changed()) {
            getCcnConnection().setCommTimeout(comm_timeout.getInt());
            comm_timeout.accept();
            cds.commit();  // commit any and all of the user's views
            comm_timeout.reset();
        }
    }
}
