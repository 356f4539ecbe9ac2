/*
 * Swing front end that asks how far a device's download option change should reach. It shows a
 * scope dialog for a definition, model and option and maps the numeric answer onto an OptionScope,
 * while errors go to a long-message dialog.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.core.utility.DownloadOptionHelper;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * User interaction object for changing the download option of a device.
 */
public class SwingSetDownloadOptionInteraction implements DownloadOptionsField.SetDownloadOptionInteraction {
    /**
     * Parent window for every dialog this object opens.
     */
    private Window window;

    public SwingSetDownloadOptionInteraction(Window window) {
        this.window = window;
    }

    public void displayError(String message) {
        ConfigUtility.showLongMessageDialog(window, message, "Error Setting Download Option on Device", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Opens a fresh dialog on each call and maps the code returned by its show().
     */
    public DownloadOptionHelper.OptionScope promptForDownloadOptionChangeOptions(String definition, String model, String option) {
        final ConfigChangeDownloadOptionDialog dialog = new ConfigChangeDownloadOptionDialog(window, definition, model, option);
        final int result = dialog.show();
        // map the dialog's result code to the scope of the change
        switch (result) {
            case 1:
                return DownloadOptionHelper.OptionScope.This;
            case 2:
                return DownloadOptionHelper.OptionScope.AllDrivers;
            case 5:
                return DownloadOptionHelper.OptionScope.AllDriversOnThisNetwork;
            case 6:
                return DownloadOptionHelper.OptionScope.AllModels;
            case 7:
                return DownloadOptionHelper.OptionScope.AllModelsOnThisNetwork;
            // Codes 3 and 4 are not mapped, so they fall through to Cancel along with any other
            // unlisted code.
            default:
                return DownloadOptionHelper.OptionScope.Cancel;
        }
    }
}
