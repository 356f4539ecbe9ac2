/*
 * Builds a panel for choosing the authentication provider: a combo box of the editor's choices
 * above a features area that holds an error label and an Authorize Provider button.
 * AuthenticationOptionsMediator shows or hides that area and button from the state of a given
 * choice. It is called at construction, on each new selection and after each authorization
 * attempt. A selection changes only the display until save, which writes the combo box selection
 * back through the AuthenticationEditor.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.foundation.services.AuthenticationEditor;
import com.callazo.green.config.ui.utility.ComponentUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Contains a panel used to select authentication providers
 *
 */
class AuthenticationPanel
{
    private JComboBox authenticationProviderComboBox = null;
    private MultilineLabel authenticationErrorLabel = null;
    private JButton authenticateProviderButton = null;
    private JPanel authenticationFeaturesPanel;
    /**
     * One editor per panel both fills the combo box and stores the final choice, so the list shown
     * and the value saved come from the same source.
     */
    private AuthenticationEditor authenticationEditor =  new AuthenticationEditor();
    private JPanel panel = new JPanel();
    private AuthenticationOptionsMediator optionsMediator;

    /**
     * Default Constructor
     */
    AuthenticationPanel()
    {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(createMainAuthenticationProviderPanel());
        panel.add(createAuthenticationFeaturesPanel());
        // The mediator must be built after both sub-panels, since the label, button and features
        // panel fields are assigned only inside createAuthenticationFeaturesPanel and would still
        // be null before it runs.
        optionsMediator = new AuthenticationOptionsMediator(authenticationErrorLabel, authenticateProviderButton,
                                                        authenticationFeaturesPanel);
        // Sets the initial visibility from the editor's current choice, which is also the item
        // preselected in the combo box.
        optionsMediator.enableStateOptionsAppropriately(authenticationEditor.getCurrentChoice());
    }

    /**
     * @return The panel
     */
    public Component getPanel()
    {
        return panel;
    }

    /**
     * Creates this main authentication panel with a combo-box of choices, and a header noting when no custom
     * providers are installed
     *
     * @return Component the panel created
     */
    private Component createMainAuthenticationProviderPanel()
    {
        authenticationProviderComboBox = new JComboBox(authenticationEditor.getChoices().toArray());
        authenticationProviderComboBox.setSelectedItem(authenticationEditor.getCurrentChoice());
        String header = "Authentication Provider";
        // With no custom providers the box is disabled and no listener is attached, so the
        // features area keeps the state set for the current choice.
        if(!authenticationEditor.hasAnyCustomProviders())
        {
            header += " (No Custom Providers Installed)";
            authenticationProviderComboBox.setEnabled(false);
        }
        else
        {
            authenticationProviderComboBox.addItemListener(
                                       new ItemListener()
                                        {
                                            public void itemStateChanged(ItemEvent event)
                                            {
                                                // JComboBox also fires a DESELECTED event for the
                                                // previous item; only the newly selected item
                                                // updates the features area.
                                                if(event.getStateChange() == ItemEvent.SELECTED)
                                                {
                                                    AuthenticationEditor.Choice choice = (AuthenticationEditor.Choice) event.getItem();
                                                    optionsMediator.enableStateOptionsAppropriately(choice);
                                                }
                                            }
                                        }
                                       );
        }
        return ComponentUtility.getComponentWithHeaderPanel(authenticationProviderComboBox, header);
    }

