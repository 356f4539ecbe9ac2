/*
 * Describes the BACnet/SC NetworkPort properties as ready-made property definitions, each pairing
 * a property type with an identifier from the standard set or from ScPropertyIdentifiers. Three
 * value types are added: a connection peer that is either empty or a URI string, and hub
 * connection status and node type, which store a bare enum number. Each value type has a stateless
 * singleton PropertyType that converts it to and from the wire through the shared Encoder and
 * Decoder. Status and node type are written as a plain enumerated value, while the peer is written
 * as a context-tagged choice between null and a string.
 */
package com.callazo.green.comm.bacnetsc.api;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.Decoder;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.Encoder;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Boxed support for the BACnet/SC NetworkPort Object
 */
public final class SCNetworkPortObjectDefinition {
    /**
     * max_bvlc_length_accepted
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> maxBvlcLengthAccepted =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, ScPropertyIdentifiers.MaxBvlcLengthAccepted);

    /**
     * network_number
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> networkNumber =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.networkNumber);

    /**
     * network_number_quality
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> networkNumberQuality =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.networkNumberQuality);

    /**
     * mac_address
     */
    @NotNull
    public static final PropertyDefinition<BACnetOctetString> macAddress =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.octetString, BACnetPropertyIdentifiers.macAddress);

    /**
     * apdu_length
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> apduLength =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.apduLength);

    /**
     * sc_node_type
     */
    @NotNull
    public static final PropertyDefinition<BACnetSCNodeType> bacnetScNodeType =
            BACnetPropertyTypes.createDefinition(SCNodeTypePropertyType.instance, ScPropertyIdentifiers.BacnetScNodeType);

    /**
     * sc_primary_hub_uri
     */
    @NotNull
    public static final PropertyDefinition<BACnetSCConnectionPeer> bacnetScPrimaryHubUri =
            BACnetPropertyTypes.createDefinition(SCConnectionPeerPropertyType.instance, ScPropertyIdentifiers.BacnetScPrimaryHubUri);
    /**
     * sc_failover_hub_uri
     */
    @NotNull
    public static final PropertyDefinition<BACnetSCConnectionPeer> bacnetScFailoverHubUri =
            BACnetPropertyTypes.createDefinition(SCConnectionPeerPropertyType.instance, ScPropertyIdentifiers.BacnetScFailoverHubUri);

    /**
     * Reconnect timeout property, read and written as a plain unsigned value through the shared
     * unsigned type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> bacnetScReconnectTimeout =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, ScPropertyIdentifiers.BacnetScReconnectTimeout);

    /**
     * Connection wait timeout property, also a plain unsigned value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> bacnetScConnectionWaitTimeout =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, ScPropertyIdentifiers.BacnetScConnectionWaitTimeout);

    /**
     * Heartbeat timeout property, also a plain unsigned value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> bacnetScHeartbeatTimeout =
            BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, ScPropertyIdentifiers.BacnetScHeartbeatTimeout);

    /**
     * Unlike the unsigned timeouts, this property uses the custom status type, so the enumerated
     * number it reads is wrapped in BACnetSCHubConnectionStatus.
     */
    @NotNull
    public static final PropertyDefinition<BACnetSCHubConnectionStatus> bacnetScHubConnectionStatus =
            BACnetPropertyTypes.createDefinition(SCHubConnectionStatusPropertyType.instance, ScPropertyIdentifiers.BacnetScHubConnectionStatus);

    /**
     * Property identifiers that are unique to the BACnet/SC NetworkPort object.
     */
    public enum ScPropertyIdentifiers implements PropertyIdentifier {
        /**
         * Each constant carries its own text name and number, which getName and getId return. The
         * numbers are given explicitly rather than taken from the ordinal, so reordering the
         * constants does not change what getId returns. They run from 9000 to 9018 in declaration
         * order.
         */
        BacnetScConnections("sc_connections", 9000),
        BacnetScConnectionWaitTimeout("sc_connection_wait_timeout", 9001),
        BacnetScFailoverHubUri("sc_failover_hub_uri", 9002),
        BacnetScFailoverHubConnection("sc_failover_hub_connection", 9003),
        BacnetScHubConnectionStatus("sc_hub_connection_status", 9004),
        BacnetScHeartbeatTimeout("sc_heartbeat_timeout", 9005),
        BacnetScManualNodeBindings("sc_manual_node_bindings", 9006),
        BacnetScNodeType("sc_node_type", 9007),
        BacnetScPrimaryHubUri("sc_primary_hub_uri", 9008),
        BacnetScPrimaryHubConnection("sc_primary_hub_connection", 9009),
        BacnetScReconnectTimeout("sc_reconnect_timeout", 9010),
        DeviceUuid("device_uuid", 9011),
        MaxBvlcLengthAccepted("max_bvlc_length_accepted", 9012),
        WebsocketConnections("websocket_connections", 9013),
        WebsocketMaximumLifetime("websocket_maximum_lifetime", 9014),
        WebsocketPayloadType("websocket_payload_type", 9015),
        WebsocketPingpong("websocket_pingpong", 9016),
        WebsocketServerUris("websocket_server_uris", 9017),
        WebsocketProtocolsSupported("websocket_protocols_supported", 9018);

        /**
         * Stores the text and number supplied by each constant declaration above.
         */
        ScPropertyIdentifiers(String text, int id) {
            this.name = text;
            this.id = id;
        }

        @NotNull
        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getId() {
            return id;
        }

        /**
         * These are assigned only in the constructor.
         */
        private String name;
        private int id;
    }


    /**
     * Value of the hub URI properties. An empty Optional stands for the null choice, and a present
     * Optional holds the string choice written by SCConnectionPeerPropertyType.
     */
    public static class BACnetSCConnectionPeer implements BACnetAny {
        /**
         * Both constructors set this to an Optional, never to null.
         */
        Optional<BACnetString> uri;

        /**
         * An empty peer, which is encoded as the null choice.
         */
        public BACnetSCConnectionPeer() {
            uri = Optional.empty();
        }

        /**
         * Optional.of throws NullPointerException if value is null, so a peer with no URI must
         * come from the no-argument constructor.
         */
        public BACnetSCConnectionPeer(BACnetString value) {
            uri = Optional.of(value);
        }

        /**
         * Returns the held Optional itself, so callers test isPresent to tell the null choice from
         * a URI.
         */
        public Optional<BACnetString> getValue() {
            return uri;
        }
    }

    /**
     * Has no state, so the single shared instance serves every definition that uses it.
     */
    public static class SCConnectionPeerPropertyType implements PropertyType<BACnetSCConnectionPeer> {
        public static final SCConnectionPeerPropertyType instance = new SCConnectionPeerPropertyType();

        @Override
        @NotNull
        public BACnetSCConnectionPeer decode(@NotNull Decoder decoder) throws EncodeDecodeException {
            // Peek at the type
            int choiceTag = decoder.getChoiceContext();
            // For tag 0 the null is still decoded from context 0 before the empty peer is
            // returned.
            if (choiceTag == 0) {
                decoder.forContext(0).decode(BACnetPropertyTypes.nullPrimitive);
                return new BACnetSCConnectionPeer();
            }
            else {
                // Every non-zero tag reaches this branch, and the string is always read from
                // context 1.
                BACnetString value = decoder.forContext(1).decode(BACnetPropertyTypes.string);
                return new BACnetSCConnectionPeer(value);
            }
        }

        @Override
        public void encode(@NotNull Encoder encoder, @NotNull BACnetSCConnectionPeer bacnetSCConnectionPeer) throws EncodeDecodeException {
            // Round trip example: a peer built with a string is written under context 1, decode
            // then sees choice tag 1 and rebuilds a peer holding that string.
            Optional<BACnetString> optional = bacnetSCConnectionPeer.getValue();
            // An empty peer writes a null under choice tag 0.
            if (optional.isPresent()) {
                BACnetString value = optional.get();
                encoder.forContext(1).encode(BACnetPropertyTypes.string, value);
            }
            else {
                encoder.forContext(0).encode(BACnetPropertyTypes.nullPrimitive, BACnetNull.instance);
            }
        }
    }


    /**
     * A NetworkPort specific data type that is BACnetSCHubConnectionStatus.
     */
    public static class BACnetSCHubConnectionStatus implements BACnetAny {

        /**
         * Numbers are the ordinals: noHubConnection 0, connectedToPrimary 1, connectedToFailover
         * 2, connectedToBoth 3. Reordering or inserting constants changes the numbers that are
         * encoded.
         */
        public enum Values implements BACnetEnumerated.Enum {
            noHubConnection,
            connectedToPrimary,
            connectedToFailover,
            connectedToBoth;

            // Use ordinal number as enum number
            @Override
            public int getNumber() {
                return ordinal();
            }
        }

        /**
         * Any int is accepted without checks. A number with no matching constant only fails later,
         * when getValue is called.
         */
        public BACnetSCHubConnectionStatus(int valueNumber) {
            value = valueNumber;
        }

        /**
         * Keeps only the constant's number, so both constructors produce the same state for the
         * same value.
         */
        public BACnetSCHubConnectionStatus(Values value) {
            this.value = value.getNumber();
        }

        /**
         * Gets the enum number of the {@link SCNetworkPortObjectDefinition.BACnetSCHubConnectionStatus.Values} value represented by this object.
         *
         * @return the enum number of the {@link SCNetworkPortObjectDefinition.BACnetSCHubConnectionStatus.Values} instance.
         */
        public int getValueNumber() {
            return value;
        }

        /**
         * Gets the {@link SCNetworkPortObjectDefinition.BACnetSCHubConnectionStatus.Values} value represented by this object.
         *
         * @return the {@link SCNetworkPortObjectDefinition.BACnetSCHubConnectionStatus.Values} instance.
         * @throws IllegalArgumentException if there is no {@link SCNetworkPortObjectDefinition.BACnetSCHubConnectionStatus.Values} value with a number that equals
         *                                  the value number in this object.
         */
        @NotNull
        @SuppressWarnings("UnusedDeclaration")
        public Values getValue() throws IllegalArgumentException {
            // The cache returns null for a number it holds no constant for, and that null is
            // turned into an IllegalArgumentException.
            Values result = valuesCache.lookup(value);
            if (result == null) throw new IllegalArgumentException("Cannot find Values constant for number " + value);

            return result;
        }

        @Override
        public String toString() {
            return "BACnetSCHubConnectionStatus{" + "value=" + value + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BACnetSCHubConnectionStatus that = (BACnetSCHubConnectionStatus) o;

            // Equality and hashCode both use only the stored number, so two instances holding the
            // same unknown number are still equal.
            return value == that.value;
        }

        @Override
        public int hashCode() {
            return value;
        }

        private final int value;

        /**
         * Built from all the constants, with connectedToBoth's number, 3, as the bound. If a
         * constant is appended, this argument still names connectedToBoth.
         */
        @NotNull
        private static final BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.connectedToBoth.getNumber());
    }



    /**
     * The property type definition for the BACnetSCHubConnectionStatus type.
     */
    public static class SCHubConnectionStatusPropertyType implements PropertyType<BACnetSCHubConnectionStatus> {

        /**
         * The only instance of this SCHubConnectionStatusPropertyType, provided as a singleton.
         */
        public static final SCHubConnectionStatusPropertyType instance = new SCHubConnectionStatusPropertyType();

        @Override
        @NotNull
        public BACnetSCHubConnectionStatus decode(@NotNull Decoder decoder) throws EncodeDecodeException {
            // Reads a plain enumerated value with no context tag and keeps its int as is, with no
            // range check.
            BACnetEnumerated value = decoder.decode(BACnetPropertyTypes.enumerated);
            return new BACnetSCHubConnectionStatus(value.asInt());
        }

        @Override
        public void encode(@NotNull Encoder encoder, @NotNull BACnetSCHubConnectionStatus bacnetSCConnectionStatus) throws EncodeDecodeException {
            // Writes back the stored number unchanged, so a number decoded earlier that matches no
            // constant is re-encoded exactly as it arrived.
            final int value = bacnetSCConnectionStatus.getValueNumber();
            encoder.encode(BACnetPropertyTypes.enumerated, new BACnetEnumerated(value));
        }

    }

    /**
     * A NetworkPort specific data type that is SCNodeType.
     */
    public static class BACnetSCNodeType implements BACnetAny {

        /**
         * Numbers are the ordinals: regularNode 0, primaryHub 1, failoverHub 2. Moving a constant
         * changes its encoded number.
         */
        public enum Values implements BACnetEnumerated.Enum {
            regularNode,
            primaryHub,
            failoverHub;

            // Use ordinal number as enum number
            @Override
            public int getNumber() {
                return ordinal();
            }
        }

        /**
         * Any int is accepted without checks, matching what the decoder passes in.
         */
        public BACnetSCNodeType(int valueNumber) {
            value = valueNumber;
        }

        /**
         * Stores the constant's ordinal-based number.
         */
        public BACnetSCNodeType(Values value) {
            this.value = value.getNumber();
        }

        /**
         * Gets the enum number of the {@link SCNetworkPortObjectDefinition.BACnetSCNodeType.Values} value represented by this object.
         *
         * @return the enum number of the {@link SCNetworkPortObjectDefinition.BACnetSCNodeType.Values} instance.
         */
        public int getValueNumber() {
            return value;
        }

        /**
         * Gets the {@link SCNetworkPortObjectDefinition.BACnetSCNodeType.Values} value represented by this object.
         *
         * @return the {@link SCNetworkPortObjectDefinition.BACnetSCNodeType.Values} instance.
         * @throws IllegalArgumentException if there is no {@link SCNetworkPortObjectDefinition.BACnetSCNodeType.Values} value with a number that equals
         *                                  the value number in this object.
         */
        @NotNull
        @SuppressWarnings("UnusedDeclaration")
        public Values getValue() throws IllegalArgumentException {
            // A null from the cache means no constant has this number, for example a value read
            // off the wire that lies outside the list, and it is reported as
            // IllegalArgumentException.
            Values result = valuesCache.lookup(value);
            if (result == null) throw new IllegalArgumentException("Cannot find Values constant for number " + value);

            return result;
        }

        @Override
        public String toString() {
            return "BACnetSCNodeType{" + "value=" + value + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BACnetSCNodeType that = (BACnetSCNodeType) o;

            // Compares only the number, consistent with hashCode returning that same number.
            return value == that.value;
        }

        @Override
        public int hashCode() {
            return value;
        }

        private final int value;

        /**
         * The bound is failoverHub's number, 2, which is currently the last constant.
         */
        @NotNull
        private static final BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.failoverHub.getNumber());
    }

    /**
     * The property type definition for the BACnetSCNodeType type.
     */
    public static class SCNodeTypePropertyType implements PropertyType<BACnetSCNodeType> {

        /**
         * The only instance of this SCNodeTypePropertyType, provided as a singleton.
         */
        public static final SCNodeTypePropertyType instance = new SCNodeTypePropertyType();

        @Override
        @NotNull
        public BACnetSCNodeType decode(@NotNull Decoder decoder) throws EncodeDecodeException {
            // Same pattern as the status type: a bare enumerated value becomes a BACnetSCNodeType,
            // whatever its number.
            BACnetEnumerated value = decoder.decode(BACnetPropertyTypes.enumerated);
            return new BACnetSCNodeType(value.asInt());
        }

        @Override
        public void encode(@NotNull Encoder encoder, @NotNull BACnetSCNodeType bacnetSCNodeType) throws EncodeDecodeException {
            // Encodes the raw stored number, so this never calls getValue and cannot throw for an
            // unknown number.
            final int value = bacnetSCNodeType.getValueNumber();
            encoder.encode(BACnetPropertyTypes.enumerated, new BACnetEnumerated(value));
        }
    }

}
