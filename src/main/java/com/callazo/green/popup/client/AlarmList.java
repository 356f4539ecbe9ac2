package com.callazo.green.popup.client;

import com.callazo.green.popup.protocol.AlarmMessage;
import com.callazo.green.popup.protocol.AlarmNotification;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A jlist class which provides support for multiple columns and various
 * cosmetic features.  
 */
public class AlarmList extends JList {
    /**
     * One DateFormat shared by every Element and renderer. DateFormat is not thread-safe, so
     * formatting must stay on one thread.
     */
    private static DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * getHighestPriority only yields the first three of these levels.
     */
    public static final int NO_ALARM = 0;
    public static final int NORMAL_ALARM = 1;
    public static final int CRITICAL_ALARM = 2;
    public static final int CONNECTION_FAILURE_ALARM = 3;   // higher priority than CRITICAL_ALARM

    public AlarmList(final MainFrame listener,
                     final AbstractAction browseAction,
                     final AbstractAction copyAction,
                     final AbstractAction removeAction)
    {
        super(new AlarmListModel());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellRenderer(new AlarmListRenderer());
        setVisibleRowCount(10);
        // Add a callback to turn on/off buttons etc when the selection is changed
        addListSelectionListener(new ListSelectionListener() {
            // Browse works on exactly one alarm, while copy and remove accept any non-empty
            // selection.
            public void valueChanged(ListSelectionEvent e) {
                int []indices = getSelectedIndices();
                browseAction.setEnabled(indices.length == 1);
                copyAction.setEnabled(indices.length > 0);
                removeAction.setEnabled(indices.length > 0);
            }
        });
        // Add a context menu and some other UI shortcuts
        registerInputHandlers(listener, browseAction, copyAction, removeAction);
    }

    /**
     * Add a new popup to the visible list.
     * @param alarmMsg The alarm summary from the server
     */
    public void addAlarm(AlarmNotification alarmMsg) {
        ((AlarmListModel) getModel()).add(new Element(alarmMsg));
    }

    /**
     * An acknowledgment for the alarm was received from somebody (might not be
     * the current user).
     * @param message The alarm summary from the server
     */
    public void ackAlarm(AlarmMessage message) {
        ((AlarmListModel) getModel()).ackElement(message.getAlarmId());
    }

    /**
     * The alarm is now in its normal state (may or may not be acknowledged).
     * @param message The alarm details
     */
    public void toNormalAlarm(AlarmMessage message) {
        ((AlarmListModel) getModel()).toNormalElement(message.getAlarmId());
    }

    /**
     * Delete an alarm.  This is used to allow the server to remotely manage
     * our alarm list for us.
     * @param message The alarm details
     */
    public void deleteAlarm(AlarmMessage message) {
        ((AlarmListModel) getModel()).deleteElement(message.getAlarmId());
    }

    public void clearAllAlarms() {
        ((AlarmListModel) getModel()).removeAll();
    }

    /**
     * Get the message that is currently selected.
     * @return The alarm that is selected or null if nothing is selected
     */
    public AlarmNotification getSelectedAlarm() {
        // With several rows selected, getSelectedValue returns the one with the lowest index.
        AlarmList.Element elem = (AlarmList.Element)getSelectedValue();
        return elem == null ? null : elem.message;
    }

    /**
     * See if there are any unsilenced, non-acknowledged alarms (no matter where they appear in
     * the list).
     * @return NO_ALARM if there is no such alarm, CRITICAL_ALARM if one of them is critical,
     * otherwise NORMAL_ALARM
     */
    public int getHighestPriority() {
        return ((AlarmListModel)getModel()).getHighestPriority();
    }

    /**
     * Mark all alarms in the list as silenced.
     */
    public void silenceAll() {
        ((AlarmListModel) getModel()).silenceAll();
    }

    /**
     * Something is selected for us to represent as a string in the clipboard
     * @return a string representing the selected alarms, one per line
     */
    public String getSelectedAlarmsText() {
        // Each selected alarm gives one line: time, four spaces, text and the platform line
        // separator. With nothing selected the result is an empty string.
        StringBuffer buf = new StringBuffer();

        String lineSep = System.getProperty("line.separator");
        Object []els = getSelectedValues();
        for(int i = 0; i<els.length; i++) {
            Element elem = (Element)els[i];
            buf.append(elem.timeString).append("    ").append(elem.message.getText()).append(lineSep);
        }
        return buf.toString();
    }

