/*
 * Keeps a non-modal dialog that lists timestamped connection messages and can flag that the server
 * connection was lost. The constructor builds the list and its model, which addConnHistoryEntry
 * later fills, so both fields must be set before any entry is added. Each call to
 * addConnHistoryEntry skips a message equal to the newest one, appends the rest to the model and
 * then scrolls the list to its end. showDialog opens the window or, if it is already open, only
 * raises the lost-connection notice.
 */
package com.callazo.green.popup.client;

import com.callazo.green.common.MultilineLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ConnectionHistoryDialog extends  JDialog
{
    private JLabel connLostLabel;

    public ConnectionHistoryDialog(Frame owner)
    {
        super(owner, "Connection History", false);

        // Dispose the dialog when it is closed
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS ));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The field is typed as JLabel, so MultilineLabel must be a JLabel subclass; keeping it as
        // a field lets showDialog toggle it after construction.
        connLostLabel = new MultilineLabel("The connection to the server has been lost.  See the " +
                "connection history below for details.");
        connLostLabel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
        connLostLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Both fields are created here and are used later by addConnHistoryEntry, so adding an
        // entry before construction finishes is not possible.
        listModel = new ConnHistoryListModel();
        list = new JList(listModel);

        JPanel closePanel = new JPanel();
        closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));

        JButton closeButton = new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                ConnectionHistoryDialog.this.dispose();
            }
        });

        closePanel.add(Box.createHorizontalGlue());
        closePanel.add(closeButton);
        closePanel.add(Box.createHorizontalGlue());

        mainPanel.add(connLostLabel);
        mainPanel.add(new JScrollPane(list));
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(closePanel);

        this.setContentPane(mainPanel);

        // Default dimensions and position
        this.setSize(550, 300);
        this.setLocationRelativeTo(null);
    }

    public void showDialog(boolean connLost)
    {
        // When the dialog is opened, the notice takes the given flag; when it is already showing,
        // it can only be turned on, so a later call with false leaves an earlier warning visible.
        if(!isShowing())
        {
            connLostLabel.setVisible(connLost);
            this.show();
        }

        else if(connLost)
            connLostLabel.setVisible(true);
    }

    public String addConnHistoryEntry(String msg, boolean isError)
    {
        // Check for a duplicated entry
        ConnectionHistoryEntry latest = listModel.getLatestEntry();
        // Only the newest entry is compared, so the sequence "A", "A", "B", "A" stores "A", "B",
        // "A". A skipped message returns null, which lets the caller tell it apart from an added
        // entry.
        if (latest != null && latest.message.equals(msg)) return null;

        // The timestamp is the default Date.toString text for the moment of the call.
        ConnectionHistoryEntry entry = new ConnectionHistoryEntry(new Date().toString(), msg, isError);
        listModel.addEntry(entry);
        
        // Scroll list to bottom
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		list.ensureIndexIsVisible(listModel.getSize()-1);
        	}
        });
        // Returns the same text the list shows, the time and message joined by four spaces.
        return entry.toString();
    }

    private JList list;
    private ConnHistoryListModel listModel;

    private static class ConnHistoryListModel extends AbstractListModel
    {
        private List delegate = new ArrayList();

        public int getSize()
        {
            return delegate.size();
        }

        public Object getElementAt(int index)
        {
            return delegate.get(index);
        }

        public void addEntry(ConnectionHistoryEntry e)
        {
            delegate.add(e);
            // Announces exactly the one new row; after a third entry the interval is 2 to 2.
            fireIntervalAdded(this, delegate.size()-1, delegate.size()-1);
        }

        public ConnectionHistoryEntry getLatestEntry()
        {
            // An empty model returns null, so the first message is never treated as a duplicate.
            if(delegate.isEmpty()) return null;
            return (ConnectionHistoryEntry) delegate.get(delegate.size()-1);
        }
    }

    private static class ConnectionHistoryEntry
    {
        String timeString;
        String message;
        boolean isError;

        public ConnectionHistoryEntry(String timeString, String message, boolean isError)
        {
            this.timeString = timeString;
            this.message = message;
            this.isError = isError;
        }

        public String toString()
        {
            return timeString + "    " + message;
        }
    }
}
