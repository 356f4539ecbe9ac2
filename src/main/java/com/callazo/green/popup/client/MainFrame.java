/*
 * Main window of the alarm pop-up client. It builds a toolbar, an alarm list, a silence button and
 * a status field, and loads settings from a Java Preferences node. Command-line values take
 * precedence over the stored settings and are never written back. The constructor must run first
 * to build the UI and load settings; start() then creates the connection-history dialog and the
 * Connection and either asks for the initial configuration or connects. Callbacks from the
 * connection update the list, the status bar, the tray and the SoundManager, with Swing work
 * posted to the event thread. exit() and waitForExit() coordinate shutdown and restart through a
 * monitor on the class object.
 */
package com.callazo.green.popup.client;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FlatToolBar;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.common.trace.TracerFrame;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.popup.Main;
import com.callazo.green.popup.protocol.AlarmConnectResponse;
import com.callazo.green.popup.protocol.AlarmMessage;
import com.callazo.green.popup.protocol.AlarmNotification;
import com.callazo.green.popup.protocol.AlarmUserNotification;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The frame is also the update-download listener for AlarmConnectResponse, which the constructor
 * installs. As the SilenceButton, it lets SoundManager enable or disable the silence button.
 */
@SuppressWarnings("serial")
public class MainFrame extends javax.swing.JFrame implements AlarmConnectResponse.UpdateDownloadListener, SilenceButton {
	/**
	 * A constant's int value is what gets stored under BROWSE_TO_KEY. Its toString() fills
	 * placeholder {1} of an alarm's URL template in launchBrowser.
	 */
	public static final NumericConstant BROWSE_TO_GRAPHICS = new NumericConstant("graphics", 1);
	public static final NumericConstant BROWSE_TO_LOGIC = new NumericConstant("logic", 2);
	public static final NumericConstant BROWSE_TO_ALARMS = new NumericConstant("events", 3);
	public static final NumericConstant BROWSE_TO_PROPERTIES = new NumericConstant("properties", 4);
	/**
	 * This is the lookup table findConstant uses to map a stored int back to a constant. An int
	 * that matches none of the entries throws CJDataValueException, and loadPreferences then falls
	 * back to graphics.
	 */
	private static NumericConstant[] allBrowseToTypes = {
		BROWSE_TO_GRAPHICS,
		BROWSE_TO_LOGIC,
		BROWSE_TO_ALARMS,
		BROWSE_TO_PROPERTIES};

	private final static String DEFAULT_HOST = "";
	private final static int DEFAULT_PORT = 47806;
	private final static String DEFAULT_USER = "";
	private final static String DEFAULT_PASS = PolicyUtils.AESencrypt("", PolicyUtils.KeyType.POPUP);
	private final static NumericConstant DEFAULT_BROWSE_TO = BROWSE_TO_GRAPHICS;
	private final static boolean DEFAULT_USE_AUTOURL = true;
	/**
	 * The directory is resolved against the working directory when the class loads, so a start
	 * from /opt/app yields /opt/app/resources/sounds/ followed by the file name.
	 */
	private final static String DEFAULT_SOUND_DIRECTORY = System.getProperty("user.dir") + File.separator
			+ "resources" + File.separator + "sounds" + File.separator;
	private final static String DEFAULT_NORMAL_SOUND_PATH = DEFAULT_SOUND_DIRECTORY + "normal_alarm.wav";
	private final static boolean DEFAULT_NORMAL_SOUND_ENABLED = true;
	private final static String DEFAULT_CRITICAL_SOUND_PATH = DEFAULT_SOUND_DIRECTORY + "critical_alarm.wav";
	private final static boolean DEFAULT_CRITICAL_SOUND_ENABLED = true;
	private final static String DEFAULT_NOCONNECT_SOUND_PATH = DEFAULT_SOUND_DIRECTORY + "connection_failure.wav";
	private final static boolean DEFAULT_NOCONNECT_SOUND_ENABLED = true;
	private final static boolean DEFAULT_ALWAYS_ON_TOP = false;
	private final static boolean DEFAULT_CONTINUOUS_SOUND_ENABLED = false;
	private final static String DEFAULT_VERSION_NUMBER = "";

	/**
	 * Keys inside the single preferences node shared by loadPreferences and savePreferences.
	 */
	private final static String USER_KEY = "user_name";
	private final static String PASS_KEY = "pass_word";
	private final static String HOST_KEY = "host_name";
	private final static String PORT_KEY = "host_port";
	private final static String BROWSE_TO_KEY = "browse_to";
	private final static String USE_AUTOURL_KEY = "use_autourl";
	private final static String NORMAL_SOUND_ENABLED_KEY = "normal_sound_enabled";
	private final static String NORMAL_SOUND_PATH_KEY = "normal_sound_path";
	private final static String CRITICAL_SOUND_ENABLED_KEY = "critical_sound_enabled";
	private final static String CRITICAL_SOUND_PATH_KEY = "critical_sound_path";
	private final static String NOCONNECT_SOUND_ENABLED_KEY = "noconnect_sound_enabled";
	private final static String NOCONNECT_SOUND_PATH_KEY = "noconnect_sound_path";
	private final static String CONTINUOUS_SOUND_ENABLED_KEY = "continuous_sound_enabled";
	private final static String ALWAYS_ON_TOP_KEY = "always_on_top";
	/**
	 * This key holds the product version that last saved the node. loadPreferences wipes the whole
	 * node when the stored version differs from the running one.
	 */
	private final static String VERSION_NUMBER = "version_number";

