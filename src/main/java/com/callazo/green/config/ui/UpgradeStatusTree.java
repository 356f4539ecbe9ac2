/*
 * A Swing panel that shows upgrade progress as a tree of word-wrapped, optionally colored
 * messages, with the root hidden. Callers open a version section, add messages to it, and close
 * it, or add messages at root level. A message that starts with four spaces nests under the
 * previous message. The inner model keeps version sections ahead of root messages as children of
 * an invisible root and fires an insert event for every new node. The renderer measures each row's
 * wrapped height against the viewport width, and resizing the scroll pane installs a new renderer
 * so those heights are recomputed. writeTree dumps the same structure as indented text.
 */
package com.callazo.green.config.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.PrintWriter;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class UpgradeStatusTree extends JPanel
{
    private final JTree tree;
    private final MyTreeModel treeModel = new MyTreeModel();
    private final JScrollPane scrollPane;

    public UpgradeStatusTree()
    {
        tree = new JTree();
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setModel(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setEditable(false);
        tree.setCellRenderer(new MyTreeCellRenderer());
        // A row height of zero makes JTree ask the renderer for each row's height, which lets
        // wrapped messages take several lines.
        tree.setRowHeight(0);

        // The tree must sit directly in this scroll pane's viewport, because the renderer casts
        // the tree's parent to JViewport to find the width to wrap at.
        scrollPane = new JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // a fresh renderer makes the tree recompute the wrapped row heights for the new width
        scrollPane.addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentResized(ComponentEvent e)
                {
                    tree.setCellRenderer(new MyTreeCellRenderer());
                }
            });

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(scrollPane);
    }


    /**
     * Only the tree's colors change here, taken from look-and-feel keys; the panel's enabled flag
     * is set by the superclass call afterwards.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            tree.setBackground(UIManager.getColor("Tree.textBackground"));
            tree.setForeground(UIManager.getColor("Tree.textForeground"));
        }
        else
        {
            tree.setBackground(UIManager.getColor("Dialog.textBackground"));
            tree.setForeground(UIManager.getColor("Dialog.textForeground"));
        }

        super.setEnabled(enabled);
    }

    /**
     * One renderer instance serves every row: each call stores that node's text and color, and
     * paintComponent then draws whatever was stored last.
     */
    private class MyTreeCellRenderer extends JComponent implements TreeCellRenderer
    {
        private final Color defaultColor;
        private String message;

        public MyTreeCellRenderer()
        {
            setOpaque(true);
            // The foreground color at construction becomes the fallback for nodes created with a
            // null color.
            defaultColor = getForeground();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The root object is the model itself, not a Node, so it is returned without setting
            // any text.
            if (!(value instanceof MyTreeModel.Node))
            {
                return this;
            }

            final MyTreeModel.Node node = (MyTreeModel.Node) value;

            message = node.msg;

            setForeground(node.color==null ? defaultColor : node.color);

            // The wrap width is the visible viewport width minus 20 pixels per depth level. For
            // example, with a 400-pixel viewport, a message inside a version section has depth 2
            // and wraps at 400 - 40 = 360.
            int width = ((JViewport) tree.getParent()).getExtentSize().width - 20 * node.getDepth();
            int height = computeHeight(width);
            setPreferredSize(new Dimension(width, height));

            // The preferred size changed, so layout is invalidated to make the new height take
            // effect.
            invalidate();
            revalidate();

            return this;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D) g;

            // Painting wraps the text again at the component's actual width, drawing one
            // TextLayout per line.
            LineBreakMeasurer lbm = getMeasurer(g2d.getFontRenderContext());

            int y = 0;

            TextLayout layout;
            while ((layout = lbm.nextLayout(getWidth())) != null)
            {
                // TextLayout.draw takes a baseline, so y first moves down by the ascent. For
                // example, with ascent 12, descent 3 and leading 1, the first baseline is at 12
                // and the second at 28.
                y += layout.getAscent();
                layout.draw(g2d, 0, y);
                y += layout.getDescent() + layout.getLeading();
            }
        }

        private LineBreakMeasurer getMeasurer(FontRenderContext frc)
        {
            // An empty message is replaced by one space, because an AttributedString of length
            // zero rejects addAttribute; the space also gives the row one line of height.
            AttributedString attrString = new AttributedString(message.length() == 0 ? " " : message);
            attrString.addAttribute(TextAttribute.FONT, getFont());

            return new LineBreakMeasurer(attrString.getIterator(), frc);
        }

        /**
         * Returns the summed line heights when the message is wrapped at the given width, using
         * the same line breaking as paintComponent.
         */
        private int computeHeight(int width)
        {
            // temporarily attach to the panel so a graphics context is available
            UpgradeStatusTree.this.add(this);
            // getGraphics yields null while the component is not displayable, for example before
            // the panel is shown.
            Graphics2D g2d = (Graphics2D) getGraphics();
            try
            {
                if (g2d == null)
                {
                    // no graphics context yet; fall back to a fixed height
                    return 15;
                }

                LineBreakMeasurer lbm = getMeasurer(g2d.getFontRenderContext());

                int height = 0;

                TextLayout layout;
                while ((layout = lbm.nextLayout(width)) != null)
                {
                     // Each int addition truncates the float line height, so the total can fall a
                     // few pixels short of what paintComponent uses.
                     height += layout.getAscent() + layout.getDescent() + layout.getLeading();
                }

                return height;
            }
            finally
            {
                if (g2d != null)
                {
                    g2d.dispose();
                }

                // The renderer is detached in finally, so it leaves the panel both after measuring
                // and after the fixed-height fallback.
                UpgradeStatusTree.this.remove(this);
            }
        }
    }

    public void addVersionSection(String desc)
    {
        treeModel.addVersionSection(desc);
    }

    public void closeCurrentVersionSection()
    {
        treeModel.closeCurrentVersionSection();
    }

    public void addMessageToCurrentVersionSection(String msg)
    {
        treeModel.addMessageToCurrentVersionSection(msg);
    }

    public void addMessageToRoot(String msg)
    {
        treeModel.addMessageToRoot(msg, null);
    }
    public void addMessageToRoot(String msg, Color color)
    {
        treeModel.addMessageToRoot(msg, color);
    }

    public void writeTree(PrintWriter writer)
    {
        treeModel.writeTree(writer);
    }

    /**
     * The model instance itself is the root. Its child indices list version sections first, then
     * root messages.
     */
    private class MyTreeModel implements TreeModel
    {
        private final EventListenerList listenerList = new EventListenerList();
        private final List versionSections = new ArrayList();
        private final List rootMessages = new ArrayList();
        /**
         * Decides whether addMessageToCurrentVersionSection writes into the last section or falls
         * back to the root list.
         */
        private boolean lastVersionSectionIsOpen = false;

        public Object getRoot()
        {
            return this;
        }

        public TreePath getRootPath()
        {
            return new TreePath(getRoot());
        }

        public Object getChild(Object parent, int index)
        {
            if (parent==this)
            {
                return getRootForIndex(index);
            }
            else
            {
                return ((Node)parent).getChild(index);
            }
        }

        /**
         * For example, with 2 sections and 3 root messages, index 3 maps to rootMessages[1]. An
         * index past the end throws from the list.
         */
        private Object getRootForIndex(int index)
        {
            int numVersionSections = versionSections.size();
            if (index < numVersionSections)
            {
                return versionSections.get(index);
            }
            else
            {
                return rootMessages.get(index - numVersionSections);
            }
        }

        public int getChildCount(Object parent)
        {
            if (parent==this)
            {
                return versionSections.size() + rootMessages.size();
            }
            else
            {
                return ((Node)parent).getChildCount();
            }
        }

        public boolean isLeaf(Object node)
        {
            // The root is never a leaf, even when it has no children.
            return node != this && ((Node)node).getChildCount() == 0;
        }

        /**
         * The tree is not editable, so edited values are ignored.
         */
        public void valueForPathChanged(TreePath path, Object newValue)
        {
        }

        public int getIndexOfChild(Object parent, Object child)
        {
            if (parent==this)
            {
                return getIndexOfRoot(child);
            }
            else
            {
                return ((Node)parent).indexOf((Node)child);
            }
        }

        /**
         * Reverses getRootForIndex and returns -1 when the object is in neither list.
         */
        private int getIndexOfRoot(Object rootObj)
        {
            int idx = versionSections.indexOf(rootObj);
            if (idx != -1)
            {
                return idx;
            }

            idx = rootMessages.indexOf(rootObj);
            if (idx != -1)
            {
                return idx + versionSections.size();
            }

            return -1;
        }

        /**
         * The new section goes at the end of the section list. It therefore sits just before the
         * root messages, and its event index is the new section count minus 1.
         */
        public void addVersionSection(String desc)
        {
            Node data = new Node(desc, null);

            versionSections.add(data);
            lastVersionSectionIsOpen = true;

            fireTreeNodesInserted(getRootPath(), versionSections.size() - 1, data);

            tree.scrollPathToVisible(data.getPath());
        }

        /**
         * Does nothing when there are no sections. Otherwise it folds the last message's subtree
         * and the section itself, adds a done marker to the label, and closes the section to
         * further messages.
         */
        public void closeCurrentVersionSection()
        {
            if (versionSections.isEmpty())
            {
                return;
            }
            
            Node data = (Node) versionSections.get(versionSections.size() - 1);

            // For a section with no messages, the index is -1, and getChild returns null instead
            // of throwing.
            Node lastMsg = data.getChild(data.getChildCount() - 1);
            if (lastMsg != null && lastMsg.getChildCount() != 0)
            {
                tree.collapsePath(lastMsg.getPath());
            }

            data.msg += "  [done]";
            lastVersionSectionIsOpen = false;

            tree.collapsePath(data.getPath());
        }

        public void addMessageToCurrentVersionSection(String msg)
        {
            if (lastVersionSectionIsOpen)
            {
                Node data = (Node) versionSections.get(versionSections.size() - 1);

                Node lastMsg = data.getChild(data.getChildCount() - 1);

                // Nesting stops when the current parent has no children, so an indent deeper than
                // the existing tree trims down to one level below it. For example, "        x"
                // after a message with no children becomes a child of that message with text "x".
                if (msg.startsWith("    ") && lastMsg != null)
                {
                    // each further four-space indent nests one level deeper under the last child
                    Node parent = lastMsg;
                    msg = msg.substring(4);
                    while (msg.startsWith("    ") && parent.getChildCount() > 0)
                    {
                        parent = (Node)parent.children.get(parent.children.size()-1);
                        msg = msg.substring(4);
                    }

                    Node newNode = parent.addChild(msg.trim(), null);

                    fireTreeNodesInserted(parent.getPath(), parent.getChildCount()-1, newNode);

                    tree.scrollPathToVisible(newNode.getPath());
                }
                else
                {
                    // A message at top level of the section first collapses the previous message's
                    // subtree, so only the newest message stays expanded.
                    if (lastMsg != null && lastMsg.getChildCount() != 0)
                    {
                        tree.collapsePath(lastMsg.getPath());
                    }

                    Node newNode = data.addChild(msg, null);

                    fireTreeNodesInserted(data.getPath(), data.getChildCount()-1, newNode);

                    tree.scrollPathToVisible(newNode.getPath());
                }
            }
            else
            {
                // With no open section, the message goes to the root list with the default color.
                addMessageToRoot(msg, null);
            }
        }

        public void addMessageToRoot(String msg, Color color)
        {
            // Root messages nest by indent in the same way, except that the color is kept and the
            // nested branch does not scroll to the new node.
            if (msg.startsWith("    ") && rootMessages.size() > 0)
            {
                Node parent = (Node) rootMessages.get(rootMessages.size()-1);
                msg = msg.substring(4);
                while (msg.startsWith("    ") && parent.getChildCount() > 0)
                {
                    parent = (Node)parent.children.get(parent.children.size()-1);
                    msg = msg.substring(4);
                }

                Node newNode = parent.addChild(msg.trim(), color);

                fireTreeNodesInserted(parent.getPath(), parent.getChildCount()-1, newNode);
            }
            else
            {
                Node newNode = new Node(msg, color);

                rootMessages.add(newNode);

                // The new message follows every section and earlier root message, so its index is
                // the total count of both lists minus 1.
                fireTreeNodesInserted(getRootPath(), versionSections.size() + rootMessages.size()-1, newNode);

                tree.scrollPathToVisible(newNode.getPath());
            }
        }

        /**
         * Writes sections first, then root messages, with four spaces per level. Nested messages
         * were stored trimmed, so the indentation is rebuilt from depth alone. The writer is not
         * flushed here.
         */
        public void writeTree(PrintWriter writer)
        {
            for(Iterator rootIter = versionSections.iterator(); rootIter.hasNext();)
            {
                Node node = (Node)rootIter.next();
                writeNodeTree(node, writer, "");
            }
            for(Iterator rootMessageIter = rootMessages.iterator(); rootMessageIter.hasNext();)
            {
                Node node = (Node)rootMessageIter.next();
                writeNodeTree(node, writer, "");
            }
        }

        private void writeNodeTree(Node node, PrintWriter writer, String indent)
        {
            writer.print(indent);
            writer.println(node.msg);

            if (node.getChildCount() > 0)
            {
                indent += "    ";

                for(Iterator msgIter = node.getChildren().iterator(); msgIter.hasNext();)
                {
                    Node msgNode = (Node)msgIter.next();
                    writeNodeTree(msgNode, writer, indent);
                }
            }
        }

        public void addTreeModelListener(TreeModelListener l)
        {
            listenerList.add(TreeModelListener.class, l);
        }

        public void removeTreeModelListener(TreeModelListener l)
        {
            listenerList.remove(TreeModelListener.class, l);
        }

        /**
         * EventListenerList stores class and listener pairs, so the loop steps by 2 from the end.
         * A single event is created lazily and shared by all tree model listeners.
         */
        private void fireTreeNodesInserted(TreePath path, int childIndex, Object child)
        {
            Object[] listeners = listenerList.getListenerList();
            TreeModelEvent e = null;
            for (int i = listeners.length-2; i>=0; i-=2)
            {
                if (listeners[i]== TreeModelListener.class)
                {
                    if (e == null)
                    {
                        e = new TreeModelEvent(this, path, new int[]{childIndex}, new Object[]{child});
                    }
                    ((TreeModelListener)listeners[i+1]).treeNodesInserted(e);
                }
            }
        }

        /**
         * A message node with lazily created children and a back link to its parent, used to
         * compute depth and paths.
         */
        private class Node
        {
            /**
             * Not final, because closing a section appends to its label.
             */
            public String msg;
            public final Color color;
            /**
             * Stays null until the first child is added; every accessor treats null as no
             * children.
             */
            private List children = null;
            private Node parent = null;

            public Node(String msg, Color color)
            {
                this.msg = msg;
                this.color = color;
            }

            public Node addChild(String msg, Color color)
            {
                if (children == null)
                {
                    children = new ArrayList();
                }

                Node newNode = new Node(msg, color);
                newNode.parent = this;

                children.add(newNode);
                return newNode;
            }

            public Node getChild(int idx)
            {
                // Out-of-range indices, including -1, return null so callers can probe the last
                // child of an empty node.
                if (children == null || idx < 0 || idx >= children.size())
                {
                    return null;
                }

                return (Node) children.get(idx);
            }

            public int indexOf(Node child)
            {
                return children == null ? -1 : children.indexOf(child);
            }

            public int getChildCount()
            {
                return children==null ? 0 : children.size();
            }

            public List getChildren()
            {
                // An empty node returns the shared immutable empty list, so callers must not add
                // to it.
                return children==null ? Collections.EMPTY_LIST : children;
            }

            /**
             * Counts the node itself, so a top-level node, whose parent is null, has depth 1.
             */
            public int getDepth()
            {
                int depth = 1;
                Node checkParent = parent;
                while (checkParent != null)
                {
                    depth++;
                    checkParent = checkParent.parent;
                }

                return depth;
            }

            /**
             * Builds the path recursively through the parents. Top-level nodes attach directly
             * under the model root.
             */
            public TreePath getPath()
            {
                TreePath parentPath = parent == null ? getRootPath() : parent.getPath();
                return parentPath.pathByAddingChild(this);
            }
        }
    }
}
