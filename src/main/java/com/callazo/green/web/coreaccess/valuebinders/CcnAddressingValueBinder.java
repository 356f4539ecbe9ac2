/*
 * Binds the CCN addressing settings (gateway IP, NAT addresses, element numbers, baud rate and the
 * gateway's alarm and time roles) to web associations whose expression is the exact name of a
 * Field constant. Each Field maps to one cached Value. getValue reads the live network through the
 * helper and re-seeds the cache only while no edit is pending. setValue only records an edit, and
 * validate pre-checks element numbers and then calls every commit method. Each commit method acts
 * only when handed its own changed Value: it writes to the network, accepts the Value, commits the
 * session and always resets the Value in a finally block.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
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

public class CcnAddressingValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction
{
    private static final CJTrace trace = new CJTrace(CcnAddressingValueBinder.class);

    /**
     * Session taken from the helper; commits, audit switching and the privilege check in
     * setupAssociation all go through it.
     */
    CoreDataSession cds = null;
    ConnectionSettingsHelper helper = null;
    private PropertyResource staticText;

    public enum Field
    {
        gateway_element,
        workstation_element,
        workstation_nat,
        baud_rate,
        gateway_address,
        gateway_address_for_new,
        gateway_nat,
        time_broadcaster,
        ccn_alarm_acknowledger,
        ip_alarm_acknowledger,
        ip_address_config_message
    }

    Value workstation_element       = new Value((short) 4);
    Value workstation_nat           = new Value((short) 14);
    Value baud_rate                 = new Value((short) 4);
    Value gateway_address           = new Value((short) 14);
    Value gateway_address_for_new   = new Value((short) 1);
    Value gateway_element           = new Value((short) 4);
    Value gateway_nat               = new Value((short) 14);
    Value time_broadcaster          = new Value((short) 1);
    Value ccn_alarm_acknowledger    = new Value((short) 1);
    Value ip_alarm_acknowledger     = new Value((short) 1);
    Value ip_address_config_message = new Value((short) 8);

    /**
     * Keys each Field to the matching Value field instance; the commit methods compare by identity
     * (val == baud_rate), so the map must hold these same objects and not copies.
     */
    private final Map<Field, Value> fields = new HashMap<>();
    /**
     * Its string form is what getValue seeds into gateway_address_for_new, which
     * commitGatewayAddress reads to choose where a new IP address is written.
     */
    boolean gatewayAddressForNew = false;

    public CcnAddressingValueBinder(ConnectionSettingsHelper helper)
    {
        this.helper = helper;
        cds = helper.getCds();
        // Must run before initializeValues, because the getValue calls made there read gateway
        // data from the network.
        helper.setupGateway();
        staticText = new PropertyResource(helper.getUserLocale(), "StaticText");
        initializeMap();
        initializeValues();
    }

    private void initializeMap()
    {
        fields.put(Field.gateway_element, gateway_element);
        fields.put(Field.workstation_element, workstation_element);
        fields.put(Field.baud_rate, baud_rate);
        fields.put(Field.gateway_address, gateway_address);
        fields.put(Field.gateway_address_for_new, gateway_address_for_new);
        fields.put(Field.gateway_nat, gateway_nat);
        fields.put(Field.workstation_nat, workstation_nat);
        fields.put(Field.time_broadcaster, time_broadcaster);
        fields.put(Field.ccn_alarm_acknowledger, ccn_alarm_acknowledger);
        fields.put(Field.ip_alarm_acknowledger, ip_alarm_acknowledger);
        fields.put(Field.ip_address_config_message, ip_address_config_message);
    }

    /**
     * Seeds each cached Value from the network so the first reads show current settings;
     * gateway_address_for_new is not listed and is seeded on its first getValue.
     */
    private void initializeValues()
    {
        getValue(Field.gateway_address);
        getValue(Field.gateway_nat);
        getValue(Field.workstation_nat);
        getValue(Field.time_broadcaster);
        getValue(Field.ccn_alarm_acknowledger);
        getValue(Field.ip_alarm_acknowledger);
        getValue(Field.gateway_element);
        getValue(Field.workstation_element);
        getValue(Field.baud_rate);
        getValue(Field.ip_address_config_message);
    }

    /**
     * The association must be a SingleValuedAssociation whose expression equals a Field name
     * exactly; any other text makes Field.valueOf throw IllegalArgumentException.
     */
    private Value getValueObjectForAssociation(Association assoc)
    {
        return fields.get(Field.valueOf(((SingleValuedAssociation)assoc).getExpression()));
    }


    public String getValue(Association assoc) throws CoreExpressionException
    {
        Field field = Field.valueOf(((SingleValuedAssociation)assoc).getExpression());
        return getValue(field);
    }

    public String getValue(Field field)
    {
        try
        {
            CcnNetwork ccnNetwork = helper.getNetwork();
            switch (field)
            {
                case gateway_address:
                    return updateValue(gateway_address, String.valueOf(helper.getIpAddress()));
                case gateway_address_for_new:
                    return updateValue(gateway_address_for_new, String.valueOf(gatewayAddressForNew));
                case gateway_nat:
                    return updateValue(gateway_nat, String.valueOf(ccnNetwork.getGateway().getNatAddress()));
                case workstation_nat:
                    return updateValue(workstation_nat, String.valueOf(ccnNetwork.getGateway().getServerNatAddress()));
                case time_broadcaster:
                    return updateValue(time_broadcaster, String.valueOf(ccnNetwork.getGateway().isCcnTimeBroadcaster()));
                case ccn_alarm_acknowledger:
                    return updateValue(ccn_alarm_acknowledger, String.valueOf(ccnNetwork.getGateway().isCcnAlarmAcknowledger()));
                case ip_alarm_acknowledger:
                    return updateValue(ip_alarm_acknowledger, String.valueOf(ccnNetwork.getGateway().isIPAlarmAcknowledger()));
                case gateway_element:
                    return updateValue(gateway_element, String.valueOf(ccnNetwork.getGateway().toCcnDeviceManager().getElementNumber()));
                case workstation_element:
                    return updateValue(workstation_element, String.valueOf(ccnNetwork.getWorkstationElementNumber()));
                case baud_rate:
                    return updateValue(baud_rate, String.valueOf(ccnNetwork.getGateway().toCcnDeviceManager().getBaudRate()));
                case ip_address_config_message:
                    if ("127.0.0.1".equals(ccnNetwork.getCcnConnection().getIpAddress()))   //$NON-NLS-1$
                        return updateValue(ip_address_config_message, staticText.lookup("Configure_ip_warning_message")); //$NON-NLS-1$
                    return ""; //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            trace.error("Error!", e); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * A pending edit wins over the live value. Example: the user sets baud_rate to 38400 and has
     * not yet validated while the gateway still reports 9600; changed() is true, init is skipped,
     * and 38400 is returned.
     */
    private String updateValue(Value valueObject, String value)
    {
        if (!valueObject.changed())
            valueObject.init(value);
        return valueObject.getStr();
    }


    /**
     * Only stores the edit in the cached Value; nothing reaches the network until validate runs
     * the matching commit method.
     */
    public void setValue(Association assoc, String value) throws CJException
    {
        Value associatedValue = getValueObjectForAssociation(assoc);
        associatedValue.set(value);
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        // Value type comes from the cached Value, so an unknown expression fails here the same way
        // as in getValueObjectForAssociation.
        Value val = getValueObjectForAssociation(assoc);
        SingleValuedAssociation association = (SingleValuedAssociation)assoc;
        association.setValueType(val.getDataType());
        // The association is made writable only when the operator holds functional privilege 214;
        // otherwise setWritable is not called.
        if (cds.getOperator().hasFunctionalPrivilege(214))
            association.setWritable();
    }

    /**
     * Reports no change unless polling is requested; otherwise it compares the freshly read value
     * with the last one sent, treating null as differing from any non-null value.
     */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        if (!pollForUpdates)
            return false;
        try
        {
            String value = getValue(assoc);
            String lastValue = ( (SingleValuedAssociation)assoc ).getLastValue();
            return value==null ? lastValue != null : !value.equals(lastValue);
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }

    /**
     * Writes a changed gateway IP either to the CCN connection (when gateway_address_for_new is
     * true) or to the gateway itself, then accepts both Values and commits. The finally block
     * resets gateway_address whenever it was the edited Value, even when nothing changed or the
     * write failed.
     */
    private void commitGatewayAddress(Value val) throws CJException
    {
        try
        {
            if ((val == gateway_address) && gateway_address.changed())
            {
                    CcnNetwork ccnNetwork = helper.getNetwork();
                    if (gateway_address_for_new.getBool())
                    {
                        ccnNetwork.getCcnConnection().setIpAddress(gateway_address.getStr());
                    }
                    else
                    {
                        ccnNetwork.getGateway().setIpAddress(gateway_address.getStr());
                    }
                    gateway_address.accept();
                    gateway_address_for_new.accept();
                    cds.commit();

            }
        }
        finally
        {
            if (val == gateway_address)
                gateway_address.reset();
        }
    }

    /**
     * Rejects any rate below 9600 before writing anything. Example: 4800 throws, while 9600 or
     * 38400 continue. That throw happens outside the try, so the reset in the finally block does
     * not run for it; validate's catch block resets the Value instead.
     */
    private void commitBaudRate(Value val) throws CJException
    {
        if ((val == baud_rate) && baud_rate.changed())
        {
            int baudRate = baud_rate.getInt();
            AuditLog auditLog = null;
            if (baudRate < 9600)
            {
                throw new CJException("Invalid baudrate of " + baudRate + ". It should probably be 9600 or 38400."); //$NON-NLS-1$ //$NON-NLS-2$
            }

            try
            {
                // Log one explicit audit detail instead of the automatic entries.
                cds.setAuditEnabled(false);
                auditLog = helper.beginAuditTransaction();
                cds.setAuditLog(auditLog);
                CcnNetwork ccnNetwork = helper.getNetwork();
                CcnDeviceManager gateway = ccnNetwork.getGateway().toCcnDeviceManager();

                // The old rate is read before setBaudRate, so the detail records both values, e.g.
                // "changed from 9600 to 38400."
                auditLog.addDetail("The CCN Baud rate was changed from " //$NON-NLS-1$
                        + gateway.getBaudRate() + " to " + baudRate + "."); //$NON-NLS-1$ //$NON-NLS-2$
                gateway.setBaudRate(baudRate);
                baud_rate.accept();
                cds.commit();
            }
            finally
            {
                baud_rate.reset();
                if (auditLog != null)
                    auditLog.close();
            }
        }
    }

    /**
     * Accepts only 1 to 239 and a number different from the current workstation element number.
     * Example: 0 or 240 throws with the range message, and 12 throws when the workstation already
     * uses 12. Both checks run before the try, so no audit log is opened for rejected input.
     */
    private void commitCcnGatewayElementNumber(Value val) throws CJException
    {
        if ((val == gateway_element) && gateway_element.changed())
        {
            CcnNetwork ccnNetwork = helper.getNetwork();
            int newGatewayElement = gateway_element.getInt();
            AuditLog auditLog = null;
            if (newGatewayElement <= 0 || newGatewayElement > 239)
            {
                throw new CJException("Invalid Gateway element number of " + gateway_element //$NON-NLS-1$
                        + ". It should be in the range 1-239."); //$NON-NLS-1$
            }

            if (newGatewayElement == ccnNetwork.getWorkstationElementNumber())
            {
                throw new CcnException("Server Element Number should be different from Gateway Element Number");  //$NON-NLS-1$
            }
            try
            {
                // Log one explicit audit detail instead of the automatic entries.
                cds.setAuditEnabled(false);
                auditLog = helper.beginAuditTransaction();
                cds.setAuditLog(auditLog);
                CcnDeviceManager gateway = ccnNetwork.getGateway().toCcnDeviceManager();

                // The current number is read before setElementNumber so the audit detail shows the
                // old and new numbers.
                auditLog.addDetail("The CCN Gateway Element Number was changed from " //$NON-NLS-1$
                        + gateway.getElementNumber() + " to " + newGatewayElement + "."); //$NON-NLS-1$ //$NON-NLS-2$
                gateway.setElementNumber(newGatewayElement);
                gateway_element.accept();

                cds.commit();
            }
            finally
            {
                gateway_element.reset();
                if (auditLog != null)
                    auditLog.close();
            }
        }
    }

    /**
     * Mirrors the gateway commit: range 1 to 239, and the number must differ from the gateway's
     * current element number, read from its device manager.
     */
    private void commitWorkStationElementNumber(Value val) throws CJException
    {
        if ((val == workstation_element) && workstation_element.changed())
        {
            int workstationElement = workstation_element.getInt();
            AuditLog auditLog = null;
            if (workstationElement <= 0 || workstationElement > 239)
            {
                throw new CJException("Invalid Workstation element number of " + workstation_element //$NON-NLS-1$
                        + ". It should be in the range 1-239."); //$NON-NLS-1$
            }

            CcnNetwork ccnNetwork = helper.getNetwork();
            if (workstationElement == ccnNetwork.getGateway().toCcnDeviceManager().getElementNumber())
            {
                throw new CcnException("Server Element Number should be different from Gateway Element Number");  //$NON-NLS-1$
            }
            try
            {
                // Log one explicit audit detail instead of the automatic entries.
                cds.setAuditEnabled(false);
                auditLog = helper.beginAuditTransaction();
                cds.setAuditLog(auditLog);
    
                // The old workstation number is read before setWorkstationElementNumber so the
                // detail records both values.
                auditLog.addDetail("The CCN Workstation Element Number was changed from " //$NON-NLS-1$
                        + ccnNetwork.getWorkstationElementNumber() + " to " + workstationElement + "."); //$NON-NLS-1$ //$NON-NLS-2$
                ccnNetwork.setWorkstationElementNumber(workstationElement);
                workstation_element.accept();

                cds.commit();
            }
            finally
            {
                workstation_element.reset();
                if (auditLog != null)
                    auditLog.close();
            }
        }
    }

    /**
     * Flag commits need no range check or audit detail; the Value's boolean goes straight to the
     * gateway setter, followed by a session commit.
     */
    private void commitIpAlarmAcknowledger(Value val) throws CJException
    {
        if ((val == ip_alarm_acknowledger) && ip_alarm_acknowledger.changed())
        {
            try
            {
                CcnNetwork ccnNetwork = helper.getNetwork();
                ccnNetwork.getGateway().setIPAlarmAcknowledger(ip_alarm_acknowledger.getBool());
                ip_alarm_acknowledger.accept();
                cds.commit();
            }
            finally
            {
                ip_alarm_acknowledger.reset();
            }
        }
    }

    private void commitCcnAlarmAcknowledger(Value val) throws CJException
    {
        if ((val == ccn_alarm_acknowledger) && ccn_alarm_acknowledger.changed())
        {
            try
            {
                CcnNetwork ccnNetwork = helper.getNetwork();
                ccnNetwork.getGateway().setCcnAlarmAcknowledger(ccn_alarm_acknowledger.getBool());
                ccn_alarm_acknowledger.accept();
                cds.commit();
            }
            finally
            {
                ccn_alarm_acknowledger.reset();
            }
        }
    }

    private void commitTimeBroadcaster(Value val) throws CJException
    {
        if ((val == time_broadcaster) && time_broadcaster.changed())
        {
            try
            {
                CcnNetwork ccnNetwork = helper.getNetwork();
                ccnNetwork.getGateway().setCcnTimeBroadcaster(time_broadcaster.getBool());
                time_broadcaster.accept();
                cds.commit();
            }
            finally
            {
                time_broadcaster.reset();
            }
        }
    }

    /**
     * Only the two element-number fields get numeric restrictions, passed as the strings 239 and
     * 1, the same bounds the commit methods enforce; every other field gets null.
     */
    @Override
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc)
    {
        switch (Field.valueOf(assoc.getExpression()))
        {
            case gateway_element:
            case workstation_element:
                return new ControlDataAccessHelper.NumberRestrictions("239", "1", null, null, null, null);
        }
        return null;
    }

    /**
     * This returns VALID unless the system is busy, a commit fails, or the pre-check fails and gives
     * a blank-message detail. Commit errors are logged as faults and returned as invalid, and the
     * pending edit is reset.
     */
    @Override
    public ValidationDetails validate(Association assoc, String value)
    {
        Value val = getValueObjectForAssociation(assoc);
        // A failed pre-check discards the pending edit so later reads show the live value again.
        if (!preValidation(assoc))
        {
            val.reset();
            return new ValidationDetails(assoc.getId(), value, ""); //$NON-NLS-1$
        }
        try
        {
            // When the system is busy, the method returns before any commit, and the pending edit
            // is kept rather than reset.
            if (helper.isAnythingBusy())
            {
                return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false); //$NON-NLS-1$
            }
            // Every commit method is called in turn, but each does nothing unless val is its own
            // Value and has a pending change, so at most one of them writes.
            helper.ensureCcnNetwork();
            commitTimeBroadcaster(val);
            commitCcnAlarmAcknowledger(val);
            commitIpAlarmAcknowledger(val);

            commitBaudRate(val);
            commitCcnGatewayElementNumber(val);
            commitWorkStationElementNumber(val);
            commitGatewayAddress(val);
            helper.postValidate();
        }

        catch (CJException e)
        {
            // Reset comes first so a failed commit leaves no stale edit in the cache; the
            // exception message becomes the invalid result shown to the user.
            val.reset();
            CJProduct.logFault(e.getMessage());
            return new ValidationDetails(e.getMessage(), false);
        }
        return ValidationDetails.VALID;
    }

    /**
     * Any expression that is not a Field name throws IllegalArgumentException here, before any
     * busy check or commit runs.
     */
    private boolean preValidation(Association assoc)
    {
        // Only the element number fields need pre-validation.
        Field assocValue = Field.valueOf(((SingleValuedAssociation)assoc).getExpression());
        if (assocValue.equals(Field.workstation_element) ||
                assocValue.equals(Field.gateway_element))
        {
            return validateCcnParameters(assocValue);
        }

        return true;
    }

    /**
     * First rejects equal pending workstation and gateway numbers and discards both edits.
     * Example: both set to 5 gives false, and both Values reset. It then checks that the edited
     * number is not already held by another device. A CJException is reported to the user through
     * the helper, and the method returns true in that case.
     */
    private boolean validateCcnParameters(Field field)
    {
        boolean valid = true;
        try
            {
                if (workstation_element.getInt() ==
                        gateway_element.getInt())
                {
                    workstation_element.reset();
                    gateway_element.reset();
                    return false;
                }

                switch (field)
                {
                    case gateway_element:
                        valid = isGatewayValid();
                        break;
                    case workstation_element:
                        valid = isWorkstationValid();
                        break;
                }
            }
        catch (CJException e)
            {
                helper.getWbs().notifyUserOfError(e.getErrorNumber(), "unable to validate addressing field");
            }
        return valid;
    }

    /**
     * The lookup runs only when the pending number differs from the current one, so re-entering
     * the current number always passes; a number already held by a device resets the edit and
     * fails.
     */
    private boolean isWorkstationValid() throws CJException
    {
        CcnNetwork ccnNetwork = helper.getNetwork();
        if (ccnNetwork.getWorkstationElementNumber() != workstation_element.getInt())
            if (isAddressInUse(new CcnAddress(0,workstation_element.getInt())))
            {
                workstation_element.reset();
                return false;
            }
        return true;
    }

    private boolean isGatewayValid() throws CJException
    {
        // Same pattern as isWorkstationValid, checked against the gateway device manager's current
        // element number.
        CcnNetwork ccnNetwork = helper.getNetwork();
        int gatewayElementNumber = ccnNetwork.getGateway().toCcnDeviceManager().getElementNumber();
        if ((gatewayElementNumber != gateway_element.getInt()))
        {
            if (isAddressInUse(new CcnAddress(0,gateway_element.getInt())))
            {
                gateway_element.reset();
                return false;
            }
        }
        return true;
    }

    /**
     * An address counts as in use when the network finds any device for it.
     */
    public boolean isAddressInUse(CcnAddress address)
    {
        CcnNetwork ccnNetwork = helper.getNetwork();
        return ccnNetwork.findDeviceFor(address) != null;
    }
}
