/*
 * Models a BACnet network-port object whose property values live in BACnet data fields and are
 * exposed to a server object builder through suppliers. The constructor records the instance and
 * network type and gets a networkPort builder from BACnetServerFactory. It then registers the
 * description plus eleven required properties as lambdas that read the current field when invoked,
 * so a setter that replaces a field changes what the next invocation sees. Subclasses must call
 * objectBuilder.create() and assign bacnetObjectProperties after super returns. Setting the
 * network number also resets its quality.
 */
package com.callazo.green.core.comm.connection.netport;

import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.NetworkPortObjectDefinition;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public abstract class BACnetNetworkPortObject implements BACnetObject {
    /**
     * Delegates with isNPOWritable false.
     */
    public BACnetNetworkPortObject(int instance, String name, BACnetNetworkType networkType) {
        this(instance, name, networkType, false);
    }
    public BACnetNetworkPortObject(int instance, String name, BACnetNetworkType networkType, boolean isNPOWritable) {
        this.isNPOWritable = isNPOWritable;
        this.instance = instance;
        // Stores the enum's numeric code rather than the enum itself; for example PTP becomes
        // enumerated value 3.
        this.networkType = new BACnetEnumerated(networkType.value());
        objectBuilder = BACnetServerFactory.buildObject(BACnetObjectTypes.networkPort, instance, name);

        // Field initializers of this class have already run by this point, so the lambdas see the
        // defaults, such as apduLength 480, until a setter replaces them.
        defineRequiredNetworkPortProperties(objectBuilder);

    }
    @NotNull
    @Override
    public BACnetObjectProperties getProperties() {
        // Stays null until the subclass constructor assigns the result of objectBuilder.create().
        return bacnetObjectProperties;
    }

    /**
     * The lambdas capture this, not the current values, so they must stay field reads for setters
     * to take effect.
     */
    public void defineRequiredNetworkPortProperties(BACnetObjectBuilder builder) {
        //Network Port Object properties
        builder.optionalProperty(NetworkPortObjectDefinition.description, () -> description);
        builder.requiredProperty(NetworkPortObjectDefinition.statusFlags, () -> statusFlags);
        builder.requiredProperty(NetworkPortObjectDefinition.reliability, () -> reliability);
        builder.requiredProperty(NetworkPortObjectDefinition.outOfService, () -> outOfService);
        builder.requiredProperty(NetworkPortObjectDefinition.networkType, () -> networkType);
        builder.requiredProperty(NetworkPortObjectDefinition.protocolLevel, () -> protocolLevel);
        builder.requiredProperty(NetworkPortObjectDefinition.networkNumber, () -> networkNumber);
        builder.requiredProperty(NetworkPortObjectDefinition.networkNumberQuality, () -> networkNumberQuality);
        builder.requiredProperty(NetworkPortObjectDefinition.changesPending, () -> changesPending);
        builder.requiredProperty(NetworkPortObjectDefinition.macAddress, () -> macAddress);
        builder.requiredProperty(NetworkPortObjectDefinition.apduLength, () -> apduLength);
        builder.requiredProperty(NetworkPortObjectDefinition.linkSpeed, () -> linkSpeed);
    }

    public boolean isNPOWritable() {
        return isNPOWritable;
    }

    public int getNetworkNumber() {
        // BigInteger.intValue keeps only the low 32 bits, so an unsigned value above
        // Integer.MAX_VALUE comes back negative.
        return networkNumber.getBigInteger().intValue();
    }

    /**
     * Zero means no network number is known: setNetworkNumber(0) sets quality Unknown, while
     * setNetworkNumber(5) sets Configured. The quality is derived from the argument, so the two
     * properties always change together.
     */
    public void setNetworkNumber(int net) {
        if (net == 0) {
            networkNumberQuality = new BACnetEnumerated(BACnetNetworkNumberQuality.Unknown.value());
        } else {
            networkNumberQuality = new BACnetEnumerated(BACnetNetworkNumberQuality.Configured.value());
        }
        networkNumber = new BACnetUnsigned(net);
    }

    public void setApduLength(int length) {
        apduLength = new BACnetUnsigned(length);
    }

    public int getApduLength() {
        return apduLength.getBigInteger().intValue();
    }

    public int getInstance() {
        return instance;
    }

    public boolean getChangesPending() {
        return changesPending.getValue();
    }

    public void setMacAddress(byte[] mac) {
        macAddress = new BACnetOctetString(mac);
    }

    public byte[] getMacAddress() {
        return macAddress.getValue();
    }

    public void setProtocolLevel(BACnetProtocolLevel protocolLevel) {
        this.protocolLevel = new BACnetEnumerated(protocolLevel.value());
    }

    public void setLinkSpeed(float linkSpeed) {
        this.linkSpeed = new BACnetReal(linkSpeed);
    }

    /**
     * Kept after construction so a subclass can register more properties on it before calling
     * create().
     */
    protected BACnetObjectBuilder objectBuilder;
    protected BACnetObjectProperties bacnetObjectProperties;

    //*****************
    //Network Port Object Properties
    //*****************
    protected BACnetEnumerated protocolLevel = new BACnetEnumerated(BACnetProtocolLevel.BACnet_Application.value());
    /**
     * Protected so subclasses can replace the pending-changes flag that the changesPending
     * supplier reports.
     */
    protected BACnetBoolean changesPending = new BACnetBoolean(false);
    private int instance;
    private final boolean isNPOWritable;
    private BACnetString description = new BACnetString();
    private BACnetStatusFlags statusFlags = new BACnetStatusFlags(false, false, false, false);
    private BACnetReliability reliability = new BACnetReliability(0);
    private BACnetBoolean outOfService = new BACnetBoolean(false);
    private BACnetEnumerated networkType;
    private BACnetUnsigned networkNumber = new BACnetUnsigned(0);
    private BACnetEnumerated networkNumberQuality = new BACnetEnumerated(BACnetNetworkNumberQuality.Unknown.value());
    /**
     * Default APDU length reported until setApduLength replaces it.
     */
    private BACnetUnsigned apduLength = new BACnetUnsigned(480);
    private BACnetReal linkSpeed = new BACnetReal(0f);
    /**
     * SC ports compare and hash by these bytes together with the instance.
     */
    private BACnetOctetString macAddress = new BACnetOctetString();
}
