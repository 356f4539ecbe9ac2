/*
 * Swing main window for opening a clipping file, entering its parameter values and running the
 * device actions Build, Download Memory, Modstat, Format, Apply and Status through the static
 * Apploader class. The menu bar picks the connection type, serial port and baud rate. Each menu
 * choice goes to Apploader at once and sets commUpdateNeeded, so the next Download or Modstat
 * first runs Apploader.updateComms. showOpenPanel builds the content from Apploader.clipper:
 * parameter fields above a scrolling log, with the action buttons below. Buttons unlock in stages:
 * Build first, then Format, Modstat and Download after a good build, then Apply and Status after a
 * good download; long actions run on new threads.
 */
package com.callazo.green.apploader;

import com.callazo.green.apploader.ipconfig.ConnectionDialog;
import com.callazo.green.apploader.ipconfig.ConnectionPanel;
import com.callazo.green.apploader.ipconfig.IPConfigDialog;
import com.callazo.green.commbase.BaudRates;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.common.ui.PreferencesAssistant;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultCaret;

/**
 * The constructor builds the menu bar once, while showEmptyPanel and showOpenPanel swap the
 * content pane; each showOpenPanel call recreates the log area, buttons and parameter fields.
 */
public class ApploaderPanel extends JFrame
{
    private static final String APP_NAME = "AppLoader";

    private JScrollPane scrollPane;
    private JTextArea outputArea;
    /**
     * Holds lines written by outputText before outputArea exists. It is static, so all instances
     * share it, and it becomes the starting text each time buildOpenContent creates the text area.
     */
    private static String outputAreaText = "";
    private JButton buildButton;
    private JButton formatButton;
    private JButton downloadButton;
    private JButton modstatButton;
    private JButton applyButton;
    private JButton statusButton;

    private JCheckBoxMenuItem preserveMenuItem;
    private JCheckBoxMenuItem enableAlarmsDelivery;

    /**
     * Every parameter field in par-data order, including fields hidden by a '*' label; Build sends
     * their texts to insertParData in this order.
     */
    private List<JTextField> textFields = new ArrayList<JTextField>();
    /**
     * The textFields whose par-data row is also in the edit data, kept in par-data order.
     * applyParams pairs their texts by position with the getEditData rows, and a successful
     * download re-enables only these.
     */
    private List<JTextField> textFieldsToEnable = new ArrayList<JTextField>();

    private List<JRadioButtonMenuItem> portRadioButtons = new ArrayList<JRadioButtonMenuItem>();
    private List<JRadioButtonMenuItem> baudRadioButtons = new ArrayList<JRadioButtonMenuItem>();
    JRadioButtonMenuItem ipConnButton;
    JRadioButtonMenuItem rnetConnButton;
    JRadioButtonMenuItem servicePortConnButton;
    JRadioButtonMenuItem ipv6ConnButton;
    private static final String CONN_IP = "IP";
    private static final String CONN_IPV6 = "IPv6";
    private static final String CONN_RNET = "Rnet";
    private static final String CONN_SERVICE_PORT = "Service Port";
    /**
     * Static; any connection, port or baud menu choice sets it. updateComms acts only while it is
     * true and clears it on success, and the build thread clears it when it finishes.
     */
    private static boolean commUpdateNeeded = false;

    /**
     * Must be set through setShowFormat before showOpenPanel, because buildButtonPanel reads it
     * only when deciding whether to add the Format button.
     */
    private boolean showFormat = false;


