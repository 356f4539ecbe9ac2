/*
 * Tracks one imported device row through validation and import: its addressing data, the matched
 * device and network nodes, whether the device is new, its driver and the errors found so far.
 * Validity comes from the error list alone: isValid means no errors at all and isValid(type) means
 * none of that type, so one kind of error can block only the step it concerns. The imported,
 * display-name-change and address-change flags are set by callers after the checks.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.config.foundation.addressing.mobile.importing.DriverInfo;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ImportedDeviceInfo<T>
{
    private final T addressingNode;
    public final CoreNode deviceNode;
    private final CoreNode networkNode;
    private final List<Error> errorMessages;
    private final boolean isNew;

    private DriverInfo driverInfo;
    private boolean isImported;
    private boolean didDisplayNameChange;
    private boolean didAddressChange;


    public ImportedDeviceInfo(T addressingNode, CoreNode deviceNode, CoreNode networkNode, boolean isNew)
    {
        this(addressingNode, deviceNode, networkNode, isNew, null, false, false, new ArrayList<>());
    }

    /**
     * Builds a row that has already failed, with no device or network node, carrying the single
     * given error.
     */
    public ImportedDeviceInfo(T addressingNode, boolean isNew, String errorMessage, ErrorType errorType)
    {
        this(addressingNode, null, null, isNew, null, false, false, new ArrayList<>());
        addError(errorMessage, errorType);
    }

    /**
     * Shared by both public constructors and copyWithNewDevice; the error list passed in is kept
     * as given.
     */
    private ImportedDeviceInfo(T addressingNode,
                              CoreNode deviceNode,
                               CoreNode networkNode,
                               boolean isNew,
                               DriverInfo driverInfo,
                               boolean isImported,
                               boolean didAddressChange,
                               List<Error> errorMessages)
    {
        this.addressingNode = addressingNode;
        this.deviceNode = deviceNode;
        this.networkNode = networkNode;
        this.isNew = isNew;
        this.driverInfo = driverInfo;
        this.isImported = isImported;
        this.didAddressChange = didAddressChange;
        this.errorMessages = errorMessages;
    }

    public T getAddressingNode()
    {
        return addressingNode;
    }

    public CoreNode getNetworkNode()
    {
        return networkNode;
    }

    public void addError(String error, ErrorType errorType)
    {
        errorMessages.add(new Error(error, errorType));
    }

    public boolean didDisplayNameChange()
    {
        return didDisplayNameChange;
    }

    public void setDidDisplayNameChange(boolean didDisplayNameChange)
    {
        this.didDisplayNameChange = didDisplayNameChange;
    }

    public boolean didAddressChange()
    {
        return didAddressChange;
    }

    public void setDidAddressChange(boolean didAddressChange)
    {
        this.didAddressChange = didAddressChange;
    }

    public boolean isValid()
    {
        return errorMessages.isEmpty();
    }

    public boolean isValid(ErrorType errorType)
    {
        // An empty list passes for every type; a row with only a Model error is valid for Address
        // but not valid overall.
        return errorMessages.stream().noneMatch(e -> e.type == errorType);
    }

    /**
     * Removes errors of every type, so the row can be validated again from scratch.
     */
    public void clearValidationErrors()
    {
        errorMessages.clear();
    }

    public List<String> getErrorMessages()
    {
        return errorMessages.stream().map(Error::getMessage).collect(Collectors.toList());
    }

    public boolean isImported()
    {
        return isImported;
    }

    public void setImported(boolean isImported)
    {
        this.isImported = isImported;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public Optional<DriverInfo> getDriverInfo()
    {
        return Optional.ofNullable(driverInfo);
    }

    public void setDriverInfo(DriverInfo driverInfo)
    {
        this.driverInfo = driverInfo;
    }

    public String getErrorMessage()
    {
        // Joins messages with a comma and no space; a row with no errors gives an empty string.
        return errorMessages.stream().map(Error::getMessage).collect(Collectors.joining(","));
    }

    public ImportedDeviceInfo<T> copyWithNewDevice(CoreNode newDeviceNode)
    {
        // The copy keeps every field except the device node and the display-name flag, which
        // starts false, and it shares this row's error list, so an error added to either row shows
        // in both.
        return new ImportedDeviceInfo<>(addressingNode, newDeviceNode, networkNode, isNew, driverInfo, isImported, didAddressChange, errorMessages);
    }

    @Override
    public String toString()
    {
        return addressingNode.toString();
    }

    /**
     * Pairs a message with its ErrorType; isValid(ErrorType) reads the type field directly.
     */
    private static class Error
    {
        private final String message;
        private final ErrorType type;

        public Error(String message, ErrorType type)
        {
            this.message = message;
            this.type = type;
        }

        public String getMessage()
        {
            return message;
        }
    }
}
