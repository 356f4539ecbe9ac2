/*
 * Builds the editor's Swing actions once and keeps one instance per concrete action class, so UI
 * code can fetch a shared action by its class. initialize wires the import and clear actions to
 * the window and editor document, and the four object actions to the discovered-objects view.
 */
package com.callazo.thirdparty.userinterface.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.userinterface.swing.actions.ClearObjectsAction;
import com.callazo.thirdparty.userinterface.swing.actions.EditFilterAction;
import com.callazo.thirdparty.userinterface.swing.actions.EditObjectsAction;
import com.callazo.thirdparty.userinterface.swing.actions.HideObjectsAction;
import com.callazo.thirdparty.userinterface.swing.actions.ImportAction;
import com.callazo.thirdparty.userinterface.swing.actions.ShowObjectsAction;

import java.awt.Window;
import java.util.HashMap;

import javax.swing.Action;

public class ActionLord
{
    /**
     * Keyed by each action's runtime class, so a second action of the same class replaces the
     * first.
     */
    private HashMap<Class, Action> actions = new HashMap<Class, Action>();

    /**
     * Must run before getAction, which otherwise returns null.
     */
    public void initialize(Foundation foundation, Window window, LanguageInfo applicationLanguageInfo, BasicDiscoveredObjectsView discoveredObjectsView, EditorDocument editorDocument)
    {
        addAction(new ImportAction(window, applicationLanguageInfo, editorDocument));
        addAction(new EditObjectsAction(discoveredObjectsView));
        addAction(new HideObjectsAction(discoveredObjectsView));
        addAction(new ShowObjectsAction(discoveredObjectsView));
        addAction(new EditFilterAction(discoveredObjectsView));
        addAction(new ClearObjectsAction(window, editorDocument));
    }

    protected void addAction(final Action action)
    {
        // Lookup must pass this exact concrete class; a superclass or interface key will not
        // match.
        actions.put(action.getClass(), action);
    }

    @SuppressWarnings("unchecked")
    public <T extends Action> T getAction(final Class<T> actionClass)
    {
        // The cast holds because each value was stored under its own class.
        return (T) actions.get(actionClass);
    }
}
