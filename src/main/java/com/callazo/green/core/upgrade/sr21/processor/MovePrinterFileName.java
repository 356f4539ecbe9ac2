/*
 * Moves the printer name from print alarm actions into system.properties. It is called once per
 * alarm action node, and each call shares state with the others through the upgrade context's user
 * data, which is keyed by this class. Actions with auto_formfeed set are skipped. The first
 * remaining action to be processed has its parameters/printer_name written as print.ra.filename,
 * and that name is remembered. Each later action whose name differs from the remembered one only
 * produces a red warning, so the order in which nodes arrive decides which name wins.
 */
package com.callazo.green.core.upgrade.sr21.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * This class will search for a printer name in a printer alarm action.  If it finds a valid one,
 * the name will be placed into the system.property file as per the new mechanism.  The user
 * will be notified by a message.
 */
public class MovePrinterFileName implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        // The context outlives this call, so user data stored in it is seen by every later node in
        // the same upgrade.
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();

        try {
            CoreNode enableNode = node.getExpectedChild("parameters").getExpectedChild("auto_formfeed");
            // An action with auto_formfeed true returns here, so it neither sets the property nor
            // triggers a warning.
            if (enableNode.asBoolean().getValue())
                return;
        } catch (CJDataValueException e) {
            throw new UpgradeFailedException("Database error in MovePrinterFileName", e);
        }

        String printerName = node.getExpectedChild("parameters").getExpectedChild("printer_name").getValueString();
        // Null means no earlier node has finished the write, because the name is stored only after
        // the file update and the report succeed.
        Object firstPrinterName = uCtx.getUserData(MovePrinterFileName.class);
        if (firstPrinterName == null)
        {
            Properties newProperties = new Properties();
            newProperties.setProperty("print.ra.filename", printerName);
            File systemProperties = new File(Core.getSystemDirectory(), "system.properties");
            try {
                PropertyFileUtils.updatePropertyFile(systemProperties, newProperties);
                uCtx.getReporter().reportMessage("Set 'print.ra.filename=" + printerName + "' in system.properties", Color.blue);
                uCtx.putUserData(MovePrinterFileName.class, printerName);
            } catch (IOException e) {
                throw new UpgradeFailedException("Error with 'system.properties' file.", e);
            }
        }
        else
        {
            // The comparison ignores case, so "PrinterA" after "printera" gives no warning.
            if (!printerName.equalsIgnoreCase(firstPrinterName.toString()))
                uCtx.getReporter().reportMessage("WARNING: unexpected printer name '" + printerName + "' in Print alarm action at '" + node.getParent().getParent() + "'", Color.red);
        }
    }
}
