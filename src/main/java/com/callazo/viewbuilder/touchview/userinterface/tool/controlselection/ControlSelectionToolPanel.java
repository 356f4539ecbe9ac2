/*
 * Tool panel that lists the controls of the active touch view's current screen and keeps the table
 * selection and the editor selection matched in both directions. View switches, opened views,
 * property changes, created or removed entities, location or boundary changes, view changes and
 * screen changes all go through activeViewChanged, which rebuilds the whole table via load. Both
 * load and controlSelectionChanged unregister every listener before they act and register again
 * afterwards, so this panel is not subscribed while its own work runs. Editor selection changes
 * only move and scroll the table selection.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool.controlselection;

import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.ScreensChangeListener;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ControlSelectionToolPanel extends ToolPropertiesPanelAbstract
        implements PropertyPanel, ViewObserver, ToolChangeObserver, EntityModificationObserver, SelectionObserver,
        ControlSelectionTable.SelectionChangedListener, ViewChangeObserver, ScreensChangeListener
{
    private JPanel mainPanel;
    private String title;
    private JScrollPane controlsTableScrollPane;
    private ControlSelectionTable controlSelectionTable;
    private SelectActuator selectActuator;
    private ViewDirector viewDirector;
    private ModificationObservable modificationObservable;
    private TouchView activeTouchView;

    public ControlSelectionToolPanel(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                                     LanguageInfo languageInfo, ModificationObservable modificationObservable)
    {
        selectActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
        this.viewDirector = viewDirector;
        this.modificationObservable = modificationObservable;
        init(actuatorsDirector, viewDirector, toolAssistant, languageInfo);
    }

    private void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                      LanguageInfo languageInfo)
    {
        title = languageInfo.getText("touchview.control-selection-title");
        mainPanel = new JPanel();
        // Set layout manager (BorderLayout makes the list take up all the space)
        mainPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The table starts empty; its first real content arrives on the first load.
        ControlSelectionTableModel tableModel = new ControlSelectionTableModel(new ArrayList<>(), languageInfo);
        controlSelectionTable = new ControlSelectionTable(tableModel, this);
        controlsTableScrollPane = new JScrollPane(controlSelectionTable);
        // Make scrolling smoother
        controlsTableScrollPane.getVerticalScrollBar().setUnitIncrement(12);
        mainPanel.add(controlsTableScrollPane, BorderLayout.CENTER);

        // activeTouchView is still null here, so no screens listener is registered yet.
        addListeners();
    }

    private void load(TouchViewAdapter touchViewAdapter)
    {
        // Listeners are removed while activeTouchView still refers to the previous view, so that
        // view's screens listener is dropped before the field is reset.
        removeListeners();
        activeTouchView = null;
        // The table stays empty when there is no touch view or when the active screen is not a
        // CustomScreen.
        List<TouchViewControlAdapter> controls = Collections.emptyList();
        TouchViewControlAdapter focusedControl = null;
        if (touchViewAdapter != null)
        {
            // Get controls from current screen
            activeTouchView = touchViewAdapter.getTouchView();
            // The focused control of a touch view is cast to TouchViewControlAdapter; a null focus
            // stays null.
            focusedControl = (TouchViewControlAdapter) touchViewAdapter.getFocusedControl();
            Screen activeScreen = touchViewAdapter.getTouchView().getActiveScreen();
            if (activeScreen instanceof CustomScreen)
                controls = Collections.unmodifiableList(((CustomScreen) activeScreen).reorderableControls());
        }
        controlSelectionTable.loadControls(focusedControl, controls);
        // This registers again, including a screens listener on the newly stored touch view, if
        // there is one.
        addListeners();
    }

    private void addListeners()
    {
        viewDirector.addViewObserver(this);
        viewDirector.addSelectionObserver(this);
        modificationObservable.addEntityObserver(this,true);
        modificationObservable.addViewFlagObserver(this, true);
        if (activeTouchView != null)
            activeTouchView.addScreensChangeListener(this);
    }

    private void removeListeners()
    {
        viewDirector.removeViewObserver(this);
        viewDirector.removeSelectionObserver(this);
        modificationObservable.removeEntityObserver(this);
        modificationObservable.removeViewFlagObserver(this);
        if (activeTouchView != null)
            activeTouchView.removeScreensChangeListener(this);
    }

    @Override
    public void toolChange(Tool tool)
    { }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void activeViewChanged(View view)
    {
        // instanceof is false for null, so a null view stays null and clears the table.
        boolean isSupportedViewType = view instanceof TouchViewAdapter;
        if (!isSupportedViewType)
            view = null;
        load((TouchViewAdapter) view);
    }

    public void viewPropertiesModified(View view)
    {
        activeViewChanged(view);
    }

    @Override
    public void viewOpened(View view)
    {
        activeViewChanged(view);
    }

    @Override
    public void viewClosed(View view)
    {
        // Not Used
    }

    @Override
    public void viewSaved(View view)
    {
        // Not Used
    }

    @Override
    public void entityCreated(Entity entity, View view, Object o)
    {
        activeViewChanged(view);
    }

    @Override
    public void entityRemoved(List list, Object o, View view)
    {
        activeViewChanged(view);
    }

    @Override
    public void entityModified(Entity entity, View view, Object o, EntityModificationHint entityModificationHint)
    {
        // Only location and boundary hints rebuild the table; any other modification leaves it as
        // is.
        if (entityModificationHint.areAnyOfTheseHintedAt(Hint.LocationChanged, Hint.BoundaryChanged))
            activeViewChanged(view);
    }

    @Override
    public void entitiesModified(List list, View view, Object o, EntityModificationHint entityModificationHint)
    {
        // The same hint filter applies when several entities change at once.
        if (entityModificationHint.areAnyOfTheseHintedAt(Hint.LocationChanged, Hint.BoundaryChanged))
            activeViewChanged(view);
    }

    @Override
    public void selectionChanged(View view, Entity newFocusedEntity)
    {
        // For a view that is not a touch view, null is passed on and the table selection is
        // cleared.
        TouchViewControlAdapter focusedControl = null;
        if (view instanceof TouchViewAdapter)
        {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            focusedControl = (TouchViewControlAdapter) touchViewAdapter.getFocusedControl();
        }
        // setSelectedControl silences the table's own selection event, so this change does not
        // bounce back into controlSelectionChanged.
        controlSelectionTable.setSelectedControl(focusedControl);
        // The rectangle of the selected row's first cell is scrolled into view so the focused
        // control's row is visible.
        Rectangle selectedRowsRect = controlSelectionTable.getCellRect(controlSelectionTable.getSelectedRow(), 0, true);
        controlSelectionTable.scrollRectToVisible(selectedRowsRect);
    }

    @Override
    public void controlSelectionChanged(TouchViewControlAdapter touchViewControlAdapter)
    {
        // The listeners are detached so the selection notification raised by actuate does not loop
        // back through selectionChanged. They are attached again below.
        removeListeners();
        // A null pick sends an empty list to the select actuator.
        List<Control> controls = new ArrayList<>();
        if (touchViewControlAdapter != null)
            controls.add(touchViewControlAdapter);
        selectActuator.actuate(controls, viewDirector.getActiveView(), false, true);
        addListeners();
    }

    @Override
    public void viewChange(View view)
    {
        activeViewChanged(view);
    }

    @Override
    public void screensChanged(TouchView touchView)
    {
        // The reload uses the director's active view rather than the TouchView passed in, so it
        // goes through the same touch-view filtering as every other event.
        activeViewChanged(viewDirector.getActiveView());
    }
}
