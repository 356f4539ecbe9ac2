/*
 * Builds a modal form of four labelled text fields and fills them from the controller once, at
 * construction. On OK it checks the fields in order and then writes them back in one call. Cancel
 * only hides the dialog, while OK hides it only after the write succeeds and then sets a flag.
 * Because the dialog is application-modal, setVisible(true) blocks until the dialog is hidden, so
 * a caller reads isSaved() right after that call returns.
 */
package com.callazo.green.apploader.ipconfig;

import com.callazo.green.comm.bacnet.IpConfig;
import com.callazo.green.common.CJException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog showing the IP configuration of the connected controller (IP address, gateway,
 * subnet mask, BACnet port) as read through the given {@link IpConfig}, and writing the values
 * back when the user confirms. Invalid values are pointed out with a {@link ValidationPopup} and
 * nothing is written.
 */
@SuppressWarnings("serial")
public class IPConfigDialog extends JDialog {
    public static final String IPConfigTitle = "IP Configuration";

    private final IpConfig ipConfig;

    private final JTextField ipAddressField = new JTextField(15);
    private final JTextField gatewayField = new JTextField(15);
    private final JTextField subnetMaskField = new JTextField(15);
    private final JTextField bacnetPortField = new JTextField(6);

    /**
     * Set only after setIpConfiguration returns without an exception; it stays false after Cancel,
     * after closing the window and after a failed write.
     */
    private boolean saved = false;

    public IPConfigDialog(IpConfig ipConfig, Window parentWindow) {
        super(parentWindow, IPConfigTitle, Dialog.ModalityType.APPLICATION_MODAL);
        this.ipConfig = ipConfig;
        // init must run first so the fields exist before loadValues sets their text; a failed read
        // leaves the fields empty but still builds the dialog.
        init();
        loadValues();
    }

    private void init() {
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addRow(fields, 0, "IP Address:", ipAddressField);
        addRow(fields, 1, "Default Gateway:", gatewayField);
        addRow(fields, 2, "Subnet Mask:", subnetMaskField);
        addRow(fields, 3, "BACnet Port:", bacnetPortField);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> save());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in any field runs save, the same as pressing OK.
        getRootPane().setDefaultButton(okButton);
    }

    private static void addRow(JPanel panel, int row, String label, JComponent field) {
        // One constraints object serves both cells because GridBagLayout copies the constraints
        // when a component is added.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }

    /**
     * Reads the current configuration from the controller into the fields.
     */
    private void loadValues() {
        try {
            // Expects at least four entries in the order IP address, gateway, subnet mask, port,
            // matching the fields below.
            String[] values = ipConfig.getIpConfiguration();
            ipAddressField.setText(values[0]);
            gatewayField.setText(values[1]);
            subnetMaskField.setText(values[2]);
            bacnetPortField.setText(values[3]);
        } catch (CJException e) {
            JOptionPane.showMessageDialog(getParent(), "Could not read the IP configuration: " + e.getMessage(),
                    IPConfigTitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks the fields and writes them to the controller; the dialog closes on success.
     */
    private void save() {
        ValidationPopup.hideValidationTip();
        // The || stops at the first bad address, so at most one tip is shown and the later fields
        // are not checked.
        if (!isIpAddress(ipAddressField) || !isIpAddress(gatewayField) || !isIpAddress(subnetMaskField))
            return;
        int port;
        try {
            port = Integer.parseInt(bacnetPortField.getText().trim());
            // A value that parses but is out of range, such as 70000, is thrown as a
            // NumberFormatException so it gets the same tip as text like "abc".
            if (port < 1 || port > 65535)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            ValidationPopup.popupValidationTip(bacnetPortField, "Enter a port number from 1 to 65535");
            return;
        }
        try {
            ipConfig.setIpConfiguration(ipAddressField.getText().trim(), gatewayField.getText().trim(),
                    subnetMaskField.getText().trim(), port);
            saved = true;
            // On CJException this line is skipped, so the dialog stays open with the user's
            // entries for another try.
            setVisible(false);
        } catch (CJException e) {
            JOptionPane.showMessageDialog(this, "Could not set the IP configuration: " + e.getMessage(),
                    IPConfigTitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns true if the field holds a dotted IPv4 address; otherwise shows a validation tip.
     */
    private static boolean isIpAddress(JTextField field) {
        String text = field.getText().trim();
        // The -1 limit keeps empty parts: "10.0.0." splits into four parts whose last one is empty
        // and then fails parseInt, and "10..0.5" fails on its empty second part.
        String[] parts = text.split("\\.", -1);
        boolean valid = parts.length == 4;
        for (int i = 0; valid && i < 4; i++) {
            try {
                int octet = Integer.parseInt(parts[i]);
                valid = octet >= 0 && octet <= 255;
            } catch (NumberFormatException e) {
                valid = false;
            }
        }
        if (!valid)
            ValidationPopup.popupValidationTip(field, "Enter an address of four numbers from 0 to 255, e.g. 10.0.0.5");
        return valid;
    }

    /**
     * Returns true if the user confirmed and the configuration was written.
     */
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The dialog is resized and centred on its parent each time it is shown; hiding goes
            // straight to the superclass.
            pack();
            setLocationRelativeTo(getParent());
        }
        super.setVisible(visible);
    }
}
