/*
 * Lays out the wizard's window: a content area in the center and a bottom bar with Help on the
 * left and Previous, Next and Cancel on the right. Previous, Next and Cancel forward to the
 * StepManager, and Help opens the current help URL in an HTML viewer. StepManager swaps each
 * step's panel in through changePanel, which also turns off Next, Previous and Cancel; the manager
 * then sets their real state. The content panel and its layout are static, so all instances share
 * one content area.
 */
package com.callazo.green.config.utility.wizard;

import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.utility.HTMLViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MainWizardPanel extends JPanel
{
    BorderLayout dialogLayout = new BorderLayout();
    /**
     * Static, so a second wizard panel would add and remove children from this same panel.
     */
    static JPanel mainPanel = new JPanel();
    static BoxLayout mainLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
    private JPanel bottomContainerPanel = new JPanel();
    private BorderLayout bottomContainerLayout = new BorderLayout();
    private JButton cancelButton = new JButton();
    private JButton nextButton = new JButton();
    private JButton previousButton = new JButton();
    private JButton helpButton = new JButton();
    /**
     * Used until the first changePanel call replaces it through setupHelp.
     */
    private String helpURL = HelpLinks.HELP_LINK_DEFAULT.toString();

    StepManager stepManager = null;

    /**
     * Private so that a panel is only built with a StepManager.
     */
    private MainWizardPanel()
    {}

    public MainWizardPanel(StepManager stepManager)
    {
        // Setup failures are printed, and the panel is left as far as it got.
        try
        {
            this.stepManager = stepManager;
            setupPanel();
            initButtonHandlers();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setupPanel() throws Exception
    {
        setLayout(dialogLayout);

        //Center Panel Setup
        mainPanel.setLayout(mainLayout);
    	mainPanel.setBorder(BorderFactory.createEtchedBorder());
        add(mainPanel,  BorderLayout.CENTER);

        //Bottom Container Panel Setup
        bottomContainerPanel.setLayout(bottomContainerLayout);
        bottomContainerPanel.add(getHelpButtonPanel(), BorderLayout.WEST);
        bottomContainerPanel.add(getFlowButtonPanel(), BorderLayout.EAST);
        add(bottomContainerPanel, BorderLayout.SOUTH);
    }

    private JPanel getHelpButtonPanel()
    {
        JPanel panel = new JPanel();

        helpButton.setText("Help");
        helpButton.setAlignmentX((float)0);
        helpButton.setMnemonic('H');
        // All four buttons share a 95 by 27 preferred size so the bottom bar lines up.
        helpButton.setPreferredSize(new Dimension(95,27));
        panel.add(helpButton);

        return panel;
    }

    private JPanel getFlowButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout());

        previousButton.setText("< Previous");
        previousButton.setMnemonic('P');
        previousButton.setPreferredSize(new Dimension(95,27));
        panel.add(previousButton);

        nextButton.setText("Next >");
        nextButton.setMnemonic('N');
        nextButton.setPreferredSize(new Dimension(95,27));
        panel.add(nextButton);

        cancelButton.setText("Cancel");
        cancelButton.setMnemonic('C');
        cancelButton.setPreferredSize(new Dimension(95,27));
        panel.add(cancelButton);

        return panel;
    }

    private void initButtonHandlers()
    {
        previousButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    stepManager.goPrevious();
                }
            });

        nextButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    stepManager.goNext();
                }
            });

        cancelButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                	stepManager.goCancel();
                }
            });

        helpButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Opens the viewer with the shared content panel as its parent component.
                    HTMLViewer.runViewer(helpURL, mainPanel);
                }
            });
    }

    /**
     * Package-private; StepManager makes it the dialog's default button and reads its label.
     */
    JButton getNextButton()
    {
        return nextButton;
    }

    public static JPanel getMainPanel()
    {
        return mainPanel;
    }

    public void changePanel(JPanel panel, String helpID)
    {
        setupHelp(helpID);

        mainPanel.removeAll();
        mainPanel.add(panel);
        // Called after the children change so that the new step's panel is shown.
        mainPanel.updateUI();

        // Every new page starts with these buttons disabled; StepManager.goToStep then re-enables
        // them through setInitialButtonState.
        enableNextButton(false);
        enablePreviousButton(false);
        enableCancelButton(false);
    }

    public void enableHelpButton(boolean enable)
    {
        helpButton.setEnabled(enable);
    }

    public void showHelpButton(boolean show)
    {
        helpButton.setVisible(show);
    }

    public void enableNextButton(boolean enable)
    {
        nextButton.setEnabled(enable);
    }

    public void enablePreviousButton(boolean enable)
    {
        previousButton.setEnabled(enable);
    }

    public void showPreviousButton(boolean show)
    {
        previousButton.setVisible(show);
    }

    public void enableCancelButton(boolean enable)
    {
        cancelButton.setEnabled(enable);
    }

    public void setNextButtonText(String buttonText, char buttonMnemonic)
    {
        nextButton.setText(buttonText);
        nextButton.setMnemonic(buttonMnemonic);
    }

    public void setupHelp(String helpID)
    {
        // A null or empty ID disables Help and clears the URL; for example, a step whose getHelpID
        // returns "" leaves Help greyed out.
        if (helpID != null && helpID.length() != 0)
        {
            enableHelpButton(true);
            helpURL = helpID;
        }
        else
        {
            enableHelpButton(false);
            helpURL = "";
        }
    }
}
