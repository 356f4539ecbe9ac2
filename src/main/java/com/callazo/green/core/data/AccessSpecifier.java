/*
 * Picks the part of a device access string that applies to a node's device, and declares the
 * accessors that an access specifier implementation provides. A string may hold two specifiers
 * joined by "|": the first is used for devices that take exec-B access, and the second for Gen5
 * devices. determineGen5DeviceModelNameValue resolves a node's model name as null, "Non-Gen5" or
 * the device's model. Those are the values that getAccessString and isSubAccess test, together
 * with the node type, to choose a segment.
 */
package com.callazo.green.core.data;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.AccessTypeSpecifier;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;

import java.util.Optional;

/**
 * The `AccessSpecifier` interface declares methods for the specifier in an access string.
 */
public interface AccessSpecifier {
    /**
     * Separates the exec-B specifier, which comes first, from the Gen5 specifier, which comes
     * second.
     */
    public static final String ACCESS_SPECIFIER_DELIMITER = "|";

    static boolean isSubAccess(String accessStringAttribute, String gen5ModelName, short nodeType) {
        final String GEN5_SUB_ACCESS = "gen5;sub";
        // Exec-B and OFVI devices count as sub access only when the string is not a lone Gen5
        // specifier and its exec-B part ends in ";sub". That part is the text before the first
        // "|", or the whole string. For example, "par,a;sub|gen5" with a null model name gives
        // true.
        if (doesDeviceModelUseExecBAccess(gen5ModelName, nodeType) || isOFVIModel(gen5ModelName)) {
            return !isSingleGen5AccessSpecifier(accessStringAttribute)
                    && getExecBAccessSpecifier(accessStringAttribute).endsWith(";sub");
        }
        // Other devices look only at the Gen5 part for the "gen5;sub" ending: the second segment
        // when "|" is present, otherwise the whole string.
        return hasMultipleAccessSpecifiers(accessStringAttribute)
                ? getGen5AccessSpecifier(accessStringAttribute).endsWith(GEN5_SUB_ACCESS)
                : accessStringAttribute.endsWith(GEN5_SUB_ACCESS);
    }

    static Optional<String> getAccessString(String accessStringAttribute, String gen5ModelName, short nodeType) {
        boolean deviceUsesExecBAccess = doesDeviceModelUseExecBAccess(gen5ModelName, nodeType);
        if (hasMultipleAccessSpecifiers(accessStringAttribute)) {
            if (deviceUsesExecBAccess) {
                return Optional.of(getExecBAccessSpecifier(accessStringAttribute));
            } else {
                return Optional.of(getGen5AccessSpecifier(accessStringAttribute));
            }
        } else {
            // A lone specifier matches when it contains the Gen5 marker and the device is Gen5, or
            // lacks the marker and the device uses exec-B access. A mismatched string yields empty
            // unless the model is OFVI.
            boolean accessStringMatchesDevice = accessStringAttribute.contains(ACCESS_TYPE_GEN5) != deviceUsesExecBAccess;
            if (accessStringMatchesDevice || isOFVIModel(gen5ModelName)) {
                return Optional.of(accessStringAttribute);
            } else {
                return Optional.empty();
            }
        }
    }

    String ACCESS_TYPE_GEN5 = CommUtility.ACCESS_TYPE_GEN5.toString();
    String NON_GEN5_MODEL = "Non-Gen5";

    static boolean hasMultipleAccessSpecifiers(String accessString) {
        return accessString.contains(AccessSpecifier.ACCESS_SPECIFIER_DELIMITER);
    }

    static boolean isGen5List(String accessString) {
        return accessString.startsWith("g5list");
    }

    static boolean isParExecB(String access) {
        return access.startsWith("par,") && access.contains(";bfile");
    }

    static boolean isParGen5(String access) {
        return access.startsWith("g5prop,");
    }