    public ApploaderPanel()
    {
        super(APP_NAME + " - " + CJProduct.getBuildVersion() + " " + CJProduct.getBuildDescription());

        JMenuBar menuBar = createMenuBar();
        setJMenuBar(menuBar);

        // The close operation is set to do nothing, so this listener alone handles closing:
        // Apploader.close runs before the JVM exits, the same as the Exit menu item.
        WindowListener wndCloser = new WindowAdapter()
        {
            public void windowClosing(WindowEvent windowEvent)
            {
                Apploader.close();
                System.exit(0);
            }
        };
        addWindowListener(wndCloser);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    public void setShowFormat(boolean showFormat)
    {
        this.showFormat = showFormat;
    }

    public void showEmptyPanel()
    {
        // Replaces any earlier content; invalidate and validate lay the frame out again after the
        // swap, before it is sized and shown.
        setContentPane(new JPanel());
        invalidate();
        validate();
        setSize(600, 400);
        setVisible(true);
    }

    public void showOpenPanel()
    {
        // Builds a new content tree on every call, so earlier fields, buttons and their enabled
        // states are dropped.
        JPanel content = buildOpenContent();

        setContentPane(content);
        invalidate();
        validate();
        setSize(new Dimension(900, 700));
        setVisible(true);
    }

    private JPanel buildOpenContent()
    {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Starts with any text that outputText buffered while no area existed.
        outputArea = new JTextArea(outputAreaText);
        outputArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) outputArea.getCaret();
        // With NEVER_UPDATE, appends neither move the caret nor scroll the view; outputText moves
        // the caret itself only when the view was already at the bottom.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

        scrollPane = new JScrollPane(outputArea);
        // A preferred width of 0 leaves the width to the layout; 350 sets the log's starting
        // height.
        scrollPane.setPreferredSize(new Dimension(0, 350));

        // The split with parameter fields is built only when the clipping has par data; otherwise
        // the log stands alone.
        if (Apploader.clipper != null && Apploader.clipper.hasParData())
        {
            final JComponent mainPanel = createInputFields();
            final JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainPanel, scrollPane);
            splitter.setAlignmentX(0);
            splitter.setOneTouchExpandable(true);

            // Each time the window is resized, confirm that after the resize is done, that the top
            // and bottom panel are resized properly.

            splitter.addComponentListener(new ComponentAdapter()
            {
                public void componentShown(ComponentEvent e)
                {
                    componentResized(e);
                }

                // Gives the parameter panel exactly its preferred height when that is under half
                // the splitter, and all extra space goes to the log; otherwise both sides share
                // size changes equally. Example: with a 600-pixel splitter, a 200-pixel panel puts
                // the divider at 201 with weight 0, and a 400-pixel panel resets to preferred
                // sizes with weight 0.5.
                public void componentResized(ComponentEvent e)
                {
                    Dimension size = splitter.getSize();
                    if (mainPanel.getPreferredSize().height < size.height/2)
                    {
                        splitter.setDividerLocation(mainPanel.getPreferredSize().height +1);
                        splitter.setResizeWeight(0.0);
                    }
                    else
                    {
                        splitter.resetToPreferredSizes();
                        splitter.setResizeWeight(0.5);
                    }
                }
            });
            content.add(splitter);
        }
        else
        {
            scrollPane.setAlignmentX(0);
            content.add(scrollPane);
        }

        content.add(Box.createRigidArea(new Dimension(0, 5)));

