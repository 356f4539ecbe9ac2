/*
 * Collects a keystore password and certificate subject fields in a document-modal dialog, then
 * asks CJKeyTool.createKey to write a key under a configured alias into CJKeyTool.KEY_FILE. The
 * constructor builds and shows the form through setupUI. The panel builders that setupUI calls
 * also assign the text fields that the Apply handler later reads. Apply checks the password
 * length, rejects subject fields that end in a backslash, and quotes and escapes fields that hold
 * special characters before calling createKey. Only a zero status disposes the dialog; every
 * failure path returns early and leaves it open for correction.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJKeyTool;
import com.callazo.green.common.Feature;
import com.callazo.green.config.ui.utility.ComponentUtility;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Get certificate info for server from user and place the certificate in
 * the keystore file.
 *
 */
public class MakeCertificateDialog extends JDialog
{
    /**
     * Read once when the class loads. The same file is passed to createKey, and its absolute path
     * appears in the success message.
     */
    private static final File keyFile = CJKeyTool.KEY_FILE;
    private static final String keyPath = keyFile.getAbsolutePath();

    // Constants

    private static final String IDS_DIALOG_TITLE = "Make Certificate";

    /**
     * Labels for the seven input rows, passed to ComponentUtility.getEditBoxPanel in the same
     * order that setupUI stacks the rows.
     */
    private static final String IDS_LABEL_KEYSTOREPASSWD = "Keystore password: ";
    private static final String IDS_LABEL_FULLNAME = "DNS name of your server (example: www.somename.com): ";
    private static final String IDS_LABEL_ORGUNIT = "Department: ";
    private static final String IDS_LABEL_ORG = "Organization: ";
    private static final String IDS_LABEL_CITY = "City or locality: ";
    private static final String IDS_LABEL_STATE = "State or province: ";
    private static final String IDS_LABEL_COUNTRY = "Two-letter country code for this unit: ";

    private static final String IDS_BLANK_TEXT = "";

    // Private variables

    private JPasswordField  keyStorePasswdJTextField;
    /**
     * These fields stay null until setupUI runs the matching panel builder, which creates and
     * assigns each one.
     */
    private JTextField      fullNameJTextField;
    private JTextField      orgUnitJTextField;
    private JTextField      orgJTextField;
    private JTextField      cityJTextField;
    private JTextField      stateJTextField;
    private JTextField      countryJTextField;

    private JButton         applyJButton;
    private JButton         cancelJButton;

    /**
     * Constructor. Builds and shows the dialog over the given owner window.
     */
    public MakeCertificateDialog(Window owner)
    {
        // Document modality blocks input to the owner's window tree while the dialog is open, but
        // not to other top-level documents.
        super(owner, IDS_DIALOG_TITLE, Dialog.ModalityType.DOCUMENT_MODAL);

        setResizable(false);
        setupUI();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        pack();
    }

