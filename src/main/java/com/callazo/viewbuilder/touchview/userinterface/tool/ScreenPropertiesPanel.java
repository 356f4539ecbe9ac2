/*
 * Builds the Swing side panel that lists the screens of a touch view and edits the active screen's
 * properties. The constructor fetches the screens actuator and builds every component once, but
 * nothing acts on a view until load receives an adapter. Every user change is forwarded to
 * TouchViewScreensActuator rather than applied to the screens directly. Selecting a table row
 * makes that screen active and refreshes the buttons, password radio buttons and header aspect
 * list. Renames are validated in the cell editor before the actuator is asked to apply them. As a
 * ViewScreensChangeListener registered on the loaded adapter, the panel rebuilds itself through
 * load whenever that adapter reports changed screens.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.ViewScreensChangeListener;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingRemoveScreenInteraction;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.ToolLoader;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringLayoutUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.HeaderActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewScreensActuator;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.userinterface.editors.header.HeaderAspectListPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SpringLayout;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Not itself a component: getDisplay hands out the panel it builds. The instance holds the loaded
 * adapter that every listener, the cell editor and the renderer read.
 */
public class ScreenPropertiesPanel implements ViewScreensChangeListener
{
    /**
     * One-column table whose rows are the Screen objects of the loaded view. Its selection model
     * decides which screen becomes active.
     */
    private JTable screensTable;
    private JScrollPane scroller;
    /**
     * Kept as fields, unlike the add button, so enabler can switch copy and delete on or off for
     * each active screen.
     */
    private JButton copyScreenButton;
    private JButton deleteScreenButton;
    /**
     * Kept so loadScreen can reload the header aspects for each newly active screen.
     */
    private HeaderAspectListPanel headerAspectListPanel;
    /**
     * Kept so load can tick or clear it to match whether the view currently has a standby screen.
     */
    private JCheckBox includeStandbyScreenCheckbox;

    // Client property key holding the PasswordLevel of each password level radio button.
    private final static String PASSWORD_LEVEL_PROPERTY_KEY = "passwordLevel";

    /**
     * Amount of additional vertical space (in pixels) added to the font height
     * for each row of the screens table.
     */
    private static final int SCREEN_NAME_PADDING = 5;
    /**
     * Each of the four radio buttons carries its PasswordLevel as a client property. They are kept
     * as fields so setPasswordLevelButton can select one and enabler can enable or disable all
     * four.
     */
    private JRadioButton nonePasswordLevelRadioButton;
    private JRadioButton userPasswordLevelRadioButton;
    private JRadioButton adminPasswordLevelRadioButton;
    private JRadioButton factoryPasswordLevelRadioButton;
    /**
     * Makes the four password level buttons mutually exclusive, so selecting one deselects the
     * others.
     */
    private ButtonGroup passwordButtonGroup = new ButtonGroup();
    /**
     * Set to true only by the warning dialog's checkbox. Nothing sets it back, so once set,
     * warnings stay off for the life of this panel.
     */
    private boolean isPasswordWarningSuppressed = false;
    /**
     * Root panel returned by getDisplay. Its parent also anchors the password warning dialog, and
     * it is handed to the remove-screen interaction.
     */
    private JPanel screensComponent;
    /**
     * Null until load is called. The button listeners, the cell editor and loadScreen dereference
     * it without a check, so load must have received a non-null adapter before any of them run.
     */
    private TouchViewAdapter touchViewAdapter;
    private TouchViewScreensActuator touchViewScreensActuator;
    private ToolAssistant toolAssistant;
    private LanguageInfo languageInfo;

    /**
     * Precondition: the director must supply both a TouchViewScreensActuator and a HeaderActuator,
     * since both are fetched and cast by class while the panel is built.
     */
    public ScreenPropertiesPanel(LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector, ToolAssistant toolAssistant, ToolLoader loader)
    {
        // Looked up once and kept. The director itself is used again only in init, to fetch the
        // header actuator.
        this.touchViewScreensActuator = (TouchViewScreensActuator) actuatorsDirector.getActuator(TouchViewScreensActuator.class);
        this.toolAssistant = toolAssistant;
        this.languageInfo = languageInfo;
        // The listener fields declared further down are already set here, because Java runs field
        // initializers before the constructor body. The buttons built in init therefore receive
        // non-null listeners.
        init(actuatorsDirector);
    }

    /**
     * Sets up the outer boxlayout and the Screens, screen properties panels.
     *
     * @param actuatorsDirector
     */
    public void init(ActuatorsDirector actuatorsDirector)
    {
        screensComponent = new JPanel();
        screensComponent.setLayout(new BoxLayout(screensComponent, BoxLayout.Y_AXIS));
        // Stacks the screens list above the screen properties area in the vertical box.
        screensComponent.add(buildScreensDisplay());
        screensComponent.add(createScreenPropertiesPanel(actuatorsDirector));
    }

