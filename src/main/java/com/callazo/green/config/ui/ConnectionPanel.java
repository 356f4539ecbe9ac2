/*
 * Shows and saves serial-link settings as five combo boxes: port, baud rate, data bits, parity and
 * stop bits. setupUI reloads the resource bundle, clears and lays out the boxes, then fills each
 * one from the detected ports or the NetworkEapiProtocol choices, preselecting the value held in
 * the controller's preferences. onApply writes the current selections back under the same keys
 * ("port", "baud", "databits", "parity", "stopbits"). The port box is filled first because the
 * other four setters check whether it is enabled.
 */
package com.callazo.green.config.ui;

import com.callazo.green.comm.bacnet.NetworkEapiProtocol;
import com.callazo.green.comm.bacnet.SetupManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.SortedComboBox;
import com.callazo.green.config.ui.utility.ComponentUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;

public class ConnectionPanel extends BasicBasePanel
{
	private static final CJTrace trace = new CJTrace(ConnectionPanel.class);

	private JComboBox portComboBox = new SortedComboBox();
	private JComboBox baudComboBox = new JComboBox();
	private JComboBox dataBitsComboBox = new JComboBox();
	private JComboBox parityComboBox = new JComboBox();
	private SortedComboBox stopBitsComboBox = new SortedComboBox();
	private SetupManager setupManager = new SetupManager();
	private PropertyResource setupManagerProperties = null;
	/**
	 * Looked up on the first setComPortsChoices call and reused on every later setupUI, so ports
	 * that appear afterwards are not listed.
	 */
	List comPorts = null;
	private ConfigMainFrame configMainFrame = null;

	public ConnectionPanel(ConfigMainFrame configMainFrame)
	{
		super();
		this.configMainFrame = configMainFrame;
	}

	/**
	 * Takes the operator's locale, or English when none is set. The wrapper labels built later
	 * read setupManagerProperties, so this must run before any wrapper is created.
	 */
	private void setupResourceProperties()
	{
		Locale currentLocale = configMainFrame.getSiteBuilderController().getUserSession().getOperator().getUserLocale();
		if (currentLocale == null)
		{
			currentLocale = Locale.ENGLISH;
		}
		setupManagerProperties = new PropertyResource(currentLocale, "core");
	}


	@Override
	public void setupUI()
	{
		setupResourceProperties();
		// Everything is cleared first, so calling setupUI again rebuilds the panel without
		// duplicate components or items.
		this.removeAll();
		portComboBox.removeAllItems();
		baudComboBox.removeAllItems();
		dataBitsComboBox.removeAllItems();
		parityComboBox.removeAllItems();
		stopBitsComboBox.removeAllItems();

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
		this.setAlignmentX(LEFT_ALIGNMENT);

		add(ComponentUtility.getComponentWithHeaderPanel(portComboBox, "Port:"));
		add(ComponentUtility.getEtchedLine());
		add(ComponentUtility.getComponentWithHeaderPanel(baudComboBox, "Baud Rate:"));
		add(ComponentUtility.getEtchedLine());
		add(ComponentUtility.getComponentWithHeaderPanel(dataBitsComboBox, "Data Bits:"));
		add(ComponentUtility.getEtchedLine());
		add(ComponentUtility.getComponentWithHeaderPanel(parityComboBox, "Parity:"));
		add(ComponentUtility.getEtchedLine());
		add(ComponentUtility.getComponentWithHeaderPanel(stopBitsComboBox, "Stop Bits:"));

		// Ports go first. When none are found the port box is disabled, and each later setter then
		// disables its own box and leaves it empty.
		setComPortsChoices();
		setStopBitChoices();
		setParityChoices();
		setDataBitChoices();
		setBaudRateChoices();
	}