    public void setupUI()
    {
        JPanel      contentPane;
        JPanel      keyStorePasswdJPanel;
        JPanel      fullNameJPanel;
        JPanel      orgUnitJPanel;
        JPanel      orgJPanel;
        JPanel      cityJPanel;
        JPanel      stateJPanel;
        JPanel      countryJPanel;
        JPanel      buttonJPanel;

        // The cast relies on JDialog's default content pane being a JPanel.
        contentPane = (JPanel)getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBorder(ComponentUtility.createStandardEmptyBorder(true, true,
                        true, true));
        contentPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        keyStorePasswdJPanel = getKeyStorePasswdJPanel();
        fullNameJPanel = getFullNameJPanel();
        orgUnitJPanel = getOrgUnitJPanel();
        orgJPanel = getOrgJPanel();
        cityJPanel = getCityJPanel();
        stateJPanel = getStateJPanel();
        countryJPanel = getCountryJPanel();

        buttonJPanel = new JPanel();
        buttonJPanel.setLayout(new BoxLayout(buttonJPanel, BoxLayout.X_AXIS));
        buttonJPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        applyJButton = new JButton("Apply");
        applyJButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                makeCertificateJButtonActionPerformed(event);
            }
        });

        cancelJButton = new JButton("Cancel");
        cancelJButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent action_event)
            {
                dispose();
            }
        });

        // Glue on both sides centres the Apply and Cancel pair, with a fixed 10-pixel gap between
        // them.
        buttonJPanel.add(Box.createHorizontalGlue());
        buttonJPanel.add(applyJButton);
        buttonJPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonJPanel.add(cancelJButton);
        buttonJPanel.add(Box.createHorizontalGlue());

        // Rows are stacked top to bottom with an etched separator after each one, and the button
        // row comes last.
        contentPane.add(keyStorePasswdJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(fullNameJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(orgUnitJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(orgJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(cityJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(stateJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(countryJPanel);
        contentPane.add(ComponentUtility.getEtchedLine());
        contentPane.add(buttonJPanel);

        setSize(400, 425);
        setLocationRelativeTo(getParent());
        // Showing comes after every component is added. Because the dialog is modal, this call
        // does not return until the dialog is hidden or disposed.
        setVisible(true);
    }


    /**
     * Runs when Apply is pressed. Each check that fails shows an error and returns without
     * disposing, so the user can edit and retry. The checks run in field order, so only the first
     * bad field is reported.
     */
    private void makeCertificateJButtonActionPerformed(ActionEvent event)
    {
        String fullName, orgUnit, org, country, alias;
        String city, state;

        // The password is checked before any other field, so a 5-character password stops here
        // even if other fields are also invalid.
        char[] keyStorePasswd = keyStorePasswdJTextField.getPassword();
        if (keyStorePasswd.length < 6)
        {
            JOptionPane.showMessageDialog(this,
                    "Note: Keystore password must be at least 6 characters",
                    "Keystore Password",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        fullName = fullNameJTextField.getText();
        String[] fullNames = fullName.split(",");

        orgUnit = orgUnitJTextField.getText();
        // only a trailing backslash is rejected
        if(orgUnit.endsWith("\\")){
            showInvalidCharMessage("Department");
            return;
        }
        // Sanitizing happens only after the backslash check, so the check sees the user's raw text
        // rather than the quoted form.
        orgUnit = sanitizeForKeyTool(orgUnit);

        org = orgJTextField.getText();
        if(org.endsWith("\\")){
            showInvalidCharMessage("Organization");
            return;
        }
        org = sanitizeForKeyTool(org);

        city = cityJTextField.getText();
        if(city.endsWith("\\")){
            showInvalidCharMessage("City or locality");
            return;
        }
        city = sanitizeForKeyTool(city);

        state = stateJTextField.getText();
        if(state.endsWith("\\")){
            showInvalidCharMessage("State or province");
            return;
        }
        state = sanitizeForKeyTool(state);

        country = countryJTextField.getText();
        if(country.endsWith("\\")){
            showInvalidCharMessage("Country Code");
            return;
        }
        country = sanitizeForKeyTool(country);

        // The alias comes from the Feature setting rather than from the form, so the user never
        // chooses it.
        alias = Feature.KeytoolAlias.strValue();

        // The char array is turned into a String for createKey. Any non-zero status counts as
        // failure.
        int status = CJKeyTool.createKey(String.valueOf(keyStorePasswd),
                                         alias,
                                         keyFile,
                                         fullNames,
                                         orgUnit,
                                         org,
                                         city,
                                         state,
                                         country);
        if (status != 0)
        {
            JOptionPane.showMessageDialog(this,
                    "Error while creating certificate, verify fields and try again",
                    "Certificate Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The message embeds the absolute keystore path computed when the class loaded.
        JOptionPane.showMessageDialog(this,
                "Key has been created in file <" + keyPath +
                ">\n\nIMPORTANT: The keystore password will be required when setting up\n" +
                "the server to use TLS/SSL. Please retain the keystore password in a safe\n" +
                "place for future reference.",
                "Keystore Password Created",
                JOptionPane.INFORMATION_MESSAGE);
        // Disposing happens only on success. Every error path above returns with the dialog still
        // open.
        dispose();
    }

    /**
     * Each panel builder creates its field, stores it in the instance field and wraps it with a
     * label through ComponentUtility. The Apply handler reads the stored fields, so these builders
     * must run first.
     */
    private JPanel getKeyStorePasswdJPanel()
    {
        keyStorePasswdJTextField = new JPasswordField();
        JPanel panel = ComponentUtility.getEditBoxPanel(keyStorePasswdJTextField,
                                                 IDS_LABEL_KEYSTOREPASSWD,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }


    private JPanel getFullNameJPanel()
    {
        fullNameJTextField = new JTextField();
        JPanel panel = ComponentUtility.getEditBoxPanel(fullNameJTextField,
                                                 IDS_LABEL_FULLNAME,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }


    private JPanel getOrgUnitJPanel()
    {
        orgUnitJTextField = new JTextField();
        JPanel panel = ComponentUtility.getEditBoxPanel(orgUnitJTextField,
                                                 IDS_LABEL_ORGUNIT,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }


    private JPanel getOrgJPanel()
    {
        orgJTextField = new JTextField();
        JPanel panel = ComponentUtility.getEditBoxPanel(orgJTextField,
                                                 IDS_LABEL_ORG,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }

    private JPanel getCityJPanel()
    {
        cityJTextField = new JTextField();
        JPanel panel = ComponentUtility.getEditBoxPanel(cityJTextField,
                                                 IDS_LABEL_CITY,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }

    private JPanel getStateJPanel()
    {
        stateJTextField = new JTextField();
        JPanel panel = ComponentUtility.getEditBoxPanel(stateJTextField,
                                                 IDS_LABEL_STATE,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }

    private JPanel getCountryJPanel()
    {
        countryJTextField = new JTextField();
        JPanel panel = ComponentUtility.getEditBoxPanel(countryJTextField,
                                                 IDS_LABEL_COUNTRY,
                                                 IDS_BLANK_TEXT);
        return (panel);
    }

    private String sanitizeForKeyTool(String arg) {
        final String[] escapeChars = new String[] {",", "+", "<", ">", ";", "\\", "\""};
        if(arg != null && !arg.equals("")) {
            // if the string contains any special chars, then
            // it is delimited with double-quotes
            // and its content is escaped using java escaping
            if(Arrays.stream(escapeChars).anyMatch(arg::contains)) {
                arg = "\"" + StringEscapeUtils.escapeJava(arg) + "\"";
            }
        }
        return arg;
    }

    /**
     * Shared error for the trailing-backslash checks. The field name goes into the title so the
     * user knows which row to edit.
     */
    private void showInvalidCharMessage(String inputFieldName){
        JOptionPane.showMessageDialog(this,
                "Certificate input cannot end with a backslash character '\\'. Please remove invalid characters before creating certificate",
                inputFieldName +" Contains Invalid Certificate Input",
                JOptionPane.ERROR_MESSAGE);
    }

}
