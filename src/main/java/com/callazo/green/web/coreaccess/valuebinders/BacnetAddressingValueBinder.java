/*
 * Binds BACnet addressing and communication settings to web associations whose expression names a
 * Field constant. Each field has a Value that caches the setting read from ServerSettings or
 * DeviceSettings. setValue only records an edit in that Value, and validate later pushes the edit
 * to the settings object and resets the Value. getValue refreshes the cache through updateValue,
 * and hasChanged compares it with the association's last value. validate refuses to commit while
 * NetworkStatus reports work in progress and returns a warning when the change can affect
 * communications; four fields also get numeric limits through getRestrictions.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.utility.Value;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ConnectionSettingsHelper;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import java.util.HashMap;
import java.util.Map;

public class BacnetAddressingValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction {
    /**
     * Session taken from the helper; used for the user locale, for loading DeviceSettings and for
     * the operator privilege check in setupAssociation.
     */
    CoreDataSession cds;
    private PropertyResource staticText;
    ConnectionSettingsHelper helper;

    /**
     * Constant names must match association expressions exactly, because Field.valueOf turns the
     * expression string into a constant; gateway_bacnet_device_id has no Value field and no map
     * entry.
     */
    public enum Field {
        server_bacnet_device_id,
        bacnet_network_number,
        gateway_bacnet_device_id,
        bacnet_comm_timeout,
        bacnet_comm_retries,
        bacnet_router_ip_address,
        bacnet_router_device_id,
        bacnet_router_baud_rate,
        bacnet_router_mstp_network,
        bacnet_router_rotary
    }

       /**
        * One Value per bound field; setupAssociation copies each Value's getDataType() into its
        * association as the value type.
        */
       Value server_bacnet_device_id = new Value((short) 4);
       Value bacnet_network_number = new Value((short) 4);
       Value bacnet_comm_timeout = new Value((short) 4);
       Value bacnet_comm_retries = new Value((short) 4);
       Value bacnet_router_ip_address = new Value((short) 8);
       Value bacnet_router_device_id = new Value((short) 4);
       Value bacnet_router_baud_rate = new Value((short) 4);
       Value bacnet_router_mstp_network = new Value((short) 4);
       Value bacnet_router_rotary = new Value((short) 4);

    /**
     * Filled by initializeMap; resolves an association to its Value for setValue, setupAssociation
     * and validate.
     */
    private final Map<Field, Value> fields = new HashMap<Field, Value>();
    ServerSettings serverSettings = new ServerSettings();
    /**
     * Stays null when no device settings exist; every router field then reads as null and
     * commitBacnetRouterSettings skips it.
     */
    DeviceSettings settings;

    public BacnetAddressingValueBinder(ConnectionSettingsHelper helper)
    {
        this.helper = helper;
        cds = helper.getCds();
        staticText = new PropertyResource(cds.getOperator().getUserLocale(), "StaticText");
        // A missing device record leaves settings null instead of failing construction.
        try {
            settings = DeviceSettings.getSettings(cds);
        } catch (CoreNotFoundException e) {
        }
        initializeMap();
        // Reads every setting once so each Value starts out initialized from the current settings.
        initializeValues();
    }

    private void initializeMap() {
        fields.put(Field.server_bacnet_device_id, server_bacnet_device_id);
        fields.put(Field.bacnet_network_number, bacnet_network_number);
        fields.put(Field.bacnet_comm_timeout, bacnet_comm_timeout);
        fields.put(Field.bacnet_comm_retries, bacnet_comm_retries);
        fields.put(Field.bacnet_router_ip_address, bacnet_router_ip_address);
        fields.put(Field.bacnet_router_device_id, bacnet_router_device_id);
        fields.put(Field.bacnet_router_baud_rate, bacnet_router_baud_rate);
        fields.put(Field.bacnet_router_mstp_network, bacnet_router_mstp_network);
        fields.put(Field.bacnet_router_rotary, bacnet_router_rotary);
   }

    private void initializeValues()
    {
        getValue(Field.server_bacnet_device_id);
        getValue(Field.bacnet_network_number);
        getValue(Field.bacnet_comm_timeout);
        getValue(Field.bacnet_comm_retries);
        getValue(Field.bacnet_router_ip_address);
        getValue(Field.bacnet_router_device_id);
        getValue(Field.bacnet_router_baud_rate);
        getValue(Field.bacnet_router_mstp_network);
        getValue(Field.bacnet_router_rotary);
    }

    /**
     * Throws IllegalArgumentException from valueOf when the expression is not a constant name, and
     * ClassCastException when the association is not single-valued.
     */
    private Value getValueObjectForAssociation(Association assoc) {
        return fields.get(Field.valueOf(((SingleValuedAssociation)assoc).getExpression()));
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        Field field = Field.valueOf(((SingleValuedAssociation)assoc).getExpression());
        return getValue(field);
    }

    /**
     * Each case reads the current setting, formats it with String.valueOf and passes it through
     * updateValue; any exception while reading ends in the catch, and the method then returns
     * null, since result is never assigned.
     */
    public String getValue(Field field)
    {
        String result = null;
        try {
            switch (field) {
                case server_bacnet_device_id:
                    return updateValue(server_bacnet_device_id, serverSettings.getServerDeviceId());
                case bacnet_network_number:
                    return updateValue(bacnet_network_number, String.valueOf(serverSettings.getBACnetNetworkNumber(helper.getSite())));
                case bacnet_comm_timeout:
                    return updateValue(bacnet_comm_timeout, String.valueOf(ServerSettings.getBacnetCommTimeout()));
                case bacnet_comm_retries:
                    return updateValue(bacnet_comm_retries, String.valueOf(ServerSettings.getBacnetCommRetries()));
                case bacnet_router_ip_address:
                    return updateValue(bacnet_router_ip_address, settings == null ? null : settings.getIpAddress());
                case bacnet_router_device_id:
                    return updateValue(bacnet_router_device_id, settings == null ? null : String.valueOf(settings.getDeviceId()));
                case bacnet_router_baud_rate:
                    return updateValue(bacnet_router_baud_rate, settings == null ? null : String.valueOf(settings.getBaudRate()));
                case bacnet_router_mstp_network:
                    return updateValue(bacnet_router_mstp_network, settings == null ? null : String.valueOf(settings.getMstpNetwork()));
                case bacnet_router_rotary:
                    return updateValue(bacnet_router_rotary, settings == null ? null : String.valueOf(settings.getRotaryAddress()));
            };
        } catch (Exception ex) {
            // do nothing
        }
        return result;
    }

    /**
     * When changed() is false, init() loads the freshly read value; when it is true the pending
     * edit is left as is, and getStr() returns whatever the Value holds. For example, with the
     * timeout edited to "10" but not yet committed, a reading of 5 is ignored and "10" is
     * returned.
     */
    private String updateValue(Value valueObject, String value)
    {
        if (!valueObject.changed()) {
            valueObject.init(value);
        }
        return valueObject.getStr();
    }

    /**
     * Only records the edit in the Value; nothing reaches the settings objects until validate runs
     * the commit methods.
     */
    public void setValue(Association assoc, String value) throws CJException
    {
        Value associatedValue = getValueObjectForAssociation(assoc);
        associatedValue.set(value);
    }

    public void setupAssociation(Association assoc)
    {
        Value val = getValueObjectForAssociation(assoc);
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType(val.getDataType());
        // The association becomes writable only when the operator holds the functional privilege
        // checked here; otherwise it stays read-only.
        if (cds.getOperator().hasFunctionalPrivilege(214)){
            ((SingleValuedAssociation) assoc).setWritable();
        }
    }

    /**
     * Without polling this always reports no change. With polling, it re-reads through getValue: a
     * null value against last "5" gives true, null against null gives false, "5" against "5" gives
     * false.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        if (pollForUpdates) {
            try {
                String value = getValue(assoc);
                String lastValue = ((SingleValuedAssociation) assoc).getLastValue();
                return  value == null ? lastValue != null : !value.equals(lastValue);
            } catch (CoreExpressionException ignored) {
               return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every commit method follows one pattern: it acts only when val is its own Value and that
     * Value reports a change, so one validate call commits at most the edited field. The reset in
     * finally runs whether or not the setter throws.
     */
    private void commitBacnetCommTimeout(Value val) throws CJException {
        if (val == bacnet_comm_timeout && bacnet_comm_timeout.changed()) {
            try {
                serverSettings.setBacnetCommTimeout(bacnet_comm_timeout.getInt());
                bacnet_comm_timeout.accept();
            } finally {
                bacnet_comm_timeout.reset();
            }
        }
    }

    private void commitBacnetCommRetries(Value val) throws CJException {
        if (val == bacnet_comm_retries && bacnet_comm_retries.changed()) {
            try {
                serverSettings.setBacnetCommRetries(bacnet_comm_retries.getInt());
                bacnet_comm_retries.accept();
            } finally {
                bacnet_comm_retries.reset();
            }
        }
    }

    /**
     * Five independent guarded blocks, one per router field; each is skipped entirely when
     * settings is null.
     */
    private void commitBacnetRouterSettings(Value val)  throws CJException {
        if (settings != null && val == bacnet_router_device_id && bacnet_router_device_id.changed())
            try {
                settings.setDeviceId(bacnet_router_device_id.getInt());
                bacnet_router_device_id.accept();
            } finally {
                bacnet_router_device_id.reset();
            }

        if (settings != null && val == bacnet_router_ip_address && bacnet_router_ip_address.changed())
            try {
                settings.setIpAddress(bacnet_router_ip_address.getStr());
                bacnet_router_ip_address.accept();
            } finally {
                bacnet_router_ip_address.reset();
            }

        if (settings != null && val == bacnet_router_baud_rate && bacnet_router_baud_rate.changed())
            try {
                settings.setBaudRate(bacnet_router_baud_rate.getInt());
                bacnet_router_baud_rate.accept();
            } finally {
                bacnet_router_baud_rate.reset();
            }

        if (settings != null && val == bacnet_router_mstp_network && bacnet_router_mstp_network.changed())
            try {
                settings.setMstpNetwork(bacnet_router_mstp_network.getInt());
                bacnet_router_mstp_network.accept();
            } finally {
                bacnet_router_mstp_network.reset();
            }

        if (settings != null && val == bacnet_router_rotary && bacnet_router_rotary.changed())
            try {
                settings.setRotaryAddress(bacnet_router_rotary.getInt());
                bacnet_router_rotary.accept();
            } finally {
                bacnet_router_rotary.reset();
            }
    }

    /**
     * The server device id is passed on as a string to setServerAndEventRecipientIds.
     */
    private void commitAllDeviceIds(Value val) throws CJException {
        if (val == server_bacnet_device_id && server_bacnet_device_id.changed()) {
            try {
                if (server_bacnet_device_id.changed())
                    serverSettings.setServerAndEventRecipientIds(server_bacnet_device_id.getStr());
                server_bacnet_device_id.accept();
            } finally {
                server_bacnet_device_id.reset();
            }
        }
    }

    /**
     * The network number is written as an int through ServerSettings.
     */
    private void commitBacnetNetworkNumber(Value val) throws CJException {
        if (val == bacnet_network_number && bacnet_network_number.changed()) {
            try {
                DiscoveryFactory.instance().getDiscoveryManager();
                serverSettings.setBACnetNetworkNumber(bacnet_network_number.getInt());
                bacnet_network_number.accept();
            } finally {
                bacnet_network_number.reset();
            }
        }
    }

    /**
     * Only these four fields get numeric limits; the first two strings passed give the allowed
     * range. Every other field gets null, and an expression that is not a Field name throws from
     * valueOf.
     */
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc) {
        switch (Field.valueOf(assoc.getExpression())) {
            case server_bacnet_device_id:
                return new ControlDataAccessHelper.NumberRestrictions("4194303", "-1", null, null, null, null);
            case bacnet_network_number:
                return new ControlDataAccessHelper.NumberRestrictions("65534", "1", null, null, null, null);
            case bacnet_router_device_id:
                return new ControlDataAccessHelper.NumberRestrictions("4194303", "-1", null, null, null, null);
            case bacnet_router_rotary:
                return new ControlDataAccessHelper.NumberRestrictions("99", "0", null, null, null, null);
        }
        return null;
    }

    @Override
    public ValidationDetails validate(Association assoc, String value)
    {
        Value val = getValueObjectForAssociation(assoc);
        // If the device ids collide, the pending edit is reset and a ValidationDetails with an
        // empty message is returned without committing.
        if (!preValidation(assoc)) {
            val.reset();
            return new ValidationDetails(assoc.getId(), value, "");
        }
        try {
            // These flags are read before the commit calls below, because those calls reset the
            // Values in finally.
            boolean affectsNonCommDevices = server_bacnet_device_id.changed();
            boolean affectsCommunications = bacnet_router_mstp_network.changed();
            boolean affectsNetworkCommunications =  bacnet_network_number.changed();

            NetworkStatus status = new NetworkStatus();
            // While anything is busy, nothing is committed and the edit stays pending in its
            // Value.
            if (status.isAnythingBusy()) return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
            // All five commit methods are called, but each compares val by identity, so only the
            // one owning the edited Value acts.
            commitAllDeviceIds(val);
            commitBacnetNetworkNumber(val);
            commitBacnetCommTimeout(val);
            commitBacnetCommRetries(val);
            commitBacnetRouterSettings(val);

            // When both kinds of flag are set, the communications warning takes precedence over
            // the non-communication one.
            if (affectsCommunications || affectsNetworkCommunications)
                return new ValidationDetails(staticText.lookup("Addressing_changes_may_affect_communcations"), false, true);
            if (affectsNonCommDevices) {
                return new ValidationDetails(staticText.lookup("Addressing_changes_non_communcations"), false, true);
            }

        } catch (CJException e) {
            // A CJException from a setter is shown to the user and returned as a failure for this
            // association, carrying the exception message.
            helper.getWbs().notifyUserOfError(e.getErrorNumber(), e.getMessage());
            return new ValidationDetails(assoc.getId(), value, e.getMessage());
        }
        return ValidationDetails.VALID;
    }

    private boolean preValidation(Association assoc) {
        Field assocValue = Field.valueOf(((SingleValuedAssociation) assoc).getExpression());
        if (assocValue.equals(Field.server_bacnet_device_id) || assocValue.equals(Field.bacnet_router_device_id))
            return validateAllDeviceIds();
        else
            return true;
    }

    /**
     * Valid when the server id is null or differs from the router id. For example, both "1234"
     * make it invalid and reset the server id Value.
     */
    private boolean validateAllDeviceIds() {
        boolean valid = (  server_bacnet_device_id.getStr() == null ||  !server_bacnet_device_id.getStr().equals(bacnet_router_device_id.getStr()));
        if (!valid)
            server_bacnet_device_id.reset();
        return valid;
    }
}