	private void setComPortsChoices()
	{
		if(null == comPorts)
		{
			comPorts = setupManager.getAvailableComPorts();
		}
		if (comPorts.size() > 0)
		{
			for (int i = 0; i < comPorts.size(); i++)
			{
				if (trace.general)
				{
					trace.info("Ports available:" + comPorts.get(i));
				}
			}

			// get the current property value
			String defaultPort = "COM1";
			// The fallback port depends on the OS and is used only when no "port" preference is
			// stored.
			if (CJProduct.isOsUnixBased())
			{
				defaultPort = "/dev/ttyS0";
			}
			String currentPort = configMainFrame.getSiteBuilderController().getPreferences().get("port", defaultPort).toString();
			Object selectedPort = null;
			for(Iterator iter = comPorts.iterator(); iter.hasNext();)
			{
				String port = (String)iter.next();
				portComboBox.addItem(port);
				if(port.equals(currentPort))
				{
					selectedPort = port;
				}
			}
			// A saved port that was not detected is still shown, with a suffix. For example, a
			// saved "COM3" becomes the item "COM3 (unavailable)", which onApply strips again
			// before saving.
			if(null == selectedPort)
			{
				currentPort = currentPort + " (unavailable)";
				portComboBox.addItem(currentPort);
				selectedPort = currentPort;
			}
			portComboBox.setSelectedItem(selectedPort);
		}
		else
		{
			portComboBox.setEnabled(false);
			if (trace.general)
			{
				trace.info("No serial ports available.");
			}
		}
	}

	private void setBaudRateChoices()
	{
		if (!portComboBox.isEnabled())
		{
			baudComboBox.setEnabled(false);
			return;
		}
		int[] rates = NetworkEapiProtocol.getBaudRateChoices();
		String currentBaudRateAsString = configMainFrame.getSiteBuilderController().getPreferences().get("baud", "115200").toString();
		// A non-numeric "baud" preference makes Integer.valueOf throw. The ints added below are
		// autoboxed to Integer, so setSelectedItem matches by equals. A saved rate that is not in
		// the list leaves the first item selected.
		Integer currentBaudRate = Integer.valueOf(currentBaudRateAsString);

		for(int index = 0; index < rates.length; index++)
		{
			baudComboBox.addItem(rates[index]);
		}
		baudComboBox.setSelectedItem(currentBaudRate);
	}

	private void setDataBitChoices()
	{
		if (!portComboBox.isEnabled())
		{
			dataBitsComboBox.setEnabled(false);
			return;
		}
		int[] bits = NetworkEapiProtocol.getDataBitChoices();
		String currentDataBitsAsString = configMainFrame.getSiteBuilderController().getPreferences().get("databits", "8").toString();
		Integer currentDataBits = Integer.valueOf(currentDataBitsAsString);

		for(int index = 0; index < bits.length; index++)
		{
			dataBitsComboBox.addItem(bits[index]);
		}
		dataBitsComboBox.setSelectedItem(currentDataBits);
	}

	private void setParityChoices()
	{
		if (!portComboBox.isEnabled())
		{
			parityComboBox.setEnabled(false);
		}
		else
		{
			// The stored "parity" value is cast to Integer. onApply writes it as an int for this
			// reason, unlike baud and data bits, which are stored as strings.
			setNumericConstantComboBox(parityComboBox, NetworkEapiProtocol.getParityChoices(), (Integer)configMainFrame.getSiteBuilderController().getPreferences().get("parity", NetworkEapiProtocol.PARITY_NONE.getInteger()));
		}
	}

	private void setStopBitChoices()
	{

		if (!portComboBox.isEnabled())
		{
			stopBitsComboBox.setEnabled(false);
		}
		else
		{
			setNumericConstantComboBox(stopBitsComboBox, NetworkEapiProtocol.getStopBitChoices(), (Integer)configMainFrame.getSiteBuilderController().getPreferences().get("stopbits", NetworkEapiProtocol.STOPBITS_1.getInteger()));
		}
	}

