/*
 * Runs a text search over the site-builder trees. startSearch chooses the root nodes from the
 * criteria's flags, then walks each root and its site-builder children depth-first. For each node
 * it builds that node's properties editor, tests each searchable field against the criteria, and
 * reports progress and matches through SearchInteraction. hasCanceled is checked before each root,
 * child and field, so a caller can stop the walk from its callback.
 */
package com.callazo.green.config.foundation.services.search;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.ManuallyManagedSessionManager;
import com.callazo.green.config.foundation.properties.ReadOnlyCreatePropertyEditorInteraction;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchEditor
{
    private CoreNodeTextSearchCriteria                     searchCriteria;
    private SearchInteraction                              searchInteraction;
    /**
     * Filled by determineStartingNodesToSearch and then walked in order by startSearch.
     */
    private List<CoreNode>                                 startingNodesToSearch = new ArrayList<CoreNode>();


    public void startSearch(CoreNodeTextSearchCriteria searchCriteria, CoreDataSession session, CoreNode startingNode, SearchInteraction searchInteraction)
    {
        this.searchCriteria = searchCriteria;
        this.searchInteraction = searchInteraction;

        determineStartingNodesToSearch(session, startingNode);

        for (Iterator<CoreNode> coreNodeIterator = startingNodesToSearch.iterator(); coreNodeIterator.hasNext() && !searchInteraction.hasCanceled(); )
        {
            CoreNode coreNode = coreNodeIterator.next();
            searchNodeAndChildren(coreNode);
        }
    }


    /**
     * There are three cases. When searching the current tree only from the current location, the
     * search starts at startingNode. When searching the current tree only otherwise, it covers the
     * whole tree containing startingNode. In all other cases, every tree root that passes
     * isValidTree is searched.
     */
    private void determineStartingNodesToSearch(CoreDataSession session, CoreNode startingNode)
    {
        if (searchCriteria.searchCurrentTreeOnly())
        {
            if (searchCriteria.searchFromCurrentLocation())
                startingNodesToSearch.add(startingNode);
            else
            {
                try
                {
                    CoreNode tree = TreeType.getTree(startingNode);
                    startingNodesToSearch.add(tree);
                }
                catch (CoreNotFoundException e)
                {
                    e.printStackTrace();

                }
            }
        }
        else
        {
            CoreNode[] treeRootCoreNodes = TreeType.getTreeRootCoreNodes(session);

            for (int index = 0; index < treeRootCoreNodes.length; index++)
            {
                CoreNode treeRootCoreNode = treeRootCoreNodes[index];
                if (isValidTree(session, treeRootCoreNode))
                    startingNodesToSearch.add(treeRootCoreNode);
            }
        }
    }


    /**
     * A tree passes if its type is user-definable and its source tree is available in the session;
     * otherwise only the fixed type values below pass.
     */
    private boolean isValidTree(CoreDataSession session, CoreNode treeRootNode)
    {
        int         treeType = treeRootNode.getTreeType();

        if (TreeType.isUserDefineable(treeType) && TreeType.isSourceTreeAvailable(session, treeType))
        {
            return true;
        }
        else
        {
            // tree type values that are always searchable
            switch (treeType)
            {
                case 1:
                case 2:
                case 16:
                case 32:
                case 64:
                case 128:
                    return true;

                default:
                    return false;
            }
        }
    }


    public void editingComplete()
    {

    }


    private void searchNodeAndChildren(CoreNode coreNode)
    {
        searchNode(coreNode);

        // Children come from SiteBuilderUtility.getSiteBuilderChildren, whereas the debug search
        // walks getChildren directly.
        for (Iterator<CoreNode> coreNodeIterator = SiteBuilderUtility.getSiteBuilderChildren(coreNode).iterator(); coreNodeIterator.hasNext() && !searchInteraction.hasCanceled(); )
        {
            CoreNode childNode = coreNodeIterator.next();
            searchNodeAndChildren(childNode);
        }
    }


    private void searchNode(CoreNode coreNode)
    {
        searchInteraction.searchingNodeNotification(coreNode);

        // The editor is built by the node's SiteBuilderNode and is given both the node and its
        // target node plus a read-only create interaction. The fields searched are therefore those
        // that this node type's editor exposes.
        SiteBuilderNode                                 node = SiteBuilderNodeFactory.create(coreNode);
        CoreNode                                        targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
        ManuallyManagedSessionManager                   sessionManager = new ManuallyManagedSessionManager(coreNode);
        PropertiesCoreNodeEditor                        editor = node.createEditor(coreNode, targetNode, false, sessionManager, false, new ReadOnlyCreatePropertyEditorInteraction(), new AffectedNodes());

        for (Iterator<EditorField> iterator = editor.getEditorFields().iterator(); iterator.hasNext() && !searchInteraction.hasCanceled(); )
        {
            EditorField editorField = iterator.next();

            if (editorField instanceof SearchableEditorField)
            {
                // A non-null result is a match and is reported together with the node it was found
                // on.
                BasicTextMatchingResults            results = (BasicTextMatchingResults)((SearchableEditorField)editorField).matches(searchCriteria);
                if (results != null)
                    searchInteraction.matchFoundNotification(new CoreNodeSearchResults(coreNode, results));
            }
        }
        // Completes the editor after the field loop, including when the loop ended on cancel.
        editor.editingComplete(false);
    }


    /**
     * Callback supplied by the caller. It is told of each node before that node is searched and of
     * each match, and it is polled through hasCanceled to stop the walk.
     */
    public interface SearchInteraction
    {
        void matchFoundNotification(CoreNodeSearchResults coreNodeSearchResults);
        void searchingNodeNotification(CoreNode searchingCoreNode);
        boolean hasCanceled();
    }


}