        // With no clipping there are no buttons at all; buildButtonPanel dereferences
        // Apploader.clipper, so it is called only under this check.
        if (Apploader.clipper != null)
        {
            JPanel buttonPanel = buildButtonPanel();
            buttonPanel.setAlignmentX(0);
            content.add(buttonPanel);
        }
        return content;
    }

    private JPanel buildButtonPanel()
    {
        buildButton = new JButton("Build");
        formatButton = new JButton("Format");
        downloadButton = new JButton("Download Memory");
        modstatButton = new JButton("Modstat");
        applyButton = new JButton("Apply");
        statusButton = new JButton("Status");
        JButton clearButton = new JButton("Clear");

        // Starting state: only Build and Clear can be pressed; later stages enable the rest.
        disableFormatModstatDownloadButtons();
        statusButton.setEnabled(false);
        applyButton.setEnabled(false);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(Box.createHorizontalGlue());    // center the buttons
        buttonPanel.add(buildButton);
        // Format is shown only when showFormat was set. The button still exists either way and is
        // toggled along with Modstat and Download.
        if (showFormat)
        {
            buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            buttonPanel.add(formatButton);
        }
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(downloadButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(modstatButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        // Apply and Status appear only for clippings that carry edit data or status data,
        // respectively.
        if (Apploader.clipper.hasEditData())
        {
            buttonPanel.add(applyButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        if (Apploader.clipper.hasStatData())
        {
            buttonPanel.add(statusButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        buttonPanel.add(clearButton);
        buttonPanel.add(Box.createHorizontalGlue());

        buildButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Locks Build and every connection, port and baud choice while the build runs, so
                // the settings cannot change partway through.
                disableBuildButton();
                disableCommButtons();

                List<String> values = new ArrayList<String>();

                // Each field is disabled as its text is read; the values keep textFields order,
                // hidden '*' fields included.
                for (JTextField field : textFields)
                {
                    String value = field.getText();
                    field.setEnabled(false);
                    values.add(value);
                }

                // insert all the values into the clipping
                Apploader.clipper.insertParData(values);

                (new Thread(new Runnable()
                {
                    // Runs on a new thread so the window stays responsive. On success the edited
                    // values are written quietly (applyParams with verbose false), Preserve
                    // Parameters is enabled when the clipping has object ids, and Format, Modstat
                    // and Download are enabled. On failure Build, every field and the connection
                    // menus are unlocked again so the values can be corrected.
                    public void run()
                    {
                        if (Apploader.build())
                        {
                            applyParams(false, false);
                            setPreserveParams();
                            enableFormatModstatDownloadButtons();
                            Apploader.outputText("Build complete.  Choose next action.");
                        }
                        else
                        {
                            Apploader.outputText("*** Build failed ***");
                            buildButton.setEnabled(true);
                            for (JTextField field : textFields)
                            {
                                field.setEnabled(true);
                            }
                            enableCommButtons();
                        }
                        // Cleared whether the build passed or failed, so menu choices made before
                        // this point no longer make updateComms run on the next Download or
                        // Modstat.
                        commUpdateNeeded = false;
                    }
                })).start();
            }
        });

        downloadButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Everything that could start another device action or change the link stays
                // disabled until the download ends.
                disableFormatModstatDownloadButtons();
                statusButton.setEnabled(false);
                applyButton.setEnabled(false);
                disableCommButtons();
                (new Thread(new Runnable()
                {
                    public void run()
                    {
                        // If updateComms fails, it re-enables Format, Modstat and Download itself.
                        // The communication menus are re-enabled here. Apply and Status, which
                        // were disabled above, remain disabled in that case.
                        if (!updateComms())
                        {
                            enableCommButtons();
                            return;
                        }
                        // The Preserve Parameters check box is passed as the preserve flag; it
                        // starts checked and is enabled only by setPreserveParams.
                        boolean isSuccessful = Apploader.download(preserveMenuItem.isSelected());
                        enableFormatModstatDownloadButtons();
                        enableCommButtons();
                        // Apply and Status become usable only after a successful download, and
                        // only the fields backed by edit data are unlocked again.
                        if (isSuccessful)
                        {
                            applyButton.setEnabled(true);
                            statusButton.setEnabled(true);

                            // only enable the new enabled parameter fields
                            for (JTextField textField : textFieldsToEnable)
                            {
                                textField.setEnabled(true);
                            }
                        }
                    }
                })).start();
            }
        }));

        modstatButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                (new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Modstat disables no buttons; it applies any pending comm change first
                        // and stops if that fails.
                        if (!updateComms())
                        {
                            return;
                        }
                        Apploader.modstat(new DownloadHelper());
                    }
                })).start();
            }
        }));

        formatButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                (new Thread(() -> {
                    // Format toggles the Format, Modstat and Download buttons around the call and
                    // does not apply pending comm changes.
                    disableFormatModstatDownloadButtons();
                    Apploader.formatModule();
                    enableFormatModstatDownloadButtons();
                })).start();
            }
        }));

        applyButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Runs on the event thread; verbose reports a missing edit list, and the second
                // flag goes to writeParams as fieldDataSession.
                applyParams(true, true);
            }
        }));

        statusButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Status runs on the event thread; a CJException from the status call is written
                // to the log instead of propagating.
                if (Apploader.clipper.hasStatData())
                {
                    try
                    {
                        new DownloadHelper().status(Apploader.clipper.getStatData());
                    }
                    catch (CJException e)
                    {
                        Apploader.outputText(e.getMessage());
                    }
                } else
                {
                    Apploader.outputText("**** No status list present ****");
                }
            }
        }));

        clearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Clears only the visible area; the text buffered in outputAreaText is left as it
                // is.
                outputArea.setText("");
            }
        });

        return buttonPanel;
    }

    /**
     * Writes the user's edited values for the clipping's edit rows through
     * DownloadHelper.writeParams. Values match by position, the n-th field in textFieldsToEnable
     * with the n-th edit row, so a count mismatch is reported and nothing is written. Errors from
     * writeParams are logged, not thrown. Build calls this with both flags false, the Apply button
     * with both true.
     */
    private void applyParams(boolean verbose, boolean fieldDataSession)
    {
        if (!Apploader.clipper.hasEditData())
        {
            if (verbose)
            {
                Apploader.outputText("**** No parameters to write ****");
            }
            return;
        }

        List<String[]> csvEditData = Apploader.clipper.getEditData();
        if (csvEditData.size() != textFieldsToEnable.size())
        {
            Apploader.outputText("Internal error: edit size=" + csvEditData.size() + " but field size="+textFieldsToEnable.size());
            return;
        }

        DownloadHelper dh = new DownloadHelper();
        try
        {
            List<String> values = new ArrayList<String>();

            for (JTextField field : textFieldsToEnable)
            {
                values.add(field.getText());
            }
            dh.writeParams(csvEditData, values, verbose, fieldDataSession);
        }
        catch (CJException e)
        {
            Apploader.outputText(e.getMessage());
        }
    }

    /**
     * Builds the parameter form from clipper.getParData: a label column and a field column, one
     * row per par-data entry, inside a scroll pane. It replaces textFields and textFieldsToEnable,
     * so it must run before Build or applyParams reads them.
     */
    private JComponent createInputFields()
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        TitledBorder titledBorder = BorderFactory.createTitledBorder("Parameters");
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);
        panel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));

        JPanel pLeft = new JPanel();
        pLeft.setLayout( new BoxLayout(pLeft, BoxLayout.Y_AXIS) );
        JPanel pRight = new JPanel();
        pRight.setLayout( new BoxLayout(pRight, BoxLayout.Y_AXIS) );

        textFields = new ArrayList<JTextField>();
        textFieldsToEnable = new ArrayList<JTextField>();
        int width = 100;

        List<String[]> csvParData = Apploader.clipper.getParData();
        List<String[]> csvEditData = Apploader.clipper.getEditData();

        for (int i = 0; i < csvParData.size(); i ++)
        {
            String[] parts = csvParData.get(i);
            // Element 3 of each par-data row holds the label text.
            String label = parts[3];
            JLabel jLabel = new JLabel(label);
            width = Math.max(width, jLabel.getPreferredSize().width);

            final JTextField field = new JTextField();

            // set the max so the text field doesnt get too tall
            Dimension preferredSize = new Dimension(field.getPreferredSize().width, jLabel.getPreferredSize().height);
            field.setPreferredSize(preferredSize);
            // Only the height is capped; the width maximum stays the field's own, so fields still
            // widen with the panel.
            Dimension maximumSize = new Dimension(field.getMaximumSize().width, jLabel.getMaximumSize().height);
            field.setMaximumSize(maximumSize);

            textFields.add(field);
            // List.contains uses equals, which for arrays compares identity. A field is therefore
            // enabled only when getEditData holds this very array object, not an equal copy.
            if (csvEditData.contains(parts))
            {
                textFieldsToEnable.add(field);
            }

            // fill in the text fields
            String useVal = Apploader.clipper.getUseValue(i, parts);
            field.setText(useVal);

            // A '*' label hides the row. The field is still created, filled and kept in
            // textFields, so its value is still sent on Build, but it is never shown.
            if (!label.equals("*"))
            {
                pLeft.add(Box.createRigidArea(new Dimension(0, 5)));
                pRight.add(Box.createRigidArea(new Dimension(0, 5)));
                pLeft.add(jLabel);
                pRight.add(field);
            }
        }

        // Glue at the bottom of both columns keeps the rows packed at the top, and the matching
        // 5-pixel gaps keep each label level with its field.
        pLeft.add(Box.createVerticalGlue());
        pRight.add(Box.createVerticalGlue());

        panel.add(pLeft);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(pRight);

        return new JScrollPane(panel);
    }

    /**
     * The menus appear on the bar in the order added here; IP Config sits directly on the bar, and
     * the trailing glue takes the leftover width.
     */
    private JMenuBar createMenuBar()
    {
        final JMenuBar menuBar = new JMenuBar();
        createFileMenu(menuBar);
        createOptionsMenu(menuBar);
        createConnectionMenu(menuBar);
        createPortMenu(menuBar);
        createBaudMenu(menuBar);

        createIPConfigMenu(menuBar);

        menuBar.add(Box.createHorizontalGlue());

        return menuBar;

    }

    private void createIPConfigMenu(final JMenuBar menuBar)
    {
        final JMenuItem mIPConfig = new JMenuItem("IP Config");
        // Fixing the minimum and maximum to the preferred size keeps the bar's layout from
        // stretching this bare menu item.
        mIPConfig.setMinimumSize(mIPConfig.getPreferredSize());
        mIPConfig.setMaximumSize(mIPConfig.getPreferredSize());
        mIPConfig.setMnemonic('i');
        mIPConfig.addActionListener(this::iPConfigActionListener);
        menuBar.add(mIPConfig);
    }

    private void createPortMenu(final JMenuBar menuBar)
    {
        final JMenu mPort = new JMenu("Access Port");
        mPort.setMnemonic('a');

        final ButtonGroup buttonGroup = new ButtonGroup();

        List<String> commPorts = SerialPortManager.getAvaliableSerialPorts();
        // Sorting compares names as strings, so COM10 comes before COM2.
        Collections.sort(commPorts); // sort the displayed port list

        String commPortPref = PreferencesAssistant.getSetting("port", "COM1", Apploader.class);

        JRadioButtonMenuItem defaultButton = null;
        for (int i = 0; i < commPorts.size(); i++)
        {
            final String portName = commPorts.get(i);
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(portName);
            // A later match overrides an earlier one, so the saved port wins when present,
            // otherwise the first port. Example: ports COM1 and COM3 with COM3 saved selects COM3,
            // while a saved COM9 selects COM1. With no ports nothing is selected and setCommPort
            // is not called.
            if (i == 0 || portName.equals(commPortPref))
            {
                defaultButton = item;
            }
            item.setSelected(false); // puts in normal state so can select for real later
            mPort.add(item);
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Apploader.setCommPort(item.getText());
                    commUpdateNeeded = true;
                }
            });
            portRadioButtons.add(item);
            buttonGroup.add(item);
        }

        if (defaultButton != null)
        {
            defaultButton.setSelected(true);
            // setSelected fires no ActionEvent, so the chosen port is passed to Apploader directly
            // here and commUpdateNeeded stays false.
            Apploader.setCommPort(defaultButton.getText());
        }
        menuBar.add(mPort);
    }

    private void createBaudMenu(final JMenuBar menuBar)
    {
        final JMenu mPort = new JMenu("Baud Rate");
        mPort.setMnemonic('b');
        final ButtonGroup buttonGroup = new ButtonGroup();

        // Only these two rates are offered. 115200 starts selected, but unlike the port menu
        // nothing is passed to setBaudRate at startup.
        String[] baudRates = { "115200", "38400" };

        for (int i = 0; i < baudRates.length; i++)
        {
            String baudRate = baudRates[i];
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(baudRate);
            item.setSelected(i==0);
            mPort.add(item);
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The item text doubles as the rate value, so the labels must stay numeric.
                    Apploader.setBaudRate(Integer.valueOf(item.getText()));
                    commUpdateNeeded = true;
                }
            });
            baudRadioButtons.add(item);
            buttonGroup.add(item);
        }
        menuBar.add(mPort);
    }

    /**
     * Puts the four connection choices in one button group; each listener sends its ConnectionType
     * to Apploader and flags a pending comm update. No setConnectionType call is made while the
     * menu is built.
     */
    private void createConnectionMenu(final JMenuBar menuBar)
    {
        final JMenu mConn = new JMenu("Connection");

        mConn.setMnemonic('c');
        final ButtonGroup buttonGroup = new ButtonGroup();

        servicePortConnButton = new JRadioButtonMenuItem(CONN_SERVICE_PORT);
        mConn.add(servicePortConnButton);
        servicePortConnButton.addActionListener(actionEvent -> {
            Apploader.setConnectionType(ConnectionType.SERVICE_PORT);
            commUpdateNeeded = true;
        });
        buttonGroup.add(servicePortConnButton);
        servicePortConnButton.setSelected(false);

        rnetConnButton = new JRadioButtonMenuItem(CONN_RNET);
        mConn.add(rnetConnButton);
        rnetConnButton.addActionListener(actionEvent -> {
            Apploader.setConnectionType(ConnectionType.RNET);
            commUpdateNeeded = true;
        });
        buttonGroup.add(rnetConnButton);
        rnetConnButton.setSelected(true); // pre-select the Rnet connection to start

        ipConnButton = new JRadioButtonMenuItem(CONN_IP);
        mConn.add(ipConnButton);
        ipConnButton.addActionListener(actionEvent -> {
            Apploader.setConnectionType(ConnectionType.IP);
            commUpdateNeeded = true;
        });
        buttonGroup.add(ipConnButton);
        menuBar.add(mConn);
        ipConnButton.setSelected(false);

        ipv6ConnButton = new JRadioButtonMenuItem(CONN_IPV6);
        mConn.add(ipv6ConnButton);
        ipv6ConnButton.addActionListener(actionEvent -> {
            Apploader.setConnectionType(ConnectionType.IPV6);
            commUpdateNeeded = true;
        });
        buttonGroup.add(ipv6ConnButton);
        menuBar.add(mConn);
        ipv6ConnButton.setSelected(false);
    }


    private void createOptionsMenu(final JMenuBar menuBar)
    {
        final JMenu mOptions = new JMenu("Options");

        mOptions.setMnemonic('o');

        preserveMenuItem = new JCheckBoxMenuItem("Preserve Parameters");
        preserveMenuItem.setMnemonic('p');
        // Ctrl+P toggles the option once it is enabled. It starts checked and disabled, and
        // setPreserveParams enables it after a successful build.
        preserveMenuItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, InputEvent.CTRL_MASK));
        preserveMenuItem.setSelected(true);
        preserveMenuItem.setEnabled(false);
        mOptions.add(preserveMenuItem);

        enableAlarmsDelivery = new JCheckBoxMenuItem("Enable Alarms Delivery");
        enableAlarmsDelivery.setMnemonic('a');
        enableAlarmsDelivery.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        enableAlarmsDelivery.setEnabled(true);
        enableAlarmsDelivery.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Passes "true" or "false", which setEnableAlarmParams stores in the properties
                // file.
                setEnableAlarmParams(enableAlarmsDelivery.isSelected() ? "true" : "false");
            }
        });
        // "init" only loads the saved setting into the check box; it neither writes the file nor
        // shows a message.
        setEnableAlarmParams("init");
        mOptions.add(enableAlarmsDelivery);

        menuBar.add(mOptions);
    }

    private void createFileMenu(final JMenuBar menuBar)
    {
        final JMenu mFile = new JMenu("File");
        mFile.setMnemonic('f');

        mFile.add(createOpenMenuItem());
        mFile.add(createExitMenuItem());

        menuBar.add(mFile);
    }

    private JMenuItem createOpenMenuItem()
    {
        final JFrame thisPanel = this;
        // OpenActionListener uses this frame as the parent of its file chooser.
        return createMenuItem("Open...", 'o', KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), new OpenActionListener(thisPanel));
    }

    private JMenuItem createExitMenuItem()
    {
        final ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                Apploader.close();
                System.exit(0);
            }
        };
        return createMenuItem("Exit", 'x', KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), listener);
    }

    /**
     * The char constructor sets the mnemonic; the accelerator and listener are added afterwards.
     */
    private JMenuItem createMenuItem(String menuName, char mnemonic, KeyStroke keyStroke, ActionListener listener)
    {
        final JMenuItem menuItem = new JMenuItem(menuName, mnemonic);
        menuItem.setAccelerator(keyStroke);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    /**
     * Rnet is always enabled, and the other three follow the given flags. When none of them is
     * supported, Rnet is selected in the menu; setSelected fires no ActionEvent, so this does not
     * change the connection type held by Apploader.
     */
    public void enableConnectionButtons(boolean supportsIP, boolean supportsIPv6, boolean isServicePortConnection)
    {
        rnetConnButton.setEnabled(true);
        ipConnButton.setEnabled(supportsIP);
        servicePortConnButton.setEnabled(isServicePortConnection);
        ipv6ConnButton.setEnabled(supportsIPv6);
        if(!supportsIP && !supportsIPv6 && !isServicePortConnection)
        {
            rnetConnButton.setSelected(true);
        }
    }


    /**
     * Preserve Parameters is usable only when the built clipping has object ids; its checked state
     * is left unchanged.
     */
    public void setPreserveParams()
    {
        preserveMenuItem.setEnabled(Apploader.clipper.hasObjectIds());
    }

    /**
     * Takes "init" or a value to store. "init" reads bacnet.automanage_nc1 from
     * apploader.properties in the product properties directory. Any other string is written as
     * that property, saved, and confirmed in a dialog saying a restart is needed. Read or write
     * failures are shown in the output area and logged, not thrown.
     */
    public void setEnableAlarmParams(String enable)
    {
        File propertiesDir = CJProductDirectories.getPropertiesDir();
        File propertiesFile = new File(propertiesDir, "apploader.properties");
        try
        {
            Properties properties = PropertyFileUtils.loadPropertyFile(propertiesFile);
            if (enable.equals("init"))
            {
                String value = properties.getProperty("bacnet.automanage_nc1");
                // enabled when the property is missing or set to "true"
                enableAlarmsDelivery.setSelected(value == null || value.equals("true"));
            }
            else
            {
                properties.setProperty("bacnet.automanage_nc1", enable);
                PropertyFileUtils.updatePropertyFile(propertiesFile, properties);
                // Any value other than "true" is reported as disabled.
                String status = enable.equals("true") ? "enabled. " : "disabled. ";
                String msg = "Alarms delivery is now " + status + "Restart needed for change to take effect.";
                JOptionPane.showMessageDialog(this, msg);
            }

        }
        catch (IOException e)
        {
            Apploader.outputText(e.getMessage());
            CJProduct.logFault("Error reading or updating apploader.properties: ", e);
        }
    }
    /**
     * Opens a chooser that shows only .clipping files and directories, starting in the last used
     * directory, and passes the chosen file to Apploader.openClippingFile.
     */
    private class OpenActionListener implements ActionListener
    {
        private final JFrame thisPanel;

        OpenActionListener(JFrame thisPanel)
        {
            this.thisPanel = thisPanel;
        }

        public void actionPerformed(ActionEvent actionEvent)
        {
            final JFileChooser chooser = new JFileChooser();
            javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    // Directories must be accepted so the user can move through folders; the
                    // suffix test is case-sensitive.
                    return file.getName().endsWith(".clipping") || file.isDirectory();
                }

                @Override
                public String getDescription()
                {
                    return "Clipping Files";
                }
            };

            chooser.setFileFilter(filter);
            String fileOpenPref = PreferencesAssistant.getSetting("opendir", ".", Apploader.class);
            File dir = new File(fileOpenPref);
            // A saved directory that no longer exists falls back to the working directory.
            if (!dir.exists())
            {
                dir = new File(".");
            }

            chooser.setCurrentDirectory(dir);
            // Cancel or an error returns without changing anything.
            if (chooser.showOpenDialog(thisPanel) != JFileChooser.APPROVE_OPTION)
            {
                return;
            }

            File file = chooser.getSelectedFile();

            String parent = file.getParent();
            // getParent is null for a bare file name; in that case the saved directory is kept.
            if (parent != null)
            {
                PreferencesAssistant.saveSetting("opendir", parent, Apploader.class);
            }
            Apploader.openClippingFile(file, false);

        }
    }

    /**
     * Applies pending connection, port or baud changes, once for each round of changes. Returns
     * true at once when none are pending. On a CJException it logs the message, re-enables Format,
     * Modstat and Download for a retry, leaves commUpdateNeeded true so the next action tries
     * again, and returns false.
     */
    private boolean updateComms()
    {
        if (!commUpdateNeeded)
        {
            return true;
        }
        try
        {
            Apploader.updateComms();
            commUpdateNeeded = false;
            return true;
        }
        catch (CJException e)
        {
            Apploader.outputText(e.getMessage());
            enableFormatModstatDownloadButtons();
            return false;
        }

    }

    /**
     * Comms are paused while the connection and IP dialogs are in use, and restarted afterwards
     * only if they were running on entry. The connection dialog is prefilled with the current
     * connection type and with this window's selected baud rate and port. The IP dialog opens only
     * when the connection dialog reports a connection.
     */
    private void iPConfigActionListener(ActionEvent event) {
        boolean wasCommsRunning = Apploader.isCommsRunning();
        if(wasCommsRunning) Apploader.stopComms();
        //prompt user for connection type
        ConnectionDialog connectionDialog = new ConnectionDialog(this);
        ConnectionPanel panel = connectionDialog.getConnectionPanel();
        panel.setConnectionType(Apploader.getConnectionType());
        Integer selectedBaudRate = getSelectedBaud();
        // getSelectedBaud always yields a value, falling back to 115200.
        panel.setBaudRate(BaudRates.getBaudRate(selectedBaudRate));
        String selectedPort = getSelectedPort();
        panel.setCommPort(selectedPort);
        connectionDialog.setVisible(true);
        if(connectionDialog.isConnected()) {
            //change ip configuration
            IPConfigDialog ipConfigDialog = new IPConfigDialog(connectionDialog.getConnectionPanel().getIpConfig(), this);
            ipConfigDialog.setVisible(true);
        }
        connectionDialog.dispose();
        if(wasCommsRunning) Apploader.startComms();
    }

    /**
     * Before the log area exists, lines are buffered in outputAreaText. After that, the view
     * follows new text only if it was already scrolled to the bottom. Example: maximum 1000,
     * visible 200 and value 800 count as the bottom, so the caret jumps to the end; value 500
     * leaves the view where the user put it.
     */
    public void outputText(String s)
    {
        if (outputArea == null)
        {
            outputAreaText += s + "\n";
        }
        else
        {
            JScrollBar vbar = scrollPane.getVerticalScrollBar();
            boolean autoScroll = (vbar.getValue() + vbar.getVisibleAmount() == vbar.getMaximum());

            outputArea.append(s + "\n");

            if (autoScroll)
            {
                outputArea.setCaretPosition(outputArea.getDocument().getLength());
            }
        }
    }

    /**
     * Returns the field itself, so callers see and can change the same list of items.
     */
    public List<JRadioButtonMenuItem> getPortRadioButtons()
    {
        return portRadioButtons;
    }
    public List<JRadioButtonMenuItem> getBaudRadioButtons()
    {
        return baudRadioButtons;
    }

    public boolean isEnableAlarmsSelected()
    {
        return enableAlarmsDelivery.isSelected();
    }
    private void disableBuildButton()
    {
        buildButton.setEnabled(false);
    }

    /**
     * Locks every connection type and every baud and port item; enableCommButtons reverses this.
     */
    private void disableCommButtons()
    {
        ipConnButton.setEnabled(false);
        ipv6ConnButton.setEnabled(false);
        rnetConnButton.setEnabled(false);
        servicePortConnButton.setEnabled(false);
        for (final JRadioButtonMenuItem item : baudRadioButtons)
        {
            item.setEnabled(false);
        }
        for (final JRadioButtonMenuItem item : portRadioButtons)
        {
            item.setEnabled(false);
        }
    }
    /**
     * Unlocks all baud and port items. Connection types go back through enableConnectionButtons
     * with Apploader's current support flags, so unsupported types stay disabled.
     */
    private void enableCommButtons()
    {
        enableConnectionButtons(Apploader.canSupportIp(), Apploader.canSupportIpv6(), Apploader.isServicePortConnection());
        for (final JRadioButtonMenuItem item : baudRadioButtons)
        {
            item.setEnabled(true);
        }
        for (final JRadioButtonMenuItem item : portRadioButtons)
        {
            item.setEnabled(true);
        }
    }


    private void enableFormatModstatDownloadButtons()
    {
        doFormatModstatDownloadButtons(true);
    }
    private void disableFormatModstatDownloadButtons()
    {
        doFormatModstatDownloadButtons(false);
    }
    /**
     * One switch for all three buttons, so Format follows Modstat and Download even when it is not
     * shown.
     */
    private void doFormatModstatDownloadButtons(boolean state)
    {
        formatButton.setEnabled(state);
        modstatButton.setEnabled(state);
        downloadButton.setEnabled(state);
    }

    /**
     * Reads the selected baud item's text as the rate; falls back to 115200 if no item is
     * selected.
     */
    public Integer getSelectedBaud()
    {
        for(JRadioButtonMenuItem item : getBaudRadioButtons())
        {
            if (item.isSelected())
            {
                return Integer.valueOf(item.getText());
            }
        }

        return 115200;
    }

    public String getSelectedPort()
    {
        for(JRadioButtonMenuItem item : getPortRadioButtons())
        {
            if (item.isSelected())
            {
                return item.getText();
            }
        }

        // With no port selected, the default depends on whether the OS is Unix-based.
        return CJProduct.isOsUnixBased() ? "/dev/ttyS0" : "COM1";
    }
}
