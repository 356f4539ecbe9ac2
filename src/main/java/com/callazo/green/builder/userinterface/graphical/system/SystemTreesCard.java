package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The card of the system wizard that shows the open system's trees, one tab per tree type.
 * Subclasses make the trees (addTree) and publish the session's selection when the selected node
 * or tab changes (selectionChanged).
 */
public abstract class SystemTreesCard extends JPanel implements SystemCard, MouseListener
{
    protected static final Dimension TEXT_FIELD_DEFAULT_DIMENSIONS = STANDARD_DIMENSION;

    protected SystemSession systemSession;
    protected JTabbedPane tabbedPane;

    /**
     * Starts as an empty array, not null, so getTreeTypes is safe to call before initTrees.
     */
    private SystemTreeType[] treeTypes = new SystemTreeType[0];
    private final List<SystemTree> trees = new ArrayList<>();

    protected SystemTreesCard(SystemSession systemSession)
    {
        this.systemSession = systemSession;
    }

    /**
     * Sets the vertical layout and makes the (still empty) tabbed pane.
     */
    protected void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        tabbedPane = new JTabbedPane();
        // Switching tabs changes which tree getSelectedTree returns, so it is reported the same
        // way as a node selection.
        tabbedPane.addChangeListener(e -> selectionChanged());
    }

    /**
     * Makes one tree per type, each on its own tab, and shows the tabs below what the card holds.
     */
    protected void initTrees(SystemTreeType[] systemTreeTypes)
    {
        // Must run after init, because it adds each tree to tabbedPane.
        treeTypes = systemTreeTypes;
        for (SystemTreeType systemTreeType : systemTreeTypes)
        {
            SystemTree systemTree = addTree(systemTreeType);
            // Kept here so that getTree and initialize can reach every tree, whatever the tab
            // order.
            trees.add(systemTree);
            systemTree.addTreeSelectionListener(e -> selectionChanged());
            systemTree.addTreeMouseListener(this);
            tabbedPane.add(systemTreeType.getName(), systemTree);
        }
        showTabs();
    }

    private void showTabs()
    {
        // The parent check makes this idempotent. initTrees and initialize both call it, and the
        // pane must not be added twice. It goes after anything the subclass added first.
        if (tabbedPane != null && tabbedPane.getParent() == null)
        {
            add(tabbedPane);
        }
    }

    /**
     * Makes the tree that shows one tree type; the card adds it to its tabs.
     */
    protected abstract SystemTree addTree(SystemTreeType systemTreeType);

    /**
     * Called when the selected tab or the selected node of a tree changes.
     */
    protected void selectionChanged()
    {
    }

    /**
     * Lets the card follow the view being edited.
     */
    public void viewAffect(View view)
    {
    }

    public SystemTreeType[] getTreeTypes()
    {
        return treeTypes;
    }

    /**
     * The tree showing the given tree type number, or null.
     */
    public SystemTree getTree(int treeType)
    {
        for (SystemTree tree : trees)
        {
            // The first tree with a matching number wins. The result is null when nothing matches,
            // including before initTrees.
            if (tree.getSystemTreeType().getTreeType() == treeType)
                return tree;
        }
        return null;
    }

    /**
     * The tree on the selected tab, or null when that tab holds no tree.
     */
    public SystemTree getSelectedTree()
    {
        Component selected = tabbedPane == null ? null : tabbedPane.getSelectedComponent();
        // instanceof is also false for null, which covers both no tabs and no pane.
        return selected instanceof SystemTree ? (SystemTree) selected : null;
    }

    /**
     * Trees get the alternate channel labels when the product does not use the standard
     * libraries.
     */
    protected boolean isCarrier()
    {
        return !CJProduct.doesUsedStandardLibraries();
    }

    public void initialize(View view)
    {
        initialize(view, true);
    }

    /**
     * Fills the trees from the open session; with reloadAll false a tree already showing this
     * session is kept as it is.
     */
    public void initialize(View view, boolean reloadAll)
    {
        // Makes sure the tabs are shown even if this runs before initTrees has shown them.
        showTabs();
        // With no open session the trees keep their current content, but the view and selection
        // are still passed on below.
        if (systemSession.isSessionOpen())
        {
            CoreDataSession session = systemSession.getSession();
            for (SystemTree tree : trees)
            {
                // With reloadAll false, only trees whose checkSession rejects the current session
                // are reloaded.
                if (reloadAll || !tree.checkSession(session))
                    tree.reload(session);
            }
        }
        viewAffect(view);
        // Runs last, so that subclasses publish a selection taken from the reloaded trees.
        selectionChanged();
    }

    public boolean validateCard()
    {
        return true;
    }

    public void resetValidity()
    {
    }

    public boolean shouldCloseSession()
    {
        return false;
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }
}
