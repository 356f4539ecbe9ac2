/*
 * Builds the Swing panel where the user picks a service port, RNet (serial) or IP connection,
 * fills in its settings, and connects or cancels through the owning ConnectionDialog. The
 * constructor builds the sub-panels top to bottom, then the radio buttons decide which sub-panel
 * is enabled and which ConnectionType the dialog is told about. The connect button is enabled only
 * while the active sub-panel's inputs pass validation, and it is re-checked each time an octet
 * field or BACnet port panel reports a change. connect() builds an IpConfig through the factory
 * for the selected type, keeps it in the ipConfig field for getIpConfig, and shuts it down when
 * connecting fails. disconnect() shuts down the current instance of each of the three IpConfig
 * kinds.
 */
package com.callazo.green.apploader.ipconfig;

import com.callazo.green.apploader.ConnectionType;
import com.callazo.green.comm.bacnet.IpConfig;
import com.callazo.green.comm.bacnet.IpConfigOverIp;
import com.callazo.green.comm.bacnet.IpConfigOverIpServicePort;
import com.callazo.green.comm.bacnet.IpConfigOverLocalPort;
import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.comm.connection.IPServicePortConnection;
import com.callazo.green.commbase.BaudRates;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.comm.connection.ConnectionManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Panel for choosing and configuring the connection to a connection device
 * over the service port, RNet or IP.
 */
public class ConnectionPanel extends JPanel
{
    /**
     * Owning dialog: it is told the chosen ConnectionType and carries out connect and hide for the
     * two buttons.
     */
    private ConnectionDialog connDialog;

    /**
     * The sub-panels are fields, not locals, so the enable methods can toggle them after
     * construction.
     */
    private JPanel servicePortPanel = new JPanel();
    private JPanel rnetPanel = new JPanel();
    private JPanel ipPanel = new JPanel();

    // RNet Pannel items
    private JLabel accessPortLabel = new JLabel("Access Port:");
    private JLabel baudRateLabel = new JLabel("Baud Rate:");
    /**
     * Shows the outcome of connect(); the default-resources path clears it to an empty string.
     */
    private JLabel statusLabel = new JLabel();

    // IP Pannel items
    private JLabel ipLabel = new JLabel();

    // Service port panel items
    private JLabel spIpLabel = new JLabel();

    /**
     * The four octet fields of the IP panel in address order; getIpAddressString reads exactly
     * indices 0 to 3.
     */
    private List<OctetTextField> ipFields = new ArrayList<>();
    /**
     * The four octet fields of the service port panel, filled and read the same way as ipFields.
     */
    private List<OctetTextField> spIpFields = new ArrayList<>();

    /**
     * Port panel of the IP section; connect() and the IP validation parse its text as an int.
     */
    private BACnetPortPanel bacnetPortPanel;
    /**
     * Port panel of the service port section, parsed in the same way by the service-port
     * validation and connect().
     */
    private BACnetPortPanel spBacnetPortPanel;

    /**
     * Holds the network number text that connect() parses and passes into the service-port
     * connection parameters.
     */
    private NetworkNumberPanel networkNumberPanel;

    private TitledBorder rnetTitle = BorderFactory.createTitledBorder("RNet");
    private TitledBorder ipTitle = BorderFactory.createTitledBorder("IP");
    private TitledBorder servicePortTitle = BorderFactory.createTitledBorder("Service Port");
    private TitledBorder connectionTypeTitle = BorderFactory.createTitledBorder("Connection Type");

    /**
     * Replaced in initRNetPanel by a combo filled with the serial ports found at that time, so the
     * initial empty instance is never shown.
     */
    private JComboBox accessPortComboBox = new JComboBox();
    private JComboBox baudRateComboBox = new JComboBox();

    /**
     * Starts disabled in the constructor and is later switched only by the enable and validation
     * methods.
     */
    private JButton connectButton = new JButton();
    private JButton cancelButton = new JButton();

    private JRadioButton rnetRadioButton = new JRadioButton();
    private JRadioButton ipRadioButton = new JRadioButton();
    private JRadioButton servicePortRadioButton = new JRadioButton();

    /**
     * Used both as the text of the separator labels between octet fields and as the joiner when
     * the four octets become one address string.
     */
    private static final String ipSeparatorValue = ".";
    /**
     * Fixed height shared by both RNet combo boxes.
     */
    private static final int MaxFieldHeight = 22;
    private static final int StatusPanelHeight = 24;

