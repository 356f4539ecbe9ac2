/*
 * Builds every action of the microblock definition editor in one pass of initialize and stores
 * each one in a map keyed by its concrete class. The menu bar and toolbar builders then fetch
 * actions by class instead of holding references to them. A few actions are constructed with
 * references to other actions, so those are built first and passed along. getAction returns null
 * for any class that was never registered, including every class before initialize has run, so
 * callers must check the result before using it.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.CreateMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditDefinitionAtStartupAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditExpressionEvaluationAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditMultipleDefinitionsAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.EditPaletteAction;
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Creates the actions of the microblock definition editor once and hands them out by class to
 * the menu bar, the toolbar and the tab panes.
 */
public class DefinitionActionLord
{
    /**
     * Keys are the runtime class of each action, so a lookup must pass that exact class; an
     * instance of a subclass is stored under the subclass and is not found under its parent.
     * Entries stay in registration order.
     */
    private Map<Class<? extends Action>, Action> actions = new LinkedHashMap<Class<? extends Action>, Action>();

    /**
     * Every action gets the same frame, observable and language info; the other arguments go only
     * to the actions that take them. Calling initialize again builds new instances that replace
     * the earlier ones class by class, because add keys by class.
     */
    public void initialize(JFrame frame, Foundation foundation, CurrentMicroblockDefinitionEditorObserverable observerable,
                           LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer,
                           List<String> allHelpIDs, MicroblockBuilderApplication application, ValueSetIdentifier defaultValueSetIdentifier)
    {
        // The root librarian is fetched once and shared by every action that is given a librarian.
        Librarian librarian = foundation.getRootLibrarian();

        // These three stay in locals because later actions are built with references to them:
        // create takes the import action, edit-at-startup and validate take the select action, and
        // publish takes the save action. They must therefore be constructed before those actions.
        SelectMicroblockDefinitionAction selectAction = new SelectMicroblockDefinitionAction(frame, librarian, observerable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier);
        ImportPropertiesAction importAction = new ImportPropertiesAction(frame, observerable, languageInfo);
        SaveMicroblockDefinitionAction saveAction = new SaveMicroblockDefinitionAction(frame, observerable, languageInfo);

        add(selectAction);
        add(importAction);
        add(saveAction);
        // The import action handed in here is the same instance that was registered above, so the
        // menu entry and this action share one object.
        add(new CreateMicroblockDefinitionAction(frame, librarian, observerable, languageInfo, importAction, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        add(new EditDefinitionAtStartupAction(frame, selectAction, librarian, observerable, languageInfo, isAdvancedMode));
        add(new SelectPreviousDefinitionAction(frame, librarian, observerable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        add(new SelectNextDefinitionAction(frame, librarian, observerable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        add(new EditMultipleDefinitionsAction(frame, librarian, observerable, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        // Publish is given the save action instance that is also in the map, so both paths reach
        // the same action object.
        add(new PublishDefinitionsAction(frame, librarian, observerable, saveAction, languageInfo));
        add(new ValidateAction(frame, librarian, languageInfo, selectAction, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        add(new ReplacePathPrefixAction(frame, observerable, languageInfo));
        add(new TestPathAction(frame, observerable, languageInfo));
        add(new EditExpressionEvaluationAction(frame, observerable, languageInfo));
        add(new SetWellKnownPropertyGloballyAction(frame, librarian, observerable, application, languageInfo, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        add(new ToggleExternalNameVisibilityAction(observerable));
        add(new EditPaletteAction(frame, librarian, languageInfo, isAdvancedMode));
        add(new ImportHelpIDsAction(frame, librarian, observerable, languageInfo, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        add(new GenerateMicroblockLibraries(frame, librarian, observerable, languageInfo));
        // These two get only the frame and language info, not the observable, so they cannot
        // follow editor changes through it.
        add(new RebuildCBSAction(frame, languageInfo));
        add(new RebuildPropertyResourcesAction(frame, languageInfo));
        add(new ViewEikonScreenShotAction(frame, observerable, languageInfo));
        add(new HelpAction(frame, frameParentHTMLViewer, languageInfo));
    }

    /**
     * Registers an action under its class; a later action of the same class replaces it.
     */
    public void add(Action action)
    {
        // Example: adding two ValidateAction instances leaves only the second in the map, because
        // both map to ValidateAction.class.
        actions.put(action.getClass(), action);
    }

    /**
     * @return the action of the class, or null when none was registered
     */
    public Action getAction(Class<? extends Action> actionClass)
    {
        // Exact-class lookup with no search of superclasses; null is returned when nothing was
        // added under that class.
        return actions.get(actionClass);
    }
}
