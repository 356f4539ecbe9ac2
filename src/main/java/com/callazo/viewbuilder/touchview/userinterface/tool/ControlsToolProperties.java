package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.foundation.DragInteraction;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.tools.Alignment;
import com.callazo.green.builder.userinterface.graphical.tools.DragTool;
import com.callazo.green.builder.userinterface.graphical.tools.Layering;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.FlatToggleButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringLayoutUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * This class manages the panel that lists all of the available controls
 * that can be used in the view.  It also manages the listener that will
 * kick off the adding of the control.
 */
public class ControlsToolProperties extends ToolPropertiesPanelAbstract implements PropertyPanel, ViewObserver, ToolChangeObserver
{
    /**
     * Panel that lists the placeable controls as toggle buttons in a grid, plus the alignment and
     * layering tools, and starts the component tool when a button is pressed.
     */
    private LanguageInfo languageInfo;

    private ControlFactory librarian;                              // the stash of available controls
    private ComponentToolInteraction componentToolInteraction;

    private View currentView;

    private ButtonGroup componentButtonGroup = new ButtonGroup();
    private FlatToggleButton invisibleButton;

    private String title = null;                   // the title to show on the tool property window
    private JPanel mainPanel = null;

    private List<ComponentButtonPressed> actions;                   // the list of buttons for controls
    private JPanel titlePanel;

    private Alignment alignment;
    private Layering layering;

    /**
     * The grid has this many rows and is filled column by column; the number of columns grows with
     * the number of controls.
     */
    private static final int ROW_COUNT = 7;
    private JPanel controlsPanel;

    public ControlsToolProperties(ControlFactory librarian, ActionsDirector actionsDirector, LanguageInfo languageInfo, ComponentToolInteraction componentToolInteraction)
    {
        this.librarian = librarian;
        this.componentToolInteraction = componentToolInteraction;

        this.languageInfo = languageInfo;
        this.title = this.languageInfo.getText("tools.add-component-window-title");

        setupUI(actionsDirector, languageInfo);
    }

    private void setupUI(ActionsDirector actionsDirector, LanguageInfo languageInfo)
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The actions must exist before createControlsPanel(), because initControlButtons() reads
        // them.
        this.generateButtonsActionsFromControlLibrarian();

        mainPanel.add(createControlsPanel());

        // create and add the alignment panel
        alignment = new Alignment(actionsDirector, languageInfo);
        mainPanel.add(alignment.getDisplay());

        JPanel panelGroupLayer = new JPanel();
        panelGroupLayer.setLayout(new BoxLayout(panelGroupLayer, BoxLayout.X_AXIS));

        layering = new Layering(actionsDirector, languageInfo);
        panelGroupLayer.add(layering.getDisplay());

