/*
 * Forces a trend object's log interval to "0" when its COV enable property is true, and registers
 * itself under "cov-enable". The compiled property must carry exactly one operation property,
 * whose path points to the "cov_enable" property. validate enforces this, and process relies on
 * it. process reads that property's value in the same value set and either returns "0" or passes
 * the original value through unchanged.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class COVEnableOperation implements CompilerOperation {
    private static final String COV_ENABLE = "cov_enable";

    public COVEnableOperation(Map<String, CompilerOperation> compilerOperations) {
        compilerOperations.put(getID(), this);
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {
        //assume valid as that has been done elsewhere before getting to this point...
        List<CompiledProperty.OperationProperty> children = compiledProperty.getCompilerOperationProperties();
        // Exactly one operation property is expected, the one validate required to end in
        // "cov_enable".
        if (children != null && children.size() == 1) {
            CompiledProperty.OperationProperty operationProperty = children.get(0);
            Path path = operationProperty.getPath();
            // The COV enable flag is read from the same value set as the value being compiled, so
            // different value sets can differ.
            String covEnableStr = microblock.getPropertyValue(path, id);
            // parseBoolean accepts "true" in any letter case and treats null or any other text as
            // false. With false, the log interval passes through unchanged.
            boolean covEnable = Boolean.parseBoolean(covEnableStr);
            if (covEnable) {
                // a log interval of 0 tells firmware to do COV
                return "0";
            } else {
                return val;
            }
        } else {
            // should never get here
            System.out.println("Compiler operation properties not setup correctly for '" + getID() + "' compiler operation on '" + microblock.getDefinitionName() + "'. Run MicroblockBuilder and validate.");
            return val;
        }
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is NOT ok here
        return false;
    }

    @Override
    public String getID() {
        return "cov-enable";
    }

    @Override
    public String validate(Evaluator microblock, Path pathToPropertyToRetrieve, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression) {
        String simpleErrorString;

        if (hint != null && !hint.equals("")) {
            simpleErrorString = "No hint is required";
            return simpleErrorString;
        }

        // Unlike the other operations here, this one requires operation properties. A null list,
        // an empty one, or one with two or more entries fails, as does a single entry whose last
        // node reference name is not exactly "cov_enable".
        boolean isMissingCorrectProperty = false;
        if (compilerOperationProperties != null && compilerOperationProperties.size() == 1) {
            CompiledProperty.OperationProperty operationProperty = compilerOperationProperties.get(0);
            String lastNodeReferenceName = PathInstance.getLastNodeReferenceName(operationProperty.getPath());
            if (!lastNodeReferenceName.equals(COV_ENABLE)) {
                isMissingCorrectProperty = true;
            }
        } else {
            isMissingCorrectProperty = true;
        }

        if(isMissingCorrectProperty) {
            simpleErrorString = "a single compiler operation property is required pointing to '" + COV_ENABLE + "'.";
            return simpleErrorString;
        }

        return null;
    }

    @Override
    public String getInstructions() {
        return "This is used to set the log_interval of a trend object to '0' if COV Enable is true. This is needed because this is how firmware knows to do COV for trends.";
    }

    @Override
    public String toString() {
        return "COV Enable";
    }
}
