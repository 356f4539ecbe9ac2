/*
 * Lists user sessions as rows. Each row is drawn by one shared renderer panel holding a notify
 * button, a session-type icon, the display name and the login time. add and remove forward to a
 * private list model, which fires interval events so the list repaints. Because a renderer is only
 * painted, the mouse listener makes the notify button clickable: it finds the row under the
 * pointer, reconfigures the renderer for that row, shifts the event into cell coordinates and
 * hands it to the renderer, which redispatches it to the button when the point lies on it.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javax.swing.ToolTipManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class UserList extends JList
{

    private static final CJTrace trace = new CJTrace(UserList.class);

    public UserList(Action notifyAction)
    {
        super(new UserListModel());

        setCellRenderer(new UserListCellRenderer(notifyAction));

        // Press, release and click all go through processEvent, so the button sees the full
        // press-release sequence it needs before firing its action.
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

            private void processEvent(MouseEvent e)
            {
                // Popup-trigger events are ignored and never reach the button.
                if (e.isPopupTrigger())
                    return;

                Point p = e.getPoint();
                int idx = locationToIndex(p);
                if (idx > -1)
                {
                    Rectangle bounds = getCellBounds(idx, idx);
                    // locationToIndex returns the nearest row even for a point below the last row;
                    // this bounds check stops clicks in empty space from reaching that row.
                    if (!bounds.contains(p))
                    {
                        return;
                    }
                    // Converts to renderer coordinates: a click at (40, 75) in a row whose bounds
                    // start at y=60 becomes (40, 15).
                    e.translatePoint(-bounds.x, -bounds.y);
                    UserListCellRenderer cellRenderer = (UserListCellRenderer) getCellRenderer();
                    // Rendering the row first makes the button's enabled state and the labels
                    // match this session before the event is tested against them.
                    cellRenderer.getListCellRendererComponent(UserList.this, getModel().getElementAt(idx), idx, true, true);
                    cellRenderer.processMouseEvent(e);
                }
            }
        });
    }


    public void add(UserSession session)
    {
        ((UserListModel) getModel()).add(session);
    }

    public void remove(UserSession session)
    {
        ((UserListModel) getModel()).remove(session);
    }

    public boolean isEmpty()
    {
        return ((UserListModel) getModel()).getSize() == 0;
    }

    private static class UserListModel extends AbstractListModel
    {
        /**
         * Sessions in insertion order, where a session's position is its row index.
         */
        private List sessions = new ArrayList();

        public synchronized void add(UserSession session)
        {
            // The new row's index is the old size: with 3 rows the session goes in at idx 3, and
            // the event covers exactly that row.
            int idx = sessions.size();
            sessions.add(session);
            if (trace.general) trace.info("Added session " + session.getId() + " as idx=" + idx);
            fireIntervalAdded(this, idx, idx);
        }

        public synchronized void remove(UserSession session)
        {
            // Removing a session that is not present fires no event. indexOf finds the first equal
            // entry, so a session added twice needs two removes.
            int idx = sessions.indexOf(session);
            if (idx != -1)
            {
                if (trace.general) trace.info("Removed session " + session.getId() + " as idx=" + idx);
                sessions.remove(idx);
                fireIntervalRemoved(this, idx, idx);
            }
        }

        public int getSize()
        {
            return sessions.size();
        }

        public synchronized Object getElementAt(int index)
        {
            return sessions.get(index);
        }
    }


    private static class UserListCellRenderer extends JPanel implements ListCellRenderer
    {
        /**
         * Short date with medium time, using the default locale.
         */
        private static final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        private JLabel typeLabel;
        private JLabel nameLabel;
        private JLabel loginTimeLabel;
        private JLabel loginTime;
        private JButton notifyButton;
        private String toolTipText;

        private UserListCellRenderer(Action notifyAction)
        {
            // The button shows only the action's small icon; the action's name becomes the tooltip
            // instead of button text.
            notifyButton = new JButton((Icon) notifyAction.getValue(Action.SMALL_ICON));
            notifyButton.addActionListener(notifyAction);
            notifyButton.setBorder(new AbstractBorder()
            {
                // Draws a thin raised edge inset from the size: the light control colour on the
                // top and left, the dark shadow on the bottom and right. For a 20x20 button, the
                // edges run to 18.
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
            notifyButton.setFocusPainted(false);
            notifyButton.setContentAreaFilled(false);
            notifyButton.setRequestFocusEnabled(false);
            toolTipText = (String) notifyAction.getValue(Action.NAME);

            typeLabel = new JLabel(Icons.TELNET_USERSESSION.getIcon());
            nameLabel = new JLabel();
            loginTimeLabel = new JLabel("Login Time: ");
            loginTime = new JLabel(df.format(new Date()));
            // Widths are based on the formatted current time plus padding, so the login-time
            // column stays about the same width from row to row.
            loginTime.setMinimumSize(new Dimension(loginTime.getPreferredSize().width + 20, 0));
            loginTime.setPreferredSize(new Dimension(loginTime.getPreferredSize().width + 20, loginTimeLabel.getPreferredSize().height));
            loginTime.setMaximumSize(new Dimension(loginTime.getPreferredSize().width + 20, Integer.MAX_VALUE));

            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            // JList asks its renderer for tooltips at the pointer, and registering the panel lets
            // getToolTipText below supply them.
            ToolTipManager.sharedInstance().registerComponent(this);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createRigidArea(new Dimension(3, 0)));
            add(notifyButton);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(typeLabel);
            add(Box.createRigidArea(new Dimension(15, 0)));
            add(nameLabel);
            add(Box.createRigidArea(new Dimension(15, 0)));
            // The glue pushes the login-time label and value to the right edge of the row.
            add(Box.createHorizontalGlue());
            add(loginTimeLabel);
            add(Box.createRigidArea(new Dimension(5, 0)));
            add(loginTime);
            add(Box.createRigidArea(new Dimension(3, 0)));
        }

        public String getToolTipText(MouseEvent e)
        {
            // A tooltip appears only over the notify button; null means no tooltip elsewhere in
            // the row.
            if (notifyButton.contains(e.getPoint()))
                return toolTipText;
            else
                return null;
        }


        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

            UserSession session = (UserSession) value;

            // Notify is disabled for jedi sessions. The session and its UI type must be non-null,
            // or this call throws.
            notifyButton.setEnabled(!session.getUIType().equals("jedi"));
            typeLabel.setIcon(getIconForSessionType(session));
            nameLabel.setText(session.getDisplayName());
            loginTime.setText(df.format(new Date(session.getCreationTime())));

            return this;
        }

        private Icon getIconForSessionType(UserSession session)
        {
            String type = session.getUIType();
            if (type.equals("lvl5"))
            {
                return Icons.WEB_USERSESSION.getIcon();
            }
            else if (type.equals("core"))
            {
                return Icons.TELNET_USERSESSION.getIcon();
            }
            else if (type.equals("jedi"))
            {
                return Icons.JEDI_USERSESSION.getIcon();
            }
            // Any unrecognised UI type gets no icon.
            return null;
        }

        public void processMouseEvent(MouseEvent e)
        {
            // Forwards the event only when the button is enabled and under the point, rebuilt with
            // the button as its source so the button's own handling processes it.
            if (notifyButton.isEnabled() && notifyButton.contains(e.getPoint()))
            {
                notifyButton.dispatchEvent(new MouseEvent(notifyButton, e.getID(), e.getWhen(), e.getModifiers(),
                        e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            }
        }
    }
}
