/*
 * Site-level variant of the download option interaction: errors are shown in a long-message dialog
 * over the given window, and there is no scope prompt because the answer is fixed.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.core.utility.DownloadOptionHelper;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * User interaction object for changing the download option at site level; always applies to this device only.
 */
public class SwingSetSiteDownloadOptionInteraction implements DownloadOptionsField.SetDownloadOptionInteraction {
    private LanguageInfo languageInfo;
    private Window window;

    public SwingSetSiteDownloadOptionInteraction(LanguageInfo languageInfo, Window window) {
        this.languageInfo = languageInfo;
        this.window = window;
    }

    public void displayError(String message) {
        ConfigUtility.showLongMessageDialog(window, message, "Error Setting Download Option on Device", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * No dialog is shown, and the scope is This whatever definition, model or option is passed, so
     * the caller never gets a broader scope or Cancel from here.
     */
    public DownloadOptionHelper.OptionScope promptForDownloadOptionChangeOptions(String definition, String model, String option) {
        return DownloadOptionHelper.OptionScope.This;
    }
}
