package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.WizardFoundationStep;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * A wizard window: shows the component of one step at a time above Help, Previous, Next and Cancel
 * buttons. The buttons go to the foundation step of the page on display, which decides what comes
 * next and tells its interaction to set the next page; their enabled state follows that step.
 */
public class SwingWizardDialog
{
    /**
     * One page of the wizard.
     */
    public interface WizardStep
    {
        /**
         * Called just before the page is shown.
         */
        void aboutToBeDisplayed();

        Component getComponent();

        /**
         * @return the step of the wizard logic this page shows
         */
        WizardFoundationStep getWizardFoundationStep();

        /**
         * Copies what the user entered into the foundation step.
         */
        void saveCurrentStepValues();

        /**
         * @return the help topic of the page, or null
         */
        String getHelpID();
    }

    /**
     * The owner of the wizard, told when Help is pressed.
     */
    public interface WizardInteraction
    {
        void helpInvoked();
    }

    private final JDialog dialog;
    private final WizardInteraction interaction;
    private final JPanel stepPanel = new JPanel(new BorderLayout());
    private final JButton helpButton = new JButton("Help");
    private final JButton previousButton = new JButton("< Previous");
    private final JButton nextButton = new JButton("Next >");
    private final JButton cancelButton = new JButton("Cancel");
    private WizardStep currentStep;

    public SwingWizardDialog(Window owner, WizardInteraction interaction, String title)
    {
        this.interaction = interaction;
        dialog = new JDialog(owner, title);
        // Closing is handled by the listener below, so the window only closes through cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window counts as Cancel, when the step allows it.
                if (cancelButton.isEnabled())
                    cancel();
            }
        });

        helpButton.addActionListener(e -> this.interaction.helpInvoked());
        previousButton.addActionListener(e -> {
            if (currentStep != null)
                currentStep.getWizardFoundationStep().previous();
        });
        nextButton.addActionListener(e -> {
            if (currentStep != null)
            {
                // The entries are saved before next(), so the foundation step decides with them.
                // Previous does not save them.
                currentStep.saveCurrentStepValues();
                currentStep.getWizardFoundationStep().next();
            }
        });
        cancelButton.addActionListener(e -> cancel());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(helpButton);
        buttonPanel.add(previousButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(cancelButton);
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(new JSeparator(), BorderLayout.NORTH);
        southPanel.add(buttonPanel, BorderLayout.CENTER);

        stepPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(stepPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(southPanel, BorderLayout.SOUTH);
        // Enter presses Next.
        dialog.getRootPane().setDefaultButton(nextButton);
        // With no page yet, only Cancel is enabled.
        enableButtonsAppropriately();
    }

    private void cancel()
    {
        // With a page, its foundation step handles cancelling and the closing. Without one, the
        // dialog closes at once.
        if (currentStep != null)
            currentStep.getWizardFoundationStep().cancel();
        else
            close();
    }

    public JDialog getDialog()
    {
        return dialog;
    }

    public WizardStep getCurrentStep()
    {
        return currentStep;
    }

    /**
     * Shows the page in place of the former one and enables the buttons its step allows.
     */
    public void setStep(WizardStep step)
    {
        // The step must not be null. aboutToBeDisplayed runs before its component is taken and
        // placed.
        currentStep = step;
        step.aboutToBeDisplayed();
        stepPanel.removeAll();
        stepPanel.add(step.getComponent(), BorderLayout.CENTER);
        enableButtonsAppropriately();
        stepPanel.revalidate();
        stepPanel.repaint();
    }

    /**
     * Enables Previous, Next and Cancel as the foundation step of the current page allows; with no
     * page only Cancel is enabled.
     */
    public void enableButtonsAppropriately()
    {
        WizardFoundationStep step = currentStep == null ? null : currentStep.getWizardFoundationStep();
        previousButton.setEnabled(step != null && step.isPreviousEnabled());
        nextButton.setEnabled(step != null && step.isNextEnabled());
        cancelButton.setEnabled(step == null || step.isCancelEnabled());
        helpButton.setEnabled(currentStep != null && currentStep.getHelpID() != null);
    }

    /**
     * Set directly; the next setStep or enableButtonsAppropriately call replaces this state.
     */
    public void enableNextButton(boolean enabled)
    {
        nextButton.setEnabled(enabled);
    }

    public void enablePreviousButton(boolean enabled)
    {
        previousButton.setEnabled(enabled);
    }

    public void enableCancelButton(boolean enabled)
    {
        cancelButton.setEnabled(enabled);
    }

    /**
     * Shows the dialog at that size, centred on its owner.
     */
    public void show(int width, int height)
    {
        dialog.setSize(width, height);
        // With no owner, the dialog is centred on the screen.
        dialog.setLocationRelativeTo(dialog.getOwner());
        // A JDialog made with this constructor is modeless, so this returns at once.
        dialog.setVisible(true);
    }

    public void close()
    {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
