package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.gen5.Gen5ListDecoder;

import java.util.ArrayList;

/**
 * Decodes Gen5 read responses into the data-system nodes of one property group set, adding group
 * lookups found on the way to that set so later responses reuse them.
 */
public class Gen5DecodeHelper {
    private static final CJTrace trace = new CJTrace(Gen5DecodeHelper.class);
    private final Gen5NodeLocator NODE_LOCATOR;
    private final ASNCoder CODER;
    private final Gen5ListDecoder listDecoder;
    private final Gen5PropertyGroupSet propertyGroupSet;

    public Gen5DecodeHelper(Gen5PropertyGroupSet propertyGroupSet) {
        this(propertyGroupSet, ASNCoder.getCoder(), new Gen5NodeLocator(), new Gen5ListDecoder());
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    protected Gen5DecodeHelper(Gen5PropertyGroupSet propertyGroupSet, ASNCoder coder, Gen5NodeLocator locator, Gen5ListDecoder listDecoder) {
        this.propertyGroupSet = propertyGroupSet;

        CODER = coder;
        NODE_LOCATOR = locator;
        this.listDecoder = listDecoder;
    }

    /**
     * Decodes a Gen5 read response from the given buffer.
     * <p/>
     * This may be used for object readAll and for parstamp read
     *
     * @param buffer The buffer containing the data
     * @param isParStampRead true if simple par stamp read
     * @return the parstamp value if in parstamp only mode, otherwise -1
     * @throws BACnetErrorException The response contained a BACnet error
     */
    public long decodeGen5Response(ASNBuffer buffer, boolean isParStampRead) throws CommException {
        // Stays -1 unless a par stamp read decodes a value; when several groups arrive, the value
        // from the last group decoded wins.
        long parStampValue = -1;

        if (buffer.isContext(0)) {								// data in response
            buffer.decodeOpen(0);								// list of results
            buffer.decodeOpen(0);								// list of property group
            // Stops on the close tag or when the buffer runs out, so an empty list of groups
            // leaves the result at -1.
            while (buffer.hasMore() && !buffer.isClose(0))
                parStampValue = decodePropertyGroup(buffer, isParStampRead);
            buffer.decodeClose(0);								// list of property group

            if ( buffer.isContext(1) ) {
                // The device's request identifier is stored as reuse state on the group set.
                int read_request_identifier = buffer.decodeUnsigned(1);
                propertyGroupSet.setReuseState(read_request_identifier);
            }

            // A par stamp sent with the response is written to the equipment's par stamp node as a
            // transient value, not through the normal decode.
            if(buffer.isContext(2)) {
                long par_stamp = buffer.decodeUnsignedAsLong(2);
                setTransientParStamp(par_stamp);
            }

        } else if (buffer.isContext(1)) {      // error in response

            int reason = buffer.decodeError(1);

            // Only a property-class inconsistent-parameters error clears the reuse state; the
            // exception is thrown for every error either way.
            if(BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_PROPERTY
                    && BACnetErrorException.getErrorCodeEnum(reason) == BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS )
                propertyGroupSet.setReuseState(null);      // reset the reuse state

            throw new BACnetErrorException(reason);
        }

        return parStampValue;
    }

    private void setTransientParStamp(long par_stamp) {
        // Assumes the group set's node is a CoreNode whose equipment is a BACnet equipment node;
        // other types fail the cast.
        CoreNode coreNode = (CoreNode)propertyGroupSet.getNode();

        try {
            ((CoreBACnetEquipmentNode)coreNode.findMyEquipment()).findMyParStampNode().setTransientValueString(Long.toString(par_stamp));
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
        } catch (CoreNodeDeletedException e) {
            if(trace.general)
                trace.error("Unable to locate equipment", e);
        }
    }

    /**
     * Decodes one property group (among many possibly in a message).
     * The ASN1 form of the expected content is:
     * <pre>
     * PropertyGroup ::= SEQUENCE {
     *     propPath                    [0] PropertyPath,
     *     propResults                 [1] SEQUENCE OF PropertyValue,
     *     reason                      [2] Error,
     * }
     * </pre>
     *
     * @param buffer The buffer containing the data
     * @return the parstamp value if in parstamp only mode, otherwise -1
     */
    private long    decodePropertyGroup(ASNBuffer buffer, boolean isParStampRead) throws CommException {
        long parStampValue = -1;

        // extract the group identifier as an absolute path.
        Gen5PropertyGroupPath propertyGroupPath = new Gen5PropertyGroupPath( new ArrayList() );
        propertyGroupPath.decodePath(buffer);

        // Groups not yet in the set are resolved from the equipment by path and cached in the set
        // for later responses.
        Gen5PropertyGroup propertyGroup = propertyGroupSet.getPropertyGroup(propertyGroupPath);
        if (propertyGroup == null) {
            try {
                CoreNode groupSetNode = (CoreNode) propertyGroupSet.getNode();
                CoreNode groupNode = NODE_LOCATOR.findGroupNode(groupSetNode.findMyEquipment(), propertyGroupPath);
                propertyGroup = new Gen5PropertyGroup(propertyGroupPath);
                propertyGroup.setNode(groupNode);
                propertyGroupSet.putPropertyGroup(propertyGroup);
                if (trace.detail)
                    trace.info("Looked up property group for path " + propertyGroupPath);
            } catch (CoreNotFoundException e) {
                if (trace.general)
                    trace.info("No corresponding CoreNode for path " + propertyGroupPath);
                // With no matching node the group body is skipped unread: results 1 or error 2,
                // then any list tag 3, so the next group starts at a tag boundary.
                if(buffer.isOpen(1))
                    buffer.skipContext(1);
                else if (buffer.isOpen(2)) {
                    buffer.skipContext(2);
                }
                if (buffer.isOpen(3))
                    buffer.skipContext(3);

                return parStampValue;
            }
        } else {
            if (trace.detail)
                trace.info("Found property group for path " + propertyGroupPath);
        }

        // decode the values for each property.

        if (buffer.isOpen(1)) {
            buffer.decodeOpen(1);                                   // for each property
            while (!buffer.isClose(1)) {
                parStampValue = decodePropertyValue(buffer, propertyGroup, isParStampRead);
            }
            buffer.decodeClose(1);                                  // for each property

        } else if (buffer.isOpen(2)) {
            int error_reason = buffer.decodeError(2);
            BACnetErrorException ex = new BACnetErrorException(error_reason);

            if (trace.detail)
                trace.info("Error '" + ex.getMessage() + "' for property group for path " + propertyGroupPath);

            // When an entire property group reports a problem, set the error on each property in the group.

            for (Gen5Property property : propertyGroup.getGen5Properties()) {
                CoreNode node = (CoreNode) property.getNode();
                FieldDataSession.setErrorOnNode(node, ex);
            }
        }

        // Tag 3 carries list structure; it is decoded only when the group node has the G5 list
        // access type, and skipped otherwise or on a decode failure so parsing can continue.
        if (buffer.isOpen(3)) {
            try {
                CoreNode groupNode = (CoreNode) propertyGroup.getNode();
                boolean isList = (groupNode != null) && groupNode.getAccess().getType().equalsIgnoreCase(AccessType.ACCESS_TYPE_G5LIST.toString());

                if (isList) {
                    buffer.decodeOpen(3);
                    listDecoder.decodeGen5ListStructure(groupNode, buffer, -1);
                    // Timestamps are whole seconds since the epoch, truncated to int.
                    groupNode.setTimestamp((int) (System.currentTimeMillis() / 1000));     // Set the last updated time in the list group
                    buffer.decodeClose(3);
                } else
                    buffer.skipContext(3);
            } catch (CJException e) {
                buffer.skipContext(3);
            }
        }
        return parStampValue;
    }

    /**
     * Decode a single property and set the associated node's value.
     * The ASN1 form of the expected content is:
     * <pre>
     * PropertyValue ::= SEQUENCE {
     *     propId                  [0] PropertyID,
     *     propValue               [1] VALUE,
     *     reason                  [2] Error,
     * }
     * </pre>
     *
     * @param buffer the buffer containing the data
     * @param propertyGroup the property group identifier for the given property values.
     * @param isParStampRead true if simple par stamp read
     * @return the parstamp value if in parstamp only mode, otherwise -1;
     */
    private long decodePropertyValue(ASNBuffer buffer, Gen5PropertyGroup propertyGroup, boolean isParStampRead) throws CommException {
        long parStampValue = -1;

        Gen5Property prop = new Gen5Property();
        prop.decodeId ( buffer );

        // Null when the ID matches neither a cached property nor a node the locator can find.
        Gen5Node node = findAccessSpecifier(propertyGroup, prop.getPropertyId());

        if (buffer.isContext(1)) {
            if (node == null) {
                if (trace.general)
                    trace.error("No corresponding property for ID " + prop.getPropertyId() + " in property group " + propertyGroup.getNode());
                buffer.skipContext(1);
            }
            else if (node.getAttr() != CoreNode.VALUE) {
                if (trace.detail)
                    trace.info("Found non-VALUE property " + prop.getPropertyId() + " in property group " + propertyGroup.getNode());
                buffer.skipContext(1);
            }
            else {
                if (trace.detail)
                    trace.info("Found property " + prop.getPropertyId() + " as '" + node + "' in property group " + propertyGroup.getAsKey());
                buffer.decodeOpen(1);

                try {
                    // In par stamp mode the raw unsigned value is returned and no node is changed.
                    if(isParStampRead)
                        parStampValue = buffer.decodeUnsignedAsLong(-1);
                    else {
                        CODER.decode(node.getCoreNode(), buffer);

                        node.getCoreNode().setTimestamp ( (int) ( System.currentTimeMillis() / 1000 ) );

                        if (trace.verbose)
                            trace.info(node + " set value to '" + node.getValueString() + "'");
                    }
                } catch (CJException e) {
                    FieldDataSession.setErrorOnNode( node.getCoreNode(), e );
                }

                if( !buffer.isClose( 1 ) ) {
                    // We have not finished parsing the node but
                    // have run out of data to parse before closing
                    // the node.  This may be because it contained
                    // an extra tag.  Create an exception so that
                    // we can notify that something odd has happened.

                    FieldDataSession.setErrorOnNode(node.getCoreNode(),
                            new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG,
                                    "After parsing node, we did not find the end tag we expected. "));

                    // Now finish getting past this data, hopefully everything else will succeed
                    while (buffer.hasMore() && !buffer.isClose(1)) {
                        buffer.readByte();
                    }
                }

                buffer.decodeClose(1);
            }
        } else {
            // Without a value tag the entry is taken to be an error under tag 2; an unknown ID
            // still consumes the error but sets nothing.
            int error = buffer.decodeError(2);
            BACnetErrorException be = new BACnetErrorException(error, "Response error");
            if(node != null)
                FieldDataSession.setErrorOnNode( node.getCoreNode(), be );
        }

        return parStampValue;
    }

    /**
     * Find an association between a BACnet property and a GPL property.
     *
     * @param propertyGroup property group containing the property id
     * @param propId the gen5 style property identifier
     * @return the associated node specifier; otherwise null
     */
    private Gen5Node findAccessSpecifier(Gen5PropertyGroup propertyGroup, Gen5PropertyId propId) {
        // A cached property takes priority; the locator is asked only when the group has no entry
        // for this ID.
        Gen5Property gen5Property = propertyGroup.getGen5Property(propId);

        Gen5Node propertyNode = null;
        if (gen5Property != null) {
            CoreNode node = (CoreNode) gen5Property.getNode();
            if (node != null) {
                propertyNode = new Gen5Node(node);
            }
        } else {
            CoreNode group = (CoreNode) propertyGroup.getNode();
            if (group != null)
                propertyNode = NODE_LOCATOR.findPropertyNode(group, propId);
        }
        return propertyNode;
    }
}
