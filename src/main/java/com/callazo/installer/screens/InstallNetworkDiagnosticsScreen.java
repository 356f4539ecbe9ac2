/*
 * Asks the user whether to install the network diagnostics tools and records the answer on
 * InstallNetworkDiagnosticsAction. isHidden asks the action whether the question applies; when it
 * does, it first stores false, and next() then overwrites that with the state of the Yes button.
 * The UI is a banner image beside a text description and a Yes/No radio pair, with Yes selected by
 * default.
 */
package com.callazo.installer.screens;

import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.callazo.installer.actions.InstallNetworkDiagnosticsAction;
import com.install4j.api.screens.AbstractInstallerOrUninstallerScreen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class InstallNetworkDiagnosticsScreen extends AbstractInstallerOrUninstallerScreen
{
    /**
     * Outer panel. createDescriptionPanel copies its font and background, so it must exist before
     * the selection panel is built.
     */
    private JPanel winPCapPanel;
    private String productName;
    private JRadioButton yesRadioButton;
    private JRadioButton noRadioButton;


    public JComponent createComponent()
    {
        return setupUI();
    }

    public String getTitle()
    {
        return "Network Diagnostic Utility";
    }

    public String getSubTitle()
    {
        return "Select the option to install the network diagnostics utility.";
    }

    public boolean isFillVertical()
    {
        return true;
    }

    public boolean isFillHorizontal()
    {
        return true;
    }

    /**
     * Lets the wizard move on every time; its only work is saving the current answer.
     */
    public boolean next()
    {
        InstallNetworkDiagnosticsAction.setShouldInstall(getInstallerContext(), yesRadioButton.isSelected());
        return true;
    }

    /**
     * Hidden in developer mode and whenever the action says the option shouldn't be offered, and
     * in those cases the stored answer is left untouched.
     */
    public boolean isHidden()
    {
        if (Mode.isDeveloperMode())
            return true;

        if (InstallNetworkDiagnosticsAction.shouldPresentOptionToInstallNetworkDiagnosticsInstaller(getInstallerContext()))
        {
            // Resets the stored answer to false while the screen is shown, so leaving the screen
            // without next() leaves the install off.
            InstallNetworkDiagnosticsAction.setShouldInstall(getInstallerContext(), false);
            return false;
        } else
        {
            return true;
        }
    }

    public boolean handleUnattended()
    {
        return true;
    }

    private JPanel setupUI()
    {
        winPCapPanel = new JPanel();
        winPCapPanel.setLayout(new BorderLayout());

        // productName is read before the selection panel is built because createDescriptionPanel
        // puts it at the start of the description text.
        productName = getContext().getCompilerVariable("application.fullName");

        winPCapPanel.add(Utility.getBannerImage(getContext()), BorderLayout.LINE_START);
        winPCapPanel.add(createWinPSelectionPanel());

        return winPCapPanel;
    }

    private JPanel createWinPSelectionPanel()
    {
        // The radio buttons must be created here before they are wrapped and added below.
        initializeButtons();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 2));

        panel.add(createDescriptionPanel());

        panel.add(Utility.leftJustifyComponent(yesRadioButton));
        panel.add(Utility.leftJustifyComponent(noRadioButton));

        // An empty panel after the buttons in the vertical BoxLayout takes up the leftover height,
        // keeping the controls at the top.
        panel.add(new JPanel());

        return panel;
    }

    private JPanel createDescriptionPanel()
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        JTextArea description =  new JTextArea();
        description.setBorder(BorderFactory.createEmptyBorder());
        // The text area borrows the outer panel's font and background so it reads as plain label
        // text.
        description.setFont(winPCapPanel.getFont());
        description.setBackground(winPCapPanel.getBackground());

        description.setText(productName + " can capture and remotely display network \n" +
                            "communications for diagnostic purposes. This requires the \n" +
                            "tools Windump and WinPcap. If they are not already \n" +
                            "installed, do you want to install them now? \n\n" +
                            "NOTE: You can install both utilities later from your installation DVD.");
        panel.add(description);
        return panel;
    }

    private void initializeButtons()
    {
        // The fireActionPerformed overrides only call the base method, so both buttons act as
        // plain radio buttons; Yes starts selected.
        yesRadioButton =  new JRadioButton("Yes", true)
        {
            protected void fireActionPerformed(ActionEvent e)
            {
                super.fireActionPerformed(e);
            }
        };

        noRadioButton = new JRadioButton("No")
        {
            protected void fireActionPerformed(ActionEvent e)
            {
                super.fireActionPerformed(e);
            }
        };

        yesRadioButton.setMnemonic('y');
        noRadioButton.setMnemonic('n');

        // The ButtonGroup makes Yes and No mutually exclusive, so next() can read the answer from
        // yesRadioButton alone.
        ButtonGroup group = new ButtonGroup();

        group.add(yesRadioButton);
        group.add(noRadioButton);
    }
}
