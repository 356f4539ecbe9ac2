/*
 * Shows a login form with an operator drop-down, a password field and a red error label, and
 * checks the credentials through the shared SystemSession. The caller is expected to run
 * initialize before showing the card. That call fills the drop-down from the session, reselects
 * the session's operator and clears the password. validateCard then logs in with the chosen
 * operator. Only on success does it write the operator and password back into the session.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SortedComboBox;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;

import java.awt.Color;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SystemLoginCard extends JPanel implements SystemCard
{

    /**
     * Empty until initialize fills it from the session's available operators.
     */
    private SortedComboBox operatorComboBox = new SortedComboBox();
    private JPasswordField passwordField    = new JPasswordField();
    private SystemSession  sessionInfo      = null;
    private JScrollPane    messageScroller  = new JScrollPane();
    private MultilineLabel         errorMessage     = new MultilineLabel();
    private LanguageInfo languageInfo;
    /**
     * The localized message is read once in init and reused on each failed validation.
     */
    private String operator_not_selected;

    public SystemLoginCard(SystemSession sessionInfo, LanguageInfo languageInfo)
    {
        super();
        this.sessionInfo  = sessionInfo;
        this.languageInfo = languageInfo;
        init();
    }

    /**
     * Builds one row each for the name label, the drop-down, the password label, the password
     * field and the message. Horizontal glue in each row keeps its content at the left. The
     * setSelectedOperator call here runs while the drop-down is still empty, so the real selection
     * happens in initialize.
     */
    public void init()
    {

        JLabel nameLabel     = new JLabel(this.languageInfo.getText("system.login.name"));
        JLabel passwordLabel = new JLabel(this.languageInfo.getText("system.login.password"));
        operator_not_selected =  this.languageInfo.getText("system.login.error.operator-not-selected");
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel nameLabelPanel = new JPanel();
        nameLabelPanel.setLayout(new BoxLayout(nameLabelPanel, BoxLayout.X_AXIS));
        nameLabelPanel.add(nameLabel);
        nameLabelPanel.add(Box.createHorizontalGlue());

        JPanel nameFieldPanel = new JPanel();
        nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
        operatorComboBox.setMaximumSize(SystemCard.STANDARD_DIMENSION);
        setSelectedOperator(sessionInfo.getOperator());
        nameFieldPanel.add(this.operatorComboBox);
        nameFieldPanel.add(Box.createHorizontalGlue());

        JPanel passwordLabelPanel = new JPanel();
        passwordLabelPanel.setLayout(new BoxLayout(passwordLabelPanel, BoxLayout.X_AXIS));
        passwordLabelPanel.add(passwordLabel);
        passwordLabelPanel.add(Box.createHorizontalGlue());

        JPanel passwordFieldPanel = new JPanel();
        passwordFieldPanel.setLayout(new BoxLayout(passwordFieldPanel, BoxLayout.X_AXIS));
        passwordField.setMaximumSize(SystemCard.STANDARD_DIMENSION);
        passwordFieldPanel.add(this.passwordField);
        passwordFieldPanel.add(Box.createHorizontalGlue());

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
        messagePanel.add(this.errorMessage);
        errorMessage.setForeground(Color.RED);
        messagePanel.add(Box.createHorizontalGlue());

        this.add(nameLabelPanel);
        this.add(nameFieldPanel);
        this.add(Box.createVerticalStrut(10));
        this.add(passwordLabelPanel);
        this.add(passwordFieldPanel);
        this.add(Box.createVerticalStrut(10));
        this.add(messagePanel);
    }

    /**
     * Compares each item's toString with the operator name. The loop does not stop at a match, so
     * with duplicate names the last one is selected. No match leaves the current selection
     * unchanged.
     */
    private void setSelectedOperator(String operator)
    {

        for (int index = 0; index < this.operatorComboBox.getItemCount(); index++)
        {
            if (this.operatorComboBox.getItemAt(index).toString().equals(operator))
            {
                this.operatorComboBox.setSelectedIndex(index);
            }
        }
    }

    /**
     * Returns true only if an operator is selected and sessionInfo.login does not throw.
     */
    public boolean validateCard()
    {

        resetValidity();
        boolean isvalid = true;

        if (this.operatorComboBox.getSelectedIndex() < 0)
        {
            errorMessage.setText(operator_not_selected, false);
            isvalid = false;
        }
        else
        {
            try
            {
                // Any exception from login fails validation, and its message is shown as the error
                // text.
                sessionInfo.login((String) this.operatorComboBox.getSelectedItem(), new String(this.passwordField.getPassword()));
            }
            catch (Exception ex)
            {
                errorMessage.setText(ex.getMessage(), false);
                isvalid = false;
            }
        }

        if (!isvalid)
        {
            // Focus is requested later through invokeLater so it runs after the current event is
            // handled. selectAll makes the next typing replace the rejected password.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    passwordField.requestFocus();
                }
            });
            passwordField.selectAll();
        }
        else
        {
            // The operator and password are stored in the session only after a successful login.
            sessionInfo.setOperator((String) this.operatorComboBox.getSelectedItem());
            sessionInfo.setPassword(new String(this.passwordField.getPassword()));
        }

        return isvalid;
    }

    /**
     * Clears the error text before each validation, so only the latest failure is shown.
     */
    public void resetValidity()
    {
        errorMessage.setText(null);
        this.remove(messageScroller);
    }

    /**
     * Reloads the operator list every time, so operators added since the last call appear. The
     * wait cursor covers the reload.
     */
    public void initialize(View view) {
		WaitCursorAssistant waitCursor = WaitCursorAssistant.getWaitCursorAssistant(this);
		waitCursor.beginWaitCursor();

        operatorComboBox.removeAllItems();
        List names = sessionInfo.getAvailableOperators();
        for (int index = 0; index < names.size(); index++)
        {
            operatorComboBox.addItem(names.get(index));
        }

        setSelectedOperator(sessionInfo.getOperator());
        passwordField.setText("");
        errorMessage.setText("");
		waitCursor.endWaitCursor();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                passwordField.requestFocus();
            }
        });
    }

    /**
     * Clears the password whenever the card is shown or hidden, so a typed password does not stay
     * in the field.
     */
    @Override
    public void setVisible(boolean visible)
    {
        passwordField.setText("");
        super.setVisible(visible);
    }

    /**
     * This card always reports true, whatever the state of the form.
     */
    public boolean shouldCloseSession()
    {
        return true;
    }

}
