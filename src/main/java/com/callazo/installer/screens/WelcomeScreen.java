/*
 * Shows the installer's welcome page and holds a hidden developer-mode switch. createComponent
 * builds the welcome text, a developer-mode panel that starts hidden, and the banner. It also
 * binds Ctrl+Alt+Shift+D to toggle developer mode and Enter to next(). initializeVariables runs on
 * each activation and each toggle; it refreshes the program group and installation directory shown
 * and switches which panels are visible according to Mode.isDeveloperMode(). next() blocks the
 * wizard when the options document targets 64-bit and the machine runs 32-bit Windows.
 */
package com.callazo.installer.screens;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.MultilineLabel;
import com.callazo.installer.Utility;
import com.callazo.installer.actions.InitializeInstallerAction;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WelcomeScreen extends AbstractInstallerScreen
{
    /**
     * These fields are created in createComponent and later written by initializeVariables, so
     * createComponent must run before activated or toggleDeveloperMode.
     */
    private JPanel mainPanel;
    private JLabel programGroupField;
    private JTextField directoryField;
    private JPanel developerModePanel;
    private JPanel innerPanel;
    private Component bannerImage;

    public JComponent createComponent()
    {
        mainPanel = new JPanel(new BorderLayout());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(createMainContents());
        panel.add(createDeveloperModePanel());
        panel.add(Box.createVerticalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        JPanel alignmentPanel = new JPanel(new BorderLayout());
        // Placing the column in the NORTH slot of a BorderLayout keeps it at its preferred height
        // at the top instead of stretching it.
        alignmentPanel.add(panel, BorderLayout.NORTH);

        bannerImage = Utility.getBannerImage(getInstallerContext());
        mainPanel.add(alignmentPanel, BorderLayout.CENTER);
        mainPanel.add(bannerImage, BorderLayout.WEST);

        // Hidden shortcut: Ctrl+Alt+Shift+D anywhere in the focused window toggles developer mode.
        mainPanel.registerKeyboardAction(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    toggleDeveloperMode();
                }

            },
                KeyStroke.getKeyStroke(KeyEvent.VK_D, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Enter calls this screen's next(), which only runs the architecture check and may report
        // its message; the boolean it returns is discarded here.
        mainPanel.registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    next();
                }

            },
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        return mainPanel;
    }

    private void toggleDeveloperMode()
    {
        // Flips the global mode first, so that initializeVariables reads the new mode when it
        // refreshes the values and swaps the visible panels.
        Mode.setDeveloperMode(getInstallerContext(), !Mode.isDeveloperMode());
        initializeVariables();
    }

    private Component createMainContents()
    {
        String productName = getInstallerContext().getCompilerVariable("application.fullName");
        String productVersion = getInstallerContext().getCompilerVariable("application.version");
        String welcomeString = "Welcome to the " + productName + " " + productVersion + " Setup Wizard";

        MultilineLabel welcomeLabel = new MultilineLabel(welcomeString);
        Font baseFont = welcomeLabel.getFont();
        // The title is bold and two points larger, e.g. a 12 pt base font becomes 14 pt.
        welcomeLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 2));

        String introText = "This will install " + productName + " on your computer.\n\n" +
                "It is recommended that you close all other applications before continuing.\n\n" +
                "Click Next to continue, or Cancel to exit this Wizard.";

        MultilineLabel introBoxLabel = new MultilineLabel(introText);


        innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.add(welcomeLabel);
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(new JSeparator());
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(introBoxLabel);
        innerPanel.add(Box.createVerticalStrut(10));

        return innerPanel;
    }

    private JPanel createDeveloperModePanel()
    {
        developerModePanel = new JPanel();
        developerModePanel.setLayout(new BoxLayout(developerModePanel, BoxLayout.Y_AXIS));

        programGroupField = new JLabel();
        directoryField = new JTextField();
        // A read-only field with the panel's background shows the directory as text that can still
        // be selected.
        directoryField.setEditable(false);
        directoryField.setBackground(developerModePanel.getBackground());

        JLabel developerModeLabel = new JLabel("Developer Mode Enabled");
        Font baseFont = developerModeLabel.getFont();
        developerModeLabel.setFont(baseFont.deriveFont(Font.BOLD));
        developerModeLabel.setForeground(Color.red);

        MultilineLabel descriptionLabel = new MultilineLabel("Developer Mode is a less-interactive install that uses " +
                "the build time to set the default destination " +
                "directory and program group. It will not " +
                "install external tools or drivers.");

        developerModePanel.add(developerModeLabel);
        developerModePanel.add(Box.createVerticalStrut(2));
        developerModePanel.add(descriptionLabel);
        developerModePanel.add(Box.createVerticalStrut(10));

        developerModePanel.add(new JLabel("Installation Directory:"));
        developerModePanel.add(Box.createVerticalStrut(2));
        developerModePanel.add(directoryField);

        // The program group row is added only on Windows. On other platforms programGroupField is
        // still filled by initializeVariables but never shown.
        if (Util.isWindows())
        {
            developerModePanel.add(Box.createVerticalStrut(10));
            developerModePanel.add(new JLabel("Program Group:"));
            developerModePanel.add(Box.createVerticalStrut(2));
            developerModePanel.add(programGroupField);

        }
        // Starts hidden; initializeVariables sets the real visibility once the screen is
        // activated.
        developerModePanel.setVisible(false);

        return developerModePanel;
    }

    /**
     * Refreshes before super.activated() so the shown values and panel visibility are current each
     * time the screen appears.
     */
    public void activated()
    {
        initializeVariables();
        super.activated();
    }

    public boolean next()
    {
        boolean proceed = true;
        // Returning false keeps the user on this screen after the message is reported.
        if (!windowsArchitectureMatchesTarget())
        {
            proceed = false;
            Utility.reportMessage(getInstallerContext(), "You cannot put a 64-bit installation on a 32-bit computer.  Please use the 32-bit installation.");
        }
        return proceed;
    }

    /**
     * Returns true unless all of these hold: the options document has custom/target-os, its arch
     * attribute is exactly "64", and the machine runs 32-bit Windows. A missing element, an absent
     * arch (getAttribute gives ""), or a system other than Windows all pass.
     */
    private boolean windowsArchitectureMatchesTarget()
    {
        boolean goodToProceed = true;
        Document optionsDocument = Utility.getOptionsDocument();
        Element topElement = DomUtility.getFirstChildElement(optionsDocument);
        Element element = DomUtility.getChild(topElement, "custom");
        Element targetOsElement = null;
        if (element != null)
            targetOsElement = DomUtility.getChild(element, "target-os");
        if (targetOsElement != null)
        {
            String arch = targetOsElement.getAttribute("arch");
            if (Util.isWindows() && !Util.is64BitWindows() && arch.equals("64"))
                goodToProceed = false;
        }
        return goodToProceed;
    }

    private void initializeVariables()
    {
        InstallerContext installerContext = getInstallerContext();
        // Each refresh shows the program group returned by
        // InitializeInstallerAction.resetDefaultProgramGroup.
        String defaultProgramGroup = InitializeInstallerAction.resetDefaultProgramGroup(installerContext);
        programGroupField.setText(defaultProgramGroup);

        File installationDirectory = installerContext.getInstallationDirectory();
        // With no installation directory set yet, the field keeps whatever text it had before.
        if (installationDirectory != null)
            directoryField.setText(installationDirectory.getAbsolutePath());

        // Developer mode shows only the developer panel; normal mode hides it and shows the
        // welcome text and banner.
        developerModePanel.setVisible(Mode.isDeveloperMode());
        innerPanel.setVisible(!Mode.isDeveloperMode());
        bannerImage.setVisible(!Mode.isDeveloperMode());
    }

    /**
     * No title panel is used, which is why getTitle and getSubTitle return null.
     */
    public boolean hasTitlePanel()
    {
        return false;
    }

    public String getTitle()
    {
        return null;
    }

    public String getSubTitle()
    {
        return null;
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
     * There is nothing to collect on this screen, so unattended runs report success.
     */
    public boolean handleUnattended()
    {
        return true;
    }
}
