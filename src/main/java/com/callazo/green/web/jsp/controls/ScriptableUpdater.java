package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.io.IOException;
import java.io.Writer;

/**
 * Updates a scriptable primitive on the client by setting its master value.
 */
public class ScriptableUpdater extends AbstractUpdater {

    /**
     * Generates code to be sent to the client. The generated code in this updater
     * is a function call <code>window.PrimitiveBase.setPrimitiveMasterValue(associationid, value)</code>,
     * where value is null if the association has no value.
     *
     * @param assoc the association which has the updated value.
     * @param writer the output writer.
     * @throws CJDataValueException if it cannot write to the output writer.
     */
    @Override
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException {
        try {
            // The cast throws ClassCastException for an association that is not single valued;
            // only IOException is turned into CJDataValueException.
            final SingleValuedAssociation primAssoc = (SingleValuedAssociation) assoc;
            writer.write("\n" + "window.PrimitiveBase.setPrimitiveMasterValue(\"");
            writer.write(assoc.getId());
            writer.write("\", ");
            String value = primAssoc.getLastValue();
            // A missing value is sent as a bare null rather than an empty string, so the client
            // can tell "no value" from "empty value".
            if (value == null) {
                writer.write("null");
            } else {
                writer.write("\"");
                writer.write(CJIO.js(value));
                writer.write("\"");
            }
            writer.write(");");
        } catch (IOException ex) {
            throw new CJDataValueException("Could not write to the writer provided: " + ex);
        }
    }


    /**
     * Formats the value for the core. Currently a pass through for this
     * type of updater.
     *
     * @param value the value to format.
     * @return returns the value formatted to be sent to the core.
     * @throws CJDataValueException if the formattedValue cannot be converted to a local value.
     */
    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return value;
    }
}