    public void removeSelectedAlarms() {
        // Removing from the highest index down keeps the lower indices valid. With rows 2 and 5
        // selected, removing 2 first would shift the old row 5 to 4.
        int []idxs = getSelectedIndices();
        for(int i=idxs.length-1; i>=0; i--)
            ((AlarmListModel)getModel()).deleteElements(idxs[i]);
    }

    /**
     * Add the event handlers that are logic, not just visual appearance, to the list.
     * @param listener The delegate details
     * @param removeAction The action to remove the selected alarms from the list
     */
    private void registerInputHandlers(final MainFrame listener,
                                       final AbstractAction browseAction,
                                       final AbstractAction copyAction,
                                       final AbstractAction removeAction)
    {
        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(browseAction);
        popupMenu.add(copyAction);
        popupMenu.addSeparator();
        popupMenu.add(removeAction);

        // Delete works whenever the window has focus, not only when the list does.
        registerKeyboardAction(removeAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addMouseListener(new MouseAdapter() {
            // The popup trigger is checked on both press and release because platforms differ on
            // which event carries it.
            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    displayContextMenu(event.getPoint());
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    displayContextMenu(event.getPoint());
                }
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Browse to the alarm where the mouse is pointing.
                    int idx = locationToIndex(e.getPoint());
                    // A click below the last row maps to the nearest row. The index is -1 only
                    // when the list is empty.
                    if (idx >= 0)
                        listener.launchBrowser(((AlarmList.Element)getModel().getElementAt(idx)).message);
                }
            }

            private void displayContextMenu(Point point) {
                // See if there is a single alarm being pointed at that is not
                // currently selected.  If so, select that alarm only.  If not,
                // keep the current selection.
                int idx = locationToIndex(point);
                // Right-clicking an unselected row replaces the selection with that row.
                // Right-clicking a selected row keeps a multi-row selection intact.
                if (idx != -1 && !isSelectedIndex(idx)) {
                    setSelectedIndex(idx);
                }

                // Don't display the context menu if there are no alarms selected
                int []selIdxs = getSelectedIndices();
                if (selIdxs.length > 0) {
                    // Enable options that will work for selected alarms
                    browseAction.setEnabled(selIdxs.length == 1); // can only browse to one alarm at a time.
                    // Display the context menu
                    popupMenu.show(AlarmList.this, point.x, point.y);
                }
            }
        });
    }



    /**
     * A model that keeps a list of Element objects.
     */
    public static class AlarmListModel extends AbstractListModel {
        // Use a linked list so that we have the insertion order of the elements
        List data = new LinkedList();

        public int getSize() {
            return data.size();
        }

        public Object getElementAt(int index) {
            return data.get(index);
        }

        /**
         * New alarms always go at the end, so list order is arrival order.
         */
        public void add(Object item) {
            data.add(item);
            int pos = data.size()-1;
            fireIntervalAdded(this, pos, pos);
        }

        public void removeAll() {
            // Capture the last index before clearing. No event fires for an empty list, since the
            // interval 0..-1 would be invalid.
            int pos = data.size()-1;
            data.clear();
            if(pos >= 0)
                fireIntervalRemoved(this, 0, pos);
        }

        /**
         * The item must be present. indexOf gives -1 otherwise, and data.remove(-1) throws.
         */
        public void remove(Object item) {
            int pos = data.indexOf(item);
            data.remove(pos);
            fireIntervalRemoved(this, pos, pos);
        }

        // We will need to find our Element amoung the items in the list.
        // Id's are unique so there is only one (or no) item with the same id.
        private Element findElement(String elementId) {
            Iterator iterator = data.iterator();
            while (iterator.hasNext()) {
                Element item = (Element) iterator.next();
                // elementId must not be null. This is a linear scan that returns the first match.
                if (elementId.equals(item.message.getAlarmId()) ) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Unknown ids are ignored. The change event repaints the row so it turns grey.
         */
        public void ackElement(String elementId) {
            Element item = findElement(elementId);
            if (item != null) {
                item.acked = true;
                int pos = data.indexOf(item);
                fireContentsChanged(this, pos, pos);
            }
        }

        /**
         * Acknowledged and silenced alarms are skipped. The first critical one ends the scan
         * early.
         */
        public int getHighestPriority() {
            boolean hasNonCriticalAlarm = false; // consider only unacknowledged, unsilenced alarms
            ListIterator<Element> list = data.listIterator();
            while(list.hasNext()) {
                Element item = list.next();
                if(item.alarmSilenced || item.acked)
                    continue;
                if(item.message.isCritical())
                    return CRITICAL_ALARM;   // We will not encounter a CONNECTION_FAILURE here, just a CRITICAL
                hasNonCriticalAlarm = true;
            }
            return hasNonCriticalAlarm ? NORMAL_ALARM : NO_ALARM;
        }

        /**
         * No change event is fired because the renderer does not read alarmSilenced. The flag only
         * affects getHighestPriority.
         */
        public void silenceAll() {
            ListIterator<Element> list = data.listIterator();
            while(list.hasNext()) {
                Element item = list.next();
                item.alarmSilenced = true;
            }
        }

        public void toNormalElement(String elementId) {

            Element item = findElement(elementId);
            if (item != null) {
                // This changes the shared notification object itself, then repaints its row.
                item.message.markToNormal();
                int pos = data.indexOf(item);
                fireContentsChanged(this, pos, pos);
            }

        }


        /**
         * Unknown ids are ignored here, unlike remove(Object).
         */
        public void deleteElement(String elementId) {
            Element item = findElement(elementId);
            if (item != null) {
                int pos = data.indexOf(item);
                data.remove(pos);
                fireIntervalRemoved(this, pos, pos);
            }
        }

        /**
         * idx must be a valid index, otherwise the remove throws.
         */
        public void deleteElements(int idx) {
            data.remove(idx);
            fireIntervalRemoved(this, idx, idx);
        }
    }

    
    /**
     * A renderer that displays the time followed by message text for each received
     * alarm.
     */
    public static class AlarmListRenderer extends JPanel implements ListCellRenderer {
        private JLabel timeLabel;
        private JTextArea msgLabel;

        public AlarmListRenderer() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            
            // Want to make the label wide enough for the text even though
            // text changes
            Calendar cal = Calendar.getInstance();
            // Month 11 is December because Calendar months start at 0. A two-digit day and month
            // gives a wide sample text for sizing the column.
            cal.set(2010, 11, 31, 12, 59, 59);
            Date protoDate = cal.getTime();
            timeLabel = new JLabel(dateFormatter.format(protoDate));
            Dimension timePrefSize = timeLabel.getPreferredSize();
            // Adds 10 pixels of padding. Equal minimum, preferred and maximum sizes stop BoxLayout
            // from stretching or squeezing the time column.
            timePrefSize.setSize(timePrefSize.width + 10, timePrefSize.height);
            timeLabel.setMinimumSize(timePrefSize);
            timeLabel.setPreferredSize(timePrefSize);
            timeLabel.setMaximumSize(timePrefSize);
            timeLabel.setAlignmentY(Component.TOP_ALIGNMENT);
            
            msgLabel = new JTextArea();
            msgLabel.setAlignmentY(Component.TOP_ALIGNMENT);
            // Transparent, so the panel's selection or normal background shows through.
            msgLabel.setOpaque(false);
            
            add(timeLabel);
            add(msgLabel);
        }

        /**
         * One panel is reused for every row. Every property must be set on each call, or values
         * from the previous row carry over.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // DO NOT ADD ANY EXPENSIVE OPERATIONS TO THIS METHOD
            Element item = (Element) value;
            
            timeLabel.setText(item.timeString);
            
            // A JTextArea allows multi-line messages, which makes the row taller.
            msgLabel.setText(item.message.getText());

            // Colour the row by selection and by the state of the alarm.
            if(isSelected) {
                setBackground(list.getSelectionBackground());
                msgLabel.setForeground(getElementForeground(item, list.getSelectionForeground()));
            } else {
                setBackground(list.getBackground());
                msgLabel.setForeground(getElementForeground(item, list.getForeground()));
            }
            this.timeLabel.setFont(list.getFont());
            this.msgLabel.setFont(list.getFont());
            invalidate();   // Make the panel pick up the new font right away.
            return this;
        }

        private Color getElementForeground(Element item, Color baseColor) {
            // Acknowledged grey takes precedence over critical red. The list colour is used only
            // when neither applies.
            if(item.acked)
                return Color.GRAY;
            if(item.message.isCritical())
                return Color.RED;
            return baseColor;   // default
        }
    }

    /**
     * A structure to hold alarm details in the AlarmListModel.
     */
    private static class Element {
        public AlarmNotification message;
        public String timeString;
        public boolean acked;
        public boolean alarmSilenced = false;

        public Element(AlarmNotification message) {
            this.message = message;
            Date generationTime = message.getGenerationTime();
            timeString = dateFormatter.format(generationTime);
            // Alarms needing no acknowledgement start out acknowledged. They are shown grey and
            // never count toward getHighestPriority.
            acked = !message.ackRequired();
        }

        public String toString() {
            return (acked ? "ACK" : "---") + " " + message.toString();
        }
    }
}