    /**
     * Result of the most recent connect() call; it stays set after a failed attempt, which then
     * shuts it down.
     */
    private IpConfig ipConfig = null;

    public ConnectionPanel(ConnectionDialog connDialog)
    {
        this.connDialog = connDialog;
        // Kept off until a validation pass finds the selected connection's inputs usable.
        connectButton.setEnabled(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        statusLabel.setForeground(new Color(113, 111, 100));

        // Each init method creates the components the enable methods use, such as
        // spBacnetPortPanel and networkNumberPanel, so all of them must run before
        // connectionTypeButtonListener below.
        add(initConnectionTypePanel());
        add(Box.createRigidArea(new Dimension(0, 10)));

        add(initServicePortPanel());
        add(Box.createRigidArea(new Dimension(0, 7)));

        add(initRNetPanel());
        add(Box.createRigidArea(new Dimension(0, 7)));

        add(initIPPanel());
        add(Box.createRigidArea(new Dimension(0, 10)));

        add(buildButtonPanel());
        add(Box.createRigidArea(new Dimension(0, 15)));

        add(initStatusPanel());

        // Service port is the initial choice; setSelected fires no ActionEvent, so the listener is
        // called by hand below.
        servicePortRadioButton.setSelected(true);

        servicePortRadioButton.addActionListener(this::connectionTypeButtonListener);
        rnetRadioButton.addActionListener(this::connectionTypeButtonListener);
        ipRadioButton.addActionListener(this::connectionTypeButtonListener);

        // Applies the initial selection: it enables only the service port panel, validates its
        // defaults and reports SERVICE_PORT to the dialog.
        connectionTypeButtonListener(null);
        // A null language loads the UIManager fonts and the English texts, which also gives the
        // buttons and radio buttons their first labels.
        initResources(null);
    }

    /**
     * The event argument is never read, which is why the constructor can pass null.
     */
    private void connectionTypeButtonListener(ActionEvent e)
    {
        // Each enable call touches the connect button only when its panel is enabled, so the
        // button ends up reflecting the selected panel alone.
        enableRNetPanel(rnetRadioButton.isSelected());
        enableIPPanel(ipRadioButton.isSelected());
        enableServicePortPanel(servicePortRadioButton.isSelected());

        // The ButtonGroup lets only one button be selected, so at most one of these three branches
        // runs.
        if (rnetRadioButton.isSelected())
        {
            connDialog.setConnectionType(ConnectionType.RNET);
        }
        if (ipRadioButton.isSelected())
        {
            connDialog.setConnectionType(ConnectionType.IP);
        }
        if (servicePortRadioButton.isSelected())
        {
            connDialog.setConnectionType(ConnectionType.SERVICE_PORT);
        }
    }

    private JPanel initConnectionTypePanel()
    {
        JPanel connectionTypePanel = new JPanel();
        connectionTypePanel.setBorder(connectionTypeTitle);


        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        // The group keeps the three choices mutually exclusive; the listeners rely on that.
        ButtonGroup connectionTypeButtonGroup = new ButtonGroup();
        connectionTypeButtonGroup.add(servicePortRadioButton);
        connectionTypeButtonGroup.add(rnetRadioButton);
        connectionTypeButtonGroup.add(ipRadioButton);

        innerPanel.add(servicePortRadioButton);
        innerPanel.add(rnetRadioButton);
        innerPanel.add(ipRadioButton);

        connectionTypePanel.add(innerPanel);
        return connectionTypePanel;
    }

    private JPanel initServicePortPanel()
    {
        servicePortPanel.setBorder(servicePortTitle);
        servicePortPanel.setLayout(new BoxLayout(servicePortPanel, BoxLayout.Y_AXIS));

        initSpIpFields();

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new GridBagLayout());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        // The five-pixel right inset separates the label from the first octet field and is reset
        // before the fields are added.
        gridBagConstraints.insets.right = 5;

        innerPanel.add(spIpLabel, gridBagConstraints);

        gridBagConstraints.gridx++;

        // Zero right inset keeps the octet fields and dot labels packed tightly together.
        gridBagConstraints.insets.right = 0;

        // This advances gridBagConstraints.gridx for each field and separator it places, so the
        // constraints are not reusable afterwards without a reset.
        addFieldsToGridBagLayout(innerPanel, spIpFields, gridBagConstraints);

        Dimension fixedDimension = new Dimension(40, 22);
        fixFieldDimensions(spIpFields, fixedDimension);

        // The method reference binds to the BACnetPortPanel overload of hasChangedStateChange, so
        // edits to the port re-run validation.
        spBacnetPortPanel =  new BACnetPortPanel(this::hasChangedStateChange);
        // With this default port and empty octets, the first validation fails, so the connect
        // button stays off until an address is typed.
        spBacnetPortPanel.initValue("47808");

        networkNumberPanel =  new NetworkNumberPanel();
        // Default network number, parsed as an int by connect() on the service-port path.
        networkNumberPanel.initValue("65535");

        servicePortPanel.add(innerPanel);
        servicePortPanel.add(spBacnetPortPanel);
        servicePortPanel.add(Box.createVerticalStrut(10));
        servicePortPanel.add(networkNumberPanel);
        servicePortPanel.add(Box.createVerticalStrut(10));
        return servicePortPanel;
    }

