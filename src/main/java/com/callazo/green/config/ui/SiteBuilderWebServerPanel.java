/*
 * A Swing settings tab for the web server that loads the settings through WebserverSettingsManager
 * when it is constructed, builds controls pre-filled from them in setupUI, and writes every edited
 * value back in onApply after the address and both ports pass validation. Item listeners on the
 * SSL-mode combo and the redirect checkbox re-run enableButtonsAppropriately and
 * enableSOAPOverHttpAppropriately, which enable, disable or clear the dependent fields. The
 * component fields stay null until setupUI runs, so setupUI must come before onApply or
 * isValidPanel. Inside setupUI, the redirect checkbox has to exist before the SOAP panel is built,
 * and every field has to exist before the final enablement pass.
 */
package com.callazo.green.config.ui;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJKeyTool;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.config.foundation.ConfigNodeValidation;
import com.callazo.green.config.foundation.ConfigNodeValidationException;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.webserver.SOAPMode;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.TLSMode;
import com.callazo.green.webserver.UnSignedAddon;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// Web Server configuration tab: reads the web server settings, lets the user edit them and writes them back.
@SuppressWarnings({"StringConcatenation", "AnonymousInnerClassMayBeStatic", "BooleanValueOnStruct"})
public class SiteBuilderWebServerPanel extends BasicBasePanel
{
	// Trace output is written only when trace.general is set, as each guarded call below checks.
	private static final CJTrace trace = new CJTrace(SiteBuilderWebServerPanel.class);
	// The one key file that the Make and Delete Certificate buttons check for and delete.
	private static final File keyFile = CJKeyTool.KEY_FILE;
	// The absolute path, used only in the dialog messages.
	private static final String keyPath = keyFile.getAbsolutePath();

	// Set in the constructor, read by every panel builder, and updated and written by saveInfo.
	private WebserverSettingsManager config = null;
	private Window parent;
	private JTextField portTextField = null;
	private JTextField sslPortTextField = null;
	private JComboBox sslSupportComboBox = null;
	private ItemListener sslSupportItemListener;
	private JComboBox ipAddressComboBox = null;
	private JPasswordField passwordTextField = null;
	private JButton makeCertificateJButton = null;
	private JButton deleteCertificateJButton = null;
	private JComboBox tlsProtocol;  // selecting to enable insecure options
	private JCheckBox signedAddonCheckBox; // selecting to enable insecure options
	private JCheckBox allowSslRedirectCheckBox;
	private AuthenticationPanel authenticationPanel;
	private JCheckBox allowSOAPOverHTTPCheckBox = null;
	// Labels for the SSL-mode combo in display order, filled in the constructor;
	// getSelectedSslSupport maps the labels back to SSLMode.
	private List sslSupport = new ArrayList();
	// TLS combo entries ordered from strictest to loosest; getTlsMode maps them back to TLSMode by
	// equals against these same constants.
	private List tlsLevels = new ArrayList();
	// These label strings are also the values compared in getSelectedSslSupport, so any change to
	// the text applies to both display and mapping.
	private static String HTTP_ONLY = "HTTP Only";
	private static String HTTPS_ONLY = "HTTPS Only";
	private static String HTTP_HTTPS = "Both HTTP and HTTPS";
	// Option for TLS Levels
	private static String ALLOW_TLS_11 = "TLS 1.3, 1.2 & 1.1 (insecure)" ;
	private static String ALLOW_TLS_12 = "TLS 1.3 & 1.2 (less secure)" ;
	private static String ALLOW_TLS_13 = "TLS 1.3" ;
	// Option to allow unsigned add-ons
	private static String ALLOW_UNSIGNED_ADDON = "Allow unsigned add-ons";

	// Stored from the constructor argument after the configuration has loaded.
	private boolean forNewDb;

	public SiteBuilderWebServerPanel(Window parent) {
		this(false, parent);
	}

