/*
 * A toolbar with an editable location box: the user types a node path, and go looks it up in the
 * loaded database session. Go then selects the node in the tree view for its tree type, or in the
 * debug view, and puts the text at the top of a history of at most ten entries. As a database and
 * tree-view observer, the toolbar turns itself on and off when a database loads or unloads. When
 * the active view or its selection changes, it shows that view's selected node as a path in the
 * box. A failed lookup selects the text in red and puts "Invalid Location" in the status bar until
 * the user clicks the box.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FlatToolBar;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.ConfigNodeValidation;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class ReferenceNameSearchToolBar extends FlatToolBar implements DatabaseLord.DatabaseObserver, TreeViewObserver
{
    /**
     * Trace object */
    private static final CJTrace trace = new CJTrace(ReferenceNameSearchToolBar.class);

    private JLabel    label       = new JLabel("Location:");
    /**
     * The combo's items are the history, most recent first; the editor text is what go reads.
     */
    private JComboBox addressComboBox = new JComboBox();
    private JButton   button      = new BuilderButton("GO");

    /**
     * This one value limits both the visible dropdown rows and the number of history entries kept
     * by trimHistory.
     */
    public final int SIZE_OF_HISTORY = 10;

    private ConfigMainFrame configMainFrame;
    private TreeViewLord treeViewLord;

    public ReferenceNameSearchToolBar(ConfigMainFrame configMainFrame)
    {
        this.configMainFrame = configMainFrame;
        init();

        treeViewLord = configMainFrame.getSiteBuilderController().getTreeViewLord();
        // Registering as a tree-view observer routes selection changes and active-view changes to
        // update.
        treeViewLord.addTreeViewObserver(this, true);
        configMainFrame.getSiteBuilderController().getTreeViewLord().addTreeViewObserver(this, true);
        // The database observer callbacks switch the controls on at load and off at unload.
        configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
    }

    public void init()
    {
        add(Box.createHorizontalStrut(5));

        add(label);
        add(Box.createHorizontalStrut(5));

        add(addressComboBox);
        addressComboBox.setMaximumRowCount(SIZE_OF_HISTORY);
        Component editorComponent = addressComboBox.getEditor().getEditorComponent();
        // The lower-casing document is installed only when the editor is a text component. Other
        // methods cast the editor to JTextComponent unconditionally.
        if( editorComponent instanceof JTextComponent )
            ((JTextComponent) editorComponent).setDocument( ConfigNodeValidation.getForceLowerCaseDocumentValidator());
        addressComboBox.setEditable(true);
        // The height is capped at 25 while the width is unbounded, so the box stretches across the
        // toolbar without growing taller.
        addressComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));

        setFloatable(false);

        add(Box.createHorizontalStrut(5));

        add(button);
        ImageIcon icon = ConfigIconContainer.getIcon("TOOLBAR_REFERENCE_NAME_GO", false);
        if (null != icon)
            button.setIcon(icon);

        add(Box.createHorizontalStrut(5));

        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                go();
            }
        });


        // Clicking into the box clears the red selection and the status text left by a failed go.
        addressComboBox.getEditor().getEditorComponent().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent event)
            {
                resetInvalidLocationUI();
            }
        });

        addressComboBox.getEditor().getEditorComponent().addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
            // Pressing Enter runs the same lookup as the GO button.
            public void keyPressed(KeyEvent e)
            {
                // when enter is pressed, then it is like clicking the "GO" button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    go();
            }
        });

        // The combo starts enabled, so the early-return check in setEnabled does not fire, and the
        // full disabled look is applied until a database loads.
        setEnabled(false);

    }

    private void resetInvalidLocationUI()
    {
        // This puts back the look-and-feel selection colour that setInvalidLocationUI replaced
        // with red.
        Color defaultSelectionBackground = UIManager.getColor("TextField.selectionBackground");
        ((JTextComponent)addressComboBox.getEditor().getEditorComponent()).setSelectionColor(defaultSelectionBackground);

        configMainFrame.getSiteBuilderController().getStatusBar().displayIdleStatusText();
    }

    private void setInvalidLocationUI()
    {
        // Focusing and selecting all the text lets the user retype the location at once.
        addressComboBox.requestFocus();
        configMainFrame.getSiteBuilderController().getStatusBar().setStatusText("Invalid Location");
        ((JTextComponent)addressComboBox.getEditor().getEditorComponent()).setSelectionColor(Color.red);
        ((JTextComponent)addressComboBox.getEditor().getEditorComponent()).selectAll();
    }

    /**
     * Navigates to the location typed in the combo box.
     */
    public void go()
    {
        // This reads the live editor text rather than the selected item, since typed text may not
        // yet be committed to the combo.
        Component component = addressComboBox.getEditor().getEditorComponent();
        String location = ((JTextComponent)component).getText();

        // Empty text does nothing; it does not show the invalid-location state.
        if ((null != location) && (location.length() > 0))
        {
            try
            {
                // A null result or a thrown CJException both end at setInvalidLocationUI below.
                CoreNode selectThisNode = getCoreNodeAtThisLocation(location);
                if (null != selectThisNode)
                {
                    // Select this location.
                    int treeType = selectThisNode.getTreeType();
                    // The view is chosen by the node's tree type and may be null.
                    TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getTreeView(treeType);
                    // A node goes to its own tree view only when that view exists and the node is
                    // in one of the three checked categories; every other node is shown in the
                    // debug view.
                    if (null != view
                        && (selectThisNode.isInCategory(2)
                            || selectThisNode.isInCategory(4)
                            || selectThisNode.isInCategory(8)
                           )
                       )
                    {
                        // On success the view is made active and the node selected. The typed
                        // text, not a display path, is then added to history, and the method
                        // returns before the invalid-location UI.
                        configMainFrame.getSiteBuilderController().getTreeViewLord().setActiveView(view);
                        view.setSelectedCoreNode(selectThisNode);
                        addToHistory(location);
                        return;
                    }
                    else
                    {
                        // select how its displayed in the debug view
                        TreeView debugView = configMainFrame.getSiteBuilderController().
                                getTreeViewLord().
                                 getTreeFromViewType(TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType());

                        // With no debug view the method falls through to the invalid-location UI.
                        if (null != debugView)
                        {
                            // make debug view active.
                            configMainFrame.getSiteBuilderController().getTreeViewLord().setActiveView(debugView);
                            debugView.setSelectedCoreNode(selectThisNode);
                            addToHistory(location);
                            return;
                        }
                    }
                }
            }
            catch (CJException exc)
            {
                // The message is logged only when general tracing is on; the failure is then shown
                // like a node that was not found.
                if (trace.general)
                    trace.error(exc.getMessage());
            }
            // Reached when no node is found, when no usable view exists, or when the lookup
            // throws.
            setInvalidLocationUI();
        }
    }

    /**
     * Evaluate this path.  A relative path is evaluated from the selected node of
     * the active view.  Otherwise it is evaluated at the root; if that fails and
     * there is a "trees" node under the root, it is evaluated there.
     *
     * @return node found at this address, or null
     * @throws CJException
     */
    public CoreNode getCoreNodeAtThisLocation(String location) throws CJException
    {
        // With no session or no root the method returns null, which go reports as an invalid
        // location.
        CoreDataSession session = configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession();
        CoreNode selectThisNode = null;
        if (null != session)
        {
            CoreNode root = session.getRoot();
            if (null != root)
            {
                // Relative paths are tried first. A "./" path that fails there returns null and is
                // then evaluated in full from the root below.
                selectThisNode = getCoreNodeRelativeLocation(location);
                if (null != selectThisNode)
                    return selectThisNode;

                // The "trees" child is looked up before the try, so the catch can decide whether
                // to rethrow.
                CoreNode trees = root.getChild("trees");
                try
                {
                    // evaluate the full path at the root node
                    selectThisNode = root.evalToNode(location);
                }
                catch (CJException cee)
                {
                    // Without a "trees" node the root's exception is passed on. If the second
                    // evaluation also fails, its exception is thrown instead; for example, "a/b"
                    // failing at the root is retried from the trees node.
                    if (null == trees)
                        throw cee;

                    // "trees" exists, let's try to evaluate there
                    selectThisNode = trees.evalToNode(location);
                }
            }
        }
        return selectThisNode;
    }

    /**
     * The prefix that marks a location as relative to the active view's selected node.
     */
    private String DOT_SLASH    = "./";

    /**
     * If its relative, evaluate from currently selected node in the active window
     * @param location the location entered by the user
     * @return the CoreNode, or null for not a relative reference.
     */
    private CoreNode getCoreNodeRelativeLocation(String location)
    {
        // For example, "./child" becomes "child", evaluated from the node selected in the active
        // view.
        if (!location.startsWith(DOT_SLASH))
            return null;

        TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
        if (view == null)
            return null;

        CoreNode coreNode = view.getSelectedCoreNode();
        if (coreNode == null)
            return null;

        String newLocation = location.substring(DOT_SLASH.length());

        try
        {
            return coreNode.evalToNode(newLocation);
        }
        catch (CoreExpressionException e)
        {
            // A failed evaluation returns null so the caller goes on to the absolute lookup, not
            // to an error.
            return null;
        }
    }