    /**
     * Nests a titled outer panel around an inner column. The column holds the add/copy/delete row,
     * a 5 px gap, the table with its move buttons, and the standby checkbox.
     */
    public Component buildScreensDisplay()
    {
        JPanel screensPanel = new JPanel();
        screensPanel.setLayout(new BoxLayout(screensPanel, BoxLayout.Y_AXIS));
        screensPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        JPanel outterScreensPanel = new JPanel();
        outterScreensPanel.setLayout(new BoxLayout(outterScreensPanel, BoxLayout.Y_AXIS));
        outterScreensPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("tools.screens-title")));
        final JPanel innerScreensPanel = new JPanel();
        innerScreensPanel.setLayout(new BoxLayout(innerScreensPanel, BoxLayout.Y_AXIS));
        innerScreensPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        innerScreensPanel.add(createScreenButtonPanel(languageInfo));
        innerScreensPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        // The model starts with an empty list, so the table has no rows until load supplies the
        // view's screens.
        screensTable = new JTable(new ScreensTableModel());
        FontMetrics fontMetrics = screensTable.getFontMetrics(screensTable.getFont());
        // Row height follows the table font. For example, a font height of 16 px gives 21 px rows.
        screensTable.setRowHeight(fontMetrics.getHeight() + SCREEN_NAME_PADDING);
        // Single selection means getSelectedRow identifies exactly one screen, which
        // ScreenChangeListener and the rename listener rely on.
        screensTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //Remove the header line from the table.
        screensTable.setTableHeader(null);
        screensTable.setShowGrid(false);

        ScreenNameCellRenderer screenNameCellRenderer = new ScreenNameCellRenderer();
        ScreenNameCellEditor screenNameCellEditor = new ScreenNameCellEditor();
        // The editor listener applies a successful rename. The focus listener commits an edit when
        // the text field loses focus.
        screenNameCellEditor.addCellEditorListener(screenCellEditorListener);
        screenNameCellEditor.getComponent().addFocusListener(new EditorFocusLostListener());

        // Registering for Object.class covers every cell, because the model does not override
        // getColumnClass and AbstractTableModel then reports Object for its one column.
        screensTable.setDefaultEditor(Object.class, screenNameCellEditor);
        screensTable.setDefaultRenderer(Object.class, screenNameCellRenderer);
        screensTable.setBackground(Color.WHITE);
        scroller = new JScrollPane(screensTable);
        // Painting the viewport white makes the empty area below the last row match the table
        // background.
        scroller.getViewport().setBackground(Color.WHITE);
        // Places the scroller and the move buttons side by side, then adds that row to the inner
        // column.
        createScrollListPanel(innerScreensPanel, scroller);
        innerScreensPanel.add(createIncludeStandbyScreenPanel());

        outterScreensPanel.add(innerScreensPanel);
        screensPanel.add(outterScreensPanel);
        return screensPanel;
    }

    /**
     * Lays out a horizontal row with the table scroller on the left and a narrow column of up/down
     * buttons on the right, both pinned to the top edge.
     */
    private void createScrollListPanel(JPanel innerScreensPanel, JScrollPane scroller)
    {
        JPanel scrollListPanel = new JPanel();
        JPanel scrollButtonPanel = new JPanel();
        scrollListPanel.setLayout(new BoxLayout(scrollListPanel, BoxLayout.X_AXIS));
        // Top alignment on both children of the X_AXIS box keeps the buttons level with the top of
        // the table instead of centred beside it.
        scroller.setAlignmentY(Component.TOP_ALIGNMENT);

        //Make the button panel a spring layout so that we can have the buttons
        //set vertically with no space between them.  We will then put the one
        //button panel into a new panel and put that next to the scroller.
        SpringLayout springLayout = new SpringLayout();
        scrollButtonPanel.setLayout(springLayout);
        scrollButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        scrollButtonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        // Both move buttons act on the adapter's active screen and then scroll the selected row
        // into view.
        JButton moveUpButton = BasicEditor.createIconButton(VbImage.IMAGE_MOVE_UP.getIcon(), VbImage.IMAGE_MOVE_UP_PRESSED.getIcon(), null, languageInfo.getText("editor.up"), new MoveScreenUpListener());
        scrollButtonPanel.add(moveUpButton);
        JButton moveDownButton = BasicEditor.createIconButton(VbImage.IMAGE_MOVE_DOWN.getIcon(), VbImage.IMAGE_MOVE_DOWN_PRESSED.getIcon(), null, languageInfo.getText("editor.down"), new MoveScreenDownListener());
        scrollButtonPanel.add(moveDownButton);

        //adjust constraints for the vertical layout so that it will have no extra space and alignment on the left
        SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeVertically,
                                                scrollButtonPanel,
                                                2, 1,   // rows, cols
                                                0, 0,   // initX, initY
                                                0, 3);  //xPad, yPad

        scrollListPanel.add(scroller);

        //Because the button panel has no space between the components, we add a
        //little space between the 2 components here.  The scroll button panel
        //is the outside edge.
        scrollListPanel.add(Box.createRigidArea(new Dimension(3, 0)));

        scrollListPanel.add(scrollButtonPanel);
        // Matches the LEFT_ALIGNMENT of the other children of the vertical inner column, so they
        // line up on one edge.
        scrollListPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        innerScreensPanel.add(scrollListPanel);
    }

    /**
     * Builds the add, copy and delete row. Only copy and delete receive disabled icons and are
     * stored, since only those two are ever disabled.
     */
    private JPanel createScreenButtonPanel(LanguageInfo languageInfo)
    {
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), languageInfo.getText("editor.add"), addButtonListener);
        copyScreenButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_COPY_BUTTON.getIcon(), VbImage.IMAGE_COPY_BUTTON_PRESSED.getIcon(), VbImage.IMAGE_COPY_DISABLED.getIcon(), languageInfo.getText("editor.copy"), copyScreenButtonListener);
        deleteScreenButton = ToolPropertiesPanelAbstract.addButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), VbImage.IMAGE_REMOVE_RED_DISABLED.getIcon(), languageInfo.getText("editor.delete"), deleteButtonListener);
        // The row height is fixed to the height of the pressed move-down image. Width may shrink
        // to 1 px or grow without limit, while height stays constant.
        int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
        // Glue absorbs any extra width, so the three buttons stay packed at the left.
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    /**
     * Wraps the standby screen checkbox in a left-aligned row with 5 px of space above it.
     */
    private JPanel createIncludeStandbyScreenPanel()
    {
        final JPanel includeStandbyScreenPanel = new JPanel();
        includeStandbyScreenPanel.setLayout(new BoxLayout(includeStandbyScreenPanel, BoxLayout.X_AXIS));
        includeStandbyScreenPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        includeStandbyScreenPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        includeStandbyScreenCheckbox = new JCheckBox(languageInfo.getText("touchview.screens.include-standby-screen"));
        // An ActionListener fires on user clicks but not on setSelected. Syncing the box in load
        // therefore never adds or removes a standby screen by itself.
        includeStandbyScreenCheckbox.addActionListener(includeStandbyScreenCheckBoxListener);
        includeStandbyScreenPanel.add(includeStandbyScreenCheckbox);
        return includeStandbyScreenPanel;
    }

    /**
     * Screen Properties, password level panel and HeaderAspectsPanel panel
     */
    private JPanel createScreenPropertiesPanel(ActuatorsDirector actuatorsDirector)
    {
        final JPanel outerScreenPropertiesPanel = new JPanel();
        outerScreenPropertiesPanel.setLayout(new BoxLayout(outerScreenPropertiesPanel, BoxLayout.X_AXIS));
        outerScreenPropertiesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        outerScreenPropertiesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        //create the inner screen properties panel
        final JPanel screenPropertiesPanelPanel = new JPanel();
        screenPropertiesPanelPanel.setLayout(new BoxLayout(screenPropertiesPanelPanel, BoxLayout.X_AXIS));

        String passwordLevelTitle = languageInfo.getText("tools.screen-properties-title");
        screenPropertiesPanelPanel.setBorder(BorderFactory.createTitledBorder(passwordLevelTitle));
        // Left column: password levels. Right column: header aspects. They are separated by a 5 px
        // gap, and both are top-aligned so neither is centred vertically.
        screenPropertiesPanelPanel.add(createLeftColumnPanel());
        screenPropertiesPanelPanel.add(Box.createRigidArea(new Dimension(5, 0)));  //separator between columns
        JComponent headerAspectsPanel = createHeaderAspectsPanel(actuatorsDirector);
        headerAspectsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        screenPropertiesPanelPanel.add(headerAspectsPanel);

        //put the inner panels into the outer panel
        outerScreenPropertiesPanel.add(screenPropertiesPanelPanel);
        return outerScreenPropertiesPanel;
    }

    /**
     * Wraps the password level panel in a top-aligned column followed by a 20 px strut below it.
     */
    private JPanel createLeftColumnPanel()
    {
        final JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        JComponent passwordLevelPanel = createPasswordLevelPanel();
        passwordLevelPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        outerPanel.add(passwordLevelPanel);
        outerPanel.add(Box.createVerticalStrut(20));
        return outerPanel;
    }

    /**
     * Builds the titled group of four password level radio buttons inside a fixed-size panel.
     */
    private JPanel createPasswordLevelPanel()
    {
        final JPanel outerPasswordLevelPanel = new JPanel();
        outerPasswordLevelPanel.setLayout(new BoxLayout(outerPasswordLevelPanel, BoxLayout.X_AXIS));
        outerPasswordLevelPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        final JPanel passwordPanel = new JPanel();
        passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.Y_AXIS));
        String passwordLevelTitle = languageInfo.getText("tools.password-level-title");
        passwordPanel.setBorder(BorderFactory.createTitledBorder(passwordLevelTitle));
        FontMetrics fontMetrics = passwordPanel.getFontMetrics(passwordPanel.getFont());
        // The panel width is the rendered width of its title plus 20 px. For example, a title
        // measuring 90 px gives a 110 px panel.
        int passwordLevelWidth = fontMetrics.stringWidth(passwordLevelTitle) + 20;  //Number in added in is padding.
        // Setting maximum, minimum and preferred sizes to the same value stops the box layout from
        // stretching or squeezing the panel away from its width by 130 px.
        passwordPanel.setMaximumSize(new Dimension(passwordLevelWidth, 130));
        passwordPanel.setMinimumSize(new Dimension(passwordLevelWidth, 130));
        passwordPanel.setPreferredSize(new Dimension(passwordLevelWidth, 130));
        nonePasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.none-password-level-title"));
        // This client property is the only link between a button and its level. The button
        // listener and setPasswordLevelButton both read it back with the same key.
        nonePasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, PasswordLevel.NONE);
        nonePasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);

        userPasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.user-password-level-title"));
        userPasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, PasswordLevel.USER);
        userPasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);

        adminPasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.admin-password-level-title"));
        adminPasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, PasswordLevel.ADMIN);
        adminPasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);

        factoryPasswordLevelRadioButton = new JRadioButton(languageInfo.getText("tools.factory-password-level-title"));
        factoryPasswordLevelRadioButton.putClientProperty(PASSWORD_LEVEL_PROPERTY_KEY, PasswordLevel.FACTORY);
        factoryPasswordLevelRadioButton.addActionListener(passwordLevelButtonListener);

        // keep only one selected at a time, some of the members could be nested other panel.
        passwordButtonGroup.add(nonePasswordLevelRadioButton);
        passwordButtonGroup.add(userPasswordLevelRadioButton);
        passwordButtonGroup.add(adminPasswordLevelRadioButton);
        passwordButtonGroup.add(factoryPasswordLevelRadioButton);

        passwordPanel.add(nonePasswordLevelRadioButton);
        passwordPanel.add(userPasswordLevelRadioButton);
        passwordPanel.add(adminPasswordLevelRadioButton);
        passwordPanel.add(factoryPasswordLevelRadioButton);
        // Rigid area of 10 px below the last radio button, inside the fixed 130 px height.
        passwordPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        outerPasswordLevelPanel.add(passwordPanel);

        return outerPasswordLevelPanel;
    }

    /**
     * Creates the header aspect list from the director's HeaderActuator and keeps it in a field,
     * so loadScreen can reload it later.
     */
    private JPanel createHeaderAspectsPanel(ActuatorsDirector actuatorsDirector)
    {
        final HeaderActuator headerActuator = (HeaderActuator) actuatorsDirector.getActuator(HeaderActuator.class);
        headerAspectListPanel = new HeaderAspectListPanel(headerActuator, languageInfo);
        return headerAspectListPanel;
    }

    /**
     * Shared by all four password radio buttons. It applies the clicked level to the active
     * screen, then may warn that the matching password is unset.
     */
    private class PasswordLevelButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // Only the four radio buttons register this listener, so the source is always one of
            // them, and its client property is always a PasswordLevel.
            JRadioButton passwordLevelButton = (JRadioButton) event.getSource();
            PasswordLevel passwordLevel = (PasswordLevel) passwordLevelButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY);
            touchViewScreensActuator.setPasswordLevel(touchViewAdapter, touchViewAdapter.activeScreen(), passwordLevel, this);
            // The warning comes after the level has already been applied. Closing the dialog does
            // not undo the change.
            showPasswordWarningIfNecessary(passwordLevel);
        }

        /**
         * For example, choosing ADMIN while the admin password is null or "" shows the dialog,
         * while an admin password of "x" does not. NONE matches no branch and never warns. Nothing
         * is shown once suppression is on.
         */
        private void showPasswordWarningIfNecessary(PasswordLevel passwordLevel)
        {
            if(!isPasswordWarningSuppressed)
            {
                boolean showPasswordWarning = false;
                // The message variable serves as the dialog title. The warning body comes from
                // PasswordWarningPanel.
                String message = languageInfo.getText("password-warning.title");
                if(passwordLevel == PasswordLevel.FACTORY)
                    showPasswordWarning = touchViewAdapter.getFactoryPassword() == null || touchViewAdapter.getFactoryPassword().length() < 1;
                else if(passwordLevel == PasswordLevel.ADMIN)
                    showPasswordWarning = touchViewAdapter.getAdminPassword() == null || touchViewAdapter.getAdminPassword().length() < 1;
                else if(passwordLevel == PasswordLevel.USER)
                    showPasswordWarning = touchViewAdapter.getUserPassword() == null || touchViewAdapter.getUserPassword().length() < 1;

                if(showPasswordWarning)
                {
                    Object[] options = {languageInfo.getText("general.ok")};
                    PasswordWarningPanel warningPanel = new PasswordWarningPanel();
                    // Modal dialog with a single OK option. Its return value is ignored, because
                    // only the checkbox state matters afterwards.
                    JOptionPane.showOptionDialog(screensComponent.getParent(), warningPanel, message, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                    // Read after the modal dialog returns, so it reflects the checkbox state at
                    // the moment the dialog was closed.
                    if(warningPanel.suppressWarning())
                        isPasswordWarningSuppressed = true;
                }
            }
        }
    }

    /**
     * Dialog body: a multi-line warning text above a checkbox that lets the user turn off further
     * password warnings.
     */
    private class PasswordWarningPanel extends JPanel
    {
        /**
         * Initialized from the enclosing panel's languageInfo, which is why this is an inner class
         * rather than a static one.
         */
        private JLabel multi = new MultilineLabel(languageInfo.getText("password-warning.message"));
        private JCheckBox suppressWarningCheckBox = new JCheckBox(languageInfo.getText("password-warning.suppress-warning.message"));

        public PasswordWarningPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setupUI();
        }

        private void setupUI()
        {
            add(multi);
            add(Box.createVerticalStrut(5));
            add(suppressWarningCheckBox);
            // A fixed preferred size, so the multi-line label wraps within that width inside the
            // option dialog.
            setPreferredSize(new Dimension(350,100));
        }

        public boolean suppressWarning()
        {
            return suppressWarningCheckBox.isSelected();
        }
    }
    /**
     * One instance is shared by the four radio buttons. Because it is a field initializer, it is
     * set before the constructor's init call builds those buttons.
     */
    private PasswordLevelButtonListener passwordLevelButtonListener = new PasswordLevelButtonListener();

    /**
     * Order matters. The selection listener is detached first and reattached last, so the
     * programmatic table updates in between never call setActiveScreen or repaint.
     */
    public void load(TouchViewAdapter touchViewAdapter)
    {
        screensTable.getSelectionModel().removeListSelectionListener(screenChangeListener);
        if (this.touchViewAdapter != null)
        {
            // Unsubscribes from the previous adapter, so only the currently loaded view can
            // trigger screensChanged on this panel.
            this.touchViewAdapter.removeScreensChangeListener(this);
        }
        this.touchViewAdapter = touchViewAdapter;
        if (touchViewAdapter != null)
        {
            TouchView touchView = touchViewAdapter.getTouchView();
            List<Screen> screens = touchView.getScreens();
            ScreensTableModel model = ((ScreensTableModel) screensTable.getModel());
            // The model fires a data-changed event, and a JTable clears its selection on that
            // event. That is why the active screen's row is selected again just below.
            model.setScreenValues(screens);
            // Ticked exactly when the view already has a standby screen. setSelected fires no
            // ActionEvent, so the actuator is not called.
            includeStandbyScreenCheckbox.setSelected(touchView.fetchStandbyScreen() != null);

            Screen screen = touchViewAdapter.activeScreen();
            // getRowOfScreen matches by identity and returns -1 when the active screen is not in
            // the list. In that case no row is selected.
            int selectedRow = model.getRowOfScreen(screen);
            if(selectedRow > -1)
            {
                screensTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            }
            // setSelected on a radio button fires no ActionEvent, so syncing the password buttons
            // does not call the actuator or show a warning.
            setPasswordLevelButton(screen);
            loadScreen();
        }
        if (touchViewAdapter != null)
        {
            // Subscribes so that later screen list changes on this adapter call screensChanged,
            // which reruns load.
            touchViewAdapter.addScreensChangeListener(this);
        }
        screensTable.getSelectionModel().addListSelectionListener(screenChangeListener);
    }

    /**
     * Screens that are not PasswordLevelUser show NONE. The match uses equals on each button's
     * client property, and if no button matches, the current selection is left as it is.
     */
    private void setPasswordLevelButton(Screen screen)
    {
        boolean isPasswordLevelUser = screen != null && screen instanceof PasswordLevelUser;
        //get the appropriate password level button.
        PasswordLevel passwordLevel = isPasswordLevelUser ? ((PasswordLevelUser) screen).getPasswordLevel() : PasswordLevel.NONE;
        if(nonePasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
            nonePasswordLevelRadioButton.setSelected(true);
        else if(userPasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
            userPasswordLevelRadioButton.setSelected(true);
        else if(adminPasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
            adminPasswordLevelRadioButton.setSelected(true);
        else if(factoryPasswordLevelRadioButton.getClientProperty(PASSWORD_LEVEL_PROPERTY_KEY).equals(passwordLevel))
            factoryPasswordLevelRadioButton.setSelected(true);
    }

    /**
     * Refreshes everything that depends on the active screen: button enablement and the header
     * aspect list. It reads the active screen from the TouchView, so load must have set a non-null
     * adapter first.
     */
    public void loadScreen()
    {
        Screen screen = touchViewAdapter.getTouchView().getActiveScreen();
        enabler(screen);
        headerAspectListPanel.load(screen, touchViewAdapter);
    }

    public Component getDisplay()
    {
        return screensComponent;
    }

    /**
     * Asks the actuator to add a screen to the loaded view. The table is not touched here; it
     * changes only when the adapter calls screensChanged.
     */
    private class AddScreenButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            touchViewScreensActuator.addScreen(touchViewAdapter, this);
            toolAssistant.repaint();
        }
    }

    private ActionListener addButtonListener = new AddScreenButtonListener();

    private class CopyScreenButtonListener implements ActionListener
    {

        public void actionPerformed(ActionEvent event)
        {
            // Copies the adapter's active screen. The button is only enabled when enabler found
            // that screen copyable.
            touchViewScreensActuator.copyAddScreen(touchViewAdapter, touchViewAdapter.activeScreen(), this);
            toolAssistant.repaint();
        }
    }

    private ActionListener copyScreenButtonListener = new CopyScreenButtonListener();

    private class DeleteScreenButtonListener implements ActionListener
    {

        public void actionPerformed(ActionEvent event)
        {
            // Removes the active screen through an interaction built around this panel's
            // component. The delete button is only enabled when more than one row exists and the
            // screen can be deleted.
            touchViewScreensActuator.removeScreen(touchViewAdapter, touchViewAdapter.activeScreen(), new SwingRemoveScreenInteraction(screensComponent), this);
            toolAssistant.repaint();
        }
    }
    private ActionListener deleteButtonListener = new DeleteScreenButtonListener();

    private class IncludeStandbyScreenCheckBoxListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // By the time the ActionEvent arrives the box has already toggled, so its state is the
            // user's new choice: ticked adds the standby screen, cleared removes it.
            if (includeStandbyScreenCheckbox.isSelected())
            {
                touchViewScreensActuator.addStandbyScreen(touchViewAdapter, this);
            }
            else
            {
                touchViewScreensActuator.removeStandbyScreen(touchViewAdapter, this);
            }
            toolAssistant.repaint();
        }
    }

    private ActionListener includeStandbyScreenCheckBoxListener = new IncludeStandbyScreenCheckBoxListener();

    private class MoveScreenUpListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // Moves the active screen up. The scroll afterwards uses whatever row is selected once
            // the actuator returns.
            touchViewScreensActuator.moveScreenUp(touchViewAdapter, touchViewAdapter.activeScreen());
            ensureSelectedScreenIsVisible();
        }
    }

    private class MoveScreenDownListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            touchViewScreensActuator.moveScreenDown(touchViewAdapter, touchViewAdapter.activeScreen());
            ensureSelectedScreenIsVisible();
        }
    }

    /**
     * Scrolls the table so the cell at the current selected row and column is visible. The
     * rectangle includes intercell spacing, so the whole row shows.
     */
    private void ensureSelectedScreenIsVisible()
    {
        Rectangle selectedScreensRectangle = screensTable.getCellRect(screensTable.getSelectedRow(), screensTable.getSelectedColumn(), true);
        screensTable.scrollRectToVisible(selectedScreensRectangle);
    }

    /**
     * Turns a user row selection into an active screen change. load detaches it around its own
     * programmatic selections.
     */
    private class ScreenChangeListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            // Skips intermediate events while a selection is still moving, so the screen is
            // activated once the selection settles.
            if (!event.getValueIsAdjusting())
            {
                int row = screensTable.getSelectedRow();
                // nothing to activate when the selection was cleared
                if (row < 0)
                {
                    return;
                }
                Screen screen = (Screen) ((ScreensTableModel) screensTable.getModel()).getValueAt(row);
                // The shared Artist.doResetFocus flag is cleared first. The actuator then
                // activates the screen, and only after that does loadScreen read the now-active
                // screen to refresh buttons and headers.
                Artist.doResetFocus.set(false);
                touchViewScreensActuator.setActiveScreen(screen, touchViewAdapter);
                loadScreen();
                toolAssistant.repaint();
            }
        }
    }
    private ListSelectionListener screenChangeListener = new ScreenChangeListener();

    /**
     * Delete needs at least two rows and a deletable screen. For example, with one row, delete
     * stays off even for a deletable screen. Copy follows canBeCopied, and all four password
     * buttons are enabled only for PasswordLevelUser screens.
     */
    private void enabler(Screen screen)
    {
        boolean isPasswordLevelUser = screen instanceof PasswordLevelUser;
        deleteScreenButton.setEnabled(screensTable.getRowCount() > 1 && screen.canBeDeleted());
        copyScreenButton.setEnabled(screen.canBeCopied());
        nonePasswordLevelRadioButton.setEnabled(isPasswordLevelUser);
        userPasswordLevelRadioButton.setEnabled(isPasswordLevelUser);
        adminPasswordLevelRadioButton.setEnabled(isPasswordLevelUser);
        factoryPasswordLevelRadioButton.setEnabled(isPasswordLevelUser);
    }
    
    /**
     * Runs after ScreenNameCellEditor.stopCellEditing has accepted the text, and hands real
     * renames to the actuator.
     */
    private class ScreenCellEditorListener implements CellEditorListener {

        @Override
        public void editingStopped(ChangeEvent event)
        {
            // Relies on single selection: the row being edited is taken to be the selected row.
            int row = screensTable.getSelectedRow();
            Screen screen = (Screen) ((ScreensTableModel) screensTable.getModel()).getValueAt(row);
            // The source is the cell editor, whose value is the text typed into its text field.
            String editedScreenName = ((CellEditor)event.getSource()).getCellEditorValue().toString();
            String currentScreenName = screen.fetchDisplayName(touchViewAdapter.getTouchView());
            // Committing an unchanged name, such as pressing Enter without typing, causes no
            // actuator call, repaint or focus change.
            if (!currentScreenName.equals(editedScreenName)) {
                touchViewScreensActuator.setScreenName(editedScreenName, screen, touchViewAdapter, this);
                toolAssistant.repaint();
                // returns focus to drawing tool panel after editing
                toolAssistant.requestFocus();
            }
        }

        @Override
        public void editingCanceled(ChangeEvent event) {
            // Do nothing
        }
    }
    private ScreenCellEditorListener screenCellEditorListener = new ScreenCellEditorListener();

    /**
     * Table model over the view's screen list. Each row is one Screen object, and the single
     * column returns the Screen itself for the renderer and editor to turn into a name.
     */
    private class ScreensTableModel extends AbstractTableModel
    {
        private List<Screen> screens = new ArrayList<Screen>();

        public void setScreenValues(List<Screen> screens)
        {
            // Stores the given list itself, not a copy, then tells the table to reread every row.
            this.screens = screens;
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public int getRowCount()
        {
            return screens.size();
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            // The column is ignored, since there is only one.
            return screens.get(row);
        }

        /**
         * Column-free shortcut used by the selection and rename listeners.
         */
        public Object getValueAt(int row)
        {
            return screens.get(row);
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // The JTable checks this before starting an edit, so only screens whose canBeRenamed
            // is true can be edited in place.
            return screens.get(row).canBeRenamed();
        }

        /**
         * Matches by identity (==), not equals. For example, in [A, B, C] screen B gives 1, while
         * an equal but distinct object, or null, gives -1.
         */
        public int getRowOfScreen(Screen rowOfScreen)
        {
            int rowCounter = 0;
            for (Screen screen : screens)
            {
                if (rowOfScreen == screen)
                {
                    return rowCounter;
                }
                rowCounter++;
            }
            return -1;
        }
    }

    /**
     * Creates an editor for drawing components in the screens list, the cell editor will popup always the value in a editable text field
     */
    private class ScreenNameCellEditor extends DefaultCellEditor
    {
        /**
         * The popup currently on screen, or null when no validation tip is shown.
         */
        protected Popup validationPopup = null;
        protected JToolTip validationTip = null;
        /**
         * Single-shot timer that hides the tip after a delay.
         */
        protected Timer timer = null;
        protected final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);

        /**
         * Constructs a ScreenNameCellEditor object.
         * Creates a Timer that will be used to control how long the validation
         * tool tip will be displayed when shown.
         */
        public ScreenNameCellEditor()
        {
            // A plain text field, so the editor's value is the typed string.
            super(new JTextField());

            // 4000 ms delay, firing once. popupValidationTip starts it and hideValidationTip stops
            // it, so each new tip gets the full delay.
            this.timer = new Timer(4000, new TimerAction());
            this.timer.setRepeats(false);
        }

        @Override
        public void cancelCellEditing()
        {
            hideValidationTip();
            super.cancelCellEditing();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            // Passes the screen's display name, rather than the Screen object, to the base editor,
            // so the text field starts with the name and getCellEditorValue returns text.
            String currentScreenName = ((Screen) value).fetchDisplayName(touchViewAdapter.getTouchView());
            editorComponent.setFont(touchViewAdapter.activeFontForControls());
            // Call base class implementation with modified argument
            Component tableCellEditorComponent = super.getTableCellEditorComponent(table, currentScreenName, isSelected, row, column);
            // String has no registered default renderer, so JTable falls back to the Object.class
            // renderer, which is the ScreenNameCellRenderer set in buildScreensDisplay. The cast
            // relies on that fallback.
            ScreenNameCellRenderer screenNameCellRenderer = (ScreenNameCellRenderer) table.getDefaultRenderer(String.class);

            // Overrides the control font set just above with the font the renderer last applied,
            // so the edited text uses the same font as the rendered rows.
            tableCellEditorComponent.setFont(screenNameCellRenderer.getFont());

            return tableCellEditorComponent;
        }

        /**
         * Compares against the active screen's current name. For example, renaming "Main" to "" or
         * to a name already in use shows the tip and keeps editing. Committing "Main" unchanged
         * passes, even though that name is in use by the screen itself.
         */
        @Override
        public boolean stopCellEditing()
        {
            Screen activeScreen = touchViewAdapter.activeScreen();
            String currentScreenName = activeScreen.fetchDisplayName(touchViewAdapter.getTouchView());
            String newScreenName = getCellEditorValue().toString();

            boolean nameHasChanged = !currentScreenName.equals(newScreenName);
            boolean nameAlreadyInUse = touchViewAdapter.getTouchView().isScreenNameInUse(newScreenName, false);

            if (nameHasChanged && (nameAlreadyInUse || newScreenName.length() == 0))
            {
                popupValidationTip(languageInfo.getText("tools.screens.touchview-popup-validation-tip"));
                // Returning false keeps the editor open and fires no editingStopped, so
                // ScreenCellEditorListener never sees a rejected name.
                return false;
            }
            hideValidationTip();
            // The base class fires editingStopped, which reaches ScreenCellEditorListener, where
            // the rename is applied.
            return super.stopCellEditing();
        }

        /**
         * Shows the text below the editor. It is skipped when the editor is not on screen, because
         * getLocationOnScreen needs a showing component, and when the text is null or empty.
         */
        protected void popupValidationTip(String validationTipText)
        {
            // must first hide any existing tip before creating new one
            hideValidationTip();
            if (editorComponent.isShowing() && validationTipText != null && validationTipText.length() > 0) {
                validationTip = editorComponent.createToolTip();
                validationTip.setTipText(validationTipText);
                validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);

                // The tip is placed 10 px right of the editor's left edge and 10 px below its
                // bottom edge. For an editor at (100, 200) with height 20, the tip appears at
                // (110, 230).
                Point componentLocation = editorComponent.getLocationOnScreen();
                Point offsetFromComponent = new Point(
                        componentLocation.x + 10,
                        editorComponent.getHeight() + componentLocation.y + 10);

                PopupFactory popupFactory = PopupFactory.getSharedInstance();
                validationPopup = popupFactory.getPopup(editorComponent,
                        validationTip,
                        offsetFromComponent.x,
                        offsetFromComponent.y);
                validationPopup.show();
                // Starts the countdown after which TimerAction hides this tip.
                timer.start();
            }
        }

        /**
         * Safe to call repeatedly. It hides and forgets any popup, uninstalls the tip's UI, and
         * stops a running timer so no stale expiry is left pending.
         */
        protected void hideValidationTip()
        {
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
         * When the timer expires, we need to hide the validation tip.
         */
        protected class TimerAction implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hides the tip when the one-shot timer fires, unless something hid it sooner.
                hideValidationTip();
            }
        }
    }

    /**
     * Draws each row as its screen's display name. It uses the view's control font made bold, adds
     * italic for screens that cannot be deleted, and uses its own colour for system screens.
     */
    private class ScreenNameCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Foreground colour for SystemScreen rows.
         */
        private Color systemScreenForegroundColor = new Color(3, 15, 255);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Selection colours come first. The system screen colour below may still override the
            // foreground.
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

            // Focus handling adapted from DefaultTableCellRenderer's getTableCellRendererComponent.
            if (hasFocus)
            {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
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
                // noFocusBorder is the protected border inherited from DefaultTableCellRenderer.
                setBorder(noFocusBorder);
            }

            // Every cell value is a Screen, because the model returns the Screen object for its
            // only column.
            Screen screen = (Screen) value;
            if (touchViewAdapter != null)
            {
                Font screenNameFont = touchViewAdapter.activeFontForControls();
                // Adds bold to the font's existing style. For example, PLAIN becomes BOLD, and a
                // non-deletable screen then also gets ITALIC, giving BOLD|ITALIC.
                screenNameFont = screenNameFont.deriveFont(screenNameFont.getStyle() | Font.BOLD);
                if (!screen.canBeDeleted())
                {
                    screenNameFont = screenNameFont.deriveFont(screenNameFont.getStyle() | Font.ITALIC);
                }
                // Applied after the selection and focus colours, so system screens keep this
                // colour even when their row is selected.
                if (screen instanceof SystemScreen)
                {
                    super.setForeground(systemScreenForegroundColor);
                }

                setFont(screenNameFont);
                // Shows the name fetched from the touch view rather than the Screen's toString.
                setValue(screen.fetchDisplayName(touchViewAdapter.getTouchView()));
            }
            // Returns the renderer itself, the JLabel configured above.
            return this;
        }
    }

    /**
     * Callback from the loaded adapter when its screens change. It rebuilds the panel for the
     * adapter that reported the change.
     */
    @Override
	public void screensChanged(View view)
	{
        // Views that are not touch view adapters are ignored.
        if (view instanceof TouchViewAdapter)
        {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            // load removes and then re-adds this panel as the adapter's screens listener, and
            // repopulates the table from the view.
            load(touchViewAdapter);
            Screen activeScreen = touchViewAdapter.activeScreen();
            int newScreenRow = ((ScreensTableModel) screensTable.getModel()).getRowOfScreen(activeScreen);
            // Selects the active screen's row with the selection listener attached again. When it
            // differs from the current selection, this runs ScreenChangeListener for that screen.
            screensTable.getSelectionModel().setSelectionInterval(newScreenRow, newScreenRow);
        }
	}

	/**
     * Updates the screen name when the screen name editor loses focus.
     */
    private class EditorFocusLostListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            // Intentionally left blank.
        }

        /**
         * Losing focus commits the edit. stopCellEditing may return false for an invalid name, in
         * which case editing continues and the validation tip is shown.
         */
        public void focusLost(FocusEvent e)
        {
            // Skips the commit when no edit is in progress, such as when focus leaves after an
            // edit has already ended.
            if (screensTable.isEditing())
            {
                screensTable.getCellEditor().stopCellEditing();
            }
        }
    }
}
