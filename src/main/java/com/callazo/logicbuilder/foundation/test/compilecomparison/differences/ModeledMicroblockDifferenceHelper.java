package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

// This is used by the blocks that define isUploaded and isReadOnly in the MB Definitions file.
public class ModeledMicroblockDifferenceHelper
{
    /**
     * Entries are lower case and matched exactly, so callers must pass the definition in this
     * form.
     */
    private static String[] modeledMicroblockDefinitions = {"m$mbai", "m$mbacc", "m$mbao", "m$mbav", "m$mbbi", "m$mbbo", "m$mbbv",
        "m$mbcal", "m$mbdev", "m$mbee", "m$mbfil", "m$mbgrp", "m$mbloop", "m$mbmsi",
        "m$mbmso", "m$mbmsv", "m$mbnc", "m$mbpc", "m$mbprg", "m$mbsched$binary",
        "m$mbsched$multistate", "m$mbtrend", };


    private static List<String> modeledDefinitions = Arrays.asList( modeledMicroblockDefinitions );

    /**
     * Determines whether a difference in the is-uploaded or is-readonly expression of a modeled microblock should be ignored.
     * @param microblockDefinition the microblock definition being verified.
     * @param element the element holding the expression attribute
     * @return true if the difference should be ignored; otherwise false.
     */
    public static boolean shouldIgnore(String microblockDefinition, Element element)
    {
        if (modeledDefinitions.contains(microblockDefinition))
        {
            String expression = element.getAttributeValue("expression");
            // Assumes the element has an expression attribute; a missing one throws
            // NullPointerException.
            return expression.endsWith(".is-uploaded") || expression.endsWith(".is-readonly");
        }

        return false;
    }
}
