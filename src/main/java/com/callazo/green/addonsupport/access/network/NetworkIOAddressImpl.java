/*
 * Wraps an address node and resolves its string to a Location once, at construction. Strings that
 * already start with "exp:" are used as they are, and others go through
 * FileCoder.translateStringToUrl. Only results that start with "exp:" are evaluated against the
 * node, and the node found becomes a Location through a GeoTree built from the context. A failed
 * resolution leaves the location null, which hasResolvableLocation reports and getResolvedLocation
 * turns into InvalidValueException. Reads and writes of the address go through the context, which
 * may replace the stored node.
 */
package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.GeoTree;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FileCoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation for a NetworkIOAddress.
 */

public class NetworkIOAddressImpl implements NetworkIOAddress {

    private static final CJTrace trace = new CJTrace(NetworkIOAddressImpl.class);

    private final Context context;
    private CoreNode addressNode;
    private final Location location;

    public NetworkIOAddressImpl(Context context, CoreNode addressNode) {
        this.context = context;
        this.addressNode = addressNode;

        // The location is computed only here and the field is final, so later setAddress calls do
        // not change what getResolvedLocation returns.
        location = resolveToLocation(resolveToCoreNode(addressNode, addressNode.getValueString()), context);
    }

    public Context getContext() {
        return context;
    }

    private CoreNode getAddressNode() {
        // The node returned by the context replaces the stored one, so later calls work on the
        // converted node.
        addressNode = context.ensureReadAndConvert(addressNode);

        return addressNode;
    }

    private CoreNode getAddressNodeForWrite() {
        addressNode = context.ensureWriteAndConvert(addressNode);

        return addressNode;
    }

    @NotNull
    public String getAddress() {
        String address = getAddressNode().getValueString();

        // A null value string is reported as an empty string to honour the @NotNull contract.
        return address == null ? "" : address;
    }

    public void setAddress(@NotNull String address) throws WritePrivilegeException, ReadOnlyException, InvalidValueException {
        // The node is first converted for writing, and the read-only check comes before the
        // privilege check, so a read-only node reports ReadOnlyException even when edit privilege
        // is also missing.
        addressNode = getAddressNodeForWrite();
        checkWriteAccess(addressNode);
        try {
            addressNode.setValueStringAfterValidation(address);
        } catch (CJDataValueException e) {
            // Validation failures keep the original message and are chained as the cause.
            throw new InvalidValueException(e.getMessage(), null, e);
        }
    }

    private void checkWriteAccess(CoreNode node) throws WritePrivilegeException, ReadOnlyException {
        if (node.getIsReadOnly()) {
            throw new ReadOnlyException("Access to '" + node.getPath() + "' is read only");
        }
        if (!node.hasEditPriv()) {
            throw new WritePrivilegeException("Insufficient privileges to write to '" + node.getPath() + "'");
        }
    }

    public void setAddress(@NotNull Location location) throws WritePrivilegeException, ReadOnlyException, InvalidValueException {
        // The cast requires a LocationBase. The stored address becomes "exp:" followed by the node
        // path, the form that resolveToCoreNode evaluates directly without translation.
        String url = "exp:" + ((LocationBase)location).getNode().getPath();

        setAddress(url);
    }

    public boolean hasResolvableLocation() {
        return location != null;
    }

    @NotNull
    public Location getResolvedLocation() throws InvalidValueException {
        if (location == null) {
            // The error text reads addressNode directly, without the context conversion used by
            // getAddress.
            throw new InvalidValueException("InputLocation can not be resolved to a Location object for address of '" + addressNode.getValueString() + "'.", null);
        }

        return location;
    }

    @Nullable
    private static Location resolveToLocation(CoreNode node, Context context) {
        if (node == null) {
            return null;
        }

        node = context.ensureReadAndConvert(node);

        TreeBase geoTree;
        try {
            // A GeoTree that cannot be built propagates out of the constructor as an unchecked
            // SystemRuntimeException rather than producing a null location.
            geoTree = new GeoTree(context);
        } catch (UnresolvableException e) {
            throw new SystemRuntimeException(e);
        }
        return LocationDefinition.toLocation(context, geoTree, node, LocationDefinition.microblockType, LocationDefinition.microblockComponentType);
    }

    /**
     * @return The CoreNode if the address of this NetworkIOAddress resolves to a single node, or null otherwise.
     */
    @Nullable
    private static CoreNode resolveToCoreNode(CoreNode baseNode, String address) {
        CoreNode result = null;

        // A null address is normalised to an empty string so that startsWith is safe. The
        // translation call below still receives the original, possibly null, address.
        String translatedAddress = address == null ? "" : address;

        if (!translatedAddress.startsWith("exp:")) {
            translatedAddress = FileCoder.translateStringToUrl(baseNode, address);
        }

        // If translation yields a string without the "exp:" prefix, no evaluation happens and the
        // result stays null.
        if (translatedAddress.startsWith("exp:")) {
            // For example, "exp:a.b" leaves "a.b", which is evaluated relative to baseNode.
            String path = translatedAddress.substring("exp:".length());
            try {
                result = baseNode.evalToNode(path);
            } catch (CoreExpressionException e) {
                    if (trace.detail) {
                        trace.info("Can't resolve pollster URL to CoreNode", e);
                }
            }
        }

        return result;
    }
}