	// Fills the combo label lists and loads the settings; no components are created here, because
	// setupUI builds them.
	public SiteBuilderWebServerPanel(boolean newDb, Window parent) {
		this.parent = parent;
		sslSupport.add(HTTP_ONLY);
		sslSupport.add(HTTPS_ONLY);
		sslSupport.add(HTTP_HTTPS);
 		tlsLevels.add(ALLOW_TLS_13);
		tlsLevels.add(ALLOW_TLS_12);
		tlsLevels.add(ALLOW_TLS_11);
		loadConfigurationData();
		forNewDb = newDb;
	}

	public String toString() {
		return "Web Server";
	}

	// removeAll lets the tab be rebuilt from scratch, and each call creates fresh components and a
	// fresh AuthenticationPanel.
	public void setupUI() {
		removeAll();

		setLayout(new BorderLayout());
		JPanel wrapperPanel = new JPanel();
		wrapperPanel.setLayout(new BoxLayout(wrapperPanel, BoxLayout.Y_AXIS));
		wrapperPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
		wrapperPanel.setAlignmentX(LEFT_ALIGNMENT);
		JPanel addressPanel = getAddressPanel();
		JPanel portPanel = getPortPanel();
		// Must run before getAllowSOAPOverHTTPPanel, which reads allowSslRedirectCheckBox to set
		// its initial state.
		JPanel sslRedirectPanel = getAllowSslRedirectPanel();
		JPanel sslPortPanel = getSSLPortPanel();
		JPanel passwordPanel = getPasswordPanel();
		JPanel sslSupportPanel = getSSLSupportPanel();
		// The TLS combo must exist before enableButtonsAppropriately, because
		// getSelectedSslSupport enables or disables it.
		JPanel checkTlsProtocolPanel = getTlsProtocol();
		JPanel checkSignedAddonPanel = getUnSignedAddon();
		JPanel buttonPanel = getCertificateButtonPanel();
		JPanel selectingLessSecureOptionText = getLessSecureOptionText();
		authenticationPanel = new AuthenticationPanel();
		JPanel allowSOAPOverHTTPPanel = getAllowSOAPOverHTTPPanel();
		wrapperPanel.add(addressPanel);
		wrapperPanel.add(ComponentUtility.getEtchedLine());
		wrapperPanel.add(sslSupportPanel);
		wrapperPanel.add(ComponentUtility.getEtchedLine());
		wrapperPanel.add(sslRedirectPanel);
		wrapperPanel.add(ComponentUtility.getEtchedLine());
		wrapperPanel.add(portPanel);
		wrapperPanel.add(ComponentUtility.getEtchedLine());
		wrapperPanel.add(sslPortPanel);
		wrapperPanel.add(ComponentUtility.getEtchedLine());
		wrapperPanel.add(passwordPanel);
		wrapperPanel.add(ComponentUtility.getEtchedLine());
		wrapperPanel.add(buttonPanel);
		wrapperPanel.add(Box.createVerticalStrut(15));
		wrapperPanel.add(selectingLessSecureOptionText);
		wrapperPanel.add(Box.createVerticalStrut(10));
		wrapperPanel.add(checkTlsProtocolPanel);
		wrapperPanel.add(allowSOAPOverHTTPPanel);
		wrapperPanel.add(checkSignedAddonPanel);
		wrapperPanel.add(Box.createVerticalStrut(15));
		wrapperPanel.add(authenticationPanel.getPanel());

		add(wrapperPanel, BorderLayout.NORTH);
		// Final pass that makes field enablement match the SSL mode shown in the combo, now that
		// every field it touches exists.
		enableButtonsAppropriately();
	}

	public String getUIHelpID() {
		return HelpLinks.HELP_LINK_29.toString();
	}

	// Nothing is saved if any check fails; the failing check has already set the validation
	// message and focus.
	public void onApply() {
		if (isAllInfoValid())
			saveInfo();
	}

	public boolean isValidPanel() {
		return isAllInfoValid();
	}

	private JPanel getLessSecureOptionText() {
		JLabel infoLabel = new JLabel();
		infoLabel.setText("<html><p>Selecting the following options will decrease the security of your system.</p></html>");
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		//noinspection SuspiciousNameCombination
		panel.setMaximumSize(new Dimension(new Dimension(Integer.MAX_VALUE, 25)));
		panel.add(infoLabel);
		return panel;
	}

