/*
 * Hosts one hierarchical-server-names field in a properties editor backed by a data session that
 * the constructor opens itself. The field is initialized against that session and this editor.
 * editingComplete decides whether the editor may close; when asked to save, it saves the field,
 * commits, and notifies the registered observers, then closes the session. cleanup runs the base
 * cleanup and then drops all observers.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.foundation.properties.fields.system.HierarchicalServerNamesField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

public class HierarchicalServerNamesEditor extends BasicPropertiesEditor
    {
    private HierarchicalServerNamesField hierarchicalServerNamesField;
    private ObserverLord<ServerEditorObserver> serverEditorObserverLord = new ObserverLord<ServerEditorObserver>();
    private CoreDataSession session;

    public HierarchicalServerNamesEditor(CoreDataSession session, boolean isEditable)
        {
        super(isEditable);

        // If opening the session throws, the constructor returns early, so the field is never
        // created or added, its getter returns null, and no error status is computed.
        try { this.session = CoreDataSession.open(1); } catch (CoreDatabaseException e) { e.printStackTrace(); return; }

        hierarchicalServerNamesField = new HierarchicalServerNamesField(isEditable);
        add(hierarchicalServerNamesField);
        // The field needs the open session and this editor, so the session must be opened and the
        // field added before this call.
        hierarchicalServerNamesField.initialize(session, this);

        // Runs last so the error status reflects the field after it has been initialized.
        errorStatusChanged();
        }

    public HierarchicalServerNamesField getHierarchicalServerNamesField() { return hierarchicalServerNamesField; }

    public interface ServerEditorObserver
        {
        public void hierarchicalServerNamesChanged();
        }

    public void addServerEditorObserver(ServerEditorObserver observer, boolean inEventQueue)
        {
        serverEditorObserverLord.addObserver(observer, inEventQueue);
        }

    public void removeServerEditorObserver(ServerEditorObserver observer)
        {
        serverEditorObserverLord.removeObserver(observer);
        }

    /**
     * Returns false only when there are changes and the most severe error is Fatal; the session
     * then stays open so editing can continue. Otherwise the session is closed and true is
     * returned, whether or not anything was saved; with saveChanges false, pending changes are
     * dropped.
     */
    public boolean editingComplete(boolean saveChanges)
        {
        // check for changes
        if (hasMadeChanges())
            {
            // fatal errors keep the editor open
            if (getMostSevereError() == ErrorLevel.Fatal)
                {
                return false;
                }

            // there weren't severe errors, so apply changes
            if (saveChanges)
                {
                hierarchicalServerNamesField.save(session);

                session.commit();

                // Observers are notified only after the commit, so they are told only about names
                // that were saved.
                serverEditorObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ServerEditorObserver>()
                    {
                    @Override
                    public void notify(ServerEditorObserver observer)
                        {
                        observer.hierarchicalServerNamesChanged();
                        }
                    });
                }
            }

        session.close();

        return true;
        }

    @Override
    public void cleanup()
        {
        super.cleanup();
        serverEditorObserverLord.removeAllObservers();
        }
    }
