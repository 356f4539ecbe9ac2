/*
 * Signals that the parse script for an equipment definition failed to compile, and carries the
 * equipment and its list of error lines so the message can name both.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

import java.util.List;

public class ParseFileCompilationException extends Exception {
    EquipmentDef equipmentDef;
    List<String> errorMessages;

    public ParseFileCompilationException(EquipmentDef equipmentDef, List<String> errorMessages)
    {
        this.equipmentDef = equipmentDef;
        this.errorMessages = errorMessages;
    }

    /**
     * The text is rebuilt on each call: a header naming the equipment's reference name and
     * major.minor version, then each error followed by CRLF. For errors [a, b] the tail reads
     * "a\r\nb\r\n".
     */
    public String getMessage() {
        String compileErrorsAsString = "";

        for(String s : errorMessages)
        {
            compileErrorsAsString += s + "\r\n";
        }

        return "Could not compile parse file for equipment \""+equipmentDef.getReferenceName()+" - " +
                equipmentDef.getMajorVersion()+"."+equipmentDef.getMinorVersion()+"\" \r\n" +
                "Compile errors: \r\n" + compileErrorsAsString;
    }
}
