/*
 * Builds the Swing controls for editing the screens of a BacviewView: a table of screen names with
 * add, copy and delete buttons plus portal/extended view radio buttons, and a properties area with
 * password level, header and footer spinners, a hot key combo box and a row count with add/remove
 * buttons. load binds a view, fills the table, selects the active screen and registers this panel
 * for screen changes, then loadScreen copies the active screen's values into the controls. User
 * actions go through the inner listeners, which call BacviewViewActuator and then repaint or
 * refocus through ToolAssistant. Whenever control values are set from code, the matching listener
 * is detached first so the update is not sent back to the actuator. All listeners read the shared
 * bacviewView field, so load must have run before the user can act.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewViewScreensChangeListener;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingRemoveScreenInteraction;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Implements the screens change callback so the bound view can ask this panel to reload; the
 * registration itself is handled inside load.
 */
public class ScreenPropertiesPanel implements BacviewViewScreensChangeListener
{
	private JTable screensTable;
	private JButton copyScreenButton;
	private JButton deleteScreenButton;
	private JSpinner headerSpinner;
	private JSpinner footerSpinner;
	private JComboBox hotKeyComboBox;
	private JLabel numberOfLinesField;
	private JButton addRowButton;
	private JButton deleteRowButton;
	/**
	 * Kept separately because ViewButtonsListener compares the group's selection against this
	 * model to tell portal from extended.
	 */
	private ButtonModel portalViewButtonModel;
	/**
	 * Indexed by view type: index 0 holds the portal model and index 1 the extended model, which
	 * is what setViewButtonGroup relies on.
	 */
	private ButtonModel[] viewTypeButtonModels;
	private ButtonGroup viewButtonGroup;
	/**
	 * Key under which each password radio button stores its Integer level;
	 * PasswordLevelButtonListener reads it on click and setPassworedLevelButton compares against
	 * it.
	 */
	private static final String PASSWORD_LEVEL_PROPERTY_KEY = "passwordLevel";
    /**
     * Extra pixels added to the font height to get the table row height.
     */
    private static final int SCREEN_NAME_PADDING = 5;
    private JRadioButton nonePasswordLevelRadioButton;
    private JRadioButton userPasswordLevelRadioButton;
    private JRadioButton adminPasswordLevelRadioButton;
    private ButtonGroup passwordButtonGroup = new ButtonGroup();


    /**
     * Root component handed out by getDisplay; its parent is also the owner of the admin password
     * warning dialog.
     */
    private JPanel screensComponent;

	/**
	 * Set by load and may be null before the first load; every listener and loadScreen read the
	 * active screen through it.
	 */
	private BacviewView bacviewView;
	private BacviewViewActuator bacviewViewActuator;
	private ToolAssistant toolAssistant;
	private ToolLoader loader;
	/**
	 * Localized prefix handed to copyAddScreen when a screen is copied; read once in init.
	 */
	private String copyScreenNamePrefix;
	private LanguageInfo languageInfo;
	/**
	 * Becomes true once the user ticks the checkbox in the warning dialog and stays true for the
	 * life of this panel, so the warning is not shown again.
	 */
	private boolean isAdminPasswordWarningSuppressed = false;


	/**
	 * Instance field initializers, including the listener fields declared further down, run before
	 * this body, so init can attach listeners that already exist. The actuator, assistant and
	 * loader are assigned after init, which works because they are only read when a listener
	 * fires.
	 */
	public ScreenPropertiesPanel(LanguageInfo languageInfo, BacviewViewActuator bacviewViewActuator,
			ToolAssistant toolAssistant, ToolLoader loader, boolean hotkeysSupported)
	{
		init(languageInfo, hotkeysSupported);
		this.bacviewViewActuator = bacviewViewActuator;
		this.toolAssistant = toolAssistant;
		this.loader = loader;
		this.languageInfo = languageInfo;
	}

	/**
	 * Stacks the screens section above the screen properties section in one vertical box; both
	 * builders fill the component fields that load and loadScreen use later.
	 */
	public void init(final LanguageInfo languageInfo, boolean hotkeysSupported)
	{
		screensComponent = new JPanel();
		screensComponent.setLayout(new BoxLayout(screensComponent, BoxLayout.Y_AXIS));
		screensComponent.add(buildScreensDisplay(languageInfo));
		screensComponent.add(buildScreenPropertiesDisplay(languageInfo, hotkeysSupported));

		//Language dependent variables
		copyScreenNamePrefix = languageInfo.getText("tools.copy-screen-name-prefix");
	}

