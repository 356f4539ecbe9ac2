/*
 * Stores named results of a renderer request as a bag of arbitrary objects keyed by string, with
 * constants for the known keys: equipment URL, control program descriptor, ZN errors and compile
 * errors.
 */
package com.callazo.salamander.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * List of optional artifacts that can be returned
 * from a local or remote renderer request.
 * </p>
 *
 */
public class RendererArtifacts {
    /**
     * A HashMap, so add with an existing key replaces the earlier value and get on an absent key
     * returns null; values come back as Object and must be cast by the caller.
     */
    private Map<String, Object> results = new HashMap<String, Object>();

    public final static String EQUIPMENT_URL = "equipment_url";
    public final static String CONTROL_PROGRAM_DISCRIPTOR = "control_program_descriptor";
    public final static String ZN_ERRORS = "zn_errors";
    public final static String COMPILE_ERRORS = "compile_errors";

    // ---------------------------------------------------------------------------------------
    public RendererArtifacts() {

    }

    // ---------------------------------------------------------------------------------------
    public void add(String name, Object obj) {
        results.put(name, obj);
    }

    // ---------------------------------------------------------------------------------------
    public Object get(String name) {
        return results.get(name);
    }

}
