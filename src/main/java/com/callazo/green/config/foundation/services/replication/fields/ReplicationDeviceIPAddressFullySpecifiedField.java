package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class ReplicationDeviceIPAddressFullySpecifiedField extends AbstractTextEditorField {
    public ReplicationDeviceIPAddressFullySpecifiedField() {
        super(true);
    }

    public boolean isValidCharacter(char c) {
        if(ValidationService.isValidIPAddressCharacterPortsAllowed(c)) return true;
        return (c == '*');
    }

    /**
     * Dynamic address markers are accepted as they are; any other value must contain
     * exactly-separated wildcards and none in the port.
     */
    public EditorFieldError validate(String ipAddress) {
        // The null check guards only this marker test; a null address that reaches indexOf below
        // throws NullPointerException.
        if(ipAddress != null && DynamicBindingUtility.isDynamicAddressMarker(ipAddress)) {
            return null; //This is dependent on binding, not really on us.
        }

        if(ipAddress.indexOf('*') == -1) { //* means wildcard
            return new BasicEditorFieldError("A wildcard (*) is required to ensure a unique address is " +
                    "created for each replication.");
        }

        // Consecutive wildcards are rejected because in this field a wildcard is one number, not a
        // padding width.
        if(ipAddress.indexOf("**") != -1){
            return new BasicEditorFieldError("You cannot place multiple wildcards (*) next to each other " +
                            "for IP addresses. They do not control formatting in this field.");
        }

        if(ipAddress.indexOf(":*") != -1) {
            return new BasicEditorFieldError("You cannot place wildcards (*) on the port number.");
        }

        //Substitute a sample number for the wildcards so the address can be validated.
        String dummyIPAddress = ReplicateNodeService.replaceWildcards(ipAddress, 1);

        return ValidationService.validateIPAddress(dummyIPAddress, "IP Address", true);
    }

    /**
     * Replaces the wildcards in the address with the given number, keeping any port unchanged.
     */
    public ValueAndError getReplicatedResult(int iteration, boolean isPreview, CoreNode nodeReference) {

        String ipAddress = getValue();

        //Dynamic addresses are returned unchanged.
        if(ipAddress != null && DynamicBindingUtility.isDynamicAddressMarker(ipAddress)) return new ValueAndError(ipAddress, error);

        //Store off the port number while we remove it from the formatted ipAddress.
        String portNumber = "";
        // The port is split off before substitution so wildcards are replaced only in the host
        // part.
        int portNumberIndex =  ipAddress.indexOf(':');
        if(portNumberIndex != -1) {
            portNumber = ipAddress.substring(portNumberIndex);
            ipAddress = ipAddress.substring(0, portNumberIndex);
        }

        String replicatedAddress = ReplicateNodeService.replaceWildcards(ipAddress, iteration);

        //Reattach the port to the end of the replicated address.
        if(!portNumber.isEmpty()) replicatedAddress += portNumber;

        EditorFieldError addressError = ValidationService.validateIPAddress(replicatedAddress, "IP Address", true);

        //Uniqueness is only checked for real replications, not previews.
        if(addressError == null && !isPreview) {
            // Uniqueness needs the real node reference, so it runs only when the address is
            // already well formed and not for previews.
            addressError = ValidationService.validateAddressUniqueness(replicatedAddress, nodeReference);
        }

        return new ValueAndError(replicatedAddress, addressError);
    }
}