	private JPanel getAddressPanel() {
		ipAddressComboBox = new JComboBox();
		ipAddressComboBox.setEditable(true); // the address box is an editable combobox
		// The saved address is appended when it is not among the discovered local addresses, so it
		// stays selectable even if the host no longer has it.
		String address = config.getAddressString();
		List addressList = getIpAddresses();
		if (!addressList.contains(address))
			addressList.add(address);
		JPanel panel = ComponentUtility.getComboBoxPanel(ipAddressComboBox, "Restrict to IP Address:",
				addressList, address);
		JLabel infoLabel = new JLabel("(Leave blank unless Web Server has multiple IP Addresses.)");
		panel.add(infoLabel);
		return panel;
	}

	// SSLMode off means HTTP only, on means HTTPS only, and both means both. So this is true for
	// on and both.
	private boolean isSslEnabled(SSLMode mode) {
		return mode != SSLMode.off;
	}

	// True for off and both.
	private boolean isHttpEnabled(SSLMode mode) {
		return mode != SSLMode.on;
	}

	// Reads the saved mode rather than the combo, so it only sets the initial state of the
	// certificate buttons.
	private boolean isConfigSslEnabled() {
		return config.getSSLMode() != SSLMode.off;
	}

	private JPanel getPortPanel() {
		portTextField = new JTextField();
		JPanel panel = ComponentUtility.getEditBoxPanel(portTextField, "HTTP Port:", String.valueOf(config.getPortNumber()));
		return panel;
	}

	private JPanel getSSLPortPanel() {
		sslPortTextField = new JTextField();
		JPanel panel = ComponentUtility.getEditBoxPanel(sslPortTextField, "HTTPS Port:", String.valueOf(config.getSSLPortNumber()));
		return panel;
	}

