/*
 * Walks a core node and all its descendants depth-first, opening a debug properties editor on each
 * node and testing each searchable field against the given criteria. Each node visited and each
 * match are reported through the SearchEditor.SearchInteraction callback, which is also polled for
 * cancellation between children and between fields. startSearch must be the entry point, since it
 * sets the criteria and interaction that the private methods read.
 */
package com.callazo.green.config.foundation.services.search;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.ManuallyManagedSessionManager;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.Iterator;

public class SearchDebugTreeEditor
{
    private BasicTextSearchCriteria                     searchCriteria;
    private SearchEditor.SearchInteraction              searchInteraction;



    public void startSearch(BasicTextSearchCriteria searchCriteria, CoreNode startingNode, SearchEditor.SearchInteraction searchInteraction)
    {
        this.searchCriteria = searchCriteria;
        this.searchInteraction = searchInteraction;

        // The search begins at the given node as is; no current-location or tree flag is consulted
        // here.
        searchNodeAndChildren(startingNode);
    }


    public void editingComplete()
    {

    }


    private void searchNodeAndChildren(CoreNode coreNode)
    {
        searchNode(coreNode);

        // Cancellation stops further children, but a node already entered is still reported and
        // its editor still completed.
        for (Iterator<CoreNode> coreNodeIterator = coreNode.getChildren().iterator(); coreNodeIterator.hasNext() && !searchInteraction.hasCanceled(); )
        {
            CoreNode childNode = coreNodeIterator.next();
            searchNodeAndChildren(childNode);
        }
    }


    private void searchNode(CoreNode coreNode)
    {
        searchInteraction.searchingNodeNotification(coreNode);

        ManuallyManagedSessionManager                   sessionManager = new ManuallyManagedSessionManager(coreNode);
        PropertiesCoreNodeEditor                        editor = new DebugPropertiesEditor(coreNode, sessionManager, false, new AffectedNodes());

        for (Iterator<EditorField> iterator = editor.getEditorFields().iterator(); iterator.hasNext() && !searchInteraction.hasCanceled(); )
        {
            EditorField editorField = iterator.next();

            if (editorField instanceof SearchableEditorField)
            {
                // A null result means the field did not match; a non-null one is wrapped with this
                // node and reported.
                BasicTextMatchingResults            results = (BasicTextMatchingResults)((SearchableEditorField)editorField).matches(searchCriteria);
                if (results != null)
                    searchInteraction.matchFoundNotification(new CoreNodeSearchResults(coreNode, results));
            }
        }
        // Runs after the field loop even if it stopped on cancel, so each editor opened here is
        // completed.
        editor.editingComplete(false);
    }
    
    
}
