package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.DimmerListener;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PreferencesModifiedObserver;
import com.callazo.green.builder.userinterface.graphical.PropertiesWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Floating window that shows the active tool box's tabbed pane, or a message when there is none.
 */
public class ToolPropertiesWindow extends PropertiesWindow implements
		PreferencesModifiedObserver, ChangeListener, ToolBoxChangeObserver {

	@Override
	public void toolPropertyTransparencyModified(boolean newValue) {
		// Listener is set in init, so this must not run before construction finishes.
		listener.transparencyModified(newValue);
	}

	private JTabbedPane tabPane;
	private PreferencesContainer preferences;
	private String genericTitle;
	private ToolsDirector toolsDirector;
	private JPanel noToolsMessagePanel;

	// construct the tool properties windows

	public ToolPropertiesWindow(JFrame theParentFrame,
			LanguageInfo languageInfo,
			ToolsDirector theToolsDirector,

			PreferencesContainer preferences) {
		super(theParentFrame, null, preferences,
				VbImage.IMAGE_TOOL_PROPERTIES.getIcon());

		genericTitle = languageInfo.getText("tools.generic-window-title");
		setTitle(genericTitle);

		this.preferences = preferences;

		toolsDirector = theToolsDirector;

		// The panel must exist before init, which adds it to the content pane.
		setupNoToolsMessagePanel(languageInfo);

		// layout all the components of this window
		init();

		// listen for modified preferences
		this.preferences.getPreferencesDirector().addObserver(this);

		// listen for the Tool Box change
		toolsDirector.addToolBoxChangeObserver(this);

		// set the size and position of the window
		restoreState();
	}

	private void setupNoToolsMessagePanel(LanguageInfo languageInfo) {
		// set the message text for "No Tools" here in the No Tools Display
		// message
		noToolsMessagePanel = new JPanel();
		noToolsMessagePanel.setLayout(new BorderLayout());
		JLabel noToolsMessageLabel = new JLabel(
				languageInfo.getText("tools.no-tools-message"), SwingConstants.CENTER);
		noToolsMessagePanel.add(noToolsMessageLabel, BorderLayout.CENTER);
	}

	// a big method to lay out all the components
	private void init() {
		// do all layout on the content pane
		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		add(noToolsMessagePanel);

		// handle window transparency on focus changes
		listener = new DimmerListener(this, preferences,
				"tool-properties-window-transparency-enabled",
				"tool-properties-window-transparency-delay");
		addWindowFocusListener(listener);

		this.addWindowFocusListener(new WindowFocusListener() {

			public void windowLostFocus(WindowEvent e) {
			}

			public void windowGainedFocus(WindowEvent e) {
				// focus came from outside the application
				if (e.getOppositeWindow() == null)
				{
					toolsDirector.refreshTools();
				} // if not current application
			}
		}); // windowFocusListener

	} // init()

	// when the selected tab in the ToolBox change, change the title bar of the
	// Tool Properties window (if a title has been provided for the new tab)
	public void stateChanged(ChangeEvent changeEvent) {
		updateTitle();
	}

	// update the title of the ToolPropertiesWindow
	private void updateTitle() {
		if (tabPane != null) {
			int index = tabPane.getSelectedIndex();
			// An empty tab pane gives -1, and the title then falls back to the generic one.
			if (index > -1) {
				setTitle(genericTitle + " - "
						+ tabPane.getToolTipTextAt(tabPane.getSelectedIndex()));
				return;
			}
		}
		// if we make it here, then we there should be no tab title
		setTitle(genericTitle);
	}

	// restore the stored size and position of this window
	public void restoreState() {
		Preferences myPrefs = Preferences.userNodeForPackage(getClass());

		// get values from the registry.
		// If this is our first time here then we'll get defaults.
		int X = myPrefs.getInt("tool properties window x", 800);
		int Y = myPrefs.getInt("tool properties window y", 100);
		// Default size 354x573; the default location is 800,100.
		Dimension defaultWindowSize = new Dimension(354, 573);
		int width = myPrefs.getInt("tool properties window width",
				defaultWindowSize.width);
		int height = myPrefs.getInt("tool properties window height",
				defaultWindowSize.height);

		// Stored sizes under 50 pixels are reset to the default so the window cannot come back too
		// small to see.
		if (width < 50)
			width = defaultWindowSize.width;
		if (height < 50)
			height = defaultWindowSize.height;

		// set the values
		setSize(width, height);
		setLocation(X, Y);
		setVisible(true);
	}

	// save the state of this window's position and size
	public void storeState() {
		// off to the registry we go
		Preferences myPrefs = Preferences.userNodeForPackage(getClass());

		// save away the location
		Point p = getLocation();
		Dimension size = getSize();
		myPrefs.putInt("tool properties window x", p.x);
		myPrefs.putInt("tool properties window y", p.y);
		// Zero sizes are not saved, so a collapsed window keeps the last good size.
		if (size.width > 0) {
			myPrefs.putInt("tool properties window width", size.width);
		}
		if (size.height > 0) {
			myPrefs.putInt("tool properties window height", size.height);
		}
	} // storeState

	// a new toolbox became active, so update the tabbed pane
	public void toolBoxChange(ToolBox toolBox) {
		// remove the previous ToolBox, if there was one.
		getContentPane().remove(noToolsMessagePanel);
		if (tabPane != null) {
			// The old pane's listener is removed first; that pane belongs to its tool box and can
			// come back later.
			tabPane.removeChangeListener(this);
			getContentPane().remove(tabPane);
			tabPane = null;
		}
		// init the ToolBox tabbed pane
		if (toolBox != null) {
			tabPane = toolBox.getToolBoxTabbedPane();
			tabPane.addChangeListener(this);
			getContentPane().add(tabPane);

		}
		// display the special message if there are no tools to work with
		else {
			getContentPane().add(noToolsMessagePanel);
		}

		updateTitle(); // update the Title Bar of the window

		// repaint/validate/etc
		invalidate();
		// Needed because children were swapped on a window that is already shown.
		validate();
		repaint();
	}

}
