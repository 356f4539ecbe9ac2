/*
 * Shows the database tree for debugging. The constructor loads display settings from the INI file
 * into static fields and creates a session listener, which is attached to the session only once
 * databaseLoaded runs. viewWasAdded subscribes the view to database events, and viewWasRemoved
 * cancels those subscriptions and detaches the listener from any open session. The listener turns
 * each batch of changed dbids into tree-model updates posted to the Swing event thread. Tree nodes
 * list every sorted child of their core node and wrap each one as a DebugNode that uses the shared
 * debug mode.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.common.ini.INIFile;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.DebugMode;
import com.callazo.green.config.foundation.nodes.DebugNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.UnknownNode;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.preferences.DebugPreferences;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DirtyData;
import com.callazo.green.core.data.SessionChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public class DebugView extends ConfigView implements DatabaseLord.DatabaseObserver, DatabaseLord.PreDatabaseObserver {
    private DebugSessionChangeListener sessionChangeListener;
    /**
     * Static and overwritten by each constructor, so TreeNodeDebug.createSiteBuilderNode uses the
     * mode of the most recently built view for the nodes of every DebugView.
     */
    private static DebugMode debugMode;
    private DebugTreeNodeRenderer renderer;

    public static boolean isAdvancedMode = false;
    /**
     * Holds DebugDisplayFields in INI order (Field1 first). It is cleared and refilled on each
     * load, so every instance sees the latest list.
     */
    private static Vector displayFieldList = new Vector();
    private static String preDelimeter = "[";
    private static String postDelimeter = "] ";
    private static boolean showNodeTypes = true;

    public DebugView(ConfigSplitPane parent, ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController, ObserverLord<TreeViewObserver> treeViewObserver, TreeNodeValidatorQueue validatorQueue) {
        super(parent, configMainFrame, siteBuilderController, TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES, treeViewObserver, validatorQueue);

        // The settings are static, so building a second view reloads them for all views.
        loadINISettings(configMainFrame);

        sessionChangeListener = new DebugSessionChangeListener(this);

        debugMode=siteBuilderController.getFoundation().getDebugMode();
    }

    /**
     * loads the INI File Settings for Advance Mode from the .ini file
     * @param configMainFrame
     */
    public static void loadINISettings(ConfigMainFrame configMainFrame){
        INIFile iniFile = configMainFrame.getSiteBuilderController().getINIFile();

        // These defaults are the same as those in setDefaultAttributeFields, so a missing key and
        // an empty INI give matching delimiters.
        preDelimeter = iniFile.getString("DebugView", "PreDelimeter", "[");
        postDelimeter = iniFile.getString("DebugView", "PostDelimeter", "] ");
        showNodeTypes = iniFile.getBoolean("DebugView", "ShowNodeType", true);

        // Strips single quotes, so an INI value written as '] ' becomes "] ".
        preDelimeter = cleanupSetting(preDelimeter);
        postDelimeter = cleanupSetting(postDelimeter);

        loadAttributeFields(configMainFrame);

    }

    /**
     * gets the attribute fields to display from the INI file
     * @param configMainFrame
     */
    private static void loadAttributeFields(ConfigMainFrame configMainFrame) {
        INIFile iniFile = configMainFrame.getSiteBuilderController().getINIFile();

        // A missing FieldCount gives 0, so the loop does not run and the default fields are
        // applied.
        int fieldCount = iniFile.getInt("DebugView", "FieldCount", 0);

        displayFieldList.clear();

        String attributeField;
        String fieldValue;
        String attributeLabel;
        String labelValue;

        // Reads keys Field1 through FieldCount inclusive. For example, FieldCount=2 reads
        // Field1Attribute, Field1Label, Field2Attribute and Field2Label. An entry with an empty
        // attribute is skipped, but an empty label is kept.
        for (int index = 1; index < fieldCount + 1; index++) {
            attributeField = "Field" + index + "Attribute";
            fieldValue = iniFile.getString("DebugView", attributeField, "");
            if (!fieldValue.equals("")) {
                attributeLabel = "Field" + index + "Label";
                labelValue = iniFile.getString("DebugView", attributeLabel, "");
                labelValue = cleanupSetting(labelValue);

                DebugDisplayFields thisDisplayField = new DebugDisplayFields(fieldValue, labelValue);
                displayFieldList.add(thisDisplayField);
            }
        }

        // When no field survives, the defaults also reset the delimiters and showNodeTypes,
        // replacing the values just read from the INI.
        if ( displayFieldList.isEmpty() ) {
            setDefaultAttributeFields();
        }
    }

    /**
     * if no fields exist in the INI, then set the default fields to display
     */
    private static void setDefaultAttributeFields() {
        DebugDisplayFields thisDisplayField;

        preDelimeter = "[";
        postDelimeter = "] ";
        showNodeTypes = true;

        displayFieldList.clear();

        thisDisplayField = new DebugDisplayFields("reference-name", "Ref=");
        displayFieldList.add(thisDisplayField);
        thisDisplayField = new DebugDisplayFields("display-name", "Name=");
        displayFieldList.add(thisDisplayField);
        thisDisplayField = new DebugDisplayFields("dbid", "Dbid=");
        displayFieldList.add(thisDisplayField);
        thisDisplayField = new DebugDisplayFields("value", "Value=");
        displayFieldList.add(thisDisplayField);
    }

    /**
     * cleanupSettings
     *  some of the settings in the .ini file have single quotes in their values.
     * we want to remove these from the string value.
     * @param value - String to have the single quotes removed
     * @return String - cleaned up version of the string passed in.
     */
    private static String cleanupSetting(String value) {
        // Copies every character except the single quote. For example, 'Ref=' becomes Ref= and an
        // empty string stays empty.
        StringBuffer buffer = new StringBuffer(value.length());
        for ( int i = 0; i < value.length(); i++ ) {
            if (value.charAt(i) != '\'') {
                buffer.append(value.charAt(i));
            }
        }
        return buffer.toString();
    }

    /**
     * DebugDisplayFields
     *  helper class to hold the attributes of DebugDisplay Field
     */
    protected static class DebugDisplayFields {
        /**
         * The attribute key to show, paired with the label text placed before its value, such as
         * "dbid" with "Dbid=".
         */
        public String attributeField;
        public String attributeLabel;

        public DebugDisplayFields(String attributeField, String attributeLabel) {
            this.attributeField = attributeField;
            this.attributeLabel = attributeLabel;
        }
    }

    @Override
    public void viewWasRemoved() {
        super.viewWasRemoved();

        // Both observers are always removed. The session listener is removed only when a session
        // is open, because there is nothing to detach from otherwise.
        siteBuilderController.getFoundation().getDatabaseLord().removeDatabaseObserver(this);
        siteBuilderController.getFoundation().getDatabaseLord().removePreDatabaseObserver(this);
        if (siteBuilderController.getFoundation().getDatabaseLord().getSession() != null) {
            siteBuilderController.getFoundation().getDatabaseLord().getSession().removeListener(sessionChangeListener);
        }
    }

    @Override
    public void viewWasAdded() {
        super.viewWasAdded();

        // Without these two subscriptions, databaseLoaded and databasePreUnloaded would never run,
        // and the session listener would never be attached or detached.
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getFoundation().getDatabaseLord().addPreDatabaseObserver(this);
    }

    @Override
    protected ConfigTreeNode createRootTreeNode(CoreNode treeRoot) {
        // Only the root is wrapped as an UnknownNode. Its descendants are built by
        // TreeNodeDebug.createSiteBuilderNode as DebugNodes.
        return new TreeNodeDebug(new UnknownNode(treeRoot), this);
    }

    @Override
    protected ConfigTreeNodeRenderer createRenderer(TreeNodeValidator validator) {
        // Kept so that updateRendererPreferences can forward preferences. Until this runs,
        // renderer is null and preference updates are ignored.
        renderer = new DebugTreeNodeRenderer(configMainFrame);
        return renderer;
    }

    @Override
    protected CoreNode createRootNode() {
        return configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getRoot();
    }

    /**
     * Maps session change notifications onto this view's tree model.
     */
    private class DebugSessionChangeListener implements SessionChangeListener {
        DebugView debugView;
        private DebugSessionChangeListener(DebugView debugView) {
            this.debugView = debugView;
        }

        /**
         * For each dirty entry, the dbid is resolved through the session and then to this view's
         * tree node. Entries with no core node or no tree node are skipped. Only one action is
         * taken per entry: a delete takes precedence over a child change, and a child change over
         * a plain refresh. All model changes are posted with invokeLater so they run on the event
         * thread.
         */
        public void changedDbids(List dirtyDbids) {
            for( Iterator it = dirtyDbids.iterator(); it.hasNext();) {
                DirtyData dDbid = (DirtyData)it.next();
                CoreNode cn = getNode(dDbid.getDbidObject());
                if( cn == null ) continue;
                final ConfigTreeNode ctn = (ConfigTreeNode)getTreeViewNode(cn);
                if( ctn == null ) continue;
                if( dDbid.hasAttrChanged( CoreNode.DELETE )  ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            getModel().removeNodeFromParent( ctn );
                        }
                    });
                }
                else if( dDbid.hasAttrChanged( CoreNode.CHILD ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Each structure update starts with a fresh list, so nodes visited by
                            // one update do not block a later one.
                            final List<TreeNode> alreadyUpdatedTreeNodes = new ArrayList<TreeNode>();
                            ctn.updateNodeStructure(getModel(), alreadyUpdatedTreeNodes, debugView);
                        }
                    });
                }
                else {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            getModel().nodeChanged( ctn );
                        }
                    });
                }
            }
        }

        private CoreNode getNode(Long dbid) {
            // Any failure in the lookup, including a missing session, yields null, so the caller
            // skips that entry.
            try {
                CoreNode coreNode = configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession().getNode(dbid);
                return coreNode;
            }
            catch( Exception e ) {
                return null;
            }
        }
    }

    /**
     * Attaches the listener to the newly loaded session so that its changes reach the tree.
     */
    public void databaseLoaded() {
        configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession().registerListener(sessionChangeListener);
    }

    /**
     * Detaches the listener before unloading, so it is not left registered on the outgoing
     * session.
     */
    public void databasePreUnloaded() {
        configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession().removeListener(sessionChangeListener);
    }

    /**
     * These database events need no handling in this view.
     */
    public void databaseUnloaded() {
    }

    public void databaseSaved() {
    }

    public void databasePreSaved() {
    }

    /**
     * Every child becomes another TreeNodeDebug bound to the same view. Children are all of the
     * core node's sorted children, not the filtered list the base class uses, and a node is
     * expandable whenever its core node has any children.
     */
    public static class TreeNodeDebug extends ConfigTreeNode {
        private DebugView debugView;
        public TreeNodeDebug(SiteBuilderNode siteBuilderNode, DebugView debugView) {
            super( siteBuilderNode );
            this.debugView = debugView;
        }

        protected SiteBuilderNode createSiteBuilderNode(CoreNode coreNode) {
            return new DebugNode(coreNode, DebugView.debugMode);
        }

        protected List<CoreNode> loadChildrenCoreNodes() {
            return getCoreNode().getSortedChildren();
        }

        protected SiteBuilderTreeNode createChildTreeNode(SiteBuilderNode node) {
            return new TreeNodeDebug(node, debugView);
        }

        public boolean isExpandable() {
            return getCoreNode().hasChildren();
        }
    }

    /**
     * The ancestry ends at the database root, the same node createRootNode uses as the root of
     * this tree.
     */
    protected List<CoreNode> getNodeAncestryForThisTree(CoreNode coreNode) {
        return coreNode.getAncestryToNode(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getRoot());
    }

    public void updateRendererPreferences(DebugPreferences debugPreferences) {
        if( renderer != null ) {
            renderer.updateRendererPreferences(debugPreferences);
        }
    }
}