    /**
     * Renders panel with the selected provider's features
     */
    @SuppressWarnings({"serial"})
    private Component createAuthenticationFeaturesPanel()
    {
        authenticationErrorLabel = new MultilineLabel();
        authenticationErrorLabel.setForeground(Color.red.darker());

        authenticateProviderButton = new JButton(new AbstractAction("Authorize Provider")
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            authorizeSelectedProvider();
                        }
                    });
        JPanel rightJustifiedPanel = new JPanel();
        rightJustifiedPanel.setLayout(new BoxLayout(rightJustifiedPanel, BoxLayout.X_AXIS));
        rightJustifiedPanel.add(Box.createHorizontalGlue());
        rightJustifiedPanel.add(authenticateProviderButton);
        rightJustifiedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        authenticationFeaturesPanel = new JPanel();
        authenticationFeaturesPanel.setLayout(new BoxLayout(authenticationFeaturesPanel, BoxLayout.Y_AXIS));
        authenticationFeaturesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        authenticationFeaturesPanel.add(Box.createVerticalStrut(5));
        authenticationFeaturesPanel.add(authenticationErrorLabel);
        authenticationFeaturesPanel.add(Box.createVerticalStrut(5));
        authenticationFeaturesPanel.add(rightJustifiedPanel);

        return authenticationFeaturesPanel;
    }

    private AuthenticationEditor.Choice getSelectedChoice()
    {
        return (AuthenticationEditor.Choice) authenticationProviderComboBox.getSelectedItem();
    }

    /**
     * Authorize the selected provider
     *
     */
    private void authorizeSelectedProvider()
    {
        // Reads the live combo box selection rather than the editor's saved choice, so the
        // provider authorized is the one currently shown.
        AuthenticationEditor.Choice selectedChoice = getSelectedChoice();
        try
        {
            selectedChoice.enableAndAuthorizeProvider();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel), "Could not save Authentication Provider: " +
                    e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Runs whether or not authorization threw, so the features area is redrawn from the
        // choice's state after the attempt.
        optionsMediator.enableStateOptionsAppropriately(selectedChoice);
     }

    /**
     * Only changes the visibility, enabled state and text of the three components it was given; it
     * keeps no state of its own between calls.
     */
    public static class AuthenticationOptionsMediator
    {
        private MultilineLabel authenticationMessageLabel;
        private JButton authenticateProviderButton;
        private JPanel authenticationFeaturesPanel;

        public AuthenticationOptionsMediator(MultilineLabel authenticationMessageLabel, JButton authenticateProviderButton,
                                             JPanel authenticationFeaturesPanel  )
        {
            this.authenticationMessageLabel = authenticationMessageLabel;
            this.authenticateProviderButton = authenticateProviderButton;
            this.authenticationFeaturesPanel = authenticationFeaturesPanel;
        }

        public void enableStateOptionsAppropriately(AuthenticationEditor.Choice choice)
        {
            // Active and NotActive hide the whole area. Missing shows only the message. Modified
            // shows an enabled button so the user can authorize. NewlyAuthorized keeps the button
            // visible but disabled. Any other state throws, so each new state value needs its own
            // case here.
            switch(choice.getState())
            {
                case Active:
                case NotActive:
                        authenticationFeaturesPanel.setVisible(false);
                        break;

                case Missing:
                        authenticationFeaturesPanel.setVisible(true);
                        authenticateProviderButton.setVisible(false);
                        authenticationMessageLabel.setText("Missing");
                        break;

                case Modified:
                        authenticationFeaturesPanel.setVisible(true);
                        authenticateProviderButton.setVisible(true);
                        authenticateProviderButton.setEnabled(true);
                        authenticationMessageLabel.setText("The above add-on has been modified. If the change was authorized, click Authorize Provider below. If not authorized, your system may have been tampered with.");
                        break;

                case NewlyAuthorized:
                        authenticationFeaturesPanel.setVisible(true);
                        authenticateProviderButton.setVisible(true);
                        authenticateProviderButton.setEnabled(false);
                        authenticationMessageLabel.setText("The above add-on has been authorized.");
                        break;

                default:
                    throw new RuntimeException("Unknown state: " + choice.getState());
            }
        }

    }

    /**
     * Saves the selected provider as the current choice
     * 
     */
    public void save()
    {
        // The choice is set on the editor before saving, so it stays set in memory even when save
        // throws and only the error dialog is shown.
        authenticationEditor.setCurrentChoice(getSelectedChoice());
        try
        {
            authenticationEditor.save();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel), "Could not save Authentication Provider: " +
                    e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
