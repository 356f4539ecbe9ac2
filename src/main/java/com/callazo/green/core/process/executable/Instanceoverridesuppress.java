/*
 * Turns suppression of instance overrides on or off by editing the system.properties file in the
 * system directory and mirroring the change into the running product's properties. builtinMain
 * reads one option (enable, disable, status or none) and sends it to a helper. Every helper reads
 * or writes the SYSTEM_PROPERTIES file, which builtinMain sets before any helper runs. Enabling
 * and disabling also write an audit log entry for the current operator. An IOException from any
 * file step is reported and turns into exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The class <code>Instanceoverridesuppress</code> implements the instanceoverridesuppress
 * command in the Green shell.
 */
@SuppressWarnings("unused")
public class Instanceoverridesuppress extends CoreBuiltinBase{
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 105;
        info.description = "Allows user to suppress instance overrides ";
        // The usage text comes from getHelp, so the help system and the no-argument call print the
        // same text.
        info.usage = getHelp();
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static String getHelp() {
        StringBuffer buf = new StringBuffer();
        buf.append("instanceoverridesuppress ....................... Shows this help\r\ninstanceoverridesuppress enable  ............... Suppresses instance overrides\r\ninstanceoverridesuppress disable ............... Allows instance overrides\r\ninstanceoverridesuppress status  ............... Shows the status of instance overrides\r\n");
        return buf.toString();
    }

    /**
     * This key is used both as the entry in system.properties and as the live CJProduct property,
     * so the file and the running product stay under one name.
     */
    private final String PROPERTY = "instanceoverride.suppress.enable";
    /**
     * Rebuilt on every builtinMain call from Core.getSystemDirectory(); the helpers read it and
     * must not run before it is set.
     */
    private File SYSTEM_PROPERTIES;

    public int builtinMain() {
        try {
            // With no argument the option is the empty string, which selects the help branch
            // below.
            String option = nextStringArg("");
            SYSTEM_PROPERTIES = new File(Core.getSystemDirectory(), "system.properties");
            boolean enabling = "ENABLE".equalsIgnoreCase(option);
            boolean disabling = "DISABLE".equalsIgnoreCase(option);
            boolean checkingStatus = "STATUS".equalsIgnoreCase(option);
            boolean noOption = "".equals(option);
            // Enabling writes the property only when propertyNotSet returns true; when suppression
            // is already on, that method has printed a message and nothing is written.
            if (enabling && propertyNotSet()) {
                addInstanceOverrideProperty();
            } else if (disabling) {
                allowInstanceOverrides();
            } else if (checkingStatus) {
                checkInstanceOverrideStatus();
            } else if(noOption){
                stdout.println(getHelp());
            }
        } catch (IOException e) {
            // Reached when loading or updating system.properties fails in any helper; the command
            // then exits with 2.
            stderr.println("Could not update system.properties file. " + e);
            return 2;
        }
        return 0;
    }

    private void checkInstanceOverrideStatus() throws IOException {
        // Reads the live product property, not the file, so it shows changes made by this
        // command's CJProduct.setProperty calls; if the property is unset it reports "not
        // suppressed".
        boolean instanceOverrideSuppress = CJProduct.getBooleanProperty(PROPERTY, false);
        if(instanceOverrideSuppress) {
            stdout.println("Instance overrides are suppressed");
        } else {
            stdout.println("Instance overrides are not suppressed");
        }
    }

    private boolean propertyNotSet() throws IOException {
        Properties oldProperties = PropertyFileUtils.loadPropertyFile(SYSTEM_PROPERTIES);

        boolean containsProperty = oldProperties.containsKey(PROPERTY);
        // getProperty gives null for a missing key, and equalsIgnoreCase(null) is false, so a
        // missing key counts as not enabled; "True" or "TRUE" in the file counts as enabled.
        boolean propertyEnabled = "TRUE".equalsIgnoreCase(oldProperties.getProperty(PROPERTY));

        // Example: a file holding the key with value "false" gives containsProperty true and
        // propertyEnabled false, so this test fails, the next branch prints "Suppressing", and the
        // method returns true.
        if(containsProperty && propertyEnabled){
            stdout.println("Instance Overrides are already suppressed");
            return false;
        } else if(!propertyEnabled){
            stdout.println("Suppressing instance overrides.");
        }
        return true;
    }

    private void allowInstanceOverrides() throws IOException {
        Properties oldProperties = PropertyFileUtils.loadPropertyFile(SYSTEM_PROPERTIES);

        boolean containsProperty = oldProperties.containsKey(PROPERTY);
        // Any value counts here, even "false"; only a file with no entry for the key is reported
        // as already disabled.
        if(containsProperty){
            Properties newProperties = new Properties();
            // The file entry is written with the marker value "java.null" through
            // updatePropertyFile, while the live property on the next line is set to "false".
            newProperties.put(PROPERTY, "java.null");
            PropertyFileUtils.updatePropertyFile(SYSTEM_PROPERTIES, newProperties);
            CJProduct.setProperty(PROPERTY, "false");
            stdout.println("Instance override suppression disabled.");
            AuditLog.logComment(getUser().getOperator(), null, "Property " + PROPERTY + " with value of 'false' was removed from system.properties");
        } else{
            stdout.println("Instance overrides suppression is already disabled");
        }
    }

    private void addInstanceOverrideProperty() throws IOException {
        // Only this one key is passed, so updatePropertyFile gets a single entry to add or
        // replace.
        CJProperties newProperties = new CJProperties();
        newProperties.put(PROPERTY, "true");
        PropertyFileUtils.updatePropertyFile(SYSTEM_PROPERTIES, newProperties);
        // Updates the live property as well so that the status option reports the change without a
        // restart.
        CJProduct.setProperty(PROPERTY, "true");
        AuditLog.logComment(getUser().getOperator(), null, "Property " + PROPERTY + " with value of 'true' was added to system.properties");
    }
}
