/*
 * Assembles a menu bar with File, Edit, Tools and Help menus by looking up actions by class in a
 * DefinitionActionLord, so that lord must already be initialized. Two flags decide which entries
 * are added. Read-only mode leaves out create, save, publish, the first Edit group and the library
 * tools. Advanced mode adds publish, palette editing and the library tools. A class the lord has
 * no action for is skipped without notice, so a menu can end up shorter than the list here. The
 * bar is created with the object, and each call to initialize appends another set of four menus to
 * it.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.CreateMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditExpressionEvaluationAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditMultipleDefinitionsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditPaletteAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ExitAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.GenerateMicroblockLibraries;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.HelpAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ImportHelpIDsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ImportPropertiesAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.PublishDefinitionsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.RebuildCBSAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.RebuildPropertyResourcesAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ReplacePathPrefixAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SaveMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectNextDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectPreviousDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SetWellKnownPropertyGloballyAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.TestPathAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ToggleExternalNameVisibilityAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ValidateAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ViewEikonScreenShotAction;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Builds the menu bar of the microblock definition editor from the actions of the
 * DefinitionActionLord. Editing commands are left out in read-only mode, and the library
 * building commands appear only in advanced mode.
 */
public class DefinitionMenuLord
{
    private JMenuBar menuBar = new JMenuBar();
    /**
     * Stored for the private add helper; it is set at the start of initialize, so add cannot be
     * called before that.
     */
    private DefinitionActionLord actionLord;

    public void initialize(DefinitionActionLord actionLord, boolean isAdvancedMode, boolean isReadOnly)
    {
        this.actionLord = actionLord;

        // Create is offered only when editable, while selection and navigation appear in both
        // modes.
        JMenu fileMenu = new JMenu("File");
        if (!isReadOnly)
            add(fileMenu, CreateMicroblockDefinitionAction.class);
        add(fileMenu, SelectMicroblockDefinitionAction.class);
        add(fileMenu, SelectPreviousDefinitionAction.class);
        add(fileMenu, SelectNextDefinitionAction.class);
        add(fileMenu, EditMultipleDefinitionsAction.class);
        // Publish needs both flags. For example, advanced but read-only gets neither save nor
        // publish, and editable but not advanced gets save only.
        if (!isReadOnly)
        {
            fileMenu.addSeparator();
            add(fileMenu, SaveMicroblockDefinitionAction.class);
            if (isAdvancedMode)
                add(fileMenu, PublishDefinitionsAction.class);
        }
        // ExitAction is not created by DefinitionActionLord.initialize, so this entry appears only
        // if an exit action was registered through add; otherwise the null check skips it and the
        // menu ends with a separator.
        fileMenu.addSeparator();
        add(fileMenu, ExitAction.class);
        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu("Edit");
        // The separator is inside this block, so in read-only mode the Edit menu starts directly
        // with the test path entry.
        if (!isReadOnly)
        {
            add(editMenu, ImportPropertiesAction.class);
            add(editMenu, ReplacePathPrefixAction.class);
            add(editMenu, SetWellKnownPropertyGloballyAction.class);
            add(editMenu, ImportHelpIDsAction.class);
            if (isAdvancedMode)
                add(editMenu, EditPaletteAction.class);
            editMenu.addSeparator();
        }
        // These three entries are added in every mode.
        add(editMenu, TestPathAction.class);
        add(editMenu, EditExpressionEvaluationAction.class);
        add(editMenu, ToggleExternalNameVisibilityAction.class);
        menuBar.add(editMenu);

        JMenu toolsMenu = new JMenu("Tools");
        add(toolsMenu, ValidateAction.class);
        add(toolsMenu, ViewEikonScreenShotAction.class);
        // The library tools need advanced mode and editable mode together; in any other
        // combination Tools holds only validate and screenshot.
        if (isAdvancedMode && !isReadOnly)
        {
            toolsMenu.addSeparator();
            add(toolsMenu, GenerateMicroblockLibraries.class);
            add(toolsMenu, RebuildCBSAction.class);
            add(toolsMenu, RebuildPropertyResourcesAction.class);
        }
        menuBar.add(toolsMenu);

        JMenu helpMenu = new JMenu("Help");
        add(helpMenu, HelpAction.class);
        menuBar.add(helpMenu);
    }

    /**
     * JMenu.add(Action) creates a menu item bound to the action, so its text and enabled state
     * follow the action. A null lookup adds nothing.
     */
    private void add(JMenu menu, Class<? extends Action> actionClass)
    {
        Action action = actionLord.getAction(actionClass);
        if (action != null)
            menu.add(action);
    }

    public JMenuBar getMenuBar()
    {
        return menuBar;
    }
}