	/**
	 * updateStatusBar picks the bad colors for error messages and the good colors otherwise.
	 */
	private final static Color STATUS_BAD_BG_COLOR = new Color(0x7C, 0x00, 0x00);
	private final static Color STATUS_BAD_FG_COLOR = Color.WHITE;
	private final static Color STATUS_GOOD_BG_COLOR = new Color(0x00, 0x6A, 0x00);
	private final static Color STATUS_GOOD_FG_COLOR = Color.WHITE;

	/**
	 * Main sets these before constructing the frame. A non-null value, or a port other than -1,
	 * overrides the stored setting, is skipped by savePreferences, and is reported to
	 * PropertiesDialog through a flag.
	 */
	public static String cmdLineUser;
	public static String cmdLinePass;
	public static String cmdLineHost;
	public static int cmdLinePort = -1;

	private String userName;
	private String password;
	private String hostName;
	private int hostPort;
	private NumericConstant browseTo;
	private boolean useAutoUrl;
	private boolean normalSoundEnabled;
	private File normalSoundFile;
	private boolean criticalSoundEnabled;
	private File criticalSoundFile;
	private boolean noconnectSoundEnabled;
	private File noconnectSoundFile;
	private boolean alwaysOnTop;
	private boolean continuousSoundEnabled;

	private AlarmList list;
	private JTextField statusField;
	private JButton silenceButton = new JButton("Silence!");
	private Connection connection;
	/**
	 * This starts as true so the first connection failure after startup restores the window and
	 * starts the failure sound. Later failures while still disconnected only add history entries
	 * until connectionAcquired sets it back to true.
	 */
	private boolean wasConnected = true;
	private ConnectionHistoryDialog connHistoryDialog;
	private JPanel mainPanel = new JPanel();
	private Box box = new Box(BoxLayout.Y_AXIS);

	// Set once the frame has been closed; waitForExit() blocks until then
	private static volatile boolean exited = false;

	/**
	 * Passed unchanged to PropertiesDialog as its last argument.
	 */
	public static boolean lockConfigPanel = false;
	private SoundManager soundManager;
	public final static String MISSING_SOUND_FILES_WARNING = "Notification sound files are missing or invalid.  Please select a new file.";
	/**
	 * This makes restoreFrame validate the sound files only on its first call.
	 */
	private boolean firstTimeLoaded = true;

	/**
	 * setupUI must run before the SoundManager is created, because it creates the AlarmList that
	 * SoundManager receives.
	 */
	public MainFrame() {
		super(CJProduct.getName());
		this.setupUI();

		// Only one frame is expected: the static listener slot holds whichever frame was
		// constructed last.
		AlarmConnectResponse.listener = this;

		// The overrides are copied before loadPreferences, which skips each key whose override is
		// set so these values survive.
		if (cmdLineUser != null)
			this.userName = cmdLineUser;

		if (cmdLinePass != null)
			this.password = cmdLinePass;

		if (cmdLineHost != null)
			this.hostName = cmdLineHost;

		if (cmdLinePort != -1)
			this.hostPort = cmdLinePort;

		loadPreferences();

		soundManager = new SoundManager(this.list, this);

		// With continuous sound on, the silence button stays disabled until SoundManager enables
		// it through setSilenceEnabled.
		if (this.continuousSoundEnabled) {
			soundManager.setContinuousSoundEnabled(true);
			this.setSilenceEnabled(false);
			this.silenceButton.setVisible(true);
		}

		else
			soundManager.setContinuousSoundEnabled(false);

		this.setSize(600, 540); // default size
	}

	/**
	 * This must be called after construction. It creates connHistoryDialog and connection, which
	 * the notification and connection callbacks use.
	 */
	public void start() {
		this.connHistoryDialog = new ConnectionHistoryDialog(this);

		this.connection = new Connection(this);

		// A missing user or host means nothing has been configured yet. The frame is shown and the
		// settings dialog opens, and its OK path connects through doPropertiesOk.
		if (this.userName.length() == 0 || this.hostName.length() == 0) {
			this.statusField.setText("Initial configuration");
			this.restoreFrame();
			this.doProperties();
		} else {
			initFromNewPrefs();
		}
	} // end start()