        mainPanel.add(panelGroupLayer);
    }

    private Component createControlsPanel()
    {
        titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBorder(BorderFactory.createTitledBorder("Controls"));

        controlsPanel = new JPanel();
        controlsPanel.setLayout(new SpringLayout());

        initControlButtons();

        titlePanel.add(controlsPanel);
        return titlePanel;
    }

    private void initControlButtons()
    {
        // This panel is rebuilt whenever the view changes. Removing the old buttons first stops
        // them from piling up, although the old buttons stay in componentButtonGroup.
        controlsPanel.removeAll();
        // With no actions the panel stays empty and makeCompactGrid is never called with zero
        // columns.
        if (actions.isEmpty()==false)
        {
            int actionsCount = actions.size();
            addComponentButtons(controlsPanel, actions);

            // Ceiling division: for example, 15 controls give 15/7 = 2, plus 1 for the remainder,
            // which makes 3 columns.
            int columnCount = (actionsCount / ROW_COUNT);
            columnCount += (actionsCount % ROW_COUNT) > 0 ? 1 : 0;

            // makeCompactGrid needs exactly rows × columns components. For 15 buttons in a 7×3
            // grid, 6 placeholders are added.
            fillEmptyCellsWithPlaceHolder(controlsPanel, ROW_COUNT, columnCount, actions);

            SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeVertically,
                    controlsPanel, ROW_COUNT, columnCount, 5, 5, 20, 5);
        }
    }

    private void addComponentButtons(JPanel panel, List<ComponentButtonPressed> actions)
    {
        for (ComponentButtonPressed componentButtonPressed : actions)
        {
            FlatToggleButton button = new FlatToggleButton(componentButtonPressed, false);
            button.setHorizontalAlignment(SwingConstants.LEFT);
            componentButtonGroup.add(button);
            panel.add(button);
        }

        // selected to clear the group when another tool becomes active
        invisibleButton = new FlatToggleButton();
        componentButtonGroup.add(invisibleButton);
    }

    private void fillEmptyCellsWithPlaceHolder(Container parent, int rowCount, int columnCount, List actions)
    {
        int neededComponentCountForSpringLayoutTable = columnCount * rowCount;
        // This counts everything in parent, so it must run after the buttons are added and before
        // any other component is added.
        int missingComponentCount = neededComponentCountForSpringLayoutTable - parent.getComponentCount();
        for (int i = 0; i < missingComponentCount; i++)
        {
            parent.add(Box.createRigidArea(new Dimension(1, 1)));
        }
    }

    class ComponentButtonPressed extends AbstractAction
    {
        private Class controlClass;

        public ComponentButtonPressed(Class controlClass, LanguageInfo lookup)
        {
            this.controlClass = controlClass;

            // The name and icon come from a sample instance that the factory returns for the
            // class.
            Control control = librarian.getControlInstance(controlClass);
            String name = control.getTitle(lookup);
            this.putValue(Action.NAME, name);
            this.putValue(Action.SMALL_ICON, control.getIconForPalette());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The button was pushed, call back to the panel with the control class
            ControlsToolProperties.this.actionPerformed(controlClass);
        }
    }

    public interface ComponentToolInteraction extends DragInteraction
    {
        public void startup(View parentView, Class controlClass);
    }

    /**
     * Generate the buttons and actions from the control librarian
     */
    private void generateButtonsActionsFromControlLibrarian()
    {
        this.generateButtonsActionsFromControlLibrarian(null);
    }

    private void generateButtonsActionsFromControlLibrarian(View acceptedMatchingView)
    {
        actions = new ArrayList<ComponentButtonPressed>();

        // A null view means the full ordered list is used; otherwise the factory filters the
        // classes for that view.
        List<Class<? extends Class>> controlClasses = acceptedMatchingView == null ? librarian
                .getOrderedControlClasses()
                : librarian
                        .getOrderedControlClassesFiltered(acceptedMatchingView);

        // For each one we are going to generate a button that calls us back when pressed
        // with the class of the control that the button was pressed for
        for (Class controlClass : controlClasses)
        {
            //create an action that responds to the button being pressed,
            //its name will be the title of the control, and it will have a small icon
            ComponentButtonPressed action = new ComponentButtonPressed(controlClass,
                    languageInfo);
            actions.add(action);
        }
    }

    public void setEnabled(boolean enabledFlag)
    {
        // Also enables the buttons, because each button follows the enabled state of its action.
        titlePanel.setEnabled(enabledFlag);

        for (ComponentButtonPressed action : this.actions)
            action.setEnabled(enabledFlag);

        alignment.setEnabled(enabledFlag);
        layering.setEnabled(enabledFlag);
    }

    /**
     * Called when the user presses one of the control buttons
     * @param componentClass class of the component to be added
     */
    private void actionPerformed(Class componentClass)
    {
        // The tool is prepared with the current view before it is activated; that view may be null
        // if no view is active yet.
        componentToolInteraction.startup(currentView, componentClass);
        tool.activateTool(componentToolInteraction);
    }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    /**
     * This is the part responsible for the "title bar" of our panel.
     */
    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void activeViewChanged(View newView)
    {
        currentView = newView;

        // The buttons are rebuilt only for TouchView views. For any other view, the previous list
        // stays in place.
        if (currentView instanceof TouchViewAdapter)
        {   //rebuild the buttons filtered for this view
            this.generateButtonsActionsFromControlLibrarian(currentView);
            this.initControlButtons();
        }

        // All controls are disabled when no view is active.
        boolean flag = (newView != null);
        setEnabled(flag);
    }

    @Override
    public void viewOpened(View newView)
    {
    }

    @Override
    public void viewClosed(View view)
    {
    }

    @Override
    public void viewSaved(View view)
    {
    }

    @Override
    public void toolChange(Tool newTool)
    {
        // Any tool other than a drag tool clears the selected button, so the palette does not show
        // a control as still armed.
        if (newTool instanceof DragTool == false)
        {
            componentButtonGroup.setSelected(invisibleButton.getModel(), true);
        }
    }
}