/////////////////////////////////////////////
// implement databaseLord stuff
/////////////////////////////////////////////

    /**
     * Set the enabled state of this combobox.
     *
     * @param isEnabled new enabled state.
     */
    public void setEnabled(boolean isEnabled)
    {
        // only send a message if the state is a change.
        if (addressComboBox.isEnabled() == isEnabled)
            return;

        // Only the label, combo, editor and button change state here; the toolbar's own enabled
        // flag is left alone.
        label.setEnabled(isEnabled);

        if (isEnabled)
        {
            // The editor's background is reset to the text-field colour, undoing the disabled
            // colour set in the other branch.
            Color defaultBackground = UIManager.getColor("TextField.background");
            addressComboBox.getEditor().getEditorComponent().setBackground(defaultBackground);

            addressComboBox.setEnabled(true);
            addressComboBox.getEditor().getEditorComponent().setEnabled(true);
            addressComboBox.setEditable(true);
        }
        else
        {
            // Disabling puts a single space in the box, clearing any displayed path.
            addressComboBox.setSelectedItem(" ");

            Color disabledBackground = UIManager.getColor("ComboBox.disabledBackground");
            addressComboBox.getEditor().getEditorComponent().setBackground(disabledBackground);

            addressComboBox.setEnabled(false);
            addressComboBox.getEditor().getEditorComponent().setEnabled(false);
            // The box is made non-editable while disabled and editable again when enabled.
            addressComboBox.setEditable(false);
        }
        // The GO button follows the same state as the box.
        button.setEnabled(isEnabled);
    }



    /**
     * Access method.
     */
    public void treeSelectionChanged(TreeView view)
    {
        update(view);
    }

    private void update(TreeView view)
    {
        // A null view or an unloaded database disables the controls; otherwise only the active
        // view's events are handled.
        if (view != null && configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded())
        {
            // Only process active view
            if (treeViewLord.getActiveView() != view)
                return;

            // Enabling comes before filling in the text, because disabling had blanked the box.
            setEnabled(true);

            String displayPath = null;
            CoreNode coreNode = view.getSelectedCoreNode();
            if (null != coreNode)
            {
                // The box shows the selected node as a user-friendly path; with no selection
                // displayPath stays null and the box is cleared.
                displayPath = SiteBuilderUtility.getUserFriendlyGQLPathOfNode(coreNode);
            }
            // Showing the path this way does not add it to the history; only a successful go does.
            addressComboBox.setSelectedItem(displayPath);
        }
        else
            setEnabled(false);
    }

    /**
     * Populating a view needs no change to the box.
     */
    public void viewPopulated(TreeView view) {}

    /**
     * Access method.
     */
    public void activeViewChanged(TreeView activeView)
    {
        // Switching views refreshes the box from the newly active view's selection.
        update(activeView);
    }

    /**
     * Loading a database enables the controls even before any view reports a selection.
     */
    public void databaseLoaded()
    {
        setEnabled(true);
    }
    /**
     * Unloading disables the controls and blanks the box.
     */
    public void databaseUnloaded()
    {
        setEnabled(false);
    }

    /**
     * Saving changes nothing shown here.
     */
    public void databaseSaved()
    {
    }

    /**
     * Moves an entry to the front, or inserts it there. Matching uses equals, so repeated text is
     * kept once. For example, [a,b,c] plus c gives [c,a,b]; plus a new d gives [d,c,a,b].
     */
    public void addToHistory(Object item)
    {
        if (null == item)
            return;

        DefaultComboBoxModel model = (DefaultComboBoxModel) addressComboBox.getModel();

        int foundAtIndex = model.getIndexOf(item);
        if (foundAtIndex < 0)
        {
            model.insertElementAt(item, 0);
        }
        else if (foundAtIndex > 0)
        {
            model.removeElementAt(foundAtIndex);
            model.insertElementAt(item, 0);
        }
        // else zero and dont change it.
        trimHistory(model);
    }

    /**
     * Removes from the end, which holds the oldest entries, until at most SIZE_OF_HISTORY remain;
     * an eleventh entry drops the last one.
     */
    private void trimHistory(DefaultComboBoxModel model)
    {
        while (model.getSize() > SIZE_OF_HISTORY)
            model.removeElementAt(model.getSize() - 1);
    }

}