    private JPanel initRNetPanel()
    {
        rnetPanel.setBorder(rnetTitle);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new GridBagLayout());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));


        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets.left = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.fill = GridBagConstraints.NONE;

        // populate the access port combo box; default to the first available port
        Object[] serialPorts = SerialPortManager.getAvaliableSerialPorts().toArray();
        // The port list is read once here; ports that appear later are not offered.
        accessPortComboBox = new JComboBox(serialPorts);
        if (serialPorts.length > 0)
        {
            accessPortComboBox.setSelectedIndex(0);
        }

        // add access port input to panel
        initRNetPanelHelper(innerPanel, accessPortLabel, gridBagConstraints, accessPortComboBox);

        // initRNetPanelHelper advanced gridx and set a five-pixel left inset, so both are reset
        // here to start the baud-rate row in column 0.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets.left = 0;

        // populate the baud rate combo box; default to 115200
        baudRateComboBox = new JComboBox(BaudRates.values());
        // setSelectedItem on this non-editable combo keeps the current selection if the value is
        // absent from BaudRates.values().
        baudRateComboBox.setSelectedItem(BaudRates.BR_115200);

        // add baud rate input to panel
        initRNetPanelHelper(innerPanel, baudRateLabel, gridBagConstraints, baudRateComboBox);

        rnetPanel.add(innerPanel);

        return rnetPanel;
    }

    // helper to add a labelled combo box to the RNet panel
    private void initRNetPanelHelper(JPanel panel, JLabel label, GridBagConstraints gBC, JComboBox combo)
    {
        // Minimum and preferred sizes share a 100-pixel width; the maximum width is unbounded but
        // the height is capped at MaxFieldHeight.
        combo.setMinimumSize(new Dimension(100, MaxFieldHeight));
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, MaxFieldHeight));
        combo.setPreferredSize(new Dimension(100, MaxFieldHeight));
        combo.setEditable(false);

        panel.add(label, gBC);

        // Mutates the caller's constraints: the combo lands one column right with a five-pixel
        // gap, and the caller must reset them for the next row.
        gBC.insets.left = 5;
        gBC.gridx++;

        panel.add(combo, gBC);
    }

    private JPanel initIPPanel()
    {
        // The octet fields must exist before addFieldsToGridBagLayout and fixFieldDimensions read
        // the list below.
        initIpFields();

        ipPanel.setBorder(ipTitle);
        ipPanel.setLayout(new BoxLayout(ipPanel, BoxLayout.Y_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new GridBagLayout());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));


        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.fill = GridBagConstraints.NONE;

        gridBagConstraints.insets.right = 5;

        innerPanel.add(ipLabel, gridBagConstraints);

        // Cleared after placing the label so the octet fields and separators sit without extra
        // spacing.
        gridBagConstraints.insets.right = 0;

        gridBagConstraints.gridx++;

        addFieldsToGridBagLayout(innerPanel, ipFields, gridBagConstraints);

        Dimension fixedDimension = new Dimension(40, 22);
        fixFieldDimensions(ipFields, fixedDimension);

        bacnetPortPanel =  new BACnetPortPanel(this::hasChangedStateChange);
        bacnetPortPanel.initValue("47808");

        ipPanel.add(innerPanel);
        ipPanel.add(bacnetPortPanel);
        ipPanel.add(Box.createVerticalStrut(10));

        return ipPanel;
    }

    private void initIpFields()
    {
        for (int onField = 0; onField < 4; onField++)
        {
            // The method reference binds to the OctetTextField overload, so every octet edit
            // re-runs validation for the selected type.
            OctetTextField octetField = new OctetTextField(this::hasChangedStateChange);
            octetField.setDocument(new OctetDocument(octetField));
            // Turns off the changed-state highlight for these fields.
            octetField.setHightlightIsChanged(false);
            ipFields.add(octetField);
        }
    }

    private void initSpIpFields()
    {
        for (int onField = 0; onField < 4; onField++)
        {
            OctetTextField octetField = new OctetTextField(this::hasChangedStateChange);
            octetField.setDocument(new OctetDocument(octetField));
            octetField.setHightlightIsChanged(false);
            spIpFields.add(octetField);
        }
    }

    private Component buildButtonPanel()
    {
        // Delegates to the dialog; the dialog decides when this panel's connect() runs.
        connectButton.addActionListener(e -> connDialog.connect());
        // Cancel only hides the dialog; it does not call disconnect().
        cancelButton.addActionListener(e -> connDialog.setVisible(false));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(connectButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    private JPanel initStatusPanel()
    {
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));

        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        // The height is fixed at StatusPanelHeight while the width can stretch to fill the panel.
        statusLabel.setPreferredSize(new Dimension(40, StatusPanelHeight));
        statusLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, StatusPanelHeight));
        statusLabel.setMinimumSize(new Dimension(1, StatusPanelHeight));

        statusPanel.add(statusLabel);

        return statusPanel;
    }

    private void enableRNetPanel(boolean enable)
    {
        rnetPanel.setEnabled(enable);
        accessPortLabel.setEnabled(enable);
        baudRateLabel.setEnabled(enable);
        accessPortComboBox.setEnabled(enable);
        baudRateComboBox.setEnabled(enable);

        // The cast assumes the serial port list holds Strings; an empty port list yields a null
        // selection.
        String accessPort = (String)accessPortComboBox.getSelectedItem();
        // With RNet enabled, the button needs only a non-empty port name; the baud rate always has
        // a selection.
        if (enable)
        {
            if (accessPort == null || accessPort.isEmpty())
            {
                connectButton.setEnabled(false);
            }
            else
            {
                connectButton.setEnabled(true);
            }
        }
    }

    private void enableServicePortPanel(boolean enable)
    {
        servicePortPanel.setEnabled(enable);
        spBacnetPortPanel.setEnabled(enable);
        networkNumberPanel.setEnabled(enable);
        spIpLabel.setEnabled(enable);
        for (OctetTextField octetTextField : spIpFields)
        {
            octetTextField.setEnabled(enable);
        }
        // Validation runs only while the panel is enabled, so disabling it leaves the button to
        // the panel being enabled.
        if (enable)
        {
            enableConnectButtonForSP();
        }
    }

    private void enableIPPanel(boolean enable)
    {
        ipPanel.setEnabled(enable);
        ipLabel.setEnabled(enable);
        bacnetPortPanel.setEnabled(enable);
        for (OctetTextField octetTextField : ipFields)
        {
            octetTextField.setEnabled(enable);
        }

        if (enable)
        {
            enableConnectButtonForIP();
        }
    }

    /**
     * A failure to parse the port or to validate the address, reported as either caught exception,
     * leaves the button disabled; otherwise the port range check decides.
     */
    private void enableConnectButtonForIP()
    {
        boolean enabled;
        try
        {
            String ipAddress = getIpAddressString(ipFields);
            // An empty or non-numeric port text throws NumberFormatException here, for example
            // while the field is being cleared.
            int bacnetPortNumber = Integer.parseInt(bacnetPortPanel.getText());

            CJCommUtility.validateIPv4Address(ipAddress, false);
            // For example, the default 47808 enables the button only if isPortOutOfRange returns
            // false for it and the address has already validated.
            enabled = !CJCommUtility.isPortOutOfRange(bacnetPortNumber);
        }

        catch(CJDataValueFormatException | NumberFormatException e)
        {
            enabled = false;
        }
        connectButton.setEnabled(enabled);
    }

    /**
     * Same checks as the IP variant but against the service port fields; the port is parsed first,
     * which makes no difference because both failures are caught.
     */
    private void enableConnectButtonForSP()
    {
        boolean enabled;
        try
        {
            int spBacnetPortNumber = Integer.parseInt(spBacnetPortPanel.getText());
            String spIpAddress = getIpAddressString(spIpFields);

            CJCommUtility.validateIPv4Address(spIpAddress, false);
            enabled = !CJCommUtility.isPortOutOfRange(spBacnetPortNumber);
        }

        catch(CJDataValueFormatException | NumberFormatException e)
        {
            enabled = false;
        }
        connectButton.setEnabled(enabled);
    }

    /**
     * Giving the same size as preferred, minimum and maximum keeps each octet field at 40 by 22
     * whatever room the layout offers.
     */
    private void fixFieldDimensions(List<OctetTextField> octetTextFieldList, Dimension dimension)
    {
        for (OctetTextField octetTextField : octetTextFieldList)
        {
            octetTextField.setPreferredSize(dimension);
            octetTextField.setMaximumSize(dimension);
            octetTextField.setMinimumSize(dimension);
        }
    }

    /**
     * The list must not be empty, since the last element is fetched with size() - 1 after the
     * loop.
     */
    private void addFieldsToGridBagLayout(Container container, List<OctetTextField> octetTextFieldList,
                                          GridBagConstraints gridBagConstraints)
    {
        // Adds every field but the last, each followed by a dot label; with four fields starting
        // at gridx 1, the fields land in columns 1, 3 and 5, the dots in 2, 4 and 6, and the last
        // field in 7.
        for (int onTextField = 0; onTextField < octetTextFieldList.size() - 1; onTextField++)
        {
            container.add(octetTextFieldList.get(onTextField), gridBagConstraints);
            gridBagConstraints.gridx++;
            container.add(new JLabel(ipSeparatorValue), gridBagConstraints);
            gridBagConstraints.gridx++;
        }

        // add the last field
        container.add(octetTextFieldList.get(octetTextFieldList.size()-1), gridBagConstraints);
    }

    /**
     * A non-null language supplies one font and localized texts for every control; null falls back
     * to UIManager fonts and fixed English texts.
     */
    private void initResources(LanguageInfo language)
    {
        // This branch leaves the status label's font and text unchanged.
        if (language != null)
        {
            Font font = language.getFont();

            connectionTypeTitle.setTitleFont(font);
            servicePortRadioButton.setFont(font);
            rnetRadioButton.setFont(font);
            ipRadioButton.setFont(font);

            connectionTypeTitle.setTitle(language.getText("connection.connection-type.title"));
            servicePortRadioButton.setText(language.getText("connection.connection-type.serviceport"));
            rnetRadioButton.setText(language.getText("connection.connection-type.rnet"));
            ipRadioButton.setText(language.getText("connection.connection-type.ip"));

            rnetTitle.setTitleFont(font);

            rnetTitle.setTitle(language.getText("connection.connection-type.rnet.title"));
            accessPortLabel.setFont(font);
            accessPortLabel.setText(language.getText("connection.connection-type.rnet.access-port"));
            baudRateLabel.setFont(font);
            baudRateLabel.setText(language.getText("connection.connection-type.rnet.baud-rate"));

            ipTitle.setTitleFont(font);

            ipTitle.setTitle(language.getText("connection.connection-type.ip.title"));

            ipLabel.setFont(font);
            ipLabel.setText(language.getText("connection.connection-type.ip.ip-address"));

            servicePortTitle.setTitleFont(font);

            servicePortTitle.setTitle(language.getText("connection.connection-type.serviceport.title"));

            spIpLabel.setFont(font);
            spIpLabel.setText(language.getText("connection.connection-type.ip.ip-address"));


            connectButton.setFont(font);
            connectButton.setText(language.getText("connection.button.connect"));

            cancelButton.setFont(font);
            cancelButton.setText(language.getText("connection.button.cancel"));
        }
        else
        {
            // Labels and titled borders take the label font, while buttons and radio buttons take
            // the button font.
            Font labelFont = UIManager.getFont("Label.font");
            Font buttonFont = UIManager.getFont("Button.font");

            connectionTypeTitle.setTitleFont(labelFont);
            servicePortRadioButton.setFont(buttonFont);
            rnetRadioButton.setFont(buttonFont);
            ipRadioButton.setFont(buttonFont);

            connectionTypeTitle.setTitle("Connection Type");
            servicePortRadioButton.setText("Service Port");
            rnetRadioButton.setText("RNet");
            ipRadioButton.setText("IP");

            servicePortTitle.setTitleFont(labelFont);

            servicePortTitle.setTitle("Service Port");

            rnetTitle.setTitleFont(labelFont);

            rnetTitle.setTitle("RNet");

            spIpLabel.setFont(labelFont);
            spIpLabel.setText("IP Address:");

            ipTitle.setTitleFont(labelFont);

            ipLabel.setFont(labelFont);

            ipTitle.setTitle("IP");

            ipLabel.setText("IP Address:");

            accessPortLabel.setFont(labelFont);
            baudRateLabel.setFont(labelFont);
            accessPortLabel.setText("Access Port:");
            baudRateLabel.setText("Baud Rate:");

            connectButton.setFont(buttonFont);
            connectButton.setText("Connect");

            cancelButton.setFont(buttonFont);
            cancelButton.setText("Cancel");

            statusLabel.setFont(labelFont);
            // Clears any earlier connection result.
            statusLabel.setText("");
        }

        // Runs for both branches, so the octet documents always receive the current language,
        // including null.
        setOctetLanguageInfo(ipFields, language);
        setOctetLanguageInfo(spIpFields, language);
    }

    /**
     * The cast relies on each field's document having been set to an OctetDocument in initIpFields
     * or initSpIpFields.
     */
    private void setOctetLanguageInfo(List<OctetTextField> octetTextFieldList, LanguageInfo language)
    {
        for (OctetTextField octetTextField : octetTextFieldList)
        {
            ((OctetDocument) octetTextField.getDocument()).setLanguageInfo(language);
        }
    }

    /**
     * Connects using the selected connection type and shows the result in the status label.
     *
     * @return connection success
     */
    public boolean connect()
    {
        try
        {
            // Checked in the order service port, RNet, IP; IP is the fall-through when neither of
            // the others is selected.
            if (servicePortRadioButton.isSelected())
            {
                int bacnetPortNumber = Integer.parseInt(spBacnetPortPanel.getText());
                // The network number panel text, 65535 by default, must parse as an int, or
                // NumberFormatException sends control to the failure path.
                int networkNumber = Integer.parseInt(networkNumberPanel.getText());
                // The laptop address, the device's service port address and the subnet mask come
                // from IPServicePortConnection, while only the device's BACnet address is taken
                // from the octet fields.
                String laptopIP = IPServicePortConnection.getIPAddressAssignmentFromRouter();
                String connectionDeviceSerPortIPAddress = IPServicePortConnection.getConnectionDeviceIPAddress();
                String connectionDevBACnetIPAddress = getIpAddressString(spIpFields);
                String subnetMask = IPServicePortConnection.getSubnetMask();
                System.out.println("laptopIP="+laptopIP+"  and Conn dev Ser Port IP= "+connectionDeviceSerPortIPAddress
                                    + "  and Conn dev BACnet IP= "+connectionDevBACnetIPAddress+ "subnetMask = " + subnetMask
                                    + " bacnetPort=" + bacnetPortNumber);

                // The laptop side uses the BACnet port and network number typed in the service
                // port panel.
                IPConnection.IPConnectionParameters laptopIPConnParams =
                          new IPConnection.IPConnectionParameters(laptopIP,
                          subnetMask, bacnetPortNumber, networkNumber);
                laptopIPConnParams.setName("IPServicePortConnection");

                // The device is reached at its service port address and configured through its
                // BACnet address and the same port number.
                ipConfig = IpConfigOverIpServicePort.getIpConfig(laptopIPConnParams,
                        connectionDeviceSerPortIPAddress, connectionDevBACnetIPAddress, bacnetPortNumber);
            }
            else
            if (rnetRadioButton.isSelected())
            {
                String commPort = (String )accessPortComboBox.getSelectedItem();
                // The selection is cast to BaudRates and then mapped to its numeric rate, such as
                // 115200 for the default.
                int baudRate = ((BaudRates) baudRateComboBox.getSelectedItem()).getBaudRate();

                ipConfig = IpConfigOverLocalPort.getIpConfig(commPort, baudRate);
            }
            else
            {
                // Only the IP path sets up the comm environment first.
                setupCommEnvironment();
                int bacnetPortNumber = Integer.parseInt(bacnetPortPanel.getText());
                String ipAddress = getIpAddressString(ipFields);

                ipConfig = IpConfigOverIp.getIpConfig(ipAddress, bacnetPortNumber);
            }

            // A config that reports a bad connection falls through to the failure handling below,
            // just like an exception.
            if (ipConfig.isConnectionGood())
            {
                statusLabel.setText("Connection successful");
                return true;
            }
        }

        catch (CJException | NumberFormatException e)
        {
            // failure is reported through the status label below
        }

        // Runs after a CJException, an unparsable number or a bad connection. ipConfig may still
        // hold the config from an earlier call if the exception came before assignment.
        statusLabel.setText("Unable to establish connection");
        // Null only when no call has ever produced a config, for example when the first attempt
        // fails before assignment.
        if (ipConfig != null)
        {
            ipConfig.cleanUpAndShutdown();
        }
        return false;
    }

    /**
     * Wrapper around ConnectionManager.initializeCommEnvironment, called only from the IP path of
     * connect().
     */
    private void setupCommEnvironment()
    {
        ConnectionManager.initializeCommEnvironment();
    }

    /**
     * Shuts down any current instance of all three config kinds, whatever type is selected.
     */
    public void disconnect()
    {
        // This local variable shadows the field, so the field returned by getIpConfig keeps its
        // reference.
        IpConfig ipConfig = IpConfigOverIp.getCurrentInstance();
        if (ipConfig != null)
        {
            ipConfig.cleanUpAndShutdown();
        }

        ipConfig = IpConfigOverLocalPort.getCurrentInstance();
        if (ipConfig != null)
        {
            ipConfig.cleanUpAndShutdown();
        }

        ipConfig = IpConfigOverIpServicePort.getCurrentInstance();
        if (ipConfig != null)
        {
            ipConfig.cleanUpAndShutdown();
        }
    }

    /**
     * If newBaudRate is not among the combo items, this non-editable combo keeps its current
     * selection; the connect button is not re-evaluated.
     */
    public void setBaudRate(BaudRates newBaudRate)
    {
        baudRateComboBox.setSelectedItem(newBaudRate);
    }

    /**
     * If the port is not in the list built at startup, the selection stays as it was.
     */
    public void setCommPort(String newCommPort)
    {
        accessPortComboBox.setSelectedItem(newCommPort);
    }

    /**
     * Selects the matching radio button and refreshes the sub-panels directly, since setSelected
     * fires no ActionEvent to the listener.
     */
    public void setConnectionType(ConnectionType newConnectionType)
    {
        // The dialog receives the requested type as given, even when the default branch below
        // selects IP for it.
        connDialog.setConnectionType(newConnectionType);
        switch (newConnectionType)
        {
            case RNET:
                rnetRadioButton.setSelected(true);
                break;
            case SERVICE_PORT:
                servicePortRadioButton.setSelected(true);
                break;
            // Any constant other than RNET or SERVICE_PORT selects IP.
            default:
                ipRadioButton.setSelected(true);
        }

        // The enable calls run in a different order than in the listener, but only the enabled
        // panel updates the connect button, so the result is the same.
        enableServicePortPanel(servicePortRadioButton.isSelected());
        enableRNetPanel(rnetRadioButton.isSelected());
        enableIPPanel(ipRadioButton.isSelected());
    }

    /**
     * May be null before the first connect(), and may hold a config that a failed attempt has
     * already shut down.
     */
    public IpConfig getIpConfig()
    {
        return ipConfig;
    }

    private String getIpAddressString(List<OctetTextField> octetTextFieldList)
    {
        return octetTextFieldList.get(0).getText() + ipSeparatorValue +
                octetTextFieldList.get(1).getText() + ipSeparatorValue +
                octetTextFieldList.get(2).getText() + ipSeparatorValue +
                octetTextFieldList.get(3).getText();
    }

    /**
     * Change callback from the octet fields; the changed flag is ignored, and nothing runs while
     * RNet is selected.
     */
    public void hasChangedStateChange(OctetTextField octetTextField, boolean changed)
    {
        if (servicePortRadioButton.isSelected())
        {
            enableConnectButtonForSP();
        }
        else
        if (ipRadioButton.isSelected())
        {
            enableConnectButtonForIP();
        }
    }

    /**
     * Change callback from either BACnet port panel, handled the same way: the inputs of the
     * selected type are re-validated regardless of which panel changed.
     */
    public void hasChangedStateChange(BACnetPortPanel bacnetPortPanel, boolean changed)
    {
        if (servicePortRadioButton.isSelected())
        {
            enableConnectButtonForSP();
        }
        else
        if (ipRadioButton.isSelected())
        {
            enableConnectButtonForIP();
        }
    }
}
