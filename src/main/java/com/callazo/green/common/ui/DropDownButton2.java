package com.callazo.green.common.ui;

import com.callazo.green.common.TestAutomationUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.MetalButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A button-like widget similar to the JButton, but adds the ability to display a customizable drop-down window. Note
 * that selecting from the drop down may conflict with inserting the mnemonic or action key into a text field that
 * is hidden behind the drop-down. Put another way, use with care.
 *
 *
 */
public class DropDownButton2 {
    // Put this string in for the developer as a reminder to set the label.
    private static final String TEST_AUTOMATION_LABEL_NOT_INITIALIZED = "Label not set. See developer.";

    private JPanel mainPanel;
    private JButton actionButton;
    private JButton selectActionButton;
    private JWindow dropDownWindow;
    private Color defaultBackground = null;

    private Window parent;

    private boolean isEnabled = true;

    private DropDownInteraction dropDownInteraction;

    /**
     * the component instantiator interface
     * @return the component
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * A button with a selectable drop-down. See also {@link javax.swing.DefaultComboBoxModel}
     * @param parent the parent window
     * @param clickInterface be notified when the location and size are ready for the drop down to display
     * @param dropDownImage drop down action image
     */
    public DropDownButton2(Window parent, DropDownInteraction clickInterface, ImageIcon dropDownImage) {
        this(parent, clickInterface, dropDownImage, TEST_AUTOMATION_LABEL_NOT_INITIALIZED);
    }

    /**
     * A button with a selectable drop-down. See also {@link javax.swing.DefaultComboBoxModel}.
     *
     * @param parent parent window
     * @param clickInterface be notified when the location and size are ready for the drop down to display
     * @param dropDownImage drop down action image
     * @param testAutomationWindowLabel test automation window label for use in automated test property files.
     */
    public DropDownButton2(Window parent, DropDownInteraction clickInterface, ImageIcon dropDownImage, String testAutomationWindowLabel) {
        this.parent = parent;
        this.dropDownInteraction = clickInterface;
        setupUI(dropDownImage, testAutomationWindowLabel);
    }

    public void setActionButtonText(String text){
        actionButton.setText(text);
    }

    public void setActionButtonIcon(Icon icon){
        actionButton.setIcon(icon);
    }

    @SuppressWarnings({"AutoBoxing"})
    public void setActionButtonAction(Action action) {
        actionButton.setAction(action);
        // Clears any mnemonic the action set, so the only keyboard trigger is the accelerator
        // bound below.
        actionButton.setMnemonic(0);

        String actionName = (String) action.getValue(Action.NAME);

        // Binds the accelerator in the focused-window map so it fires whenever this button's
        // window is focused, not only when the button holds focus. A null accelerator or name is
        // stored as given.
        InputMap inputMap = actionButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke acceleratorKey = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        inputMap.put(acceleratorKey, actionName);
        actionButton.getActionMap().put(actionName, action);
    }

    /**
     * Adds the specified component to the drop-down menu.
     * @param newComponent the menu to add
     */
    public void addMenuComponent(JComponent newComponent) {
        // The window takes the preferred size of the most recently added component, but
        // setMinimumSize in setupUI keeps it at least 200 by 300.
        dropDownWindow.setSize(newComponent.getPreferredSize());
        dropDownWindow.add(newComponent);
    }

    /**
     * Button that follows the enabled state of the action assigned to it.
     */
    private class PropertyListeningButton extends MetalButton {
        public PropertyListeningButton(String name) {

            super(name);
        }

        /**
         * Every action set here gets the listener, so the whole widget follows that action's
         * enabled state. Setting a second action leaves the listener on the first one too.
         */
        public void setAction(Action action) {
            super.setAction(action);
            action.addPropertyChangeListener(associatedActionEnableListener);
        }
    }

