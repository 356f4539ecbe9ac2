package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.DragInteraction;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.FlatToggleButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringLayoutUtilities;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Properties panel for a Component tool
 *
 */
public class ComponentToolProperties extends ToolPropertiesPanelAbstract
        implements PropertyPanel, ViewObserver, ToolChangeObserver
{
    private LanguageInfo lookup;
    private ControlFactory librarian;
    private ComponentToolInteraction componentToolInteraction;
    private View currentView;
    private ButtonGroup componentButtonGroup = new ButtonGroup();
    private FlatToggleButton invisibleButton;
    private String title = null;


    private JPanel componentPanesPanel;
    private JScrollPane scrollPane;
    private JPanel scrollPanesPanel;

    private List actions;

    /**
     * Buttons are laid out in columns of at most this many rows.
     */
    private static final int ROW_COUNT = 12;


    /**
     * Constructs a new <code>ComponentToolProperties</code>.
     *
     * @param   librarian                 the control library
     * @param   lookup                    the language info
     * @param   componentToolInteraction  the interaction callback
     */
    public ComponentToolProperties(ControlFactory librarian,
                                   LanguageInfo lookup,
                                   ComponentToolInteraction componentToolInteraction)
    {
        this.librarian = librarian;
        this.componentToolInteraction = componentToolInteraction;
        this.lookup = lookup;

        title = lookup.getText("tools.add-component-window-title");
        // Needs librarian and lookup assigned first, since repopulate reads both while building
        // the buttons.
        setupUI();
    }

    private void setupUI()
    {
        // set up infrastructure panes etc
        componentPanesPanel = new JPanel();
        componentPanesPanel.setLayout(new BoxLayout(componentPanesPanel, BoxLayout.Y_AXIS));
        scrollPanesPanel = new JPanel();
        scrollPanesPanel.setLayout(new SpringLayout());
        scrollPane = new JScrollPane(scrollPanesPanel);
        scrollPane.setBorder(null);
        componentPanesPanel.add(scrollPane);
        
        // fill it
        repopulate();
    }

    /**
     * Regenerate the component list from the current {@link com.callazo.green.builder.foundation.entities.controls.ControlFactory}.
     */
    public void repopulate()
    {
        // Replaces the whole action list; enableAllComponents later walks this same list, so
        // buttons built from an older list are no longer affected.
        actions = generateButtonsActionsFromControlLibrarian();
        refreshButtons();

        componentPanesPanel.revalidate();
        componentPanesPanel.repaint();
    }

    // layout the buttons into the scroll panes panel
    private void refreshButtons()
    {
        // remove all buttons
        scrollPanesPanel.removeAll();

        // stop here if there are no buttons
        if (actions.isEmpty())
            return;

        int actionsCount = actions.size();
        // adds the buttons
        addComponentButtons(scrollPanesPanel, actions);
        // figures out how many columns we are gonna need in the spring layout
        int columnCount = actionsCount / ROW_COUNT;
        // Rounds the column count up: 25 actions give 25 / 12 = 2 plus one for the remainder, so 3
        // columns.
        columnCount += actionsCount % ROW_COUNT > 0 ? 1 : 0;    // if the division has reminder, we need another column to fit the remaining elements
        
        // the spring layout just lays components out in a grid, so we need to directly fill it with something, rather then just calculate the column numbers
        // so we fill the missing element with empty boxes, to get perfect alignment 
        fillEmptyCellsWithPlaceHolder(scrollPanesPanel, ROW_COUNT, columnCount, actions);
        // implements the column vs row ordering in spring layout
        SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeVertically, scrollPanesPanel, ROW_COUNT,  columnCount, 5, 5, 20, 10);
    }
    
    /**
     * Fills the grid cells that have no button with empty boxes, so the grid is complete.
     * 
     * @param parent           - the panel to fill with placeholders
     * @param rowCount         - how many rows the grid has
     * @param columnCount      - how many columns should we have
     * @param actions          - the button actions
     */
    private void fillEmptyCellsWithPlaceHolder(Container parent, int rowCount, int columnCount, List actions)
    {
        int neededComponentCountForSpringLayoutTable = columnCount * rowCount;
        // Counts the panel's existing children, so this must run after the buttons are added;
        // nothing is added if the grid is already full.
        int missingComponentCount = neededComponentCountForSpringLayoutTable - parent.getComponentCount();
        for (int index = 0; index < missingComponentCount; index++) 
        {
            parent.add(Box.createRigidArea(new Dimension(1, 1)));
        }
    }

    /**
     * Action for a Component Button event
     */
    class ComponentButtonPressed extends AbstractAction
    {
        private final Class controlClass;

        public ComponentButtonPressed(Class controlClass, Control control, LanguageInfo lookup)
        {
            this.controlClass = controlClass;
            // Title and icon come from a sample control instance, so the button text follows the
            // current language lookup.
            putValue(Action.NAME, control.getTitle(lookup));
            putValue(Action.SMALL_ICON, control.getIconForPalette());
        }

        public void actionPerformed(ActionEvent e)
        {
            ComponentToolProperties.this.actionPerformed(controlClass);
        }
    }


    /**
     * Interaction callback for a component tool.
     */
    public interface ComponentToolInteraction extends DragInteraction
    {
        /**
         * Called when a new component type is selected.
         *
         * @param   view          the view in which the component will be placed
         * @param   controlClass  the class for the new component
         */
        void startup(View view, Class controlClass);
    }


    private void addComponentButtons(JPanel panel, List actions)
    {
        // Creates a toggle button for each action and adds it to the panel and the button group.
        for (Object action1 : actions)
        {
            ComponentButtonPressed action = (ComponentButtonPressed) action1;
            FlatToggleButton button = new FlatToggleButton(action, false);
            button.setHorizontalAlignment(SwingConstants.LEFT);
            componentButtonGroup.add(button);
            panel.add(button);
        }

        // A hidden button in the same group lets the code deselect every visible button, since a
        // ButtonGroup only offers selecting one member.
        invisibleButton = new FlatToggleButton();
        componentButtonGroup.add(invisibleButton);
    }


    private List generateButtonsActionsFromControlLibrarian()
    {
        List actions = new Vector();

        // The button order follows the order the librarian returns.
        List controlClasses = librarian.getOrderedControlClasses();
        for (Object controlClasse : controlClasses) {
            Class controlClass = (Class) controlClasse;

            Control control = librarian.getControlInstance(controlClass);

            // skip classes without an instance
            if (control != null) {
                ComponentButtonPressed action = new ComponentButtonPressed(controlClass, control, lookup);
                actions.add(action);
            }
        }

        return actions;
    }

    private void actionPerformed(Class controlClass)
    {
        // start the interaction with the new component
        componentToolInteraction.startup(currentView, controlClass);
        // tool is the drag tool this panel was registered with through addTool.
        tool.activateTool(componentToolInteraction);
    }

    /**
     * Get the panel.
     *
     * @return the panel
     */
    public JPanel getPanel()
    {
        return componentPanesPanel;
    }


    /**
     * Get the panel title string.
     *
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }


    /**
     * Called by the view director when the active view is changed.
     *
     * @param   view  the new view
     */
    public void activeViewChanged(View view)
    {
        currentView = view;

        // With no active view the buttons are disabled, since there would be nowhere to place a
        // component.
        if (view == null)
        {
            enableAllComponents(false);
        }
        else
        {
            enableAllComponents(true);
        }
    }


    private void enableAllComponents(boolean enabled)
    {
        for (Object action1 : actions)
        {
            ComponentButtonPressed action = (ComponentButtonPressed) action1;
            action.setEnabled(enabled);
        }
    }


    /**
     * The view has been opened.
     *
     * @param   view  the view instance
     */
    public void viewOpened(View view)
    {
    }


    /**
     * The view has been closed.
     *
     * @param   view  the view instance
     */
    public void viewClosed(View view)
    {
    }


    /**
     * The view has been saved.
     *
     * @param   view  the view instance
     */
    public void viewSaved(View view)
    {
    }


    /**
     * The tool has changed.
     *
     * @param   tool  the new tool
     */
    public void toolChange(Tool tool)
    {
        // when a tool other than the drag tool is chosen, select the invisible button
        // so that none of the visible component buttons stays selected
        if (! (tool instanceof DragTool))
        {
            // Selecting the invisible button clears any highlighted component button while the
            // user works with another tool.
            componentButtonGroup.setSelected(invisibleButton.getModel(), true);
        }
    }
}
