package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.Updater;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Updates set definition elements.
 */
public class SetDefUpdater implements Updater {
    private String id;

    /**
     * Generates code to be sent to the client. The generated code in this updater
     * finds the primitive of the association and sets its elements to the set definition's key/value pairs.
     *
     * @param assoc the association which has the updated value.
     * @param writer the output writer.
     * @throws CJDataValueException if it cannot write to the output writer.
     */
    @Override
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException {
        try {
            // The cast requires a SetDefinitionAssociation; any other association type throws
            // ClassCastException here.
            writer.write(getSetDefUpdateCode((SetDefinitionAssociation)assoc));
        } catch (IOException ex) {
            throw new CJDataValueException("Could not write to the writer provided: " + ex);
        }
    }

    /**
     * Not supported, will throw an unsupported exception if ever called.
     *
     * @param values The individual parameters to be used by this updater.
     */
    @Override
    public void setParameterValues(String[] values) {
        throw new UnsupportedOperationException(); 
    }


    /**
     * Not supported, will throw an unsupported exception if ever called.
     * @return Nothing.
     */
    @Override
    public String[] getParameterValues() {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported, will throw an unsupported exception if ever called.
     *
     * @return Nothing.
     */
    @Override
    public String getControlType() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the given value (no formatting needed at core).
     *
     * @param value the value to format.
     * @return the given value (no formatting needed at core).
     * @throws CJDataValueException if the formattedValue cannot be converted to a local value.
     */
    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return value;
    }

    public static String getSetDefUpdateCode(SetDefinitionAssociation assoc) {
        return getSetDefUpdateCode(assoc, null);
    }
    
    /**
     * Builds a call on the primitive of the association, for example
     * window.PrimitiveBase.findPrimitive("a1").setElements(new KeyValueArray( "k", "v")); with a
     * null window name standing for "window". The association id is not escaped.
     */
    public static String getSetDefUpdateCode(SetDefinitionAssociation assoc, String whichWindow) {
        StringBuffer scriptCode = new StringBuffer();
        if (whichWindow == null) whichWindow = "window";
        scriptCode.append("\n");
        scriptCode.append(whichWindow);
        scriptCode.append(".PrimitiveBase.findPrimitive(\"");
        scriptCode.append(((Association)assoc).getId());
        scriptCode.append("\").setElements(");
        scriptCode.append(createSetDefArray(assoc));
        scriptCode.append(");\n");
        return scriptCode.toString();
    }

    /**
     * Returns a constructor call whose arguments alternate key and value, so two pairs give new
     * KeyValueArray( "k1", "v1", "k2", "v2"). With no pairs the result is new KeyValueArray( ).
     * Order follows the iteration order of the map.
     */
    public static String createSetDefArray(SetDefinitionAssociation assoc) {
        LinkedHashMap keyValuePairs = assoc.getSetDefinitionValueBinder().getElements(assoc);
        StringBuffer scriptCode = new StringBuffer();
        scriptCode.append("new KeyValueArray( ");

        // Loop through the pairs, generating the key then value
        Iterator iter = keyValuePairs.keySet().iterator();
        boolean addComma = false;
        while (iter.hasNext()) {
            // The separator goes before every pair except the first, so there is no trailing
            // comma.
            if (addComma) scriptCode.append(", ");
            String key = (String)iter.next();
            scriptCode.append("\"");
            scriptCode.append(CJIO.js(key));
            scriptCode.append("\", ");
            scriptCode.append("\"");
            // Values are converted with toString, so a null value in the map throws
            // NullPointerException.
            scriptCode.append(CJIO.js(keyValuePairs.get(key).toString()));
            scriptCode.append("\"");
            addComma = true;
        }
        scriptCode.append(")");
        return scriptCode.toString();
    }


    /**
     * Gets the id in HTML space of this updater.
     *
     * @return The id in HTML space of this updater.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Sets the id in HTML space of this updater.
     *
     * @param id the id in HTML space of this updater.
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }
}
