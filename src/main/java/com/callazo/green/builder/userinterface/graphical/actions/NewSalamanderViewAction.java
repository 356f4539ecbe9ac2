/*
 * Starts the external equipment builder launcher as a separate operating-system process instead of
 * opening a view inside this application. The launcher file is resolved once at construction and
 * executed on each action. If starting the process throws an IOException, the stack trace is
 * printed and an error dialog is shown over the main frame. The static availability check lets
 * callers decide whether to offer the action at all.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.userinterface.graphical.Application;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class NewSalamanderViewAction extends InternationalizedAbstractAction {
    private Application application;
    private LanguageInfo languageInfo;
    private File equipmentBuilderLauncher;

    protected String viewName;

    public NewSalamanderViewAction(Application application, LanguageInfo languageInfo){
        super(languageInfo, "new-view-equipment-builder", "resources/toolbar/empty.gif", "new-view-equipment-builder-mnemonic", "new-view-equipment-builder-tooltip", null);
        this.application = application;
        this.languageInfo = languageInfo;

        // The launcher is resolved once, so a change to its location after construction is not
        // picked up.
        equipmentBuilderLauncher = SalamanderUtility.getEquipmentBuilderLauncherFile();
    }

    public void actionPerformed(ActionEvent e) {
        launchEquipmentBuilder();
    }

    /**
     * Returns false only when the product is specifically determined to not
     * have equipment builder.
     *
     * @return false for the "carrier" vendor, true otherwise
     */
    public static boolean isEquipmentBuilderAvailable(){
        return !CJProduct.getVendorKey().equals("carrier");
    }

    private void launchEquipmentBuilder(){
        try{
            // exec returns once the process has started; the action neither waits for it nor reads
            // its output.
            Runtime.getRuntime().exec(new String[] { equipmentBuilderLauncher.getPath() });
        } catch (IOException e) {
            e.printStackTrace();
            // The dialog title is empty; only the localized error text identifies the failure.
            JOptionPane.showMessageDialog(application.getMainFrame(), languageInfo.getText("unable-to-launch-equipmentbuilder-error"), "", JOptionPane.ERROR_MESSAGE);
        }
    }
}
