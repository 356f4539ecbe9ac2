/*
 * Turns each GQL expression in a screen file into a comma-separated access string. Each path of
 * the form "CPn/rest" is resolved to a node under the device, and that node's access specifier is
 * formatted. convertGQLPaths only reads the file and returns the strings, while convert writes
 * them back through the updater. Both go through convertExpressions, which sets the access
 * specifier on every expression in place. When the path cannot be resolved, the node has no access
 * attribute, or its method is SUB, the expression gets ZERO_ACCESS_STRING.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.touchview.TouchViewGQLAccessSpecifierUpdater;
import com.callazo.green.common.foundation.touchview.TouchViewGQLExpression;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.gen5.Gen5Type;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TouchViewGQLAccessSpecifierConverter {
    /**
     * Six zero fields, matching the six fields that createFileAccessString produces.
     */
    public static final String ZERO_ACCESS_STRING = "0,0,0,0,0,0";
    private static final CJTrace trace = new CJTrace(TouchViewGQLAccessSpecifierConverter.class);

    //If you are only reading the GQLExpressions from these files then use this method. It doesn't write
    //anything back to the file.
    public static List<String> convertGQLPaths(CoreHWDevice device, File touchviewFile) throws CJException {
        final String touchviewPath = touchviewFile.getPath();
        final TouchViewGQLAccessSpecifierUpdater updater = new TouchViewGQLAccessSpecifierUpdater(touchviewPath);
        try {
            List<TouchViewGQLExpression> expressionList = updater.readGQLExpressions();
            List<String> accessStrings = new ArrayList<>(expressionList.size());
            // The access specifiers are filled in before they are read back, so the returned
            // strings come in the same order as the expressions in the file.
            convertExpressions(device, expressionList);
            for (TouchViewGQLExpression expression : expressionList) {
                accessStrings.add(expression.getAccessSpecifier());
            }
            return accessStrings;
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it; otherwise a missing file would be reported as a bad one.
            throw new CJException("Missing screen file '" + touchviewFile.getName() + "'", e);
        } catch (IOException e) {
            throw new CJException("Bad screen file '" + touchviewFile.getName() + "'", e);
        }
    }

    public static void convert(CoreHWDevice device, File touchviewFile) throws CJException {
        final String touchviewPath = touchviewFile.getPath();
        final TouchViewGQLAccessSpecifierUpdater updater = new TouchViewGQLAccessSpecifierUpdater(touchviewPath);
        try {
            List<TouchViewGQLExpression> expressionList = updater.readGQLExpressions();
            convertExpressions(device, expressionList);
            // Writing happens only after every expression has been converted, so a read failure
            // leaves the file untouched.
            updater.writeGQLAccessSpecifiers(expressionList);
        } catch (IOException e) {
            throw new CJException("Bad screen file " + touchviewFile.getName(), e);
        }
    }

    /**
     * Returns the same list it was given, now mutated, so callers can chain on it.
     */
    public static List<TouchViewGQLExpression> convertExpressions(CoreHWDevice device, List<TouchViewGQLExpression> expressionList) {
        for (TouchViewGQLExpression expression : expressionList) {
            String accessString = createAccessStringFor(expression, device);
            expression.setAccessSpecifier(accessString);
            if (trace.general) {
                trace.info("Converted expression " + expression.getPath() + " to access string " + accessString);
            }
        }
        return expressionList;
    }

    private static String createAccessStringFor(TouchViewGQLExpression expression, CoreHWDevice device) {
        CoreNode node;

        try {
            node = getNodeForGqlPath(expression, device);
        } catch (CJException e) {
            // Any lookup failure, including a malformed path, is turned into the zero string
            // instead of being propagated, so one bad expression never stops the conversion of the
            // rest.
            return ZERO_ACCESS_STRING;
        }

        if (node != null && node.hasAttribute(CoreNode.ACCESS)) {

            final AccessSpecifier accessSpec = node.getAccess();

            // CoreAccess.ACCESS_METHOD_GEN5
            if (accessSpec.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_GEN5) {
                return createGen5AccessString(node, accessSpec);
            }

            // CoreAccess.ACCESS_METHOD_SUB
            else if (accessSpec.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_SUB) {
                return createFileAccessString(node, accessSpec);
            }
        }

        return ZERO_ACCESS_STRING;
    }

    @NotNull
    private static String createFileAccessString(CoreNode node, AccessSpecifier accessSpec) {
        // Units is -1 when the node has no sibling "units" node, or when that node is neither
        // enumerated nor integer.
        int units = getUnits(node);
        String file = accessSpec.getObject();
        int offset = accessSpec.getOffset();
        int size = accessSpec.getSize();
        short coreDataType = node.getBaseDataType();
        int bacnetDataType = getBACnetDatatype(node, coreDataType);
        Encoding encoding = ((AccessSpecifierImpl) accessSpec).getEncodingAsEnum();
        // Produces file,offset,size,datatype,units,encoding; for example, file "5", offset 12,
        // size 4, datatype 4, no units and encoding X give "5,12,4,4,-1,X".
        return file + "," + offset + "," + size + "," + bacnetDataType + "," + units + "," + encoding;
    }

    @NotNull
    private static String createGen5AccessString(CoreNode node, AccessSpecifier accessSpec) {
        int units = getUnits(node);
        int cpNum = accessSpec.getObjectAsInt();
        // The numeric path elements are joined with slashes, so [1, 4] becomes "1/4".
        String propertyPath = accessSpec.getPropertyGroupPath(Gen5Type.Binary).getNumericPath().stream().map(Object::toString).collect(Collectors.joining("/"));
        int propertyId = accessSpec.getGen5PropertyId(Gen5Type.Binary).getNumericId();
        short coreDataType = node.getBaseDataType();
        int bacnetDataType = getBACnetDatatype(node, coreDataType);
        if (AccessSpecifier.isGen5List(node.getAccessString()) && node.getReferenceName().equals("state_text")) {
            List<CoreNode> definitionChildren = node.getChildren();
            if (definitionChildren.size() > 0) {
                CoreNode memberDefinition = definitionChildren.get(0);
                AccessSpecifier memberDefinitionAccessSpec = memberDefinition.getAccess();
                propertyId = memberDefinitionAccessSpec.getGen5PropertyId(Gen5Type.Binary).getNumericId();
                bacnetDataType = getBACnetDatatype(memberDefinition, memberDefinition.getBaseDataType());
                propertyPath = propertyPath + "/*";
            }
        }
        // For example, cpNum 3, path "1/4", id 7, datatype 4 and units -1 give
        // "G5PROP:3,1/4,7,4,-1".
        String address = "G5PROP:" + cpNum + "," + propertyPath + "," + propertyId + "," + bacnetDataType + "," + units;
        return address;
    }

    private static int getBACnetDatatype(CoreNode node, short coreDataType) {
        // A base type of 0 has no entry in the map, so it is handled here: node type 502 gets 13
        // and everything else gets -1.
        if (coreDataType == 0) {
            if (node.getNodeType() == 502) {
                return 13;
            }
            return -1;
        }
        return BacnetAndCoreDataTypesMap.getBacnetDataType(coreDataType);
    }

    private static int getUnits(CoreNode node) {
        int units = -1;
        try {
            CoreNode unitsNode = getUnitsNode(node);
            if (unitsNode instanceof CoreEnumeratedNode) {
                units = ((CoreEnumeratedNode) unitsNode).getValue();
            } else if (unitsNode instanceof IntegerData) {
                units = unitsNode.asInteger().getValue();
            }
        } catch (CJException e) {
            units = -1;
        }
        return units;
    }

    public static CoreNode getNodeForGqlPath(TouchViewGQLExpression expression, CoreHWDevice device) throws CoreExpressionException, CoreNotFoundException {
        String path = expression.getPath();

        int firstSlashIndex = path.indexOf("/");

        //e.g. CP99/Building2.OutdoorAirTemp has a first slash index of 4
        if (firstSlashIndex == -1) {
            throw new CoreExpressionException("Invalid GQL Path: " + path);
        }

        // The number is read by dropping the first two characters of the segment before the slash,
        // so "CP99/..." yields 99.
        int cpNumber = getControlProgramNumber(path, firstSlashIndex);

        // The rest of the path, such as "Building2.OutdoorAirTemp", is evaluated relative to the
        // chosen program's node.
        String mbPath = path.substring(firstSlashIndex + 1);

        CoreNode equipment = getControlProgram(device, cpNumber);

        return equipment.evalToNode(mbPath);

    }

    private static CoreNode getUnitsNode(CoreNode gqlPathNode) throws CoreNotFoundException {
        // The units are looked up as a sibling of the addressed node, not as its child.
        return gqlPathNode.getParent().getChild("units");
    }

    private static int getControlProgramNumber(String path, int firstSlashIndex) throws CoreExpressionException {
        //The control program path starts with "CP" and then is an integer that is the index of the control program
        String controlProgram = path.substring(0, firstSlashIndex);

        String cpNumber = controlProgram.substring(2);

        //if the number is 0 that means the expression is looking in the driver and not the control program
        int cpNum;

        try {
            cpNum = Integer.valueOf(cpNumber);
        } catch (NumberFormatException e) {
            // The parse failure is rethrown as a CoreExpressionException, which
            // createAccessStringFor catches and turns into the zero string.
            throw new CoreExpressionException("Couldn't determine control program number from the expression " + path);
        }

        return cpNum;
    }

    private static CoreNode getControlProgram(CoreHWDevice device, int programNumber) throws CoreNotFoundException {
        if (programNumber == 0) {
            return device.getDriver();
        } else {
            return device.getEquipmentByProgramNumber(programNumber);
        }
    }
}