	/**
	 * Creates the screens table and the view type radio buttons; the table allows a single
	 * selection, has no header or grid, and edits names through ScreenNameCellEditor. Row height
	 * example: a font height of 16 plus the 5 pixel padding gives 21 pixel rows.
	 */
	public Component buildScreensDisplay(LanguageInfo languageInfo)
	{
		JPanel screensPanel = new JPanel();
		screensPanel.setLayout(new BoxLayout(screensPanel, BoxLayout.Y_AXIS));
		screensPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("tools.screens-title")));

		JPanel innerScreensPanel = new JPanel();
		innerScreensPanel.setLayout(new BoxLayout(innerScreensPanel, BoxLayout.Y_AXIS));
		innerScreensPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
		innerScreensPanel.add(createScreenButtonPanel(languageInfo));
		innerScreensPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		screensTable = new JTable(new ScreensTableModel());
		FontMetrics fontMetrics = screensTable.getFontMetrics(screensTable.getFont());
		screensTable.setRowHeight(fontMetrics.getHeight() + SCREEN_NAME_PADDING);
		screensTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		screensTable.setTableHeader(null);
		screensTable.setShowGrid(false);

        // The editor listener applies a changed name once editing stops, and the focus listener
        // ends editing when the text field loses focus, so a typed name is committed without
        // pressing Enter.
        ScreenNameCellEditor screenNameCellEditor = new ScreenNameCellEditor();
        screenNameCellEditor.addCellEditorListener(screenCellEditorListener);
        screenNameCellEditor.getComponent().addFocusListener(new EditorFocusLostListener());
        // Registered for Object.class so the single column, whose values are BacviewScreen
        // objects, uses this editor and renderer.
        screensTable.setDefaultEditor(Object.class, screenNameCellEditor);
		screensTable.setDefaultRenderer(Object.class, new ScreenNameCellRenderer());

        screensTable.setBackground(Color.WHITE);
		JScrollPane scroller = new JScrollPane(screensTable);
		scroller.getViewport().setBackground(Color.WHITE);
		innerScreensPanel.add(scroller);

		JPanel viewPanel = new JPanel();
		viewPanel.setLayout(new BoxLayout(viewPanel, BoxLayout.X_AXIS));


        JPanel innerViewPanel = new JPanel();
        innerViewPanel.setLayout(new BoxLayout(innerViewPanel, BoxLayout.Y_AXIS));
		JRadioButton portalViewRadioButton = new JRadioButton(languageInfo.getText("tools.bacview-tool.portal-view"));
		JRadioButton extendedViewRadioButton = new JRadioButton(languageInfo.getText("tools.bacview-tool.extended-view"));
		portalViewButtonModel = portalViewRadioButton.getModel();
		ButtonModel extendedViewButtonModel = extendedViewRadioButton.getModel();
		// Order matters: the position of each model here is the view type number passed to
		// setViewButtonGroup.
		viewTypeButtonModels = new ButtonModel[]{portalViewButtonModel, extendedViewButtonModel};
		// Listeners sit on the button models, so a click on either radio button reaches
		// ViewButtonsListener.
		portalViewButtonModel.addActionListener(viewButtonListener);
		extendedViewButtonModel.addActionListener(viewButtonListener);
		viewButtonGroup = new ButtonGroup();
		viewButtonGroup.add(portalViewRadioButton);
		viewButtonGroup.add(extendedViewRadioButton);
		innerViewPanel.add(portalViewRadioButton);
		innerViewPanel.add(extendedViewRadioButton);
        viewPanel.add(innerViewPanel);
        viewPanel.add(Box.createHorizontalGlue());
		innerScreensPanel.add(viewPanel);
		screensPanel.add(innerScreensPanel);

		return screensPanel;
	}

	// Screens display button actions begin here

	/**
	 * Method creates the screens button panel that add, copy, and delete a screen.
	 * Screens are shown below the button panel.
	 * @return button panel for screens
	 */
	private JPanel createScreenButtonPanel(LanguageInfo languageInfo)
	{
		// The three buttons are laid out left to right, and the trailing glue pushes them to the
		// left edge.
		JPanel buttonPanel = new JPanel();
	    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(),
				languageInfo.getText("tools.bacview-add-button-label"), addButtonListener);
		copyScreenButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_COPY_BUTTON.getIcon(), VbImage.IMAGE_COPY_BUTTON_PRESSED.getIcon(),
				VbImage.IMAGE_COPY_DISABLED.getIcon(), languageInfo.getText("tools.bacview-copy-button-label"), copyScreenButtonListener);
		deleteScreenButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(),
				VbImage.IMAGE_REMOVE_RED_DISABLED.getIcon(), languageInfo.getText("tools.bacview-delete-button-label"), deleteButtonListener);
		// The panel height is taken from one button image so the row is exactly as tall as the
		// buttons; width may grow without limit but starts preferring 240 pixels.
		int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
		buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
		buttonPanel.setMinimumSize(new Dimension (1, maxButtonHeight));
        buttonPanel.add(Box.createHorizontalGlue());

		return buttonPanel;
    }

	/**
	 * Action listener for add screen button
	 */
	private class AddScreenButtonListener implements ActionListener
	{

        /**
         * Adds a new screen through the actuator, passing this listener as the last argument;
         * unlike the row buttons it does not call load itself.
         */
        public void actionPerformed(ActionEvent event)
        {
            bacviewViewActuator.addScreen(bacviewView, this);
            toolAssistant.repaint();
        }
    }
    private ActionListener addButtonListener = new AddScreenButtonListener();

	/**
	 * Action listener for copy screen button
	 */
	private class CopyScreenButtonListener implements ActionListener
	{

        /**
         * Copies the active screen, giving the actuator the localized prefix for the new screen's
         * name; the copy button is disabled by enabler for system screens.
         */
        public void actionPerformed(ActionEvent event)
        {
			bacviewViewActuator.copyAddScreen(bacviewView, copyScreenNamePrefix, bacviewView.getActiveScreen(), this);
			toolAssistant.repaint();
        }
    }
    private ActionListener copyScreenButtonListener = new CopyScreenButtonListener();


	/**
	 * Action listener for delete screen button
	 */
	private class DeleteScreenButtonListener implements ActionListener
	{
		/**
		 * Removes the active screen from the view.
		 * @param event Event triggered by pressing the delete button
		 */
		public void actionPerformed(ActionEvent event) {
			// Removes the active screen; the removal interaction is built around screensComponent
			// so the actuator has a Swing component to work with. The delete button is enabled
			// only when the screen reports it can be deleted.
			bacviewViewActuator.removeScreen(bacviewView.getActiveScreen(), bacviewView, new SwingRemoveScreenInteraction(screensComponent), this);
			toolAssistant.repaint();
		}
	}
	private ActionListener deleteButtonListener = new DeleteScreenButtonListener();

    private class PasswordLevelButtonListener implements ActionListener
    {

        /**
         * Applies the level stored on the clicked radio button to the active screen, then checks
         * the view's admin password.
         */
        public void actionPerformed(ActionEvent event)
        {
            JRadioButton passwordLevelButton = (JRadioButton) event.getSource();
            // The level comes from the client property set in buildScreenPropertiesDisplay, so
            // each button carries its own value and one listener serves all three.
            Integer passwordLevel = (Integer)passwordLevelButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY);
            bacviewViewActuator.setPasswordLevel(bacviewView, bacviewView.getActiveScreen(), passwordLevel, this);
            // The warning condition does not depend on which level was picked: a null admin
            // password, or one shorter than 4 characters such as "abc", triggers it. The null test
            // comes first so length is not called on null.
            if (bacviewView.getAdminPassword() == null || bacviewView.getAdminPassword().length() < 4)
            {
                showAdminPasswordWarningIfNecessary();
            }
            toolAssistant.requestFocus();
        }

        /**
         * Shows a modal warning with a single OK option; the call blocks until the dialog closes,
         * so the checkbox is read only after the user has answered. The dialog's result is
         * ignored.
         */
        private void showAdminPasswordWarningIfNecessary()
        {
            if (!isAdminPasswordWarningSuppressed)
            {
                Object[] options = { languageInfo.getText("general.ok")};
                AdminPasswordWarningPanel warningPanel = new AdminPasswordWarningPanel();
                JOptionPane.showOptionDialog(
                        screensComponent.getParent(),
                        warningPanel,
                        languageInfo.getText("password-warning.title"),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0]);
                if (warningPanel.suppressWarning())
                {
                    isAdminPasswordWarningSuppressed = true;
                }
            }
        }
    }

    /**
     * Content of the warning dialog: a multi-line message above a checkbox that lets the user stop
     * further warnings. It is an inner class so its field initializers can use the outer panel's
     * languageInfo, which is set before any click can create it.
     */
    private class AdminPasswordWarningPanel extends JPanel
    {
        private JLabel multi = new MultilineLabel(languageInfo.getText("password-warning.message"));
        private JCheckBox suppressWarningCheckBox = new JCheckBox(languageInfo.getText("password-warning.suppress-warning.message"));

        public AdminPasswordWarningPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setAlignmentX(LEFT_ALIGNMENT);
            setupUI();
        }

        private void setupUI()
        {
            add(multi);
            add(Box.createVerticalStrut(5));
            add(suppressWarningCheckBox);
            // Fixed preferred size of 350 by 100 pixels gives the multi-line label a width to wrap
            // against inside the option dialog.
            setPreferredSize(new Dimension(350, 100));

        }

        /**
         * Read by showAdminPasswordWarningIfNecessary after the dialog closes.
         */
        public boolean suppressWarning()
        {
            return suppressWarningCheckBox.isSelected();
        }
   }
	private PasswordLevelButtonListener passwordLevelButtonListener = new PasswordLevelButtonListener();

	private class HotKeyActionListener implements ActionListener
	{
		/**
		 * Assigns the selected hot key to the active screen.
		 * @param event Event triggered by selecting a hot key in the combo box
		 */
		public void actionPerformed(ActionEvent event) {
			JComboBox hotKeyComboBox = (JComboBox)event.getSource();
			BacviewConstants.HOT_KEY hotKeySelected = (BacviewConstants.HOT_KEY)hotKeyComboBox.getSelectedItem();
			// After the actuator call the loader reloads the tool panels for this view, because a
			// hot key change can affect what the other panels show.
			bacviewViewActuator.setHotKey(bacviewView, bacviewView.getActiveScreen(), hotKeySelected, this);

            //reload the tool panels after the hot key change
            loader.load(bacviewView);
            toolAssistant.requestFocus();
		}
	}
	private HotKeyActionListener hotKeyActionListener = new HotKeyActionListener();

	/**
	 * Builds the properties area: a password level box on the left and, beside it, a column of
	 * right-aligned labels facing a column of inputs. Hot key label and combo box are hidden when
	 * hot keys are not supported, but their rows keep their spacing.
	 */
	private Component buildScreenPropertiesDisplay(LanguageInfo languageInfo, boolean hotkeysSupported)
	{
		JPanel screenPropertiesPanel = new JPanel();
		screenPropertiesPanel.setLayout(new BoxLayout(screenPropertiesPanel, BoxLayout.Y_AXIS));
		screenPropertiesPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("tools.bacview-tool.screen-properties-title")));

        //inner screen properties panel to add padding around screen properties components
        JPanel innerScreenPropertiesPanel = new JPanel();
        innerScreenPropertiesPanel.setLayout(new BoxLayout(innerScreenPropertiesPanel, BoxLayout.X_AXIS));
		innerScreenPropertiesPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        innerScreenPropertiesPanel.add(Box.createHorizontalGlue());
        //Add password level panel
        JPanel passwordPanel = new JPanel();
        passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.Y_AXIS));
		String passwordLevelTitle = languageInfo.getText("tools.password-level-title");
        passwordPanel.setBorder(BorderFactory.createTitledBorder(passwordLevelTitle));
        FontMetrics fontMetrics = passwordPanel.getFontMetrics(passwordPanel.getFont());
        // Width is the pixel width of the titled border text plus 20, so the title fits; example:
        // a title 90 pixels wide gives a 110 by 110 box.
        int passwordLevelWidth = fontMetrics.stringWidth(passwordLevelTitle) + 20;
        passwordPanel.setMaximumSize(new Dimension(passwordLevelWidth, 110));
        passwordPanel.setMinimumSize(new Dimension(passwordLevelWidth, 110));
        passwordPanel.setPreferredSize(new Dimension(passwordLevelWidth, 110));
        nonePasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.none-password-level-title"));
        // Each radio button stores its BacviewConstants level, which is how one listener and
        // setPassworedLevelButton map buttons to levels.
        nonePasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, BacviewConstants.PASSWORD_LEVEL_NONE);
        nonePasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);
        userPasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.user-password-level-title"));
        userPasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, BacviewConstants.PASSWORD_LEVEL_USER);
        userPasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);
        adminPasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.admin-password-level-title"));
        adminPasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, BacviewConstants.PASSWORD_LEVEL_ADMIN);
        adminPasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);
        passwordButtonGroup.add(nonePasswordLevelRadioButton);
        passwordButtonGroup.add(userPasswordLevelRadioButton);
        passwordButtonGroup.add(adminPasswordLevelRadioButton);
        passwordPanel.add(nonePasswordLevelRadioButton);
        passwordPanel.add(userPasswordLevelRadioButton);
        passwordPanel.add(adminPasswordLevelRadioButton);
        passwordPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        innerScreenPropertiesPanel.add(passwordPanel);
        innerScreenPropertiesPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        innerScreenPropertiesPanel.add(Box.createHorizontalGlue());
        //Done adding password level panel - adding other properties panels
        JPanel otherPropertiesPanel = new JPanel();
		otherPropertiesPanel.setLayout(new BoxLayout(otherPropertiesPanel, BoxLayout.X_AXIS));

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		JLabel headerLabel = new JLabel(languageInfo.getText("tools.bacview-tool.screen-properties.header"));
		// The label column width comes from the label with the most characters, ties keeping the
		// earlier label, measured in pixels with the panel font. Example: texts of 6, 6, 7 and 15
		// characters pick the 15 character text.
		String maxLengthLabelText = headerLabel.getText();
		JLabel footerLabel = new JLabel(languageInfo.getText("tools.bacview-tool.screen-properties.footer"));
		maxLengthLabelText = footerLabel.getText().length() > maxLengthLabelText.length() ? footerLabel.getText() : maxLengthLabelText;
		JLabel hotkeyLabel = new JLabel(languageInfo.getText("tools.bacview-tool.screen-properties.hotkey"));
		maxLengthLabelText = hotkeyLabel.getText().length() > maxLengthLabelText.length() ? hotkeyLabel.getText() : maxLengthLabelText;
		JLabel numberOfLinesLabel = new JLabel(languageInfo.getText("tools.bacview-tool.screen-properties.number-of-lines"));
		maxLengthLabelText = numberOfLinesLabel.getText().length() > maxLengthLabelText.length() ? numberOfLinesLabel.getText() : maxLengthLabelText;
		int maxLengthLabels = labelPanel.getFontMetrics(labelPanel.getFont()).stringWidth(maxLengthLabelText);
		headerLabel.setMaximumSize(new Dimension(maxLengthLabels, 22));
		headerLabel.setMinimumSize(new Dimension(maxLengthLabels, 22));
		headerLabel.setPreferredSize(new Dimension(maxLengthLabels, 22));
		headerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		labelPanel.add(headerLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		footerLabel.setMaximumSize(new Dimension(maxLengthLabels, 22));
		footerLabel.setMinimumSize(new Dimension(maxLengthLabels, 22));
		headerLabel.setPreferredSize(new Dimension(maxLengthLabels, 22));
		footerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		labelPanel.add(footerLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		hotkeyLabel.setMaximumSize(new Dimension(maxLengthLabels, 22));
		hotkeyLabel.setMinimumSize(new Dimension(maxLengthLabels, 22));
		headerLabel.setPreferredSize(new Dimension(maxLengthLabels, 22));
		hotkeyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		hotkeyLabel.setVisible(hotkeysSupported);
		labelPanel.add(hotkeyLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		numberOfLinesLabel.setMaximumSize(new Dimension(maxLengthLabels, 22));
		numberOfLinesLabel.setMinimumSize(new Dimension(maxLengthLabels, 22));
		headerLabel.setPreferredSize(new Dimension(maxLengthLabels, 22));
		numberOfLinesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		labelPanel.add(numberOfLinesLabel);
		otherPropertiesPanel.add(labelPanel);
		otherPropertiesPanel.add(Box.createRigidArea(new Dimension(10, 0)));

		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
		// Minimum, value and maximum all start at 0, so the spinner cannot move until loadScreen
		// sets the maximum from the active screen.
		SpinnerNumberModel headerModel = new SpinnerNumberModel(0, 0, 0, 1);
		headerSpinner = new JSpinner(headerModel);
		headerSpinner.addChangeListener(headerFooterChangeListener);


        headerSpinner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		headerSpinner.setMinimumSize(new Dimension(Integer.MIN_VALUE, 22));
		// Spinners cannot take focus and their text fields are made read-only below, so counts
		// change only through the arrow buttons.
		headerSpinner.setFocusable(false);
		headerSpinner.setRequestFocusEnabled(false);
		SpinnerNumberModel footerModel = new SpinnerNumberModel(0, 0, 0, 1);
		footerSpinner = new JSpinner(footerModel);
		footerSpinner.addChangeListener(headerFooterChangeListener);
		footerSpinner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		footerSpinner.setMinimumSize(new Dimension(Integer.MIN_VALUE, 22));
		footerSpinner.setFocusable(false);
		footerSpinner.setRequestFocusEnabled(false);
        hotKeyComboBox = new ViewBuilderComboBox();
        // The renderer gets languageInfo, so hot key items can be shown with localized text rather
        // than raw enum names.
        hotKeyComboBox.setRenderer(new HotKeyComboBoxRenderer(languageInfo));
		hotKeyComboBox.addActionListener(hotKeyActionListener);
		hotKeyComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        hotKeyComboBox.setMinimumSize(new Dimension(Integer.MIN_VALUE, 22));
		hotKeyComboBox.setVisible(hotkeysSupported);
		JPanel numberOfLinesPanel = new JPanel();
		numberOfLinesPanel.setLayout(new BoxLayout(numberOfLinesPanel, BoxLayout.X_AXIS));
		numberOfLinesPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		numberOfLinesPanel.setMinimumSize(new Dimension(Integer.MIN_VALUE, 22));
		// A label, not a text field, so the row count is display only; it borrows the text field
		// border to look like an input.
		numberOfLinesField = new JLabel();
		numberOfLinesField.setHorizontalAlignment(SwingConstants.RIGHT);
		numberOfLinesField.setBorder(UIManager.getBorder("TextField.border"));
		numberOfLinesField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		numberOfLinesField.setMinimumSize(new Dimension(Integer.MIN_VALUE, 22));
		numberOfLinesPanel.add(numberOfLinesField);
		// Row buttons sit to the right of the count inside the same 22 pixel high strip.
		addRowButton = ToolPropertiesPanelAbstract.addButton(numberOfLinesPanel, VbImage.IMAGE_ADD_GREEN.getIcon(), VbImage.IMAGE_ADD_GREEN_PRESSED.getIcon(),
				VbImage.IMAGE_ADD_GREEN_DISABLED.getIcon(), languageInfo.getText("tools.bacview-add-button-label"), addRowButtonListener);
		deleteRowButton = ToolPropertiesPanelAbstract.addButton(numberOfLinesPanel, VbImage.IMAGE_REMOVE_RED.getIcon(),
				VbImage.IMAGE_REMOVE_RED_PRESSED.getIcon(), VbImage.IMAGE_REMOVE_RED_DISABLED.getIcon(), languageInfo.getText("tools.bacview-delete-button-label"), removeRowButtonListener);
		inputPanel.add(headerSpinner);
		inputPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		inputPanel.add(footerSpinner);
		inputPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		inputPanel.add(hotKeyComboBox);
		inputPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		inputPanel.add(numberOfLinesPanel);
		((JSpinner.DefaultEditor)headerSpinner.getEditor()).getTextField().setEditable(false);
		((JSpinner.DefaultEditor)footerSpinner.getEditor()).getTextField().setEditable(false);
		otherPropertiesPanel.add(inputPanel);
        innerScreenPropertiesPanel.add(otherPropertiesPanel);

        screenPropertiesPanel.add(innerScreenPropertiesPanel);
		return screenPropertiesPanel;
	}

	/**
	 * Action listener for the add row to screen button
	 */
	private class AddRowButtonListener implements ActionListener
	{
		/**
		 * Adds a row to the active screen and reloads the panel.
		 * @param event Event triggered by pressing the add row button
		 */
		public void actionPerformed(ActionEvent event)
		{
			bacviewViewActuator.addRow(bacviewView, this);
			toolAssistant.repaint();
			load(bacviewView);
		}
	}
	private ActionListener addRowButtonListener = new AddRowButtonListener();

	/**
	 * Action listener for the remove row from screen button
	 */
	private class RemoveRowButtonListener implements ActionListener
	{
		/**
		 * Removes a row from the active screen and reloads the panel.
		 * @param event Event triggered by pressing the remove row button
		 */
		public void actionPerformed(ActionEvent event)
		{
			bacviewViewActuator.removeRow(bacviewView, this);
			toolAssistant.repaint();
			load(bacviewView);
		}
	}
	private ActionListener removeRowButtonListener = new RemoveRowButtonListener();

	//Screen properties panel button actions end here

	/**
	 * Load the bacview view model in to the properties panel
	 * @param bacviewView View Model of the main window
	 */
	public void load(BacviewView bacviewView)
	{
		// The selection listener is detached so that selecting the active row below does not call
		// setActiveScreen back through ScreenChangeListener; it is attached again at the end even
		// when the view is null.
		screensTable.getSelectionModel().removeListSelectionListener(screenChangeListener);
		if (this.bacviewView != null)
		{
			// Removing this panel from the view it was loaded with before adding it again keeps it
			// registered at most once, since load runs again from screensChanged on every screens change.
			this.bacviewView.removeScreensChangeListener(this);
		}
		this.bacviewView = bacviewView;
		if (bacviewView != null)
		{
			// The model keeps this array as given, so the table rows follow the view's screens in
			// the same order.
			BacviewScreen[] screens = bacviewView.getScreens();
			((ScreensTableModel)screensTable.getModel()).setScreenValues(screens);
			BacviewScreen screen = this.bacviewView.getActiveScreen();
			// Lookup is by identity; -1 means the active screen is not in the list, in which case
			// no row is selected and the panel is not registered with this view.
			int selectedRow = ((ScreensTableModel)screensTable.getModel()).getRowOfScreen(screen);
			if (selectedRow > -1)
			{
				screensTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
				bacviewView.addScreensChangeListener(this);
			}
			// Runs even when no row matched; loadScreen does nothing when there is no active
			// screen. With a null view it is skipped and the controls keep their previous values.
			loadScreen();
		}
		screensTable.getSelectionModel().addListSelectionListener(screenChangeListener);
	}

	/**
	 * Load the selected screen in to the screen properties panel
	 */
	public void loadScreen()
	{
		// Requires bacviewView to be non-null; both callers, load and ScreenChangeListener, run
		// only after a view is bound.
		BacviewScreen screen = bacviewView.getActiveScreen();
		if (screen != null)
		{
			setViewButtonGroup(bacviewView.getViewType());
			enabler(screen);
			// Setting the maximum and value below fires change events on the spinners; detaching
			// the listener keeps those updates from being written back through the actuator as
			// user edits.
			headerSpinner.removeChangeListener(headerFooterChangeListener);
			footerSpinner.removeChangeListener(headerFooterChangeListener);
			((SpinnerNumberModel)headerSpinner.getModel()).setMaximum(screen.getAvailableHeaderLineCount());
			((SpinnerNumberModel)footerSpinner.getModel()).setMaximum(screen.getAvailableFooterLineCount());
			// Maximums come from the screen's available header and footer lines, so the arrows
			// stay within what the screen allows, and the values are then set to the screen's
			// current counts.
			headerSpinner.setValue(screen.getHeaderLineCount());
			footerSpinner.setValue(screen.getFooterLineCount());
			headerSpinner.addChangeListener(headerFooterChangeListener);
			footerSpinner.addChangeListener(headerFooterChangeListener);
			// Replacing the model and setting the selection fire action events, so the hot key
			// listener is detached here to avoid a setHotKey call and panel reload on every load.
			hotKeyComboBox.removeActionListener(hotKeyActionListener);
            // A new model is built each time from the hot keys the view offers for this screen.
            hotKeyComboBox.setModel(new DefaultComboBoxModel<>(bacviewView.getAvailableHotKeysForScreen(screen)));
			hotKeyComboBox.setSelectedItem(screen.getHotKey());
			hotKeyComboBox.addActionListener(hotKeyActionListener);
			hotKeyComboBox.setEnabled(screen.isHotkeyEditable());
			// Displays the screen's row count as text, for example 12 rows shows "12".
			numberOfLinesField.setText(String.valueOf(screen.rowCount()));
            // Selecting a radio button from code does not produce an action event, so the password
            // listener does not fire here.
            setPassworedLevelButton(screen.getPasswordLevel());
            enablePasswordLevel(screen.isPasswordLevelEditable());
		}
	}
	
	/**
	 * All three password level buttons share one enabled state taken from the screen.
	 */
	private void enablePasswordLevel(boolean enable) {
		nonePasswordLevelRadioButton.setEnabled(enable);
		userPasswordLevelRadioButton.setEnabled(enable);
		adminPasswordLevelRadioButton.setEnabled(enable);
	}

	/**
	 * Returns the root component built in init; callers place it in their own containers.
	 */
	public Component getDisplay()
	{
		return screensComponent;
	}

	/**
	 * The view type is used as an index into viewTypeButtonModels, so 0 selects portal and 1
	 * extended; any other value throws ArrayIndexOutOfBoundsException. Selecting through the group
	 * does not fire the models' action listeners.
	 */
	public void setViewButtonGroup(int viewType)
	{
		viewButtonGroup.setSelected(viewTypeButtonModels[viewType], true);
	}

	/**
	 * Action listener for the portal and extended view radio buttons
	 */
	private class ViewButtonsListener implements ActionListener
	{
		/**
		 * Sets the view type of the view from the selected radio button.
		 * @param event Event triggered by selecting one of the radio buttons
		 */
		public void actionPerformed(ActionEvent event)
		{
			// 0 is the portal view, 1 the extended view (same order as viewTypeButtonModels)
			int selectedViewType = viewButtonGroup.isSelected(portalViewButtonModel) ? 0 : 1;
			// The actuator receives the index derived above, then the view is repainted and its
			// scroll position reset because switching views changes what is displayed.
			bacviewViewActuator.setViewType(selectedViewType, bacviewView, this);
			toolAssistant.repaint();
			toolAssistant.resetViewScrollPosition(bacviewView);
			toolAssistant.requestFocus();
		}
	}
	private ViewButtonsListener viewButtonListener = new ViewButtonsListener();


	/**
	 * Model for the screens table
	 */
	private class ScreensTableModel extends AbstractTableModel
	{
		/**
		 * Starts empty so the table shows zero rows until load supplies the view's screens.
		 */
		private BacviewScreen[] screens = new BacviewScreen[0];

		/**
		 * Sets values of screens into the screen table
		 * @param screens The screens to load into the table
		 */
		public void setScreenValues(BacviewScreen[] screens)
		{
			// fireTableDataChanged makes the table requery row count and values; it also clears
			// the selection, which load restores afterwards.
			this.screens = screens;
			fireTableDataChanged();
		}

		/**
		 * Get the number of columns for the table
		 * @return Return 1 because we are only concerned with displaying the screen's name
		 */
		public int getColumnCount()
		{
			return 1;
		}

		/**
		 * Returns the number of rows (how many screens) for the table
		 * @return Returns number of rows (how many screens)
		 */
		public int getRowCount()
		{
			return screens.length;
		}

		/**
		 * Gets the value for the table for the row and column
		 * @param row Row of the screen being requested
		 * @param column Column of the screen being requested
		 * @return Object of the screen specified.
		 */
		public Object getValueAt(int row, int column)
		{
			// The column is ignored because the table has only one column; the value is the screen
			// object itself, which the renderer and editor work with.
			return screens[row];
		}

		/**
		 * Get the screen value at row
		 * @param row Row of the screen being requested
		 * @return Screen in that row
		 */
		public Object getValueAt(int row)
		{
			// One-argument form used by the selection and editor listeners, which only know the
			// row.
			return screens[row];
		}

		/**
		 * Gives the table model the ability to set whether cell is editable.
		 * Screens whose names are not editable get a non-editable cell.
		 * @param row Row of the screen
		 * @param column Column of the screen
		 * @return True if editable, False if not.
		 */
		public boolean isCellEditable(int row, int column)
		{
			// Editability is decided per screen, so screens whose names are fixed cannot enter the
			// cell editor; the renderer draws these in italics.
			return screens[row].isNameEditable();
		}
		/**
		 * Returns the index of the screen by reference equality, or -1 when it is absent or null.
		 */
		public int getRowOfScreen(BacviewScreen screen)
		{

			for (int index = 0; index < screens.length; index++)
			{
				if(screen == screens[index])
				{
					return index;
				}
			}
			return -1;
		}
	}

	/**
	 * Action listener for list changing
	 */
	private class ScreenChangeListener implements ListSelectionListener
	{
		/**
		 * Sets active screen when a screen of the list is selected.
		 */
		public void valueChanged(ListSelectionEvent event)
		{
			// Events from an ongoing selection drag are skipped; only the final selection is
			// handled.
			if (!event.getValueIsAdjusting())
			{
				// With single selection this is the newly chosen row; if the selection is cleared
				// it is -1 and nothing is changed.
				int row = screensTable.getSelectedRow();
				if (row < 0)
				{
					return;
				}
				// Makes the clicked screen the view's active screen, then refreshes the property
				// controls and button states to match it.
				BacviewScreen screen = (BacviewScreen)((ScreensTableModel)screensTable.getModel()).getValueAt(row);
				bacviewViewActuator.setActiveScreen(screen, bacviewView, this);
				loadScreen();
				enabler(screen);
				toolAssistant.repaint();
			}
		}
	}
	private ListSelectionListener screenChangeListener = new ScreenChangeListener();

	/**
	 * Sets button and spinner states for the given screen: delete follows isScreenDeleteable,
	 * while header, footer, row and copy controls are disabled for system screens.
	 */
	private void enabler(BacviewScreen screen)
	{
		deleteScreenButton.setEnabled(screen.isScreenDeleteable());
		headerSpinner.setEnabled(!screen.isSystemScreen());
		footerSpinner.setEnabled(!screen.isSystemScreen());
		addRowButton.setEnabled(!screen.isSystemScreen());
		deleteRowButton.setEnabled(!screen.isSystemScreen());
		copyScreenButton.setEnabled(!screen.isSystemScreen());
	}

	/**
	 * Action listener for row editor
	 */
	private class ScreenCellEditorListener implements CellEditorListener
	{
		/**
		 * Treats the selected row as the edited row, which holds with single selection because
		 * clicking a cell to edit it also selects that row.
		 */
		public void editingStopped(ChangeEvent event)
		{
            int row = screensTable.getSelectedRow();
			BacviewScreen screen = (BacviewScreen)((ScreensTableModel)screensTable.getModel()).getValueAt(row);
			// The name reaches here only after ScreenNameCellEditor.stopCellEditing accepted it as
			// unique; the actuator is called only when the text actually differs from the current
			// name.
			String editedScreenName = ((CellEditor)event.getSource()).getCellEditorValue().toString();
			if (!screen.getName().equals(editedScreenName))
			{
				bacviewViewActuator.setScreenName(bacviewView, editedScreenName, screen, this);
				toolAssistant.repaint();
				toolAssistant.requestFocus();
			}
		}
		public void editingCanceled(ChangeEvent event)
		{
            //Nothing to do here...
		}
	}
	private ScreenCellEditorListener screenCellEditorListener = new ScreenCellEditorListener();

	/**
	 * Action listener for the header and footer of the screen properties panel
	 */
	private class HeaderFooterChangeListener implements ChangeListener
	{
		/**
		 * Handles both spinners: the source decides whether the header or footer count is written
		 * to the active screen.
		 */
		public void stateChanged(ChangeEvent event)
		{
			int count = (Integer)((JSpinner)event.getSource()).getValue();
			BacviewScreen screen = bacviewView.getActiveScreen();
			if (event.getSource() == headerSpinner)
			{
				bacviewViewActuator.setHeaderLineCount(count, screen, bacviewView, this);
			}
			else if (event.getSource() == footerSpinner)
			{
				bacviewViewActuator.setFooterLineCount(count, screen, bacviewView, this);
			}
			toolAssistant.repaint();
			// After either count changes both maximums are recomputed from the screen, since the
			// actuator call may change how many lines remain for the other. Listeners are detached
			// so setMaximum does not re-enter this method.
			headerSpinner.removeChangeListener(headerFooterChangeListener);
			footerSpinner.removeChangeListener(headerFooterChangeListener);
			((SpinnerNumberModel)headerSpinner.getModel()).setMaximum(screen.getAvailableHeaderLineCount());
			((SpinnerNumberModel)footerSpinner.getModel()).setMaximum(screen.getAvailableFooterLineCount());
			headerSpinner.addChangeListener(headerFooterChangeListener);
			footerSpinner.addChangeListener(headerFooterChangeListener);
			toolAssistant.requestFocus();
		}
	}
	private ChangeListener headerFooterChangeListener = new HeaderFooterChangeListener();

	/**
	 * Class listens to text field edits in screen properties panel
	 */
	private class ScreenNameCellEditor extends DefaultCellEditor
	{

		/**
		 * The popup currently shown, or null when no validation tip is visible; hideValidationTip
		 * relies on this to know whether to hide anything.
		 */
		protected Popup validationPopup = null;
		protected JToolTip validationTip = null;
		protected Timer timer = null;
		protected final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);

		public ScreenNameCellEditor()
		{
			super(new JTextField());
			// One-shot timer that hides the tip 4000 milliseconds after it is shown.
			timer = new Timer(4000, new TimerAction());
			timer.setRepeats(false);
		}

		/**
		 * Hides any visible tip before cancelling so it does not stay on screen after the editor
		 * closes.
		 */
		public void cancelCellEditing()
		{
            hideValidationTip();
            super.cancelCellEditing();
        }

		public boolean stopCellEditing()
        {
			// Returning false keeps the editor open, so a name already used by another screen
			// cannot be committed; the user sees the tip and can keep typing.
			boolean isValid = bacviewView.isUniqueScreenName(getCellEditorValue().toString());
			if (!isValid)
			{
                popupValidationTip(languageInfo.getText("tools.screens.popup-validation-tip"));
				return false;
			}
            else
            {
                hideValidationTip();
                return super.stopCellEditing();
            }
        }

		/**
		 * Shows the tip 10 pixels right of the editor's left edge and 10 pixels below its bottom.
		 * Example: editor at screen point (100, 200) and 20 pixels high gives a popup at (110,
		 * 230). The showing check is needed because getLocationOnScreen throws when the component
		 * is not on screen.
		 */
		protected void popupValidationTip(String validationTipText)
		{
			// Any earlier tip is removed first so only one popup exists and the timer restarts
			// from zero.
			hideValidationTip();

			if (editorComponent.isShowing() && validationTipText != null && validationTipText.length() > 0)
			{
				validationTip = editorComponent.createToolTip();
				validationTip.setTipText(validationTipText);
				validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);
	 			Point componentLocation = editorComponent.getLocationOnScreen();
				Point offsetFromComponent = new Point(componentLocation.x + 10, editorComponent.getHeight() + componentLocation.y + 10);
				PopupFactory popupFactory = PopupFactory.getSharedInstance();
				validationPopup = popupFactory.getPopup(editorComponent, validationTip, offsetFromComponent.x, offsetFromComponent.y);
				validationPopup.show();
				timer.start();
			}
		}
		/**
		 * Hides and forgets the popup, uninstalls the tip's UI, and stops the timer if it is still
		 * running; when nothing is shown it only stops a running timer.
		 */
		protected void hideValidationTip() {
			if (validationPopup != null)
			{
				validationPopup.hide();
				validationPopup = null;
				if (validationTip != null)
				{
					validationTip.getUI().uninstallUI(validationTip);
				}
			}
			if (timer.isRunning())
			{
				timer.stop();
			}
		}
  	    /**
  	     * Timer callback that removes the tip once the 4 second delay has passed.
  	     */
  	    protected class TimerAction implements ActionListener
		{
		    public void actionPerformed(ActionEvent e)
			{
		        hideValidationTip();
		    }
		}
	}

	/**
	 * Class that overrides the existing table rendering
	 */
	private class ScreenNameCellRenderer extends DefaultTableCellRenderer
	{
		/**
		 * The table font is read from the look and feel once, when the renderer is created.
		 */
		private Font tablesFont = UIManager.getFont("Table.font");

		/**
		 * Constructor, works like the super constructor.
		 */
		ScreenNameCellRenderer()
		{
			super();
		}

		/**
		 * Returns the component used for drawing the cell. This method is used to configure the renderer appropriately
		 * before drawing.
		 * @param table The component which is requesting the renderer component
		 * @param value The screen shown in the cell
		 * @param isSelected True if cell is selected.
		 * @param hasFocus True if cell has focus.
		 * @param row Row of value in table.
		 * @param column Column of value in table.
		 * @return Component used for drawing the cell.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The value is always a BacviewScreen because ScreensTableModel returns screens for
			// every cell.
			BacviewScreen screen = (BacviewScreen)value;
			Font tempFont = tablesFont;
			if (!screen.isNameEditable())
			{
				// The italic flag is OR-ed into the existing style so a bold table font becomes
				// bold italic rather than plain italic.
				tempFont = tablesFont.deriveFont(tablesFont.getStyle() | Font.ITALIC);
			}
			setFont(tempFont);
			if (isSelected)
			{
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			}
			else
			{
				super.setForeground(table.getForeground());
				super.setBackground(table.getBackground());
			}

			if (hasFocus)
			{
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				// Focus colors apply only to an unselected cell that can be edited; a null
				// UIManager color leaves the normal colors in place.
				if (!isSelected && table.isCellEditable(row, column))
				{
					Color col;
					col = UIManager.getColor("Table.focusCellForeground");
					if (col != null)
					{
						super.setForeground(col);
					}
					col = UIManager.getColor("Table.focusCellBackground");
					if (col != null)
					{
						super.setBackground(col);
					}
				}
			}
			else
			{
				setBorder(noFocusBorder);
			}
			// DefaultTableCellRenderer.setValue shows value.toString(), so the screen's string
			// form is the text in the cell.
			setValue(value);

			return this;
		}
	}

	/**
	 * Any change to the view's screens rebuilds the whole panel through load, which also
	 * re-registers this listener.
	 */
	@Override
	public void screensChanged(BacviewView view)
	{
		load(view);
	}

    /**
     * Selects the radio button whose stored level equals the given one; if none matches, the
     * previous selection stays. A null argument matches none of them.
     */
    private void setPassworedLevelButton(Integer passwordLevel)
    {
        if (nonePasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
        {
            nonePasswordLevelRadioButton.setSelected(true);
        }
        else if (userPasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
        {
            userPasswordLevelRadioButton.setSelected(true);
        }
        else if (adminPasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
        {
            adminPasswordLevelRadioButton.setSelected(true);
        }
    }

    /**
     * Commits a pending name edit when the editor's text field loses focus.
     */
    private class EditorFocusLostListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
        }

        public void focusLost(FocusEvent e)
        {
            // If the name is not unique stopCellEditing returns false, so editing continues and
            // the validation tip appears instead of the edit being lost.
            if (screensTable.isEditing())
            {
                screensTable.getCellEditor().stopCellEditing();
            }
        }
    }
}
