/*
 * Runs parse scripts as Groovy source read from a stream, with the inputs exposed as script
 * variables. These are either modelNumber and serialNumber strings or a single importXmlResult
 * object. The script's final value is cast to ParseResults and returned. Every method builds a new
 * shell and closes the caller's stream in a finally block, whether the script succeeds or throws,
 * so each stream serves one call only.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.opentools.publicapi.modelnumber.ParseResults;
import com.callazo.opentools.publicapi.xml.ImportXmlResult;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ParseFileRunner {
    private static String MODEL_NUMBER_BINDING_PROPERTY = "modelNumber";
    private static String SERIAL_NUMBER_BINDING_PROPERTY = "serialNumber";
    private static String IMPORT_XML_RESULT_BINDING_PROPERTY = "importXmlResult";



    public static ParseResults run(InputStream inputStream, String modelNumber, String serialNumber) throws Exception {
        GroovyShell shell = new GroovyShell(createBinding(modelNumber, serialNumber));
        try {
            // A script whose last value is not a ParseResults fails here with ClassCastException,
            // while a null value is returned as null.
            return (ParseResults) shell.evaluate(new InputStreamReader(inputStream));
        } finally {
            inputStream.close();
	   	 	// Clears the classes this shell compiled, so repeated runs do not keep them cached.
	   	 	shell.resetLoadedClasses();
            shell = null;
        }
    }

    public static ParseResults run(InputStream inputStream, ImportXmlResult importXmlResult) throws Exception {
        GroovyShell shell = new GroovyShell(createBinding(importXmlResult));
        try {
            return (ParseResults) shell.evaluate(new InputStreamReader(inputStream));
        } finally {
            inputStream.close();
	   	 	shell.resetLoadedClasses();
            shell = null;
        }
    }

    /**
     * Compiles the script without running it, so syntax errors surface as exceptions with no
     * variables bound.
     */
    public static void checkForCompileErrors(InputStream inputStream) throws Exception {

        GroovyShell shell = new GroovyShell();
        try {
            shell.parse(new InputStreamReader(inputStream));
        } finally {
            inputStream.close();
	   	 	shell.resetLoadedClasses();
            shell = null;
        }
    }

    private static Binding createBinding(String modelNumber, String serialNumber) {
        Map<String, String> variableMap = new HashMap<>();
        variableMap.put(MODEL_NUMBER_BINDING_PROPERTY, modelNumber);
        variableMap.put(SERIAL_NUMBER_BINDING_PROPERTY, serialNumber);
        return new Binding(variableMap);
    }

    private static Binding createBinding(ImportXmlResult importXmlResult) {
        Map<String, ImportXmlResult> variableMap = new HashMap<>();
        variableMap.put(IMPORT_XML_RESULT_BINDING_PROPERTY, importXmlResult);
        return new Binding(variableMap);
    }
}
