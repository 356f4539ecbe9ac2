/*
 * Thin wrapper over modal JOptionPane dialogs, showing errors over the parent component given at
 * construction.
 */
package com.callazo.green.builder.userinterface.utility;

import com.callazo.green.builder.userinterface.graphical.tools.layers.SelectLayerDialogPanel;

import java.awt.Component;

import javax.swing.JOptionPane;

public class OptionDialog {
    private Component parent;

    public OptionDialog(Component parent) {
        this.parent = parent;
    }

    public void showErrorMessage(String message, String title){
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Uses the parent argument, not the stored field; returns JOptionPane.OK_OPTION, CANCEL_OPTION
     * or CLOSED_OPTION.
     */
    public int showOkCancelDialog(Component parent, SelectLayerDialogPanel layerPanel, String title){
        return JOptionPane.showConfirmDialog(parent, layerPanel, title, JOptionPane.OK_CANCEL_OPTION);
    }
}
