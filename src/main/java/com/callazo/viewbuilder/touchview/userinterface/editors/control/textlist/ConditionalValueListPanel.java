/*
 * Shows a scrollable vertical column of preview panels, one for each conditional value of a
 * text-list control, and keeps that column in step with the control. The public-facing load binds
 * the panel to a control adapter, registers it as the control's change listener and rebuilds the
 * column from scratch. After that, the add, remove, move and selection callbacks update the column
 * one panel at a time and ignore events from any other control. Selection requests from mouse
 * clicks and the up/down arrow keys go out through the text-list actuator and return as selection
 * callbacks, which change the highlight and scroll the selected panel into view. Code that looks
 * panels up by index assumes each panel's position in the container matches its value's index in
 * the control.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.textlist;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ConditionalTextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlStyleEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class ConditionalValueListPanel extends JPanel implements TextListControlBase.ConditionalValuesChangeListener
{
    private CustomConditionalFactory customConditionalFactory;
    private JPanel conditionalValuesPanel;
    private JScrollPane scrollPane;
    private TextListControlBase textListControl;
    private TouchViewControlAdapter touchViewControlAdapter;
    private TouchViewAdapter touchViewAdapter;
    private String groupBoxName;
    private TextListControlActuator textListControlActuator;
    private ImageResourceUserEditor imageResourceUserEditor;
    private BasicEditor changedByEditor;
    private TouchViewConditionalEditorDialog conditionalDialog;
    private JPopupMenu popupMenu;
    private LanguageInfo languageInfo;
    private ConditionalActuator conditionalActuator;
    private JFrame parentFrame;
    private TouchViewControlStyleEditor touchViewControlStyleEditor;
    /**
     * Keys that link the arrow-key strokes in the input map to the actions in the action map.
     */
    private static final String UpActionName = "up_action";
    private static final String DownActionName = "down_action";

    /**
     * Preview panels in the order they were built or added; updateConditionalValues walks this
     * list, while index-based lookups read the container instead.
     */
    private List<ConditionalValuePreviewPanel> conditionalValuePreviewPanels = new ArrayList<>();

    /**
     * Only stores the shared editor collaborators, which are later passed to every preview panel.
     * The control itself is bound later by load, so callbacks and selection handling must not run
     * before that.
     */
    ConditionalValueListPanel(ConditionalActuator conditionalActuator,
                              TouchViewConditionalEditorDialog conditionalDialog,
                              JPopupMenu popupMenu, LanguageInfo languageInfo,
                              JFrame parentFrame, TouchViewControlStyleEditor touchViewControlStyleEditor,
                              CustomConditionalFactory customConditionalFactory)
    {
        this.conditionalActuator = conditionalActuator;
        this.conditionalDialog = conditionalDialog;
        this.popupMenu = popupMenu;
        this.languageInfo = languageInfo;
        this.parentFrame = parentFrame;
        this.touchViewControlStyleEditor = touchViewControlStyleEditor;
        this.customConditionalFactory = customConditionalFactory;

        init();
    }

    private void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        conditionalValuesPanel = new JPanel();
        conditionalValuesPanel.setLayout(new BoxLayout(conditionalValuesPanel, BoxLayout.Y_AXIS));
        conditionalValuesPanel.setBackground(Color.WHITE);

        scrollPane = new JScrollPane(conditionalValuesPanel);
        // Removing the inherited ancestor bindings stops the scroll pane's own arrow-key scrolling
        // from handling Up and Down, so those keys reach this panel's window-level bindings
        // instead.
        scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(null);
        add(scrollPane);
        setupUpDownArrowNavigation();
    }

    /**
     * Binds both the main and keypad arrow keys. Field initializers run before the constructor
     * body, so upKeyAction and downKeyAction already exist when init calls this.
     */
    private void setupUpDownArrowNavigation()
    {
        ActionMap actionMap = getActionMap();
        actionMap.put(UpActionName, upKeyAction);
        actionMap.put(DownActionName, downKeyAction);

        KeyStroke upArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        KeyStroke upArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0);
        KeyStroke downArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        KeyStroke downArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0);

        // WHEN_IN_FOCUSED_WINDOW makes the arrows change the selection whenever the enclosing
        // window has focus, not only when this panel does.
        InputMap focusedWindowInputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        focusedWindowInputMap.put(upArrowKeyStroke, UpActionName);
        focusedWindowInputMap.put(upArrowKeyPadKeyStroke, UpActionName);
        focusedWindowInputMap.put(downArrowKeyStroke, DownActionName);
        focusedWindowInputMap.put(downArrowKeyPadKeyStroke, DownActionName);
    }

    private class UpKeyAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            selectImageListControlsNextImage(TextListControlBase.SelectNextDirection.Up);
        }
    }

    private UpKeyAction upKeyAction = new UpKeyAction();

    private class DownKeyAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            selectImageListControlsNextImage(TextListControlBase.SelectNextDirection.Down);
        }
    }

    private DownKeyAction downKeyAction = new DownKeyAction();

    /**
     * Must run before any callback, selection or preview-panel method, because they all depend on
     * the fields set here. Calling it again rebinds the panel to another control.
     */
    void load(String groupBoxName, TouchViewControlAdapter touchViewControlAdapter, TouchViewAdapter touchViewAdapter,
              TextListControlActuator textListControlActuator, ImageResourceUserEditor imageResourceUserEditor,
              BasicEditor rootEditor)
    {
        this.touchViewControlAdapter = touchViewControlAdapter;
        this.touchViewAdapter = touchViewAdapter;
        this.groupBoxName = groupBoxName;
        this.textListControlActuator = textListControlActuator;
        changedByEditor = rootEditor;
        this.imageResourceUserEditor = imageResourceUserEditor;

        // Detaching from the previous control first keeps that control from sending callbacks that
        // would alter this column.
        if (textListControl != null)
            textListControl.removeConditionalValuesChangeListener(this);

        // The adapter must hold a TextListControlBase, otherwise the cast throws.
        textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

        textListControl.addConditionalValuesChangeListener(this);
        load();

    }

    /**
     * Rebuilds every preview panel, so any state kept only in the old panels is lost. The selected
     * value is found by identity (==), not equals, so an equal but different object is not
     * highlighted.
     */
    private void load()
    {
        conditionalValuesPanel.removeAll();
        conditionalValuePreviewPanels.clear();

        List<ConditionalTextListValue> conditionalValues = textListControl.getConditionalValues();
        ConditionalTextListValue selectedConditionalValue = textListControl.getSelectedConditionalValue();

        for (ConditionalTextListValue conditionalValue : conditionalValues)
        {
            ConditionalValuePreviewPanel conditionalValuePreviewPanel =
                new ConditionalValuePreviewPanel(conditionalValue, groupBoxName, touchViewControlAdapter,
                                                    touchViewAdapter, textListControlActuator, changedByEditor,
                                                    conditionalActuator, conditionalDialog,
                                                    popupMenu, languageInfo, parentFrame,
                                                    touchViewControlStyleEditor, customConditionalFactory);
            conditionalValuePreviewPanels.add(conditionalValuePreviewPanel);

            if (selectedConditionalValue == conditionalValue)
                conditionalValuePreviewPanel.setSelected(true);

            // Every panel gets the same shared listener, so a click on any of them goes through
            // the actuator.
            conditionalValuePreviewPanel.setMouseListener(myMouseListener);
            conditionalValuesPanel.add(conditionalValuePreviewPanel);
        }

        // Layout has to be validated before the scroll check, because the check reads the panels'
        // laid-out bounds.
        validate();
        repaint();

        makeSureSelectedPanelIsVisible();
    }

    /**
     * Asks each preview panel to refresh its condition combo box content, for example after the
     * set of available conditions changes.
     */
    void updateConditionalValues()
    {
        for (ConditionalValuePreviewPanel panels : conditionalValuePreviewPanels)
        {
            panels.updateConditionalComboBoxContent();
        }
    }

    /**
     * The index only picks which value to fetch; the new panel is always appended at the bottom of
     * the column. It is not marked selected here, because that happens only through a selection
     * callback.
     */
    private void conditionalImageAdded(int index)
    {
        ConditionalTextListValue conditionalValue = textListControl.getConditionalValue(index);
        ConditionalValuePreviewPanel conditionalValuePreviewPanel =
            new ConditionalValuePreviewPanel(conditionalValue, groupBoxName, touchViewControlAdapter,
                                                touchViewAdapter, textListControlActuator, changedByEditor,
                                                conditionalActuator, conditionalDialog, popupMenu,
                                                languageInfo, parentFrame, touchViewControlStyleEditor,
                                                customConditionalFactory);
        conditionalValuePreviewPanels.add(conditionalValuePreviewPanel);
        conditionalValuesPanel.add(conditionalValuePreviewPanel);
        conditionalValuePreviewPanel.setMouseListener(myMouseListener);

        validate();
        repaint();
    }

    /**
     * The panel is found by its position in the container, so originalIndex must still match the
     * container order. Its mouse listener is removed before the panel is discarded.
     */
    private void conditionalImageRemoved(int originalIndex)
    {
        ConditionalValuePreviewPanel conditionalValuePreviewPanel =
            (ConditionalValuePreviewPanel)conditionalValuesPanel.getComponent(originalIndex);
        conditionalValuePreviewPanel.removeMouseListener();
        conditionalValuesPanel.remove(originalIndex);
        conditionalValuePreviewPanels.remove(conditionalValuePreviewPanel);

        validate();
        repaint();
    }

    /**
     * Shared by both move directions: it reinserts the panel at newIndex in the container, then
     * asks the actuator to select that index so the moved value stays selected.
     */
    private void conditionalValueMoved(int originalIndex, int newIndex)
    {
        ConditionalValuePreviewPanel conditionalValuePreviewPanel =
            (ConditionalValuePreviewPanel)conditionalValuesPanel.getComponent(originalIndex);
        conditionalValuesPanel.remove(conditionalValuePreviewPanel);
        conditionalValuesPanel.add(conditionalValuePreviewPanel, newIndex);

        textListControlActuator.setSelectedConditionalValueIndex(newIndex, touchViewControlAdapter, changedByEditor,
                                                                    touchViewAdapter);

        validate();
        repaint();

        makeSureSelectedPanelIsVisible();
    }

    /**
     * Scrolls the viewport by the smallest amount that brings the selected panel fully into view,
     * and does nothing when there is no selection (-1). For example, with a view at y=100 and
     * height 200 (bottom 300), a panel at y=280 and height 50 (bottom 330) exceeds by 30, so the
     * view moves to y=130. A panel starting at y=50 would instead make the view start at 50.
     */
    private void makeSureSelectedPanelIsVisible()
    {
        int selectedIndex = textListControl.getSelectedConditionalValueIndex();
        if (selectedIndex > -1)
        {
            ConditionalValuePreviewPanel selectedConditionalValuePreviewPanel =
                (ConditionalValuePreviewPanel)conditionalValuesPanel.getComponent(selectedIndex);

            Rectangle viewPortsCurrentBounds = scrollPane.getViewport().getViewRect();
            Rectangle selectedConditionalValuePanelsBounds = selectedConditionalValuePreviewPanel.getBounds();

            // A panel that is already fully visible causes no scroll, which avoids jumping the
            // view on every selection.
            if (!viewPortsCurrentBounds.contains(selectedConditionalValuePanelsBounds))
            {
                Point viewPortsTop = viewPortsCurrentBounds.getLocation();
                Point viewPortsBottom = new Point(viewPortsTop.x, viewPortsTop.y + viewPortsCurrentBounds.height);
                Point selectedPanelsTop = selectedConditionalValuePanelsBounds.getLocation();
                Point selectedPanelsBottom = new Point(selectedPanelsTop.x,
                                                        selectedPanelsTop.y + selectedConditionalValuePanelsBounds.height);

                if (selectedPanelsTop.y < viewPortsTop.y)
                    scrollPane.getViewport().setViewPosition(selectedPanelsTop);
                else if (selectedPanelsBottom.y > viewPortsBottom.y)
                {
                    int exceedsBy = selectedPanelsBottom.y - viewPortsBottom.y;
                    scrollPane.getViewport().setViewPosition(new Point(viewPortsTop.x, viewPortsTop.y + exceedsBy));
                }
            }
        }
    }

    /**
     * Indices come from the control. The unselected index is range-checked against the container,
     * but the selected index is only checked for -1, so it must be a valid position in the
     * container.
     */
    void setSelectedPanel(int selectedIndex, int unselectedIndex)
    {
        int componentCount = conditionalValuesPanel.getComponentCount();
        if (unselectedIndex > -1 && unselectedIndex < componentCount)
        {
            ConditionalValuePreviewPanel unselectConditionalValuePreviewPanel =
                (ConditionalValuePreviewPanel)conditionalValuesPanel.getComponent(unselectedIndex);
            unselectConditionalValuePreviewPanel.setSelected(false);
        }
        if (selectedIndex > -1)
        {
            ConditionalValuePreviewPanel selectConditionalValuePreviewPanel =
                (ConditionalValuePreviewPanel)conditionalValuesPanel.getComponent(selectedIndex);
            selectConditionalValuePreviewPanel.setSelected(true);
        }

        makeSureSelectedPanelIsVisible();
    }

    /**
     * Reads the selection from the control, not from the panels' highlight state.
     */
    ConditionalTextListValue getSelection()
    {
        return textListControl.getSelectedConditionalValue();
    }

    /**
     * Each callback first checks that the event comes from the currently bound control, because
     * callbacks for other controls can reach this listener.
     */
    @Override
    public void conditionalValueAdded(TextListControlBase textListControl, int currentIndex)
    {
        if (this.textListControl == textListControl)
            conditionalImageAdded(currentIndex);
    }

    @Override
    public void conditionalValueRemoved(TextListControlBase textListControl, int originalIndex)
    {
        if (this.textListControl == textListControl)
            conditionalImageRemoved(originalIndex);
    }

    @Override
    public void conditionalValueMovedUp(TextListControlBase textListControl, int originalIndex, int newIndex)
    {
        if (this.textListControl == textListControl)
            conditionalValueMoved(originalIndex, newIndex);
    }

    @Override
    public void conditionalValueMovedDown(TextListControlBase textListControl, int originalIndex, int newIndex)
    {
        if (this.textListControl == textListControl)
            conditionalValueMoved(originalIndex, newIndex);
    }

    @Override
    public void conditionalValueSelectionChanged(TextListControlBase textListControl, int selectedIndex,
                                                    int unselectedIndex)
    {
        if (this.textListControl == textListControl)
            setSelectedPanel(selectedIndex, unselectedIndex);
    }

    /**
     * Passes the event source, cast to ConditionalTextListValue, to the actuator as the value to
     * select. The highlight changes later through the selection callback.
     */
    private class MyMouseListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            textListControlActuator.selectConditionalValue((ConditionalTextListValue) e.getSource(),
                                                            touchViewControlAdapter, changedByEditor, touchViewAdapter);
        }
    }

    protected MyMouseListener myMouseListener = new MyMouseListener();

    /**
     * The actuator works out the next value in the given direction; this panel only reacts to the
     * resulting selection callback.
     */
    private void selectImageListControlsNextImage(TextListControlBase.SelectNextDirection direction)
    {
        textListControlActuator.selectNextConditionalValue(direction, touchViewControlAdapter, changedByEditor,
                                                            touchViewAdapter);

    }

    /**
     * Saves panels in their current container order and skips any component that is not a preview
     * panel.
     */
    public void save()
    {
        Component[] components = conditionalValuesPanel.getComponents();
        for (Component component : components)
        {
            if (component instanceof ConditionalValuePreviewPanel)
            {
                ConditionalValuePreviewPanel conditionalValuePreviewPanel = (ConditionalValuePreviewPanel)component;
                conditionalValuePreviewPanel.save();
            }
        }
    }

    /**
     * Asks for a height of two preview panels, based on the first panel's preferred height, and
     * keeps the width from the superclass. For example, a first panel of 60 gives 120. If there
     * are no panels, or the computed height is 0, it falls back to 200.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        int preferredHeight = 0;
        if (conditionalValuesPanel.getComponentCount() > 0)
        {
            ConditionalValuePreviewPanel conditionalValuePreviewPanel =
                (ConditionalValuePreviewPanel)conditionalValuesPanel.getComponent(0);
            if (conditionalValuePreviewPanel != null)
            {
                preferredHeight += (2 * conditionalValuePreviewPanel.getPreferredSize().height);
            }
        }
        if (preferredHeight == 0)
            preferredHeight = 200;

        preferredSize.height = preferredHeight;

        return preferredSize;
    }

}
