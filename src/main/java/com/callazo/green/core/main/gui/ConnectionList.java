/*
 * A Swing list that shows one row per Connection. Each row is painted by one shared panel with a
 * start/stop button, the connection name, and a colored status label. The model keeps the
 * connections together with the observer it registers on each one's state observable, and a state
 * change repaints only that connection's row on the Swing event thread. Renderer components are
 * only painted and never receive input, so a mouse listener on the list translates each event into
 * the hit cell's coordinates. It then reconfigures the renderer for that row and forwards the
 * event to the button, so the row's start or stop action can fire.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ConnectionList extends JList
{
    private static final CJTrace trace = new CJTrace(ConnectionList.class);

    private static class ConnectionListModel extends AbstractListModel
    {
        /**
         * This list and connectionObservers are parallel: the observer at index i belongs to the
         * connection at index i. add and remove keep the two lists aligned.
         */
        private java.util.List<Connection> connections = new ArrayList<>();
        private java.util.List connectionObservers = new ArrayList();
        
        public synchronized void add(final Connection conn)
        {
            // The new row's index is the old size. For example, with two connections already
            // present, the third one gets idx 2.
            final int idx = connections.size();
            connections.add(conn);
            
            if (trace.general)
                trace.info("Added connection " + conn.getName() + " as idx=" + idx);
            
            // List views learn about the new row before its observer is attached.
            fireIntervalAdded(this, idx, idx);
            
            CJObserver observer = new CJObserver()
            {
                // Looks up the connection's current index when the repaint runs, so rows removed
                // earlier in the list do not shift it onto the wrong row.
                public void cjObservableValueChanged(CJObservableValue object)
                {
                    if (trace.general)
                        trace.info("Value changed for connection: " + conn.getName());

                    // Moves the repaint onto the Swing event thread. The index lookup takes the
                    // model's lock because add and remove change the list under that same lock.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            int current;
                            synchronized (ConnectionListModel.this)
                            {
                                current = connections.indexOf(conn);
                            }
                            // indexOf returns -1 if the connection was removed before this
                            // runnable ran, and then nothing is repainted.
                            if (current != -1)
                                fireContentsChanged(this, current, current);
                        }
                    });
                }
            };
            conn.getStateObservable().addObserver(observer);
            connectionObservers.add(observer);
        }
        
        public synchronized void remove(Connection conn)
        {
            int idx = connections.indexOf(conn);
            if (idx != -1)
            {
                if (trace.general)
                    trace.info("Removed connection " + conn.getName() + " as idx=" + idx);

                // Removing by the same index from both lists keeps them aligned. Detaching the
                // observer stops repaints for a connection that is no longer listed.
                conn.getStateObservable().removeObserver((CJObserver)connectionObservers.remove(idx));
                connections.remove(idx);
                fireIntervalRemoved(this, idx, idx);
            }
        }
        
        
        public int getSize()
        {
            return connections.size();
        }

        public synchronized Object getElementAt(int index)
        {
            return connections.get(index);
        }
    }

    public ConnectionList(Action startAction, Action stopAction)
    {
        super(new ConnectionListModel());
        // Only one row can be selected at a time.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer needs both actions, because it shows whichever one matches each
        // connection's current state.
        setCellRenderer(new ConnectionListCellRenderer(startAction, stopAction));

        addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                processEvent(e);
            }

            public void mousePressed(MouseEvent e)
            {
                processEvent(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                processEvent(e);
            }

            public void mouseEntered(MouseEvent e)
            {
                processEvent(e);
            }

            public void mouseExited(MouseEvent e)
            {
                processEvent(e);
            }
            
            private void processEvent(MouseEvent e)
            {
                // Popup-trigger events are ignored, so a context-menu click does not press a row's
                // button.
                if (e.isPopupTrigger())
                    return;
                
                Point p = e.getPoint();
                // locationToIndex returns the nearest row even for a point below the last row, so
                // the bounds check that follows drops clicks in empty space.
                int idx = locationToIndex(p);
                if (idx > -1)
                {
                    Rectangle bounds = getCellBounds(idx, idx);
                    if (!bounds.contains(p))
                        return;

                    // translatePoint changes this event in place, converting it to cell-relative
                    // coordinates. For example, a click at (20, 65) in a row whose bounds start at
                    // y=60 becomes (20, 5).
                    e.translatePoint(-bounds.x, -bounds.y);
                    ConnectionListCellRenderer cellRenderer = (ConnectionListCellRenderer) getCellRenderer();
                    // Configure the renderer for this row so the event hits the right button state
                    cellRenderer.getListCellRendererComponent(ConnectionList.this, getModel().getElementAt(idx),
                                                              idx, true, true);
                    // This calls the renderer's own public processMouseEvent, which forwards the
                    // event to the button only when the point falls inside it.
                    cellRenderer.processMouseEvent(e);
                }
            }
        });
    }

    public void add(Connection conn)
    {
        ((ConnectionListModel)getModel()).add(conn);
    }

    public void remove(Connection conn)
    {
        ((ConnectionListModel)getModel()).remove(conn);
    }

    /**
     * One panel instance is reused for every row. Each getListCellRendererComponent call
     * reconfigures it for the given connection, so anything set for the previous row must be reset
     * there.
     */
    private static class ConnectionListCellRenderer extends JPanel implements ListCellRenderer
    {
        /**
         * A fixed width keeps the status column lined up across rows, whatever the text length.
         */
        private static final int STATUS_LABEL_WIDTH = 300;
        private static final Color CONN_GOOD_COLOR = new Color(0, 145, 0);
        private static final Color CONN_BAD_COLOR = Color.RED;
        private static final Color CONN_WARNING_COLOR = new Color(165, 135, 0);
        
        private JLabel nameLabel;
        private JLabel statusLabel;
        private JButton button;
        private String toolTipText;

        private Action startAction;
        private Action stopAction;
        
        private ConnectionListCellRenderer(Action startAction, Action stopAction)
        {
            this.startAction = startAction;
            this.stopAction = stopAction;
            
            button = new JButton();
            
            // Draws a one-pixel light top and left edge and a dark bottom and right edge, inside a
            // box shrunk by 2 pixels in each direction.
            button.setBorder(new AbstractBorder()
            {
                public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
                {
                    g.translate(x, y);
                    w -= 2;
                    h -= 2;
                    
                    g.setColor(MetalLookAndFeel.getControl());
                    g.drawLine(0, 0, w, 0);
                    g.drawLine(0, 0, 0, h);
                    g.setColor(MetalLookAndFeel.getControlDarkShadow());
                    g.drawLine(1, h, w, h);
                    g.drawLine(w, 1, w, h);
                    g.translate(-x, -y);
                }
            });
            // The button is drawn flat, with no focus ring and no filled content area, so only its
            // icon and custom border show.
            button.setFocusPainted(false);
            button.setContentAreaFilled(false);
            button.setRequestFocusEnabled(false);
            
            nameLabel = new JLabel();
            statusLabel = new JLabel();
            // Minimum, preferred and maximum widths are all 300 pixels, so BoxLayout never
            // stretches or shrinks the label horizontally.
            statusLabel.setMinimumSize(new Dimension(STATUS_LABEL_WIDTH, 0));
            statusLabel.setPreferredSize(new Dimension(STATUS_LABEL_WIDTH, statusLabel.getPreferredSize().height));
            statusLabel.setMaximumSize(new Dimension(STATUS_LABEL_WIDTH, Integer.MAX_VALUE));

            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            ToolTipManager.sharedInstance().registerComponent(this);
            
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createRigidArea(new Dimension(3, 0)));
            add(button);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(nameLabel);
            add(Box.createRigidArea(new Dimension(15, 0)));
            // The glue pushes the status label to the right edge, while the name stays on the left
            // next to the button.
            add(Box.createHorizontalGlue());
            add(Box.createRigidArea(new Dimension(3, 0)));
            add(statusLabel);
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            Connection conn = (Connection) value;
            Connection.State state = conn.getState();
            String details = conn.getStateDetails();
            String statusString = state.toString();
            if (!details.isEmpty())
                statusString += " - " + details;
            
            // Both actions are removed before one is added back. Otherwise, as the shared button
            // is configured for row after row, it would collect duplicate or conflicting
            // listeners.
            JButton b = button;
            b.removeActionListener(startAction);
            b.removeActionListener(stopAction);
   
            // A STOPPED connection shows the start action; every other state shows the stop
            // action.
            Action action = state == Connection.STOPPED ? startAction : stopAction;
            b.setIcon((Icon)action.getValue(Action.SMALL_ICON));
            b.setToolTipText((String)action.getValue(Action.NAME));
            b.addActionListener(action);
            
            // Saved so the tooltip over the button can name the current action.
            toolTipText = (String)action.getValue(Action.NAME);
            
            nameLabel.setText(conn.getName());
            statusLabel.setText(statusString);

            // STOPPED is red, CONNECTED or NOT_CONNECTED is green, and any other state uses the
            // amber warning color.
            if (state == Connection.STOPPED)
                statusLabel.setForeground(CONN_BAD_COLOR);
            else if (state == Connection.CONNECTED || state == Connection.NOT_CONNECTED)
                statusLabel.setForeground(CONN_GOOD_COLOR);
            else
                statusLabel.setForeground(CONN_WARNING_COLOR);

            // Selection is shown only through the background, light gray when selected and white
            // otherwise.
            setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
            
            return this;
        }

        /**
         * The point is in cell coordinates. The button area gives the action name, the status area
         * gives the full status text, which may not fit in the 300-pixel label, and anywhere else
         * gives no tooltip.
         */
        public String getToolTipText(MouseEvent e)
        {
            if (button.getBounds().contains(e.getPoint()))
                return toolTipText;
            else if (statusLabel.getBounds().contains(e.getPoint()))
                return statusLabel.getText();
            return null;
        }

        public void processMouseEvent(MouseEvent e)
        {
            // The event is recreated with the button as its source, keeping the id, time,
            // modifiers, position and click count, so the button's own mouse handling processes it
            // as if the user had clicked it directly.
            if (button.contains(e.getPoint()))
                button.dispatchEvent(new MouseEvent(button, e.getID(), e.getWhen(), e.getModifiers(), e.getX(),
                        e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
        }
    }

}