	private void setupUI() {
		ApplicationIconUtility applicationIconUtility = new ApplicationIconUtility("logo_alarmnotificationclient");
		
		this.setIconImages(applicationIconUtility.getIcons());

		// Closing does nothing by default, so every close goes through exit(false) and its
		// confirmation prompt.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit(false);
			}

			// Minimizing hides the window to the tray only when a tray exists; otherwise it stays
			// an ordinary minimized window.
			public void windowIconified(WindowEvent e) {
				if (SystemTrayManager.isSupported())
					MainFrame.this.setVisible(false);
			}
		});

		// ====== Alarm List Tool Bar ======

		AbstractAction browseAction = setupAction("Browse to Source Equipment", Icons.BROWSE,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						launchBrowser(list.getSelectedAlarm());
					}
				});
		// The three list actions start disabled before any alarm is selected. The same instances
		// go to both AlarmList and the toolbar buttons.
		browseAction.setEnabled(false);

		AbstractAction copyAction = setupAction("Copy Text to Clipboard", Icons.COPY,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
						cb.setContents(new StringSelection(list.getSelectedAlarmsText()), null);
					}
				});
		copyAction.setEnabled(false);

		AbstractAction removeAction = setupAction("Remove From List", Icons.DELETE, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				list.removeSelectedAlarms();
			}
		});
		removeAction.setEnabled(false);

		this.list = new AlarmList(this, browseAction, copyAction, removeAction);
		JToolBar toolBar = this.buildToolBar(browseAction, copyAction, removeAction);

		// ====== Status Field ======

		this.statusField = new JTextField();
		this.statusField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		this.statusField.setEditable(false);
		this.statusField.setEnabled(false); // Initially not connected
		// The field is disabled so the user can't interact with it. Reusing the normal foreground
		// keeps its text readable until updateStatusBar sets status colors.
		this.statusField.setDisabledTextColor(this.statusField.getForeground());
		this.statusField.addMouseListener(new MouseAdapter() { // Listen for double click
			// bring up connection history panel
			public void mouseClicked(MouseEvent e) {
				// A double click or more opens the connection history; a single click is ignored.
				if (e.getClickCount() > 1)
					connHistoryDialog.showDialog(false);
			}
		});
		this.statusField.setText("Initializing");

		// ====== Main Pane Layout ======
		silenceButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The button may stretch to the full width and up to 175 pixels tall, which makes it a
		// large target.
		silenceButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 175));
		silenceButton.setFont(new Font("Dialog", Font.PLAIN, 18));
		silenceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopSound();
			}
		});
		silenceButton.setVisible(true);

		JScrollPane scrollPane = new JScrollPane(this.list);
		this.mainPanel.setLayout(new BoxLayout(this.mainPanel, BoxLayout.Y_AXIS));
		toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.mainPanel.add(toolBar);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.mainPanel.add(scrollPane);
		box.setBackground(Color.white);
		box.setBorder(BorderFactory.createLineBorder(Color.white, 7));
		this.mainPanel.add(box);
		// add() returns the button it was given, and a Swing component has only one parent. The
		// button therefore ends up inside the white-bordered box, not directly in mainPanel.
		box.add(mainPanel.add(silenceButton));
		this.statusField.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.mainPanel.add(this.statusField);

		this.setContentPane(this.mainPanel);
		// global keyboard shortcut to silence sounds
		InputMap im = this.mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "silenceSound");
		ActionMap am = mainPanel.getActionMap();
		am.put("silenceSound", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				stopSound();
			}
		});

		// register the tracer toggle shortcut on the main panel
		this.mainPanel.registerKeyboardAction(TracerFrame.createToggleTracerAction(), TracerFrame.getDefaultToggleTracerKeyStroke(),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	} // end setupUI

	/**
	 * This marks every alarm in the list as silenced, stops playback, and disables the button
	 * until SoundManager enables it again.
	 */
	private void stopSound() {
		list.silenceAll();
		soundManager.stop();
		setSilenceEnabled(false);
	}

	private JToolBar buildToolBar(AbstractAction browseAction, AbstractAction copyAction,
			AbstractAction removeAction) {
		// The connection-history and settings buttons get their own actions here, unlike the list
		// actions, which are passed in.
		BuilderButton connHistoryButton = new BuilderButton(setupAction("Show Connection History",
				Icons.CONN_HISTORY, new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						connHistoryDialog.showDialog(false);
					}
				}));

		BuilderButton prefsButton = new BuilderButton(setupAction("Configure Settings", Icons.PREFS,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						doProperties();
					}
				}));

		if (MainFrame.lockConfigPanel) {
		}
		
		BuilderButton aboutButton = new BuilderButton(setupAction("About " + getTitle(),
				Icons.ABOUT, new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						new AboutDialog(MainFrame.this, MainFrame.this.getTitle()).showDialog();
					}
				}));

		BuilderButton browseButton = new BuilderButton(browseAction);
		BuilderButton copyButton = new BuilderButton(copyAction);
		BuilderButton removeButton = new BuilderButton(removeAction);

		FlatToolBar toolBar = new FlatToolBar();
		toolBar.setFloatable(false);
		toolBar.add(browseButton);
		toolBar.add(copyButton);

		toolBar.addFlatSeparator();
		toolBar.add(removeButton);
		toolBar.addFlatSeparator();
		toolBar.add(connHistoryButton);
		toolBar.addFlatSeparator();
		toolBar.add(prefsButton);
		// The glue pushes the last separator and the About button to the right edge of the
		// toolbar.
		toolBar.add(Box.createHorizontalGlue());
		toolBar.addFlatSeparator();
		toolBar.add(aboutButton);
		return toolBar;
	}

	/**
	 * The tooltip reuses the action's name, so each toolbar button's hover text matches its label.
	 */
	private AbstractAction setupAction(String name, Icons icon, AbstractAction action) {
		action.putValue(Action.NAME, name);
		action.putValue(Action.SMALL_ICON, icon.getIcon());
		action.putValue(Action.SHORT_DESCRIPTION, action.getValue(Action.NAME));
		return action;
	}

	private void loadPreferences() {
		// The path is relative to the user root, so each OS user has separate settings.
		Preferences p = Preferences.userRoot().node("com/callazo/green/popup/ui");
		String versionNumber = p.get(VERSION_NUMBER, DEFAULT_VERSION_NUMBER);
		// A version mismatch, such as after an upgrade or on a first run, clears every key so all
		// values below fall back to their defaults. A clear that fails is only logged.
		if (!versionNumber.equals(CJProduct.getVersion())) {
			try {
				p.clear();
			} catch (BackingStoreException e) {
				CJProduct.logFault("Error flushing to backing store", e);
			}
		}

		if (cmdLineUser == null)
			this.userName = p.get(USER_KEY, DEFAULT_USER);
		if (cmdLinePass == null) {
			try {
				// The default is stored in encrypted form so it passes through the same decryption
				// as a saved password. A value that can't be decrypted is logged and replaced by
				// an empty password.
				this.password = PolicyUtils.AESdecrypt(p.get(PASS_KEY, DEFAULT_PASS), PolicyUtils.KeyType.POPUP);
			} catch (CJDataValueException e) {
				CJProduct
						.logFault("Password cannot be decrypted.  It may be of the wrong format.  Try resetting the password on the connection page.");
				this.password = "";
			}
		}

		if (cmdLineHost == null)
			this.hostName = p.get(HOST_KEY, DEFAULT_HOST);
		if (cmdLinePort == -1)
			this.hostPort = p.getInt(PORT_KEY, DEFAULT_PORT);

		try {
			this.browseTo = NumericConstant.findConstant(allBrowseToTypes, p.getInt(BROWSE_TO_KEY,
					DEFAULT_BROWSE_TO.intValue()));
			// The logic view is chosen only when the product reports live GFB; otherwise the
			// selection reverts to graphics.
			if (browseTo == BROWSE_TO_LOGIC) {
				// check if we really have logic
				if (!CJProduct.doesLiveGFB())
					browseTo = DEFAULT_BROWSE_TO;
			}
		} catch (CJDataValueException e) {
			this.browseTo = DEFAULT_BROWSE_TO;
		}

		this.useAutoUrl = p.getBoolean(USE_AUTOURL_KEY, DEFAULT_USE_AUTOURL);

		this.continuousSoundEnabled = p.getBoolean(CONTINUOUS_SOUND_ENABLED_KEY, DEFAULT_CONTINUOUS_SOUND_ENABLED);

		this.normalSoundEnabled = p.getBoolean(NORMAL_SOUND_ENABLED_KEY, DEFAULT_NORMAL_SOUND_ENABLED);
		this.normalSoundFile = new File(p.get(NORMAL_SOUND_PATH_KEY, DEFAULT_NORMAL_SOUND_PATH));

		this.criticalSoundEnabled = p.getBoolean(CRITICAL_SOUND_ENABLED_KEY, DEFAULT_CRITICAL_SOUND_ENABLED);
		this.criticalSoundFile = new File(p.get(CRITICAL_SOUND_PATH_KEY, DEFAULT_CRITICAL_SOUND_PATH));

		this.noconnectSoundEnabled = p.getBoolean(NOCONNECT_SOUND_ENABLED_KEY, DEFAULT_NOCONNECT_SOUND_ENABLED);
		this.noconnectSoundFile = new File(p.get(NOCONNECT_SOUND_PATH_KEY, DEFAULT_NOCONNECT_SOUND_PATH));

		this.alwaysOnTop = p.getBoolean(ALWAYS_ON_TOP_KEY, DEFAULT_ALWAYS_ON_TOP);

		// Fall back to the default sound files if the configured ones are missing
		if (!this.normalSoundFile.exists())
			this.normalSoundFile = new File(DEFAULT_NORMAL_SOUND_PATH);
		if (!this.criticalSoundFile.exists())
			this.criticalSoundFile = new File(DEFAULT_CRITICAL_SOUND_PATH);
		if (!this.noconnectSoundFile.exists())
			this.noconnectSoundFile = new File(DEFAULT_NOCONNECT_SOUND_PATH);

	}

	/**
	 * This writes to the same node that loadPreferences reads. Values supplied on the command line
	 * are left out so they don't become the stored defaults.
	 */
	private void savePreferences() {
		Preferences p = Preferences.userRoot().node("com/callazo/green/popup/ui");
		if (cmdLineUser == null)
			p.put(USER_KEY, this.userName);
		if (cmdLinePass == null)
			p.put(PASS_KEY, PolicyUtils.AESencrypt(this.password, PolicyUtils.KeyType.POPUP));
		if (cmdLineHost == null)
			p.put(HOST_KEY, this.hostName);
		if (cmdLinePort == -1)
			p.putInt(PORT_KEY, this.hostPort);

		p.put(USER_KEY, this.userName);
		p.putInt(BROWSE_TO_KEY, this.browseTo.intValue());
		p.putBoolean(USE_AUTOURL_KEY, this.useAutoUrl);
		p.putBoolean(NORMAL_SOUND_ENABLED_KEY, this.normalSoundEnabled);
		p.put(NORMAL_SOUND_PATH_KEY, this.normalSoundFile.getPath());

		p.putBoolean(CRITICAL_SOUND_ENABLED_KEY, this.criticalSoundEnabled);
		p.put(CRITICAL_SOUND_PATH_KEY, this.criticalSoundFile.getPath());

		p.putBoolean(NOCONNECT_SOUND_ENABLED_KEY, this.noconnectSoundEnabled);
		p.put(NOCONNECT_SOUND_PATH_KEY, this.noconnectSoundFile.getPath());

		p.putBoolean(CONTINUOUS_SOUND_ENABLED_KEY, this.continuousSoundEnabled);

		p.putBoolean(ALWAYS_ON_TOP_KEY, this.alwaysOnTop);

		// Stamping the current version keeps the next loadPreferences from clearing the node.
		p.put(VERSION_NUMBER, CJProduct.getVersion());

		try {
			// Changes may not reach the backing store until this flush. A failure is only logged,
			// so the in-memory settings stay in effect.
			p.flush();
		} catch (BackingStoreException e) {
			CJProduct.logFault("Error flushing to backing store", e);
		}
	}

	/**
	 * This runs after start() on a configured install and after every accepted settings dialog. It
	 * always reconnects with the current host, port and user.
	 */
	private void initFromNewPrefs() {
		// Re-init sound manager with latest select files
		this.soundManager.loadSoundFiles(this.normalSoundFile, this.criticalSoundFile, this.noconnectSoundFile);

		setAlwaysOnTop(this.alwaysOnTop);
		this.connection.connect(this.hostName, this.hostPort, this.userName);
	} // end initFromNewPrefs

	// Opens the source equipment of the given alarm in the default browser
	public void launchBrowser(AlarmNotification notification) {
		// The alarm's URL is a MessageFormat template. {0} receives the host, wrapped in brackets
		// when it is an IPv6 literal, and {1} receives the browse-to constant.
		String url = MessageFormat.format(notification.getUrl(), new String[] { getBrowsableHostName(),
				this.browseTo.toString() });

		// The parameters are appended with "&", so the template is expected to already contain a
		// query. The user is encrypted, the password is re-encrypted with the connection's salt,
		// and both are URL-encoded.
		url = url + "&fail-over-user="
				+ CJIO.urlQuery(PolicyUtils.AESencrypt(this.userName)) + "&fail-over="
				+ CJIO.urlQuery(PolicyUtils.recrypt(this.password, this.connection.getSalt()));

		// Browse failures and a missing Desktop.BROWSE are logged and shown to the user. A
		// malformed URI or any other exception is rethrown as a RuntimeException.
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException e) {
			CJProduct.logFault("Error browsing to url: " + url);
			JOptionPane
					.showMessageDialog(
							this,
							"Error browsing to source equipment. Please check the configuration of Internet Explorer location under Settings",
							"Error launching browser", JOptionPane.ERROR_MESSAGE);

		} catch (URISyntaxException e) {
			throw new RuntimeException("URI Syntax exception: " + e.getMessage(), e);
		} catch (UnsupportedOperationException e) {
			CJProduct.logFault("Environment does not support Desktop.BROWSE. URL: " + url);
			JOptionPane
					.showMessageDialog(
							this,
							"Error browsing to source equipment. Please check the configuration of Internet Explorer location under Settings",
							"Error launching browser", JOptionPane.ERROR_MESSAGE);

		} catch (Exception e) {
			throw new RuntimeException("Unknown exception occured: " + e.getMessage(), e);
		}
	} // end launchBrowser

	/**
	 * validateIPv6Address throws for anything that is not an IPv6 literal, so ordinary host names
	 * come back unchanged. IPv6 literals get the brackets a URL needs.
	 */
	private String getBrowsableHostName() {
		try {
			CJCommUtility.validateIPv6Address(hostName, false);
			return "[" + hostName + "]";
		} catch (CJDataValueFormatException e) {
			return hostName;
		}
	}

	/**
	 * The dialog is built from the current settings but shown only when the sound files are
	 * invalid. A return of 0 means OK and applies the new values.
	 */
	public void checkSoundFilesAreValid() {
		PropertiesDialog d = createPropertiesDialog();
		if (!d.soundFilesValid(false)) {
			if (d.showDialog() == 0)
				doPropertiesOk(d);
		}
	}

	// Called when the user clicks the settings button or on initial configuration
	public void doProperties() {
		// Hiding to the tray is suspended while the settings dialog is open. The finally block
		// turns it back on even if the dialog throws.
		SystemTrayManager.setHideEnabled(false);
		try {
			PropertiesDialog d = this.createPropertiesDialog();
			if (d.showDialog() == 0) {
				doPropertiesOk(d);
			}
		}
		finally {
			SystemTrayManager.setHideEnabled(true);
		}
	}

	/**
	 * This copies every value from the accepted dialog, applies the continuous-sound mode, saves,
	 * and reconnects. Saving happens before reconnecting, so the stored settings match what the
	 * connection uses.
	 */
	private void doPropertiesOk(PropertiesDialog propertiesDialog) {
		this.hostName = propertiesDialog.getHostName();
		this.hostPort = propertiesDialog.getHostPort();
		this.userName = propertiesDialog.getUserName();

		this.password = propertiesDialog.getPassword();

		this.browseTo = propertiesDialog.getBrowseTo();
		this.useAutoUrl = propertiesDialog.getUseAutoUrl();

		this.normalSoundEnabled = propertiesDialog.getNormalSoundEnabled();
		this.normalSoundFile = propertiesDialog.getNormalSoundFile();

		this.criticalSoundEnabled = propertiesDialog.getCriticalSoundEnabled();
		this.criticalSoundFile = propertiesDialog.getCriticalSoundFile();

		this.noconnectSoundEnabled = propertiesDialog.getNoconnectSoundEnabled();
		this.continuousSoundEnabled = propertiesDialog.getContinuousSoundEnabled();

		this.noconnectSoundFile = propertiesDialog.getNoconnectSoundFile();

		// The box holds the silence button, so it is shown only in continuous mode. Leaving
		// continuous mode also stops any sound that is playing.
		if (continuousSoundEnabled) {
			box.setVisible(true);
			soundManager.setContinuousSoundEnabled(true);
		}

		else {
			box.setVisible(false);
			soundManager.setContinuousSoundEnabled(false);
			soundManager.stop();
		}

		this.savePreferences();

		this.initFromNewPrefs();
	}

	private PropertiesDialog createPropertiesDialog() {

		// A hidden frame, as during initial configuration, is not used as the dialog's owner. The
		// flag arguments report which fields have no command-line override.
		PropertiesDialog propertiesDialog = new PropertiesDialog(this.isVisible() ? this : null, this.hostName,
				MainFrame.cmdLineHost == null, this.hostPort, MainFrame.cmdLinePort == -1, this.userName,
				MainFrame.cmdLineUser == null, this.password, MainFrame.cmdLinePass == null, this.browseTo,
				this.normalSoundEnabled, this.normalSoundFile, this.criticalSoundEnabled, this.criticalSoundFile,
				this.noconnectSoundEnabled, this.noconnectSoundFile, this.continuousSoundEnabled,
				MainFrame.lockConfigPanel);
		return propertiesDialog;
	}

	/**
	 * This replaces the whole content pane with a progress view; the alarm list is not put back
	 * here. The bar's maximum starts at size cast to int and grows with addSteps. For example, a
	 * size of 1000 followed by addSteps(5) gives a maximum of 1005.
	 */
	public LongOperationInteractionInterface downloadingUpdate(long size) {
		final JProgressBar progressBar = new JProgressBar(0, (int) size);

		final String downloadMessage1 = "Downloading product update from server.";
		final String downloadMessage2 = "When the download is complete, the application will automatically restart.";

		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.X_AXIS));
		JPanel updatePanel = new JPanel();
		updatePanel.setLayout(new BoxLayout(updatePanel, BoxLayout.Y_AXIS));
		updatePanel.add(Box.createVerticalGlue());
		updatePanel.add(new MultilineLabel(downloadMessage1));
		updatePanel.add(Box.createRigidArea(new Dimension(0, 5)));
		updatePanel.add(new MultilineLabel(downloadMessage2));
		updatePanel.add(Box.createRigidArea(new Dimension(0, 15)));
		updatePanel.add(progressBar);
		updatePanel.add(Box.createVerticalGlue());
		outerPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		outerPanel.add(updatePanel);
		outerPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		this.setContentPane(outerPanel);
		this.validate();
		this.repaint();

		SystemTrayManager.showBallonInfo(downloadMessage1 + "\r\n\r\n" + downloadMessage2, "Downloading Update");

		return new LongOperationInteractionInterface() {
			public void addSteps(final int numberOfSteps) {
				// Each progress update is posted to the event thread, so the download code can
				// report from any thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setMaximum(progressBar.getMaximum() + numberOfSteps);
					}
				});
			}

			public void stepComplete() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setValue(progressBar.getValue() + 1);
					}
				});
			}

			public void endingOperation() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setValue(progressBar.getMaximum());
					}
				});
			}

			// The download can't be cancelled, so this always reports false.
			public boolean hasCancelled() {
				return false;
			}

			@Override
			public void operationHasBeenCanceled() {
				// The user does not have the option to cancel this download operation
			}
		};

	} // end downloadingUpdate

	// Called when the window is closed, or to restart the application
	public void exit(boolean withRestart) {
		if (!withRestart) {
			// Check with user to make sure he really wants to close the application
			String message = "Closing the application will purge alarms in the view and disable alarm pop-up notifications.  Are you sure you want to close?";

			if (JOptionPane.showConfirmDialog(this, message, "Close " + "Application",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}

		this.dispose();

		// The restart flag is set under the same monitor as exited, so a thread woken in
		// waitForExit sees Main.restart already updated.
		synchronized (MainFrame.class) {
			if (withRestart)
				Main.restart = true;

			exited = true;
			MainFrame.class.notifyAll();
		}
	}

	/**
	 * This blocks until exit() sets exited. The loop handles spurious wakeups and ignored
	 * interrupts. Because exited is static and never reset, later calls return at once.
	 */
	public static void waitForExit() {
		synchronized (MainFrame.class) {
			while (!exited) {
				try {
					MainFrame.class.wait();
				} catch (InterruptedException e) {
					// don't care
				}
			}
		}
	}

	/**
	 * This shows, un-minimizes and raises the frame. On the first call only, it also validates the
	 * sound files, which may open the settings dialog.
	 */
	public void restoreFrame() {
		this.setVisible(true);
		this.setState(JFrame.NORMAL);
		this.toFront();
		checkSoundFiles();
		this.repaint();
	}

	public void checkSoundFiles() {
		if (firstTimeLoaded) {
			firstTimeLoaded = false;
			checkSoundFilesAreValid();
		}
	}

	public void hideFrame() {
		this.setState(JFrame.ICONIFIED);
		this.setVisible(false);
	}

	public boolean getIsAlwaysOnTop() {
		return alwaysOnTop;
	}

	/**
	 * This saves the preference immediately. initFromNewPrefs applies the value without saving,
	 * because its callers have already saved.
	 */
	public void setIsAlwaysOnTop(boolean enabled) {
		alwaysOnTop = enabled;
		this.savePreferences();
		super.setAlwaysOnTop(enabled);
	}

	/**
	 * The connection calls this, and the work is posted to the event thread. Each message is
	 * dispatched on its type string, and types not listed are ignored. The casts assume the type
	 * string matches the message's class.
	 */
	void processIncomingMessage(final AlarmMessage newMessage) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				giveSilenceButtonFocus();
				String type = newMessage.getType();
				if (type.equals("NOTIFICATION")) {
					AlarmNotification alarmMessage = (AlarmNotification) newMessage;

					boolean critical = alarmMessage.isCritical();

					list.addAlarm(alarmMessage);

					// Sound plays only when it is enabled for the alarm's severity. The alarm is
					// added to the list either way.
					if (critical && criticalSoundEnabled)
						soundManager.playActiveAlarms();

					else if (!critical && normalSoundEnabled)
						soundManager.playActiveAlarms();

					// A new alarm always brings the window forward, restoring it from the tray or
					// from minimized if needed.
					if (isVisible())
						MainFrame.this.toFront();
					else
						restoreFrame();
				} else if (type.equals("ACK")) {
					list.ackAlarm(newMessage);
					soundManager.alarmAcknowledged();
				} else if (type.equals("TONORMAL")) {
					list.toNormalAlarm(newMessage);
				} else if (type.equals("DELETE")) {
					list.deleteAlarm(newMessage);
				} else if (type.equals("CLEAR")) {
					list.clearAllAlarms();
				} else if (type.equals("USERNOTIFY")) {
					AlarmUserNotification userMessage = (AlarmUserNotification) newMessage;
					// Newlines become spaces so the message fits on the single-line status field.
					userNotification(userMessage.getUserMessage().replace('\n', ' '), false);
				} else if (type.equals("LOGIN_SUCCESS")) {
					AlarmUserNotification userMessage = (AlarmUserNotification) newMessage;
					userNotification(userMessage.getUserMessage().replace('\n', ' '), false);
					// A successful login logs the server's message first and then records the
					// connection to the configured host.
					connectionAcquired(hostName);
				}
			}
		});
	} // end processIncomingMessage

	private void giveSilenceButtonFocus() {
		silenceButton.requestFocus();
	}

	/**
	 * addConnHistoryEntry returns the text for the status bar, or null to leave it unchanged. A
	 * hidden frame gets a tray balloon instead of being raised.
	 */
	public void userNotification(String message, boolean isError) {
		String statusMessage = connHistoryDialog.addConnHistoryEntry(message, isError);
		if (statusMessage != null) {
			updateStatusBar(statusMessage, isError);
		}

		if (this.isVisible())
			MainFrame.this.toFront();
		else {
			SystemTrayManager.showBallonInfo(message, "Notification Received");
		}
	} // end userNotification

	public void connectionAcquired(String host) {
		// Stopping the failure sound and resetting the tray icon undo what connnectionFailed and
		// connectionLost set up.
		this.soundManager.stopConnectionFailureSound();

		String message = "Connected to \"" + host + "\"";
		String statusMessage = this.connHistoryDialog.addConnHistoryEntry(message, false);
		if (statusMessage != null)
			this.updateStatusBar(statusMessage, false);

		SystemTrayManager.setConnLostIcon(false);

		if (this.isVisible()) {
			MainFrame.this.toFront();
		} else {
			SystemTrayManager.showBallonInfo(message, "Connection established");
		}

		// Re-arming wasConnected lets the next failure restore the window and play the failure
		// sound again.
		this.wasConnected = true;
	} // end connectionAcquired

	public void connnectionFailed(String host, Exception reason) {
		String message;
		// For example, an UnknownHostException for host plant1 produces: Server with name "plant1"
		// is unknown.
		if (reason instanceof UnknownHostException)
			message = "Server with name \"" + host + "\" is unknown";
		else
			message = "Cannot connect to \"" + host + "\" : " + reason.getMessage();

		this.connnectionFailed(message);
	}

	public void connnectionFailed(String message) {
		String statusMessage = this.connHistoryDialog.addConnHistoryEntry(message, true);
		if (statusMessage != null)
			this.updateStatusBar(statusMessage, true);

		// Only the change from connected to failed switches the tray icon, restores the window and
		// starts the failure sound. Repeated failures while retrying just add history entries. The
		// flag is cleared at once, while the restore is still queued.
		if (this.wasConnected) {
			SystemTrayManager.setConnLostIcon(true);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					giveSilenceButtonFocus();
					restoreFrame();
					setConnectionFailure(true);
				}
			});

			this.wasConnected = false;
		}
	} // end connnectionFailed

	public void connectionLost(String host, Exception reason) {
		String message = reason.getMessage();
		// A null message, or one containing "connection reset" in any case, is reduced to just the
		// host.
		if (message != null && !message.toLowerCase().contains("connection reset"))
			message = "Lost connection with \"" + host + "\" : " + message;
		else
			message = "Lost connection with \"" + host + "\"";

		String statusMessage = this.connHistoryDialog.addConnHistoryEntry(message, true);
		if (statusMessage != null)
			this.updateStatusBar(statusMessage, true);

		SystemTrayManager.setConnLostIcon(true);

		// Unlike connnectionFailed, a lost connection always restores the window and opens the
		// history dialog, whatever wasConnected holds.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				giveSilenceButtonFocus();
				restoreFrame();
				setConnectionFailure(true);
			}
		});

		this.wasConnected = false;
		this.connHistoryDialog.showDialog(true);
	} // end connectionLost

	/**
	 * Passing true starts the failure sound only if the no-connection sound is enabled. Passing
	 * false always stops it.
	 */
	void setConnectionFailure(boolean value) {
		if (value && this.noconnectSoundEnabled)
			this.soundManager.setConnectionFailure(true);

		if (!value)
			this.soundManager.setConnectionFailure(false);
	}

	/**
	 * The change runs on the event thread. Because the field is disabled, its text color comes
	 * from the disabled text color, not the foreground.
	 */
	private void updateStatusBar(final String message, final boolean isError) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (isError) {
					statusField.setDisabledTextColor(STATUS_BAD_FG_COLOR);
					statusField.setBackground(STATUS_BAD_BG_COLOR);
				} else {
					statusField.setDisabledTextColor(STATUS_GOOD_FG_COLOR);
					statusField.setBackground(STATUS_GOOD_BG_COLOR);
				}
				statusField.setText(message);
			}
		});
	}

	/**
	 * SoundManager calls this through the SilenceButton interface, as does stopSound, to disable
	 * the button once sound stops.
	 */
	@Override
	public void setSilenceEnabled(boolean value) {
		silenceButton.setEnabled(value);
	}
}