	private JPanel getSSLSupportPanel() {
		sslSupportComboBox = new JComboBox();
		sslSupportItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				enableButtonsAppropriately();
				enableSOAPOverHttpAppropriately();
			}
		};
		final String selected;
		// Maps the saved mode to its combo label; any other SSLMode constant stops panel
		// construction with an exception.
		switch (config.getSSLMode()) {
			case on:
				selected = HTTPS_ONLY;
				break;
			case off:
				selected = HTTP_ONLY;
				break;
			case both:
				selected = HTTP_HTTPS;
				break;
			default:
				throw new RuntimeException("Unexpected SSL mode encountered: " +
										   config.getSSLMode());
		}
		JPanel panel = ComponentUtility.getComboBoxPanel(sslSupportComboBox, "Enabled Web Server Ports:", sslSupport, selected);
		// The listener is attached only after the panel is built.
		sslSupportComboBox.addItemListener(sslSupportItemListener);
		return panel;
	}

	// Example: going from both to HTTPS only disables and unchecks the redirect box and disables
	// the HTTP port. The HTTPS port, password and certificate buttons stay enabled, and
	// getSelectedSslSupport keeps TLS enabled.
	private void enableButtonsAppropriately() {
		SSLMode mode = getSelectedSslSupport();
		allowSslRedirectCheckBox.setEnabled(mode == SSLMode.both);
		// A redirect can't stay selected in a mode where it is disabled, so it is cleared here and
		// saveInfo will store false.
		if (mode != SSLMode.both) {
			allowSslRedirectCheckBox.setSelected(false);
		}
		
		boolean http = isHttpEnabled(mode);
		boolean ssl = isSslEnabled(mode);
	
		portTextField.setEnabled(http);
		portTextField.setEditable(http);
		sslPortTextField.setEnabled(ssl);
		sslPortTextField.setEditable(ssl);
		passwordTextField.setEnabled(ssl);
		passwordTextField.setEditable(ssl);
		makeCertificateJButton.setEnabled(ssl);
		deleteCertificateJButton.setEnabled(ssl);		
	}

	private JPanel getAllowSslRedirectPanel() {
		// The redirect option is only available when both HTTP and HTTPS are enabled.
		allowSslRedirectCheckBox = new JCheckBox ("Redirect HTTP requests to HTTPS");
		
		boolean selectCheckBox = false;
		boolean enableCheckBox = false;
		
		// The saved redirect flag is shown only when the saved mode is both; in any other mode the
		// box starts unchecked and disabled.
		if (config.getSSLMode() == SSLMode.both) {
			enableCheckBox = true;
			selectCheckBox = config.getAllowSslRedirect();
		}

		ItemListener allowSslRedirectCheckBoxListener;
		// Toggling the redirect box also recomputes SOAP-over-HTTP, which is disabled while
		// redirect is selected in both mode.
		allowSslRedirectCheckBoxListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				enableButtonsAppropriately();
				enableSOAPOverHttpAppropriately();
			}
		};
		JPanel panel;
		
		panel = ComponentUtility.getCheckBoxPanel(allowSslRedirectCheckBox,selectCheckBox);
		allowSslRedirectCheckBox.setEnabled(enableCheckBox);
		allowSslRedirectCheckBox.addItemListener(allowSslRedirectCheckBoxListener);
		
		return panel;
		
	}
	
	private JPanel getTlsProtocol() {
		TLSMode tlsMode = config.getTlsMode();
		String selection;
		// Any saved TLS mode other than 1.1 or 1.2 falls through to the TLS 1.3 entry.
		if (tlsMode == TLSMode.TLSv1_1) {
			selection = ALLOW_TLS_11;
		} else if (tlsMode == TLSMode.TLSv1_2) {
			selection = ALLOW_TLS_12;
		} else {
			// TLS 1.3 only is the selected option by default
			selection = ALLOW_TLS_13;
		}
		tlsProtocol = new JComboBox();
		return ComponentUtility.getComboBoxPanel(tlsProtocol, "TLS Level", tlsLevels, selection);
	}

	private JPanel getUnSignedAddon() {
		// Check box: allow unsigned add-ons (disables the add-on signature check)
		signedAddonCheckBox = new JCheckBox(ALLOW_UNSIGNED_ADDON);
		UnSignedAddon selectedAddon = config.getSelectUnSignedAddon();
		boolean selectCheckBox = false;
		
		// The default branch leaves the box unchecked for any other UnSignedAddon value.
		switch (selectedAddon) {
			case allowunsignedaddon:
				selectCheckBox = true;
				break;
			case blockunsignedaddon:
				selectCheckBox = false;
				break;
			default:
		}
		signedAddonCheckBox.setEnabled(true);
		JPanel panel = ComponentUtility.getCheckBoxPanel(signedAddonCheckBox, selectCheckBox);
		return panel;
	}	

	// Enablement follows the combo, but the checked state comes from the saved config rather than
	// the user's last tick, so each SSL-mode or redirect change resets it. For example, with a
	// saved off and allowsoapoverhttp setting, switching to both and back to HTTP only checks it
	// again.
	private void enableSOAPOverHttpAppropriately() {
		boolean selectCheckBox = false;
		boolean enableCheckBox = false;
		final SSLMode selectedSslSupport = getSelectedSslSupport();
		switch (selectedSslSupport) {
			case on:
				enableCheckBox = false;
				selectCheckBox = false;
				break;
			case off:
				enableCheckBox = true;
				if (config.getSSLMode() == SSLMode.off && 
						config.getSoapMode() == SOAPMode.allowsoapoverhttp) {
					selectCheckBox = true;
				}
				break;
			case both:
				// In both mode it is checked only when redirect is off and the saved config
				// already had both with allowsoapoverhttp.
				enableCheckBox = !allowSslRedirectCheckBox.isSelected();
				if (allowSslRedirectCheckBox.isSelected() 
						|| (config.getSSLMode() != SSLMode.both ||
							config.getSoapMode() != SOAPMode.allowsoapoverhttp)) {
					selectCheckBox = false;
				} else {
					selectCheckBox = true;
				}
				break;
			default:
				throw new RuntimeException("Unexpected SSL mode encountered: " + selectedSslSupport);
		}

		allowSOAPOverHTTPCheckBox.setEnabled(enableCheckBox);
		allowSOAPOverHTTPCheckBox.setSelected(selectCheckBox);
	}
	
	
	private JPanel getPasswordPanel() {
		passwordTextField = new JPasswordField();
		// Pre-filled with the saved keystore password; saveInfo stores whatever the field holds.
		JPanel panel = ComponentUtility.getEditBoxPanel(passwordTextField, "Keystore Password:", config.getPasswordString());
		JLabel infoLabel = new JLabel("(Must match the password used to generate the keys.)");
		panel.add(infoLabel);
		return panel;
	}

	@SuppressWarnings("serial")
	private JPanel getCertificateButtonPanel() {
		makeCertificateJButton = new JButton(new AbstractAction("Make Certificate") {
			public void actionPerformed(ActionEvent event) {
				makeCertificateJButtonActionPerformed(event);
			}
		});
		deleteCertificateJButton = new JButton(new AbstractAction("Delete Certificate") {
			public void actionPerformed(ActionEvent event) {
				deleteCertificateJButtonActionPerformed(event);
			}
		});
		makeCertificateJButton.setEnabled(isConfigSslEnabled());
		deleteCertificateJButton.setEnabled(isConfigSslEnabled());
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(Box.createHorizontalGlue());
		panel.add(makeCertificateJButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(deleteCertificateJButton);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	private void makeCertificateJButtonActionPerformed(ActionEvent event) {
		// Refuses to run while a key file exists, so a new key never replaces an old one without
		// an explicit delete first.
		if (keyFile.exists()) {
			JOptionPane.showMessageDialog(this, "Key file <\"" + keyPath + "\"> already exists. Please delete it before creating a new key.", "Certificate File", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Opens the certificate dialog with the owning window as parent.
		new MakeCertificateDialog(parent);
	}

	private void deleteCertificateJButtonActionPerformed(ActionEvent event) {
		// Delete the existing key file.
		if (!keyFile.exists()) {
			JOptionPane.showMessageDialog(this, "Cannot delete key. Key file <" + keyPath + "> does not exist.", "Certificate File", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Success is judged by checking again whether the file exists rather than by delete's
		// return value.
		keyFile.delete();
		if (keyFile.exists()) {
			JOptionPane.showMessageDialog(this, "Could not delete file.  File may be in use.", "Delete Key", JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, "Key file deleted!", "Delete Key", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private JPanel getAllowSOAPOverHTTPPanel() {
		// Enabled only when HTTP is on and requests are not redirected to HTTPS.
		boolean selectCheckBox = false;
		boolean enableCheckBox = false;
		final String soapOverHttp = "Allow SOAP applications over HTTP";
		allowSOAPOverHTTPCheckBox = new JCheckBox(soapOverHttp);
		// The initial state uses the saved mode and the redirect box already built: enabled unless
		// HTTPS only or redirect is on, and checked whenever the saved SOAP mode is not the
		// default.
		if (config.getSSLMode() != SSLMode.on
				&& !allowSslRedirectCheckBox.isSelected()) {
			enableCheckBox = true;
			selectCheckBox = config.getSoapMode() != SOAPMode.soapdefaultmode;
		}

		JPanel panel = ComponentUtility.getCheckBoxPanel(allowSOAPOverHTTPCheckBox, selectCheckBox);
		
		allowSOAPOverHTTPCheckBox.setEnabled(enableCheckBox);
		
		return panel;
	}
	
	private void loadConfigurationData() {
		// On a load failure the error is logged, traced and shown in a dialog, and construction
		// continues with whatever config holds.
		try {
			// loadConfig will read the webserver values from local.properties, if they are present there.
			config = new WebserverSettingsManager();
			config.loadConfig();
		} catch (AbstractSettingsManager.CJConfigurationException e) {
			String msg = "Error reading local.properties";
			CJProduct.logFault(msg, e);
			if (trace.general) trace.error(msg + e.getMessage());
			JOptionPane.showMessageDialog(this, msg + e.getMessage(), "Error Validating Field", JOptionPane.ERROR_MESSAGE);
		}
	}

	private boolean isAllInfoValid() {
		// Short-circuit order is address, then HTTP port, then HTTPS port. Only the first failure
		// sets the message and takes focus, and both ports are checked even when their fields are
		// disabled.
		boolean valid = checkIPAddress() && checkPort() && checkSSLPort();
		return valid;
	}

	private boolean checkIPAddress() {
		try {
			validateIPAddress(ipAddressComboBox.getSelectedItem().toString());
		}
		catch (WebServerException exception) {
			ipAddressComboBox.requestFocus();
			// WebServerException.toString returns just the built message, which is why it is used
			// here instead of getMessage.
			setValidationMessage(exception.toString(), ValidationSeverity.ERROR);
			return false;
		}
		return true;
	}

	private boolean checkPort() {
		try {
			validatePortValue("HTTP Port:", portTextField.getText());
		}
		catch (WebServerException exception) {
			portTextField.requestFocus();
			setValidationMessage(exception.toString(), ValidationSeverity.ERROR);
			return false;
		}
		return true;
	}

	private boolean checkSSLPort() {
		try {
			validatePortValue("HTTPS Port:", sslPortTextField.getText());
		}
		catch (WebServerException exception) {
			sslPortTextField.requestFocus();
			setValidationMessage(exception.toString(), ValidationSeverity.ERROR);
			return false;
		}
		return true;
	}

	private void saveInfo() {
		// The authentication settings are saved first, whatever happens later with writeConfig.
		authenticationPanel.save();
		// The address box is editable, so the selected item is taken via toString.
		config.setAddressString(ipAddressComboBox.getSelectedItem().toString());
		// parseInt relies on checkPort and checkSSLPort having passed, as onApply ensures;
		// unchecked text would throw NumberFormatException here.
		int portValue = Integer.parseInt(portTextField.getText());
		config.setPortNumber(portValue);
		int sslPortValue = Integer.parseInt(sslPortTextField.getText());
		config.setSSLPortNumber(sslPortValue);
		config.setAllowSslRedirect(allowSslRedirectCheckBox.isSelected());
		config.setPasswordString(new String(passwordTextField.getPassword()));
		// getSelectedSslSupport also sets the TLS combo's enabled state as a side effect.
		config.setSSLMode(getSelectedSslSupport());
		// selected options for lesser security
		config.setTlsMode(getTlsMode());
		config.setSelectUnSignedAddon(getSelectedSignedAddon());
		config.setSoapMode(getAllowSOAPOverHTTPMode());
		try {
			// All setters above only change config in memory; this call persists them. A failure
			// is logged, traced and shown but not returned to onApply.
			config.writeConfig();
		}
		catch (AbstractSettingsManager.CJConfigurationException e) {
			String msg = "Unable to save Web Server configuration information.";
			CJProduct.logFault(msg, e);
			if (trace.general) trace.error(msg + e.getMessage());
			JOptionPane.showMessageDialog(this, msg + e.getMessage(), "Error Validating Field", JOptionPane.ERROR_MESSAGE);
		}
	}

	private SSLMode getSelectedSslSupport() {
		// Labels are compared ignoring case, and any label other than the two single-protocol ones
		// counts as both.
		final String selected = sslSupportComboBox.getSelectedItem().toString();
		if (selected.equalsIgnoreCase(HTTPS_ONLY)) {
			tlsProtocol.setEnabled(true); // Enable TLS Protocol for HTTPS option
			return SSLMode.on;
		} else if (selected.equalsIgnoreCase(HTTP_ONLY)) {
			tlsProtocol.setEnabled(false); // disable TLS Protocol for HTTP only
			return SSLMode.off;
		} else {
			tlsProtocol.setEnabled(true); // Both HTTP and HTTPS
			return SSLMode.both;
		}
	}

	private TLSMode getTlsMode() {
		Object selectedItem = tlsProtocol.getSelectedItem();
		// equals on the selected Object against the constants; anything else, null included,
		// yields TLS 1.3.
		if (ALLOW_TLS_11.equals(selectedItem)) {
			return TLSMode.TLSv1_1;
		} else if (ALLOW_TLS_12.equals(selectedItem)) {
			return TLSMode.TLSv1_2;
		}
		return TLSMode.TLSv1_3;
	}

	private SOAPMode getAllowSOAPOverHTTPMode() {
		return allowSOAPOverHTTPCheckBox.isSelected() 
		? SOAPMode.allowsoapoverhttp : SOAPMode.soapdefaultmode;
	}	

	private UnSignedAddon getSelectedSignedAddon() {
		return signedAddonCheckBox.isSelected() 
		? UnSignedAddon.allowunsignedaddon : UnSignedAddon.blockunsignedaddon;
	}

	private static void validateIPAddress(final String addrass) throws WebServerException {
		// Blank or whitespace-only input passes; anything else must validate as an IPv4 address
		// with version 4.
		if (addrass.trim().length() == 0)  // a blank address is allowed
			return;
		try {
			final int IP_ADDRESS_V4 = 4;
			ConfigNodeValidation.validateIPAddress(IP_ADDRESS_V4, addrass);
		}
		catch (ConfigNodeValidationException e) {
			String msg = e.toString();
			// The validation failure's text becomes the message and the original exception is kept
			// as the cause.
			throw new WebServerException(msg, e);
		}
	}

	private void validatePortValue(final String fieldIdentifier, final String portNum) throws WebServerException {
		// prefix for every message: field name and the entered value
		final String addrass = fieldIdentifier + " '" + portNum + "'\n";
		if (!CJIO.doOnlyLegalCharactersExistInString(portNum, ".", false, true, false)) {

			throw new WebServerException(addrass + "Invalid port value entered. Port number can only contain digits.");
		}
		try {
			int portNumVal = Integer.parseInt(portNum);
			// 1 to 65535 is the range of a TCP port: 8080 passes, while 0 and 70000 fail.
			if (portNumVal < 1 || portNumVal > 65535) {
				throw new WebServerException(addrass + "Invalid port value entered. Port number must be between 1 and 65535.");
			}
		}
		catch (NumberFormatException nfe) {
			// Text that passes the character check but can't be parsed, such as a number too large
			// for int, gets the range message.
			throw new WebServerException(addrass + "Invalid port value entered. Port number must be between 1 and 65535.");
		}
	}

	public static class WebServerException extends Exception {
		/**
		 * Kept separately because the one-argument constructor passes nothing to Exception, so
		 * getMessage there returns null; toString is the accessor used by this panel.
		 */
		private String message;

		public WebServerException(String message) {
			this.message = message;
		}

		public WebServerException(String message, Throwable reason) {
			super(reason);
			this.message = message;
		}

		public String toString() {
			return message;
		}
	}
	
	// Reports whether the text is a valid IPv4 address; filters the discovered local addresses.
	boolean isValidIpAddessChoice(String addy) {
		try {
			ConfigNodeValidation.validateIPAddress(4, addy);
			return true;
		}
		catch (ConfigNodeValidationException e) {
			return false;
		}
	}
	
	
	// Resolves the local host name to all of its addresses and keeps only those that pass the IPv4
	// check, normalized where possible. An UnknownHostException or SecurityException is only
	// traced, so the list may be empty or partial.
	private List getIpAddresses() {
		final List<String> ipAddressList = new ArrayList<String>();
		InetAddress ipAddresses[] = null;
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			final String host = inetAddress.getHostName();
			ipAddresses = InetAddress.getAllByName(host);
			if (ipAddresses != null && ipAddresses.length > 0) {
				for (int i = 0; i < ipAddresses.length; i++) {
					String anAddress = ipAddresses[i].toString();
					int slashIndex = anAddress.indexOf("/");
					if (slashIndex != -1) {
						anAddress = anAddress.substring(slashIndex + 1);
					}
					// A scope zone after a percent sign is cut off before validation.
					int zoneIndex = anAddress.indexOf("%");
					if (zoneIndex != -1) {
						anAddress = anAddress.substring(0, zoneIndex);
					}
					if (isValidIpAddessChoice(anAddress)) {
						try {
							// If normalization fails, the unnormalized address is still added.
							anAddress = CJCommUtility.normalizeIPAddress(anAddress, false);
						}
						catch (CJDataValueFormatException e) {
							// Nothing to do here
						}
						ipAddressList.add(anAddress);
					}
				}
			}
		}
		catch (UnknownHostException e) {
			final String msg = "Error getting hostname:";
			if (trace.general)
				trace.error(msg + e.getMessage());
		}
		catch (SecurityException e) {
			final String msg = "Error getting IP Address list:";
			if (trace.general)
				trace.error(msg + e.getMessage());
		}
		return ipAddressList;
	}
}
