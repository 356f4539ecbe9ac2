/*
 * Shows a strength readout for a password typed into a text field: a label with a score word, a
 * progress bar scaled from the estimated guess count, and the warning text, stacked vertically
 * inside a panel that callers get from getComponent. The constructor attaches key, focus and
 * document listeners to the field. Any key event sets the plaintext flag, and each document change
 * measures the text again with zxcvbn. While the flag is false, a change only hides the panel.
 */
package com.callazo.green.common.ui.password;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordStrengthIndicator {
	
	public static final int PASSWORD_STRENGTH_CHECK_LIMIT = 100;
	
	/**
	 * A single Zxcvbn estimator is shared by every indicator instance.
	 */
	private static final Zxcvbn zxcvbn = new Zxcvbn();
	
	private JPanel passwordInfo = new JPanel();
	private JLabel passwordStrengthLabel = new JLabel();
	private JProgressBar passwordStrengthBar = new JProgressBar();
	private JLabel passwordHintText = new JLabel();
	private boolean plaintext;
	
	public PasswordStrengthIndicator(JTextField passwordField) {
	    setPasswordField(passwordField);
    }

	public boolean isPlaintext() {
	    return plaintext;
    }
	
	public void setPlaintext(boolean plaintext) {
	    this.plaintext = plaintext;
    }

	private void setPasswordField(JTextField passwordField) {
		
		JPanel yAxis = new JPanel();
		yAxis.setLayout(new BoxLayout(yAxis, BoxLayout.Y_AXIS));

		// This replaces the panel made in the field initializer, so getComponent returns the panel
		// built here.
		passwordInfo = new JPanel();
		passwordInfo.setLayout(new BoxLayout(passwordInfo, BoxLayout.X_AXIS));
		
		passwordStrengthLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		passwordStrengthBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		passwordHintText.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		yAxis.add(passwordStrengthLabel);
		yAxis.add(passwordStrengthBar);
		yAxis.add(passwordHintText);
		
		passwordInfo.add(yAxis);
		
		passwordField.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				setPlaintext(true);
            }

			public void keyReleased(KeyEvent e) {
				setPlaintext(true);
            }

			public void keyTyped(KeyEvent e) {
				setPlaintext(true);
            }
		});
		
		passwordField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// Gaining focus selects the whole text, so the next keystroke replaces it.
				passwordField.selectAll();
			}

			public void focusLost(FocusEvent e) {
            }
		});
		
		passwordField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				passwordTextChanged(passwordField.getText());
            }

			public void removeUpdate(DocumentEvent e) {
				passwordTextChanged(passwordField.getText());
            }

			public void insertUpdate(DocumentEvent e) {
				passwordTextChanged(passwordField.getText());
            }	
		});
		
	}
	
	private void passwordTextChanged(String password) {
		String newText;
		if (isPlaintext()) {
			newText = password;
			// Longer text is cut to its first LIMIT - 1 characters before it is measured, so a
			// 150-character entry is scored on 99.
			if (password.length() > PASSWORD_STRENGTH_CHECK_LIMIT) {
				newText = password.substring(0, PASSWORD_STRENGTH_CHECK_LIMIT - 1);
			}
			Strength strength = zxcvbn.measure(newText);
			
			passwordStrengthLabel.setText("Strength: " + toLabel(strength));
			passwordStrengthBar.setMinimum(0);
			passwordStrengthBar.setMaximum(100);
			// 10^10 guesses or more fills the bar
			double strengthPercent = strength.getGuessesLog10() / 10.0;
			// For example, 10^5 guesses gives log10 5, then 0.5 and a bar value of 50. Above 10^10
			// the value passes 100, and the bar's range keeps it at the maximum.
			passwordStrengthBar.setValue((int) Math.round(strengthPercent * 100));

			// When there is no warning, the label still holds one space.
			passwordHintText.setText(strength.getFeedback().getWarning() + " ");

			passwordInfo.setVisible(true);
		} else {
			passwordInfo.setVisible(false);
		}
	}
	
	/**
	 * Maps the zxcvbn score of 0 to 4 to a word, and any other score gives "error".
	 */
	private String toLabel(Strength s) {
		switch(s.getScore()) {
			case 0:
				return "weak";
			case 1:
				return "fair";
			case 2:
				return "good";
			case 3:
				return "strong";
			case 4:
				return "very strong";
		}
		
		return "error";
	}

	public JPanel getComponent() {
	    return passwordInfo;
	}

	
}