    static String determineGen5DeviceModelNameValue(CoreNode node) {

        // A healthy session can read the device directly; otherwise the node is looked up again in
        // a short-lived session that try-with-resources closes.
        if (node.getSession().isHealthy()) {
            return getGen5DeviceModelName(node, NON_GEN5_MODEL, null).orElse(null);
        }

        try (CoreDataSession tempSession = CoreDataSession.open()) {
            CoreNode tempSessionNode = tempSession.getCorrespondingCoreNode(node);
            return getGen5DeviceModelName(tempSessionNode, NON_GEN5_MODEL, null).orElse(null);
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Cannot get this node in a temporary session, returning a gen5 device model name of \"\"", e);
            return null;
        }

    }

    /**
     * Returns the device's MODEL_NAME, or "" if unset, when the node's device is Gen5. It returns
     * nonGen5 for a null node or a non-Gen5 device, and couldNotDetermine when no device is found.
     * A null fallback gives an empty Optional.
     */
    static Optional<String> getGen5DeviceModelName(CoreNode node, String nonGen5, String couldNotDetermine) {
        try {
            if (node != null) {

                CoreHWDevice myDevice = (CoreHWDevice) node.findMyDevice();
                if (myDevice.isAccessTypeGen5()) {
                    return Optional.of(myDevice.getAttribute(CoreNode.MODEL_NAME, ""));
                }

            }
        } catch (CoreNotFoundException ignored) {
            return Optional.ofNullable(couldNotDetermine);
        }
        return Optional.ofNullable(nonGen5);
    }
    String COULD_NOT_DETERMINE = "Could Not Determine";

    /**
     * Null, "Non-Gen5" and "Could Not Determine" names all select exec-B access, as do node types
     * 230 and 252 whatever the model.
     */
    private static boolean doesDeviceModelUseExecBAccess(String gen5DeviceModelName, short nodeType) {
        return (gen5DeviceModelName == null)
                || NON_GEN5_MODEL.equals(gen5DeviceModelName)
                || isModelUndetermined(gen5DeviceModelName)
                || (nodeType == 230 || nodeType == 252);
    }

    private static boolean isOFVIModel(String gen5ModelName) {
        return "ofvi".equalsIgnoreCase(gen5ModelName);
    }

    private static boolean isSingleGen5AccessSpecifier(String accessStringAttribute) {
        return !hasMultipleAccessSpecifiers(accessStringAttribute) && accessStringAttribute.contains(CommUtility.ACCESS_TYPE_GEN5.toString());
    }

    private static String getExecBAccessSpecifier(String accessStringAttribute) {
        // split takes a regular expression, so the "|" delimiter is escaped; with no "|" present,
        // index 0 is the whole string.
        return accessStringAttribute.split("\\" + ACCESS_SPECIFIER_DELIMITER)[0];
    }

    private static String getGen5AccessSpecifier(String accessStringAttribute) {
        // Called only after hasMultipleAccessSpecifiers is true; index 1 is the text after the
        // first delimiter, up to any next one.
        return accessStringAttribute.split("\\" + ACCESS_SPECIFIER_DELIMITER)[1];
    }

    private static boolean isModelUndetermined(String gen5ModelName) {
        return COULD_NOT_DETERMINE.equals(gen5ModelName);
    }

    CoreNode getOwner();

    CoreNode getPropertyGroupOwner();

    String getType();

    AccessType getTypeAsEnum();

    AccessTypeSpecifier getAccessTypeSpec();

    int getSize();

    String getEncoding();

    int getPad();

    int getSkip();

    int getPosition();

    int getProperty();

    int getIndex();

    int getPropSize();

    int getPriority();

    int getContext();

    int getOptional();

    String getMethod();

    AccessMethod getMethodAsEnum();

    AccessMethodSpecifier getAccessMethodSpec();

    int getOffset();

    int getDeviceAsInt();

    int getObjectAsInt();

    String getDevice();

    String getObject();

    int getSite();

    int getGcm();

    int getCm();

    int getFb();

    boolean isExec3();

    boolean getNeedsPreFresh();

    boolean isEmpty();

    boolean isInvalid();

    void setIndex(int index);

    Gen5PropertyId getGen5PropertyId(Gen5Type expectedMember);

    Gen5PropertyGroupPath getPropertyGroupPath(Gen5Type expectedType);

    boolean isGen5AccessType();

}