	/**
	 * Used for parityComboBox. The match is found while the items are inserted, and index 0 is
	 * kept when no choice equals currentValue.
	 */
	private void setNumericConstantComboBox(JComboBox comboBox, NumericConstant[] choices, Integer currentValue)
	{
		int selectedIndex = 0;
		for(int index = 0; index < choices.length; index++)
		{
			comboBox.addItem(new SetupManagerNumericConstantWrapper(choices[index]));
			if(currentValue.intValue() == choices[index].intValue())
			{
				selectedIndex = index;
			}
		}
		comboBox.setSelectedIndex(selectedIndex);
	}
	/**
	 * Chosen for stopBitsComboBox because that field is declared as SortedComboBox. The overload
	 * is picked from the declared type, not the runtime type.
	 */
	private void setNumericConstantComboBox(SortedComboBox comboBox, NumericConstant[] choices, Integer currentValue)
	{
		int selectedIndex = 0;
		for(int index = 0; index < choices.length; index++)
		{
			comboBox.addItem(new SetupManagerNumericConstantWrapper(choices[index]));
		}
		// the sorted box may reorder the items, so look up the selection after adding them all
		for(int index = 0; index < choices.length; index++)
		{
			// This loop assumes the box holds exactly the choices just added, which holds because
			// setupUI clears it beforehand.
			if(currentValue.intValue() == ((SetupManagerNumericConstantWrapper)comboBox.getItemAt(index)).nc.intValue())
			{
				selectedIndex = index;
			}
		}
		comboBox.setSelectedIndex(selectedIndex);
	}


	/**
	 * Pairs a constant with its display text. The text is computed once from the outer
	 * setupManagerProperties, and nc is kept so onApply can save the numeric value.
	 */
	private class SetupManagerNumericConstantWrapper
	{
		private NumericConstant nc = null;
		private String text = null;

		public SetupManagerNumericConstantWrapper(NumericConstant nc)
		{
			this.nc = nc;
			text = nc.toString(setupManagerProperties);
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	@Override
	public String toString()
	{
		return "Connections";
	}

	@Override
	public void onApply()
	{
		Object selectedPort = portComboBox.getSelectedItem();
		if(null != selectedPort)
		{
			String portString = selectedPort.toString();
			// Example: "COM3 (unavailable)" has the suffix at index 5, so substring(0, 4) gives
			// "COM3". The minus one drops the space in front of the suffix.
			if (portString.endsWith("(unavailable)"))
			{
				int index = portString.indexOf("(unavailable)");
				portString = portString.substring(0, index - 1).trim();
			}
			configMainFrame.getSiteBuilderController().getPreferences().put("port", portString);
		}
		Object selectedBaud = baudComboBox.getSelectedItem();
		// A disabled, empty box returns null here, so the stored preference is left as it was.
		if(null != selectedBaud)
		{
			configMainFrame.getSiteBuilderController().getPreferences().put("baud", selectedBaud.toString());
		}
		Object selectedBits = dataBitsComboBox.getSelectedItem();
		if(null != selectedBits)
		{
			configMainFrame.getSiteBuilderController().getPreferences().put("databits", selectedBits.toString());
		}
		SetupManagerNumericConstantWrapper selectedParity = (SetupManagerNumericConstantWrapper)parityComboBox.getSelectedItem();
		if(null != selectedParity)
		{
			configMainFrame.getSiteBuilderController().getPreferences().put("parity", selectedParity.nc.intValue());
		}
		SetupManagerNumericConstantWrapper selectedStopBits = (SetupManagerNumericConstantWrapper)stopBitsComboBox.getSelectedItem();
		if(null != selectedStopBits)
		{
			configMainFrame.getSiteBuilderController().getPreferences().put("stopbits", selectedStopBits.nc.intValue());
		}
	}

	@Override
	public String getUIHelpID()
	{
		return HelpLinks.HELP_LINK_27.toString();
	}

	@Override
	public boolean isValidPanel()
	{
		// There are no cross-field checks. Every combination offered by the boxes is accepted.
		return true;
	}
}