    /**
     * Mirrors the action's "enabled" property onto the whole widget. Any other property change is
     * ignored.
     */
    private PropertyChangeListener associatedActionEnableListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            if ("enabled".equals(propertyName)) {
                // Unboxed when passed to setEnabled, so a null new value for "enabled" would
                // throw.
                Boolean newValue = (Boolean) evt.getNewValue();
                setEnabled(newValue);
            }
        }
    };

    private void setupUI(ImageIcon dropDownImage, String testAutomationWindowLabel) {
        actionButton = new PropertyListeningButton("action");
        selectActionButton = new MetalButton(dropDownImage);

        // Owned by the parent window, so the drop-down stays tied to that window.
        dropDownWindow = new JWindow(parent);
        TestAutomationUtility.addLabelForAutomatedTesting(dropDownWindow,
                testAutomationWindowLabel + " Window");
        // Whenever the action button is resized, the arrow button is resized to match its height.
        actionButton.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                synchronizeSizes();
            }
        });
        dropDownWindow.setMinimumSize(new Dimension(200, 300));

        // Closes the drop-down as soon as it loses focus, for example when the user clicks
        // elsewhere.
        dropDownWindow.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                setVisible(false);
            }
        });

        // Closes the drop-down when the parent window moves, because its screen position is only
        // computed when it opens and would otherwise be left behind.
        parent.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                setVisible(false);
            }

        });

        final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

        actionButton.setMargin(ZERO_INSETS);
        selectActionButton.setMargin(ZERO_INSETS);

        // create the gui
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(actionButton);
        mainPanel.add(selectActionButton);

        initializeBuilderLookAndFeel();
    }

    /**
     * This method configures UI display to match other builders' view.
     */
    private void initializeBuilderLookAndFeel() {
        // Captured before any highlight is applied; mouse-exit and close restore this color.
        defaultBackground = actionButton.getBackground();

        actionButton.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        actionButton.addMouseListener(new HighlightMouseListener());
        actionButton.setFocusPainted(false);

        selectActionButton.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        selectActionButton.addMouseListener(new HighlightMouseListener());
        selectActionButton.setFocusPainted(false);

        mainPanel.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
    }

    private class HighlightMouseListener extends MouseAdapter {
        public void mouseEntered(MouseEvent e) {
            if (isEnabled()) {
                setBackground(InternationalizedBuilderButton.ON_MOUSE_OVER_BACKGROUND);
                mainPanel.setBorder(InternationalizedBuilderButton.ON_MOUSEOVER_BORDER);
            }
        }

        public void mousePressed(MouseEvent evt) {
            if (isEnabled()) {
                setBackground(InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
            }
        }

        public void mouseReleased(MouseEvent evt) {
            // The action fires on release rather than press. The press only shows the pressed
            // color.
            if (evt.getSource() == actionButton) {
                if(isEnabled()) {
                    performAction();
                    setBackground(InternationalizedBuilderButton.ON_MOUSE_OVER_BACKGROUND);
                }
            } else if (evt.getSource() == selectActionButton) {
                // The arrow button toggles the drop-down without checking isEnabled here;
                // toggleDropDown only checks it when opening, so a disabled widget can still close
                // an open drop-down.
                toggleDropDown();
            }
        }

        public void mouseExited(MouseEvent e) {
            // While the drop-down is open the widget keeps the pressed color after the pointer
            // leaves, to show it is still active.
            if (dropDownWindow.isVisible()) {
                setBackground(InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
            } else {
                setBackground(defaultBackground);
            }
            mainPanel.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        }
    }

    /**
     * All three components are colored together so the widget reads as a single button.
     */
    private void setBackground(Color color) {
        mainPanel.setBackground(color);
        actionButton.setBackground(color);
        selectActionButton.setBackground(color);
    }

    private void performAction() {
        // Clicking the action also closes any open drop-down.
        dropDownInteraction.buttonClicked();
        if (dropDownWindow.isVisible()) {
            setVisible(false);
        }
    }

    private void toggleDropDown() {
        if (dropDownWindow.isVisible()) {
            setVisible(false);
        } else {
            if (isEnabled) {
                // The callback runs before positioning, so it can change the drop-down's contents
                // first.
                dropDownInteraction.dropDownAboutToBeDisplayed();
                Rectangle bounds = actionButton.getBounds();
                Point at = new Point(bounds.getLocation());
                // Converts the point to screen coordinates because the JWindow is positioned on
                // screen. The window then opens directly below the action button.
                SwingUtilities.convertPointToScreen(at, actionButton);
                dropDownWindow.setLocation(at.x, at.y + bounds.height);
                setVisible(true);
            }
        }
    }

    /**
     * Hiding always restores the default background. Showing applies the pressed color only while
     * the widget is enabled.
     */
    public void setVisible(boolean visible) {
        dropDownWindow.setVisible(visible);
        if (visible) {
            if (isEnabled) {
                setBackground(InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
            }
        } else {
            setBackground(defaultBackground);
        }
    }

    public void synchronizeSizes() {
        Dimension actionButtonSize = actionButton.getSize();
        // The arrow button is the icon width plus 4 pixels wide and as tall as the action button.
        // For example, a 12-pixel icon next to a 24-pixel-high button gives 16 by 24.
        int buttonWidth = selectActionButton.getIcon().getIconWidth();
        Dimension newSize = new Dimension(buttonWidth + 4, actionButtonSize.height);
        selectActionButton.setSize(newSize);
        selectActionButton.setPreferredSize(newSize);
        selectActionButton.setMinimumSize(newSize);
        // Preferred, minimum and maximum are all set to the same size so BoxLayout cannot stretch
        // or shrink the arrow button.
        selectActionButton.setMaximumSize(newSize);
        selectActionButton.getParent().invalidate();
        selectActionButton.getParent().validate();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Enables the action and the drop down.
     * 
     * @param isEnabled true to enable the components, false otherwise
     */
    public void setEnabled(boolean isEnabled) {
        // Returns early when the state is unchanged. This also stops repeated notifications from
        // the action listener from reapplying the same state.
        if (isEnabled == this.isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        actionButton.setEnabled(isEnabled);
        // Disabled parts are also made unfocusable so keyboard traversal skips them.
        actionButton.setFocusable(isEnabled);
        selectActionButton.setEnabled(isEnabled);
        selectActionButton.setFocusable(isEnabled);
        mainPanel.setEnabled(isEnabled);
        mainPanel.setFocusable(isEnabled);
        dropDownWindow.setEnabled(isEnabled);
        dropDownWindow.setFocusable(isEnabled);
    }

    public void setDropDownButtonTooltip(String string){
        selectActionButton.setToolTipText(string);
    }

    public void setActionButtonTooltip(String string){
        actionButton.setToolTipText(string);
    }

    public interface DropDownInteraction {
        public void dropDownAboutToBeDisplayed();
        public void buttonClicked();
    }
}
